package com.zalmerel.hiroyuki2.radiko.rxbus

/**
 * Sort mode (1 to 4) of the downloaded list, requested or accepted.
 */
data class RxBusSortMode(private val mode: Int) : RxBusObj() {
    fun getSortMode(): Int = mode
}
