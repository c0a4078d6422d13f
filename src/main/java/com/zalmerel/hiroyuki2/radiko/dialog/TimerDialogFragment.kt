/*
 * Lets the user choose an off-timer length from R.array.off_timer and reports the pressed button
 * to the target fragment. onAttach loads the saved minutes and the available choices, and
 * setupPicker maps them onto a NumberPicker. onValueChange keeps timerMinutes in step with the
 * picker, and onClick saves the chosen minutes before sending the result.
 */
package com.zalmerel.hiroyuki2.radiko.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.NumberPicker
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.zalmerel.hiroyuki2.radiko.R
import java.util.HashMap

class TimerDialogFragment : DialogFragment(), DialogInterface.OnClickListener, NumberPicker.OnValueChangeListener {

  private var viewCache: HashMap<Int, View>? = null

  private lateinit var limitList: List<Int>
  private var timerMinutes = 0

  companion object {
    fun newInstance(): TimerDialogFragment {
      val fragment = TimerDialogFragment()
      fragment.arguments = Bundle()
      return fragment
    }
  }

  override fun onAttach(context: Context) {
    super.onAttach(context)

    val prefs =
      context.getSharedPreferences("radiko_conf", Context.MODE_PRIVATE)
    // A value of 0 means no timer is saved, and it also decides whether the reset button is
    // offered.
    timerMinutes = prefs.getInt("timer_min", 0)
    limitList = context.resources.getIntArray(R.array.off_timer).toList()
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val inflater = requireActivity().layoutInflater
    val view = inflater.inflate(R.layout.dialog_timer, null)

    setupPicker(view)

    // regular dialog building
    val builder = AlertDialog.Builder(requireContext(), R.style.Theme_Dialog_Radiko_Alert)
      .setTitle(R.string.timer_dialog_title)
      .setView(view)
      .setPositiveButton(R.string.ok, this)
      .setNegativeButton(R.string.cancel, this)

    // Reset is offered only when a nonzero timer is already saved.
    if (timerMinutes != 0) {
      builder.setNeutralButton(R.string.reset, this)
    }
    return builder.create()
  }

  private fun setupPicker(view: View) {
    val picker = view.findViewById<NumberPicker>(R.id.number_picker)
    with(picker) {
      minValue = 1
      maxValue = limitList.size
      val displayedValues = arrayOfNulls<String>(limitList.size)
      for (i in displayedValues.indices) {
        displayedValues[i] = limitList[i].toString()
      }
      this.displayedValues = displayedValues

      // A saved value missing from the list, including 0, falls back to the first entry, and
      // timerMinutes is set to that entry so that OK saves what the picker shows. For example,
      // with choices 15, 30 and 60 and 30 saved, index is 1 and the picker shows position 2.
      var index = limitList.indexOf(timerMinutes)
      if (index == -1) {
        index = 0
        timerMinutes = limitList[0]
      }
      value = index + 1 // NumberPicker values starts at 1
      setOnValueChangedListener(this@TimerDialogFragment)
    }
  }

  override fun onValueChange(picker: NumberPicker, oldVal: Int, newVal: Int) {
    timerMinutes = limitList[newVal - 1] // NumberPicker values starts at 1
  }

  override fun onClick(dialogInterface: DialogInterface, which: Int) {
    // Nothing is saved or reported without both a target fragment and a context.
    targetFragment?.let { fragment ->
      context?.let { context ->
        if (which == DialogInterface.BUTTON_NEGATIVE) {
          return
        }
        var minutes = timerMinutes
        // Reset stores 0, while OK stores the picker's choice. The Intent carries the button code,
        // which differs between OK and reset.
        if (which == DialogInterface.BUTTON_NEUTRAL) {
          minutes = 0
        }

        // タイマー時間だけは保持しておく
        val prefs = context.getSharedPreferences("radiko_conf", Context.MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putInt("timer_min", minutes)
        editor.apply()

        val intent = Intent().putExtra("DIALOG_TIMER_BTN", which)
        fragment.onActivityResult(targetRequestCode, Activity.RESULT_OK, intent)
      }
    }
  }

  fun clearViews() {
    viewCache?.let { it.clear() }
  }

  override fun onDestroyView() {
    super.onDestroyView()
    clearViews()
  }

}
