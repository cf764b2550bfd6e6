/*
 * Mutable, serializable word record whose properties all start null.
 */
package com.github.torviro.telmi.model

import java.io.Serializable

class Word : Serializable {
    var id: String? = null
    var name: String? = null
    var picturePath: String? = null
    var category: Category? = null
}
