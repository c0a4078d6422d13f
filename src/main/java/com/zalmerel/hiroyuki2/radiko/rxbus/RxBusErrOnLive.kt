/*
 * Bus event for a failed live playback, which maps its optional throwable to a string resource id
 * for display.
 */
package com.zalmerel.hiroyuki2.radiko.rxbus

import com.zalmerel.hiroyuki2.radiko.R
import com.zalmerel.hiroyuki2.radiko.worker.HttpChainException

data class RxBusErrOnLive(private val throwable: Throwable? = null) : RxBusObj(){

    fun getErrorMessageId(): Int {
        return if (throwable == null) {
            R.string.err_on_live_unknown
        } else if (throwable is HttpChainException
                && throwable.code == 0) {
            R.string.err_on_live_out_of_jp
        } else {
            R.string.err_on_live_unknown
        }
    }
}
