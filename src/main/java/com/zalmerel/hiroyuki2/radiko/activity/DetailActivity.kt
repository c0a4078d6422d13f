/*
 * Shows one program's details in a fragment chosen from the launching intent, with the shared
 * player sheet underneath. onCreate reads the intent extras and wires the toolbar and error views.
 * It adds the detail fragment and the player sheet only when the fragment manager has not restored
 * them. While the screen is resumed it follows the playback preference and hides, collapses or
 * keeps the sheet to match whether a program is loaded. Back and up close an expanded sheet first
 * or finish the screen, and play requests go to MainActivity.requestDownload.
 */
package com.zalmerel.hiroyuki2.radiko.activity

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.zalmerel.hiroyuki2.radiko.R
import com.zalmerel.hiroyuki2.radiko.Util
import com.zalmerel.hiroyuki2.radiko.data.PlayBack
import com.zalmerel.hiroyuki2.radiko.data.PrgDataAsNonRealm
import com.zalmerel.hiroyuki2.radiko.data.PrgDataWrapper
import com.zalmerel.hiroyuki2.radiko.data.SearchResultDataWrapper
import com.zalmerel.hiroyuki2.radiko.fragment.BtmSheetFragment
import com.zalmerel.hiroyuki2.radiko.fragment.DetailFragment
import com.zalmerel.hiroyuki2.radiko.fragment.DetailResultFragment
import com.zalmerel.hiroyuki2.radiko.fragment.SearchFragment
import com.zalmerel.hiroyuki2.radiko.presenter.SimplePresenter
import com.google.android.material.bottomsheet.BottomSheetBehavior

/**
 * Program detail. Started with the extras "pos", "dataWrapper" and "fromFragment" (the simple
 * class name of the list it came from); search results get DetailResultFragment, the other lists
 * DetailFragment. The header image is filled by DetailFragmentWrapper.
 */
class DetailActivity : WrapperActivity(), SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Readable from outside but assigned only in onCreate, so they must not be read before
     * setContentView and the findViewById calls there have run.
     */
    lateinit var logoView: ImageView
        private set
    lateinit var errorLayout: View
        private set
    lateinit var errorIconView: ImageView
        private set
    lateinit var errorTextView: TextView
        private set
    /** Simple class name of the fragment that opened this screen ("fromFragment"). */
    lateinit var fromFragment: String
        private set

    private lateinit var appBar: View
    private lateinit var prefs: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail)
        // A missing extra becomes an empty string, which never equals SearchFragment's name and so
        // selects DetailFragment below.
        fromFragment = intent.getStringExtra("fromFragment") ?: ""
        prefs = getSharedPreferences("radiko_conf", Context.MODE_PRIVATE)
        playBack = PlayBack(this)
        presenter = SimplePresenter(this)

        appBar = findViewById(R.id.app_bar)
        logoView = findViewById(R.id.logo_iv)
        errorLayout = findViewById(R.id.error_ll)
        errorIconView = findViewById(R.id.error_iv)
        errorTextView = findViewById(R.id.error_tv)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        setupBtmSheet()

        // After recreation the fragment manager brings both fragments back itself.
        if (supportFragmentManager.findFragmentById(R.id.fragment_container) == null) {
            // Without the extra, pos is 0, the first program of the wrapper.
            val pos = intent.getIntExtra("pos", 0)
            val wrapper = intent.getSerializableExtra("dataWrapper")
            val fragment = if (fromFragment == SearchFragment::class.java.simpleName) {
                DetailResultFragment.newInstance(wrapper as SearchResultDataWrapper, pos)
            } else {
                // The cast smart-casts wrapper for the next line; a wrapper of any other type
                // throws ClassCastException here.
                wrapper as PrgDataWrapper
                // A null entry at pos yields an empty station id instead of failing.
                DetailFragment.newInstance(wrapper, wrapper.programs[pos]?.readStationId() ?: "", pos)
            }
            supportFragmentManager.beginTransaction()
                    .add(R.id.fragment_container, fragment, Util.getFragmentClassName(fragment)).commit()
        }
        // Checked separately from the detail fragment so a restored player sheet is not added a
        // second time.
        if (supportFragmentManager.findFragmentById(R.id.container_btm_sheet) == null) showBtmSheet()
    }

    override fun onResume() {
        super.onResume()
        // Listening only between onResume and onPause, and running updateSheet on every resume,
        // catches changes made while the screen was in the background.
        prefs.registerOnSharedPreferenceChangeListener(this)
        updateSheet()
    }

    override fun onPause() {
        prefs.unregisterOnSharedPreferenceChangeListener(this)
        super.onPause()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        // Only the playback preference affects the sheet; other keys, and a null key when
        // preferences are cleared, are ignored.
        if (key == "PREF_FILE_PLAYBACK_GSON") updateSheet()
    }

    /** The player sheet shows collapsed while a program is loaded. */
    private fun updateSheet() {
        // When a program is loaded, an expanded or collapsed sheet is left as it is; only a hidden
        // one comes back, collapsed.
        if (presenter.shouldHideBottomPadding()) {
            sheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        } else if (sheetBehavior.state == BottomSheetBehavior.STATE_HIDDEN) {
            sheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
        }
    }

    fun expandBottomSheet() {
        sheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    /** The header slides up as the sheet opens (ratio 0 collapsed, 1 expanded). */
    fun updateToolbarVisibility(screenHeight: Float, ratio: Float) {
        // Example: an app bar 120 px high at ratio 0.5 moves up 60 px, and at ratio 1 it is fully
        // out of view.
        appBar.translationY = -appBar.height * ratio
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // Back first collapses an expanded sheet and leaves the screen only otherwise.
        if (sheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED) {
            sheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
        } else {
            super.onBackPressed()
        }
    }

    /** The download request (WrapperActivity action 0), as on the main screen. */
    override fun playProgram(prgDataAsNonRealm: PrgDataAsNonRealm) {
        // Passes this activity, so its Realm is used for the write before the bus post.
        MainActivity.requestDownload(this, prgDataAsNonRealm)
    }
}
