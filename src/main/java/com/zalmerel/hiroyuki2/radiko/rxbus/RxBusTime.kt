package com.zalmerel.hiroyuki2.radiko.rxbus

import java.util.concurrent.TimeUnit

/**
 * Playback position of one program, in milliseconds.
 */
data class RxBusTime(private val timeMs: Long, private val prgId: Long) : RxBusObj() {

    /**
     * The position in whole seconds, the unit of the player's seek bar.
     */
    fun progress(): Int = TimeUnit.MILLISECONDS.toSeconds(timeMs).toInt()

    fun programId(): Long = prgId

    fun getTime(): Long = timeMs
}
