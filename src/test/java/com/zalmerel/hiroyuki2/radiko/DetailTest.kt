/*
 * Exercises the detail screen under Robolectric. The launcher runs with the timetable, one row is
 * tapped, and DetailActivity is then rebuilt from the intent that tap started. Button effects are
 * seen on RxBus: listen subscribes to chosen keys and files every posted object in posted, so each
 * step asserts on what has arrived so far. Stored state is read back from Realm and the
 * preferences. Every test starts with openDetail, because the install version, the activities and
 * the fragment's program that later steps read are all set up there.
 */
package com.zalmerel.hiroyuki2.radiko

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.zalmerel.hiroyuki2.radiko.activity.DetailActivity
import com.zalmerel.hiroyuki2.radiko.activity.MainActivity
import com.zalmerel.hiroyuki2.radiko.fragment.DetailFragment
import com.zalmerel.hiroyuki2.radiko.fragment.TimetableFragment
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBus
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBusPrgIdAndPlayMode
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBusPrgStIds
import io.reactivex.functions.Consumer
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Job 3: a tapped timetable program opens its detail pager, whose buttons play or download it. */
class DetailTest : AppTest() {

    /**
     * A getter, so every access looks up the preferences of the application the current test runs
     * in rather than holding one instance.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("radiko_conf", Context.MODE_PRIVATE)
    /**
     * Bus key to the objects posted on it, in arrival order. A key that has seen no post has no
     * entry, which is why the checks use isNullOrEmpty instead of size.
     */
    private val posted = mutableMapOf<Int, MutableList<Any>>()

    /**
     * Registers this test as owner for each key. The lambda creates a key's list on its first
     * post. Tests call it before the clicks whose posts they count.
     */
    private fun listen(vararg keys: Int) = keys.forEach { key ->
        RxBus.subscribe(key, this, Consumer { posted.getOrPut(key) { mutableListOf() }.add(it) })
    }

    /** From the launcher, the second program of today's first station is tapped; returns its detail screen and the row's time, title and day. */
    private fun openDetail(): Pair<DetailActivity, List<String>> {
        // Written with commit, which saves synchronously, so the value is on disk before
        // MainActivity is built below.
        prefs.edit().putInt("first_install_ver", 63).commit()
        // setup drives the activity through create, start and resume, so the timetable fragment is
        // attached when it returns.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val tt = main.supportFragmentManager.findFragmentById(R.id.fragment_container) as TimetableFragment
        val vp = tt.requireView().findViewById<ViewPager>(R.id.vp)
        // Pager pages are tagged with Util.pageKey of their index, so this finds the current
        // page's list. It is a function because the page may not exist yet and has to be looked up
        // again on each poll.
        fun rv() = vp.findViewWithTag<View>(Util.pageKey(vp.currentItem))?.findViewById<RecyclerView>(R.id.rv)
        // Adapter position 1 is the second program. Its holder existing means the list has data
        // and has been laid out.
        waitFor(what = "the timetable") { rv()?.findViewHolderForAdapterPosition(1) != null }
        val row = rv()!!.findViewHolderForAdapterPosition(1)!!.itemView
        // The day label at index 7 of tt.dates is appended after time and title, so the caller can
        // destructure the list into time, title and today.
        val rowTexts = listOf(R.id.time, R.id.title).map { row.findViewById<TextView>(it).text.toString() } + tt.dates!![7]
        row.findViewById<View>(R.id.item_root).performClick()
        // Under Robolectric the click only records the started intent, so the detail activity is
        // built from it by hand below.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(DetailActivity::class.java.name, intent.component!!.className)
        assertEquals("TimetableFragment", intent.getStringExtra("fromFragment"))
        return Robolectric.buildActivity(DetailActivity::class.java, intent).setup().get() to rowTexts
    }

    /** The page the detail pager shows (the one scrolled into view). */
    private fun page(detail: DetailActivity): View {
        val vp = detail.findViewById<ViewPager>(R.id.vp)
        // Runs pending main-looper work so the pager has laid out its children before their
        // positions are compared.
        shadowOf(Looper.getMainLooper()).idle()
        // ViewPager keeps neighbouring pages as children in no fixed order, so the shown page is
        // the child whose left edge equals the scroll offset. first throws if none matches.
        return (0 until vp.childCount).map { vp.getChildAt(it) }.first { it.left == vp.scrollX }
    }

    @Test
    fun detailShowsTheTappedProgramAndItsButtonsDownloadAndPlay() {
        val (detail, row) = openDetail()
        val (time, title, today) = row
        val fragment = detail.supportFragmentManager.findFragmentById(R.id.fragment_container) as DetailFragment
        // The pager opens on item 1, the same position as the tapped row.
        assertEquals(1, detail.findViewById<ViewPager>(R.id.vp).currentItem)
        assertEquals(title, page(detail).findViewById<TextView>(R.id.title).text.toString())
        // Expected format: day label, two spaces, then the row's time text.
        assertEquals("$today  $time", page(detail).findViewById<TextView>(R.id.date).text.toString())
        assertEquals(title, fragment.prgData!!.readTitle())
        // Buttons are clicked only after the logo shows and the error layout is gone.
        waitFor(what = "the station logo") { detail.logoView.visibility == View.VISIBLE && detail.errorLayout.visibility == View.GONE }
        val program = fragment.prgData!!
        // As the steps below assert: key 0 carries download requests, 4 play requests and 24 the
        // FFmpeg setup request.
        listen(0, 4, 24)

        // the recorder is not ready yet: a notice, and the service is asked to set FFmpeg up
        page(detail).findViewById<View>(R.id.btn_dl).performClick()
        // Lets the click's toast and post run before they are read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(detail.getString(R.string.ffmpeg_is_not_bound), ShadowToast.getTextOfLatestToast())
        // Exactly one setup request, and the download bus stays empty.
        assertEquals(1, posted[24]?.size)
        assertTrue(posted[0].isNullOrEmpty())

        // ready (as MainService.initFfmpeg leaves it): the download is stored and requested
        Util.setDlFfmpegMode(prefs, 2)
        page(detail).findViewById<View>(R.id.btn_dl).performClick()
        // The request arrives asynchronously, so it is polled for.
        waitFor(what = "the download request") { !posted[0].isNullOrEmpty() }
        // single also fails if the click posted more than one request.
        val request = posted[0]!!.single() as RxBusPrgStIds
        assertEquals(program.readUniqueId(), request.prgId)
        assertEquals(program.readStationId(), request.stationId)
        // The request's id resolves in Realm to the same program, so the row is stored by the time
        // the request is seen.
        assertEquals(title, Realm.getDefaultInstance().use { Util.findProgramById(it, request.prgId)!!.readTitle() })

        // play: the program is played time-free (bus 4, mode 4)
        page(detail).findViewById<View>(R.id.btn_play).performClick()
        // Waits for key 4, which listen registered before the download step.
        waitFor(what = "the play request") { !posted[4].isNullOrEmpty() }
        val play = posted[4]!!.single() as RxBusPrgIdAndPlayMode
        assertEquals(program.readUniqueId(), play.prgId)
        assertEquals(4, play.playMode)
    }

    @Test
    fun downloadButtonDeletesAFinishedFileAndStopsARunningDownload() {
        val (detail, _) = openDetail()
        val fragment = detail.supportFragmentManager.findFragmentById(R.id.fragment_container) as DetailFragment
        // Set first, so the button takes the ready path rather than the notice shown in the first
        // test.
        Util.setDlFfmpegMode(prefs, 2)
        val id = fragment.prgData!!.readUniqueId()
        // A real file in the app's files dir, so that its removal can be checked.
        val file = File(detail.filesDir, "program.m4a").apply { writeText("audio") }
        // Writes a copy of the fragment's program with the given status and the file as cacheKey,
        // so each click sees exactly the state set just before it.
        fun store(status: Int) = Realm.getDefaultInstance().use { r ->
            r.executeTransaction { r.insertOrUpdate(fragment.prgData!!.copy().apply { downloadStatus = status; cacheKey = file.path }) }
        }
        // Opens a fresh Realm on every poll, so the status written by the app is read.
        fun status() = Realm.getDefaultInstance().use { Util.findProgramById(it, id)!!.downloadStatus }
        // Key 1 carries stop requests, as the second step asserts.
        listen(1)

        // finished and kept inside the app: the file goes and the row is downloadable again
        store(100)
        page(detail).findViewById<View>(R.id.btn_dl).performClick()
        // After the click the status becomes -1, the value the first step describes as
        // downloadable again.
        waitFor(what = "the deletion") { status() == -1 }
        assertFalse(file.exists())
        // Removing a finished file posts no stop request.
        assertTrue(posted[1].isNullOrEmpty())

        // still downloading: the download is asked to stop (bus 1)
        store(40)
        page(detail).findViewById<View>(R.id.btn_dl).performClick()
        waitFor(what = "the cancel request") { !posted[1].isNullOrEmpty() }
        assertEquals(id, (posted[1]!!.single() as RxBusPrgStIds).prgId)
        // The status stays at 40: the click only posts the request and does not change the row.
        assertEquals(40, status())
    }
}
