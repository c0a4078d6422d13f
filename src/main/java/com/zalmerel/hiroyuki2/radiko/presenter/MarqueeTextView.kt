/*
 * Keeps a text view in the focused state at all times: it always reports itself focused and passes
 * only focus gains to the base class. Focus-driven behaviour such as marquee scrolling therefore
 * goes on after focus moves elsewhere.
 */
package com.zalmerel.hiroyuki2.radiko.presenter

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

/*
    TextView to be scrolled when created
*/
class MarqueeTextView @JvmOverloads constructor(context: Context,
                                                attrs: AttributeSet? = null,
                                                defStyle: Int = android.R.attr.textViewStyle)
    : AppCompatTextView(context, attrs, defStyle) {

    /**
     * Focus loss never reaches the base class.
     */
    override fun onFocusChanged(focused: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        if (focused) {
            super.onFocusChanged(true, direction, previouslyFocusedRect) //SCROLL IS AUTOMATIC, CANNOT BE STOPPED
        }
    }

    /**
     * Losing window focus is likewise ignored.
     */
    override fun onWindowFocusChanged(focused: Boolean) {
        if (focused) {
            super.onWindowFocusChanged(true)
        }
    }

    override fun isFocused(): Boolean {
        return true
    }
}
