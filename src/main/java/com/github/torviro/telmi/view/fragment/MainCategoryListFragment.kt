/*
 * Shows every category as a grid. When the view is created, the stored activation key is used to
 * request all categories. The callback checks the status, keeps the parsed list in the categories
 * field and builds the grid on the UI thread. A 401 opens the login screen. Unlike the
 * single-category screen, other failures only show a toast and the screen stays open.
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

import com.github.torviro.telmi.R
import com.github.torviro.telmi.model.Category
import com.github.torviro.telmi.rest.RESTClient
import com.github.torviro.telmi.util.Utils
import com.github.torviro.telmi.view.activity.LoginActivity
import com.github.torviro.telmi.view.adapter.MainCategoryListAdapter
import com.github.torviro.telmi.view.other.GridItemDivider
import com.google.common.collect.Lists

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class MainCategoryListFragment : Fragment() {

    /**
     * Root view inflated in onCreateView; the grid is looked up under it once data arrives.
     */
    private var inflatedView: View? = null
    private var client: RESTClient? = null
    private var categories: List<Category>? = null
    private var recyclerView: RecyclerView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        inflatedView = inflater.inflate(R.layout.fragment_main_category_list, container, false)
        client = RESTClient()
        loadCategories()
        return inflatedView
    }

    private fun loadCategories() {
        // The activation key is read from shared preferences and sent with the request.
        val activationKey = Utils.getFromSharedPreferences(activity, "ACTIVATION_KEY")
        client!!.getAllCategories(activationKey, object : Callback {
            // A network failure only shows a toast. The grid stays unset and the screen stays
            // open. An answer that comes after the screen is gone is dropped.
            override fun onFailure(call: Call, e: IOException) {
                if (activity == null) return
                Utils.showToastOnUiThread(activity, R.string.errorLoadingCategories)
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response once processing ends, also when the activity is gone or
                // parsing throws.
                response.use { if (activity != null) processResponse(it) }
            }
        })
    }

    private fun processResponse(response: Response) {
        // On 401 the user is sent to log in; this fragment is not popped.
        if (response.code() == 401) {
            Utils.showToastOnUiThread(activity, R.string.errorUserAuthorization)
            startActivity(Intent(activity, LoginActivity::class.java))
            return
        }

        // Any other failing status is reported like a network failure.
        if (!response.isSuccessful) {
            Utils.showToastOnUiThread(activity, R.string.errorLoadingCategories)
            return
        }

        // A success is parsed as a category array, then copied into a list for the adapter.
        categories = Lists.newArrayList(*Utils.fromJson(response.body()!!.string(), Array<Category>::class.java))
        initializeRecyclerView()
    }

    private fun initializeRecyclerView() {
        // This runs inside the HTTP callback, so the grid setup is posted to the UI thread; it is
        // skipped if the activity is gone by then.
        activity?.runOnUiThread(object : Runnable {
            override fun run() {
                recyclerView = inflatedView!!.findViewById<RecyclerView>(R.id.recyclerView)
                recyclerView!!.setHasFixedSize(true)
                val manager = GridLayoutManager(activity, getProperSpanCount())
                recyclerView!!.layoutManager = manager
                // The adapter gets the list stored by processResponse.
                val adapter = MainCategoryListAdapter(activity, categories)
                recyclerView!!.adapter = adapter
                setDividersInRecyclerViewGrid()
            }
        })
    }

    private fun setDividersInRecyclerViewGrid() {
        // One decoration is added for each direction, both with 24.
        recyclerView!!.let {
            it.addItemDecoration(GridItemDivider(it.context, GridItemDivider.HORIZONTAL, 24))
            it.addItemDecoration(GridItemDivider(it.context, GridItemDivider.VERTICAL, 24))
        }
    }

    private fun getProperSpanCount(): Int {
        // Portrait gives one column and any other orientation two; for example, 5 categories fill
        // 5 rows in portrait and 3 rows in landscape.
        return if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) 1 else 2
    }
}
