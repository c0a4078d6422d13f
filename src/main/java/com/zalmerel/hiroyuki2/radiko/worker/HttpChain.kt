package com.zalmerel.hiroyuki2.radiko.worker

import android.content.Context
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Base64
import androidx.core.app.NotificationCompat
import com.zalmerel.hiroyuki2.radiko.Logger
import com.zalmerel.hiroyuki2.radiko.R
import com.zalmerel.hiroyuki2.radiko.Util
import com.zalmerel.hiroyuki2.radiko.data.PrgData
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBus
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBusError
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBusObj
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBusPrgStIds
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import io.reactivex.schedulers.Schedulers
import io.realm.Realm
import nl.bravobit.ffmpeg.ExecuteBinaryResponseHandler
import nl.bravobit.ffmpeg.FFmpeg
import nl.bravobit.ffmpeg.FFtask
import okhttp3.Call
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Date
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Downloads one past program (auth, time-free playlist, its AAC segments) on a worker thread and
 * converts it with FFmpeg to the format set in settings. The status steps written to the Realm row
 * are those PrgData.getProgressPercent reads: 1-4, 10 downloading, 30 converting, 100 done, -10 failed or
 * cancelled. Every step posts bus 3; the end removes the chain from MainService.httpChains.
 */
class HttpChain(private val service: MainService, private val prgData: PrgData) {

    private val prgId = prgData.readUniqueId()
    private val stationId = prgData.readStationId()
    private val ntfId = PrgData.hashLong(prgId)
    private val ntfOperator = NotificationOperator(service)
    private val handler = Handler(Looper.getMainLooper())
    @Volatile private var cancelled = false
    @Volatile private var call: Call? = null
    @Volatile private var task: FFtask? = null
    @Volatile private var convertPercent = 0f
    @Volatile private var convertError: String? = null
    private var tmpFile: File? = null
    private var outFile: File? = null
    private var storageErrorRes = -1
    private lateinit var realm: Realm

    fun start() {
        Schedulers.io().scheduleDirect { run() }
    }

    /** Stops the request or the conversion; the worker thread then removes the partial files and reports. */
    fun cancel() {
        Logger.log(TAG, "cancel", prgId)
        cancelled = true
        call?.cancel()
        task?.killRunningProcess()
    }

    private fun run() {
        realm = Realm.getDefaultInstance()
        try {
            val pref = service.getSharedPreferences("radiko_conf", Context.MODE_PRIVATE)
            val format = pref.getInt("file_output_format", 0).let { if (isValidFormat(it)) it else 0 }
            val out = File(outputDir(pref.getBoolean("file_output_to_external", false)),
                    stationId + "_" + prgData.readStartTime() + "." + EXTENSIONS[format])

            val (token, _) = authorize(this::execute) { update(it, 0f, "認証中") }
            val auth = Headers.of("X-Radiko-AuthToken", token)
            update(3, 0f, "プレイリスト取得中")
            val master = Util.RADIKO_URL + "/v2/api/ts/playlist.m3u8?station_id=" + stationId +
                    "&l=15&ft=" + prgData.readStartTime() + "&to=" + prgData.readEndTime()
            val chunkList = readPlaylist(master, auth).firstOrNull()
                    ?: throw HttpChainException(1, TAG, "empty playlist")
            update(4, 0f, "チャンクリスト取得中")
            val segments = readPlaylist(chunkList, auth)
            if (segments.isEmpty()) throw HttpChainException(1, TAG, "empty chunklist")

            update(10, 0f, "ダウンロード中")
            val tmp = File(service.cacheDir, "dl_$prgId.aac")
            tmpFile = tmp
            FileOutputStream(tmp).use { stream ->
                var last = 0
                segments.forEachIndexed { i, url ->
                    execute(url, auth).use { r ->
                        requireSuccess(r)
                        val bytes = r.body()!!.bytes()
                        val skip = id3Length(bytes)
                        stream.write(bytes, skip, bytes.size - skip)
                    }
                    val percent = (i + 1) * 100 / segments.size
                    if (percent != last) {
                        last = percent
                        update(10, percent / 100f, "ダウンロード中")
                    }
                }
            }

            outFile = out
            convert(tmp, out, format)
            tmp.delete()
            update(100, 1f, "ダウンロード完了") {
                it.setCacheKey(out.path)
                it.setFetchDate(Date())
            }
            RxBus.post(2, RxBusObj())
            finish(ntfOperator.buildDownloadResult(prgData))
        } catch (e: Exception) {
            tmpFile?.delete()
            outFile?.delete()
            if (cancelled) {
                update(-10, 0f, "キャンセルしました")
                RxBus.post(5, RxBusPrgStIds(stationId, prgId))
                finish(null)
            } else {
                Logger.recordThrowable(e)
                update(-10, 0f, "ダウンロード失敗")
                RxBus.post(25, RxBusError(1, e))
                finish(if (storageErrorRes != -1) ntfOperator.buildErrorNotification(prgData, storageErrorRes)
                       else ntfOperator.buildDownloadError(prgData))
            }
        } finally {
            realm.close()
        }
    }

    // internal storage, or Music/radiko on external storage (the folder ConfigFragment shows)
    private fun outputDir(external: Boolean): File {
        if (!external) return service.filesDir
        storageErrorRes = Util.getStorageErrorRes()
        if (storageErrorRes != -1) throw HttpChainException(1, TAG, "external storage not writable")
        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "radiko")
        if (!dir.isDirectory && !dir.mkdirs()) {
            storageErrorRes = R.string.error_storage_unknown
            throw HttpChainException(1, TAG, "mkdirs " + dir.path)
        }
        return dir
    }

    private fun execute(url: String, headers: Headers): Response {
        if (cancelled) throw IOException("cancelled")
        val c = Util.getHttpClient().newCall(Request.Builder().url(url).headers(headers).build())
        call = c
        return FirebasePerfOkHttpClient.execute(c)
    }

    /** The URI lines of an m3u8, resolved against its URL. */
    private fun readPlaylist(url: String, headers: Headers): List<String> = execute(url, headers).use { r ->
        requireSuccess(r)
        val base = HttpUrl.parse(url)!!
        r.body()!!.string().lines().map { it.trim() }
                .filter { it.isNotEmpty() && !it.startsWith("#") }
                .mapNotNull { base.resolve(it)?.toString() }
    }

    private fun convert(input: File, output: File, format: Int) {
        update(30, 0f, "変換中")
        val duration = prgData.getDurationSeconds(Locale.JAPAN).coerceAtLeast(1)
        val done = CountDownLatch(1)
        val responseHandler = object : ExecuteBinaryResponseHandler() {
            override fun onProgress(message: String) {
                val m = TIME.find(message) ?: return
                val (h, min, s) = m.destructured
                convertPercent = ((h.toInt() * 3600 + min.toInt() * 60 + s.toFloat()) / duration).coerceIn(0f, 1f)
            }

            override fun onFailure(message: String) {
                convertError = message.takeLast(500)
            }

            override fun onFinish() {
                done.countDown()
            }
        }
        val args = arrayOf("-y", "-i", input.path, "-vn") + CODEC_ARGS[format] + output.path
        val t = FFmpeg.getInstance(service).execute(args, responseHandler)
        task = t
        if (cancelled) t.killRunningProcess()
        // The callbacks arrive on the main thread; this thread waits and writes the progress.
        var last = 0
        while (!done.await(500, TimeUnit.MILLISECONDS)) {
            val percent = (convertPercent * 100).toInt()
            if (percent != last) {
                last = percent
                update(30, convertPercent, "変換中")
            }
        }
        if (cancelled) throw IOException("cancelled")
        convertError?.let { throw HttpChainException(1, TAG, it) }
    }

    /** Writes the status to this chain's copy and to the Realm row, posts bus 3 and the progress notification. */
    private fun update(status: Int, percent: Float, message: String, extra: (PrgData) -> Unit = {}) {
        val write = { p: PrgData ->
            p.setDownloadStatus(status)
            p.setDownloadPercent(percent)
            p.setExtraInfo(message)
            extra(p)
        }
        write(prgData)
        realm.executeTransaction { r -> Util.findProgramById(r, prgId)?.let(write) }
        RxBus.post(3, RxBusPrgStIds(stationId, prgId))
        if (status in 0..30) {
            ntfOperator.postNotification(ntfOperator.buildDownloadProgress(prgData).build(), ntfId)
        }
    }

    // On the main thread: leaves MainService's map (and the foreground with the last chain), then
    // replaces the progress notification with the result, or removes it (cancel).
    private fun finish(ntf: NotificationCompat.Builder?) {
        handler.post {
            service.httpChains.remove(prgId)
            if (service.httpChains.isEmpty) service.onReachEndOfHttpChainTask()
            if (ntf == null) ntfOperator.cancelNotification(ntfId) else ntfOperator.postNotification(ntf.build(), ntfId)
        }
    }

    companion object {
        private val TAG = HttpChain::class.java.simpleName
        private const val AUTH_KEY = "bcd151073c03b352e1ef2fd66c32209da9ca0afa"
        private val TIME = Regex("time=(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)")
        // index = format: 0 AAC, 1 MP3, 2 M4A, 3 WAV, 4 FLAC
        private val EXTENSIONS = arrayOf("aac", "mp3", "m4a", "wav", "flac")
        private val CODEC_ARGS = arrayOf(
                arrayOf("-acodec", "copy"),
                arrayOf("-acodec", "libmp3lame", "-b:a", "128k"),
                arrayOf("-acodec", "copy", "-bsf:a", "aac_adtstoasc"),
                emptyArray(),
                arrayOf("-acodec", "flac"))

        fun isValidFormat(format: Int) = format in 0..4

        fun toViewId(format: Int) = when (format) {
            1 -> R.id.cb_mp3
            2 -> R.id.cb_m4a
            3 -> R.id.cb_wav
            4 -> R.id.cb_flac
            else -> R.id.cb_aac
        }

        fun toFormat(viewId: Int) = when (viewId) {
            R.id.cb_mp3 -> 1
            R.id.cb_m4a -> 2
            R.id.cb_wav -> 3
            R.id.cb_flac -> 4
            else -> 0
        }

        /**
         * radiko's auth1 and auth2 (blocking). Returns the auth token and the area ("JP13"); step
         * gets 1 and 2 before each request. A refused auth (outside Japan) throws
         * HttpChainException with code 0.
         */
        fun authorize(execute: (String, Headers) -> Response = { url, headers -> Util.executeRequest(url, headers, null) },
                      step: (Int) -> Unit = {}): Pair<String, String> {
            step(1)
            val (token, partialKey) = execute(Util.RADIKO_URL + "/v2/api/auth1", Headers.of(
                    "X-Radiko-App", "pc_html5", "X-Radiko-App-Version", "0.0.1",
                    "X-Radiko-User", "dummy_user", "X-Radiko-Device", "pc")).use { r ->
                requireSuccess(r)
                val token = r.header("X-Radiko-AuthToken")
                val offset = r.header("X-Radiko-KeyOffset")?.toIntOrNull()
                val length = r.header("X-Radiko-KeyLength")?.toIntOrNull()
                if (token == null || offset == null || length == null) throw HttpChainException(1, TAG, "auth1")
                val key = AUTH_KEY.substring(offset, offset + length).toByteArray()
                token to Base64.encodeToString(key, Base64.NO_WRAP)
            }
            step(2)
            val area = execute(Util.RADIKO_URL + "/v2/api/auth2", Headers.of(
                    "X-Radiko-AuthToken", token, "X-Radiko-PartialKey", partialKey,
                    "X-Radiko-User", "dummy_user", "X-Radiko-Device", "pc")).use { r ->
                requireSuccess(r)
                r.body()!!.string().substringBefore(',').trim()
            }
            return token to area
        }

        private fun requireSuccess(r: Response) {
            if (!r.isSuccessful) throw HttpChainException(0, TAG, r.code().toString() + " " + r.message())
        }

        /** Length of the ID3v2 tag that starts a radiko segment, 0 without one. */
        private fun id3Length(b: ByteArray): Int {
            if (b.size < 10 || b[0] != 'I'.code.toByte() || b[1] != 'D'.code.toByte() || b[2] != '3'.code.toByte()) return 0
            val size = (b[6].toInt() and 0x7f shl 21) or (b[7].toInt() and 0x7f shl 14) or
                    (b[8].toInt() and 0x7f shl 7) or (b[9].toInt() and 0x7f)
            val footer = if ((b[5].toInt() and 0x10) != 0) 10 else 0
            return minOf(b.size, 10 + size + footer)
        }
    }
}
