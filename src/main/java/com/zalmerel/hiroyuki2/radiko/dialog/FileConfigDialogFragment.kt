/*
 * Lets the user choose an output location (external or local) and one of five audio formats, then
 * returns both choices to the target fragment when OK is pressed. onCreateDialog inflates the
 * layout, and setupRadioButtons binds the buttons, attaches this class as their change listener
 * and restores the stored choices. onCheckedChanged keeps each group to one checked button and
 * records the chosen format in selectedFormat, which onClick sends together with the location.
 * onDetach drops the button references.
 */
package com.zalmerel.hiroyuki2.radiko.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.RadioButton
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.zalmerel.hiroyuki2.radiko.R
import com.zalmerel.hiroyuki2.radiko.worker.HttpChain

class FileConfigDialogFragment : DialogFragment(), DialogInterface.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Format code from HttpChain.toFormat. It starts at 0 and changes only in onCheckedChanged,
     * which can also fire when setupRadioButtons checks the saved format button.
     */
    private var selectedFormat = 0
    private var externalRadio: RadioButton? = null
    private var localRadio: RadioButton? = null
    private var wavRadio: RadioButton? = null
    private var mp3Radio: RadioButton? = null
    private var flacRadio: RadioButton? = null
    private var m4aRadio: RadioButton? = null
    private var aacRadio: RadioButton? = null
    private var viewCache: HashMap<Int, View>? = null
    /**
     * Drops the button references when the fragment leaves its activity, so they no longer hold
     * the dialog's views.
     */
    public override fun onDetach() {
        externalRadio = null
        localRadio = null
        aacRadio = null
        wavRadio = null
        flacRadio = null
        m4aRadio = null
        mp3Radio = null
        super.onDetach()
    }

    private fun bindViews(root: View) {
        externalRadio = root.findViewById(R.id.radio_external)
        localRadio = root.findViewById(R.id.radio_local)
        wavRadio = root.findViewById(R.id.cb_wav)
        flacRadio = root.findViewById(R.id.cb_flac)
        mp3Radio = root.findViewById(R.id.cb_mp3)
        m4aRadio = root.findViewById(R.id.cb_m4a)
        aacRadio = root.findViewById(R.id.cb_aac)
    }

    private fun setupRadioButtons(root: View) {
        bindViews(root)
        // Listeners are attached before the saved state is restored. Checking the saved buttons
        // below therefore goes through onCheckedChanged, which clears the other buttons of each
        // group.
        externalRadio!!.setOnCheckedChangeListener(this)
        localRadio!!.setOnCheckedChangeListener(this)
        listOf<RadioButton>(wavRadio!!, aacRadio!!, m4aRadio!!, flacRadio!!, mp3Radio!!)
                .forEach { it.setOnCheckedChangeListener(this) }
        val sp = activity!!.getSharedPreferences(
                "radiko_conf",
                Context.MODE_PRIVATE)
        (if (sp.getBoolean("file_output_to_external", false)) externalRadio else localRadio)!!.isChecked = true
        val savedFormat = sp.getInt("file_output_format", 0)
        // The stored format code, default 0, is turned into a button view id by
        // HttpChain.toViewId, and that button is checked.
        val viewId = HttpChain.toViewId(savedFormat)
        val button = root.findViewById<RadioButton>(viewId)
        button.isChecked = true
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = requireActivity().layoutInflater
                .inflate(2131492931, null)
        setupRadioButtons(view)
        return AlertDialog.Builder(requireContext())
                .setView(view)
                .setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(2131820654, null).create()
    }

    override fun onClick(dialog: DialogInterface, which: Int) {
        // Only the OK button sends a result, since the negative button has no listener. Nothing is
        // sent once the fragment has left its activity.
        if (which != DialogInterface.BUTTON_POSITIVE) return
        if (activity == null) return
        // The location is read from the button itself, while the format comes from selectedFormat.
        val external = externalRadio!!.isChecked
        val intent = Intent().putExtra("FILE_OUTPUT_TO_EXTERNAL", external)
                .putExtra("FILE_OUTPUT_FORMAT", selectedFormat)
        targetFragment?.onActivityResult(targetRequestCode, Activity.RESULT_OK, intent)
    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        val id = buttonView.id
        if (id == R.id.radio_local) {
            // Keeps the location pair opposite. The echoed change on the other button sets this
            // one to the value it already has, so no further event fires and the calls stop.
            externalRadio!!.isChecked = !isChecked
        } else if (id == R.id.radio_external) {
            localRadio!!.isChecked = !isChecked
        } else if (id == R.id.cb_mp3) {
            setCheckedSilently(m4aRadio!!, !isChecked)
            setCheckedSilently(aacRadio!!, !isChecked)
            setCheckedSilently(wavRadio!!, !isChecked)
            setCheckedSilently(flacRadio!!, !isChecked)
            selectedFormat = HttpChain.toFormat(id)
        } else if (id == R.id.cb_m4a) {
            setCheckedSilently(mp3Radio!!, !isChecked)
            setCheckedSilently(aacRadio!!, !isChecked)
            setCheckedSilently(wavRadio!!, !isChecked)
            setCheckedSilently(flacRadio!!, !isChecked)
            selectedFormat = HttpChain.toFormat(id)
        } else if (id == R.id.cb_aac) {
            setCheckedSilently(mp3Radio!!, !isChecked)
            setCheckedSilently(m4aRadio!!, !isChecked)
            setCheckedSilently(wavRadio!!, !isChecked)
            setCheckedSilently(flacRadio!!, !isChecked)
            selectedFormat = HttpChain.toFormat(id)
        } else if (id == R.id.cb_flac) {
            setCheckedSilently(mp3Radio!!, !isChecked)
            setCheckedSilently(m4aRadio!!, !isChecked)
            setCheckedSilently(aacRadio!!, !isChecked)
            setCheckedSilently(wavRadio!!, !isChecked)
            selectedFormat = HttpChain.toFormat(id)
        } else if (id == R.id.cb_wav) {
            setCheckedSilently(mp3Radio!!, !isChecked)
            setCheckedSilently(m4aRadio!!, !isChecked)
            setCheckedSilently(aacRadio!!, !isChecked)
            setCheckedSilently(flacRadio!!, !isChecked)
            selectedFormat = HttpChain.toFormat(id)
        }
    }

    private fun setCheckedSilently(button: RadioButton, checked: Boolean) {
        // Detaching the listener while setting the state stops this change from re-entering
        // onCheckedChanged, which would otherwise toggle the other format buttons again.
        button.setOnCheckedChangeListener(null)
        button.isChecked = checked
        button.setOnCheckedChangeListener(this)
    }

    fun clearViewCache() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    companion object {
        fun newInstance(): FileConfigDialogFragment {
            return FileConfigDialogFragment().apply { arguments = Bundle() }
        }
    }
}
