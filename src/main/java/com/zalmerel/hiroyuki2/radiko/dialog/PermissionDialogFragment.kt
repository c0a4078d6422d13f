/*
 * Shows a confirm-or-deny dialog and, when the user confirms, hands the request back to the target
 * fragment. newInstance packs an output format id, an external-output flag or a cloned program
 * into the arguments. onCreate unpacks them into fields, and onClick turns those fields into a
 * result Intent passed to onActivityResult.
 */
package com.zalmerel.hiroyuki2.radiko.dialog

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.zalmerel.hiroyuki2.radiko.R
import com.zalmerel.hiroyuki2.radiko.data.PrgData
import java.io.Serializable
import java.util.HashMap

open class PermissionDialogFragment : DialogFragment(), DialogInterface.OnClickListener {

  private var viewCache: HashMap<Int, View>? = null

  private var checkedFormatId: Int? = null
  private var isExt: Boolean? = false
  private var prgData: PrgData? = null

  companion object {
    fun newInstance(formatId: Int? = null, isExt: Boolean? = null,
                    prgDataCloned: PrgData? = null) =
      PermissionDialogFragment().apply {
        arguments = bundleOf(
          "checkedFormatId" to formatId,
          "isExt" to isExt,
          "prgDataCloned" to prgDataCloned
        )
      }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // A null formatId or isExt reads back as 0 or false, because getInt and getBoolean fall back
    // to their defaults.
    arguments?.let { args ->
      checkedFormatId = args.getInt("checkedFormatId")
      isExt = args.getBoolean("isExt")
      prgData = args.getSerializable("prgDataCloned") as PrgData?
    }
  }

  private var dialog: Dialog? = null

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    // The dialog is built once per fragment instance, and later calls return the same Dialog
    // object.
    if (dialog == null) {
      dialog = androidx.appcompat.app.AlertDialog.Builder(requireContext(), R.style.Theme_Dialog_Radiko_Alert)
        .setMessage(R.string.permission_dialog_message)
        .setNegativeButton(R.string.permission_dialog_negative, this)
        .setPositiveButton(R.string.permission_dialog_positive, this)
        .create()
    }
    return dialog!!
  }

  override fun onClick(dialogInterface: DialogInterface, which: Int) {
    if (which == DialogInterface.BUTTON_POSITIVE) {
      val intent = Intent()
      // The result carries either the program or the format and destination, never both, so only
      // one of the two sets of extras is present.
      if (prgData == null) {
        intent.putExtra("FILE_OUTPUT_FORMAT", checkedFormatId as Serializable?)
          .putExtra("FILE_OUTPUT_TO_EXTERNAL", isExt as Serializable?)
      } else {
        intent.putExtra("PRG_DATA", prgData)
      }
      // Only the positive button reports a result, while the negative button just dismisses the
      // dialog. Without a target fragment, nothing is delivered.
      targetFragment?.onActivityResult(targetRequestCode, Activity.RESULT_OK, intent)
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
