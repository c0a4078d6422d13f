/*
 * Hosts an OnTimerFragment below a toolbar with a tinted home arrow, and uses the floating action
 * button to start adding a timer. Pressing the button looks up the fragment in the container and
 * asks it to open its picker with a new OnTimerDataNonRealm. It does nothing if the container
 * holds anything else.
 */
package com.zalmerel.hiroyuki2.radiko.activity

import android.graphics.PorterDuff
import android.os.Bundle

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.zalmerel.hiroyuki2.radiko.R
import com.zalmerel.hiroyuki2.radiko.Util
import com.zalmerel.hiroyuki2.radiko.data.OnTimerDataNonRealm
import com.zalmerel.hiroyuki2.radiko.fragment.OnTimerFragment
import com.google.android.material.floatingactionbutton.FloatingActionButton

class OnTimerActivity : MediaSessionActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(2131492896)

        this.intent.getIntExtra("areaId", -1)
        this.setupViews()
    }

    private fun setupViews() {

        val lightColor = ContextCompat.getColor(this, 2131099703)
        this.setSupportActionBar(this.findViewById<Toolbar>(R.id.toolbar))
        val ab = this.getSupportActionBar()
        if (ab != null) {
            ab.setHomeButtonEnabled(true)
            ab.setDisplayHomeAsUpEnabled(true)
            val toolbar = this.findViewById<Toolbar>(R.id.toolbar)
            val navigationIcon = toolbar.navigationIcon
            if (navigationIcon != null) {
                navigationIcon.setColorFilter(lightColor, PorterDuff.Mode.SRC_ATOP)
            }
        }

        this.findViewById<FloatingActionButton>(R.id.fab).setOnClickListener { this.sendTimerData() }
        val fragList = this.getSupportFragmentManager().fragments
        // A non-empty list means the manager restored the fragment after recreation, so the method
        // returns before adding another one; the toolbar and button above are wired on every
        // create.
        if (!fragList.isEmpty()) {
            return
        }

        val fragOnTime = OnTimerFragment.newInstance()
        val ft = this.getSupportFragmentManager().beginTransaction()
        ft.replace(R.id.fl, fragOnTime, Util.getFragmentClassName(fragOnTime))
        ft.commit()
    }

    private fun sendTimerData() {
        val fragment = this.getSupportFragmentManager().findFragmentById(R.id.fl)
        // The is check also smart-casts fragment, and it returns quietly when the container is
        // empty (null).
        if (fragment !is OnTimerFragment) {
            return
        }

        fragment.showTimerPickerDialog(OnTimerDataNonRealm())
    }
}
