/*
 * Bus event that carries an error code and an optional exception, and can check whether the player
 * hit an HTTP 404.
 */
package com.zalmerel.hiroyuki2.radiko.rxbus

import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.upstream.HttpDataSource

data class RxBusError(
        val errCode: Int,
        val exception: Exception? = null): RxBusObj() {

    fun isNotFound(): Boolean {
        // True only for an ExoPlaybackException whose cause is an InvalidResponseCodeException
        // with status 404; a missing exception or cause yields false.
        return exception?.cause?.let {
            if (exception is ExoPlaybackException &&
                    it is HttpDataSource.InvalidResponseCodeException &&
                    it.responseCode == 404) true
            else false
        } ?: false
    }
}
