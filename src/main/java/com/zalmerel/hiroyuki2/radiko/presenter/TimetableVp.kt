/*
 * A ViewPager whose swiping can be switched off. When setCanSwipe(false) is in effect, both touch
 * hooks return false without calling the superclass, so drags are neither intercepted from child
 * views nor turn pages.
 */
package com.zalmerel.hiroyuki2.radiko.presenter

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.viewpager.widget.ViewPager

class TimetableVp @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : ViewPager(context, attrs) {
    private var swipeEnabled = true

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return swipeEnabled && super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return swipeEnabled && super.onTouchEvent(event)
    }

    fun setCanSwipe(isSwipeEnabled: Boolean) {
        swipeEnabled = isSwipeEnabled
    }
}
