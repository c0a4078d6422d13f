package com.zalmerel.hiroyuki2.radiko.data

import android.os.Parcel
import android.os.Parcelable
import com.zalmerel.hiroyuki2.radiko.R
import java.util.Calendar
import java.util.TreeSet
import java.util.UUID

/**
 * Parcelable copy of OnTimerData that the timer dialogs pass along in arguments and Intents. A new
 * entry has a fresh key, the current time, no days and is enabled.
 */
class OnTimerDataNonRealm() : Parcelable {
    @JvmField var key: String = UUID.randomUUID().toString()
    @JvmField var stationId: String = ""
    @JvmField var isSetSunday = false
    @JvmField var isSetMonday = false
    @JvmField var isSetTuesday = false
    @JvmField var isSetWednesday = false
    @JvmField var isSetThursday = false
    @JvmField var isSetFriday = false
    @JvmField var isSetSaturday = false
    @JvmField var weeklyRepeat = false
    @JvmField var enabled = true
    @JvmField var hour: Int
    @JvmField var minute: Int

    init {
        val now = Calendar.getInstance()
        hour = now.get(Calendar.HOUR_OF_DAY)
        minute = now.get(Calendar.MINUTE)
    }

    constructor(org: OnTimerData) : this() {
        key = org.key
        stationId = org.stationId
        isSetSunday = org.isSunday
        isSetMonday = org.isMonday
        isSetTuesday = org.isTuesday
        isSetWednesday = org.isWednesday
        isSetThursday = org.isThursday
        isSetFriday = org.isFriday
        isSetSaturday = org.isSaturday
        weeklyRepeat = org.isWeeklyRepeat
        enabled = org.isEnabled
        hour = org.hour
        minute = org.minute
    }

    /**
     * days holds the ids of the day views R.id.sunday to R.id.saturday that were picked.
     */
    fun setDays(weeklyRepeat: Boolean, days: TreeSet<Int>) {
        this.weeklyRepeat = weeklyRepeat
        isSetSunday = days.contains(R.id.sunday)
        isSetMonday = days.contains(R.id.monday)
        isSetTuesday = days.contains(R.id.tuesday)
        isSetWednesday = days.contains(R.id.wednesday)
        isSetThursday = days.contains(R.id.thursday)
        isSetFriday = days.contains(R.id.friday)
        isSetSaturday = days.contains(R.id.saturday)
    }

    override fun describeContents(): Int = 0

    /**
     * Field order must match createFromParcel.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(key)
        parcel.writeString(stationId)
        parcel.writeBooleanArray(booleanArrayOf(isSetSunday, isSetMonday, isSetTuesday, isSetWednesday,
                isSetThursday, isSetFriday, isSetSaturday, weeklyRepeat, enabled))
        parcel.writeInt(hour)
        parcel.writeInt(minute)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<OnTimerDataNonRealm> {
            override fun createFromParcel(source: Parcel): OnTimerDataNonRealm = OnTimerDataNonRealm().apply {
                key = source.readString()!!
                stationId = source.readString()!!
                val flags = BooleanArray(9)
                source.readBooleanArray(flags)
                isSetSunday = flags[0]
                isSetMonday = flags[1]
                isSetTuesday = flags[2]
                isSetWednesday = flags[3]
                isSetThursday = flags[4]
                isSetFriday = flags[5]
                isSetSaturday = flags[6]
                weeklyRepeat = flags[7]
                enabled = flags[8]
                hour = source.readInt()
                minute = source.readInt()
            }

            override fun newArray(size: Int): Array<OnTimerDataNonRealm?> = arrayOfNulls(size)
        }
    }
}
