/*
 * Searches the radiko program API with a saved query and shows the results in a paged
 * RecyclerView. setupViews reads the query and starts page 0. A scroll listener asks for later
 * pages when the last visible row has view type 2. request2Radiko builds the URL with
 * buildSearchUrl and fetches on the io scheduler. It drops entries whose isPast is false, then
 * hands the result to handleResults or handleError on the main thread. The fields page, isLoading
 * and disposables are shared across these steps and together allow only one request at a time.
 */
package com.zalmerel.hiroyuki2.radiko.fragment

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zalmerel.hiroyuki2.radiko.Logger
import com.zalmerel.hiroyuki2.radiko.R
import com.zalmerel.hiroyuki2.radiko.Util
import com.zalmerel.hiroyuki2.radiko.adapter.LoadingUiOperator
import com.zalmerel.hiroyuki2.radiko.adapter.SearchRvAdapter
import com.zalmerel.hiroyuki2.radiko.data.SearchResultDataWrapper
import com.zalmerel.hiroyuki2.radiko.worker.HttpChainException
import com.trello.rxlifecycle2.components.support.RxFragment

import io.reactivex.Single
import io.reactivex.SingleOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.realm.Realm

import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

class SearchFragment : RxFragment() {

    /**
     * Index of the most recently requested page; reloadQuery sets it back to 0, and so does any
     * error.
     */
    private var page = 0
    private var query = ""
    var realm: Realm? = null
        private set
    private var bottomPadding: Int = 0
    private var loadingUi: CustomLoadingUiOperator? = null
    /**
     * True from the start of a request until its success or error callback; it blocks both new
     * requests and scroll-triggered paging.
     */
    private var isLoading = false
    private var prefs: SharedPreferences? = null

    /**
     * Holds the single in-flight subscription; request2Radiko returns early while it is non-empty.
     */
    private val disposables = CompositeDisposable()
    /**
     * Formats the start_day and end_day query values, e.g. 2024-01-05 style year-month-day.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.JAPAN)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Opened here and closed in onDestroy, so it stays open for the whole fragment lifetime.
        realm = Realm.getDefaultInstance()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frag_search, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        bottomPadding = context.resources.getDimensionPixelSize(R.dimen.other_frag_mini_player_margin)
        // prefs is only non-null between onAttach and onDetach; the prefs!! calls elsewhere throw
        // outside that window.
        prefs = context.getSharedPreferences("radiko_conf", Context.MODE_PRIVATE)
    }

    override fun onDetach() {
        prefs = null
        super.onDetach()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the operator lets setupViews build a new one bound to the next view's layouts.
        loadingUi = null
    }

    override fun onDestroy() {
        val c = realm!!
        // The isClosed check skips close on an instance that is already closed.
        if (!c.isClosed) c.close()
        super.onDestroy()
    }

    private fun setupViews() {
        // The operator wraps mainUi and root, so it must be created after the view exists.
        if (loadingUi == null) {
            loadingUi = CustomLoadingUiOperator(requireView().findViewById<LinearLayout>(R.id.mainUi), requireView().findViewById<FrameLayout>(R.id.root))
        }

        // Reading the saved query here runs a fresh page-0 search every time the view is created.
        query = prefs!!.getString("search_query", "")!!
        request2Radiko(query, 0)
        // Requests the next page once the loading row at the end of the list comes into view
        requireView().findViewById<RecyclerView>(R.id.rv).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            private var isIdle = false

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                isIdle = newState == RecyclerView.SCROLL_STATE_IDLE
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val lm = requireView().findViewById<RecyclerView>(R.id.rv).layoutManager as? LinearLayoutManager ?: return
                val lastVisibleItem = lm.findLastVisibleItemPosition()
                if (lastVisibleItem == RecyclerView.NO_POSITION) return
                if (requireView().findViewById<RecyclerView>(R.id.rv).adapter == null) return

                val viewType = requireView().findViewById<RecyclerView>(R.id.rv).adapter!!.getItemViewType(lastVisibleItem)
                // Paging fires only while page is 3 or less, so page can reach at most 4; e.g.
                // page 3 increments to 4 and requests it, and page 4 stops further loads.
                if (viewType == 2 && !isLoading && !(page > 3)) {
                    Logger.logMessage("fire loading!")
                    page++
                    request2Radiko(query, page)
                }
            }
        })
    }

    private fun handleError(e: Throwable) {
        if (e is HttpChainException) {
            loadingUi!!.showState(e.code)
        } else {
            loadingUi!!.showState(LoadingUiOperator.ERR_OTHER)
        }
        // After an error, the next load-more requests page 1 again because page restarts from 0.
        page = 0
    }

    fun request2Radiko(query: String, pageIndex: Int) {
        // Early returns cover four cases: a request in flight, an empty query, a detached
        // fragment, or isLoading already set.
        if (disposables.size() != 0) return
        if (query.length == 0) return
        val ctx = context
        if (ctx == null || isLoading) return
        // Only the first page switches to the full-screen loading state; later pages load behind
        // the list.
        if (pageIndex == 0) loadingUi!!.showState(LoadingUiOperator.STATE_LOADING)
        isLoading = true

        // The prefecture index picks the area and region ids in buildSearchUrl.
        val url = buildSearchUrl(query, ctx.getSharedPreferences("radiko_conf", Context.MODE_PRIVATE)
                .getInt("prefecture_array_index", 0), pageIndex)
        val disposable = Single.create(SingleOnSubscribe<SearchResultDataWrapper> { emitter ->
            try {
                // use closes the response, and its body below, even when an exception is thrown.
                Util.executeRequest(url, Util.getRequestHeaders(), null).use { response ->
                    if (!response.isSuccessful) {
                        // Code 0 marks a non-success HTTP status and code 1 marks a missing body;
                        // handleError shows these codes as UI states.
                        throw HttpChainException(0, TAG, "errCode: " + response.code() + " errMsg: " + response.message() + " onSuccess")
                    }
                    response.body().use { body ->
                        if (body == null) {
                            throw HttpChainException(1, TAG, null, "onSuccess")
                        }
                        val wrapper = SearchResultDataWrapper(JSONObject(body.string()))
                        // An explicit iterator is used so entries can be removed while looping;
                        // only entries with isPast true remain.
                        val it = wrapper.results.iterator()
                        while (it.hasNext()) {
                            if (!it.next().isPast) {
                                it.remove()
                            }
                        }
                        // Emitting is skipped if the subscriber has already been disposed, such as
                        // by the lifecycle binding.
                        if (!emitter.isDisposed) emitter.onSuccess(wrapper)
                    }
                }
            } catch (e: IOException) {
                if (!emitter.isDisposed) emitter.onError(e)
            } catch (e: HttpChainException) {
                if (!emitter.isDisposed) emitter.onError(e)
            } catch (e: JSONException) {
                if (!emitter.isDisposed) emitter.onError(e)
            } catch (e: ParseException) {
                if (!emitter.isDisposed) emitter.onError(e)
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle<SearchResultDataWrapper>()).subscribe({ searchResultDataWrapper ->
                isLoading = false
                // Clearing the subscription before handling the result lets the next page request
                // pass the size guard.
                disposables.clear()
                handleResults(searchResultDataWrapper!!)
            }, { throwable ->
                isLoading = false
                disposables.clear()
                handleError(throwable)
            })

        // The callbacks arrive later on the main thread, so this add always happens before the
        // clear in them.
        disposables.add(disposable)
    }

    private fun handleResults(wrapper: SearchResultDataWrapper) {
        if (this.page == 0) {
            disposables.clear()
            // Page 0 replaces the adapter and layout manager, discarding any earlier results.
            val adapter = SearchRvAdapter(context!!, wrapper)
            requireView().findViewById<RecyclerView>(R.id.rv).layoutManager = LinearLayoutManager(context)
            requireView().findViewById<RecyclerView>(R.id.rv).adapter = adapter

            loadingUi!!.showState(if (wrapper.results.isEmpty()) CustomLoadingUiOperator.STATE_NO_RESULT else LoadingUiOperator.STATE_MAIN_UI)
        } else {
            (requireView().findViewById<RecyclerView>(R.id.rv).adapter as? SearchRvAdapter)?.appendResults(wrapper, page == 3)
        }
    }

    private fun buildSearchUrl(query: String, prefectureIndex: Int, pageIndex: Int): String {
        // With index 0, region is "all" and area is "JP1"; with index 13, both are "JP13".
        val region = if (prefectureIndex == 0) "all" else "JP" + prefectureIndex
        val area = if (prefectureIndex == 0) "JP1" else region

        val now = Util.getTokyoCalendar()
        val startCalendar = shiftCalendar(now)
        // Each bound gets its own copy of now, so adding days to one does not move the other.
        val endCalendar = shiftCalendar(now)

        val startDay = prefs!!.getInt("search_filter_start", 0)
        // With the defaults the range runs from today minus MAX_DAY_OFFSET to today minus 1. In
        // general start = today − MAX_DAY_OFFSET + startDay and end = today − MAX_DAY_OFFSET +
        // endDay.
        val endDay = prefs!!.getInt("search_filter_end", TimetableFragment.MAX_DAY_OFFSET - 1)

        startCalendar.add(Calendar.DATE, startDay)
        endCalendar.add(Calendar.DATE, endDay)

        // Each URL has a new random 32-character uid and asks for up to 50 rows on the given page.
        return Uri.parse(Util.RADIKO_URL + "/v3/api/program/search").buildUpon()
                .appendQueryParameter("key", query)
                .appendQueryParameter("filter", "")
                .appendQueryParameter("start_day", dateFormat.format(startCalendar.time))
                .appendQueryParameter("end_day", dateFormat.format(endCalendar.time))
                .appendQueryParameter("area_id", area)
                .appendQueryParameter("region_id", region)
                .appendQueryParameter("cul_area_id", area)
                .appendQueryParameter("page_idx", pageIndex.toString())
                .appendQueryParameter("uid", Util.randomString("abcdefghijklmnopqrstuvwxyz0123456789", 32))
                .appendQueryParameter("row_limit", 50.toString())
                .appendQueryParameter("app_id", "pc")
                .appendQueryParameter("action_id", "0")
                .build().toString()
    }

    fun applyBottomPadding(noPlayer: Boolean) {
        // Padding is 0 when noPlayer is true, and the mini-player margin otherwise.
        val newPadding = if (noPlayer) 0 else bottomPadding
        Util.setBottomPadding(view?.findViewById<FrameLayout>(R.id.root), newPadding)
    }

    fun reloadQuery() {
        page = 0
        // The query is re-read from preferences, so a search saved elsewhere is picked up. Note
        // that request2Radiko returns early if a request is still in flight.
        query = prefs!!.getString("search_query", "")!!
        request2Radiko(query, 0)
    }

    class CustomLoadingUiOperator(mainUi: View, root: View) : LoadingUiOperator(mainUi, root) {
        override fun getErrorMessageRes(code: Int): Int {
            // Only STATE_NO_RESULT gets the search-specific message; all other codes use the base
            // mapping.
            return if (code == STATE_NO_RESULT) {
                R.string.no_search_result_error
            } else super.getErrorMessageRes(code)

        }

        companion object {

            const val STATE_NO_RESULT = 1000
        }
    }

    companion object {

        private val TAG = "MANUAL_TAG: " + SearchFragment::class.java.simpleName

        /**
         * Copies the instant into a new Calendar so the caller's calendar is not mutated, then
         * moves it back MAX_DAY_OFFSET days.
         */
        private fun shiftCalendar(cal: Calendar): Calendar {
            val ret = Calendar.getInstance(Locale.JAPAN)
            ret.time = cal.time
            ret.add(Calendar.DAY_OF_MONTH, -TimetableFragment.MAX_DAY_OFFSET)
            return ret
        }

        fun newInstance(): SearchFragment {
            val fragment = SearchFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }
}
