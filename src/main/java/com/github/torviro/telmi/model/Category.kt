/*
 * A serializable holder for one category's name, picture path and creation and update stamps; its
 * id drives equality and its name is its display text.
 */
package com.github.torviro.telmi.model

import java.io.Serializable
import java.util.Date

class Category : Serializable {
    var id: String? = null
    var name: String? = null
    var picturePath: String? = null
    var createdDate: Date? = null
    var createdDeviceName: String? = null
    var createdDeviceSdk: Int? = null
    var updatedDate: Date? = null
    var updatedDeviceName: String? = null
    var updatedDeviceSdk: Int? = null

    override fun toString(): String {
        return name!!
    }

    override fun equals(other: Any?): Boolean {
        // Only the ids are compared, so two categories with different names but the same id are
        // equal.
        return id!! == (other as Category).id
    }
}
