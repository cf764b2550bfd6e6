/*
 * Shows the words of one category in a grid, with a back arrow that leaves the screen. When the
 * view is created, the category id from the arguments and the stored activation key are used to
 * fetch the category. Its response fills the category field, shows the name and starts the words
 * request. The words response fills the words field and builds the grid on the UI thread. A 401
 * from either request opens the login screen, while any other error shows a toast and pops the
 * back stack.
 */
package com.github.torviro.telmi.view.fragment

import android.app.Fragment
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.github.torviro.telmi.R
import com.github.torviro.telmi.model.Category
import com.github.torviro.telmi.model.Word
import com.github.torviro.telmi.rest.RESTClient
import com.github.torviro.telmi.util.Utils
import com.github.torviro.telmi.view.activity.LoginActivity
import com.github.torviro.telmi.view.adapter.MainCategoryAdapter
import com.github.torviro.telmi.view.other.GridItemDivider
import com.google.common.collect.Lists

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class MainCategoryFragment : Fragment() {

    /**
     * Root view inflated in onCreateView; every later view lookup, including those from the
     * network callbacks, searches under it.
     */
    private var inflatedView: View? = null
    private var client: RESTClient? = null
    private var category: Category? = null
    private var words: List<Word>? = null
    private var recyclerView: RecyclerView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        inflatedView = inflater.inflate(R.layout.fragment_main_category, container, false)
        // A fresh client is made each time the view is created, before the request that needs it.
        client = RESTClient()
        initializeBackArrow()
        loadCategory()
        return inflatedView
    }

    private fun initializeBackArrow() {
        val backArrowImage = inflatedView!!.findViewById<ImageView>(R.id.back)
        // Popping the activity's fragment back stack returns to whatever screen added this
        // fragment.
        backArrowImage.setOnClickListener { activity.fragmentManager.popBackStack() }
    }

    private fun loadCategory() {
        // Whoever adds this fragment must put the category id in its arguments under this key.
        val categoryId = arguments.getString("CATEGORY_ID_KEY")
        // The activation key is read from shared preferences and sent with the request.
        val activationKey = Utils.getFromSharedPreferences(activity, "ACTIVATION_KEY")
        // The callbacks may run off the main thread, so toasts and view updates below are posted
        // to the UI thread. An answer that comes after the screen is gone is dropped.
        client!!.getCategory(categoryId, activationKey, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                if (activity == null) return
                Utils.showToastOnUiThread(activity, R.string.errorLoadingCategory)
                activity.fragmentManager.popBackStack()
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response once processing ends, also when the activity is gone or
                // parsing throws.
                response.use { if (activity != null) processCategoryResponse(it) }
            }
        })
    }

    private fun processCategoryResponse(response: Response) {

        // On 401 the user is sent to log in; this fragment is not popped.
        if (response.code() == 401) {
            Utils.showToastOnUiThread(activity, R.string.errorUserAuthorization)
            startActivity(Intent(activity, LoginActivity::class.java))
            return
        }

        // A 404 means the category is missing, so the screen is left.
        if (response.code() == 404) {
            Utils.showToastOnUiThread(activity, R.string.errorCategoryNotExists)
            activity.fragmentManager.popBackStack()
            return
        }

        // Any other failing status is reported like a network failure.
        if (!response.isSuccessful) {
            Utils.showToastOnUiThread(activity, R.string.errorLoadingCategory)
            activity.fragmentManager.popBackStack()
            return
        }

        // A success is parsed as a category. The words request needs its id, so it only starts
        // after this.
        category = Utils.fromJson(response.body()!!.string(), Category::class.java)
        initializeCategoryName()
        loadWords()
    }

    private fun initializeCategoryName() {
        // This runs inside the HTTP callback, so the view update is posted to the UI thread; it is
        // skipped if the activity is gone by then.
        activity?.runOnUiThread(object : Runnable {
            override fun run() {
                val categoryName = inflatedView!!.findViewById<TextView>(R.id.categoryName)
                // The name is shown with its first letter made upper case.
                categoryName.text = Utils.withUpperFirstLetter(category!!.name)
            }
        })
    }

    private fun loadWords() {
        val activationKey = Utils.getFromSharedPreferences(activity, "ACTIVATION_KEY")
        // This needs the category parsed in processCategoryResponse, so it must only be called
        // after that has set the category.
        client!!.getAllWordsByCategory(category!!.id, activationKey, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                if (activity == null) return
                Utils.showToastOnUiThread(activity, R.string.errorLoadingPictures)
                activity.fragmentManager.popBackStack()
            }

            override fun onResponse(call: Call, response: Response) {
                response.use { if (activity != null) processWordsResponse(it) }
            }
        })
    }

    private fun processWordsResponse(response: Response) {

        if (response.code() == 401) {
            Utils.showToastOnUiThread(activity, R.string.errorUserAuthorization)
            startActivity(Intent(activity, LoginActivity::class.java))
            return
        }

        // For the words request, 409 is the status shown as a missing category.
        if (response.code() == 409) {
            Utils.showToastOnUiThread(activity, R.string.errorCategoryNotExists)
            activity.fragmentManager.popBackStack()
            return
        }

        if (!response.isSuccessful) {
            Utils.showToastOnUiThread(activity, R.string.errorLoadingPictures)
            activity.fragmentManager.popBackStack()
            return
        }

        // The JSON array of words is copied into a list for the adapter.
        words = Lists.newArrayList(*Utils.fromJson(response.body()!!.string(), Array<Word>::class.java))
        initializeRecyclerView()
    }

    private fun initializeRecyclerView() {
        activity?.runOnUiThread(object : Runnable {
            override fun run() {
                recyclerView = inflatedView!!.findViewById<RecyclerView>(R.id.recyclerView)
                recyclerView!!.setHasFixedSize(true)
                // The grid column count depends on the current orientation.
                val manager = GridLayoutManager(activity, getProperSpanCount())
                recyclerView!!.layoutManager = manager
                // The adapter gets the words list stored by processWordsResponse.
                val adapter = MainCategoryAdapter(activity, words)
                recyclerView!!.adapter = adapter
                setDividersInRecyclerViewGrid()
            }
        })
    }

    private fun setDividersInRecyclerViewGrid() {
        recyclerView!!.let {
            // Two decorations are added, one for each orientation, both with 6. The category list
            // screen uses 24.
            it.addItemDecoration(GridItemDivider(it.context, GridItemDivider.HORIZONTAL, 6))
            it.addItemDecoration(GridItemDivider(it.context, GridItemDivider.VERTICAL, 6))
        }
    }

    private fun getProperSpanCount(): Int {
        // Portrait gives 3 columns and any other orientation 4; for example, 12 words fill 4 rows
        // in portrait and 3 rows in landscape.
        return if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) 3 else 4
    }
}
