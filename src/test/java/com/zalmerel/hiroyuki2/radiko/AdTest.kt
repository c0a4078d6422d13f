/*
 * Drives the ad gate from a real tap. The test opens MainActivity's timetable, clicks a row's
 * download button and reads the outcome from the dialog shown and the activity started. It feeds
 * FullscreenActivity's result back by hand and checks the requests arriving on RxBus 0 (download)
 * and 4 (play). Remote Config defaults, the cached ad images and the time zone are set per test to
 * decide which ad appears; restore undoes the global ones.
 */
package com.zalmerel.hiroyuki2.radiko

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.zalmerel.hiroyuki2.radiko.activity.FullscreenActivity
import com.zalmerel.hiroyuki2.radiko.activity.MainActivity
import com.zalmerel.hiroyuki2.radiko.activity.WrapperActivity
import com.zalmerel.hiroyuki2.radiko.data.PrgData
import com.zalmerel.hiroyuki2.radiko.data.PrgDataAsNonRealm
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBus
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBusPrgIdAndPlayMode
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBusPrgStIds
import com.zalmerel.hiroyuki2.radiko.worker.AbmFileOperator
import io.reactivex.functions.Consumer
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.TimeZone

/**
 * Job 14: the ad gate before a download or play (WrapperActivity.onItemAction) with the stand-in ad service
 * whose interstitial never loads, the ad-notice dialog, and the in-house full-screen ad with its result.
 */
class AdTest : AppTest() {

    /**
     * Getters rather than stored values, so each access uses the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("radiko_conf", Context.MODE_PRIVATE)
    private lateinit var activity: MainActivity
    private val downloads = mutableListOf<RxBusPrgStIds>()
    private val plays = mutableListOf<RxBusPrgIdAndPlayMode>()
    /**
     * Captured at construction, before a test moves the default zone.
     */
    private val zone = TimeZone.getDefault()

    @Before
    fun listen() {
        // Both subscriptions use this test as their key, so AppTest.clearProcessState removes them
        // after each test.
        RxBus.subscribe(0, this, Consumer { downloads.add(it as RxBusPrgStIds) })
        RxBus.subscribe(4, this, Consumer { plays.add(it as RxBusPrgIdAndPlayMode) })
    }

    @After
    fun restore() {
        Util.setRemoteConfigDefaults()
        TimeZone.setDefault(zone)
    }

    /** The launcher showing the timetable; "dl_ffmpeg" 2 is what MainService saves once FFmpeg is ready. */
    private fun openTimetable(firstInstallVer: Int): RecyclerView {
        // Both values are committed before the activity is built and reads them.
        prefs.edit().putInt("first_install_ver", firstInstallVer).putInt("dl_ffmpeg", 2).commit()
        // visible() attaches and lays out the window, so the RecyclerView creates view holders the
        // test can click.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
        val rv = activity.window.decorView.findViewById<RecyclerView>(R.id.rv)
        // Waiting for position 1 ensures that rows 0 and 1, the two the tests tap, both exist.
        waitFor(what = "the timetable") { rv.findViewHolderForAdapterPosition(1) != null }
        return rv
    }

    private fun tapDownload(rv: RecyclerView, position: Int) {
        rv.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.btn_dl).performClick()
        // The click's follow-up work is posted to the main looper, which in paused mode runs only
        // when idled.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun downloadRunsAtOnceWhenNoAdHasLoaded() {
        val rv = openTimetable(63)
        tapDownload(rv, 0)
        // With no interstitial loaded and the in-house ad not switched on, neither the notice
        // dialog nor an ad activity appears.
        assertNull(ShadowDialog.getLatestDialog())
        assertNull(shadowOf(activity).nextStartedActivity)
        waitFor(what = "the download request") { downloads.size == 1 }
        // the program is stored for the download chain, which finds it by id
        assertTrue(Realm.getDefaultInstance().where(PrgData::class.java).equalTo("prgId", downloads[0].prgId).findFirst() != null)
    }

    @Test
    fun adNoticeThenFullscreenAdThenTheDownloadRunsAndOnlyOnceADay() {
        // what the remote services would deliver: the in-house ad switched on, its two images and its store link
        FirebaseRemoteConfig.getInstance().setDefaults(mapOf("AD_RATIO" to 1, "SHOW_ABM" to 1))
        // Writes real PNG data, as 4x4 bitmaps, under the two cache names the in-house ad uses.
        for (name in listOf("abm_background.png", "abm_screenshot.png")) {
            File(app.cacheDir, name).outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // it shows outside office hours: the clock reads 20:xx
        val utcHour = ZonedDateTime.now(ZoneOffset.UTC).hour
        // Offset = (20 - utcHour + 36) % 24 - 12 makes the local hour 20. At 05 UTC it gives 51 %
        // 24 - 12 = -9, and 05 - 9 wraps to 20. The +36 keeps the remainder positive and the
        // offset within -12..+11.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours((20 - utcHour + 36) % 24 - 12)))
        val rv = openTimetable(63)
        // The same private AbmFileOperator the activity uses, reached by reflection, is given the
        // store link the ad needs.
        val operator = WrapperActivity::class.java.getDeclaredField("operator").apply { isAccessible = true }.get(activity) as AbmFileOperator
        operator.readAbmUrl(DocumentSnapshot::class.java.getDeclaredConstructor(Map::class.java)
                .apply { isAccessible = true }.newInstance(mapOf("AbmUrl" to "https://store.example/app")))

        tapDownload(rv, 0)
        val notice = ShadowDialog.getLatestDialog() as MaterialDialog
        assertTrue(texts(notice.view).contains(activity.getString(R.string.ad_ntf_msg)))
        // Ticking the prompt checkbox before the positive button is what stores show_ad_ntf true.
        notice.view.findViewById<View>(R.id.md_checkbox_prompt).performClick()
        notice.view.findViewById<View>(R.id.md_button_positive).performClick()
        assertTrue("not shown again", prefs.getBoolean("show_ad_ntf", false))

        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(FullscreenActivity::class.java.name, request.intent.component!!.className)
        // Robolectric only records the start. Building the activity from the recorded intent runs
        // it, and its setup already stores the display time.
        val ad = Robolectric.buildActivity(FullscreenActivity::class.java, request.intent).setup().get()
        assertTrue(prefs.getLong("last_abm_display_timemills", 0) > 0)
        assertTrue(downloads.isEmpty())
        ad.findViewById<View>(R.id.fullscreen_fab).performClick()
        // The fab sets the ad's result. receiveResult hands that code and intent to MainActivity
        // as the answer to the recorded request.
        shadowOf(activity).receiveResult(request.intent, shadowOf(ad).resultCode, shadowOf(ad).resultIntent)
        waitFor(what = "the download request") { downloads.size == 1 }
        // The program sent to the ad under prgDataAsNonRealm comes back as the download's id.
        assertEquals(request.intent.getParcelableExtra<PrgDataAsNonRealm>("prgDataAsNonRealm")!!.uniqueId, downloads[0].prgId)

        // the next download within a day goes without an ad
        shadowOf(activity).clearNextStartedActivities()
        // After the clear above, a null next activity shows this tap started no ad. The display
        // time recorded moments ago is still within the one-day limit.
        tapDownload(rv, 1)
        assertNull(shadowOf(activity).nextStartedActivity)
        waitFor(what = "the second download request") { downloads.size == 2 }
    }

    @Test
    fun fullscreenAdWithoutItsImagesClosesAndStillReturnsTheProgram() {
        openTimetable(63)
        val program = PrgDataAsNonRealm(PrgData().apply { setUniqueId(7L); setStationId("TBS") })
        // the request WrapperActivity sends when its ad images were cleared from the cache meanwhile
        activity.startActivityForResult(Intent(activity, FullscreenActivity::class.java).putExtra("prgDataAsNonRealm", program)
                .putExtra("playOrDl", 1).putExtra("storeUrl", "https://store.example/app"), 22)
        val request = shadowOf(activity).nextStartedActivityForResult
        val ad = Robolectric.buildActivity(FullscreenActivity::class.java, request.intent).setup().get()
        // Without its cached images the ad finishes during setup and records no display time.
        assertTrue(ad.isFinishing)
        assertFalse(prefs.contains("last_abm_display_timemills"))

        shadowOf(activity).receiveResult(request.intent, shadowOf(ad).resultCode, shadowOf(ad).resultIntent)
        waitFor(what = "the play request") { plays.size == 1 }
        assertEquals(7L, plays[0].prgId)
        // A play that passed through the ad posts playMode 4, the same as a direct play.
        assertEquals(4, plays[0].playMode)
    }
}
