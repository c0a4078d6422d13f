/*
 * Drives the player through the real MainActivity and MainService under Robolectric. Three short
 * downloaded programs are stored, the activity and service are launched, and a bus event starts
 * one of them. Each test then presses bottom-sheet views, moves its seek bar, clicks dialog
 * buttons, sends broadcasts or calls the service's own entry points. It then waits until the
 * player and the shared PlayBack state agree on the outcome. activity and service are set by
 * launch before any helper reads them, so sheet, drag and dialog depend on playDownload or an
 * explicit launch having run first. Timers are reached by idling or advancing the main looper by a
 * set duration.
 */
package com.zalmerel.hiroyuki2.radiko

import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.media.AudioManager
import android.net.Uri
import android.os.Looper
import android.support.v4.media.session.MediaSessionCompat
import android.view.View
import android.widget.NumberPicker
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.google.android.exoplayer2.Player
import com.zalmerel.hiroyuki2.radiko.activity.MainActivity
import com.zalmerel.hiroyuki2.radiko.activity.WrapperActivity
import com.zalmerel.hiroyuki2.radiko.data.PlayBack
import com.zalmerel.hiroyuki2.radiko.data.PrgData
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBus
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBusPrgIdAndPlayMode
import com.zalmerel.hiroyuki2.radiko.worker.MainService
import io.reactivex.functions.Consumer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** Job 9: the player sheet's buttons, its speed and sleep-timer dialogs, share, and MainService's outside controls. */
class PlayerTest : AppTest() {

    /**
     * Set from launch in playDownload or in a test body; every helper below reads it, so calling
     * one earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var activity: MainActivity
    private lateinit var service: MainService

    /** Three 20-minute downloads (list order: ニュース, モーニングワイド, 午後のワイド); the one [at] plays, by default the middle. */
    private fun playDownload(at: Int = 1): List<PrgData> {
        // All three last 20 minutes. daysBack = 2 puts the 09:00 news before the 06:00 and 13:00
        // programs in time, matching the list order above.
        val list = listOf(pastProgram("TBS", "0900", 20, "ニュース", daysBack = 2),
                pastProgram("LFR", "0600", 20, "モーニングワイド"), pastProgram("FMT", "1300", 20, "午後のワイド"))
                .map { storeDownloaded(it) }
        // launch returns the activity and service as a pair, and both fields must be set before
        // any wait reads service.player.
        launch().let { activity = it.first; service = it.second }
        // what the downloaded list's play button posts
        RxBus.post(4, RxBusPrgIdAndPlayMode(list[at].readUniqueId()).apply { playMode = 1 })
        waitForPlaying(list[at])
        return list
    }

    /**
     * Playing means ready, set to play, and loaded from that program's cached file. A check on
     * state alone would pass for the previous program during a skip.
     */
    private fun waitForPlaying(program: PrgData) = waitForPlayer("${program.readTitle()} playing") {
        service.player.playbackState == Player.STATE_READY && service.player.playWhenReady &&
                service.player.currentMediaItem?.playbackProperties?.uri == Uri.fromFile(File(program.readCacheKey()!!))
    }

    /**
     * Looks views up inside the bottom-sheet container only, not the whole activity.
     */
    private fun sheet(id: Int): View = activity.findViewById<View>(R.id.container_btm_sheet).findViewById(id)

    /** Moves the sheet's seek bar to [seconds], as a drag that ends there. */
    private fun drag(seconds: Int) {
        val seekBar = sheet(R.id.seekBar) as SeekBar
        // progress is in seconds here: 600 is awaited below as 600 000 ms. The stop-tracking call
        // stands for the finger lifting, and the test invokes it directly through the shadow.
        seekBar.progress = seconds
        shadowOf(seekBar).onSeekBarChangeListener.onStopTrackingTouch(seekBar)
    }

    private fun dialog(tag: String): android.app.Dialog {
        // Idles the main looper first, so a dialog fragment shown by the last click has been
        // committed and can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle()
        return (activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog!!
    }

    @Test
    fun sheetButtonsPauseSeekAndStepThroughTheDownloads() {
        val (_, morning, afternoon) = playDownload()
        // Only the end of the title view is checked; any text before the program title is allowed.
        assertTrue((sheet(R.id.btmTitleTv) as TextView).text.endsWith("モーニングワイド"))

        sheet(R.id.playBtn).performClick()
        // A pause must show both in the player and in PlayBack, which the screen reads.
        waitFor(what = "the pause") { !service.player.playWhenReady && !PlayBack(activity).isPlaying }
        sheet(R.id.playBtn).performClick()
        waitForPlaying(morning)

        // the MP3 seeks to the frame at or after the second asked for
        fun near(ms: Long) = service.player.currentPosition in ms..ms + 100
        drag(600)
        waitFor(what = "the seek bar's 10 minutes") { near(600_000) }
        sheet(R.id.ffwBtn).performClick()
        // ffwBtn moves 15 s forward: 600 000 becomes 615 000 ms.
        waitFor(what = "+15 s") { near(615_000) }
        sheet(R.id.rewindBtn).performClick()
        waitFor(what = "-15 s") { near(600_000) }
        drag(10)
        waitFor(what = "10 s") { near(10_000) }
        sheet(R.id.rewindBtn).performClick()
        // From 10 s, a 15 s rewind would reach -5 s, so the result is clamped to 0.
        waitFor(what = "-15 s, clamped at the start") { near(0) }

        sheet(R.id.nextBtn).performClick()
        waitForPlaying(afternoon)
        // PlayBack's program id follows the skip, so the screen and the service agree on what
        // plays.
        assertEquals(afternoon.readUniqueId(), PlayBack(activity).programId())
        sheet(R.id.prevBtn).performClick()
        waitForPlaying(morning)

        // paused, the next program only becomes current; play then loads it
        sheet(R.id.playBtn).performClick()
        waitFor(what = "the pause") { !service.player.playWhenReady }
        sheet(R.id.nextBtn).performClick()
        // While paused, next only changes PlayBack's program id; waitForPlaying is not met until
        // play is pressed.
        waitFor(what = "the next program") { PlayBack(activity).programId() == afternoon.readUniqueId() }
        sheet(R.id.playBtn).performClick()
        waitForPlaying(afternoon)
    }

    @Test
    fun playAfterAFailedPlayLoadsTheProgramAgain() {
        val program = storeDownloaded(pastProgram("TBS", "0900", 1, "ニュース"))
        val file = File(program.readCacheKey()!!)
        val sound = file.readBytes()
        // Overwrites the cached file so the first load fails; the real bytes are kept to restore
        // it afterwards.
        file.writeText("not audio")
        launch().let { activity = it.first; service = it.second }
        RxBus.post(4, RxBusPrgIdAndPlayMode(program.readUniqueId()).apply { playMode = 1 })
        // The failed load leaves PlayBack in mode 12.
        waitForPlayer("the player error") { PlayBack(activity).mode() == 12 }

        file.writeBytes(sound)
        // With the file restored, play must load the program again rather than resume the failed
        // player, or the ready state is never reached.
        sheet(R.id.playBtn).performClick()
        waitForPlaying(program)
    }

    @Test
    fun aDestroyedServiceStopsSavingThePosition() {
        playDownload()
        val times = mutableListOf<Any>()
        // Bus event 10 carries the saved positions, and the test object is the subscriber.
        RxBus.subscribe(10, this, Consumer { times.add(it) })
        waitForPlayer("a saved position") { times.isNotEmpty() }
        serviceController!!.destroy()
        serviceController = null
        // Events gathered before the destroy are dropped, so only ones sent during the next 3 s of
        // looper time count.
        times.clear()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(emptyList<Any>(), times)
    }

    @Test
    fun theEndOfADownloadGoesOnWithTheNextAndTheLastStops() {
        val list = playDownload(0)
        for (next in list.drop(1)) {
            // 20 × 60 − 2 = 1198 s, two seconds before the end of a 20-minute program, so playback
            // soon reaches the end and moves on.
            drag(20 * 60 - 2)
            waitForPlaying(next)
            assertTrue(PlayBack(activity).isPlaying)
            assertTrue((sheet(R.id.btmTitleTv) as TextView).text.endsWith(next.readTitle()!!))
        }
        drag(20 * 60 - 2)
        // Nothing follows the third program, so play stops and PlayBack still names the last one.
        waitForPlayer("the end of the last") { !service.player.playWhenReady && !PlayBack(activity).isPlaying }
        assertEquals(list[2].readUniqueId(), PlayBack(activity).programId())
    }

    @Test
    fun speedDialogSetsThePlayerSpeedAndTheSleepTimerPausesIt() {
        playDownload()
        sheet(R.id.speedBtn).performClick()
        val speed = dialog("21") as AlertDialog
        val picker = speed.findViewById<NumberPicker>(R.id.number_picker)!!
        // The picker's value is 1-based against displayedValues, so value − 1 indexes the label;
        // the dialog opens on 1.0.
        assertEquals("1.0", picker.displayedValues[picker.value - 1])
        // Fires the change listener as a scroll to value 2 would; the positive button then applies
        // that step, awaited as 0.8.
        shadowOf(picker).onValueChangeListener.onValueChange(picker, picker.value, 2)
        speed.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor(what = "0.8 times") { service.player.playbackParameters.speed == 0.8f }
        // The speed is stored in PlayBack as well as applied to the player.
        assertEquals(0.8f, PlayBack(activity).getSpeed())

        sheet(R.id.timerBtn).performClick()
        val timer = dialog("13") as AlertDialog
        // The timer dialog opens on 15 minutes, and OK accepts it unchanged.
        assertEquals("15", timer.findViewById<NumberPicker>(R.id.number_picker)!!.let { it.displayedValues[it.value - 1] })
        timer.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(activity.getString(R.string.toast_player_timer_set), ShadowToast.getTextOfLatestToast())
        val notifications = shadowOf(activity.getSystemService(NotificationManager::class.java))
        assertEquals(activity.getString(R.string.KEY_NOTIFY_CONTENT_OFF_TIMER_SCHEDULED),
                notifications.getNotification(5056).extras.getCharSequence("android.title").toString())

        // Advancing the looper one second past 15 minutes reaches the sleep timer. It pauses play
        // and reports through a toast and the same notification id.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15).plusSeconds(1))
        assertFalse(service.player.playWhenReady)
        assertEquals(activity.getString(R.string.toast_player_timer_run), ShadowToast.getTextOfLatestToast())
        assertEquals(activity.getString(R.string.KEY_NOTIFY_CONTENT_OFF_TIMER_STATUS),
                notifications.getNotification(5056).extras.getCharSequence("android.title").toString())
        // Once the timer has run, the stored minutes read 0; the -1 default would show instead if
        // the key had been removed.
        assertEquals(0, activity.getSharedPreferences("radiko_conf", Context.MODE_PRIVATE).getInt("timer_min", -1))
    }

    @Test
    fun shareSendsThePlayingFileOrSaysNoAppTakesIt() {
        val (_, morning, _) = playDownload()
        sheet(R.id.shareBtn).performClick()
        // With no app registered for the share intent, the first press only shows a toast.
        assertEquals(activity.getString(R.string.toast_no_app), ShadowToast.getTextOfLatestToast())

        val share = Intent(Intent.ACTION_SEND).setType("audio/mp3")
        // Registers one activity for an audio/mp3 ACTION_SEND, so the package manager resolves the
        // second press.
        shadowOf(activity.packageManager).addResolveInfoForIntent(share, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "org.example.mail"; name = "Send" }
        })
        sheet(R.id.shareBtn).performClick()
        val sent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertEquals("audio/mp3", sent.type)
        // The shared Uri is a FileProvider content Uri that names the playing file, not a file
        // Uri.
        assertEquals(Uri.parse("content://com.example.radiko.fileprovider/files/" + File(morning.readCacheKey()!!).name),
                sent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
    }

    @Test
    fun unplugNotificationButtonsAndMediaSessionControlTheService() {
        val (news, morning, afternoon) = playDownload()
        // ACTION_AUDIO_BECOMING_NOISY is what the system sends when audio is about to move to the
        // speaker, as when headphones are unplugged.
        activity.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        waitFor(what = "the pause on unplug") { !service.player.playWhenReady }

        // the paused media notification's buttons reach onStartCommand
        fun press(title: String) {
            val ntf = shadowOf(activity.getSystemService(NotificationManager::class.java)).getNotification(98714790)
            val action = ntf.actions.first { it.title == title }
            // The intent saved in the action's PendingIntent is passed to onStartCommand directly,
            // as the system would on a tap.
            service.onStartCommand(shadowOf(action.actionIntent).savedIntent, 0, 1)
        }
        // The notification changes after the pause; waiting for a Play action makes press find the
        // paused version.
        waitFor(what = "the paused notification") {
            shadowOf(activity.getSystemService(NotificationManager::class.java)).getNotification(98714790)
                    ?.actions?.any { it.title == "Play" } == true
        }
        press("Play")
        waitForPlaying(morning)
        press("Skip")
        waitForPlaying(afternoon)

        // the screen's media session callback (what the system calls for media buttons): skip back twice
        val controls = WrapperActivity::class.java.getDeclaredField("sessionCallback").apply { isAccessible = true }.get(activity) as MediaSessionCompat.Callback
        controls.onSkipToPrevious()
        waitForPlaying(morning)
        // A second skip back goes from the morning program to the news, the first of the three.
        controls.onSkipToPrevious()
        waitForPlaying(news)
    }
}
