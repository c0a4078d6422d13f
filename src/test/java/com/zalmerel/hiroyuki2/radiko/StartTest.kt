/*
 * Covers a first run. Building MainActivity with no stored install version starts IntroActivity
 * and MainService, and the intro stores the install version. Once the intro finishes, the main
 * activity holds the timetable fragment; its list is waited for, then a screenshot is taken and
 * the screen's texts are printed. Native graphics mode makes Robolectric render real pixels for
 * the screenshot.
 */
package com.zalmerel.hiroyuki2.radiko

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import com.zalmerel.hiroyuki2.radiko.activity.IntroActivity
import com.zalmerel.hiroyuki2.radiko.activity.MainActivity
import com.zalmerel.hiroyuki2.radiko.fragment.TimetableFragment
import com.zalmerel.hiroyuki2.radiko.worker.MainService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Job 1, and the README's start command: a first run from the launcher shows the intro, then the timetable. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest : AppTest() {

    @Test
    fun firstRunShowsIntroThenTimetable() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = main.get()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(IntroActivity::class.java.name, started.component!!.className)
        // The service start is queued alongside the intro and read from the same activity shadow.
        assertEquals(MainService::class.java.name, shadowOf(activity).nextStartedService.component!!.className)

        val intro = Robolectric.buildActivity(IntroActivity::class.java, started).setup().get()
        assertEquals(63, intro.getSharedPreferences("radiko_conf", Context.MODE_PRIVATE).getInt("first_install_ver", 0))
        // Finishing the intro returns to the main activity, which was already set up underneath
        // it.
        intro.finish()

        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)
        assertTrue(fragment is TimetableFragment)
        waitFor(what = "the timetable") {
            activity.window.decorView.findViewById<RecyclerView>(R.id.rv)?.adapter?.itemCount ?: 0 > 0
        }
        // Made visible only after the list has items, so the screenshot shows a filled timetable.
        main.visible()
        val shot = screenshot(activity, "screen")
        println("Screenshot: $shot")
        println("Screen: " + texts(activity.window.decorView).joinToString(" | "))
    }
}
