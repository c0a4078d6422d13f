/*
 * Tests the timetable tab of MainActivity for a returning user. startMain writes the install
 * version and builds the activity. timetable, pager and pageRv reach the TimetableFragment, its
 * station pager and the list of the page found by its tag. broadcastDay computes the day part of
 * the key the program cache uses. The tests pick a day in the date dialog, flip days by
 * overscroll, jump to a station, edit favourites through FavStationActivity, and start with no
 * network.
 */
package com.zalmerel.hiroyuki2.radiko

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.zalmerel.hiroyuki2.radiko.activity.FavStationActivity
import com.zalmerel.hiroyuki2.radiko.activity.MainActivity
import com.zalmerel.hiroyuki2.radiko.adapter.TimetableVpAdapter
import com.zalmerel.hiroyuki2.radiko.fragment.TimetableFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/** Job 2: a station's programs for a broadcast day, paged by station; change the day; jump to a station; favourites. */
class TimetableTest : AppTest() {

    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("radiko_conf", Context.MODE_PRIVATE)

    /** A returning user (intro already seen) opens the app from the launcher. */
    private fun startMain(): MainActivity {
        prefs.edit().putInt("first_install_ver", 63).commit()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun timetable(activity: MainActivity) =
            activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as TimetableFragment

    private fun pager(tt: TimetableFragment) = tt.requireView().findViewById<ViewPager>(R.id.vp)

    /**
     * Pages are found by the tag Util.pageKey gives them; the result is null until the page is
     * created, which the waits treat as not ready.
     */
    private fun pageRv(tt: TimetableFragment, page: Int = pager(tt).currentItem): RecyclerView? =
            pager(tt).findViewWithTag<View>(Util.pageKey(page))?.findViewById(R.id.rv)

    /**
     * Depth-first search returning the first TextView whose text equals the given text exactly, or
     * null.
     */
    private fun findText(v: View, text: String): TextView? {
        if (v is TextView && v.text.toString() == text) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) findText(v.getChildAt(i), text)?.let { return it }
        return null
    }

    /** The broadcast day (05:00 to 29:00 in Tokyo) [back] days ago, as the program URL gives it. */
    private fun broadcastDay(back: Int): String {
        val cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"))
        // A broadcast day runs 05:00 to 29:00, so subtracting five hours first moves 00:00 to
        // 04:59 onto the previous date: 02:00 on day 10 becomes 21:00 on day 9.
        cal.add(Calendar.HOUR_OF_DAY, -5)
        cal.add(Calendar.DAY_OF_MONTH, -back)
        // The formatter takes the calendar's Tokyo zone; with the default zone the printed date
        // could shift.
        return SimpleDateFormat("yyyyMMdd", Locale.US).apply { timeZone = cal.timeZone }.format(cal.time)
    }

    @Test
    fun stationPagesShowTheDayPickedInTheDateDialog() {
        val activity = startMain()
        val tt = timetable(activity)
        waitFor(what = "today's timetable") { (pageRv(tt)?.adapter?.itemCount ?: 0) > 0 }
        val station = pager(tt).adapter!!.getPageTitle(pager(tt).currentItem).toString()
        // Each fetched day is cached under the key station_yyyyMMdd in this file, so the keys show
        // which days were loaded.
        val cache = activity.getSharedPreferences("pref_prg_radiko", 0)
        assertTrue(cache.contains(station + "_" + broadcastDay(0)))
        assertTrue(texts(pageRv(tt)!!).containsAll(listOf("05:00 - 06:00", "アーリーモーニング・ミュージック")))
        // eight days, oldest first; the toolbar shows the newest
        assertEquals(8, tt.dates!!.size)
        // dates runs oldest first, so index 7 is the newest day, the one shown after start.
        assertEquals(tt.dates!![7], activity.dateButton!!.text.toString())

        activity.dateButton!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The date dialog is tagged "10"; its entries are matched by their exact date text.
        val dialog = (activity.supportFragmentManager.findFragmentByTag("10") as DialogFragment).dialog!!
        findText(dialog.window!!.decorView, tt.dates!![6])!!.performClick()
        // dayOffset follows the picked index at once, before the new timetable has loaded.
        assertEquals(6, tt.dayOffset)
        assertEquals(tt.dates!![6], activity.dateButton!!.text.toString())
        waitFor(what = "yesterday's timetable") { cache.contains(station + "_" + broadcastDay(1)) && (pageRv(tt)?.adapter?.itemCount ?: 0) > 0 }
        // The same station stays current across the day change.
        assertEquals(station, pager(tt).adapter!!.getPageTitle(pager(tt).currentItem))
    }

    @Test
    fun overscrollFlipsToThePreviousDayButNotPastToday() {
        val activity = startMain()
        val tt = timetable(activity)
        waitFor(what = "today's timetable") { (pageRv(tt)?.adapter?.itemCount ?: 0) > 0 }
        // Each page of TimetableVpAdapter holds its own overscroll decorator; the current page's
        // decorator is handed to the fragment's callback.
        val decor = (pager(tt).adapter as TimetableVpAdapter).pages[pager(tt).currentItem].overScrollDecorator!!
        // dragged past the bottom on the newest day: there is no next day
        tt.onOverScrollStateChange(decor, 1, 2)
        tt.onOverScrollStateChange(decor, 2, 3)
        assertEquals(7, tt.dayOffset)
        // dragged past the top: the day before, shown from its last program
        tt.onOverScrollStateChange(decor, 1, 3)
        // One day back, from index 7 to 6.
        assertEquals(6, tt.dayOffset)
        assertEquals(tt.dates!![6], activity.dateButton!!.text.toString())
        waitFor(what = "yesterday's timetable") { (pageRv(tt)?.adapter?.itemCount ?: 0) > 0 }
        val rv = pageRv(tt)!!
        // The earlier day is shown scrolled to its end, so its last item becomes visible.
        waitFor(what = "the last program") {
            (rv.layoutManager as LinearLayoutManager).findLastVisibleItemPosition() == rv.adapter!!.itemCount - 1
        }
    }

    @Test
    fun stationDialogJumpsToAStationAndKeepsFavourites() {
        val activity = startMain()
        val tt = timetable(activity)
        waitFor(what = "the timetable") { (pageRv(tt)?.adapter?.itemCount ?: 0) > 0 }

        // logoView opens the station dialog, tagged "11".
        activity.logoView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val stationDialog = activity.supportFragmentManager.findFragmentByTag("11") as DialogFragment
        val dialogPager = stationDialog.dialog!!.findViewById<ViewPager>(R.id.vp_dialog)
        // the Kinki page (after the favourites page), then ABC
        dialogPager.currentItem = Util.getAreaKeys().indexOf("kinki") + 1
        shadowOf(Looper.getMainLooper()).idle()
        // Dialog pages are tagged with their page index.
        val kinki = dialogPager.findViewWithTag<View>(dialogPager.currentItem)
        val abc = findText(kinki, Util.getStationName("ABC"))!!
        // findContainingItemView climbs from the name text to its row, so the row's own click
        // handler runs.
        kinki.findViewById<RecyclerView>(R.id.rv).findContainingItemView(abc)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("ABC", pager(tt).adapter!!.getPageTitle(pager(tt).currentItem))
        waitFor(what = "ABC's timetable") { (pageRv(tt)?.adapter?.itemCount ?: 0) > 0 }
        // an id that is no station leaves the page as it is
        tt.onActivityResult(11, Activity.RESULT_OK, Intent().putExtra("STATION_ID", "NO_SUCH_STATION"))
        assertEquals("ABC", pager(tt).adapter!!.getPageTitle(pager(tt).currentItem))

        // favourites: the dialog's first page opens the editor with every station
        activity.logoView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog2 = activity.supportFragmentManager.findFragmentByTag("11") as DialogFragment
        val favPage = dialog2.dialog!!.findViewById<ViewPager>(R.id.vp_dialog).findViewWithTag<View>(0)
        // No favourites are stored yet, so the favourites page starts empty.
        assertEquals(0, favPage.findViewById<RecyclerView>(R.id.rv).adapter!!.itemCount)
        favPage.findViewById<View>(R.id.btn_edit).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(FavStationActivity::class.java.name, request.intent.component!!.className)
        val editor = Robolectric.buildActivity(FavStationActivity::class.java, request.intent).setup().get()
        val list = editor.findViewById<RecyclerView>(R.id.rv)
        // The editor receives every station id in this extra, and positions in it are the list's
        // positions.
        val ids = request.intent.getStringArrayListExtra("FAV_STATION_ID_LIST")!!
        // The first id is tapped twice, which unchecks it again, so only the second id stays
        // chosen.
        for (id in listOf("TBS", "LFR", "TBS")) {
            list.scrollToPosition(ids.indexOf(id))
            shadowOf(Looper.getMainLooper()).idle()
            list.findViewHolderForAdapterPosition(ids.indexOf(id))!!.itemView.performClick()
        }
        // The fab saves the chosen set and finishes with RESULT_OK.
        editor.findViewById<View>(R.id.fab).performClick()
        assertTrue(editor.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(editor).resultCode)
        assertEquals(setOf("LFR"), prefs.getStringSet("station_fav", null))
        // The editor's result is handed back to MainActivity by hand; the open dialog's favourites
        // page then refills asynchronously.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent())
        shadowOf(Looper.getMainLooper()).idle()
        val favList = dialog2.dialog!!.findViewById<ViewPager>(R.id.vp_dialog).findViewWithTag<View>(0)
        waitFor(what = "the favourite in the dialog") { findText(favList, Util.getStationName("LFR")) != null }
        assertNull(findText(favList, Util.getStationName("TBS")))
    }

    @Test
    fun withoutNetworkTheTimetableShowsTheConnectionError() {
        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network makes the app find no connection when the activity is built just
        // after.
        shadowOf(cm).setActiveNetworkInfo(null)
        val activity = startMain()
        val tt = timetable(activity)
        shadowOf(Looper.getMainLooper()).idle()
        val message = tt.requireView().findViewById<TextView>(R.id.err_msg_tv)
        assertEquals(activity.getString(R.string.error_connection), message.text.toString())
        assertTrue(message.isShown)
        assertFalse(pager(tt).isShown)
        // After the failed first load the pager has no adapter set.
        assertNull(pager(tt).adapter)
    }
}
