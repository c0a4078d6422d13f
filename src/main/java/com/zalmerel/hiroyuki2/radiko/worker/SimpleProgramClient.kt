/*
 * Fetches one station's program guide XML for one date and hands the raw text back on the UI
 * thread. The URL is fixed at construction. requestProgram enqueues it through an OkHttp client
 * wrapped by Firebase Performance, and OkHttp calls back onFailure or onResponse off the main
 * thread. Both paths reach the listener through the fragment's activity, so nothing is delivered
 * while the fragment has no activity. parseProgramXml is a separate static step that callers apply
 * to the returned text.
 */
package com.zalmerel.hiroyuki2.radiko.worker

import androidx.fragment.app.Fragment
import com.zalmerel.hiroyuki2.radiko.Util
import com.zalmerel.hiroyuki2.radiko.data.PrgDataWrapper
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.xml.sax.SAXException
import java.io.IOException
import javax.xml.parsers.ParserConfigurationException

/**
 * 放送局と日付を指定して番組表XMLを取得する
 */
class SimpleProgramClient(private val fragment: Fragment, stationId: String, ymd: String, private val listener: ISimpleProgramClient) : Callback {
    interface ISimpleProgramClient {
        fun onSuccess(programInfo: String)
        fun onError(e: Exception?)
    }

    companion object {
        private val TAG = "MANUAL_TAG: " + SimpleProgramClient::class.java.simpleName

        @Throws(IOException::class, ParserConfigurationException::class, SAXException::class)
        fun parseProgramXml(xmlStr: String): PrgDataWrapper? {
            val doc: Document = Util.parseXml(xmlStr)
            // Wraps only the first station element, so the XML must contain at least one.
            return PrgDataWrapper(doc.getElementsByTagName("station").item(0) as Element)
        }
    }

    // 番組表取得URL
    private val url: String

    // 読み出し
    fun requestProgram() {
        val build = Request.Builder().url(url).build()
        // A fresh client is derived from the shared one for each request, and this object receives
        // the callback.
        FirebasePerfOkHttpClient.enqueue(Util.getHttpClient().newBuilder().build().newCall(build), this)
    }

    private fun reportError(e: Exception) {
        // When the fragment is detached, activity is null and the error is dropped silently.
        fragment.activity?.runOnUiThread { listener.onError(e) }
    }

    override fun onFailure(call: Call, e: IOException) {
        reportError(e)
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            // use closes the body on every path, including the two throws below.
            response.body().use { responseBody ->
                if (!response.isSuccessful) throw HttpChainException(0, TAG, response.message())
                if (responseBody == null) throw HttpChainException(1, TAG, null, "requestProgramSync")
                val programInfo = responseBody.string()
                fragment.activity?.runOnUiThread { listener.onSuccess(programInfo) }
            }
        } catch (e: IOException) {
            reportError(e)
        } catch (e: HttpChainException) {
            reportError(e)
        }
    }

    init {
        // The result has the shape
        // RADIKO_URL/v3/program/station/date/<ymd>/<stationId>.xml?_=<millis>. The Tokyo-time
        // milliseconds are read once here, so calling requestProgram again on the same instance
        // repeats the same URL.
        url = Util.RADIKO_URL + "/v3/program/station/date/" + ymd + "/" + stationId + ".xml?_=" + Util.getTokyoCalendar().timeInMillis
    }
}
