/*
 * Gives each such screen its own media session for its lifetime: it is created in onCreate with
 * WrapperActivity's shared callback and released in onDestroy.
 */
package com.zalmerel.hiroyuki2.radiko.activity

import android.os.Bundle
import android.support.v4.media.session.MediaSessionCompat
import androidx.appcompat.app.AppCompatActivity

/**
 * Base of the screens outside WrapperActivity (favourites, timers, share), so media buttons still
 * reach the player through the bus while one of them is shown.
 */
open class MediaSessionActivity : AppCompatActivity() {
    private lateinit var mediaSession: MediaSessionCompat

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mediaSession = WrapperActivity.initMediaSession(this, WrapperActivity.createSessionCallback())
    }

    override fun onDestroy() {
        // Released before super.onDestroy so the session never outlives the activity.
        mediaSession.release()
        super.onDestroy()
    }
}
