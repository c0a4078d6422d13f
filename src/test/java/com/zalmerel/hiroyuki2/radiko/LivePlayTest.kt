/*
 * Plays a live station end to end: the launcher, MainService, ExoPlayer and the app's
 * notification. Robolectric's host offers no codecs, so before each test an AAC decoder is
 * registered in ShadowMediaCodecList, and ExoPlayer's decoder cache is cleared around it so the
 * list is read again. The first test opens the live tab, picks the Kanto page and taps the TBS
 * cell. It then checks PlayBack, the player's format and URI, the stored program and the
 * foreground notification. The second test posts the tap's bus message directly while the area is
 * outside Japan.
 */
package com.zalmerel.hiroyuki2.radiko

import android.app.Notification
import android.content.Context
import android.media.MediaFormat
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil
import com.zalmerel.hiroyuki2.radiko.activity.MainActivity
import com.zalmerel.hiroyuki2.radiko.data.PlayBack
import com.zalmerel.hiroyuki2.radiko.fragment.LiveFragment
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBus
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBusStationId
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowToast
import radikostub.RadikoStub
import java.time.Duration

/** Job 5: a tapped live station (bus 18) plays through MainService, LiveHttpClient and ExoPlayer, with its notification. */
class LivePlayTest : AppTest() {

    /** The host has no codecs: an AAC decoder that turns each frame into 1024 silent mono samples. */
    @Before
    fun aacDecoder() {
        // Only the MIME type is set, so the codec is offered for any AAC stream.
        val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC) }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("host.aac.decoder").setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(false).build())
                .build())
        // Input and output buffers of 64 KiB each. Every non-empty input is consumed whole and
        // answered with 2048 zero bytes: 1024 samples of 16-bit mono.
        ShadowMediaCodec.addDecoder("host.aac.decoder", ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024) { input, output ->
            if (input.hasRemaining()) {
                input.position(input.limit())
                output.put(ByteArray(2048))
            }
        })
        // MediaCodecUtil caches decoder lookups, so the cache is cleared for ExoPlayer to find the
        // codec just added.
        MediaCodecUtil.clearDecoderInfoCache()
    }

    @After
    fun forgetDecoder() = MediaCodecUtil.clearDecoderInfoCache()

    private fun startMain(): MainActivity {
        // Committed synchronously before the activity is built.
        RuntimeEnvironment.getApplication().getSharedPreferences("radiko_conf", Context.MODE_PRIVATE)
                .edit().putInt("first_install_ver", 63).commit()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @Test
    fun tappedStationPlaysLiveWithItsNotification() {
        val activity = startMain()
        // The service must be running before the tap, because its player and notification are read
        // below.
        val service = runService(activity)
        activity.findViewById<View>(R.id.nav_live).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val live = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as LiveFragment
        val vp = live.requireView().findViewById<ViewPager>(R.id.vp)
        waitFor(what = "the live pager") { vp.adapter != null }
        // Chosen by index in Util.getAreaKeys; the TBS cell is searched for on this page.
        vp.setCurrentItem(Util.getAreaKeys().indexOf("kanto"), false)
        shadowOf(Looper.getMainLooper()).idle()
        // The shown page is the child whose left edge equals the pager's scroll offset.
        val rv = (0 until vp.childCount).map { vp.getChildAt(it) }.first { it.left == vp.scrollX }.findViewById<RecyclerView>(R.id.rv)
        // Holders exist only for laid-out rows, so the list is scrolled to each position in turn.
        // firstNotNullOf throws if no cell carries TBS's name as its logo description.
        val cell = (0 until rv.adapter!!.itemCount).firstNotNullOf { i ->
            rv.scrollToPosition(i)
            shadowOf(Looper.getMainLooper()).idle()
            rv.findViewHolderForAdapterPosition(i)!!.itemView.takeIf { it.findViewById<View>(R.id.station_logo).contentDescription == Util.getStationName("TBS") }
        }
        val title = cell.findViewById<TextView>(R.id.title).text.toString()

        cell.findViewById<View>(R.id.item_root).performClick()
        val playBack = PlayBack(activity)
        // PlayBack already reports state 3 and the TBS key right after the click, before any
        // stream has loaded.
        assertEquals(3, playBack.state())
        assertEquals("TBS", playBack.mediaKey())

        // auth, the program on air, the stream URL; then ExoPlayer plays the live playlist (its
        // playback thread runs on the host's clock, so the clock is moved on while waiting)
        waitFor(40, "live playback") {
            // Each poll moves the main looper on by 50 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            service.player.playbackState == Player.STATE_READY && playBack.isPlaying
        }
        assertEquals(MediaFormat.MIMETYPE_AUDIO_AAC, service.player.audioFormat!!.sampleMimeType)
        val program = Realm.getDefaultInstance().use { Util.findProgramById(it, playBack.programId())!!.copy() }
        assertEquals(title, program.readTitle())
        assertEquals("TBS", program.readStationId())
        // The URI starts with the live playlist path and station_id; further query parameters
        // follow after the "&".
        val uri = service.player.currentMediaItem!!.playbackProperties!!.uri.toString()
        assertTrue(uri, uri.startsWith(Util.RADIKO_URL + "/TBS/_definst_/simul-stream.stream/playlist.m3u8?station_id=TBS&"))
        // Mode 10 is the value recorded after live playback starts.
        assertEquals(10, playBack.mode())

        val ntf = shadowOf(service).lastForegroundNotification!!
        // The title ends with two spaces and the program title.
        assertTrue(ntf.extras.getCharSequence(Notification.EXTRA_TITLE).toString().endsWith("  $title"))
        assertEquals(program.readPerformer(), ntf.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString())
        // While playing, the notification has exactly one action, titled Pause.
        assertEquals("Pause", ntf.actions.single().title)
    }

    @Test
    fun outsideJapanTheLiveRequestEndsInAToast() {
        val activity = startMain()
        val service = runService(activity)
        RadikoStub.area = "OUT"
        // what the live list posts for a tapped station
        RxBus.post(18, RxBusStationId("TBS"))
        // Waits for any toast, then checks that it is the out-of-Japan message.
        waitFor(what = "the toast") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(activity.getString(R.string.err_on_live_out_of_jp), ShadowToast.getTextOfLatestToast())
        // The player never leaves the idle state.
        assertEquals(Player.STATE_IDLE, service.player.playbackState)
    }
}
