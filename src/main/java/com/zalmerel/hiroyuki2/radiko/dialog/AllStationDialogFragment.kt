/*
 * Shows a dialog holding a ViewPager of stations and reports the chosen station back to the target
 * fragment. onCreate reads the arguments bundle that newInstance fills. onAttach prepares the edge
 * offset, the tap detector and the favourites pruning. onCreateDialog then inflates the layout and
 * wires the pager through setupViewPager. A station click from the adapter dismisses the dialog
 * and returns an Intent through onActivityResult, while a confirmed single tap on the pager
 * cancels it.
 */
package com.zalmerel.hiroyuki2.radiko.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.os.Bundle
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GestureDetectorCompat
import androidx.fragment.app.DialogFragment
import androidx.viewpager.widget.ViewPager
import com.zalmerel.hiroyuki2.radiko.R
import com.zalmerel.hiroyuki2.radiko.adapter.AllStationVpAdapter
import com.zalmerel.hiroyuki2.radiko.data.OnTimerDataNonRealm
import com.zalmerel.hiroyuki2.radiko.data.StIdAndRegionId

class AllStationDialogFragment : DialogFragment(),
        View.OnTouchListener, AllStationVpAdapter.OnClickStItemListener {
    private var stationPairList: ArrayList<StIdAndRegionId>? = null
    private var editable = false
    private var onTimerData: OnTimerDataNonRealm? = null
    private var viewPager: ViewPager? = null
    private var edgeOffset = 0
    private var gestureDetector: GestureDetectorCompat? = null
    private var viewCache: HashMap<Int, View>? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        stationPairList = arguments?.getParcelableArrayList("STATION_PAIR_LIST")
        // The !! requires arguments to be set, as newInstance does; the flag is false when the key
        // is absent.
        editable = arguments?.getBoolean("EDITABLE")!!
        onTimerData = arguments?.getParcelable("ON_TIMER_DATA_NON_REALM")
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Pixel offset from a dimension resource, subtracted from the screen width in
        // updatePageMargin.
        edgeOffset = context.resources
                .getDimensionPixelOffset(2131165344)
        // Created before onCreateDialog runs, because setupViewPager routes the pager's touches
        // into it through onTouch.
        gestureDetector = GestureDetectorCompat(context, TapListener())
        pruneFavorites(context)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val root = requireActivity().layoutInflater
                .inflate(2131492923, null)
        bindViews(root)
        setupViewPager()
        return AlertDialog.Builder(requireContext(), 2131886317).setView(root).create()
    }

    private fun bindViews(root: View) {
        viewPager = root.findViewById(R.id.vp_dialog)
    }

    /**
     * Needs the non-null station list from newInstance; the page margin is set before the adapter
     * is attached.
     */
    fun setupViewPager() {
        val context: Context = context!!
        val adapter = AllStationVpAdapter(context, this, stationPairList!!, editable)
        updatePageMargin()
        viewPager!!.adapter = adapter
        viewPager!!.setOnTouchListener(this)
    }

    override fun onResume() {
        super.onResume()
        updatePageMargin()
    }

    /**
     * Called by the adapter. If onTimerData was passed in, its stationId is overwritten and the
     * whole object goes back under ON_TIMER_DATA; otherwise only the id goes back under
     * STATION_ID.
     */
    override fun onStationClick(stationId: String) {
        dialog!!.dismiss()
        val intent: Intent = onTimerData.let {
            if (it == null) Intent().putExtra("STATION_ID", stationId)
            else {
                it.stationId = stationId
                Intent().putExtra("ON_TIMER_DATA", it)
            }
        }
        targetFragment?.onActivityResult(targetRequestCode, Activity.RESULT_OK, intent)
    }

    private fun pruneFavorites(context: Context) {
        val sp = context.getSharedPreferences(
                "radiko_conf",
                Context.MODE_PRIVATE)
        // copy: the set returned by getStringSet must not be modified
        val stations = HashSet(sp.getStringSet("station_fav", null) ?: return)
        // Removes this one id from the copy and writes the copy back asynchronously; nothing is
        // written when no set is stored.
        stations.remove("JOAB")
        val editor = sp.edit()
        editor.putStringSet("station_fav", stations)
        editor.apply()
    }

    private fun updatePageMargin() {
        val activity = activity ?: return
        val display = activity.windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        val width = size.x
        // A quarter of the width left after the offset, e.g. (1080 - 80) / 4 = 250 px; a result of
        // zero or less leaves the margin unchanged.
        val pageMargin = (width - edgeOffset) / 4
        if (viewPager != null && pageMargin > 0) {
            viewPager!!.pageMargin = pageMargin
        }
    }

    /**
     * Re-populates position 0 through the adapter, using the page view tagged 0; does nothing if
     * the pager, that view or the adapter is missing.
     */
    fun refreshFirstItem() {
        val vp = viewPager ?: return
        val root = vp.findViewWithTag<View?>(0) ?: return
        val adapter = vp.adapter as AllStationVpAdapter? ?: return
        adapter.populatePage(root, 0)
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        return gestureDetector!!.onTouchEvent(event)
    }

    private inner class TapListener : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapConfirmed(event: MotionEvent): Boolean {
            // Uses cancel rather than dismiss, so this path sends no result to the target.
            dialog!!.cancel()
            return true
        }
    }

    fun clearViewCache() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    companion object {
        /**
         * Every argument has a default, but setupViewPager needs a non-null list, so a list must
         * be passed for the dialog to be shown.
         */
        fun newInstance(list: ArrayList<StIdAndRegionId>? = null, editable: Boolean = false, onTimerData: OnTimerDataNonRealm? = null): AllStationDialogFragment {
            val f = AllStationDialogFragment()
            val args = Bundle()
            args.putParcelableArrayList("STATION_PAIR_LIST", list)
            args.putBoolean("EDITABLE", editable)
            args.putParcelable("ON_TIMER_DATA_NON_REALM", onTimerData)
            f.arguments = args
            return f
        }
    }

}
