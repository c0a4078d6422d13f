/*
 * Chooses a playback source for a program: a finished local file becomes a progressive ExoPlayer
 * source, and otherwise an HLS playlist URL is fetched and wrapped as an HLS source. Either
 * result, or the error, goes to the IPlayerKicker listener. The HLS path reports later through the
 * client's callbacks.
 */
package com.zalmerel.hiroyuki2.radiko.worker

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.WebView
import androidx.core.content.ContextCompat
import com.zalmerel.hiroyuki2.radiko.Util
import com.zalmerel.hiroyuki2.radiko.data.PrgData
import com.crashlytics.android.Crashlytics
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import java.io.File
import java.util.Locale

class PlayerKicker(private val service: MainService, private val listener: IPlayerKicker) {

  interface IPlayerKicker {
    fun onSourceReady(source: MediaSource, prgData: PrgData)
    fun onError(e: Exception)
  }

  private val eventWrapper = service.eventWrapper

  fun startPlayback(prgData: PrgData) {
    Crashlytics.log("getFileSource")
    val file = getLocalFile(prgData)
    // A partial download, with downloadStatus below 100, falls through to streaming.
    if (file != null && prgData.downloadStatus == 100) {
      listener.onSourceReady(createMp3Source(file), prgData)
    } else {
      object : HlsHttpClient(service, prgData) {
        override fun onM3U8Received(url: String) {
          listener.onSourceReady(service.serviceUtil.createHlsMediaSource(url, headers!!), prgData)
        }

        override fun onM3U8Failed(e: Exception) {
          listener.onError(e)
        }
      }.getM3U8AsFree()
    }
  }

  private fun getLocalFile(data: PrgData?): File? {
    Crashlytics.log("getLocalFile")
    if (data != null && data.filePath != null) {
      val isInternal = Util.isInternalPath(service, data.filePath!!)
      val lacksPermission = ContextCompat.checkSelfPermission(service, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
      // Internal-storage paths skip the permission check. Other paths need WRITE_EXTERNAL_STORAGE,
      // and without it null sends playback to streaming.
      if (isInternal || !lacksPermission) {
        val file = File(data.filePath)
        if (file.exists()) {
          return file
        }
      }
    }
    return null
  }

  private fun createMp3Source(file: File): MediaSource {
    Crashlytics.log("getMp3Source")
    // A WebView is created only to read the default user-agent string, then destroyed at once.
    val webView = WebView(service)
    val settings = webView.settings
    val userAgentStr = settings.userAgentString
    webView.destroy()

    val dataSourceFactory =
        DefaultDataSourceFactory(service, userAgentStr, eventWrapper)
    var source: MediaSource
    val uri = Uri.fromFile(file)

    // Upper-casing with Locale.US makes the check case-insensitive, so "/music/show.aac" becomes
    // "/MUSIC/SHOW.AAC" and matches, as would a directory name containing those letters. Such
    // files get constant-bitrate seeking.
    if (file.path.toUpperCase(Locale.US).contains("AAC")) {
      val extractorsFactory = DefaultExtractorsFactory()
      extractorsFactory.setConstantBitrateSeekingEnabled(true)
      val factory = ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory)
      source = factory.createMediaSource(uri)
    } else {
      source = ProgressiveMediaSource.Factory(dataSourceFactory)
          .createMediaSource(uri)
    }
    return source
  }

}
