/*
 * Hosts the main navigation: five tab fragments swapped in one container, a toolbar search that
 * temporarily replaces the tab, and the player sheet. onCreate may stop early when
 * showHackingRejectDialog reports a block. The started flag then keeps later lifecycle callbacks
 * away from fields that were never set up. showTab is the single path for switching tabs: it
 * closes the search, reuses or creates the fragment through MainActBackStack, records it, and
 * updates the toolbar via onTabShown. Back presses unwind the search, then the sheet, then the tab
 * stack.
 */
package com.zalmerel.hiroyuki2.radiko.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.zalmerel.hiroyuki2.radiko.Logger
import com.zalmerel.hiroyuki2.radiko.MainActBackStack
import com.zalmerel.hiroyuki2.radiko.R
import com.zalmerel.hiroyuki2.radiko.Util
import com.zalmerel.hiroyuki2.radiko.data.PlayBack
import com.zalmerel.hiroyuki2.radiko.data.PrgData
import com.zalmerel.hiroyuki2.radiko.data.PrgDataAsNonRealm
import com.zalmerel.hiroyuki2.radiko.dialog.AllStationDialogFragment
import com.zalmerel.hiroyuki2.radiko.dialog.DateDialogFragment
import com.zalmerel.hiroyuki2.radiko.dialog.SearchConfDialogFragment
import com.zalmerel.hiroyuki2.radiko.fragment.BtmSheetFragment
import com.zalmerel.hiroyuki2.radiko.fragment.ConfigFragment
import com.zalmerel.hiroyuki2.radiko.fragment.DlStatusFragment
import com.zalmerel.hiroyuki2.radiko.fragment.LiveFragment
import com.zalmerel.hiroyuki2.radiko.fragment.LocalDlFragment
import com.zalmerel.hiroyuki2.radiko.fragment.SearchFragment
import com.zalmerel.hiroyuki2.radiko.fragment.TimetableFragment
import com.zalmerel.hiroyuki2.radiko.presenter.SearchBarOperator
import com.zalmerel.hiroyuki2.radiko.presenter.SimplePresenter
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBus
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBusErrOnLive
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBusObj
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBusPrgStIds
import com.zalmerel.hiroyuki2.radiko.worker.MainService
import com.zalmerel.hiroyuki2.radiko.worker.NotificationOperator
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.tabs.TabLayout

import io.reactivex.functions.Consumer

/**
 * The launcher: five tabs in R.id.fragment_container switched by the bottom navigation, with
 * MainActBackStack as their back stack, the toolbar search, and the player sheet.
 */
class MainActivity : WrapperActivity(), SharedPreferences.OnSharedPreferenceChangeListener {

    /** LiveFragment links its pager to these tabs; shown only on the live tab. */
    lateinit var tabLayout: TabLayout
        private set
    /** Station logo in the toolbar (TimetableFragment); a tap opens the station dialog. */
    lateinit var logoView: ImageView
        private set
    /** Broadcast day in the toolbar (TimetableFragment); a tap opens the date dialog. */
    var dateButton: TextView? = null
        private set

    private lateinit var toolbar: Toolbar
    private lateinit var bottomNav: BottomNavigationView
    private lateinit var searchBarOperator: SearchBarOperator
    private lateinit var prefs: SharedPreferences
    private val backStack = MainActBackStack()
    private var toolbarInset = 0
    // false while the debugger/ADB gate blocks the screen; nothing else is set up then.
    private var started = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Returning before started is set leaves prefs, views and presenter uninitialized;
        // onResume, onPause, onNewIntent and onBackPressed check started for that reason.
        if (showHackingRejectDialog()) return
        started = true

        prefs = getSharedPreferences("radiko_conf", Context.MODE_PRIVATE)
        // IntroActivity writes first_install_ver, so it is missing only on the first run.
        if (prefs.getInt("first_install_ver", -1) == -1) {
            startActivity(Intent(this, IntroActivity::class.java))
        }
        startService(Intent(this, MainService::class.java))
        playBack = PlayBack(this)
        presenter = SimplePresenter(this)

        // setupViews must run before showTab, which reads searchBarOperator, bottomNav and the
        // toolbar views.
        setupViews()
        // A restored SearchFragment is neither pushed nor passed to onTabShown; with the stack
        // left empty, leaving the search later falls back to the timetable tab.
        val current = supportFragmentManager.findFragmentById(R.id.fragment_container)
        if (current == null) {
            // On a first start the timetable tab becomes the bottom of the back stack.
            showTab(TimetableFragment::class.java.name, true)
        } else if (current !is SearchFragment) {
            // restored after recreation: only the shown tab is known again
            backStack.push(current)
            onTabShown(current)
        }
        if (supportFragmentManager.findFragmentById(R.id.container_btm_sheet) == null) showBtmSheet()
        // Handled here for a cold start from a notification, and in onNewIntent when the activity
        // already exists.
        handleNotificationIntent(intent)
    }

    private fun setupViews() {
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        toolbarInset = toolbar.contentInsetStart
        tabLayout = findViewById(R.id.tab_layout)
        logoView = findViewById(R.id.logo_iv)
        logoView.setOnClickListener { showStationDialog() }
        dateButton = findViewById(R.id.date_btn)
        dateButton!!.setOnClickListener { showDateDialog() }

        bottomNav = findViewById(R.id.bottom_nav)
        // Every bottom-navigation item needs an entry in TABS, or first throws
        // NoSuchElementException; returning true marks the item selected.
        bottomNav.setOnNavigationItemSelectedListener { item ->
            showTab(TABS.first { it.first == item.itemId }.second, true)
            true
        }

        setupBtmSheet()

        searchBarOperator = SearchBarOperator(this, cache)
        searchBarOperator.setupSearchView()
    }

    override fun onResume() {
        super.onResume()
        if (!started) return
        // Anything posted on bus 20 must be an RxBusErrOnLive or the cast throws; subscribing here
        // and unsubscribing in onPause limits the toasts to the resumed screen.
        RxBus.subscribe(20, this, Consumer<Any> { showToast((it as RxBusErrOnLive).getErrorMessageId(), 0) })
        prefs.registerOnSharedPreferenceChangeListener(this)
        // Re-syncs the sheet with the playback preference, which may have changed while paused.
        updateFabForSheet(btmSheetFragment() != null)
    }

    override fun onPause() {
        if (started) {
            RxBus.unsubscribe(this)
            prefs.unregisterOnSharedPreferenceChangeListener(this)
        }
        super.onPause()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (started) handleNotificationIntent(intent)
    }

    /**
     * Notification taps (NotificationOperator): download progress and failure open the queue tab,
     * a finished download the downloaded tab, the sleep timer the player sheet's timer dialog.
     */
    private fun handleNotificationIntent(intent: Intent?) {
        if (intent == null) return
        // The status extra wins, the reqCode extra is the fallback, and -1 is used when neither is
        // present.
        val status = intent.getIntExtra(NotificationOperator.INTENT_KEY_STATUS, intent.getIntExtra("reqCode", -1))
        Logger.log("handleNotificationIntent", status, intent.getLongExtra(NotificationOperator.INTENT_KEY_PRG_ID, -1L))
        when (status) {
            NotificationOperator.REQ_CODE_DL_PROGRESS,
            NotificationOperator.REQ_CODE_DL_FAILED -> showTab(DlStatusFragment::class.java.name, true)
            NotificationOperator.REQ_CODE_DL_DONE -> showTab(LocalDlFragment::class.java.name, true)
            NotificationOperator.REQ_CODE_TIMER -> {
                // The sheet is expanded first; the dialog opens only if the sheet fragment exists.
                expandBtmSheet()
                btmSheetFragment()?.showTimerDialog(this)
            }
        }
    }

    // ------------------------------------------------------//
    // tabs
    // ------------------------------------------------------//

    private fun showTab(tag: String, push: Boolean) {
        val fm = supportFragmentManager
        val current = fm.findFragmentById(R.id.fragment_container)
        // Reselecting the shown tab does nothing. The search screen never counts as the shown tab,
        // so leaving it always replaces it.
        if (current != null && current !is SearchFragment && Util.getFragmentClassName(current) == tag) return
        // closeSearch(false) hides the bar without calling resetSearchResult, which would call
        // showTab again.
        if (searchBarOperator.isSearchVisible || current is SearchFragment) closeSearch(false)
        // A back-stack fragment is reused only while it is detached; an attached one, or an
        // unknown tag, gets a fresh instance from MainActBackStack.createFragment.
        val fragment = backStack.findFragment(tag)?.takeUnless { it.isAdded } ?: MainActBackStack.createFragment(tag)
        // commit is asynchronous, so the new fragment may still have no view right after this;
        // applyBottomPadding checks for that.
        fm.beginTransaction().replace(R.id.fragment_container, fragment, tag).commit()
        // push is false for back navigation and for leaving the search; the top check avoids
        // pushing the same tag twice in a row.
        if (push && backStack.peekTag() != tag) backStack.push(fragment)
        onTabShown(fragment)
    }

    private fun onTabShown(fragment: Fragment) {
        val isTimetable = fragment is TimetableFragment
        tabLayout.visibility = if (fragment is LiveFragment) View.VISIBLE else View.GONE
        logoView.visibility = if (isTimetable) View.VISIBLE else View.GONE
        dateButton?.visibility = if (isTimetable) View.VISIBLE else View.GONE
        // The search screen has no TABS entry, so the previously checked item stays checked.
        TABS.firstOrNull { it.second == fragment.javaClass.name }?.let { bottomNav.menu.findItem(it.first).isChecked = true }
        // Re-runs onPrepareOptionsMenu so sort and share follow the new fragment.
        invalidateOptionsMenu()
    }

    override fun onBackPressed() {
        if (!started) return super.onBackPressed()
        // Order matters: search first, then an expanded sheet, then the tab stack, then leaving
        // the activity. Example: with the stack timetable, local, one back shows the timetable and
        // the next finishes.
        when {
            searchBarOperator.isSearchVisible || currentFragment() is SearchFragment -> closeSearch(true)
            sheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED -> sheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
            backStack.tagCount > 1 -> {
                backStack.pop()
                // push is false so showing the new top does not add it again.
                showTab(backStack.peekTag()!!, false)
            }
            else -> super.onBackPressed()
        }
    }

    private fun currentFragment(): Fragment? = supportFragmentManager.findFragmentById(R.id.fragment_container)

    // ------------------------------------------------------//
    // toolbar: timetable dialogs, search, menu
    // ------------------------------------------------------//

    private fun showDateDialog() {
        // Does nothing unless the timetable tab is shown and its dates are loaded.
        val tt = currentFragment() as? TimetableFragment ?: return
        val dialog = DateDialogFragment.newInstance(tt.dates ?: return)
        // TimetableFragment takes request 10 as a date change.
        dialog.setTargetFragment(tt, 10)
        Util.showDialogOnce(supportFragmentManager, dialog, "10")
    }

    private fun showStationDialog() {
        val tt = currentFragment() as? TimetableFragment ?: return
        val dialog = AllStationDialogFragment.newInstance(ArrayList(tt.stationIds ?: return), true)
        // TimetableFragment takes request 11 as a station jump.
        dialog.setTargetFragment(tt, 11)
        // The same tag onActivityResult uses to find this dialog.
        Util.showDialogOnce(supportFragmentManager, dialog, STATION_DIALOG_TAG)
    }

    /** The favourites editor; on save the station dialog's favourites page is redrawn. */
    fun openFavStation(stationIds: ArrayList<String>) {
        val intent = Intent(this, FavStationActivity::class.java).putStringArrayListExtra("FAV_STATION_ID_LIST", stationIds)
        // The result returns in onActivityResult under REQ_FAV_STATION.
        startActivityForResult(intent, REQ_FAV_STATION)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Only a confirmed save refreshes, and only while the station dialog is still showing.
        if (requestCode == REQ_FAV_STATION && resultCode == Activity.RESULT_OK) {
            (supportFragmentManager.findFragmentByTag(STATION_DIALOG_TAG) as? AllStationDialogFragment)?.refreshFirstItem()
        }
    }

    /** SearchBarOperator: the query is in the "search_query" preference, the filters too. */
    fun search(query: String, prefectureIndex: Int, filterStart: Int, filterEnd: Int) {
        // The arguments are only logged; nothing else in this method reads them.
        Logger.log("search", query, prefectureIndex, filterStart, filterEnd)
        val current = currentFragment()
        // A shown search reruns its query in place instead of stacking another fragment.
        if (current is SearchFragment) {
            current.reloadQuery()
            return
        }
        val fragment = SearchFragment.newInstance()
        // The search fragment is not pushed onto backStack, so back or resetSearchResult returns
        // to the tab at the top of the stack.
        supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, fragment, SearchFragment::class.java.name).commit()
        // Hides tabs, logo and date while the results show.
        onTabShown(fragment)
    }

    /** SearchConfDialogFragment: the filters changed, so a shown search runs again. */
    fun reloadSearch() {
        (currentFragment() as? SearchFragment)?.reloadQuery()
    }

    /** Leaves the search results and shows the current tab again. */
    fun resetSearchResult() {
        // Falls back to the timetable when the stack is empty, as after a restored search. showTab
        // replaces a shown search even if its tag equals the top tag.
        showTab(backStack.peekTag() ?: TimetableFragment::class.java.name, false)
    }

    private fun closeSearch(showTab: Boolean) {
        searchBarOperator.hideSearchView()
        adjustToolbarInset(false)
        // Back passes true to leave the results too; showTab passes false because it switches
        // itself.
        if (showTab && currentFragment() is SearchFragment) resetSearchResult()
    }

    /** While the search bar shows it spans the whole toolbar. */
    fun adjustToolbarInset(searching: Boolean) {
        // toolbarInset is the start inset read in setupViews; the end inset is kept.
        val inset = if (searching) 0 else toolbarInset
        toolbar.setContentInsetsAbsolute(inset, toolbar.contentInsetRight)
    }

    fun showSearchConf() {
        Util.showDialogOnce(supportFragmentManager, SearchConfDialogFragment.newInstance(), "search_conf")
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Sort and share apply only to the downloaded list.
        menu.findItem(R.id.sort)?.isVisible = currentFragment() is LocalDlFragment
        menu.findItem(R.id.menu_share)?.isVisible = currentFragment() is LocalDlFragment
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // the sort modes of PlayBack / Util.sortResults, as ApplicationWrapper migrates them
        val sortMode = when (item.itemId) {
            R.id.sort_date -> 1
            R.id.sort_st -> 2
            R.id.sort_old -> 3
            R.id.sort_custom -> 4
            else -> 0
        }
        if (sortMode != 0) {
            (currentFragment() as? LocalDlFragment)?.requestSortMode(sortMode)
            return true
        }
        if (item.itemId == R.id.menu_share) {
            startActivity(Intent(this, ShareActivity::class.java))
            return true
        }
        if (item.itemId == R.id.menu_exit) {
            // MainService cancels the downloads, disables the wake-up timers and stops itself.
            RxBus.post(30, RxBusObj())
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    // ------------------------------------------------------//
    // player sheet
    // ------------------------------------------------------//

    /** Shows the sheet collapsed while a program is loaded and hides it otherwise. */
    fun updateFabForSheet(hasSheet: Boolean) {
        // Example: with the sheet fragment present and a program loaded, show is true, so a hidden
        // sheet becomes collapsed and an expanded one stays expanded. Without the fragment the
        // sheet is hidden and the lists drop the mini-player padding.
        val show = hasSheet && !presenter.shouldHideBottomPadding()
        if (!show) {
            sheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        } else if (sheetBehavior.state == BottomSheetBehavior.STATE_HIDDEN) {
            sheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
        }
        applyBottomPadding(!show)
    }

    /** The tabs keep their lists clear of the mini player; true means no mini player. */
    private fun applyBottomPadding(noPlayer: Boolean) {
        val fragment = currentFragment() ?: return
        // Skips a fragment whose view is not created yet, as right after an asynchronous commit;
        // TimetableFragment and unlisted fragments get no padding call.
        if (fragment.view == null) return
        when (fragment) {
            is ConfigFragment -> fragment.applyBottomPadding(noPlayer)
            is LiveFragment -> fragment.applyRootPadding(noPlayer)
            is LocalDlFragment -> fragment.applyBottomPadding(noPlayer)
            is DlStatusFragment -> fragment.applyBottomPadding(noPlayer)
            is SearchFragment -> fragment.applyBottomPadding(noPlayer)
        }
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        // A null key, sent when preferences are cleared, is ignored.
        if (key == "PREF_FILE_PLAYBACK_GSON") updateFabForSheet(btmSheetFragment() != null)
    }

    fun expandBtmSheet() {
        sheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    /** The toolbar slides up as the sheet opens (ratio 0 collapsed, 1 expanded). */
    fun updateToolbarVisibility(screenHeight: Float, ratio: Float) {
        // Example: a 56 px toolbar at ratio 0.5 moves up 28 px.
        toolbar.translationY = -toolbar.height * ratio
    }

    fun updateTabVisibility(screenHeight: Float, ratio: Float) {
        // Moves the tabs by the toolbar's height plus their own so they leave together: 56 px and
        // 48 px at ratio 0.5 give minus 52 px.
        tabLayout.translationY = -(toolbar.height + tabLayout.height) * ratio
    }

    /** The download request (WrapperActivity action 0): the program is stored, then bus 0. */
    override fun playProgram(prgDataAsNonRealm: PrgDataAsNonRealm) {
        // Uses this activity's Realm; the rest happens in MainService.
        requestDownload(this, prgDataAsNonRealm)
    }

    companion object {
        /**
         * Request code for the favourites editor's result.
         */
        private const val REQ_FAV_STATION = 20
        /**
         * Shared by showDialogOnce and the lookup in onActivityResult.
         */
        private const val STATION_DIALOG_TAG = "11"

        /** Bottom-navigation item and the MainActBackStack tag of its tab. */
        private val TABS = listOf(
                R.id.nav_timetable to TimetableFragment::class.java.name,
                R.id.nav_local to LocalDlFragment::class.java.name,
                R.id.nav_live to LiveFragment::class.java.name,
                R.id.nav_dl_status to DlStatusFragment::class.java.name,
                R.id.nav_config to ConfigFragment::class.java.name)

        /**
         * Puts the program into Realm unless a row is already there, so the download chain finds
         * it by id, then posts the request on bus 0 (MainService -> HttpChainWrapper.startDownload).
         */
        fun requestDownload(activity: WrapperActivity, prgDataAsNonRealm: PrgDataAsNonRealm) {
            // Converted to the Realm model so it can be stored and its unique id read.
            val prgData = PrgData(prgDataAsNonRealm)
            val id = prgData.readUniqueId()
            // executeTransaction runs synchronously, so the row exists before the bus post. An
            // existing row is kept unchanged, and the request is posted either way.
            activity.realm.executeTransaction { r ->
                if (Util.findProgramById(r, id) == null) r.insertOrUpdate(prgData)
            }
            RxBus.post(0, RxBusPrgStIds(prgData.readStationId(), id))
        }
    }
}
