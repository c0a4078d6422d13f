/*
 * Shows a FavStationFragment built from the station ids passed in the launching intent, and ends
 * with a result that tells the caller whether the edits were kept. The floating action button
 * makes the fragment save its favorites and then finishes with RESULT_OK. The toolbar's home
 * button finishes with RESULT_CANCELED and does not save. The fragment is added once in setupViews
 * and looked up later by the same container id, so both exits rely on that container holding it.
 */
package com.zalmerel.hiroyuki2.radiko.activity

import android.app.Activity
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.zalmerel.hiroyuki2.radiko.Logger
import com.zalmerel.hiroyuki2.radiko.R
import com.zalmerel.hiroyuki2.radiko.fragment.FavStationFragment
import com.google.android.material.floatingactionbutton.FloatingActionButton

class FavStationActivity : MediaSessionActivity() {
    private lateinit var stationIdList: ArrayList<String>
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(2131492893)
        // The caller must put the FAV_STATION_ID_LIST extra in the intent; if it is absent, the !!
        // throws NullPointerException before any view is set up.
        this.stationIdList = this.intent.getStringArrayListExtra("FAV_STATION_ID_LIST")!!

        this.setupViews()
        this.findViewById<FloatingActionButton>(R.id.fab).setOnClickListener { this.finishWithResult() }
    }

    private fun setupViews() {
        Logger.log("afterViews")
        this.setSupportActionBar(this.findViewById<Toolbar>(R.id.toolbar))
        val ab = this.getSupportActionBar()
        if (ab != null) {
            ab.setHomeButtonEnabled(true)
            ab.setDisplayHomeAsUpEnabled(true)
            ab.setTitle(2131820697)
            val lightColor = ContextCompat.getColor(this, 2131099703)
            val toolbar = this.findViewById<Toolbar>(R.id.toolbar)
            val navigationIcon = toolbar.getNavigationIcon()
            if (navigationIcon != null) {
                navigationIcon.setColorFilter(lightColor, PorterDuff.Mode.SRC_ATOP)
            }
        }

        val frag = this.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
        // After a configuration change the fragment manager restores the fragment itself, so a new
        // one is added only when the container is empty, which avoids a stacked duplicate.
        if (frag == null) {
            this.getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, FavStationFragment.newInstance(this.stationIdList)).commit()
        }

    }

    private fun finishWithResult() {
        val frag = this.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
        // The cast assumes the container holds a FavStationFragment; any other fragment type there
        // would throw ClassCastException.
        if (frag != null) {
            (frag as FavStationFragment).saveFavorites()
        }

        this.setResult(Activity.RESULT_OK)
        this.finish()
    }

    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val handled: Boolean
        when (item.getItemId()) {
            android.R.id.home -> {
                this.setResult(Activity.RESULT_CANCELED)
                this.finish()
                handled = true
            }
            else -> handled = super.onOptionsItemSelected(item)
        }

        return handled
    }
}
