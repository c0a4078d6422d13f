/*
 * Base of every test class. Before each test it starts the radiko server the app talks to, once
 * per process. After each test it tears down the Realm store, RxBus subscriptions, FileProvider's
 * cached roots and any service run here. The main looper is paused, so nothing posted to it runs
 * until a helper idles it; waitFor and waitForPlayer do so in a loop while background threads
 * work. The other helpers build fixtures: MainActivity with its MainService, a row of yesterday's
 * timetable, a past program, and a program stored as an already downloaded MP3.
 */
package com.zalmerel.hiroyuki2.radiko

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.zalmerel.hiroyuki2.radiko.activity.MainActivity
import com.zalmerel.hiroyuki2.radiko.data.PrgData
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBus
import com.zalmerel.hiroyuki2.radiko.worker.MainService
import io.realm.Realm
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import com.squareup.picasso.PicassoProvider
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.LooperMode
import radikostub.RadikoStub
import java.io.File
import java.net.BindException
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Base of the tests: the radiko stand-in runs on the address that surefire gives the app
 * (-Dradiko.url), each test starts from an empty store, and helpers wait for the app's
 * background work while running the main looper.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
abstract class AppTest {

    @Before
    fun startStub() {
        // the host starts no providers of the libraries; Picasso needs its own for a context
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        // Reset before every test, since a test may change the area RadikoStub reports.
        RadikoStub.area = "JP13"
        try {
            // The port is the text after the last colon of the radiko.url property; without that
            // property, !! throws.
            RadikoStub.start(System.getProperty("radiko.url")!!.substringAfterLast(':').toInt())
        } catch (e: BindException) {
            // another test class' sandbox runs it already
        }
    }

    @After
    fun clearStore() {
        Realm.deleteRealm(null)
    }

    /** Runs the main looper until [done] holds, for at most [seconds]. */
    fun waitFor(seconds: Int = 20, what: String = "condition", done: () -> Boolean) {
        // With the 20-second default, each round idles, checks and sleeps 20 ms, so at most about
        // a thousand rounds run before the failure.
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            // Idling first runs what background work has posted to the main thread, so the
            // condition then sees its effect.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    /**
     * Collects non-blank texts depth-first into out. An invisible or gone view is skipped together
     * with all its children.
     */
    fun texts(v: View, out: MutableList<String> = mutableListOf()): List<String> {
        if (v.visibility != View.VISIBLE) return out
        if (v is TextView && v.text.isNotBlank()) out.add(v.text.toString())
        if (v is ViewGroup) for (i in 0 until v.childCount) texts(v.getChildAt(i), out)
        return out
    }

    fun screenshot(activity: Activity, name: String): File {
        val root = activity.window.decorView
        // Bitmap.createBitmap rejects zero sizes, so a window not yet laid out still gets a 1x1
        // image.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/$name.png").absoluteFile
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    @After
    fun clearProcessState() {
        // what outlives a test in this process: the bus subscriptions of the activities, fragments and services it left
        // running, and FileProvider's roots, cached per authority with this test's files dir
        (RxBus::class.java.getDeclaredField("disposables").apply { isAccessible = true }.get(null) as Map<*, *>)
                .keys.toList().forEach { RxBus.unsubscribe(it!!) }
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        serviceController?.destroy()
    }

    var serviceController: ServiceController<MainService>? = null

    /** Runs the MainService that [activity] started (the host only records the start); destroyed after the test. */
    fun runService(activity: Activity): MainService =
            Robolectric.buildService(MainService::class.java, shadowOf(activity).nextStartedService).create().also { serviceController = it }.get()

    /** The launcher as a returning user (intro seen) opens it, with the MainService it starts. */
    fun launch(): Pair<MainActivity, MainService> {
        // 63 marks a user who has seen the intro. commit writes it before MainActivity reads it
        // during setup.
        RuntimeEnvironment.getApplication().getSharedPreferences("radiko_conf", Context.MODE_PRIVATE)
                .edit().putInt("first_install_ver", 63).commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // runService must come after setup, because the service intent exists only once the
        // activity has tried to start the service.
        return activity to runService(activity)
    }

    /** waitFor that also moves the host's clock on: ExoPlayer's own thread runs by it. */
    fun waitForPlayer(what: String, done: () -> Boolean) =
            waitFor(what = what) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); done() }

    /** Shows yesterday in the timetable (as the date dialog picks it); returns the row of its first program titled [title]. */
    fun yesterdaysRow(activity: MainActivity, title: String): View {
        val vp = activity.findViewById<ViewPager>(R.id.vp)
        // The current page is found by its tag, Util.pageKey of the current item, and may be null
        // until that page exists.
        fun rv() = vp.findViewWithTag<View>(Util.pageKey(vp.currentItem))?.findViewById<RecyclerView>(R.id.rv)
        waitFor(60, "the timetable") { (rv()?.adapter?.itemCount ?: 0) > 0 }
        // Today's adapter is kept so the next wait can tell, by identity, when the page has
        // switched to yesterday's data.
        val today = rv()!!.adapter
        // Request code 10 with DATE_DIALOG_CLICK_POS 6 is the result the date dialog sends for
        // yesterday.
        activity.supportFragmentManager.findFragmentById(R.id.fragment_container)!!
                .onActivityResult(10, Activity.RESULT_OK, Intent().putExtra("DATE_DIALOG_CLICK_POS", 6))
        waitFor(60, "yesterday's timetable") { rv()?.adapter.let { it != null && it !== today && it.itemCount > 0 } }
        val rv = rv()!!
        // Each row is scrolled into place and laid out before its texts are read. firstNotNullOf
        // throws NoSuchElementException when no row has the title.
        return (0 until rv.adapter!!.itemCount).firstNotNullOf { i ->
            rv.scrollToPosition(i)
            shadowOf(Looper.getMainLooper()).idle()
            rv.findViewHolderForAdapterPosition(i)?.itemView?.takeIf { title in texts(it) }
        }
    }

    /** A free program of [station] from [hhmm] on the broadcast day [daysBack] days before today, as the timetable lists it. */
    fun pastProgram(station: String = "TBS", hhmm: String = "0900", minutes: Int = 5, title: String = "ニュース", daysBack: Int = 1): PrgData {
        // Going back five hours first makes a call before 05:00 Tokyo count as the previous day.
        // At 03:00 the calendar moves to 22:00 of the day before, so daysBack 1 lands two calendar
        // days back. Hour and minute then come from hhmm, such as 0900.
        val start = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo")).apply {
            add(Calendar.HOUR_OF_DAY, -5); add(Calendar.DAY_OF_MONTH, -daysBack)
            set(Calendar.HOUR_OF_DAY, hhmm.take(2).toInt()); set(Calendar.MINUTE, hhmm.drop(2).toInt()); set(Calendar.SECOND, 0)
        }
        val f = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).apply { timeZone = start.timeZone }
        val ft = f.format(start.time)
        return PrgData().apply {
            // The 14-digit timestamp stays below 10^14, so the station's index sits in the digits
            // above it; index 3 puts a leading 3 before the timestamp digits.
            setUniqueId(ft.toLong() + Util.indexOfStationId(station) * 100000000000000L); setStationId(station); setTitle(title)
            // Duration is stored as seconds in text: 5 minutes gives "300", and the end is the
            // start plus 300000 ms.
            setFree(true); setStartTime(ft); setEndTime(f.format(start.time.time + minutes * 60000L)); setDuration((minutes * 60).toString())
            setFetchDate(Date())
        }
    }

    /** Stores [program] as a finished download: an MP3 of its length that Debian's ffmpeg makes in the app's files. */
    fun storeDownloaded(program: PrgData): PrgData {
        val file = File(RuntimeEnvironment.getApplication().filesDir, program.readStationId() + "_" + program.readStartTime() + ".mp3")
        // lavfi's sine source makes a tone lasting the program's duration in seconds at 8 kHz,
        // encoded as 8 kbit/s MP3. waitFor blocks until ffmpeg exits.
        ProcessBuilder("/usr/bin/ffmpeg", "-nostdin", "-loglevel", "error", "-y", "-f", "lavfi", "-i",
                "sine=sample_rate=8000:duration=" + program.readDuration(), "-c:a", "libmp3lame", "-b:a", "8k", file.path).start().waitFor()
        // Status 100 and the file path in cacheKey are what the stored row carries as a finished
        // download.
        program.setDownloadStatus(100)
        program.setCacheKey(file.path)
        Realm.getDefaultInstance().use { r -> r.executeTransaction { it.insertOrUpdate(program) } }
        return program
    }

    @After
    fun forgetFileProviderRoots() {
        // FileProvider keeps its roots in a static map, but each test of the host has other app folders
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
                .get(null) as MutableMap<*, *>).clear()
    }
}
