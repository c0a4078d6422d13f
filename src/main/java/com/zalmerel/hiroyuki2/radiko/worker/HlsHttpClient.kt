package com.zalmerel.hiroyuki2.radiko.worker

import com.zalmerel.hiroyuki2.radiko.Util
import com.zalmerel.hiroyuki2.radiko.data.PrgData
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.Headers

/**
 * Time-free stream of a past free program: radiko's auth on a worker thread, then the m3u8 URL on
 * the main thread, with the auth headers in headers. Any failure reaches onM3U8Failed.
 */
abstract class HlsHttpClient(service: MainService, prgData: PrgData) {

    var headers: Headers? = null
        private set

    // The program may be a managed Realm object, so it is read here on the caller's thread.
    private val stationId = prgData.readStationId()
    private val startTime = prgData.readStartTime()
    private val endTime = prgData.readEndTime()
    private val isPastFree = prgData.isPast

    abstract fun onM3U8Received(url: String)
    abstract fun onM3U8Failed(e: Exception)

    fun getM3U8AsFree() {
        Single.fromCallable {
            // isPast is false for programs that are not free for time-free
            if (!isPastFree) throw HttpChainException(2, TAG, "not a past free program")
            val (token, _) = HttpChain.authorize()
            headers = Headers.of("X-Radiko-AuthToken", token)
            Util.RADIKO_URL + "/v2/api/ts/playlist.m3u8?station_id=" + stationId +
                    "&l=15&ft=" + startTime + "&to=" + endTime
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onM3U8Received(it) }, { onM3U8Failed(it as? Exception ?: Exception(it)) })
    }

    companion object {
        private val TAG = HlsHttpClient::class.java.simpleName
    }
}
