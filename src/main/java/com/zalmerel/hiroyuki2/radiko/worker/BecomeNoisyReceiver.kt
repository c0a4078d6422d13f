/*
 * Passes the system's audio-becoming-noisy broadcast, sent for example when headphones are
 * unplugged, on to a listener. register and unregister are guarded by a flag, so repeated calls do
 * nothing and unregisterReceiver is never called for a receiver that is not registered.
 */
package com.zalmerel.hiroyuki2.radiko.worker

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager

class BecomeNoisyReceiver(private val context: Context,
                          private val listener: OnBecomeNoisyListener) : BroadcastReceiver() {

    private var registered = false
    private val intentFilter = IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)

    fun register() {
        if (!registered) {
            context.registerReceiver(this, intentFilter)
            registered = true
        }
    }

    fun unregister() {
        if (registered) {
            context.unregisterReceiver(this)
            registered = false
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            AudioManager.ACTION_AUDIO_BECOMING_NOISY -> listener.onBecomeNoisy()
        }
    }

    interface OnBecomeNoisyListener {
        fun onBecomeNoisy()
    }
}
