/*
 * Checks the live tab: area detection, one tab per area, the Kanto stations with the program on
 * air, and the area page kept across tab switches. startLive builds MainActivity and opens the
 * live tab. The time checks compare the shown times with Tokyo time taken before and after the
 * scrolling, counted in broadcast-day minutes. A separate test sets the area to "OUT" before
 * starting and expects the error text and no adapter.
 */
package com.zalmerel.hiroyuki2.radiko

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.zalmerel.hiroyuki2.radiko.activity.MainActivity
import com.zalmerel.hiroyuki2.radiko.fragment.LiveFragment
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import radikostub.RadikoStub
import java.util.Calendar
import java.util.TimeZone

/** Job 4: the area is detected, then each area's stations with the program on air now. */
class LiveTest : AppTest() {

    /**
     * Stores the install version, builds the launcher, switches to the live tab, and runs the
     * looper so the fragment is in place.
     */
    private fun startLive(): Pair<MainActivity, LiveFragment> {
        RuntimeEnvironment.getApplication().getSharedPreferences("radiko_conf", Context.MODE_PRIVATE)
                .edit().putInt("first_install_ver", 63).commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.nav_live).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return activity to activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as LiveFragment
    }

    /** "HH:mm" of the broadcast day (hours 05 to 28) in minutes. */
    private fun broadcastMinutes(hhmm: String) = hhmm.substringBefore(':').toInt() * 60 + hhmm.substringAfter(':').toInt()

    /** Minutes of the broadcast day (05:00 to 29:00) in Tokyo now. */
    private fun nowMinutes(): Int {
        // Moving back 5 hours makes 00:00–04:59 belong to the previous day. Adding the 5 back
        // gives, for example, 01:20 → 20:20 → (20 + 5) × 60 + 20 = 1520, which is 25:20; 05:00
        // becomes 300.
        val tokyo = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo")).apply { add(Calendar.HOUR_OF_DAY, -5) }
        return (tokyo.get(Calendar.HOUR_OF_DAY) + 5) * 60 + tokyo.get(Calendar.MINUTE)
    }

    @Test
    fun areaStationsShowTheProgramOnAirNow() {
        // Taken before startup so the check allows any program change that happens while the test
        // runs.
        val before = nowMinutes()
        val (activity, live) = startLive()
        val vp = live.requireView().findViewById<ViewPager>(R.id.vp)
        waitFor(what = "the live pager") { vp.adapter != null && vp.visibility == View.VISIBLE }
        // Area code 13 is the one stored for the detected area.
        assertEquals(13, Realm.getDefaultInstance().use { Util.getRealmArea(it)!!.areaCode })
        // One tab for each area key.
        assertEquals(Util.getAreaKeys().size, activity.tabLayout.tabCount)

        val kanto = Util.getAreaKeys().indexOf("kanto")
        vp.setCurrentItem(kanto, false)
        shadowOf(Looper.getMainLooper()).idle()
        val page = (0 until vp.childCount).map { vp.getChildAt(it) }.first { it.left == vp.scrollX }
        val rv = page.findViewById<RecyclerView>(R.id.rv)
        // down and back up: the cells of hidden stations are reused for the others
        val positions = (0 until rv.adapter!!.itemCount).toList()
        lateinit var cells: List<View>
        for (way in listOf(positions, positions.reversed())) {
            // Each position is scrolled to so its holder exists. Invisible cells are dropped.
            cells = way.mapNotNull { i ->
                rv.scrollToPosition(i)
                shadowOf(Looper.getMainLooper()).idle()
                rv.findViewHolderForAdapterPosition(i)!!.itemView.takeIf { it.visibility == View.VISIBLE }
            }
            // only the stations the area's program list has; the other Kanto stations stay hidden
            assertEquals(listOf("TBS", "LFR", "FMT").map { Util.getStationName(it) }.sorted(),
                    cells.map { it.findViewById<View>(R.id.station_logo).contentDescription.toString() }.sorted())
        }
        val after = nowMinutes()
        for (cell in cells) {
            assertTrue(cell.findViewById<TextView>(R.id.title).text.isNotBlank())
            // The time text is "HH:mm - HH:mm" in broadcast-day hours.
            val (start, end) = cell.findViewById<TextView>(R.id.time).text.split(" - ").map { broadcastMinutes(it) }
            // The program must be on air at some moment between the two samples: it starts by
            // after and ends after before.
            assertTrue("$start <= $before..$after < $end", start <= after && before < end)
        }

        // the area page chosen last comes back with the tab
        activity.findViewById<View>(R.id.nav_timetable).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        activity.findViewById<View>(R.id.nav_live).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val again = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as LiveFragment
        val vp2 = again.requireView().findViewById<ViewPager>(R.id.vp)
        waitFor(what = "the live pager again") { vp2.adapter != null && vp2.visibility == View.VISIBLE }
        // The reopened pager comes back on the Kanto index chosen earlier.
        assertEquals(kanto, vp2.currentItem)
    }

    @Test
    fun outsideJapanShowsTheOutOfJapanError() {
        // Set before startup, so the first area check already sees it.
        RadikoStub.area = "OUT"
        val (activity, live) = startLive()
        val message = live.requireView().findViewById<TextView>(R.id.err_msg_tv)
        waitFor(what = "the error") { message.isShown }
        assertEquals(activity.getString(R.string.error_out_of_jp), message.text.toString())
        // No adapter is set when the area is outside Japan.
        assertNull(live.requireView().findViewById<ViewPager>(R.id.vp).adapter)
    }
}
