/*
 * Bus event that carries one station id.
 */
package com.zalmerel.hiroyuki2.radiko.rxbus

data class RxBusStationId(val stationId: String): RxBusObj()
