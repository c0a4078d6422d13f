package com.zalmerel.hiroyuki2.radiko.rxbus

/**
 * Play request for one program. playMode is the play state to enter: 1 downloaded list, 3 live,
 * 4 single program.
 */
data class RxBusPrgIdAndPlayMode(val prgId: Long) : RxBusObj() {
    var playMode: Int = 0
    var stationId: String? = null
}
