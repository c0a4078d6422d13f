/*
 * Lets the user pick a prefecture and a start and end date for search, and stores them as spinner
 * positions in the radiko_conf preferences. onAttach loads the preferences and the prefecture
 * names. onCreateDialog inflates the layout and seeds the three spinners from the saved positions.
 * The Save button writes the positions back and asks MainActivity to reload the search. The
 * preferences are dropped in onDetach, so building and saving the dialog rely on the fragment
 * being attached.
 */
package com.zalmerel.hiroyuki2.radiko.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.zalmerel.hiroyuki2.radiko.R
import com.zalmerel.hiroyuki2.radiko.Util
import com.zalmerel.hiroyuki2.radiko.activity.MainActivity
import com.zalmerel.hiroyuki2.radiko.fragment.TimetableFragment
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap

class SearchConfDialogFragment : DialogFragment() {

  private var viewCache: HashMap<Int, View>? = null

  private var prefs: SharedPreferences? = null
  private lateinit var prefectureArr: Array<String>

  override fun onAttach(context: Context) {
    // Both fields are loaded before the dialog is created, because setupAreaSpinner and the Save
    // handler read them.
    prefs = context.getSharedPreferences("radiko_conf", Context.MODE_PRIVATE)
    prefectureArr = context.resources.getStringArray(R.array.prefectures)

    super.onAttach(context)
  }

  override fun onDetach() {
    prefs = null
    super.onDetach()
  }

  companion object {
    fun newInstance(): SearchConfDialogFragment {
      val fragment = SearchConfDialogFragment()
      fragment.arguments = Bundle()
      return fragment
    }
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val inflater = requireActivity().layoutInflater
    val view = inflater.inflate(R.layout.dialog_search_conf, null)

    val startSpinner = view.findViewById<Spinner>(R.id.start_spinner)
    val endSpinner = view.findViewById<Spinner>(R.id.end_spinner)
    val areaSpinner = view.findViewById<Spinner>(R.id.area_spinner)

    setupAreaSpinner(areaSpinner)
    setupFilterSpinners(startSpinner, endSpinner)

    return AlertDialog.Builder(requireContext())
      .setView(view)
      .setPositiveButton(getString(R.string.save), object : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
          val prefs = prefs!!
          val editor = prefs.edit()
          // Positions are stored, not labels: the area index points into R.array.prefectures, and
          // the date indices point into the list built by createDateAdapter.
          editor.putInt("prefecture_array_index", areaSpinner.selectedItemPosition)
          editor.putInt("search_filter_start", startSpinner.selectedItemPosition)
          editor.putInt("search_filter_end", endSpinner.selectedItemPosition)
          // apply updates the in-memory preferences at once, so reloadSearch, called next, already
          // sees the new values.
          editor.apply()
          (activity as MainActivity?)?.reloadSearch()
        }
      })
      .setNegativeButton(R.string.cancel, null)
      .create()

  }

  private fun setupAreaSpinner(spinner: Spinner) {
    // Without a saved value, the first prefecture in the array is selected.
    val selectedIndex = prefs!!.getInt("prefecture_array_index", 0)

    val areaSpinnerAdapter = ArrayAdapter(requireContext(), R.layout.dialog_spinner_item, prefectureArr)
    areaSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

    spinner.adapter = areaSpinnerAdapter
    spinner.setSelection(selectedIndex)
  }

  private fun setupFilterSpinners(startSpinner: Spinner, endSpinner: Spinner) {
    val dateSpinnerAdapter = createDateAdapter()
    // Both spinners share one adapter, so a start position and an end position always index the
    // same list of dates.
    startSpinner.adapter = dateSpinnerAdapter
    endSpinner.adapter = dateSpinnerAdapter

    // The default start of 0 is the oldest date in the list, MAX_DAY_OFFSET days ago.
    val start = prefs!!.getInt("search_filter_start", 0)
    // The default end is MAX_DAY_OFFSET - 1, the position before the last in the date list, which
    // is yesterday.
    val end = prefs!!.getInt(
        "search_filter_end",
        TimetableFragment.MAX_DAY_OFFSET - 1
    )
    startSpinner.setSelection(start)
    endSpinner.setSelection(end)
  }

  // MAX_DAY_OFFSET 日前から今日までの日付を並べる
  private fun createDateAdapter() : ArrayAdapter<String> {
    val cal = Util.copyCalendar(Util.getTokyoCalendar())
    // Going back MAX_DAY_OFFSET days and then adding MAX_DAY_OFFSET + 1 entries lists the dates
    // from MAX_DAY_OFFSET days ago to today, so position p is the date SearchFragment searches
    // (now - MAX_DAY_OFFSET + p). For example, with 6 the list holds 6 days ago through today.
    cal.add(Calendar.DATE, -TimetableFragment.MAX_DAY_OFFSET)

    val dateList = ArrayList<String>()
    // The inclusive range yields MAX_DAY_OFFSET + 1 labels. Each label is taken before the
    // calendar moves forward, so the first label is the oldest day and the last is today.
    for (i in 0..TimetableFragment.MAX_DAY_OFFSET) {
      val dateString = Util.formatDateLabel(cal)
      dateList.add(dateString)
      cal.add(Calendar.DATE, 1)
    }

    val dateSpinnerAdapter =
        ArrayAdapter(requireContext(), R.layout.dialog_spinner_item, dateList.toTypedArray())
    dateSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    return dateSpinnerAdapter
  }

  fun clearViews() {
    viewCache?.let { it.clear() }
  }

  override fun onDestroyView() {
    super.onDestroyView()
    clearViews()
  }

}
