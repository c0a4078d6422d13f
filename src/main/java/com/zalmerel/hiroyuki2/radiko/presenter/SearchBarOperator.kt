/*
 * Drives the toolbar search bar: a circular reveal opens it, typed text fetches suggestions in the
 * background, and a submitted query or a picked suggestion starts a search through the activity.
 * setupSearchView must run before any typing, because it assigns autoCompleteView, which the
 * suggestion path dereferences with !!. Each text change stores the text under "search_query",
 * disposes the request held in pendingSearch and subscribes a new one on the io scheduler; its
 * result fills a fresh adapter on the main thread. Failed requests, bad JSON, zero results and
 * empty text all end in clearSuggestions.
 */
package com.zalmerel.hiroyuki2.radiko.presenter

import android.animation.Animator
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat

import com.zalmerel.hiroyuki2.radiko.Logger
import com.zalmerel.hiroyuki2.radiko.R
import com.zalmerel.hiroyuki2.radiko.Util
import com.zalmerel.hiroyuki2.radiko.activity.MainActivity
import com.zalmerel.hiroyuki2.radiko.adapter.SuggestionArAdapter
import com.zalmerel.hiroyuki2.radiko.fragment.SearchFragment
import com.zalmerel.hiroyuki2.radiko.fragment.TimetableFragment
import com.zalmerel.hiroyuki2.radiko.worker.HttpChainException

import io.codetail.animation.ViewAnimationUtils
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.IOException

import okhttp3.Cache

import org.json.JSONException
import org.json.JSONObject

/**
 * One instance serves as the reveal animator listener, the menu icon click listener, the dropdown
 * item listener and the query listener, so every callback below shares the fields declared here.
 */
class SearchBarOperator(
    private val activity: MainActivity, private val cache: Cache
) : Animator.AnimatorListener, View.OnClickListener, AdapterView.OnItemClickListener, SearchView.OnQueryTextListener {
    private var suggestionAdapter: SuggestionArAdapter<String>? = null
    private var autoCompleteView: SearchView.SearchAutoComplete? = null
    /**
     * Holds only the latest suggestion request. Disposing it before starting another keeps a slow
     * response for older text from reaching showSuggestions.
     */
    private var pendingSearch: Disposable? = null
    private val disposables = CompositeDisposable()
    private val connectivityManager =
        activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val inputMethodManager =
        activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    private val backgroundDrawable = ColorDrawable(ContextCompat.getColor(activity, R.color.primary))
    private val toolbarSearch: View = activity.findViewById(R.id.toolbar_search)
    private val searchWrapper: View = activity.findViewById(R.id.search_wrapper)
    private val searchView: SearchView =
        activity.findViewById(R.id.search_view)
    private val highlightColor: Int = ContextCompat.getColor(activity, R.color.primary)

    /**
     * Applied as the right margin of the magnifier icon in setupSearchView.
     */
    private val iconMarginEnd: Int = activity.resources.getDimensionPixelSize(
        R.dimen.margin_end_neg_18dp
    )
    private val menuMargin: Int = activity.resources.getDimensionPixelSize(R.dimen.margin_menu)
    private val preferences: SharedPreferences = activity.getSharedPreferences(
        "radiko_conf",
        Context.MODE_PRIVATE
    )

    /**
     * A tap on the toolbar search view starts the reveal through openSearch.
     */
    init {
        activity
            .findViewById<View>(R.id.toolbar_search)
            .setOnClickListener { v: View -> this.openSearch() }
    }

    /**
     * False while the reveal is still running, because the search view is made VISIBLE only in
     * onAnimationEnd. Both GONE and INVISIBLE count as hidden.
     */
    val isSearchVisible: Boolean
        get() = searchView.visibility == View.VISIBLE

    fun setupSearchView() {
        val magIcon = searchView
            .findViewById<ImageView>(R.id.search_mag_icon)
        magIcon.setImageResource(R.drawable.ic_keyboard_backspace_black_24dp)
        // The magnifier icon is reused as a back button. It always hides the bar, but it resets
        // results only when the current fragment is a SearchFragment.
        magIcon.setOnClickListener { v: View? ->
            hideSearchView()
            val fragment =
                activity.supportFragmentManager.findFragmentById(R.id.fragment_container)
            if (fragment is SearchFragment) {
                activity.resetSearchResult()
            }
        }

        val params = magIcon.layoutParams as ViewGroup.MarginLayoutParams
        params.rightMargin = iconMarginEnd
        // The margin is changed on the existing params object, so assigning them back is what
        // makes the view lay out again with the new margin.
        magIcon.layoutParams = params
        autoCompleteView = searchView.findViewById(R.id.search_src_text)
        autoCompleteView!!.setTextColor(Color.WHITE)

        val menuIcon = ImageView(activity)
        val menuIconParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        menuIconParams.setMarginEnd(menuMargin)
        menuIconParams.setMarginStart(menuMargin)
        menuIconParams.gravity = Gravity.CENTER_VERTICAL
        menuIcon.layoutParams = menuIconParams
        menuIcon.setImageResource(R.drawable.ic_more_vert_black_24dp)
        menuIcon.setOnClickListener(this)
        // onClick checks this tag to tell the menu icon apart from other views.
        menuIcon.tag = MENU_CONFIG_TAG
        val plate: View = searchView
            .findViewById(R.id.search_plate)
        val searchEditFrame = plate as LinearLayout
        val lastPosition = searchEditFrame.childCount - 1
        // Inserting at childCount - 1 places the icon just before the plate's last child, which
        // shifts one slot along.
        searchEditFrame.addView(menuIcon, lastPosition)

        suggestionAdapter = SuggestionArAdapter(
            activity, R.layout.content_search_layout, ArrayList()
        )
        autoCompleteView!!.setAdapter(suggestionAdapter)
        searchView.setOnQueryTextListener(this)
        autoCompleteView!!.setOnItemClickListener(this)
        // Reset search text
        val editor = preferences.edit()
        // Each setup starts with an empty stored query. onQueryTextChange overwrites it on every
        // change.
        editor.putString("search_query", "")
        editor.apply()
    }

    override fun onQueryTextChange(newText: String): Boolean {
        // Save search text
        val editor = preferences.edit()
        // The text is saved before the emptiness check, so clearing the box stores an empty string
        // as well.
        editor.putString("search_query", newText)
        editor.apply()
        // Empty text makes no request; it cancels a pending one and empties the list.
        if (newText.length == 0) {
            pendingSearch?.dispose()
            clearSuggestions()
            return true
        } else {
            if (pendingSearch != null) {
                pendingSearch!!.dispose()
            }
            // The request runs synchronously on the io thread. A non-success status becomes
            // HttpChainException code 0, and a null body becomes code 1. Both are forwarded only
            // while the emitter is still live. A JSONException from parsing is not caught here;
            // Single.create passes it on as an error, which ends in handleError.
            pendingSearch = Single.create { emitter: SingleEmitter<JSONObject> ->
                try {
                    val url: String = buildSuggestUrl(newText)
                    val response = Util.executeRequest(url, null, cache)
                    // The nested use blocks close both the body and the response, whichever branch
                    // throws.
                    response.use { response ->
                        response.body().use { body ->
                            if (!response.isSuccessful) {
                                throw HttpChainException(
                                    0,
                                    TAG,
                                    "errCode: " + response.code() + " errMsg: " + response.message() +
                                            " onQueryTextChange"
                                )
                            } else if (body == null) {
                                throw HttpChainException(
                                    1, TAG, null, "onQueryTextChange"
                                )
                            }
                            Util.logIfCached(response)
                            Logger.log("afterTextChanged: Response:" + response)
                            // When a newer keystroke has already disposed this request, the body
                            // is never read or parsed.
                            if (!emitter.isDisposed) {
                                val stringbody = body.string()
                                val suggestJsonObject = JSONObject(stringbody)
                                emitter.onSuccess(suggestJsonObject)
                            }
                        }
                    }
                } catch (e: IOException) {
                    if (!emitter.isDisposed) {
                        emitter.onError(e)
                    }
                } catch (e: HttpChainException) {
                    if (!emitter.isDisposed) {
                        emitter.onError(e)
                    }
                }
            }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(activity.bindToLifecycle())
                .subscribe(
                    { jsonObject: JSONObject -> showSuggestions(jsonObject, newText) },
                    { e: Throwable -> handleError(e) }
                )
            return true
        }
    }

    override fun onQueryTextSubmit(query: String): Boolean {
        // The checks run in order: network first, then pending operations. The search starts only
        // when both pass and the query is non-empty. Focus is cleared in every case, and returning
        // true tells SearchView the submit was handled.
        if (!Util.isNetworkConnected(connectivityManager)) {
            activity.showToast(R.string.onNetworkUnavailable, Toast.LENGTH_SHORT)
        } else if (disposables.size() != 0) {
            activity.showToast(R.string.pendingOperation, Toast.LENGTH_SHORT)
        } else {
            if (query.length > 0 && disposables.size() == 0) {
                val sp = activity.getSharedPreferences(
                    "radiko_conf",
                    Context.MODE_PRIVATE
                )
                val filterStart = sp.getInt("search_filter_start", 0)
                // By default the filter covers 0 through MAX_DAY_OFFSET - 1, which keeps the end
                // inside that bound.
                val filterEnd = sp.getInt("search_filter_end", TimetableFragment.MAX_DAY_OFFSET - 1)
                val prefectureIndex = sp
                    .getInt("prefecture_array_index", 0)
                activity.search(query, prefectureIndex, filterStart, filterEnd)
            }
        }
        searchView.clearFocus()
        return true
    }

    override fun onItemClick(
        adapterView: AdapterView<*>, view: View, position: Int, id: Long
    ) {
        try {
            val string = adapterView.getItemAtPosition(position) as String
            // The query is set with submit false, and the submit is then done through
            // onQueryTextSubmit, so a picked suggestion passes the same network and pending checks
            // as typed text. Any failure, such as a non-String item, is only logged.
            searchView.setQuery(string, false)
            onQueryTextSubmit(string)
        } catch (e: Exception) {
            Logger.recordThrowable(e)
        }
    }

    private fun openSearch() {
        activity.adjustToolbarInset(true)
        animateSearchView(true)
    }

    override fun onClick(v: View) {
        if (v.tag is String && v.tag == MENU_CONFIG_TAG) {
            activity.showSearchConf()
        }
    }

    override fun onAnimationStart(animator: Animator?) {
        // Giving the wrapper its color at the start makes the reveal visible while the search view
        // itself is still hidden.
        searchWrapper.background = backgroundDrawable
    }

    override fun onAnimationEnd(animator: Animator?) {
        searchView.visibility = View.VISIBLE
        searchView.requestFocus()
        // The keyboard is requested only after the view is visible and focused.
        inputMethodManager.showSoftInput(searchView.findFocus(), 0)
    }

    override fun onAnimationCancel(animator: Animator?) {
        // A cancelled reveal only removes the color. The search view keeps whatever visibility it
        // had.
        searchWrapper.background = null
    }

    override fun onAnimationRepeat(animator: Animator?) {}
    /**
     * Expects meta.result_count and a data array of objects with "key". For example,
     * {"meta":{"result_count":2},"data":[{"key":"a"},{"key":"b"}]} yields an adapter holding "a"
     * and "b". A new adapter is built and attached on every response instead of reusing the old
     * one.
     */
    private fun showSuggestions(jsonObject: JSONObject, query: String) {
        Logger.log(jsonObject, query)
        try {
            val metaObject = jsonObject.getJSONObject("meta")
            val resultCount = metaObject.getInt("result_count")
            // A count of 0 clears the list even when data is present.
            if (resultCount == 0) {
                clearSuggestions()
            } else {
                val data = jsonObject.getJSONArray("data")
                val adapter = SuggestionArAdapter<String>(
                    activity, R.layout.content_search_layout, ArrayList()
                )
                for (i in 0 until data.length()) {
                    val dataObj = data.getJSONObject(i)
                    val key = dataObj.getString("key")
                    adapter.add(key)
                }
                suggestionAdapter = adapter
                autoCompleteView!!.setAdapter(suggestionAdapter)
                suggestionAdapter!!.filter.filter(query)
            }
        } catch (e: JSONException) {
            Logger.recordThrowable(e)
            clearSuggestions()
        }
    }

    private fun handleError(throwable: Throwable) {
        Logger.recordThrowable(throwable)
        clearSuggestions()
    }

    /**
     * Empties and notifies the current adapter before dropping the reference. The view keeps that
     * now-empty adapter, while suggestionAdapter stays null until the next successful response.
     */
    private fun clearSuggestions() {
        val adapter = suggestionAdapter
        adapter?.clear()
        adapter?.notifyDataSetChanged()
        suggestionAdapter = null
    }

    /**
     * Neither disposes pendingSearch nor clears the stored query, so a response still in flight
     * can refill the adapter after the bar is hidden.
     */
    fun hideSearchView() {
        searchView.visibility = View.GONE
        searchWrapper.background = null
    }

    /**
     * With true, the reveal runs and the listener callbacks finish the work. With false, the
     * background and visibility are set at once without animation.
     */
    fun animateSearchView(visible: Boolean) {
        if (visible) {
            val midX = (toolbarSearch.left + toolbarSearch.right) / 2
            val midY = (toolbarSearch.top + toolbarSearch.bottom) / 2
            // The radius reaches the farthest corner from the midpoint. For example, left 0, right
            // 100, top 0, bottom 40 gives midX 50 and midY 20, and hypot(50, 20) ≈ 53.85. Integer
            // division truncates odd sums.
            val endRadius = Math.hypot(
                (Math.max(
                    midX, toolbarSearch
                        .width - midX
                )).toDouble(),
                Math.max(
                    midY,
                    toolbarSearch.height - midY
                ).toDouble()
            ).toFloat()
            val circularReveal = ViewAnimationUtils.createCircularReveal(
                searchWrapper, midX, midY, 0f, endRadius
            )
            circularReveal.interpolator = AccelerateDecelerateInterpolator()
            circularReveal.duration = 300
            // Registers the callbacks above: the start sets the color, and the end shows the view
            // and the keyboard.
            circularReveal.addListener(this)
            circularReveal.start()
        } else {
            searchWrapper.background = backgroundDrawable
            searchView.visibility = View.VISIBLE
        }
    }

    companion object {
        private val TAG = SearchBarOperator::class.java.simpleName
        /**
         * The query is URL-encoded by the Uri builder. Each call draws a fresh 32-character uid
         * from lowercase letters and digits, so no two requests share one. Results are capped at 8
         * rows from page 0.
         */
        private fun buildSuggestUrl(query: String): String {
            return Uri.parse(
                Util.RADIKO_URL + "/v3/api/program/search/suggest"
            ).buildUpon().appendQueryParameter(
                "key", query
            ).appendQueryParameter(
                "filter", ""
            ).appendQueryParameter(
                "start_day", ""
            ).appendQueryParameter(
                "end_day", ""
            ).appendQueryParameter(
                "area_id", ""
            ).appendQueryParameter(
                "uid",
                Util.randomString(
                    "abcdefghijklmnopqrstuvwxyz0123456789", 32
                )
            ).appendQueryParameter(
                "row_limit", "8"
            ).appendQueryParameter(
                "page_idx", "0"
            ).appendQueryParameter(
                "app_id", "pc"
            ).build().toString()
        }

        private const val MENU_CONFIG_TAG = "MENU_CONFIG_TAG"
    }
}
