/*
 * Checks WrapperActivity's ad decisions through its callable members: shouldShowAbm for the
 * in-house ad, Util.shouldShowAd for the interstitial ratio, and onItemAction for what a play or
 * download starts. Each test moves the default time zone to a night hour. It then starts
 * MainActivity with a chosen first_install_ver and chosen Remote Config defaults, and writes the
 * in-house ad's files and store URL directly. Results are read from shouldShowAbm, from RxBus
 * channel 4 and from the activity Robolectric records as started.
 */
package com.zalmerel.hiroyuki2.radiko

import android.content.Context
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.zalmerel.hiroyuki2.radiko.activity.FullscreenActivity
import com.zalmerel.hiroyuki2.radiko.activity.MainActivity
import com.zalmerel.hiroyuki2.radiko.activity.WrapperActivity
import com.zalmerel.hiroyuki2.radiko.data.PrgData
import com.zalmerel.hiroyuki2.radiko.data.PrgDataAsNonRealm
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBus
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBusPrgIdAndPlayMode
import com.zalmerel.hiroyuki2.radiko.worker.AbmFileOperator
import io.reactivex.functions.Consumer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/** The ad gate before play/download (WrapperActivity.onItemAction): which ad, if any, and who skips it. */
class AdGateTest : AppTest() {

    /**
     * Read when the test instance is built, before nightZone changes the default, so restore can
     * put it back.
     */
    private val savedZone = TimeZone.getDefault()

    // The in-house ad shows only outside office hours; pick a zone where it is night now.
    @Before
    fun nightZone() {
        // Offsets -12 to +14 give GMT-12:00 through GMT+14:00. These 27 consecutive hours cover
        // every hour of the day, so some zone always has a local hour in 1..6 and first always
        // finds one.
        TimeZone.setDefault((-12..14).map { TimeZone.getTimeZone(String.format("GMT%+03d:00", it)) }
                .first { Calendar.getInstance(it).get(Calendar.HOUR_OF_DAY) in 1..6 })
    }

    @After
    fun restore() {
        TimeZone.setDefault(savedZone)
        // Resets the Remote Config defaults a test has set, so they do not carry into the next
        // test.
        Util.setRemoteConfigDefaults()
    }

    private fun start(firstInstallVer: Int): MainActivity {
        val pref = org.robolectric.RuntimeEnvironment.getApplication()
                .getSharedPreferences("radiko_conf", Context.MODE_PRIVATE)
        // commit, not apply, so both values are written before the activity reads them.
        // show_ad_ntf true is what the ad-notice dialog stores after its checkbox is ticked.
        pref.edit().putInt("first_install_ver", firstInstallVer).putBoolean("show_ad_ntf", true).commit()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** The in-house ad's images and store link, as AbmFileOperator.fetchAbm would have fetched them. */
    private fun abmFetched(activity: WrapperActivity) {
        // The operator field is private, so reflection reaches the same AbmFileOperator instance
        // the activity consults.
        val operator = WrapperActivity::class.java.getDeclaredField("operator").apply { isAccessible = true }.get(activity) as AbmFileOperator
        operator.backgroundFile.writeText("png")
        operator.screenshotFile.writeText("png")
        // The DocumentSnapshot is built through its Map constructor by reflection, carrying only
        // the AbmUrl field.
        operator.readAbmUrl(DocumentSnapshot::class.java.getDeclaredConstructor(Map::class.java)
                .apply { isAccessible = true }.newInstance(mapOf("AbmUrl" to "https://store")))
    }

    @Test
    fun inHouseAdNeedsRemoteFlagAreaAndLimits() {
        val activity = start(63)
        val pref = activity.getSharedPreferences("radiko_conf", Context.MODE_PRIVATE)
        abmFetched(activity)
        // Remote Config defaults: no in-house ad, the interstitial on every request
        assertFalse(activity.shouldShowAbm())
        assertTrue((0..3).all { Util.shouldShowAd(it) })

        FirebaseRemoteConfig.getInstance().setDefaults(mapOf<String, Any>("AD_RATIO" to 3, "SHOW_ABM" to 1))
        // With AD_RATIO 3, requests 0 to 3 give true, false, false, true: the interstitial comes
        // at 0 and again at 3.
        assertEquals(listOf(true, false, false, true), (0..3).map { Util.shouldShowAd(it) })
        assertTrue(activity.shouldShowAbm())

        // Applies one limit, asks shouldShowAbm, then removes all three limit keys so the next
        // case starts clean. true means the limit blocked the ad.
        fun blockedBy(edit: (android.content.SharedPreferences.Editor) -> Unit): Boolean {
            pref.edit().apply(edit).commit()
            val shown = activity.shouldShowAbm()
            pref.edit().remove("abm_click_count").remove("show_count").remove("last_abm_display_timemills").commit()
            return !shown
        }
        assertTrue(blockedBy { it.putInt("abm_click_count", 4) })
        assertTrue(blockedBy { it.putInt("show_count", 6) })
        // 20 hours since the last display still blocks the ad and 25 hours does not, so the daily
        // limit lies between the two.
        assertTrue(blockedBy { it.putLong("last_abm_display_timemills", System.currentTimeMillis() - TimeUnit.HOURS.toMillis(20)) })
        assertFalse(blockedBy { it.putLong("last_abm_display_timemills", System.currentTimeMillis() - TimeUnit.HOURS.toMillis(25)) })
        for (area in listOf(13, 27)) {
            // A stored area code of 13 or 27 withholds the in-house ad even though every other
            // condition still holds.
            activity.realm.executeTransaction { Util.getRealmArea(it)!!.areaCode = area }
            assertFalse(activity.shouldShowAbm())
        }
    }

    @Test
    fun oldInstallsPlayWithoutAdButDownloadWithIt() {
        FirebaseRemoteConfig.getInstance().setDefaults(mapOf<String, Any>("AD_RATIO" to 1, "SHOW_ABM" to 1))
        // first_install_ver 48 with AD_RATIO 1 and SHOW_ABM 1: an ad is due on every request, yet
        // a play goes straight through.
        val activity = start(48)
        abmFetched(activity)
        val program = PrgDataAsNonRealm(PrgData().apply { setUniqueId(77L); setStationId("TBS"); setStartTime("20250106050000") })
        val plays = mutableListOf<RxBusPrgIdAndPlayMode>()
        RxBus.subscribe(4, this, Consumer<Any> { plays.add(it as RxBusPrgIdAndPlayMode) })
        try {
            // play (1): straight to the player
            activity.onItemAction(program, 1)
            // The bus delivers asynchronously, so the looper runs until the play arrives. playMode
            // 4 is what a direct play posts.
            waitFor(what = "the play request") { plays.isNotEmpty() }
            assertEquals(listOf(77L to 4), plays.map { it.prgId to it.playMode })
            assertNull(shadowOf(activity).nextStartedActivityForResult)

            // download (0): the in-house ad first
            activity.onItemAction(program, 0)
            val ad = shadowOf(activity).nextStartedActivityForResult
            // Request code 22 starts FullscreenActivity, and playOrDl carries the requested action
            // to it, 0 for a download.
            assertEquals(22, ad.requestCode)
            assertEquals(FullscreenActivity::class.java.name, ad.intent.component!!.className)
            assertEquals(0, ad.intent.getIntExtra("playOrDl", -1))

            // from version 49 on, a play shows the ad too
            activity.getSharedPreferences("radiko_conf", Context.MODE_PRIVATE).edit().putInt("first_install_ver", 49).commit()
            activity.onItemAction(program, 1)
            assertEquals(1, shadowOf(activity).nextStartedActivityForResult.intent.getIntExtra("playOrDl", -1))
            // The play under version 49 went to the ad instead, so only the first play reached bus
            // 4.
            assertEquals(1, plays.size)
        } finally {
            RxBus.unsubscribe(this)
        }
    }
}
