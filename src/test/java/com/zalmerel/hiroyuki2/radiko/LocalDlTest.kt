/*
 * Checks the downloaded tab with three finished downloads stored before launch; their start,
 * station, registration date and custom index all differ. start opens the tab and returns the
 * list. row and titles scroll to each position, so the reads also cover rows that are off screen.
 * Playing and deleting go through MainService, and so do sort menu items, which take effect only
 * once the service answers. The tests therefore poll the list and the player rather than checking
 * straight after a click. A download whose file is missing is played from the time-free stream and
 * can still be deleted.
 */
package com.zalmerel.hiroyuki2.radiko

import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.Player
import com.zalmerel.hiroyuki2.radiko.activity.MainActivity
import com.zalmerel.hiroyuki2.radiko.data.PlayBack
import com.zalmerel.hiroyuki2.radiko.data.PrgData
import com.zalmerel.hiroyuki2.radiko.fragment.LocalDlFragment
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBus
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBusObj
import com.zalmerel.hiroyuki2.radiko.worker.MainService
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Date

/** Job 8: the downloaded tab lists finished downloads, plays one, deletes one, and sorts them four ways (bus 11, then 31). */
class LocalDlTest : AppTest() {

    /** Three finished downloads whose start, station, registration and custom order all differ. */
    private fun downloads(): List<PrgData> = listOf(
            pastProgram("TBS", "0900", 1, "ニュース", daysBack = 2).apply { setFetchDate(Date(2000)); index = 1 },
            pastProgram("FMT", "1300", 1, "午後のワイド").apply { setFetchDate(Date(3000)); index = 2 },
            pastProgram("LFR", "0600", 1, "モーニングワイド").apply { setFetchDate(Date(1000)); index = 0 }
    ).map { storeDownloaded(it) }

    /**
     * The downloads are stored first, so the tab lists them on its first load.
     */
    private fun start(): Triple<MainActivity, MainService, RecyclerView> {
        val (activity, service) = launch()
        activity.findViewById<View>(R.id.nav_local).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val local = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as LocalDlFragment
        return Triple(activity, service, local.requireView().findViewById(R.id.rv))
    }

    /**
     * Scrolls and runs the looper so the holder at i is laid out; the !! throws if it is not.
     */
    private fun row(rv: RecyclerView, i: Int): View {
        rv.scrollToPosition(i)
        shadowOf(Looper.getMainLooper()).idle()
        return rv.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /**
     * Reads every row from 0 to the adapter's current count.
     */
    private fun titles(rv: RecyclerView) = (0 until rv.adapter!!.itemCount).map { row(rv, it).findViewById<TextView>(R.id.title).text.toString() }

    @Test
    fun downloadedTabListsPlaysAndDeletes() {
        val (news, afternoon, morning) = downloads()
        // The first list is in start order, the mode the tab opens with.
        val (activity, service, rv) = start()
        // sort mode 1: by start
        assertEquals(listOf("ニュース", "モーニングワイド", "午後のワイド"), titles(rv))

        // On these rows btn_dl starts playback of the downloaded file.
        row(rv, 1).findViewById<View>(R.id.btn_dl).performClick()
        waitForPlayer("the downloaded file playing") { service.player.playbackState == Player.STATE_READY && service.player.playWhenReady }
        assertEquals(Uri.fromFile(File(morning.readCacheKey()!!)), service.player.currentMediaItem!!.playbackProperties!!.uri)
        // PlayBack records state 1 with the played program's id.
        assertEquals(1 to morning.readUniqueId(), PlayBack(activity).let { it.state() to it.programId() })

        // Row 0 is the news download, the earliest start.
        row(rv, 0).findViewById<View>(R.id.btn_delete).performClick()
        waitFor(what = "the deletion") { rv.adapter!!.itemCount == 2 }
        assertEquals(listOf("モーニングワイド", "午後のワイド"), titles(rv))
        assertFalse(File(news.readCacheKey()!!).exists())
        // The program stays stored with status -1 instead of being removed.
        assertEquals(-1, Realm.getDefaultInstance().use { Util.findProgramById(it, news.readUniqueId())!!.downloadStatus })
        assertEquals(activity.getString(R.string.toast_restore_dl), ShadowToast.getTextOfLatestToast())
        // The other downloads' files are untouched.
        assertTrue(File(afternoon.readCacheKey()!!).exists())
    }

    @Test
    fun sortModesOrderByStartStationRegistrationAndCustomOrder() {
        downloads()
        val (activity, _, rv) = start()
        // Worked orders. sort_old: registration dates 3000 > 2000 > 1000. sort_custom: index 0, 1,
        // 2. sort_st: station ids FMT < LFR < TBS. sort_date: starts two days back at 09:00, one
        // day back at 06:00, one day back at 13:00.
        val expected = mapOf(
                R.id.sort_old to listOf("午後のワイド", "ニュース", "モーニングワイド"),
                R.id.sort_custom to listOf("モーニングワイド", "ニュース", "午後のワイド"),
                R.id.sort_st to listOf("午後のワイド", "モーニングワイド", "ニュース"),
                R.id.sort_date to listOf("ニュース", "モーニングワイド", "午後のワイド"))
        // each menu item goes through MainService (bus 11), which answers on bus 31
        for ((item, order) in expected) {
            shadowOf(activity).clickMenuItem(item)
            // Polled, because the new order appears only after the service answers.
            waitFor(what = "the order of $item") { titles(rv) == order }
        }
        // the chosen mode is kept for the next visit
        shadowOf(activity).clickMenuItem(R.id.sort_custom)
        // Sort mode 4 is the custom order and is stored in PlayBack.
        waitFor(what = "the custom order") { PlayBack(activity).getSortMode() == 4 }
        activity.findViewById<View>(R.id.nav_timetable).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        activity.findViewById<View>(R.id.nav_local).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val again = (activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as LocalDlFragment)
                .requireView().findViewById<RecyclerView>(R.id.rv)
        // The fresh list opens in the stored custom order.
        assertEquals(listOf("モーニングワイド", "ニュース", "午後のワイド"), titles(again))
    }

    @Test
    fun aMissingFileIsStreamedInsteadAndStillDeletes() {
        val (news, _, _) = downloads()
        // Only the news file is removed, and its stored row still points at the missing path.
        File(news.readCacheKey()!!).delete()
        val (activity, service, rv) = start()
        row(rv, 0).findViewById<View>(R.id.btn_dl).performClick()
        waitForPlayer("the time-free stream") { service.player.playbackState == Player.STATE_READY && service.player.playWhenReady }
        // Without the file, the time-free playlist for TBS is used, with the program's own start
        // and end times.
        assertEquals(Util.RADIKO_URL + "/v2/api/ts/playlist.m3u8?station_id=TBS&l=15&ft=" + news.readStartTime() + "&to=" + news.readEndTime(),
                service.player.currentMediaItem!!.playbackProperties!!.uri.toString())

        // paused (the player's button, bus 9), the row gets its buttons back; deleting it needs no file
        RxBus.post(9, RxBusObj())
        // The delete button is pressed only once PlayBack no longer reports playing.
        waitFor(what = "the pause") { !PlayBack(activity).isPlaying }
        row(rv, 0).findViewById<View>(R.id.btn_delete).performClick()
        waitFor(what = "the deletion") { rv.adapter!!.itemCount == 2 }
        // Deleting a row whose file is already gone still shows the restore toast.
        assertEquals(activity.getString(R.string.toast_restore_dl), ShadowToast.getTextOfLatestToast())
    }
}
