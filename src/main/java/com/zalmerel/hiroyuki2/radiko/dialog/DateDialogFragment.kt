/*
 * Shows one clickable TextView per date string in a fixed-width dialog near the top-start corner,
 * and returns the tapped position to the target fragment. The size and margin are read in
 * onAttach. The window is placed in onCreateView and placed and sized again in onResume. onClick
 * dismisses the dialog and sends the position.
 */
package com.zalmerel.hiroyuki2.radiko.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

class DateDialogFragment : DialogFragment(), View.OnClickListener {
    private var dialogWidth = 0
    private var dialogMargin = 0
    private var viewCache: HashMap<Int, View>? = null

    public override fun onAttach(context: Context) {
        super.onAttach(context)
        dialogWidth = context.resources.getDimensionPixelSize(2131165294)
        dialogMargin = context.resources.getDimensionPixelOffset(2131165293)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (dialog != null && dialog!!.window != null) {
            val window = dialog!!.window
            // Anchors the window to the top-start corner, so x and y act as offsets of
            // dialogMargin pixels from that corner.
            window!!.setGravity(Gravity.START or Gravity.TOP)
            window.attributes.also {
                it.x = dialogMargin
                it.y = dialogMargin
            }
        }
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        if (dialog != null && dialog!!.window != null) {
            dialog!!.window!!.also { window ->
                window.setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
                window.attributes.also {
                    it.x = dialogMargin
                    it.y = dialogMargin
                }
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dateList = arguments!!.getStringArrayList("KEY_ITEM_LIST")
        val parent = requireActivity().layoutInflater
                .inflate(2131492903, null) as LinearLayout
        val size = dateList!!.size
        // Child i of the inflated layout shows dateList[i]. The layout must have at least as many
        // TextView children as there are dates. Children past the end of the list keep the
        // layout's own visibility.
        for (i in 0 until size) {
            (parent.getChildAt(i) as TextView
            ).apply {
                text = dateList[i]
                setOnClickListener(this@DateDialogFragment)
                visibility = View.VISIBLE
            }

        }

        return AlertDialog.Builder(requireContext(), 2131886085).setView(parent).create()
    }

    fun clearViewCache() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    override fun onClick(view: View) {
        dismiss()
        val parent = view.parent as ViewGroup
        // The child index equals the date's list index because child i was filled from
        // dateList[i]; for example, tapping the third date sends 2.
        val positionIndex = parent.indexOfChild(view)
        val intent = Intent().putExtra("DATE_DIALOG_CLICK_POS", positionIndex)
        targetFragment?.onActivityResult(targetRequestCode, Activity.RESULT_OK, intent)
    }

    companion object {
        fun newInstance(itemList: List<String>): DateDialogFragment {
            val args = Bundle().apply {
                // The cast needs the caller to pass an ArrayList; any other List type throws
                // ClassCastException.
                putStringArrayList("KEY_ITEM_LIST", itemList as ArrayList<String>)
            }
            return DateDialogFragment().apply { arguments = args }
        }
    }
}
