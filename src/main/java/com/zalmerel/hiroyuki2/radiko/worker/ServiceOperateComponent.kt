/*
 * Builds the media pieces MainService uses for playback and stores playback progress.
 * createExoPlayer makes a player that handles audio focus itself. Both HLS builders share one
 * path: an HTTP data source factory that sends the WebView user agent and the caller's headers,
 * then an HLS source that retries failed loads using the shared policy and reports events to
 * service.eventWrapper. The Realm helper saves a position in a background transaction and posts an
 * RxBus event only after the write commits.
 */
package com.zalmerel.hiroyuki2.radiko.worker

import android.net.Uri
import android.os.Handler
import android.webkit.WebView
import com.zalmerel.hiroyuki2.radiko.Logger
import com.zalmerel.hiroyuki2.radiko.Util
import com.zalmerel.hiroyuki2.radiko.data.PrgData
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBus
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBusTime
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy
import io.realm.Realm
import io.realm.RealmAsyncTask
import okhttp3.Headers
import java.io.IOException
import java.util.concurrent.TimeUnit

class ServiceOperateComponent(private val service: MainService) : Realm.Transaction.OnError {
    private val TAG = javaClass.simpleName
    /**
     * One instance is shared by every HLS source built here, so all loads retry and wait the same
     * way.
     */
    private val policy = object : LoadErrorHandlingPolicy {
        // リトライ回数
        override fun getMinimumLoadableRetryCount(dataType: Int): Int {
            return 3
        }

        // Returns 0 for every data type, error and load time.
        override fun getBlacklistDurationMsFor(dataType: Int, loadDurationMs: Long, exception: IOException, errorCount: Int): Long {
            return 0
        }

        override fun getRetryDelayMsFor(dataType: Int, loadDurationMs: Long, exception: IOException, errorCount: Int): Long {
            return 3000
        }
    }

    // playBackのuniqueIdに対応する番組データ
    val prgData: PrgData?
        get() {
            // Queries Realm again on each read and gives null when playBack's programId matches no
            // program.
            return Util.findProgramById(service.realm, service.playBack.programId())
        }

    // プレイヤー作成
    fun createExoPlayer(): SimpleExoPlayer {
        Logger.log(TAG, "createExoPlayer")

        val trackSelectionFactory = AdaptiveTrackSelection.Factory()
        val selector = DefaultTrackSelector(trackSelectionFactory)

        val player = SimpleExoPlayer.Builder(service).setTrackSelector(selector).build()

        // オーディオ属性を設定し、オーディオフォーカスを扱う
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.CONTENT_TYPE_MOVIE)
            .build()

        // Passing true makes the player request and give up audio focus on its own.
        player.setAudioAttributes(audioAttributes, true)
        return player
    }

    // プレイヤー解放
    fun terminatePlayer() {
        Logger.log(TAG, "terminatePlayer")

        // Only stops playback by clearing playWhenReady; the player is kept, and nothing happens
        // when service.player is null.
        service.player?.playWhenReady = false
    }

    // Realmトランザクションのエラーを記録
    override fun onError(t: Throwable) {
        Logger.recordThrowable(t)
    }

    // ライブ再生用のメディアソース作成
    fun createHlsMediaSourceForLive(url: String, headers: Headers): HlsMediaSource {
        Logger.log(TAG, "createHlsMediaSourceForLive")
        val dataFactory: DefaultHttpDataSourceFactory = createDefaultHttpDataSourceFactory()
        setUpRequestProperties(dataFactory, headers)

        // The live path builds exactly the same source as createHlsMediaSource.
        return createHlsMediaSourceInner(dataFactory, url)
    }


    // メディアソース作成
    fun createHlsMediaSource(url: String, headers: Headers): HlsMediaSource {
        Logger.log(TAG, "createHlsMediaSource")
        val dataFactory = createDefaultHttpDataSourceFactory()
        setUpRequestProperties(dataFactory, headers)
        return createHlsMediaSourceInner(dataFactory, url)
    }

    private fun createDefaultHttpDataSourceFactory(): DefaultHttpDataSourceFactory {
        Logger.log(TAG, "createDefaultHttpDataSourceFactory")

        // WebViewのUserAgentを使用
        val webView = WebView(service)
        val userAgent = webView.settings.userAgentString
        webView.destroy()

        // DataSource.Fcatoryの生成（接続・読み込みタイムアウト3000ms、プロトコルをまたぐリダイレクトを許可）
        return DefaultHttpDataSourceFactory(userAgent,
            service.eventWrapper,
            3000,
            3000, true)
    }

    private fun setUpRequestProperties(dataFactory: DefaultHttpDataSourceFactory, headers: Headers): HttpDataSource.RequestProperties? {
        Logger.log(TAG, "setUpRequestProperties")

        // DefaultHttpDataSourceFactoryoにヘッダー情報を付与
        val defaultRequestProperties = dataFactory.defaultRequestProperties
        // If the factory has no property map, no headers are attached and null is returned.
        defaultRequestProperties?.let {
            val extraHeaders: MutableMap<String, String> = HashMap()
            for (i in 0 until headers.size()) {
                val key = headers.name(i)
                val value = headers.value(i)
                // Header names go into a HashMap, so a repeated name keeps only its last value,
                // e.g. "A: 1" then "A: 2" sends only "A: 2".
                extraHeaders[key] = value
            }
            defaultRequestProperties.set(extraHeaders)
        }
        return defaultRequestProperties
    }

    private fun createHlsMediaSourceInner(dataFactory: DefaultHttpDataSourceFactory, url: String): HlsMediaSource {
        Logger.log(TAG, "createHlsMediaSourceInner")

        // Create a HlsMediaSource pointing to a playlist uri
        val mediaSource = HlsMediaSource.Factory(dataFactory).setLoadErrorHandlingPolicy(policy)
        val uri = Uri.parse(url)
        val hlsMediaSource = mediaSource.createMediaSource(uri)

        // EventListener設定
        hlsMediaSource.addEventListener(Handler(), service.eventWrapper)
        return hlsMediaSource
    }

    //xxxxxxxxxxxxxxxxxxx  Realm関係 xxxxxxxxxxxxxxxxxxxx

    // 再生ポジションをRealmに保存し、更新をRxBusで通知
    fun writeRealmAndKickRxBusAsProgress(time: Long, uniqueId: Long): RealmAsyncTask {
        Logger.log(TAG, "writeRealmAndKickRxBusAsProgress")
        // The returned task can cancel the write; the three callbacks are anonymous, so this
        // class's own onError is not used here.
        return service.realm.executeTransactionAsync(object : Realm.Transaction {
            override fun execute(realm: Realm) {
                // If no program has this id, !! throws inside the transaction, Realm drops the
                // write, and only the onError below runs.
                val prgData = Util.findProgramById(realm, uniqueId)!!
                // Intの範囲に注意。
                prgData.setOrder(TimeUnit.MILLISECONDS.toSeconds(time).toInt())
            }
        }, object : Realm.Transaction.OnSuccess {
            override fun onSuccess() {
                // Runs only after the commit, so listeners that read Realm see the new position.
                RxBus.post(10, RxBusTime(time, uniqueId))
            }
        }, object : Realm.Transaction.OnError {
            override fun onError(e: Throwable) {
                Logger.recordThrowable(e)
            }
        })!!
    }
}
