/*
 * Fills a detail screen's title, performer, date and file-size TextViews and two optional WebViews
 * from either a PrgData record or a SearchResultData. Both bind overloads run through the same
 * private helpers: text via Util.setTextOrHide, HTML via showDescription, showDetail and loadHtml,
 * the date via updateDateText and the size via showFileSize. The search-result overload finds the
 * matching PrgData in Realm by ft and stationId to reach its file. After clear() drops the WebView
 * references, binds leave the HTML parts alone.
 */
package com.zalmerel.hiroyuki2.radiko.presenter

import android.graphics.Color
import android.view.View
import android.webkit.WebView
import android.widget.TextView

import com.zalmerel.hiroyuki2.radiko.Logger
import com.zalmerel.hiroyuki2.radiko.Util
import com.zalmerel.hiroyuki2.radiko.data.PrgData
import com.zalmerel.hiroyuki2.radiko.data.SearchResultData

import io.realm.Realm

import java.io.File
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class DetailViewWrapper(private val titleTv: TextView,
                        private val pfmTv: TextView,
                        private val dateTv: TextView,
                        private val fileTv: TextView,
                        private var descriptionView: WebView?,
                        private var detailView: WebView?) {

    /**
     * Parses start times written as 14 digits, year through second.
     */
    private val dateFormat = SimpleDateFormat("yyyyMMddHHmmss", Locale.JAPAN)

    private fun updateDateText(ftNormal:String?, timeStart: String?, timeEnd: String?) {

        // Any missing argument leaves dateTv as it was rather than hiding it.
        if (ftNormal == null || timeStart == null || timeEnd == null) {
            return
        }

        val calendar = Calendar.getInstance()

        try {
            // A parse failure or null result also returns without touching dateTv.
            val ft = dateFormat.parse(ftNormal)

            ft?.also {
                calendar.time = it
            } ?: return

        } catch (e: ParseException) {
            Logger.logThrowable(e) // process as didn't exist
            return
        }

        Logger.logMessage(timeStart, timeEnd)

        // The label is the formatted adjusted date, two spaces, then the range built from the two
        // time strings.
        Util.adjustToBroadcastDay(calendar)

        val dateText = Util.formatDateLabel(calendar)
        val duration = Util.formatTimeRange(timeStart, timeEnd)
        Util.setTextOrHide(dateTv, "$dateText  $duration")
    }

    private fun showDescription(text: String?) {

        // Nothing happens when no view was supplied or clear() has run.
        val view = descriptionView ?: return

        // Null or empty text hides the view with GONE so it takes no layout space.
        if (text != null && text.isNotEmpty()) {
            view.visibility = View.VISIBLE
            view.settings.defaultFontSize = 14
            view.setBackgroundColor(Color.TRANSPARENT)

            loadHtml(view, text)
        } else {
            view.visibility = View.GONE
        }
    }

    private fun showDetail(text: String?) {

        val view = detailView ?: return

        if (text != null && text.isNotEmpty()) {
            view.visibility = View.VISIBLE
            view.settings.defaultFontSize = 14
            view.setBackgroundColor(Color.TRANSPARENT)

            loadHtml(view, text)
        } else {
            view.visibility = View.GONE
        }
    }

    /**
     * The text goes into the body unescaped, so markup in it is rendered.
     */
    private fun loadHtml(view: WebView, text: String) {

        view.visibility = View.VISIBLE
        view.settings.defaultFontSize = 14
        view.setBackgroundColor(Color.TRANSPARENT)
        view.settings.defaultTextEncodingName = "utf-8"

        // wrap the text in a document that declares UTF-8 so that non-ASCII text is shown correctly
        val utf8Text = """<?xml version="1.0" encoding="UTF-8" ?><html><head><meta http-equiv="content-type" content="text/html; charset=utf-8" /></head><body>$text</body></html>"""
        view.loadDataWithBaseURL(null, utf8Text, "text/html", "utf-8", null)
    }

    fun bind(prgData: PrgData) {

        Util.setTextOrHide(titleTv, prgData.readTitle())
        Util.setTextOrHide(pfmTv, prgData.readPerformer())

        showDescription(prgData.readDescription())
        showDetail(prgData.readInfo())

        val startTime = prgData.readStartTime()
        val startTimeLocal = prgData.readStartTimeLocal()
        val endTimeLocal = prgData.readEndTimeLocal()

        updateDateText(startTime, startTimeLocal, endTimeLocal)

        showFileSize(prgData)
    }

    fun bind(data: SearchResultData) {

        Util.setTextOrHide(titleTv, data.getTitle())
        Util.setTextOrHide(pfmTv, data.getPerformer())

        showDescription(data.getDescription())
        showDetail(data.getInfo())

        val ftNormal = data.formatStartTime()
        val startTime = data.getStartTimeText()
        val endTime = data.getEndTimeText()

        updateDateText(ftNormal, startTime, endTime)

        // The Realm stays open until showFileSize has run, because prgData is a managed object of
        // it and cannot be read once it is closed.
        val realm = Realm.getDefaultInstance()
        val prgData: PrgData? = realm.where(PrgData::class.java)
                .equalTo("ft", ftNormal)
                .equalTo("stationId", data.getStationId())
                .findFirst()

        showFileSize(prgData)
        realm.close()
    }

    /**
     * Shows "extension  size MB" only for download status 100 with a file path; every other case
     * clears the label.
     */
    private fun showFileSize(prgData: PrgData?) {

        if (prgData != null) {
            val cachePath = prgData.filePath
            if (prgData.getDownloadStatus() == 100 && cachePath != null) {
                val parts = cachePath.split(".")
                if (parts.isEmpty()) {
                    fileTv.text = null
                    return
                }
                // The extension is the text after the last dot; a path without any dot yields the
                // whole path.
                val format = parts[parts.size - 1]

                // For example, 5,242,500 bytes / 10485 = 500, so the label reads "mp3  5.0MB".
                val fileSize = try {
                    val file = File(cachePath)
                    file.length() / 10485 // 0.01MB単位
                } catch (e: Exception) {
                    Logger.logThrowable(e)
                    0L
                }

                // A missing file reports length 0, and any file under 10485 bytes rounds down to
                // 0; both clear the label.
                if (fileSize == 0L) {
                    fileTv.text = null
                    return
                }

                val size = format + "  " + (fileSize.toFloat() / 100) + "MB"

                fileTv.text = size

            } else {
                fileTv.text = null
            }
        } else {
            fileTv.text = null
        }
    }

    /**
     * Only the WebViews are released; the TextViews stay bound and later binds still update them.
     */
    fun clear() {
        descriptionView = null
        detailView = null
    }
}
