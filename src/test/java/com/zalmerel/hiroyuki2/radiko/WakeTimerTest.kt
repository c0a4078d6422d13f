/*
 * Drives the wake-up timer screen end to end under Robolectric. openTimerScreen seeds the
 * preferences, starts MainActivity and follows the settings tab's timer entry into
 * OnTimerActivity. setTimer then walks the time, day and station dialogs, finding each by its
 * fragment tag. Saved timers are read back from the default Realm, and tick advances the main
 * looper so the running service gets to check them. The first test builds its minute from the wall
 * clock, so it waits until the seconds leave room for two passes through the dialogs.
 */
package com.zalmerel.hiroyuki2.radiko

import android.app.NotificationManager
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.zalmerel.hiroyuki2.radiko.activity.MainActivity
import com.zalmerel.hiroyuki2.radiko.activity.OnTimerActivity
import com.zalmerel.hiroyuki2.radiko.data.OnTimerData
import com.zalmerel.hiroyuki2.radiko.data.OnTimerDataNonRealm
import com.zalmerel.hiroyuki2.radiko.data.PlayBack
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.Calendar

/** Job 11: wake-up timers made on the timer screen; MainService's OnTimer starts the station live at the set minute. */
class WakeTimerTest : AppTest() {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so every use calls getDefaultInstance again rather than holding one instance for
     * the whole test.
     */
    private val realm get() = Realm.getDefaultInstance()
    /**
     * Ordered Sunday to Saturday to match Calendar.DAY_OF_WEEK, which runs 1 to 7, so DAY_OF_WEEK
     * - 1 picks the view: Monday is 2, giving days[1], R.id.monday.
     */
    private val days = intArrayOf(R.id.sunday, R.id.monday, R.id.tuesday, R.id.wednesday, R.id.thursday, R.id.friday, R.id.saturday)

    private lateinit var main: MainActivity

    /** The timer screen as the settings tab opens it; TBS is a favourite, so the station dialog's first page shows it. */
    private fun openTimerScreen(): OnTimerActivity {
        // commit rather than apply, so the values are written before MainActivity is built below.
        app.getSharedPreferences("radiko_conf", Context.MODE_PRIVATE).edit()
                .putInt("first_install_ver", 63).putStringSet("station_fav", setOf("TBS")).commit()
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.nav_config
        shadowOf(Looper.getMainLooper()).idle()
        main.findViewById<View>(R.id.confTimer).performClick()
        val intent = shadowOf(main).nextStartedActivity
        return Robolectric.buildActivity(OnTimerActivity::class.java, intent).setup().visible().get()
    }

    /**
     * Null unless a DialogFragment with this tag exists, has created its dialog and that dialog is
     * showing, so it serves as a condition to poll.
     */
    private fun dialog(activity: OnTimerActivity, tag: String) =
            (activity.supportFragmentManager.findFragmentByTag(tag) as? DialogFragment)?.dialog?.takeIf { it.isShowing }

    /** From [open] through the time picker, the day dialog ([at]'s weekday) and the station dialog (TBS). */
    private fun setTimer(activity: OnTimerActivity, open: View, at: Calendar) {
        open.performClick()
        waitFor(what = "the time picker") { dialog(activity, "23") != null }
        val picker = dialog(activity, "23") as TimePickerDialog
        // Sets the picker to at's hour and minute before confirming, so the saved time is at's and
        // not the picker's default.
        picker.updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE))
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor(what = "the day dialog") { dialog(activity, "25") != null }
        val dayDialog = dialog(activity, "25") as AlertDialog
        dayDialog.findViewById<View>(days[at.get(Calendar.DAY_OF_WEEK) - 1])!!.performClick()
        dayDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The station dialog's ViewPager tags its first page 0; the wait covers both the dialog
        // showing and that page existing.
        waitFor(what = "the station dialog") { dialog(activity, "12")?.findViewById<ViewPager>(R.id.vp_dialog)?.findViewWithTag<View>(0) != null }
        val page = dialog(activity, "12")!!.findViewById<ViewPager>(R.id.vp_dialog).findViewWithTag<View>(0)
        val stations = page.findViewById<RecyclerView>(R.id.rv)
        // The list fills after the page appears; its first row is TBS, the only favourite
        // openTimerScreen stored.
        waitFor(what = "the favourite station") { stations.childCount > 0 }
        stations.getChildAt(0).performClick()
    }

    /** OnTimer checks every 55 seconds of the service's clock. */
    private fun tick() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(55))


    private fun timers() = realm.where(OnTimerData::class.java).findAll()

    @Test
    fun timerSavedOnTheScreenFiresAtItsMinuteNotBefore() {
        val activity = openTimerScreen()
        val service = runService(main)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val list = activity.findViewById<RecyclerView>(R.id.rv)

        // the steps below take a few seconds; they must end within the minute they start in
        waitFor(what = "the start of a minute") { Calendar.getInstance().get(Calendar.SECOND) < 40 }
        // Seconds below 40 leave at least 20 seconds: started at 10:15:38, now is 10:15 and next
        // is 10:16, and both setTimer passes must finish before 10:16:00.
        val now = Calendar.getInstance()
        // A clone, so now keeps the current minute for the edit below; add rolls over hour and
        // day, so 23:59 gives 00:00 of the next weekday.
        val next = (now.clone() as Calendar).apply { add(Calendar.MINUTE, 1) }
        setTimer(activity, activity.findViewById(R.id.fab), next)
        waitFor(what = "the saved timer") { timers().size == 1 && list.childCount == 1 && texts(list).size > 1 }
        val timer = timers()[0]!!
        assertEquals("TBS", timer.stationId)
        assertTrue(timer.isEnabled)
        // The time is stored zero-padded as HH:mm, so 9:05 must read 09:05.
        assertEquals(String.format("%02d:%02d", next.get(Calendar.HOUR_OF_DAY), next.get(Calendar.MINUTE)), timer.time)
        assertTrue(texts(list).containsAll(listOf(timer.time, timer.getLabel(app))))

        // a minute early: nothing happens
        tick()
        assertTrue(timers()[0]!!.isEnabled)
        // Notifications are looked up by the hash of the timer's key, the id a fired timer is
        // expected to use.
        assertNull(notifications.getNotification(timer.key.hashCode()))

        // edited from its row to the current minute, it fires at the next check
        setTimer(activity, list.getChildAt(0), now)
        waitFor(what = "the edited timer") { timers()[0]!!.minute == now.get(Calendar.MINUTE) }
        // Still one timer: the edit replaced the saved one rather than adding a second.
        assertEquals(1, timers().size)
        assertNull(notifications.getNotification(timer.key.hashCode()))
        tick()
        waitFor(what = "the timer to fire") { !timers()[0]!!.isEnabled && notifications.getNotification(timer.key.hashCode()) != null }
        // the player is handed the station's live stream (the host decodes no AAC here)
        val playBack = PlayBack(app)
        waitFor(what = "the station live") {
            // With no item set, the safe-call chain yields null, whose toString is the text null,
            // so the check keeps waiting instead of throwing.
            playBack.mediaKey() == "TBS" && service.player.currentMediaItem?.playbackProperties?.uri.toString()
                    .startsWith(Util.RADIKO_URL + "/TBS/_definst_/simul-stream.stream/playlist.m3u8")
        }
    }

    @Test
    fun switchTurnsTheTimerAndItsNotificationOffAndOn() {
        // a timer for tomorrow, so that OnTimer leaves it alone
        val tomorrow = Calendar.getInstance().apply { add(Calendar.DATE, 1) }
        // DAY_OF_WEEK - 1 indexes days as above: on a Saturday, tomorrow is Sunday, 1, giving
        // days[0].
        val data = OnTimerDataNonRealm().apply { stationId = "TBS"; setDays(true, sortedSetOf(days[tomorrow.get(Calendar.DAY_OF_WEEK) - 1])) }
        // Inserted before the screen opens, so the list shows it on first load without going
        // through the dialogs.
        realm.executeTransaction { it.insertOrUpdate(OnTimerData(data)) }
        val activity = openTimerScreen()
        runService(main)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val list = activity.findViewById<RecyclerView>(R.id.rv)
        waitFor(what = "the timer row") { list.childCount == 1 && list.getChildAt(0).findViewById<View>(R.id.timer_switch) != null }
        val switch = list.getChildAt(0).findViewById<View>(R.id.timer_switch)
        switch.performClick()
        waitFor(what = "the timer off") { !timers()[0]!!.isEnabled }
        waitFor(what = "the toast") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.on_timer_disabled) }

        switch.performClick()
        waitFor(what = "the timer notification") { timers()[0]!!.isEnabled && notifications.getNotification(data.key.hashCode()) != null }
        assertEquals(app.getString(R.string.on_timer_enabled), ShadowToast.getTextOfLatestToast())

        switch.performClick()
        // A third click turns it off again and must remove that notification; the toast is not
        // checked this time.
        waitFor(what = "the notification gone") { notifications.getNotification(data.key.hashCode()) == null }
    }

    @Test
    fun savingTheDaysWithoutADayKeepsTheDialogOpen() {
        val activity = openTimerScreen()
        activity.findViewById<View>(R.id.fab).performClick()
        waitFor(what = "the time picker") { dialog(activity, "23") != null }
        (dialog(activity, "23") as TimePickerDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor(what = "the day dialog") { dialog(activity, "25") != null }
        (dialog(activity, "25") as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(app.getString(R.string.toast_date_pick_error), ShadowToast.getTextOfLatestToast())
        // The day dialog is still showing, the station dialog never opened and nothing reached
        // Realm.
        assertNotNull(dialog(activity, "25"))
        assertNull(dialog(activity, "12"))
        assertEquals(0, timers().size)
    }
}
