/*
 * Immutable station and region id pair that is Parcelable and Serializable. Both ids are written
 * in a fixed order and CREATOR reads them back in the same order; a null string read from the
 * parcel throws through !!.
 */
package com.zalmerel.hiroyuki2.radiko.data

import android.os.Parcel
import android.os.Parcelable

import java.io.Serializable

data class StIdAndRegionId(val stationId: String, val regionId: String) : Parcelable, Serializable {
    /**
     * Alias that returns regionId unchanged.
     */
    val region: String
        get() = regionId

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(this.stationId)
        parcel.writeString(this.regionId)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<StIdAndRegionId> {
            override fun createFromParcel(source: Parcel): StIdAndRegionId = StIdAndRegionId(source.readString()!!, source.readString()!!)

            override fun newArray(size: Int): Array<StIdAndRegionId?> = arrayOfNulls(size)
        }
    }
}
