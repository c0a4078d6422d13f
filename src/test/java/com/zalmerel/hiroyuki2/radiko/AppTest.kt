package com.zalmerel.hiroyuki2.radiko

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.realm.Realm
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import com.squareup.picasso.PicassoProvider
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import radikostub.RadikoStub
import java.io.File
import java.net.BindException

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
        RadikoStub.area = "JP13"
        try {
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
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    fun texts(v: View, out: MutableList<String> = mutableListOf()): List<String> {
        if (v.visibility != View.VISIBLE) return out
        if (v is TextView && v.text.isNotBlank()) out.add(v.text.toString())
        if (v is ViewGroup) for (i in 0 until v.childCount) texts(v.getChildAt(i), out)
        return out
    }

    fun screenshot(activity: Activity, name: String): File {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/$name.png").absoluteFile
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
