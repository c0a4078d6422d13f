/*
 * Runs an Android service that plays stored programs and live streams through a single ExoPlayer,
 * driven by integer-coded RxBus messages and notification intents. A play request goes through
 * PlayerKicker, which builds a media source asynchronously and hands it to play(). ExoPlayer state
 * changes then come back through ExoPlayerEventWrapper into onPlayerStateChanged, which updates
 * PlayBack, the media notification and the foreground state, and runs a one-second loop that saves
 * the position into Realm. The playing flag, the pending playerKicker and the httpChains download
 * map are shared across handlers and gate what each one does. Stopping goes through shutdown(),
 * which cancels downloads and timers in a transaction before stopSelf, and onDestroy defers
 * super.onDestroy until its own Realm cleanup finishes.
 */
package com.zalmerel.hiroyuki2.radiko.worker

import android.app.Service
import android.content.Intent
import android.content.SharedPreferences
import android.os.Handler
import android.os.IBinder
import androidx.collection.SimpleArrayMap
import androidx.core.app.NotificationCompat
import com.zalmerel.hiroyuki2.radiko.Logger
import com.zalmerel.hiroyuki2.radiko.R
import com.zalmerel.hiroyuki2.radiko.Util
import com.zalmerel.hiroyuki2.radiko.data.OnTimerData
import com.zalmerel.hiroyuki2.radiko.data.PlayBack
import com.zalmerel.hiroyuki2.radiko.data.PrgData
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBus
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBusErrOnLive
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBusError
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBusKey
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBusObj
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBusPlayerTimeUp
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBusPrgIdAndPlayMode
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBusSeekBar
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBusSortMode
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBusStationId
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBusTime
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSource
import io.reactivex.functions.Consumer
import io.realm.Realm
import io.realm.RealmResults
import nl.bravobit.ffmpeg.FFmpeg
import okhttp3.Cache
import okhttp3.Headers
import java.util.Locale
import java.util.concurrent.TimeUnit

class MainService : Service(), BecomeNoisyReceiver.OnBecomeNoisyListener,
    ExoPlayerEventWrapper.IExoPlayerEventWrapper {

    companion object {
        /**
         * Prefix for every Logger call in this service.
         */
        private val logTag = "MANUAL_TAG: " + MainService::class.java.simpleName
    }

    /**
     * Opened in onCreate as the private "radiko_conf" file and read for the noisy-listener switch,
     * the ffmpeg mode and the sleep timer minutes.
     */
    lateinit var pref: SharedPreferences
    lateinit var realm: Realm
    lateinit var cache: Cache
    lateinit var playBack: PlayBack

    // 自作classや変数
    lateinit var serviceUtil: ServiceOperateComponent
    /**
     * Builds and posts the media notifications and moves the service in and out of the foreground.
     */
    private lateinit var ntfOperator: NotificationOperator
    lateinit var eventWrapper: ExoPlayerEventWrapper
    private lateinit var chainWrapper: HttpChainWrapper
    private lateinit var noisyReceiver: BecomeNoisyReceiver
    private lateinit var playTimer: PlayTimer
    private lateinit var onTimer: OnTimer

    // player bundle
    lateinit var player: SimpleExoPlayer
        private set
    /**
     * play() sets this flag; a player error, the last program's end and a track change while
     * paused clear it. While it is false, the FAB, seek and prev handlers treat nothing as loaded.
     */
    private var playing: Boolean = false
    /**
     * Non-null only while a PlayerKicker is preparing a source; the play, next and track-end paths
     * return early while it is set, and both of its callbacks reset it to null.
     */
    private var playerKicker: PlayerKicker? = null
    /**
     * Active downloads keyed by program id; shutdown() uses each key to look up the program, and
     * an empty map is one condition for leaving the foreground.
     */
    val httpChains = SimpleArrayMap<Long, HttpChain>()
    /**
     * Holds the playlist used when playBack.state() is 4; onSubscribeClickPlay fills it with the
     * single program matching the requested prgId.
     */
    private var playList: RealmResults<PrgData>? = null
    /**
     * Kept only while a live playlist request is in flight; both callbacks reset it to null.
     */
    private var liveClient: LiveHttpClient? = null
    /**
     * Created on the thread running onCreate and runs the one-second position loop;
     * removeCallbacksAndMessages(null) cancels that loop on pause, on track end and in onDestroy.
     */
    private val handler = Handler()
    /**
     * Once true, the next pause or player error calls shutdown() instead of leaving the service
     * idle.
     */
    private var stopRequested: Boolean = false
    /**
     * Read from a string resource and used both as the expected intent action and as the key of
     * the request-code extra in onStartCommand.
     */
    private lateinit var intentAction: String


    override fun onCreate() {
        super.onCreate()
        Logger.log(logTag, "onCreate")
        realm = Realm.getDefaultInstance()
        serviceUtil = ServiceOperateComponent(this)
        pref = getSharedPreferences("radiko_conf", MODE_PRIVATE)
        eventWrapper = ExoPlayerEventWrapper(this)
        // OkHttp response cache of 1048576 bytes in the app cache directory.
        cache = Cache(cacheDir, 1048576)
        ntfOperator = NotificationOperator(this)
        playBack = PlayBack(this)
        chainWrapper = HttpChainWrapper(this)
        playTimer = PlayTimer(this, ntfOperator)
        playTimer.reset()
        onTimer = OnTimer(this)
        noisyReceiver = BecomeNoisyReceiver(applicationContext, this)
        intentAction = getString(R.string.intent_name_svc)

        initFfmpeg()
        // serviceUtil must exist before this call; the wrapper gets the player reference only
        // after being added as its listener.
        player = serviceUtil.createExoPlayer()
        player.addListener(eventWrapper)
        eventWrapper.player = player

        //////////////////////////////////////
        //////////// Rx subscribe ////////////
        //////////////////////////////////////

        RxBus.subscribe(0, this, Consumer<Any> { chainWrapper.startDownload(it) })

        // Each subscription below uses this service as its owner, the same object onDestroy passes
        // to RxBus.unsubscribe; the integer is the message code and each handler casts the payload
        // to the type it expects.
        RxBus.subscribe(1, this, Consumer<Any> { chainWrapper.cancelDownload(it) })

        RxBus.subscribe(4, this, Consumer<Any> { onSubscribeClickPlay(it) })

        RxBus.subscribe(9, this, Consumer<Any> { onSubscribeClickFab() })

        RxBus.subscribe(11, this, Consumer<Any> { onSubscribeSortModeChange(it) })

        RxBus.subscribe(12, this, Consumer<Any> { onSubscribeSeekBarSeeked(it) })

        RxBus.subscribe(13, this, Consumer<Any> { onSubscribeFfdBtn() })

        RxBus.subscribe(14, this, Consumer<Any> { onSubscribeRewindBtn() })

        RxBus.subscribe(15, this, Consumer<Any> { onSubscribePrevBtn() })

        RxBus.subscribe(16, this, Consumer<Any> { onSubscribeNextBtn() })

        RxBus.subscribe(18, this, Consumer<Any> { onSubscribeClickLive(it) })

        RxBus.subscribe(21, this, Consumer<Any> { playTimer.start() })

        RxBus.subscribe(24, this, Consumer<Any> { initFfmpeg() })

        RxBus.subscribe(30, this, Consumer<Any> { onSubscribeStopService() })

        RxBus.subscribe(26, this, Consumer<Any> { onSubscribeSpeedChange() })

        // The payload's key is passed to OnTimer so it can refresh its notification.
        RxBus.subscribe(33, this, Consumer<Any> {
            val rxBusKey = it as RxBusKey
            onTimer.updateNotification(rxBusKey.key)
        })

    }

    /** When first component bind to service. */
    override fun onBind(intent: Intent): IBinder? {
        Logger.log(logTag, "onBind")
        return null
    }

    override fun onUnbind(intent: Intent): Boolean {
        Logger.log(logTag, "onUnbind")
        return true // return true(!= false) to receive onRebind
    }

    override fun onRebind(intent: Intent) {
        Logger.log(logTag, "onRebind")
        super.onRebind(intent)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        Logger.log(logTag, "onStartCommand")

        // Intents without the service's own action are ignored, and the service asks to be
        // restarted in the compatibility sticky mode in every case.
        if (intent == null) return Service.START_STICKY_COMPATIBILITY
        val action = intent.action
        if (action != intentAction) return Service.START_STICKY_COMPATIBILITY

        // The request code comes from the notification buttons; a missing extra yields -1, which
        // matches no branch.
        val intentCode = intent.getIntExtra(intentAction, -1)
        when (intentCode) {
            NotificationOperator.REQ_CODE_PLAY // click fab
                , NotificationOperator.REQ_CODE_PAUSE
            -> onSubscribeClickFab()
            NotificationOperator.REQ_CODE_PREV // prev track
            -> swapTrack(true) // true for decrement
            NotificationOperator.REQ_CODE_NEXT // next track
            -> swapTrack(false) // false for increment
            // Dismissing the notification is only forwarded as message 17; the service itself
            // keeps running.
            NotificationOperator.REQ_CODE_DISMISS
            -> RxBus.post(17, RxBusObj())
        }
        return Service.START_STICKY_COMPATIBILITY
    }

    override fun onDestroy() {
        Logger.log(logTag, "onDestroy")
        RxBus.unsubscribe(this)
        // Stops the one-second position loop before the player is released, so it cannot read a
        // released player.
        handler.removeCallbacksAndMessages(null)
        noisyReceiver.unregister()
        player.removeListener(eventWrapper)
        player.release()
        playBack.setPlaying(false)
        playTimer.reset()
        // Cleanup runs in an async transaction: programs left at dlStatus -10, which shutdown()
        // sets for cancelled downloads, are moved to -1, and every row with dlStatus from 0 to 30
        // is deleted.
        Util.ensureRealm(realm)
        realm.executeTransactionAsync(Realm.Transaction { realm ->
            realm.where(PrgData::class.java).equalTo("dlStatus", -10).findAll()
                .filter {
                    // filter is used only for its side effect here; each matching row is updated
                    // and the returned list is discarded.
                    it.setDownloadStatus(-1)
                    return@filter true
                }
            realm.where(PrgData::class.java).between("dlStatus", 0, 30).findAll()
                .deleteAllFromRealm()
        }, Realm.Transaction.OnSuccess { this.destroyInner(null) }, Realm.Transaction.OnError {
            destroyInner(it)
        })
    }

    // finishes onDestroy once the cleanup transaction is done
    private fun destroyInner(throwable: Throwable?) {
        // Runs on both the success and the error path of the cleanup transaction, so the Realm is
        // closed and super.onDestroy is reached either way.
        Logger.log(logTag, "onDestroyInner")
        playBack.setPlaying(false)
        if (throwable != null) {
            Logger.recordThrowable(throwable)
        }
        if (!realm.isClosed) {
            realm.close()
        }
        super.onDestroy()
    }

    /**
     * Pauses only if playback was set to play, then posts message 32 so other components can react
     * to the pause.
     */
    override fun onBecomeNoisy() {
        Logger.log(logTag, "onBecomeNoisy")
        if (player.playWhenReady) {
            player.playWhenReady = false
            RxBus.post(32, RxBusObj())
        }
    }

    /**
     * Called when the download chain reaches its end. If playback is paused and no OnTimer timer
     * is enabled, the service leaves the foreground with stopForeground(false), which keeps the
     * notification on screen.
     */
    fun onReachEndOfHttpChainTask() {
        Logger.log(logTag, "onReachEndOfHttpChainTask")
        if (!player.playWhenReady) {
            if (onTimer.hasEnabledTimer()) {
                // まだタイマーがセットされている時は何もしない
            } else {
                stopForeground(false)
            }
        }
    }

    override fun onLoadingChanged(isLoading: Boolean) {
        Logger.log(logTag, "onExoLoadingChanged", "isLoading", isLoading)
    }

    /**
     * Handles two playback shapes. When playBack.state() is 3, a plain notification with no track
     * buttons is used and no position is saved. Any other state goes through getPlayList, which
     * throws for states other than 1 and 4, builds a notification whose prev and next buttons
     * depend on the track index, runs the position loop while playing and advances to the next
     * track on STATE_ENDED.
     */
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        Logger.log(logTag, "playWhenReady", playWhenReady, "playbackState", playbackState)

        val prgData = serviceUtil.prgData
        // A state change with no current program is treated as a player error.
        if (prgData == null) {
            handleExoError(null)
            return
        }

        if (playBack.state() == 3) {
            when (playbackState) {
                Player.STATE_READY -> {
                    playBack.setPlaying(playWhenReady)
                    // The second argument is true while paused.
                    val ntfBuilder = ntfOperator.buildMediaNotificationBasic(prgData, !playWhenReady)
                    if (playWhenReady) {
                        // Playing needs the foreground service; pausing only shows the
                        // notification, and the service drops foreground status unless downloads
                        // are running or a timer is enabled.
                        ntfOperator.startForegroundService(ntfBuilder, prgData)
                        playBack.set(true, 10)
                        handler.removeCallbacksAndMessages(null)
                    } else {
                        ntfOperator.showNotification(ntfBuilder, prgData)
                        playBack.set(false, 10)
                        handler.removeCallbacksAndMessages(null)
                        if (httpChains.size() == 0) {
                            if (onTimer.hasEnabledTimer()) {
                                // まだタイマーがセットされている時は何もしない
                            } else {
                                stopForeground(false)
                            }
                        }
                        // A stop request that arrived while playing completes here, once the pause
                        // has taken effect.
                        if (stopRequested) shutdown()
                    }
                }
                // While buffering, only the mode becomes 11; the playing flag in PlayBack is left
                // as it was.
                Player.STATE_BUFFERING -> {
                    playBack.changeMode(11)
                }
                Player.STATE_ENDED -> Logger.log("STATE_ENDED")
            }

        } else {
            // non live process
            val playlist = getPlayList()
            // location is -1 when the program is not in the list, so neither the first-track nor
            // the last-track flag is set and both buttons stay enabled.
            val location = Util.indexOfProgram(playlist, prgData.readUniqueId())
            val isFirstTrack = location == 0
            val isLastTrack = location == playlist.size - 1
            // NOTE: indexが0基点なのでこれで合ってる
            val ntfBuilder = ntfOperator.buildMediaNotification(
                prgData, !playWhenReady, !isFirstTrack,
                !isLastTrack
            )
            when (playbackState) {
                Player.STATE_READY -> {
                    playBack.setPlaying(playWhenReady)
                    val builder = ntfOperator.applyLargeIcon(ntfBuilder)
                    // order holds the saved position in seconds; kickPlayer starts playback at
                    // order * 1000 ms.
                    val lastPosition = prgData.order
                    val position = player.currentPosition
                    // A saved position within one second of the program's length restarts it. For
                    // example, with a 3600 s duration and order 3599, the difference is 1, so
                    // seek(0) runs and the rest of this call, including the noisy-receiver update,
                    // is skipped.
                    if (Math.abs(prgData.getDurationSeconds(Locale.JAPAN) - lastPosition) <= 1) {
                        seek(0)
                        return
                    }
                    if (playWhenReady) {
                        ntfOperator.startForegroundService(builder, prgData)
                        playBack.set(true, 10)
                        handler.removeCallbacksAndMessages(null)
                        // The loop is tied to the program that was current when playback started.
                        val postingId = prgData.readUniqueId()
                        // 1秒ごとに再生位置を通知・保存する
                        handler.post(object : Runnable {
                            override fun run() {
                                // The next tick is scheduled before any work, so the loop
                                // continues until it removes itself or the handler is cleared.
                                handler.postDelayed(this, 1000)
                                Util.ensureRealm(realm)
                                // Once PlayBack points at another program, this runnable removes
                                // itself and stops.
                                if (postingId != playBack.programId()) {
                                    handler.removeCallbacks(this)
                                } else {
                                    // Message 10 carries the position in milliseconds; the
                                    // database gets whole seconds, for example 61500 ms is stored
                                    // as 61.
                                    RxBus.post(10, RxBusTime(player.currentPosition, postingId))
                                    val positionSec =
                                        TimeUnit.MILLISECONDS.toSeconds(player.currentPosition).toInt()
                                    realm.executeTransaction(Realm.Transaction { realm ->
                                        val prgData1 = realm.where(PrgData::class.java).equalTo("prgId", playBack.programId())
                                            .findFirst()
                                        val prgData2 = realm.where(PrgData::class.java).equalTo("prgId", postingId)
                                            .findFirst()
                                        // If either lookup finds no row, nothing is written for
                                        // this tick.
                                        if (prgData2 == null || prgData1 == null) return@Transaction
                                        // In this branch postingId equals playBack.programId(), so both
                                        // queries look up the same prgId and get the same
                                        // position.
                                        prgData2.order = positionSec
                                        prgData1.order = positionSec
                                    })
                                }
                            }
                        })
                    } else {
                        // Pausing stops the loop and saves the exact current position through
                        // serviceUtil, which also posts the progress.
                        handler.removeCallbacksAndMessages(null)
                        ntfOperator.showNotification(builder, prgData)
                        serviceUtil.writeRealmAndKickRxBusAsProgress(position, prgData.readUniqueId())
                        playBack.set(false, 10)
                        if (httpChains.size() == 0) {
                            if (onTimer.hasEnabledTimer()) {
                                // まだタイマーがセットされている時は何もしない
                            } else {
                                stopForeground(false)
                            }
                        }
                    }
                }
                Player.STATE_BUFFERING -> {
                    playBack.changeMode(11)
                }
                Player.STATE_ENDED -> {
                    handler.removeCallbacksAndMessages(null)
                    // The player is stopped before the next step, so the next track or the restart
                    // starts from a clean player.
                    serviceUtil.terminatePlayer()

                    // Finds the program PlayBack considers current in the playlist with a linear
                    // scan; -1 means it is not in the list.
                    var index = -1
                    for (i in 0 until playlist.size) {
                        val obj = playlist[i]!!
                        if (obj.readUniqueId() == playBack.programId()) {
                            index = i
                            break
                        }
                    }
                    if (index == -1) {
                        handleExoError(null)
                    } else if (index >= playlist.size - 1) {
                        // last contents
                        if (playWhenReady) {
                            // On the last track, a player still set to play restarts from position
                            // 0; otherwise playback is wound down as finished.
                            seek(0)
                        } else {
                            handleLastTrackEnd(prgData, ntfBuilder)
                        }
                    } else {
                        // not last contents
                        val nextData = playlist[index + 1]
                        // A source already being prepared is not replaced; this also skips the
                        // noisy-receiver update below.
                        if (playerKicker != null) return // playerKickerを上書きにしないように
                        kickPlayer(nextData!!)
                    }

                }
            }

        }
        // The receiver is registered only while playback is set to play and unregistered on pause,
        // unless the user turned the listener off; the setting defaults to on.
        if (pref.getBoolean("enable_noisy_listener", true)) {
            if (playWhenReady) noisyReceiver.register() else noisyReceiver.unregister()
        }
    }

    /**
     * Stops the player, clears the playing flag, sets PlayBack to not playing with mode 12, posts
     * error 7 with the ExoPlayer cause, which may be null, and removes the download notification.
     * A pending stop request is completed.
     */
    private fun handleExoError(sourceErr: ExoPlaybackException?) {
        Logger.log(logTag, "onExoErrorHandleAsset", sourceErr)
        serviceUtil.terminatePlayer()
        playing = false
        playBack.set(false, 12)
        RxBus.post(25, RxBusError(7, sourceErr))
        ntfOperator.cancelNotification(NotificationOperator.DOWNLOAD_NOTIFY_ID)
        if (stopRequested) shutdown()
    }

    override fun onPlayerError(error: ExoPlaybackException?) {
        Logger.recordThrowable(error!!)
        handleExoError(error)
    }

    /**
     * A seek that completes while nothing is marked as loaded is reported as error 2 and not
     * saved.
     */
    override fun onSeekProcessed() {
        Logger.log(logTag, "onExoSeekProcessed")
        if (!playing) {
            RxBus.post(25, RxBusError(2))
            return
        }
        // The progress saved is taken from playBack.programId(). If that program is missing, error 2 is
        // sent.
        val prgId = playBack.programId()
        val prgData = Util.findProgramById(realm, prgId)
        if (prgData == null) {
            RxBus.post(25, RxBusError(2))
        } else {
            // The progress is written for the id held by PlayBack, using the player position in
            // milliseconds.
            serviceUtil.writeRealmAndKickRxBusAsProgress(player.currentPosition, prgId)
        }
    }

    /**
     * Used when the last playlist entry ends while paused: playback is marked stopped, a paused
     * notification is shown, the final position is saved, and the foreground is dropped when no
     * downloads run and no timer is enabled.
     */
    private fun handleLastTrackEnd(prgData: PrgData, builder: NotificationCompat.Builder) {
        Logger.log(logTag, "onReachEndOfLastTrack")
        playing = false
        ntfOperator.showNotification(builder, prgData)
        playBack.set(false, 10)
        if (httpChains.isEmpty) {
            if (onTimer.hasEnabledTimer()) {
                // まだタイマーがセットされている時は何もしない
            } else {
                stopForeground(false)
            }
        }
        serviceUtil.writeRealmAndKickRxBusAsProgress(player.currentPosition, prgData.readUniqueId())
    }

    /**
     * startPointMs of -1 means start wherever the source begins; any other value is a position in
     * milliseconds.
     */
    private fun play(mediaSource: MediaSource, startPointMs: Long) {
        // seekToをする必要がないときはstartPointMsに -1 を指定
        Logger.log(logTag, "play")
        playing = true
        // The previous source is stopped before the new one is prepared.
        serviceUtil.terminatePlayer()
        if (startPointMs != -1L) {
            // The seek is issued before prepare, and prepare is called with resetPosition false
            // and resetState true, so the requested position is kept while old state is cleared.
            player.seekTo(startPointMs)
            player.prepare(mediaSource, false, true)
        } else {
            player.prepare(mediaSource)
        }
        player.playWhenReady = true
    }

    /**
     * Looks up the requested program (error 3 if it is missing), records the play state in
     * PlayBack for modes 1, 3 and 4, then starts the asynchronous load. Other modes skip the
     * PlayBack update but still load the program.
     */
    private fun onSubscribeClickPlay(obj: Any) {
        Logger.log(logTag, "onSubscribedClickPlay")
        obj as RxBusPrgIdAndPlayMode

        val prgId = obj.prgId
        val playbackMode = obj.playMode

        val programData = Util.findProgramById(realm, prgId)
        if (programData == null) {
            RxBus.post(25, RxBusError(3))
            return
        }

        // While a source is being prepared, a new play request is dropped.
        if (playerKicker != null) return // playerKickerを上書きにしないように

        serviceUtil.terminatePlayer()
        Util.ensureRealm(realm)

        val stationId = programData.readStationId()
        when (playbackMode) {
            1 -> {
                playBack.setPlayState(playbackMode, 11, prgId)
            }
            3 -> {
                playBack.setPlayState(playbackMode, 11, stationId, prgId)
            }
            4 -> {
                // In mode 4 the playlist is the single program with this prgId, so next and prev
                // have no other track to move to.
                playList = realm.where(PrgData::class.java).equalTo("prgId", prgId).findAll()
                playBack.setPlayState(playbackMode, 11, prgId)
            }
        }
        kickPlayer(programData)
    }

    private fun onSubscribeClickFab() {
        Logger.log(logTag, "onSubscribeClickFab")
        // With nothing loaded, the FAB replays the id from playBack.programId() in the mode from
        // playBack.state().
        if (!playing) {
            //最後の再生モード
            val lastPlayedPrgId = playBack.programId()
            val playBackRxBus = RxBusPrgIdAndPlayMode(lastPlayedPrgId)
            playBackRxBus.playMode = playBack.state()
            onSubscribeClickPlay(playBackRxBus)
        } else {
            // When something is loaded, the FAB only toggles playWhenReady; onPlayerStateChanged
            // then handles the notification and foreground changes.
            player.playWhenReady = !player.playWhenReady // playWhenReadyを反転させる
        }
    }

    private fun onSubscribeSortModeChange(obj: Any) {
        Logger.log(logTag, "onSubscribeSortModeChange", obj)
        val mode = playBack.state()
        val submode = playBack.mode()
        obj as RxBusSortMode
        val sortMode = obj.getSortMode()
        // The new sort order is queried first. When playBack.state() is 1 and the mode is 10 or
        // 11, the current program must be present in the re-sorted list, or error 8 is posted and
        // the change is not forwarded.
        val list = Util.queryCompletedPrograms(realm, playBack.resolveSortMode(sortMode))
        // check the type of kicking -> if not good, abort operating
        if (mode == 1
                && (submode == 10 || submode == 11)
            ) {
            val prgData = serviceUtil.prgData
            if (prgData == null) {
                RxBus.post(25, RxBusError(8))
                return
            }
            val index = Util.indexOfProgram(list, prgData.readUniqueId())
            if (index == -1) { // 見つからなかったらreturn
                RxBus.post(25, RxBusError(8))
                return
            }
        }
        // A sort change that passes the check is re-posted as message 31.
        RxBus.post(31, RxBusSortMode(sortMode))
    }

    private fun onSubscribeSeekBarSeeked(rxBusSeekBar: Any) {
        Logger.log(logTag, "onSubscribeSeekBarSeeked", rxBusSeekBar)
        rxBusSeekBar as RxBusSeekBar
        seek(rxBusSeekBar.progress)
    }

    /**
     * Takes a position in seconds. Seeking is refused with error 2 when playBack.state() is 3, and
     * with error 6 when the current program is not found.
     */
    private fun seek(seekPointSec: Int) {
        Logger.log(logTag, "seek", seekPointSec)
        if (playBack.state() == 3) {
            // LIVEの時は終了
            RxBus.post(25, RxBusError(2))
            return
        }

        val prgId = playBack.programId()
        val prgData = Util.findProgramById(realm, prgId)
        if (prgData == null) {
            RxBus.post(25, RxBusError(6))
            return
        }
        // With nothing loaded, the position is only saved into order and posted as message 10. For
        // example, 90 s is posted as 90000 ms.
        if (!playing) {
            // write only
            realm.executeTransactionAsync(Realm.Transaction { r -> Util.findProgramById(r, prgId)?.order = seekPointSec },
                Realm.Transaction.OnSuccess {
                    RxBus.post(10, RxBusTime(seekPointSec * 1000L, prgData.readUniqueId()))
                },
                Realm.Transaction.OnError { throwable ->
                    Logger.recordThrowable(
                        throwable
                    )
                }
            )
        } else {
            // With a source loaded, the player seeks directly, and onSeekProcessed saves the
            // result.
            player.seekTo((seekPointSec * 1000).toLong())
        }
    }

    private fun onSubscribeRewindBtn() {
        Logger.log(logTag, "onSubscribeRewindBtn")
        seekByButton(true)
    }

    private fun onSubscribeFfdBtn() {
        Logger.log(logTag, "onSubscribeFfdBtn")
        seekByButton(false)
    }

    private fun onSubscribePrevBtn() {
        Logger.log(logTag, "onSubscribePrevBtn")
        // With nothing loaded, the button restarts the program if the player position is past one
        // second and otherwise moves to the previous track.
        if (!playing) {
            if (player.currentPosition > 1000) {
                seek(0)
            } else {
                swapTrack(true)
            }
            return
        }

        val prgId = playBack.programId()
        if (prgId == -1L) {
            RxBus.post(25, RxBusError(6))
            return
        }
        val prgData = Util.findProgramById(realm, prgId)
        if (prgData == null) {
            RxBus.post(25, RxBusError(6))
            Logger.recordThrowable(Throwable("prgData見つからず prgId:" + prgId))
            return
        }

        val mode = playBack.state()
        // While playing, a saved position above 1000 or a playBack state of 3 or 4 only resets the
        // stored position to 0.
        if (prgData.order > 1000 || mode == 3 || mode == 4) {
            // over 1000, or mode 3 / 4, then reset seek
            resetProgramPosition(prgData)
            return
        }

        // In state 1 the first track of the completed-program list is reset to 0; any later track
        // moves to the previous one. Other states are not expected here and throw.
        when (mode) {
            1 -> {
                val sortMode = playBack.getSortMode()
                val playList = Util.queryCompletedPrograms(realm, sortMode)

                val index = Util.indexOfProgram(playList, prgId)
                if (index == -1) {
                    RxBus.post(25, RxBusError(6))
                    return
                }
                if (index == 0) resetProgramPosition(prgData) else swapTrack(true)
            }
            else -> {
                throw IllegalArgumentException("$logTag : mode is wrong : $mode")
            }
        }
    }

    /**
     * Writes order = 0 for the program asynchronously and, on success, posts message 10 with 0 ms;
     * it does not move the player itself.
     */
    private fun resetProgramPosition(prgData: PrgData) {
        Logger.log(logTag, "innerOnSubscribePrevBtn")
        Util.ensureRealm(realm)
        val prgId = prgData.readUniqueId()
        realm.executeTransactionAsync(Realm.Transaction { r -> Util.findProgramById(r, prgId)?.order = 0 },
            Realm.Transaction.OnSuccess {
                RxBus.post(10, RxBusTime(0, prgId))
            },
            Realm.Transaction.OnError { throwable -> Logger.recordThrowable(throwable) })
    }

    private fun onSubscribeNextBtn() {
        Logger.log(logTag, "onSubscribeNextBtn")
        swapTrack(false)
    }

    // 1つ前の場合toPrevious=true
    private fun swapTrack(toPrevious: Boolean) {
        // Moves one step through the playlist, refusing with error 5 when playBack.state() is 3 or
        // 4, when no program id is set, or when the current program is not in the list.
        Logger.log(logTag, "swapTrack", toPrevious)
        val mode = playBack.state()
        if (mode == 3 || mode == 4 || playBack.programId() == -1L) {
            RxBus.post(25, RxBusError(5))
            return
        }

        val list = getPlayList()
        val index = Util.indexOfProgram(list, playBack.programId())

        if (index == -1) {
            RxBus.post(25, RxBusError(5))
            return
        }

        // Going back from index 0 gives -1, which returns silently; stepping past the end, for
        // example from index 4 in a 5-item list to 5, posts error 5.
        val newIndex = if (toPrevious) index - 1 else index + 1
        if (newIndex == -1) return
        if (newIndex < 0 || newIndex >= list.size) {
            RxBus.post(25, RxBusError(5))
            return
        }
        val prgData = list[newIndex]
        if (prgData == null) {
            RxBus.post(25, RxBusError(5))
            return
        }

        // The current playWhenReady decides whether the new track starts playing or is only
        // selected.
        val playWhenReady = player.playWhenReady
        val isFirstTrackNext = newIndex == 0
        val isLastTrackNext = newIndex == list.size - 1
        Util.ensureRealm(realm)
        // While paused, the new track is selected without loading: the player is stopped, playing
        // is cleared, PlayBack points at the new id with mode 10, and a paused notification with
        // the matching prev and next buttons is shown.
        if (!playWhenReady) {
            serviceUtil.terminatePlayer()
            playing = false
            playBack.set(prgData.readUniqueId(), 10)
            val ntfBuilder = ntfOperator.buildMediaNotification(
                prgData, true, !isFirstTrackNext,
                !isLastTrackNext
            )
            val builder = ntfOperator.applyLargeIcon(ntfBuilder)
            ntfOperator.showNotification(builder, prgData)
        } else {
            // While playing, the track change is dropped if a source is already being prepared.
            if (playerKicker != null) return // playerKickerを上書きにしないように
            serviceUtil.terminatePlayer()
            kickPlayer(prgData)
        }
    }

    /**
     * Starts asynchronous source preparation for the program. On success it plays from the saved
     * position and sets PlayBack to the program with mode 11; on failure it sets mode 12 and posts
     * error 9. Both paths free playerKicker for the next request.
     */
    private fun kickPlayer(prgData: PrgData) {
        Logger.log(logTag, "kickPlayerKicker", prgData)
        playerKicker = PlayerKicker(this,
            object : PlayerKicker.IPlayerKicker {
                override fun onSourceReady(mediaSource: MediaSource, prgData: PrgData) {
                    // order is in seconds, so for example 125 becomes a start point of 125000 ms.
                    play(mediaSource, (prgData.order * 1000).toLong())
                    playBack.set(prgData.readUniqueId(), 11)
                    playerKicker = null
                }

                override fun onError(throwable: Exception) {
                    Logger.recordThrowable(throwable)
                    playBack.changeMode(12)
                    RxBus.post(25, RxBusError(9, throwable))
                    playerKicker = null
                }
            })
        playerKicker!!.startPlayback(prgData)
    }

    private fun seekByButton(isRewind: Boolean) {
        Logger.log(logTag, "seekOnBtnClick", isRewind)
        // The buttons do nothing while nothing is loaded.
        if (!playing) return

        // The player position moves by 15 s and is clamped to the range 0 to player.duration, then
        // truncated to seconds. For example, 10000 rewinds to -5000, which clamps to 0, and 61500
        // fast-forwards to 76500, which becomes 76.
        val seekStepMs = 15000
        val curPos = player.currentPosition
        var seekingPos = if (isRewind) curPos - seekStepMs else curPos + seekStepMs

        val endOfMs = player.duration
        if (seekingPos > endOfMs) seekingPos = endOfMs
        seekingPos = if (seekingPos < 0) 0 else seekingPos
        val seek = TimeUnit.MILLISECONDS.toSeconds(seekingPos).toInt()
        seek(seek)
    }

    ///////////////////////////////////
    ///////// Live Processing /////////
    ///////////////////////////////////

    fun onSubscribeClickLive(obj: Any) {
        // Requests the station's live playlist. If the returned program is already complete,
        // message 20 reports a live error; otherwise the program is stored, PlayBack is updated,
        // and an HLS source built from the URL and headers is played from its own start.
        Logger.log(logTag, "onSubscribeClickLive", obj)

        obj as RxBusStationId
        val stationId = obj.stationId

        val o = object : LiveHttpClient.ILiveHttpClient {
            override fun onPlaylistReady(url: String, headers: Headers, prgData: PrgData) {
                if (prgData.isComplete) {
                    RxBus.post(20, RxBusErrOnLive())
                } else {
                    val writeUniqueId = prgData.readUniqueId()
                    realm.executeTransactionAsync(
                        Realm.Transaction { realm -> realm.insertOrUpdate(prgData) },
                        Realm.Transaction.OnSuccess {
                            // PlayBack is updated and playback starts only after the program row
                            // has been written.
                            playBack.set(11, prgData.readStationId(), writeUniqueId)
                            val mediaSource =
                                serviceUtil.createHlsMediaSourceForLive(url, headers)
                            play(mediaSource, -1)
                        },
                        Realm.Transaction.OnError { throwable ->
                            Logger.recordThrowable(throwable)
                            RxBus.post(20, RxBusErrOnLive())
                        }
                    )
                }
                // Cleared as soon as the playlist arrives, before the async write finishes.
                liveClient = null
            }

            override fun onError(throwable: Throwable) {
                Logger.recordThrowable(throwable)
                liveClient = null
                RxBus.post(20, RxBusErrOnLive(throwable))
            }
        }
        liveClient = LiveHttpClient(this, o, stationId)
        liveClient!!.requestM3U8(stationId)
    }

    /**
     * Marks the stop as requested, stops the player, and shuts the service down directly instead
     * of waiting for a pause.
     */
    private fun onSubscribeStopService() {
        Logger.log(logTag, "onSubscribeStopService")
        stopRequested = true
        serviceUtil.terminatePlayer()
        shutdown()
    }

    /**
     * In one async transaction, every queued download's program is set to download status -10 and
     * its chain is cancelled, and every enabled OnTimerData is disabled. The notification is then
     * removed and the service stopped whether the transaction succeeds or fails.
     */
    private fun shutdown() {
        Logger.log(logTag, "killMyself")
        stopRequested = true
        realm.executeTransactionAsync(Realm.Transaction { realm ->
            // kill all download if queueing any.
            if (httpChains.size() != 0) {
                for (i in 0 until httpChains.size()) {
                    val key = httpChains.keyAt(i)
                    val prgData = Util.findProgramById(realm, key!!)
                    if (prgData != null) {
                        // This -10 status is what onDestroy later changes to -1.
                        prgData.downloadStatus = -10
                    }
                    httpChains.valueAt(i)!!.cancel()
                }
            }
            // disable all timers
            val list = realm.where(OnTimerData::class.java).equalTo("enabled", true).findAll()
            for (i in list.indices) {
                val timerData = list[i]
                if (timerData == null) continue
                timerData.isEnabled = false
            }
        }, Realm.Transaction.OnSuccess {
            stopForeground(true)
            stopSelf()
        }, Realm.Transaction.OnError { throwable ->
            Logger.recordThrowable(throwable)
            stopForeground(true)
            stopSelf()
        })
    }

    fun onTimerFinish() {
        Logger.log(logTag, "onTimerFinish")
        // timer_min is reset to 0 so the timer does not fire again. The FAB path then pauses
        // playback that was still set to play, and whether it was playing is broadcast.
        val editor = pref.edit()
        editor.putInt("timer_min", 0)
        editor.apply()
        // The value is captured before the FAB call so the message reports the state from before
        // the pause.
        val playWhenReady = player.playWhenReady
        if (player.playWhenReady) onSubscribeClickFab()
        RxBus.post(22, RxBusPlayerTimeUp(playWhenReady))
    }

    /**
     * Applies the speed stored in PlayBack to the player at once, through ExoPlayer playback
     * parameters.
     */
    private fun onSubscribeSpeedChange() {
        Logger.log(logTag, "onSubscribeSpeedChange")
        val speed = playBack.getSpeed()
        player.playbackParameters = PlaybackParameters(speed)
    }

    /**
     * Runs only while the "dl_ffmpeg" preference is 0. It stores mode 2 if the ffmpeg library is
     * supported, or -1 and posts message 23 if not. Once a nonzero mode is stored, later calls
     * from onCreate or message 24 do nothing.
     */
    private fun initFfmpeg() {
        Logger.log(logTag, "initFfmpeg")
        if (pref.getInt("dl_ffmpeg", 0) == 0) {
            val ffmpeg = FFmpeg.getInstance(applicationContext)
            if (ffmpeg.isSupported) {
                Util.setDlFfmpegMode(pref, 2)
            } else {
                Util.setDlFfmpegMode(pref, -1)
                RxBus.post(23, RxBusObj())
            }
        }
    }

    /**
     * Returns the list that next, prev and track-end work on. State 1 queries completed programs
     * in the stored sort order, and state 4 reuses the list built by onSubscribeClickPlay. Any
     * other state throws.
     */
    private fun getPlayList(): RealmResults<PrgData> {
        var playlist: RealmResults<PrgData>? = null
        val mode = playBack.state()
        when (mode) {
            1 -> playlist = Util.queryCompletedPrograms(realm, playBack.getSortMode())
            // This is null until a play request in mode 4 has set it.
            4 -> playlist = this.playList

            else -> throw IllegalArgumentException("playListMode.getMode() returns wrong state")
        }
        return playlist!!
    }

}
