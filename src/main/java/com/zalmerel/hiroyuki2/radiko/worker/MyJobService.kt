/*
 * Does its whole job synchronously in onStartJob. It computes the cutoff day string, filters the
 * cached keys by their date suffix and removes them through one editor, so nothing is left to stop
 * or retry.
 */
package com.zalmerel.hiroyuki2.radiko.worker

import android.content.Context
import android.text.format.DateFormat
import com.zalmerel.hiroyuki2.radiko.Logger
import com.zalmerel.hiroyuki2.radiko.Util
import com.zalmerel.hiroyuki2.radiko.fragment.TimetableFragment
import com.firebase.jobdispatcher.JobParameters
import com.firebase.jobdispatcher.JobService
import java.util.Calendar

/**
 * The one-off job ApplicationWrapper schedules at every start. TimetableVpAdapter caches each
 * station's timetable XML per broadcast day in "pref_prg_radiko" ("{stationId}_{yyyyMMdd}") and
 * never removes it; this drops the days the timetable can no longer show (older than
 * TimetableFragment.MAX_DAY_OFFSET days before today's broadcast day).
 */
class MyJobService : JobService() {

    override fun onStartJob(job: JobParameters): Boolean {
        val cal = Util.getTokyoCalendar()
        Util.adjustToBroadcastDay(cal)
        cal.add(Calendar.DAY_OF_MONTH, -TimetableFragment.MAX_DAY_OFFSET)
        val oldest = DateFormat.format("yyyyMMdd", cal).toString()
        val prefs = getSharedPreferences("pref_prg_radiko", Context.MODE_PRIVATE)
        // The suffix after the last underscore is compared as text, which orders yyyyMMdd like
        // dates. A key dated the cutoff day stays, and one dated a day earlier goes. A key without
        // an underscore is compared whole.
        val stale = prefs.all.keys.filter { it.substringAfterLast('_') < oldest }
        Logger.log(TAG, "onStartJob", stale.size)
        prefs.edit().apply { stale.forEach { remove(it) } }.apply()
        return false // nothing left running
    }

    override fun onStopJob(job: JobParameters): Boolean = false

    companion object {
        private const val TAG = "MyJobService"

        fun getTag(): String = TAG
    }
}
