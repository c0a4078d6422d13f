/*
 * Opens a platform TimePickerDialog at the entry's stored hour and minute, in 24-hour mode when
 * the device setting asks for it. On confirmation it writes the chosen time back into the entry
 * and returns the entry to the target fragment. onTimerData must be set before onCreateDialog
 * runs.
 */
package com.zalmerel.hiroyuki2.radiko.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Window;
import android.widget.Button;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.zalmerel.hiroyuki2.radiko.R;
import com.zalmerel.hiroyuki2.radiko.data.OnTimerDataNonRealm;

public class OnTimerPickerDialog extends DialogFragment implements TimePickerDialog.OnTimeSetListener, DialogInterface.OnShowListener {

    OnTimerDataNonRealm onTimerData;


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Reads onTimerData.hour and onTimerData.minute directly, so onTimerData must not be null
        // here.
        TimePickerDialog td = new TimePickerDialog(getActivity(), this,
                onTimerData.hour, onTimerData.minute, DateFormat.is24HourFormat(getActivity()));
        // Both calls hide the dialog's title area.
        td.requestWindowFeature(Window.FEATURE_NO_TITLE);
        td.setCustomTitle(null);

        return td;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

        // Stores the picked time in onTimerData and returns it under "ON_TIMER_DATA" with
        // RESULT_OK. Without a target fragment nothing is sent.
        onTimerData.hour = hourOfDay;
        onTimerData.minute = minute;
        Intent intent = new Intent().putExtra("ON_TIMER_DATA", onTimerData);
        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        }
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // Hides the title and relabels the positive button with the on-timer title string.
        // getButton returns the button only once the dialog is showing.
        TimePickerDialog alertDialog = (TimePickerDialog) dialog;
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setCustomTitle(null);
        Button b = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        b.setText(R.string.dialog_title_on_timer);
    }
}
