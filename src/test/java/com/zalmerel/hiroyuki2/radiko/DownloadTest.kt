package com.zalmerel.hiroyuki2.radiko

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.zalmerel.hiroyuki2.radiko.activity.MainActivity
import com.zalmerel.hiroyuki2.radiko.data.PrgData
import com.zalmerel.hiroyuki2.radiko.fragment.TimetableFragment
import com.zalmerel.hiroyuki2.radiko.worker.MainService
import io.realm.Realm
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class DownloadTest : AppTest() {

    @Test
    fun explore() {
        val t0 = System.currentTimeMillis()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = main.get()
        val service = Robolectric.buildService(MainService::class.java, shadowOf(activity).nextStartedService).create().get()
        val tt = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as TimetableFragment
        fun rv() = tt.requireView().findViewWithTag<View>(Util.pageKey(tt.view!!.findViewById<androidx.viewpager.widget.ViewPager>(R.id.vp).currentItem))?.findViewById<RecyclerView>(R.id.rv)
        waitFor(what = "timetable") { (rv()?.adapter?.itemCount ?: 0) > 0 }
        println("T timetable " + (System.currentTimeMillis() - t0))
        val before = rv()!!.adapter
        activity.findViewById<View>(R.id.date_btn).performClick()
        waitFor(what = "date dialog") { activity.supportFragmentManager.findFragmentByTag("10") != null }
        val dialog = (activity.supportFragmentManager.findFragmentByTag("10") as DialogFragment).dialog!!
        val label = tt.dates!![6]
        println("dates " + tt.dates)
        val texts = mutableListOf<TextView>()
        fun collect(v: View) { if (v is TextView && v.text.toString() == label) texts.add(v); if (v is android.view.ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i)) }
        collect(dialog.window!!.decorView)
        texts[0].performClick()
        waitFor(what = "yesterday") { rv()?.adapter != null && rv()!!.adapter !== before && rv()!!.adapter!!.itemCount > 0 }
        println("T yesterday " + (System.currentTimeMillis() - t0))
        val rv = rv()!!
        println("count " + rv.adapter!!.itemCount + " children " + rv.childCount + " h " + rv.height)
        for (i in 0 until rv.childCount) println(" row " + texts(rv.getChildAt(i)))
        var pos = -1
        for (i in 0 until rv.adapter!!.itemCount) {
            rv.scrollToPosition(i)
            shadowOf(android.os.Looper.getMainLooper()).idle()
            val h = rv.findViewHolderForAdapterPosition(i)
            println("pos $i holder " + (h?.itemView?.let { texts(it) }))
            if (h != null && texts(h.itemView).contains("ニュース")) { pos = i; break }
        }
        val row = rv.findViewHolderForAdapterPosition(pos)!!.itemView
        activity.getSharedPreferences("radiko_conf", Context.MODE_PRIVATE).edit().putInt("file_output_format", 1).commit()
        row.findViewById<View>(R.id.btn_dl).performClick()
        val realm = Realm.getDefaultInstance()
        waitFor(what = "done") {
            val p = realm.where(PrgData::class.java).findFirst()
            p != null && (p.downloadStatus == 100 || p.downloadStatus == -10)
        }
        val p = realm.where(PrgData::class.java).findFirst()!!
        println("T done " + (System.currentTimeMillis() - t0) + " status " + p.downloadStatus + " file " + p.readCacheKey() + " " + p.readTitle() + " " + p.readStartTime())
        waitFor(what = "chains") { service.httpChains.isEmpty }
        val nm = shadowOf(activity.getSystemService(android.app.NotificationManager::class.java))
        for (n in nm.allNotifications) println("ntf " + n.extras.getCharSequence("android.title") + " / " + n.extras.getCharSequence("android.text"))
    }
}
