/*
 * Polls the Realm store for enabled on-timer entries; when one matches the current weekday, hour
 * and minute, it disables the entry, posts an end notification and starts live playback of the
 * entry's station. A CountDownTimer started in the constructor drives the polling, so creating an
 * instance begins it. Each entry's notification id is its key's hashCode, shared with
 * updateNotification, so each post replaces that entry's previous notification.
 */
package com.zalmerel.hiroyuki2.radiko.worker

import android.os.CountDownTimer
import com.zalmerel.hiroyuki2.radiko.Logger
import com.zalmerel.hiroyuki2.radiko.data.OnTimerData
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBusStationId
import io.realm.Realm
import java.util.Calendar
import java.util.concurrent.TimeUnit

class OnTimer(private val service: MainService) {

  private val notificationOperator = NotificationOperator(service)

  // Checks the enabled timers every 55 seconds
  private val timer = object : CountDownTimer(Long.MAX_VALUE, TimeUnit.SECONDS.toMillis(55)) {
    override fun onTick(l: Long) {
      Logger.log("onTick", l)
      val dataSet = service.realm.where(OnTimerData::class.java).equalTo("enabled", true).findAll()
      val cal = Calendar.getInstance()
      for (data in dataSet) {
        if (data == null) continue

        // Selects the entry's flag for today's weekday.
        val matchDay = when (cal.get(Calendar.DAY_OF_WEEK)) {
          Calendar.SUNDAY -> data.isSunday
          Calendar.MONDAY -> data.isMonday
          Calendar.TUESDAY -> data.isTuesday
          Calendar.WEDNESDAY -> data.isWednesday
          Calendar.THURSDAY -> data.isThursday
          Calendar.FRIDAY -> data.isFriday
          Calendar.SATURDAY -> data.isSaturday
          else -> throw IllegalArgumentException()
        }
        if (matchDay &&
            cal.get(Calendar.HOUR_OF_DAY) == data.hour &&
            cal.get(Calendar.MINUTE) == data.minute &&
            (data.isEnabled)) {
          // The write runs on Realm's background thread and re-queries by key there. The
          // notification and playback start only after the commit succeeds.
          service.realm.executeTransactionAsync(object : Realm.Transaction {
            override fun execute(realm: Realm) {
              val find = realm.where(OnTimerData::class.java).equalTo("key", data.key).findFirst()
                  ?: throw IllegalArgumentException()
              find.isEnabled = false
            }

          }, object : Realm.Transaction.OnSuccess {
            override fun onSuccess() {
              val builder = notificationOperator.buildOnTimerEndNotification(data)
              val notification = builder.build()
              notificationOperator.postNotification(notification, data.key.hashCode())
              service.onSubscribeClickLive(RxBusStationId(data.stationId))
            }

          }, object : Realm.Transaction.OnError {
            override fun onError(error: Throwable) {
              Logger.log(error)
            }

          })
        }
      }
    }

    override fun onFinish() {

    }
  }

  init {
    timer.start()
  }

  fun hasEnabledTimer(): Boolean {
    val dataSet = service.realm.where(OnTimerData::class.java).equalTo("enabled", true).findAll()
    return dataSet.any { it.isEnabled }
  }

  fun updateNotification(key: String) {
    Logger.log(key)
    val data = service.realm.where(OnTimerData::class.java).equalTo("key", key).findFirst()

    data?.let {
      if (it.isEnabled) {
        val notification = notificationOperator.buildOnTimerNotification(it).build()
        // An enabled entry is shown through startForeground; a disabled one has its notification
        // cancelled, and an unknown key does nothing.
        service.startForeground(key.hashCode(), notification)
      } else {
        notificationOperator.cancelNotification(key.hashCode())
      }
    }
  }

}
