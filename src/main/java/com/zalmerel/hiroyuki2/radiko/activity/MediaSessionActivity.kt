package com.zalmerel.hiroyuki2.radiko.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Base of the screens outside WrapperActivity (favourites, timers, share), so media buttons still
 * reach the player through the bus while one of them is shown.
 */
open class MediaSessionActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WrapperActivity.initMediaSession(this, WrapperActivity.createSessionCallback())
    }
}
