package com.zalmerel.hiroyuki2.radiko

import android.content.Context
import android.view.View
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.zalmerel.hiroyuki2.radiko.activity.MainActivity
import com.zalmerel.hiroyuki2.radiko.fragment.SearchFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** Job 10: search from the toolbar, with suggestions, paged results, filters and a result's detail. */
class SearchTest : AppTest() {

    private fun startMain(): MainActivity {
        RuntimeEnvironment.getApplication().getSharedPreferences("radiko_conf", Context.MODE_PRIVATE)
                .edit().putInt("first_install_ver", 63).commit()
        return Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
    }

    @Test
    fun typingSuggestsAndSubmitListsPagedResults() {
        val activity = startMain()
        activity.findViewById<View>(R.id.toolbar_search).performClick()
        val searchView = activity.findViewById<SearchView>(R.id.search_view)
        waitFor(what = "the search bar") { searchView.visibility == View.VISIBLE }
        val input = searchView.findViewById<SearchView.SearchAutoComplete>(R.id.search_src_text)
        searchView.setQuery("ニュ", false)
        waitFor(what = "suggestions") { (input.adapter?.count ?: 0) > 0 }
        val suggestions = (0 until input.adapter.count).map { input.adapter.getItem(it) as String }
        println("suggestions $suggestions")

        searchView.setQuery("ニュース", true)
        val rv = activity.findViewById<RecyclerView>(R.id.rv)
        waitFor(what = "results") { activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is SearchFragment && (activity.findViewById<RecyclerView>(R.id.rv)?.adapter?.itemCount ?: 0) > 0 }
        val list = activity.findViewById<RecyclerView>(R.id.rv)
        println("count ${list.adapter!!.itemCount} children ${list.childCount}")
        println(texts(list).take(20))
        val before = list.adapter!!.itemCount
        list.scrollToPosition(before - 1)
        waitFor(what = "page 2") { list.adapter!!.itemCount > before }
        println("count after ${list.adapter!!.itemCount}")
    }
}
