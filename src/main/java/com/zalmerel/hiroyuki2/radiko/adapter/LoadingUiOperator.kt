/*
 * Switches one screen between its main content, a loading spinner and an error panel with a
 * message, where everything but the main content sits inside a single loading frame. showError
 * turns a Throwable into a state: an HttpChainException passes its own code, a timeout becomes
 * ERR_NETWORK and anything else becomes ERR_OTHER. The class is open so subclasses can map codes
 * to their own messages.
 */
package com.zalmerel.hiroyuki2.radiko.adapter

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.zalmerel.hiroyuki2.radiko.Logger
import com.zalmerel.hiroyuki2.radiko.R
import com.zalmerel.hiroyuki2.radiko.Util
import com.zalmerel.hiroyuki2.radiko.worker.HttpChainException

open class LoadingUiOperator(private val mainUi: View, rootView: View) {
    companion object {
        /**
         * An HttpChainException code equal to -100 or -101 would be read as one of these states
         * rather than as an error.
         */
        const val STATE_MAIN_UI = -100
        const val STATE_LOADING = -101
        const val ERR_NETWORK = -103
        const val ERR_OTHER = -102
    }

    private val loadingFrame: FrameLayout = rootView.findViewById(R.id.loading_fl)
    private val loadingLayout: View = rootView.findViewById(R.id.loading_ll)
    private val robotLayout: View = rootView.findViewById(R.id.robot_ll)
    private val errMsgView: TextView = rootView.findViewById(R.id.err_msg_tv)

    /**
     * STATE_MAIN_UI shows mainUi, STATE_LOADING shows the spinner, and any other value,
     * including HTTP chain codes, shows the error message.
     */
    fun showState(state: Int) {
        when (state) {
            STATE_MAIN_UI -> {
                mainUi.visibility = View.VISIBLE
                // Only the frame is hidden; the spinner and error layouts keep their visibility
                // until the next loading or error call sets them.
                loadingFrame.visibility = View.GONE
            }
            STATE_LOADING -> {
                mainUi.visibility = View.GONE
                robotLayout.visibility = View.GONE
                loadingLayout.visibility = View.VISIBLE
                loadingFrame.visibility = View.VISIBLE
            }
            else -> {
                // show error
                mainUi.visibility = View.GONE
                loadingLayout.visibility = View.GONE
                val errMsgRes = getErrorMessageRes(state)
                errMsgView.setText(errMsgRes)
                robotLayout.visibility = View.VISIBLE
                loadingFrame.visibility = View.VISIBLE
            }
        }
    }

    /**
     * handle error
     */
    fun showError(e: Throwable) {
        if (e is HttpChainException) {
            showState(e.code)
            Logger.logThrowable(e)
        } else if (Util.isTimeoutError(e)) {
            // Timeout errors skip logging, unlike the other two branches.
            showState(ERR_NETWORK)
        } else {
            showState(ERR_OTHER)
            Logger.logThrowable(e)
        }
    }

    // maps an error code to a string resource id
    open fun getErrorMessageRes(state: Int): Int {
        return when (state) {
            // Code 0 shares the network message and 21 has its own, while every other code,
            // ERR_OTHER included, gets the default.
            ERR_NETWORK, 0 -> 2131820677

            21 -> 2131820679

            else -> 2131820680
        }
    }
}
