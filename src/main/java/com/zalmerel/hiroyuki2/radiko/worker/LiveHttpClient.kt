/*
 * Runs one Rx pipeline per requestM3U8 call. On the io scheduler it authorizes, reads the on-air
 * programs of the auth's area and the station's playlist URL. It then hands the url, the token
 * header and the program to the listener on the main thread. Any exception thrown in those steps,
 * HttpChainException included, reaches listener.onError instead.
 */
package com.zalmerel.hiroyuki2.radiko.worker

import com.zalmerel.hiroyuki2.radiko.Util
import com.zalmerel.hiroyuki2.radiko.data.PrgData
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.Headers
import org.w3c.dom.Element

/**
 * Live stream of a station: radiko's auth, the program on air now in the auth's area, and the live
 * m3u8 URL with its headers, delivered on the main thread.
 */
class LiveHttpClient(service: MainService, private val listener: ILiveHttpClient, stationId: String) {

    interface ILiveHttpClient {
        fun onPlaylistReady(url: String, headers: Headers, prgData: PrgData)
        fun onError(throwable: Throwable)
    }

    fun requestM3U8(stationId: String) {
        Single.fromCallable {
            val (token, area) = HttpChain.authorize()
            // Area "JP13" becomes 13 and the URL ends in /v3/program/now/JP13.xml. An area without
            // a leading JP fails in toInt and goes to onError.
            val prgData = ProgramClient.fetchPrograms(create(area.removePrefix("JP").toInt()))[stationId]
                    ?: throw HttpChainException(1, TAG, "no program on air: $stationId")
            // The query carries the station, a fresh 32-character lsid drawn from hex digits on
            // every call, and fixed l and type values.
            val url = fetchPlaylistCreateUrl(stationId) + "?station_id=" + stationId + "&l=15&lsid=" +
                    Util.randomString("0123456789abcdef", 32) + "&type=b"
            Triple(url, Headers.of("X-Radiko-AuthToken", token), prgData)
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ listener.onPlaylistReady(it.first, it.second, it.third) }, { listener.onError(it) })
    }

    companion object {
        private val TAG = LiveHttpClient::class.java.simpleName

        /** URL of the programs on air now in area JP{areaId}, for ProgramClient. */
        fun create(areaId: Int): String = Util.RADIKO_URL + "/v3/program/now/JP" + areaId + ".xml"

        // the playlist_create_url of the station's plain (not area-free, not time-free) stream
        private fun fetchPlaylistCreateUrl(stationId: String): String {
            // use closes the response on every exit, including the return from inside the loop and
            // each throw.
            Util.executeRequest(Util.RADIKO_URL + "/v2/station/stream_smh_multi/" + stationId + ".xml", null, null).use { r ->
                if (!r.isSuccessful) throw HttpChainException(0, TAG, r.message())
                val urls = Util.parseXml(r.body()!!.string()).getElementsByTagName("url")
                for (i in 0 until urls.length) {
                    val e = urls.item(i) as Element
                    // Only the first url element with both areafree and timefree equal to "0"
                    // counts; later matches are ignored.
                    if (e.getAttribute("areafree") == "0" && e.getAttribute("timefree") == "0") {
                        return e.getElementsByTagName("playlist_create_url").item(0).textContent.trim()
                    }
                }
                throw HttpChainException(1, TAG, "no playlist_create_url: $stationId")
            }
        }
    }
}
