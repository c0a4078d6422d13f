/*
 * Bus event that pairs a station id with a program id.
 */
package com.zalmerel.hiroyuki2.radiko.rxbus

import java.io.Serializable

data class RxBusPrgStIds(
        val stationId: String,
        val prgId: Long) : RxBusObj(), Serializable
