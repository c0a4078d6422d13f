package com.zalmerel.hiroyuki2.radiko.worker

import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.MediaSourceEventListener
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.TransferListener

/**
 * The player listener of MainService; also the transfer and media-source listener of its data
 * sources, which need no handling.
 */
@Suppress("OVERRIDE_DEPRECATION")
class ExoPlayerEventWrapper(private val listener: IExoPlayerEventWrapper) :
    Player.EventListener, TransferListener, MediaSourceEventListener {

    interface IExoPlayerEventWrapper {
        fun onLoadingChanged(isLoading: Boolean)
        fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int)
        fun onPlayerError(error: ExoPlaybackException?)
        /** Called when a seek has been processed (MainService then saves the position). */
        fun onSeekProcessed()
    }

    override fun onLoadingChanged(isLoading: Boolean) = listener.onLoadingChanged(isLoading)

    /** The player it listens to, set by MainService once it is made. */
    lateinit var player: Player

    /**
     * ExoPlayer hands on a change made during a listener call (MainService's terminatePlayer) only
     * after that call, with the values of its moment; MainService takes the changes as they
     * happen, so one that the player has left since is not handed on.
     */
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        if (playWhenReady == player.playWhenReady && playbackState == player.playbackState)
            listener.onPlayerStateChanged(playWhenReady, playbackState)
    }

    override fun onPlayerError(error: ExoPlaybackException) = listener.onPlayerError(error)

    override fun onSeekProcessed() = listener.onSeekProcessed()

    override fun onTransferInitializing(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}

    override fun onTransferStart(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}

    override fun onBytesTransferred(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean, bytesTransferred: Int) {}

    override fun onTransferEnd(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}
}
