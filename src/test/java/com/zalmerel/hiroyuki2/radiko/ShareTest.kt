/*
 * Tests sharing finished downloads from ShareActivity, which is reached through the launcher's
 * share menu item on the downloaded tab. store writes files under filesDir, plus matching PrgData
 * rows in one Realm transaction. openShare launches the app, switches tabs, runs the menu item and
 * builds ShareActivity from the queued intent. tap toggles a row by its title. The fab sends every
 * checked file in one ACTION_SEND_MULTIPLE; it does nothing when none is checked, and shows a
 * toast when no app can take the files.
 */
package com.zalmerel.hiroyuki2.radiko

import android.content.Intent
import android.content.ComponentName
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.zalmerel.hiroyuki2.radiko.activity.ShareActivity
import com.zalmerel.hiroyuki2.radiko.data.PrgData
import io.realm.Realm
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Job 12: share downloaded files from ShareActivity (the downloaded tab's menu) in one ACTION_SEND_MULTIPLE with FileProvider URIs. */
class ShareTest : AppTest() {

    private val app get() = RuntimeEnvironment.getApplication()

    /** Programs as the download chain leaves them: a status, and the file once it is done. */
    private fun store(vararg programs: Triple<Long, Int, String>) {
        // mkdirs does nothing when the folder already exists.
        val dir = File(app.filesDir, "radiko").apply { mkdirs() }
        // All rows go in one transaction; insertOrUpdate replaces a row with the same unique id.
        Realm.getDefaultInstance().executeTransaction { r ->
            for ((id, status, name) in programs) {
                File(dir, name).writeText("audio of $name")
                r.insertOrUpdate(PrgData().apply {
                    setUniqueId(id); setTitle("番組$id"); setStationId("TBS")
                    setStartTime("20261201060000"); setEndTime("20261201083000")
                    // The cache key is the file's path; the URIs sent below name these same files.
                    setDownloadStatus(status); setCacheKey(File(dir, name).path)
                })
            }
        }
    }

    /** The share item of the launcher's options menu, shown on the downloaded tab only. */
    private fun openShare(): Pair<ShareActivity, RecyclerView> {
        val main = launch().first
        val menu = main.findViewById<Toolbar>(R.id.toolbar).menu
        // The share item is hidden on the starting tab and shown once the downloaded tab is
        // selected.
        assertFalse(menu.findItem(R.id.menu_share).isVisible)
        main.findViewById<View>(R.id.nav_local).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(menu.findItem(R.id.menu_share).isVisible)
        // performIdentifierAction runs the item as a tap would; the queued start is read from the
        // main activity's shadow.
        menu.performIdentifierAction(R.id.menu_share, 0)
        val started = shadowOf(main).nextStartedActivity
        assertEquals(ShareActivity::class.java.name, started.component!!.className)
        val activity = Robolectric.buildActivity(ShareActivity::class.java, started).setup().visible().get()
        val rv = activity.findViewById<RecyclerView>(R.id.rv)
        // Rows appear after an asynchronous load, so the wait is on the list's children.
        waitFor(what = "the downloaded programs") { rv.childCount > 0 }
        return activity to rv
    }

    /** Taps the row titled [title]. */
    private fun tap(rv: RecyclerView, title: String) =
            (0 until rv.childCount).map { rv.getChildAt(it) }.single { title in texts(it) }.performClick()

    @Test
    fun checkedDownloadsGoOutInOneSendMultipleWithFileProviderUris() {
        // The row with status 40 is the one the list leaves out.
        store(Triple(1L, 100, "a.mp3"), Triple(2L, 100, "b.flac"), Triple(3L, 100, "c.wav"), Triple(4L, 40, "d.aac"))
        // an app that takes several files of any type
        val receiver = ComponentName("share.app", "share.app.Send")
        // Without an activity matching this filter, the fab shows a toast instead of sending, as
        // the second test shows.
        shadowOf(app.packageManager).addActivityIfNotPresent(receiver)
        shadowOf(app.packageManager).addIntentFilterForActivity(receiver,
                IntentFilter(Intent.ACTION_SEND_MULTIPLE).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataType("*/*") })
        val (activity, rv) = openShare()
        // the unfinished download is not offered
        assertEquals(listOf("番組1", "番組2", "番組3"), (0 until rv.childCount).map { texts(rv.getChildAt(it)).first() })

        tap(rv, "番組1")
        tap(rv, "番組2")
        tap(rv, "番組3")
        // A second tap unchecks the row, so only a.mp3 and b.flac are sent.
        tap(rv, "番組3") // unchecked again
        activity.findViewById<View>(R.id.fab).performClick()

        val sent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.action)
        // The types array runs flac then mp3, while the streams keep the tap order, mp3 then flac.
        assertArrayEquals(arrayOf("audio/flac", "audio/mp3"), sent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        // the app's FileProvider names the files under its "files" root
        assertEquals(listOf("content://com.example.radiko.fileprovider/files/radiko/a.mp3", "content://com.example.radiko.fileprovider/files/radiko/b.flac"),
                sent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.map { it.toString() })
    }

    @Test
    fun nothingCheckedSharesNothingAndWithoutAShareAppAToastSays() {
        store(Triple(1L, 100, "a.mp3"))
        val (activity, rv) = openShare()
        activity.findViewById<View>(R.id.fab).performClick()
        // With nothing checked, neither an activity start nor a toast results.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertNull(ShadowToast.getTextOfLatestToast())

        tap(rv, "番組1")
        activity.findViewById<View>(R.id.fab).performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
        // With a file checked but no receiving app registered, nothing starts and the toast names
        // the failure.
        assertEquals(activity.getString(R.string.share_fail_of_cannot_access_to_any_share_app), ShadowToast.getTextOfLatestToast())
    }
}
