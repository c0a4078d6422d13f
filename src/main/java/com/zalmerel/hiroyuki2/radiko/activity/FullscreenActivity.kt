/*
 * Shows a full-screen image loaded from files cached by AbmFileOperator, with a blurred screenshot
 * behind it, and finishes at once when no cache exists. The program data, store URL and playOrDl
 * value come in through the intent. The program data and playOrDl are only handed back: each exit
 * returns them with RESULT_OK. Showing the image stores a timestamp in shared preferences and logs
 * an analytics event. Tapping it raises a click counter and opens the store URL.
 */
package com.zalmerel.hiroyuki2.radiko.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import com.zalmerel.hiroyuki2.radiko.Logger
import com.zalmerel.hiroyuki2.radiko.R
import com.zalmerel.hiroyuki2.radiko.data.PrgDataAsNonRealm
import com.zalmerel.hiroyuki2.radiko.fragment.ShareFragment
import com.zalmerel.hiroyuki2.radiko.worker.AbmFileOperator
import com.google.firebase.analytics.FirebaseAnalytics
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import java.util.Calendar

import jp.wasabeef.picasso.transformations.BlurTransformation

class FullscreenActivity : AppCompatActivity(), Callback {

    private lateinit var prgDataAsNonRealm: PrgDataAsNonRealm
    /**
     * Holds -1 when the intent has no playOrDl extra, and is passed back unchanged in finish.
     */
    private var playOrDl = 0
    private var storeUrl: String? = null
    private val blackBackground = ColorDrawable(Color.BLACK)
    private lateinit var pref:SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(2131492894)
        this.pref = getSharedPreferences("radiko_conf", Context.MODE_PRIVATE)

        this.prgDataAsNonRealm = this.intent.getParcelableExtra<PrgDataAsNonRealm>("prgDataAsNonRealm")
        this.storeUrl = this.intent.getStringExtra("storeUrl")
        this.playOrDl = this.intent.getIntExtra("playOrDl", -1)
        this.showAbm()
    }

    override fun onResume() {
        super.onResume()
        this.hideSystemUi()
    }

    private fun showAbm() {

        val context: Context = this
        val abmFileOperator = AbmFileOperator(context)

        // キャッシュが存在しない場合は表示せずに終了する
        val abmExisting = abmFileOperator.hasCachedFiles()
        if (!abmExisting) {
            this.finish()
        } else {
            // Blurred screenshot in the back, full-size image in the front.
            val snapshotPath = abmFileOperator.screenshotFile
            Picasso.get().load(snapshotPath).transform(BlurTransformation(context, 5, 5)).placeholder(this.blackBackground).error(this.blackBackground).fit().into(this.findViewById<ImageView>(R.id.fullscreen_back))

            val size = Point()
            val windowManager = this.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            // getRealSize gives the full display size, including the system bar areas, so the
            // foreground image is resized and center-cropped to cover the whole screen rather than
            // only the app window.
            windowManager.defaultDisplay.getRealSize(size)
            val bgPath = abmFileOperator.backgroundFile
            // Passing this as the Picasso callback routes a failed load to onError, which logs the
            // error and finishes the activity.
            Picasso.get().load(bgPath).placeholder(this.blackBackground).error(this.blackBackground).resize(size.x, size.y).centerCrop().into(this.findViewById<ImageView>(R.id.fullscreen_fore), this)

            val calendar = Calendar.getInstance()
            val now = calendar.timeInMillis
            val edit = this.pref.edit()
            // Epoch milliseconds, written only in the branch where cached files exist and the
            // images are requested.
            edit.putLong("last_abm_display_timemills", now)
            edit.apply()

            val firebaseAnalytics = FirebaseAnalytics.getInstance(context)
            firebaseAnalytics.logEvent("ABM_SHOW", Bundle())
        }

        this.findViewById<View>(R.id.fullscreen_fab).setOnClickListener { this.finish() }
        this.findViewById<ImageView>(R.id.fullscreen_fore).setOnClickListener { this.onAbmClicked() }

    }

    private fun onAbmClicked() {
        val context: Context = this

        val firebaseAnalytics = FirebaseAnalytics.getInstance(context)
        firebaseAnalytics.logEvent("ABM_CLICKED", Bundle())
        // Read, increment, write, starting from 0 when the key is unset: the first tap stores 1,
        // the second stores 2.
        val frequency = this.pref.getInt("abm_click_count", 0) + 1
        val edit = this.pref.edit()
        edit.putInt("abm_click_count", frequency)
        edit.apply()

        val uri = Uri.parse(this.storeUrl)
        val marketIntent = Intent(Intent.ACTION_VIEW, uri)
        // When ShareFragment.canHandleIntent reports false, the activity finishes instead of
        // starting the ACTION_VIEW intent.
        val resolved = ShareFragment.canHandleIntent(context, marketIntent)
        if (!resolved) {
            this.finish()
        } else {
            this.startActivity(marketIntent)
        }

    }

    override fun onSuccess() {
    }

    public override fun onError(e: Exception) {
        Logger.logThrowable(e)
        this.finish()
    }

    private fun hideSystemUi() {
        val decorView = this.window.decorView
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        val actionBar = this.actionBar
        if (actionBar != null) {
            actionBar.hide()
        }

    }

    /**
     * Overridden so that every exit path, including the finish calls inside showAbm, onAbmClicked
     * and onError, returns the program data and playOrDl to the caller.
     */
    public override fun finish() {
        this.setResult(Activity.RESULT_OK, Intent().putExtra("PRG_ID_FULLSCREEN", this.prgDataAsNonRealm).putExtra("PLAY_OR_DL", this.playOrDl))
        super.finish()
    }
}
