package com.zalmerel.hiroyuki2.radiko.rxbus

/**
 * Seek request from the seek bar, in seconds.
 */
data class RxBusSeekBar(val progress: Int) : RxBusObj()
