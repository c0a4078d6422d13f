/*
 * Checks the app's standing rules directly against Realm, the radiko_conf preferences and static
 * helpers, without going through the player. row and store put PrgData rows straight into the
 * default Realm, so queries and screens see them as if downloads had run. Other tests call Util,
 * HttpChain, PlayBack and MainActBackStack directly and compare numbers. Two tests start real
 * components: MainActivity from a failed-download notification intent, and MainService, whose
 * creation checks wake-up timers against the current minute. PlayBack objects built on the same
 * application share their state, which one test relies on by writing through one and reading
 * through another.
 */
package com.zalmerel.hiroyuki2.radiko

import android.content.Context
import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import com.daimajia.numberprogressbar.NumberProgressBar
import com.zalmerel.hiroyuki2.radiko.activity.MainActivity
import com.zalmerel.hiroyuki2.radiko.application.ApplicationWrapper
import com.zalmerel.hiroyuki2.radiko.data.OnTimerData
import com.zalmerel.hiroyuki2.radiko.data.OnTimerDataNonRealm
import com.zalmerel.hiroyuki2.radiko.data.PlayBack
import com.zalmerel.hiroyuki2.radiko.data.PrgData
import com.zalmerel.hiroyuki2.radiko.fragment.ConfigFragment
import com.zalmerel.hiroyuki2.radiko.fragment.DlStatusFragment
import com.zalmerel.hiroyuki2.radiko.fragment.LiveFragment
import com.zalmerel.hiroyuki2.radiko.fragment.LocalDlFragment
import com.zalmerel.hiroyuki2.radiko.fragment.SearchFragment
import com.zalmerel.hiroyuki2.radiko.fragment.TimetableFragment
import com.zalmerel.hiroyuki2.radiko.worker.HttpChain
import com.zalmerel.hiroyuki2.radiko.worker.MainService
import com.zalmerel.hiroyuki2.radiko.worker.NotificationOperator
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** The rules the jobs rest on: download steps and sort modes, times, formats, preferences, back stack, PlayBack, wake-up timer. */
class RulesTest : AppTest() {

    private val app get() = RuntimeEnvironment.getApplication()
    private val pref get() = app.getSharedPreferences("radiko_conf", Context.MODE_PRIVATE)

    /**
     * Builds an unmanaged PrgData. registered becomes the fetch date in epoch milliseconds, read
     * by the newest-download sort, and idx is the user's own order.
     */
    private fun row(id: Long, ft: String, station: String, registered: Long, status: Int, idx: Int = 0, percent: Float = 0f) =
            PrgData().apply {
                setUniqueId(id); setStartTime(ft); setStationId(station); setTitle("番組$id"); setFetchDate(Date(registered))
                setDownloadStatus(status); setDownloadPercent(percent); index = idx
            }

    /**
     * Copies all rows in one transaction and closes the Realm instance afterwards through use.
     */
    private fun store(vararg rows: PrgData) = Realm.getDefaultInstance().use { r -> r.executeTransaction { rows.forEach { p -> it.copyToRealm(p) } } }

    @Test
    fun queueShowsEachDownloadStepIncludingFailed() {
        // Four rows reach the queue: the row at 100 and the row at -1 stay out, while -10 is shown
        // as a failed step.
        store(row(1, "20250106050000", "TBS", 4000, 1),
                row(2, "20250106060000", "TBS", 3000, 10, percent = .5f),
                row(3, "20250106070000", "TBS", 2000, 30, percent = .5f),
                row(4, "20250106080000", "TBS", 1000, -10),
                row(5, "20250106090000", "TBS", 5000, 100),
                row(6, "20250106100000", "TBS", 6000, -1))
        pref.edit().putInt("first_install_ver", 63).commit()
        // a failed download's notification opens the queue
        val intent = Intent(app, MainActivity::class.java)
                .putExtra(NotificationOperator.INTENT_KEY_STATUS, NotificationOperator.REQ_CODE_DL_FAILED)
        // setup runs the activity through create, start and resume, so the extra has been handled
        // before the fragment check.
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)
        assertTrue(fragment is DlStatusFragment)
        val rv = fragment!!.requireView().findViewById<RecyclerView>(R.id.rv)
        // Exactly four children: the two stored rows left out must not be bound.
        waitFor(what = "the queue rows") { rv.childCount == 4 }
        // Worked through the rule below: 8 + 0.5 × (50 − 8) = 29 and 50 + 0.5 × (100 − 50) = 75.
        val progress = (0 until 4).map { rv.getChildAt(it).findViewById<NumberProgressBar>(R.id.progress).progress }
        // steps 1-4 are 2% each, 10 maps 0..1 onto 8..50, 30 onto 50..100; a failed one shows none
        assertEquals(listOf(2, 29, 75, 0), progress)
    }

    @Test
    fun programTimesPastDurationAndBroadcastDay() {
        val p = PrgData().apply { setFree(true); setEndTime("20000101000000") }
        // isPast needs the program to be free and its end time to be before now.
        assertTrue(p.isPast)
        p.setEndTime("29990101000000")
        assertFalse(p.isPast)
        p.setEndTime("??")
        // An end time that can't be parsed reads as not past.
        assertFalse(p.isPast)
        p.setEndTime("20000101000000"); p.setFree(false)
        // A program that isn't free never counts as past, even with the same old end time.
        assertFalse(p.isPast)

        p.setDuration("5400")
        assertEquals(5400, p.getDurationSeconds(Locale.JAPAN))
        p.setDuration(null); p.setStartTime("20250106233000"); p.setEndTime("20250107013000")
        // Without a duration, the length is end minus start across midnight: 23:30 to 01:30 the
        // next day is 7200 s.
        assertEquals(7200, p.getDurationSeconds(Locale.JAPAN))

        // the broadcast day starts at 5:00
        val night = Calendar.getInstance().apply { set(2025, Calendar.JANUARY, 10, 3, 20) }
        Util.adjustToBroadcastDay(night)
        // 03:20 is before 5:00, so the calendar moves to the previous day at 05:00, and the 10th
        // becomes the 9th.
        assertEquals(listOf(9, 5, 0), listOf(night.get(Calendar.DAY_OF_MONTH), night.get(Calendar.HOUR_OF_DAY), night.get(Calendar.MINUTE)))
        val morning = Calendar.getInstance().apply { set(2025, Calendar.JANUARY, 10, 7, 0) }
        Util.adjustToBroadcastDay(morning)
        // At 07:00 the day stays the 10th and only the time moves back to 05:00.
        assertEquals(listOf(10, 5), listOf(morning.get(Calendar.DAY_OF_MONTH), morning.get(Calendar.HOUR_OF_DAY)))
    }

    @Test
    fun completedDownloadsSortByEachMode() {
        // Row 4 is still at status 30, so no sort includes it. It has the earliest start, the
        // newest fetch date and the lowest idx, so it would lead modes 1, 3 and 4 if it counted.
        store(row(1, "20250103050000", "TBS", 3000, 100, idx = 2),
                row(2, "20250101050000", "TBS", 1000, 100, idx = 3),
                row(3, "20250102050000", "LFR", 2000, 100, idx = 1),
                row(4, "20250100050000", "ABC", 9000, 30, idx = 0))
        // Mode 2 puts LFR before TBS, then orders 2 before 1 by start. Mode 3 orders fetch dates
        // 3000, 2000, 1000, which gives 1, 3, 2. Mode 4 orders idx 1, 2, 3, which gives 3, 1, 2.
        Realm.getDefaultInstance().use { realm ->
            val ids = (1..4).map { mode -> Util.queryCompletedPrograms(realm, mode).map { it.readUniqueId() } }
            // 1 start time, 2 station then start time, 3 newest download first, 4 own order
            assertEquals(listOf(listOf(2L, 3L, 1L), listOf(3L, 2L, 1L), listOf(1L, 3L, 2L), listOf(3L, 1L, 2L)), ids)
            try {
                // Modes run from 1 to 4, and 0 raises IllegalArgumentException rather than falling
                // back.
                Util.queryCompletedPrograms(realm, 0)
                throw AssertionError("sort mode 0 was accepted")
            } catch (e: IllegalArgumentException) {
            }
        }
    }

    @Test
    fun stationNamesFollowTheIdListAndAnUnknownIdStaysAnId() {
        // Known ids map to display names through the station list.
        assertEquals("FM802", Util.getStationName("802"))
        assertEquals("TBSラジオ", Util.getStationName("TBS"))
        assertEquals("ZIP-FM", Util.getStationName("ZIP-FM"))
        assertEquals("NHKラジオ第1（東京）", Util.getStationName("JOAK"))
        // An id missing from the list comes back unchanged.
        assertEquals("NO-SUCH-FM", Util.getStationName("NO-SUCH-FM"))
    }

    @Test
    fun downloadFormatsMapToTheirButtonsAndBack() {
        // Formats 0 to 4 map in order onto the five format check boxes, and toFormat inverts
        // toViewId.
        assertEquals(listOf(R.id.cb_aac, R.id.cb_mp3, R.id.cb_m4a, R.id.cb_wav, R.id.cb_flac), (0..4).map { HttpChain.toViewId(it) })
        assertEquals(listOf(0, 1, 2, 3, 4), (0..4).map { HttpChain.toFormat(HttpChain.toViewId(it)) })
        assertTrue((0..4).all { HttpChain.isValidFormat(it) })
        // isValidFormat accepts only 0 to 4, so a stored view id such as cb_mp3 is rejected.
        assertFalse(HttpChain.isValidFormat(-1) || HttpChain.isValidFormat(5) || HttpChain.isValidFormat(R.id.cb_mp3))
        // An out-of-range format falls back to the AAC box, and an unknown view id to format 0.
        assertEquals(R.id.cb_aac, HttpChain.toViewId(7))
        assertEquals(0, HttpChain.toFormat(R.id.all))
    }

    @Test
    fun oldViewIdPreferencesAreConvertedOnce() {
        // Stores view ids as the old preferences held them, and removes sort_mode_updated before
        // onCreate runs.
        pref.edit().putInt("file_output_format", R.id.cb_flac).putInt("dl_sort", R.id.sort_old)
                .remove("sort_mode_updated").commit()
        (app as ApplicationWrapper).onCreate()
        // cb_flac converts to format 4, the update flag is recorded, and sort_old becomes sort
        // mode 3.
        assertEquals(4, pref.getInt("file_output_format", -1))
        assertTrue(pref.getBoolean("file_format_key_update", false))
        assertEquals(3, PlayBack(app).getSortMode())

        // a later start leaves the user's new choices alone
        pref.edit().putInt("file_output_format", 2).putInt("dl_sort", 2).commit()
        (app as ApplicationWrapper).onCreate()
        // On the second onCreate, the values already in the new form, both 2, are kept as they
        // are.
        assertEquals(2, pref.getInt("file_output_format", -1))
        assertEquals(2, PlayBack(app).getSortMode())
    }

    @Test
    fun backStackKeepsTheThreeNewestTabs() {
        val stack = MainActBackStack()
        // Popping an empty stack doesn't throw, and peekTag then gives null.
        stack.pop()
        assertNull(stack.peekTag())
        val timetable = TimetableFragment.newInstance()
        listOf(timetable, LiveFragment.newInstance(), DlStatusFragment.newInstance(), ConfigFragment.newInstance()).forEach { stack.push(it) }
        // Four pushes keep three tags and drop the timetable's, yet findFragment below still
        // returns the same timetable instance.
        assertEquals(3, stack.tagCount)
        assertEquals(ConfigFragment::class.java.name, stack.peekTag())
        stack.pop()
        assertEquals(DlStatusFragment::class.java.name, stack.peekTag())
        assertTrue(stack.findFragment(TimetableFragment::class.java.name) === timetable)

        val tabs = listOf(TimetableFragment::class.java, LocalDlFragment::class.java, LiveFragment::class.java,
                DlStatusFragment::class.java, ConfigFragment::class.java)
        // createFragment builds each of the five tabs from its class name. Any other name, such as
        // search's, raises IllegalArgumentException.
        assertEquals(tabs, tabs.map { MainActBackStack.createFragment(it.name).javaClass })
        try {
            MainActBackStack.createFragment(SearchFragment::class.java.name)
            throw AssertionError("search is no tab")
        } catch (e: IllegalArgumentException) {
        }
    }

    @Test
    fun playBackStateIsSharedAndSortModeResolves() {
        // The two PlayBack objects stand for the service and the screen; a write through one is
        // read back through the other.
        val service = PlayBack(app)
        val screen = PlayBack(app)
        // A new PlayBack reports mode 12 and not playing.
        assertEquals(12, screen.mode())
        assertFalse(screen.isPlaying)

        service.setPlayState(4, 11, 123L)
        assertEquals(listOf(4L, 11L, 123L), listOf(screen.state().toLong(), screen.mode().toLong(), screen.programId()))
        // play takes a media key and sets state 3, while keeping the mode and program id from
        // before.
        service.play("TBS")
        assertEquals(listOf<Any?>(3, 11, "TBS", 123L), listOf(screen.state(), screen.mode(), screen.mediaKey(), screen.programId()))
        service.set(true, 11)
        service.set(11, "LFR", 456L)
        // set(true, 11) marks playing; set(11, "LFR", 456L) replaces the key and program, and the
        // state stays 3.
        assertEquals(listOf<Any?>(3, "LFR", 456L, true), listOf(screen.state(), screen.mediaKey(), screen.programId(), screen.isPlaying))
        // a new start stops, but keeps what was played
        screen.initialize()
        // initialize resets the mode to 12 and playing to false, but keeps the program id and
        // state.
        assertEquals(listOf<Any?>(12, false, 456L, 3), listOf(service.mode(), service.isPlaying, service.programId(), service.state()))

        screen.saveSortMode(4)
        assertEquals(4, service.getSortMode())
        pref.edit().putInt("dl_sort", R.id.sort_old).commit()
        // A view id left in dl_sort is resolved to 1 here, unlike the conversion at startup that
        // maps sort_old to 3.
        assertEquals(1, service.getSortMode())
        // resolveSortMode keeps 2, and turns 0 and 5, which lie outside 1 to 4, into 1.
        assertEquals(listOf(1, 1, 2), listOf(0, 5, 2).map { service.resolveSortMode(it) })
    }

    @Test
    fun wakeUpTimerStartsOnlyAtItsDayAndMinute() {
        // keep clear of a minute change between setting the timers and the check
        waitFor(what = "the start of a minute") { Calendar.getInstance().get(Calendar.SECOND) < 50 }
        // now is read after the wait, so its minute holds for at least ten more seconds.
        val now = Calendar.getInstance()
        val today = now.get(Calendar.DAY_OF_WEEK)
        // Builds a timer at the given minute, with each isSet flag true only for its own day of
        // the week.
        fun timer(key: String, day: Int, minute: Int) = OnTimerData(OnTimerDataNonRealm().apply {
            this.key = key; stationId = "TBS"; this.minute = minute
            isSetSunday = day == Calendar.SUNDAY; isSetMonday = day == Calendar.MONDAY; isSetTuesday = day == Calendar.TUESDAY
            isSetWednesday = day == Calendar.WEDNESDAY; isSetThursday = day == Calendar.THURSDAY
            isSetFriday = day == Calendar.FRIDAY; isSetSaturday = day == Calendar.SATURDAY
        })
        val minute = now.get(Calendar.MINUTE)
        Realm.getDefaultInstance().use { r ->
            r.executeTransaction {
                it.copyToRealm(timer("now", today, minute))
                // (minute + 1) % 60 wraps minute 59 to 0.
                it.copyToRealm(timer("next-minute", today, (minute + 1) % 60))
                // today % 7 + 1 is tomorrow's day number: Saturday, 7, wraps to Sunday, 1.
                it.copyToRealm(timer("tomorrow", today % 7 + 1, minute))
            }
        }
        // Creating the service is what checks the stored timers against the current day and
        // minute.
        Robolectric.buildService(MainService::class.java).create()
        fun enabled(key: String) = Realm.getDefaultInstance().use { r -> r.where(OnTimerData::class.java).equalTo("key", key).findFirst()!!.isEnabled }
        // A timer that fires is switched off, so isEnabled turning false is the sign it ran; the
        // other two must stay on.
        waitFor(what = "the timer to fire") { !enabled("now") }
        assertTrue(enabled("next-minute"))
        assertTrue(enabled("tomorrow"))
    }
}
