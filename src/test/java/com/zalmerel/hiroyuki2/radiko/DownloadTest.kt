/*
 * Runs whole downloads through MainActivity and MainService against RadikoStub. Results are
 * checked in four places: the stored dlStatus, the output file as the host's ffprobe reads it, the
 * cache directory, and the notification kept under the program's id. start stores the output
 * format before launching. Every test polls Realm and waits for service.httpChains to empty before
 * it asserts on files or notifications. All queries go through the one Realm instance held in
 * realm.
 */
package com.zalmerel.hiroyuki2.radiko

import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.zalmerel.hiroyuki2.radiko.activity.MainActivity
import com.zalmerel.hiroyuki2.radiko.data.PrgData
import com.zalmerel.hiroyuki2.radiko.data.PrgDataAsNonRealm
import com.zalmerel.hiroyuki2.radiko.fragment.DlStatusFragment
import com.zalmerel.hiroyuki2.radiko.worker.MainService
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import radikostub.RadikoStub
import java.io.File

/** Job 7: a past free program is downloaded (auth, playlist, segments, FFmpeg) to a file in the chosen format. */
class DownloadTest : AppTest() {

    /**
     * Opened once when the test object is created and shared by every query in the test.
     */
    private val realm = Realm.getDefaultInstance()

    /** The launcher with MainService, saving downloads in [format] (0 AAC, 1 MP3, ...). */
    private fun start(format: Int): Pair<MainActivity, MainService> {
        // Committed synchronously, so it is stored before launch starts the app.
        RuntimeEnvironment.getApplication().getSharedPreferences("radiko_conf", Context.MODE_PRIVATE).edit()
                .putInt("file_output_format", format).commit()
        return launch()
    }

    /**
     * Null until the program is stored, hence the safe calls inside the waits.
     */
    private fun program(id: Long) = realm.where(PrgData::class.java).equalTo("prgId", id).findFirst()

    /**
     * Notifications are kept under PrgData.hashLong of the program id, so a program's progress,
     * result or error is found by id. The call returns null when none is shown.
     */
    private fun notification(context: Context, prgId: Long) =
            shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(PrgData.hashLong(prgId))

    /** Length in seconds and codec as Debian's ffprobe reads the file. */
    private fun probe(file: File): Pair<Double, String> {
        // -of default=nw=1 prints one key=value line per entry with no section headers, for
        // example duration=300.02 and codec_name=mp3. redirectErrorStream merges error text into
        // the same stream.
        val p = ProcessBuilder("/usr/bin/ffprobe", "-v", "error", "-show_entries", "format=duration:stream=codec_name",
                "-of", "default=nw=1", file.path).redirectErrorStream(true).start()
        // Output is read to the end before waitFor, so the process cannot stall on a full pipe. A
        // line without '=' maps to itself on both sides.
        val out = p.inputStream.bufferedReader().readText().lines().associate { it.substringBefore('=') to it.substringAfter('=') }
        p.waitFor()
        // getValue throws if ffprobe printed no duration or codec line; "300.02" becomes 300.02.
        return out.getValue("duration").toDouble() to out.getValue("codec_name")
    }

    @Test
    fun rowButtonDownloadsAPastFreeProgramToMp3() {
        // Format 1 writes MP3, which the codec check below expects.
        val (activity, service) = start(1)
        yesterdaysRow(activity, "ニュース").findViewById<View>(R.id.btn_dl).performClick()
        // dlStatus 100 marks a finished download; up to 60 seconds are allowed.
        waitFor(60, "the download") { realm.where(PrgData::class.java).equalTo("dlStatus", 100).findFirst() != null }
        // Takes the first stored program as the finished one.
        val done = realm.where(PrgData::class.java).findFirst()!!
        val file = File(done.readCacheKey()!!)
        // The failure message is the path itself.
        assertTrue(file.path, file.path.startsWith(activity.filesDir.path) && file.name.endsWith(".mp3"))
        val (seconds, codec) = probe(file)
        assertEquals("mp3", codec)
        // within 1%: each of the stand-in's 5-second AAC segments ends on a whole frame past 5 s
        assertEquals(300.0, seconds, 3.0)
        // The intermediate AAC in the cache, named after the program id, is gone once the download
        // finishes.
        assertFalse(File(activity.cacheDir, "dl_${done.readUniqueId()}.aac").exists())
        // Waits until the service holds no HTTP chains before the notification is read.
        waitFor(what = "the end of the chain") { service.httpChains.isEmpty }
        // The notification under the program's id now carries the completed title and the program
        // title.
        val result = notification(activity, done.readUniqueId())!!
        assertEquals(activity.getString(R.string.KEY_NOTIFY_TITLE_COMPLETED), result.extras.getCharSequence("android.title").toString())
        assertTrue(result.extras.getCharSequence("android.text").toString().contains("ニュース"))
    }

    @Test
    fun cancelFromTheQueueEndsAtMinus10WithoutAPartialFile() {
        val (activity, service) = start(1)
        // The queue tab is opened first, so the queued row appears in its list.
        activity.findViewById<View>(R.id.nav_dl_status).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val program = pastProgram()
        // Item action 0 queues the download, and the queue row below shows it.
        activity.onItemAction(PrgDataAsNonRealm(program), 0)
        val queue = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as DlStatusFragment
        val rv = queue.requireView().findViewById<RecyclerView>(R.id.rv)
        waitFor(what = "the queued row") { rv.findViewHolderForAdapterPosition(0) != null }
        // the conversion waits for FFmpeg's end on the main looper: a tap made now comes first
        waitFor(60, "the conversion") { program(program.readUniqueId())?.downloadStatus == 30 }
        // The progress notification exists before the tap, so its later absence comes from the
        // cancel.
        assertNotNull("the progress notification", notification(activity, program.readUniqueId()))
        rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.btn_cancel).performClick()
        // Cancelled ends at -10 with no HTTP chain left running.
        waitFor(what = "the cancel") { program(program.readUniqueId())!!.downloadStatus == -10 && service.httpChains.isEmpty }
        // No output file starting with the station id is left in the files dir.
        assertEquals(listOf<String>(), activity.filesDir.list()!!.filter { it.startsWith("TBS_") })
        assertFalse(File(activity.cacheDir, "dl_${program.readUniqueId()}.aac").exists())
        // The progress notification is removed, not replaced by a result.
        assertNull(notification(activity, program.readUniqueId()))
        // Lets the row rebind before its texts are read.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(texts(rv.findViewHolderForAdapterPosition(0)!!.itemView).contains("キャンセルしました"))
    }

    @Test
    fun refusedAuthEndsAtMinus10WithAnErrorNotificationAndTheQueueRetries() {
        // Format 0 is AAC, which the second try checks with ffprobe.
        val (activity, service) = start(0)
        // With the area set to "OUT", auth is refused.
        RadikoStub.area = "OUT"
        val program = pastProgram()
        activity.onItemAction(PrgDataAsNonRealm(program), 0)
        waitFor(what = "the failure") { program(program.readUniqueId())?.downloadStatus == -10 && service.httpChains.isEmpty }
        val error = notification(activity, program.readUniqueId())!!
        assertEquals(activity.getString(R.string.KEY_NOTIFY_TITLE_FAILED), error.extras.getCharSequence("android.title").toString())
        // A failed download records no file path.
        assertNull(program(program.readUniqueId())!!.readCacheKey())

        // back in Japan, the failed row's button in the queue asks again
        RadikoStub.area = "JP13"
        activity.findViewById<View>(R.id.nav_dl_status).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val queue = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as DlStatusFragment
        val rv = queue.requireView().findViewById<RecyclerView>(R.id.rv)
        waitFor(what = "the failed row") { rv.findViewHolderForAdapterPosition(0) != null }
        // On a failed row the same button asks for the download again instead of cancelling.
        rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.btn_cancel).performClick()
        waitFor(60, "the second try") { program(program.readUniqueId())!!.downloadStatus == 100 }
        assertEquals("aac", probe(File(program(program.readUniqueId())!!.readCacheKey()!!)).second)
    }
}
