package com.zalmerel.hiroyuki2.radiko.worker

/**
 * A failed radiko request. code: 0 response not successful, 1 no response body, 20 area not
 * "JPnn", 21 outside Japan. subCode is a string resource id to show instead of the generic error
 * message, or -1.
 */
class HttpChainException @JvmOverloads constructor(
        val code: Int,
        tag: String? = null,
        msg: String? = null,
        method: String? = null,
        val subCode: Int = -1
) : Exception("$tag code:$code $msg $method")
