/*
 * Shows a ShareFragment below a titled toolbar whose home arrow is tinted with iconColor, and
 * forwards floating action button taps to the fragment's share method. The fragment is added once
 * in setupViews and fetched again from the same container on each tap.
 */
package com.zalmerel.hiroyuki2.radiko.activity

import android.graphics.PorterDuff
import android.os.Bundle

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.zalmerel.hiroyuki2.radiko.R
import com.zalmerel.hiroyuki2.radiko.fragment.ShareFragment
import com.google.android.material.floatingactionbutton.FloatingActionButton

class ShareActivity : MediaSessionActivity() {
    /**
     * Loaded in onCreate before setupViews reads it for the tint; swapping those two calls would
     * tint the icon with 0.
     */
    private var iconColor: Int = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(2131492897)
        this.iconColor = ContextCompat.getColor(this, 2131099703)

        this.setupViews()
        this.findViewById<FloatingActionButton>(R.id.fab).setOnClickListener { this.notifyShareFragment() }
    }

    private fun setupViews() {
        this.setSupportActionBar(this.findViewById<Toolbar>(R.id.toolbar))
        val ab = this.getSupportActionBar()
        if (ab != null) {
            ab.setHomeButtonEnabled(true)
            ab.setDisplayHomeAsUpEnabled(true)
            ab.setTitle(2131820810)
            val toolbar = this.findViewById<Toolbar>(R.id.toolbar)
            val navigationIcon = toolbar.getNavigationIcon()
            if (navigationIcon != null) {
                navigationIcon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_ATOP)
            }
        }
        val frags = this.getSupportFragmentManager().fragments
        // The fragment is added only when the manager holds none, because after recreation the
        // restored ShareFragment is already present.
        if (frags.isEmpty()) {
            val ft = this.getSupportFragmentManager().beginTransaction()
            ft.replace(R.id.fragment_container, ShareFragment.newInstance())
            ft.commit()
        }

    }

    private fun notifyShareFragment() {
        val fragment = this.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
        // If the container is empty or holds another fragment type, the safe cast yields null and
        // the tap is ignored.
        val shareFragment = fragment as? ShareFragment ?: return
        shareFragment.share()
    }
}
