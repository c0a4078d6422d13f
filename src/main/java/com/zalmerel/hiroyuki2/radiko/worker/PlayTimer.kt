/*
 * Runs a sleep countdown whose length in minutes comes from the "timer_min" preference. It reposts
 * an end-time notification every second, then tells the service to stop and posts a status
 * notification under the same id.
 */
package com.zalmerel.hiroyuki2.radiko.worker

import android.os.CountDownTimer
import com.zalmerel.hiroyuki2.radiko.Logger
import java.util.Calendar
import java.util.concurrent.TimeUnit

class PlayTimer(private val service: MainService, private val notificationOperator: NotificationOperator) {

  private var countDownTimer: CountDownTimer? = null

    init {
        // Clears any notification left under this id from an earlier instance.
        notificationOperator.cancelNotification(5056)
    }


  fun start() {
    val pref = service.pref
    val minutes = pref.getInt("timer_min", 0)
    cancelCountDown()
    // Any running countdown is cancelled first, so calling start again replaces it, and 0 means
    // off. Example: 30 minutes gives a countdown of 1,800,000 ms ticking every 1000 ms.
    if (minutes == 0) return

    val cal = Calendar.getInstance()
    cal.add(Calendar.MINUTE, minutes)
    val endMillis = cal.getTimeInMillis()

    countDownTimer = object : CountDownTimer(TimeUnit.MINUTES.toMillis(minutes.toLong()), 1000) {
      override fun onTick(l: Long) {
        Logger.log("l", l)
        showNotification(endMillis)
      }

      override fun onFinish() {
        service.onTimerFinish()
        val calT = Calendar.getInstance()
        calT.timeInMillis = endMillis
        val builder = notificationOperator.buildOffTimerStatus(calT)
        val notification = builder.build()
        notificationOperator.postNotification(notification, 5056)
      }
    }
    countDownTimer!!.start()
    showNotification(endMillis)
  }

  private fun showNotification(endTimeMillis: Long) {
    val builder = notificationOperator.buildOffTimerNotification(endTimeMillis)
    val notification = builder.build()
    notificationOperator.postNotification(notification, 5056)
  }

  private fun cancelCountDown() {
    if (countDownTimer != null) {
      countDownTimer!!.cancel()
      countDownTimer = null
    }
  }

  fun reset() {
    val pref = service.pref
    val editor = pref.edit()
    editor.putInt("timer_min", 0)
    editor.apply()
    // With 0 stored, a later start does nothing until the preference is set again.
    cancelCountDown()
  }
}
