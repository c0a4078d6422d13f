package com.zalmerel.hiroyuki2.radiko.rxbus

/**
 * Sent when the sleep timer ends.
 */
data class RxBusPlayerTimeUp(val isTimeUp: Boolean) : RxBusObj()
