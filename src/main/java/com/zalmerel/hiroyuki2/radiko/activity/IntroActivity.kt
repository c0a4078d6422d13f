/*
 * Runs a three-slide AppIntro walkthrough locked to portrait, and writes first_install_ver to
 * shared preferences whenever onCreate runs. The pattern slide is added first and stored as
 * currentSlide. onSlideChanged keeps that field up to date, so onBackPressed can close the
 * activity from the first slide instead of passing back to AppIntro. Between onResume and onPause
 * the activity is subscribed on RxBus for event 23 and shows an error dialog when that event
 * arrives. Both skip and done simply finish.
 */
package com.zalmerel.hiroyuki2.radiko.activity

import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.zalmerel.hiroyuki2.radiko.R
import com.zalmerel.hiroyuki2.radiko.Util
import com.zalmerel.hiroyuki2.radiko.rxbus.RxBus
import com.github.paolorotolo.appintro.AppIntro
import com.github.paolorotolo.appintro.AppIntroFragment

import io.reactivex.functions.Consumer

class IntroActivity : AppIntro() {

    /**
     * Kept so that onBackPressed can recognise the first slide by reference.
     */
    private var patternSlide: AppIntroFragment? = null
    private var currentSlide: AppIntroFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        val t1 = this.getString(R.string.intro_dj_title)
        val d1 = this.getString(R.string.intro_dj_desc)
        val bgDj = ContextCompat.getColor(this, 2131099794)

        val t2 = this.getString(R.string.intro_maintain_title)
        val d2 = this.getString(R.string.intro_maintain_desc)
        val bgMaintain = ContextCompat.getColor(this, 2131099795)

        val bgOsarusa = ContextCompat.getColor(this, 2131099797)

        val t3 = this.getString(R.string.intro_pattern_title)
        val d3 = this.getString(R.string.intro_pattern_desc)
        val bgTextWhite = ContextCompat.getColor(this, 2131099796)
        val osarusaDefaultColor = ContextCompat.getColor(this, 2131099798)

        patternSlide = createSlide(t3, d3, 2131230948, bgOsarusa, osarusaDefaultColor)
        currentSlide = patternSlide
        this.addSlide(patternSlide!!)
        this.addSlide(createSlide(t1, d1, 2131230947, bgDj, Color.WHITE))
        this.addSlide(createSlide(t2, d2, 2131230949, bgMaintain, bgTextWhite))

        // This is actually not concerning Intro: records the version at first install.
        val pref = this.getSharedPreferences("radiko_conf", Context.MODE_PRIVATE)
        val edit = pref.edit()
        // Written on every onCreate, so a later run of the intro rewrites the same constant.
        edit.putInt("first_install_ver", 63)
        edit.apply()
    }

    override fun onResume() {
        // Paired with RxBus.unsubscribe in onPause, so the subscription exists only while the
        // activity is resumed.
        RxBus.subscribe(23, this, Consumer<Any> {
            Util.showErrorDialog(this)
        })

        super.onResume()
    }

    override fun onPause() {
        RxBus.unsubscribe(this)
        super.onPause()
    }

    override fun onSlideChanged(oldFragment: Fragment?, newFragment: Fragment?) {
        super.onSlideChanged(oldFragment, newFragment)
        // The nullable cast keeps a null newFragment as null; onBackPressed then sees no match
        // with patternSlide and defers to super.
        currentSlide = newFragment as AppIntroFragment?
    }

    public override fun onSkipPressed(currentFragment: Fragment?) {
        super.onSkipPressed(currentFragment)
        this.finish()
    }

    public override fun onDonePressed(currentFragment: Fragment?) {
        super.onDonePressed(currentFragment)
        this.finish()
    }

    private fun createSlide(title: String, description: String, drawable: Int, bgColor: Int, textColor: Int): AppIntroFragment {
        // The same textColor is passed to both colour arguments, so the title and the description
        // share one colour.
        return AppIntroFragment.newInstance(title, null, description, null, drawable, bgColor, textColor, textColor)
    }

    override fun onBackPressed() {
        if(this.currentSlide == patternSlide)
        {
            finish()
        }
        else
        {
            super.onBackPressed()
        }
    }
}
