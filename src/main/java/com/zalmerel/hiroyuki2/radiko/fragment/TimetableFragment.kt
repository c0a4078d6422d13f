/*
 * Shows a swipeable pager of radio station timetables for one broadcast day, which can be moved
 * back up to MAX_DAY_OFFSET days from the start day (Tokyo time, with days turning at 5 a.m.).
 * Each load reads a station list from JSON through Util, restores the last page from the Realm
 * area record, and installs a new TimetableVpAdapter. Day changes come from the date dialog result
 * or from overscrolling a list past either end. Each change updates calendar and dayOffset
 * together, then reloads. One shared scroll listener keeps neighbouring pages at the same start
 * time. RxBus events and program clicks refresh rows or start downloads through
 * RvBtnToServiceBridge, asking for storage permission with Dexter first when output goes outside
 * internal storage.
 */
package com.zalmerel.hiroyuki2.radiko.fragment

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import butterknife.ButterKnife
import butterknife.Unbinder

import com.zalmerel.hiroyuki2.radiko.Logger
import com.zalmerel.hiroyuki2.radiko.R
import com.zalmerel.hiroyuki2.radiko.RvBtnToServiceBridge
import com.zalmerel.hiroyuki2.radiko.Util
import com.zalmerel.hiroyuki2.radiko.activity.MainActivity
import com.zalmerel.hiroyuki2.radiko.activity.WrapperActivity
import com.zalmerel.hiroyuki2.radiko.adapter.LoadingUiOperator
import com.zalmerel.hiroyuki2.radiko.adapter.TimetableRvAdapter
import com.zalmerel.hiroyuki2.radiko.adapter.TimetableVpAdapter
import com.zalmerel.hiroyuki2.radiko.data.PrgData
import com.zalmerel.hiroyuki2.radiko.data.PrgDataWrapper
import com.zalmerel.hiroyuki2.radiko.data.StIdAndRegionId
import com.zalmerel.hiroyuki2.radiko.dialog.PermissionDialogFragment
import com.zalmerel.hiroyuki2.radiko.presenter.SimplePresenter
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBus
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBusError
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBusPrgStIds
import com.zalmerel.hiroyuki2.radiko.worker.AreaChecker
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener
import com.squareup.picasso.Picasso
import com.trello.rxlifecycle2.components.support.RxFragment

import io.reactivex.functions.Consumer
import io.realm.Realm

import java.io.IOException
import java.util.ArrayList
import java.util.Calendar
import java.util.TimeZone

import kotlinx.android.synthetic.main.fragment_timetable.*

import me.everything.android.ui.overscroll.IOverScrollDecor
import me.everything.android.ui.overscroll.IOverScrollStateListener

import org.json.JSONException

/**
 * Acts as the pager's page-change and overscroll listener and as the bridge target for download
 * buttons. Its RxBus subscriptions last from onResume to onPause.
 */
class TimetableFragment : RxFragment(), SharedPreferences.OnSharedPreferenceChangeListener,
        ViewPager.OnPageChangeListener,
        RvBtnToServiceBridge.IRvBtnToServiceBridgeForFragment,
        AreaChecker.INetWorkUtil,
        IOverScrollStateListener {

	/**
	 * Holds MAX_DAY_OFFSET + 1 date labels, oldest first; the last entry is the start broadcast
	 * day. With MAX_DAY_OFFSET 7, that is eight labels, from start day − 7 up to the start day.
	 */
	var dates: MutableList<String>? = null
		private set

	/**
	 * Holds the currently shown broadcast day in Asia/Tokyo. It changes only together with
	 * dayOffset, so the pair always agree.
	 */
	private var calendar: Calendar? = null

	/**
	 * Indexes dates for the shown day: MAX_DAY_OFFSET is the start day and 0 the oldest. It
	 * decides whether the previous and next flips are enabled.
	 */
	var dayOffset: Int = 0
		private set

	/**
	 * Holds the pager index to restore on the next applyAdapter. onPageSelected overwrites it.
	 */
	private var currentPage: Int = 0
	/**
	 * Is one listener instance shared by every page's RecyclerView, handed to each new
	 * TimetableVpAdapter. It must exist before loadTimetable runs.
	 */
	private var scrollListener: RecyclerView.OnScrollListener? = null

	/**
	 * Is opened in onCreate and closed in onDestroy; the lookups in loadTimetable and onPrgClicked
	 * use this instance.
	 */
	var realm: Realm? = null
		private set
	/**
	 * Is recreated and rebound to the root view on every loadTimetable call.
	 */
	private var loadingUi: LoadingUiOperator? = null
	/**
	 * Is created in onAttach and cleared in onDetach; reloadData does nothing while it is null.
	 */
	private var presenter: SimplePresenter? = null
	private var unbinder: Unbinder? = null
	/**
	 * Is kept so the Dexter callback stays reachable during a request; it is cleared in onDestroy.
	 */
	private var permissionListener: PermissionListener? = null

	/**
	 * Reads null when the pager has no TimetableVpAdapter.
	 */
	val stationIds: List<StIdAndRegionId>?
		get() {
			val adapter = vp.adapter as? TimetableVpAdapter
			return adapter?.stationRegions
		}

	/**
	 * Collects the lists of pages in the range current ± offscreenPageLimit. It skips negative
	 * indexes and any index whose tagged page view cannot be found. With current 1 and limit 3, it
	 * checks indexes 0 through 4.
	 */
	private val visibleRecyclerViews: List<RecyclerView>
		get() {
			val recyclerViews = ArrayList<RecyclerView>()
			val current = vp.currentItem
			val limit = vp.offscreenPageLimit
			var i = current - limit
			val end = current + limit
			while (i <= end) {
				if (i >= 0) {
					val pageKey = Util.pageKey(i)
					val pageView = vp.findViewWithTag<View>(pageKey)
					pageView?.run {
						recyclerViews.add(this.findViewById(R.id.rv))
					}
				}
				i++
			}
			return recyclerViews
		}
	private lateinit var connectivityManager: ConnectivityManager

	/**
	 * Finds the list on the page tagged with the pager's current index.
	 */
	private val currentRecyclerView: RecyclerView?
		get() {
			val pageKey = Util.pageKey(vp.currentItem)
			val pageView = vp.findViewWithTag<View>(pageKey)
			return pageView.findViewById(R.id.rv)
		}
	private var drawable: Drawable? = null
	private var deleteToastText: String? = null
	private var cancelToastText: String? = null
	private var darkerGrayColor: Int = 0
    private var bottomPadding: Int = 0
    /**
     * Holds the start time of the pending load, or -1 when no delayed loading indicator should
     * show.
     */
    private var loadStartTime: Long = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        realm = Realm.getDefaultInstance()
        // The null checks keep the selected day and the labels when onCreate runs again on the
        // same instance.
        if (calendar == null) {
            calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"))
            // A fresh calendar always starts at the newest day, the last index of dates.
            dayOffset = MAX_DAY_OFFSET
            // before 5 a.m. the broadcast day still belongs to the previous date
            if (calendar!!.get(Calendar.HOUR_OF_DAY) < 5) {
                calendar!!.add(Calendar.DAY_OF_MONTH, -1)
            }
        }
        if (dates == null) {
            // Works on a copy, so calendar stays on the shown day while the labels are built from
            // seven days earlier forward.
            val copy = Util.copyCalendar(calendar!!)
            copy.add(Calendar.DAY_OF_MONTH, -MAX_DAY_OFFSET)
            dates = ArrayList(MAX_DAY_OFFSET + 1)
            var i = 0

            while (i < MAX_DAY_OFFSET + 1) {
                val dateStr = Util.formatDateLabel(copy)
                dates!!.add(dateStr)
                copy.add(Calendar.DAY_OF_MONTH, 1)
                i++
            }
        }
        // Must run before onViewCreated, because loadTimetable dereferences scrollListener.
        createScrollListener()
    }

    /**
     * The pager is built only after the view exists, because loadTimetable uses vp and root.
     */
    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        super.onViewCreated(v, savedInstanceState)
        setupPager()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_timetable, container, false)
    }

    override fun onAttach(context: Context) {
        // The presenter is created before super.onAttach, so it exists before any later lifecycle
        // callback.
        presenter = SimplePresenter(context)

        super.onAttach(context)

        // Fills the lateinit manager that loadTimetable checks for connectivity. Reading it before
        // attach would throw.
        connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        drawable = context.getDrawable(R.drawable.baseline_save_alt_white_24)
        deleteToastText = context.getString(R.string.toast_delete)
        cancelToastText = context.getString(R.string.toast_cancel)
        darkerGrayColor = ContextCompat.getColor(context, android.R.color.darker_gray)
        bottomPadding = context.resources.getDimensionPixelSize(R.dimen.rv_padding_bottom)
    }

    override fun onResume() {
        // Topic 3 refreshes one program row, 25 handles errors, and 5 refreshes a row and shows
        // the cancel toast. All three are removed together in onPause.
        RxBus.subscribe(3, this, Consumer<Any> { o -> handlePrgStIds(o) })
        RxBus.subscribe(25, this, Consumer<Any> { o -> handleRxError(o) })
        RxBus.subscribe(5, this, Consumer<Any> { o -> handleStIdsRefresh(o) })
        // Reloads on every resume, so rows reflect changes made while the fragment was paused.
        reloadData()
        super.onResume()
    }

    override fun onPause() {
        RxBus.unsubscribe(this)
        super.onPause()
    }

    override fun onDetach() {
        val context = context
        if (context != null) {
            // Resets the search filter to the full day range, 0 through MAX_DAY_OFFSET − 1, each
            // time the fragment detaches.
            val sp = context.getSharedPreferences("radiko_conf", Context.MODE_PRIVATE)
            val editor = sp.edit()
            editor.putInt("search_filter_start", 0)
            editor.putInt("search_filter_end", MAX_DAY_OFFSET - 1)
            editor.apply()
        }
        presenter = null
        super.onDetach()
    }

    override fun onDestroyView() {
        // Only lists whose page views can still be found lose the shared listener here.
        val views: List<RecyclerView> = visibleRecyclerViews
        for (view in views) {
            view.removeOnScrollListener(scrollListener!!)
        }
        super.onDestroyView()
    }

    override fun onDestroy() {
        permissionListener = null
        // The isClosed check stops a second close when the Realm is already closed.
        if (!realm!!.isClosed) {
            realm!!.close()
        }
        super.onDestroy()
    }

    /**
     * Only the playback preference key triggers a reload; every other key is ignored.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        when (key) {
            "PREF_FILE_PLAYBACK_GSON" -> reloadData()
            else -> {}
        }
    }

    /**
     * The presenter result goes through handlePrgStIds, so it must be an RxBusPrgStIds, or the
     * cast there throws. Every found list is then redrawn in full.
     */
    fun reloadData() {
        if (presenter == null) {
            return
        }
        handlePrgStIds(presenter!!.load())
        val rvs = visibleRecyclerViews
        for (rv in rvs) {
            val adapter = rv.adapter
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * The first load uses flip direction 0. The page listener is added only afterwards, so the
     * first applyAdapter relies on its direct onPageSelected call.
     */
    private fun setupPager() {
        loadTimetable(0)
        vp.addOnPageChangeListener(this)
    }

    /**
     * Loads the station list and sets up the pager; [flipDirection] is 0 on start,
     * 1 after a date change, 3 and 4 after flipping to the previous or next day.
     */
    private fun loadTimetable(flipDirection: Int) {
        // A new operator and binding are made for each load, so the loading states always act on
        // the current root view.
        loadingUi = LoadingUiOperator(vp, root)
        unbinder = ButterKnife.bind(loadingUi!!, root)
        // Without a network connection, state 0 is shown and the old adapter and page stay as they
        // were.
        if (!Util.isNetworkConnected(connectivityManager)) {
            loadingUi!!.showState(0)
            return
        }
        if (context == null) {
            return
        }
        var list: List<StIdAndRegionId>? = null
        try {
            list = Util.parseJsonAsStIdAndRegionId(context!!)
        } catch (e: IOException) {
            Logger.recordThrowable(e)
        } catch (e: JSONException) {
            Logger.recordThrowable(e)
        }

        // A parse failure is logged in the catch blocks and then shown as ERR_OTHER.
        if (list == null) {
            loadingUi!!.showState(LoadingUiOperator.ERR_OTHER)
            return
        }
        val latestArea = Util.getRealmArea(realm)
        var id: String? = null
        if (latestArea != null) {
            id = latestArea.stationId
        }
        // When several entries share the stored station id, the last one wins. If none matches,
        // currentPage keeps its previous value.
        if (id != null) {
            val size = list.size
            for (i in 0 until size) {
                val region = list[i].stationId
                if (region != null) {
                    if (region == id) {
                        currentPage = i
                    }
                }
            }
        } else {
            currentPage = 0
        }
        // At dayOffset 0 the previous-day flip is disabled, and at MAX_DAY_OFFSET the next-day
        // flip is disabled. With dayOffset 7 both flags give prev true, next false.
        val prevEnabled = dayOffset != 0
        val nextEnabled = dayOffset != MAX_DAY_OFFSET
        // The adapter gets the shown day as yyyyMMdd in the calendar's Tokyo zone.
        val dateStr = DateFormat.format("yyyyMMdd", calendar).toString()
        val adapter = TimetableVpAdapter(this,
                prevEnabled, nextEnabled, scrollListener!!, flipDirection, dateStr)
        adapter.addPageData(list)
        applyAdapter(adapter)
        updateDateButton()

        // Ends any pending loading indicator and makes the pager swipeable again.
        setLoading(false)
    }

    /**
     * Area variant of the load. It builds pages from the station id strings for areaId instead of
     * the full station list.
     */
    override fun onAreaResult(areaId: Int, flipDirection: Int, user: String) {
        if (context == null) {
            loadingUi!!.showState(LoadingUiOperator.ERR_OTHER)
            return
        }
        var list: List<String>? = null
        try {
            list = Util.parseStationsForArea(context!!, areaId)
        } catch (e: IOException) {
            Logger.recordThrowable(e)
        } catch (e: JSONException) {
            Logger.recordThrowable(e)
        }
        if (list == null) {
            loadingUi!!.showState(LoadingUiOperator.ERR_OTHER)
            return
        }
        val dateStr = DateFormat.format("yyyyMMdd", calendar)
        // Only an initial load restores the page saved in Realm. After a date change or a flip,
        // the user's current page is kept.
        if (flipDirection == 0) {
            val latestArea = Util.getRealmArea(realm)
            var id: String? = null
            if (latestArea != null) {
                id = latestArea.stationId
            }
            // An id missing from this area's list leaves currentPage unchanged.
            if (id != null && list.contains(id)) {
                currentPage = list.indexOf(id)
            }
        }
        val prevFlipEnabled = dayOffset != 0
        val nextFlipEnabled = dayOffset != MAX_DAY_OFFSET
        val adapter = TimetableVpAdapter(this,
                prevFlipEnabled, nextFlipEnabled, scrollListener!!,
                flipDirection, dateStr.toString())
        adapter.addPageData(list)
        applyAdapter(adapter)
        updateDateButton()

        // After a day flip the list on page 0, if the pager holds its view, jumps to its last item.
        if (flipDirection == 3 || flipDirection == 4) {
            val currentPageView = vp!!.findViewWithTag<View>(Util.pageKey(0))
            val rv = currentPageView?.findViewById<RecyclerView>(R.id.rv)
            if (rv != null && rv.adapter != null) {
                rv.scrollToPosition(rv.adapter!!.itemCount - 1)
            }
        }

        setLoading(false)
    }

    /**
     * Calls onPageSelected directly, so the stored station and the logo follow currentPage even
     * when the pager fires no page-change event. Raising offscreenPageLimit to 3 keeps up to seven
     * page views alive, which the scroll sync and refresh lookups need.
     */
    private fun applyAdapter(adapter: TimetableVpAdapter) {
        vp!!.adapter = adapter
        vp.setCurrentItem(currentPage, false)
        vp.offscreenPageLimit = 3
        onPageSelected(currentPage)
    }

    /**
     * Shows the throwable in the loading UI; areaId and user are not used.
     */
    override fun onAreaError(throwable: Throwable, areaId: Int, user: String) {
        loadingUi!!.showError(throwable)
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    /**
     * Runs on user swipes and after every applyAdapter. It stores the page title as the area's
     * station and loads that station's logo.
     */
    override fun onPageSelected(newPage: Int) {
        currentPage = newPage

        val adapter = vp!!.adapter ?: return
        val pageTitle = adapter.getPageTitle(newPage) ?: return
        val title = pageTitle.toString()
        // The page title is stored as the area's stationId. This is skipped when there is no area
        // or its areaCode is -1. The transaction gets its own Realm instance, passed as the lambda
        // parameter.
        realm!!.executeTransactionAsync(Realm.Transaction { realm ->
            val area = Util.getRealmArea(realm)
            if (area == null || area.areaCode == -1) {
                return@Transaction
            }
            area.stationId = title
        }, Realm.Transaction.OnError { error -> Logger.recordThrowable(error) })
        Logger.log(title)
        val logoUrl = PrgDataWrapper.getLogoUrl(title)

        val activity = activity
        if (activity != null) {
            // Assumes the host is MainActivity; any other host makes the cast throw.
            val iv = (activity as MainActivity).logoView
            // The music note icon shows while the logo loads and replaces it if loading fails.
            Picasso.get().load(logoUrl).placeholder(R.drawable.ic_music_note_white_24).error(R.drawable.ic_music_note_white_24).into(iv, Util())
        }
    }

    override fun onPageScrollStateChanged(state: Int) {}

    /**
     * Sets the date button label to the shown day; it is skipped when the fragment has no
     * activity.
     */
    private fun updateDateButton() {
        val newDate = Util.formatDateLabel(calendar!!)
        val activity = activity as MainActivity?
        if (activity != null) {
            val dateBtn = activity.dateButton
            dateBtn?.text = newDate
        }
    }

    /**
     * Codes 10 (date dialog), 11 and 15 (station pickers) and 17 (permission dialog) are handled
     * here; others go to super. Handled codes require non-null data, even when the result is a
     * cancel.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            10 -> {
                // The date changes only on a confirmed pick. A missing extra reads as -1.
                val clickPosition = data!!.getIntExtra("DATE_DIALOG_CLICK_POS", -1)
                if (resultCode == Activity.RESULT_OK) {
                    changeDate(clickPosition)
                }
            }
            11 -> {
                val stationId = data!!.getStringExtra("STATION_ID")
                if (resultCode == Activity.RESULT_OK) {
                    switchToStation(resultCode, stationId)
                }
            }
            15 -> {
                val stationId = data!!.getStringExtra("STATION_ID")
                if (resultCode == Activity.RESULT_OK) {
                    switchToStation(resultCode, stationId)
                }
            }
            17 -> {
                // The permission dialog (see askWritePermission) returns the program to ask again.
                if (resultCode == Activity.RESULT_OK) {
                    askWritePermission(data!!.getSerializableExtra("PRG_DATA") as PrgData)
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Moves calendar by the difference between indexes. From dayOffset 7, picking index 5 adds −2
     * days and sets dayOffset to 5.
     */
    private fun changeDate(newDateidx: Int) {
        calendar!!.add(Calendar.DAY_OF_MONTH, newDateidx - dayOffset)
        dayOffset = newDateidx
        updateDateButton()

        loadTimetable(1)
    }

    /**
     * Jumps with animation to the page of stationId; unknown ids (index −1) leave the pager
     * unchanged. resultCode is not used.
     */
    private fun switchToStation(resultCode: Int, stationId: String) {
        val adapter = vp?.adapter as? TimetableVpAdapter
        if (adapter != null) {
            val idx = adapter.indexOfPageId(stationId)
            if (idx != -1) {
                vp.setCurrentItem(idx, true)
            }
        }
    }

    /**
     * Bridge callback: redraws the program's row and shows the delete toast.
     */
    override fun updateStation(stationId: String, prgId: Long) {
        refreshStation(stationId, prgId)
        val activity = activity
        if (activity is MainActivity) {
            activity.showToast(R.string.toast_delete, 1)
        }
    }

    fun onStationCancel(stationId: String, prgId: Long) {
        refreshStation(stationId, prgId)
        val activity = activity
        if (activity is MainActivity) {
            activity.showToast(R.string.toast_cancel, 1)
        }
    }

    /**
     * Updates only the single row found by prgId, on the station's page, and only while that page
     * view exists.
     */
    fun refreshStation(stationId: String, prgId: Long) {
        if (vp != null) {
            val adapter = vp!!.adapter as TimetableVpAdapter?
            if (adapter != null) {
                val matchPos = adapter.indexOfPageId(stationId)
                val pageView = vp!!.findViewWithTag<View>(Util.pageKey(matchPos))
                if (pageView != null) {
                    val recyclerView = pageView.findViewById<RecyclerView>(R.id.rv)
                    val rvAdapter = recyclerView.adapter as TimetableRvAdapter?
                    rvAdapter?.notifyItemChanged(rvAdapter.findPosition(prgId))
                }
            }
        }
    }

    /**
     * When shouldPad is true the bottom padding is set to 0, otherwise to rv_padding_bottom. The
     * flag is also kept on the adapter alongside the live page views.
     */
    private fun applyBottomPadding(shouldPad: Boolean) {
        val adapter = vp.adapter as? TimetableVpAdapter
        if (adapter != null) {
            // Only existing page views are re-padded here; the flag stays on the adapter as
            // isPadded.
            adapter.isPadded = shouldPad
            val size = adapter.pages.size
            for (i in 0 until size) {
                val pageView = vp.findViewWithTag<View>(Util.pageKey(i))
                if (pageView != null) {
                    val bottom = if (shouldPad)
                        0
                    else
                        bottomPadding
                    pageView.setPadding(pageView.paddingLeft, pageView.paddingTop,
                            pageView.paddingRight, bottom)
                }
            }
        }
    }

    /**
     * A flip needs two events: a 1 to 2 change arms mIsRotated, and a later change into state 3
     * then moves one day. That day is backward if the old state was 1, otherwise forward.
     */
    override fun onOverScrollStateChange(decor: IOverScrollDecor, oldState: Int, newState: Int) {
        val adapter = vp.adapter as? TimetableVpAdapter
        if (adapter != null) {
            // state 1: dragging at the start side, 2: dragging at the end side, 3: bouncing back
            if (oldState == 1 && newState == 2) {
                adapter.mIsRotated = true
                return
            }
            if (newState == 3 && adapter.mIsRotated) {
                val dayStep: Int
                if (oldState == 1) {
                    // At either end of the range the method returns before clearing mIsRotated, so
                    // no reload happens and the flag stays armed.
                    if (dayOffset == 0) {
                        return
                    }
                    // Shows the loading state before the reload and blocks swipes while it runs.
                    setLoading(true)
                    dayStep = -1
                    calendar!!.add(Calendar.DAY_OF_MONTH, dayStep)
                    dayOffset += dayStep
                    adapter.mIsRotated = false
                    loadTimetable(3)
                } else {
                    if (dayOffset == MAX_DAY_OFFSET) {
                        return
                    }
                    setLoading(true)
                    dayStep = 1
                    calendar!!.add(Calendar.DAY_OF_MONTH, dayStep)
                    dayOffset += dayStep
                    adapter.mIsRotated = false
                    loadTimetable(4)
                }
            }
        }
    }

    private fun createScrollListener() {
        // Syncs every live neighbour page to the program at the top of the page the user is
        // scrolling.
        scrollListener = object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(rv, dx, dy)
                val position = vp.currentItem
                Logger.log("onScrolled: called currentPos: $position")
                val rvAdapterRaw = rv.adapter as TimetableRvAdapter?
                if (rvAdapterRaw == null || rvAdapterRaw.position != position) {
                    return
                }
                val pageCurrent = vp.adapter as TimetableVpAdapter? ?: return
                val prgDataWrapper = pageCurrent.pages[position].prgData
                val layoutManager = rv.layoutManager as LinearLayoutManager?
                if (layoutManager == null || prgDataWrapper == null) {
                    return
                }
                val firstVisiblePos = layoutManager.findFirstVisibleItemPosition()
                if (firstVisiblePos == RecyclerView.NO_POSITION) return
                // firstVisiblePos indexes the page's program list directly, so rows and programs
                // must line up one to one.
                val firstPrg: PrgData = prgDataWrapper.programs[firstVisiblePos]
                // The start time must be a numeric string, or parseInt throws. The value is also
                // kept on the pager adapter as mTarget.
                val currentScrolledTimeStart = Integer.parseInt(firstPrg.readStartTimeLocal()!!)
                pageCurrent.mTarget = currentScrolledTimeStart
                // keeps the neighbouring pages scrolled to the same start time
                val offscreenLimit = vp.offscreenPageLimit
                // Checks the range position ± offscreenLimit. With position 1 and limit 3, it
                // syncs pages 0, 2, 3 and 4 if the pager has that many.
                var i = position - offscreenLimit
                val end = position + offscreenLimit
                while (i <= end) {
                    if (i < 0 || i == position) {
                        i++
                        continue
                    }
                    // Pages past the adapter count end the loop, since every later index is also
                    // out of range.
                    if (vp!!.adapter!!.count <= i) {
                        break
                    }
                    val pageData = pageCurrent.pages[i].prgData
                    if (pageData == null) {
                        i++
                        continue
                    }
                    // Offset 0 puts the program nearest the same start time at the top of that
                    // page's list.
                    val resultHit = pageData.findNearestIndex(currentScrolledTimeStart)
                    val offPage = vp.findViewWithTag<View>(Util.pageKey(i))
                    if (offPage != null) {
                        val offRv = offPage.findViewById<RecyclerView>(R.id.rv)
                        val lm = offRv.layoutManager as LinearLayoutManager?
                        lm?.scrollToPositionWithOffset(resultHit, 0)
                    }
                    i++
                }
            }
        }
    }

    /**
     * Topic 3 handler: it redraws one row without a toast. A payload of another type makes the
     * cast throw.
     */
    private fun handlePrgStIds(o: Any?) {
        val prgStIds = o as RxBusPrgStIds
        refreshStation(prgStIds.stationId, prgStIds.prgId)
    }

    private fun handleRxError(o: Any?) {
        val error = o as RxBusError
        val code = error.errCode
        // Only error code 1 is handled; other codes are ignored.
        if (code != 1) {
            return
        }
        if (vp == null) {
            return
        }
        val adapter = vp!!.adapter as TimetableVpAdapter? ?: return
        val pages = adapter.pages
        for (i in 0 until pages.size) {
            // Pages with no view are skipped.
            val pageView = vp!!.findViewWithTag<View>(Util.pageKey(i)) ?: continue
            val pageRv = pageView.findViewById<RecyclerView>(R.id.rv)
            val rvBaseAdapter = pageRv.adapter as TimetableRvAdapter?
            rvBaseAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * Topic 5 handler: it redraws the row and shows the cancel toast.
     */
    private fun handleStIdsRefresh(o: Any?) {
        val prgStIds = o as RxBusPrgStIds
        onStationCancel(prgStIds.stationId, prgStIds.prgId)
    }

    /**
     * Passing true blocks swipes, freezes the current list and schedules the loading indicator
     * after 2000 ms. Passing false shows the main UI and resets loadStartTime, so a pending
     * callback finds no match and shows nothing.
     */
    private fun setLoading(isLoading: Boolean) {
        vp.setCanSwipe(!isLoading)
        if (isLoading) {
            // When no current list is found, no timestamp or delayed callback is set.
            val current = currentRecyclerView ?: return
            current.setLayoutFrozen(true)
            loadStartTime = System.currentTimeMillis()
            val startFixed = loadStartTime
            Handler().postDelayed({
                // shows the timeout state only if no newer load has started meanwhile
                if (vp != null) {
                    // A load started at 1000 ms and finished at 1500 ms leaves loadStartTime at
                    // −1, which does not equal 1000, so the indicator stays hidden.
                    if (vp!!.visibility == View.VISIBLE && loadStartTime == startFixed) {
                        loadingUi!!.showState(LoadingUiOperator.STATE_LOADING)
                    }
                }
                loadStartTime = -1
            }, 2000)
        } else {
            loadingUi!!.showState(LoadingUiOperator.STATE_MAIN_UI)
            loadStartTime = -1
        }
    }

    /**
     * Asks for WRITE_EXTERNAL_STORAGE before starting the download of prgData. A denial shows a
     * dialog whose result, request 17, calls this method again.
     */
    private fun askWritePermission(prgData: PrgData) {
        permissionListener = object : PermissionListener {
            override fun onPermissionGranted(response: PermissionGrantedResponse) {
                if (activity != null) {
                    val resIdStorageErr = Util.getStorageErrorRes()
                    // A value of −1 from getStorageErrorRes starts the download; any other value
                    // is shown as a toast.
                    if (resIdStorageErr == -1) {
                        RvBtnToServiceBridge(this@TimetableFragment, prgData).onDlButtonClick()
                    } else {
                        (activity as MainActivity).showToast(resIdStorageErr, 0)
                    }

                }
            }

            override fun onPermissionDenied(response: PermissionDeniedResponse) {
                val dialogFragment = PermissionDialogFragment.newInstance(
                        null, null, prgData)
                // Request code 17 sends the dialog result back to onActivityResult. The tag "18"
                // goes to showDialogOnce.
                dialogFragment.setTargetFragment(this@TimetableFragment, 17)
                val manager = fragmentManager
                manager?.run {
                    Util.showDialogOnce(this, dialogFragment, "18")
                }
            }

            override fun onPermissionRationaleShouldBeShown(permission: PermissionRequest, token: PermissionToken) {
                // No rationale is shown; the system request continues at once.
                token.continuePermissionRequest()
            }
        }
        if (activity != null) {
            Dexter.withActivity(activity)
                    .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .withListener(permissionListener)
                    .withErrorListener { dexterError -> Logger.recordThrowable(Throwable(dexterError.toString())) }
                    .check()
        }
    }

    /**
     * Works on a copy of the program and chooses the start path from the Realm record with the
     * same unique id.
     */
    fun onPrgClicked(prgData: PrgData) {
        try {
            val prgDataCopy = prgData.copy()
            val persisted = Util.findProgramById(realm, prgDataCopy.readUniqueId())
            // No record, or status −10 or −1: external output, as set in the shared preferences,
            // needs permission first, while internal output starts the bridge directly.
            if (persisted == null || persisted.getDownloadStatus() == -10 || persisted.getDownloadStatus() == -1) {

                if (activity == null) {
                    return
                }
                val sp = activity!!.getSharedPreferences("radiko_conf", Context.MODE_PRIVATE)
                val toExternal = sp.getBoolean("file_output_to_external", false)
                if (toExternal) {
                    askWritePermission(prgDataCopy)
                } else {
                    RvBtnToServiceBridge(this, prgDataCopy).onDlButtonClick()
                }
            } else if (persisted.getDownloadStatus() == 100) {
                val context = context ?: return
                val cacheKey = persisted.readCacheKey()
                val pathPublic: Boolean
                if (cacheKey != null) {
                    pathPublic = !Util.isInternalPath(context, cacheKey)
                } else {
                    pathPublic = false
                }
                if (pathPublic) {
                    askWritePermission(prgDataCopy)
                } else {
                    RvBtnToServiceBridge(this, prgDataCopy).onDlButtonClick()
                }
            } else {
                RvBtnToServiceBridge(this, prgDataCopy).onDlButtonClick()
            }
        } catch (e: CloneNotSupportedException) {
            Logger.recordThrowable(e)
            val act = activity as WrapperActivity?
            act?.showToast(R.string.msg_failed, 0)
        }

    }

    companion object {
        /**
         * Sets both the number of extra days in dates (eight labels in all) and the newest
         * dayOffset.
         */
        const val MAX_DAY_OFFSET = 7

        /**
         * Attaches an empty arguments bundle; the fragment reads no arguments.
         */
        fun newInstance(): TimetableFragment {
            val fragment = TimetableFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }
}
