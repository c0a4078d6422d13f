/*
 * Tests time-free playback of past programs through MainService's ExoPlayer. playing combines the
 * player's state with PlayBack's stored flag. play posts on bus 4 what the detail screen's play
 * button posts, so playback can start without the UI. The tests follow the path from the detail
 * button to a READY player, then check the playlist URL, the duration and the saving of the
 * position. They also check the resume rule near a program's end, and the refusal of a program
 * that is not free or not stored.
 */
package com.zalmerel.hiroyuki2.radiko

import android.os.Looper
import android.view.View
import android.widget.SeekBar
import androidx.viewpager.widget.ViewPager
import com.google.android.exoplayer2.Player
import com.zalmerel.hiroyuki2.radiko.activity.DetailActivity
import com.zalmerel.hiroyuki2.radiko.data.PlayBack
import com.zalmerel.hiroyuki2.radiko.data.PrgData
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBus
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBusError
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBusPrgIdAndPlayMode
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBusTime
import com.zalmerel.hiroyuki2.radiko.worker.MainService
import io.reactivex.functions.Consumer
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Job 6: a past free program plays time-free from the stand-in's HLS stream. The host has no AAC
 * decoder, so ExoPlayer leaves the audio track unrendered but prepares the stream (it reads the
 * token-guarded playlist), reaches READY and runs its clock with Robolectric's.
 */
class TimeFreeTest : AppTest() {

    /**
     * Reads a program's stored position, order; use closes the Realm instance, and !! fails if the
     * program is missing.
     */
    private fun order(id: Long) = Realm.getDefaultInstance().use { Util.findProgramById(it, id)!!.order }

    /** The player plays and the service has taken it in (PlayBack says so). */
    private fun playing(service: MainService) =
            service.player.playbackState == Player.STATE_READY && service.player.playWhenReady && PlayBack(service).isPlaying

    /** What the detail screen's play button posts (bus 4, single program). */
    private fun play(id: Long) = RxBus.post(4, RxBusPrgIdAndPlayMode(id).apply { playMode = 4 })

    @Test
    fun playButtonOfAPastProgramStreamsItAndSavesThePositionEverySecond() {
        val (activity, service) = launch()
        yesterdaysRow(activity, "ニュース").findViewById<View>(R.id.item_root).performClick()
        val detail = Robolectric.buildActivity(DetailActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val pager = detail.findViewById<ViewPager>(R.id.vp)
        shadowOf(Looper.getMainLooper()).idle()
        // ViewPager keeps neighbouring pages as children; the current one is the child whose left
        // edge equals the pager's scroll offset.
        val page = (0 until pager.childCount).map { pager.getChildAt(it) }.first { it.left == pager.scrollX }
        page.findViewById<View>(R.id.btn_play).performClick()
        waitForPlayer("the stream") { playing(service) }

        val playBack = PlayBack(activity)
        val program = Realm.getDefaultInstance().use { Util.findProgramById(it, playBack.programId())!!.copy() }
        assertEquals("ニュース", program.readTitle())
        assertEquals(4, playBack.state())
        // The stream URL carries the station and the program's stored start and end times.
        assertEquals(Util.RADIKO_URL + "/v2/api/ts/playlist.m3u8?station_id=" + program.readStationId() +
                "&l=15&ft=" + program.readStartTime() + "&to=" + program.readEndTime(),
                service.player.currentMediaItem!!.playbackProperties!!.uri.toString())
        // the chunklist the token-guarded playlist leads to: 60 segments of 5 s
        assertEquals(300_000L, service.player.duration)
        // the media notification keeps the service in the foreground
        assertTrue(shadowOf(service).lastForegroundNotification.extras.getCharSequence("android.title")!!.endsWith("ニュース"))

        val saved = mutableListOf<RxBusTime>()
        // Subscribed after playback has started, so only the ticks of the next three seconds are
        // counted.
        RxBus.subscribe(10, this, Consumer { saved.add(it as RxBusTime) })
        // Each idleFor advances Robolectric's clock by one second, which fires one saving tick,
        // three in all.
        repeat(3) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }
        // once a second the position is stored and posted; the player sheet follows it
        assertEquals(3, saved.size)
        assertTrue(saved.last().progress() >= 1)
        // The stored order and the detail screen's seek bar must both match the last posted
        // progress.
        assertEquals(saved.last().progress(), order(program.readUniqueId()))
        assertEquals(saved.last().progress(), detail.findViewById<SeekBar>(R.id.seekBar).progress)
    }

    @Test
    fun playResumesAtTheSavedPositionButRestartsANearlyFinishedProgram() {
        val (_, service) = launch()
        val program = pastProgram()
        // The position is stored before play, so the service reads it when the program starts.
        Realm.getDefaultInstance().use { r -> r.executeTransaction { it.insertOrUpdate(program.apply { order = 120 }) } }
        play(program.readUniqueId())
        waitForPlayer("the stream") { playing(service) }
        // order is in seconds: 120 resumes at 120 000 ms, with up to a second already played
        // before the check.
        assertTrue(service.player.currentPosition in 120_000L..121_000L)

        // 299 of 300 seconds: within a second of the end, so from the start again
        Realm.getDefaultInstance().use { r -> r.executeTransaction { Util.findProgramById(it, program.readUniqueId())!!.order = 299 } }
        play(program.readUniqueId())
        // Waiting for a position below 1000 ms tells the restart apart from the earlier play,
        // which sits past 120 s.
        waitForPlayer("the restart") { playing(service) && service.player.currentPosition < 1000 }
        // The restart writes 0 back to the stored position as well.
        waitFor(what = "the saved restart") { order(program.readUniqueId()) == 0 }
    }

    @Test
    fun programsThatAreNotFreeOrNotStoredAreRefused() {
        val (_, service) = launch()
        val errors = mutableListOf<Int>()
        RxBus.subscribe(25, this, Consumer { errors.add((it as RxBusError).errCode) })
        // The program is stored, so the refusal comes from setFree(false) and not from a missing
        // row.
        val notFree = pastProgram(hhmm = "0500", minutes = 60, title = "アーリーモーニング・ミュージック").apply { setFree(false) }
        Realm.getDefaultInstance().use { r -> r.executeTransaction { it.insertOrUpdate(notFree) } }
        play(notFree.readUniqueId())
        waitFor(what = "the refusal") { errors.isNotEmpty() }
        // Errors arrive on bus 25 as codes: 9 for this case, and 3 below for the id that is not
        // stored.
        assertEquals(listOf(9), errors)
        assertEquals(12, PlayBack(service).mode())

        // An id this test never stores.
        play(12345L)
        waitFor(what = "the unknown program") { errors.size == 2 }
        assertEquals(3, errors[1])
        // After both refusals the player stays idle with no media item.
        assertEquals(Player.STATE_IDLE, service.player.playbackState)
        assertEquals(null, service.player.currentMediaItem)
    }
}
