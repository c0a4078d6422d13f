/*
 * Lets the user choose a playback speed from a fixed list and saves it through PlayBack. The
 * current speed is read when the fragment attaches. The subclass binds speedPicker and unitLabel
 * and calls setupPicker, and each picker change updates speed. Only the positive button writes the
 * speed back and notifies the target fragment, with RESULT_OK and no data. The AlertDialog and its
 * inflated layout are built once, and the same view is returned from onCreateView.
 */
package com.zalmerel.hiroyuki2.radiko.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.zalmerel.hiroyuki2.radiko.R;
import com.zalmerel.hiroyuki2.radiko.data.PlayBack;

import java.util.ArrayList;
import java.util.List;

public class PlaySpeedDialogFragment extends DialogFragment implements DialogInterface.OnClickListener, NumberPicker.OnValueChangeListener {

    NumberPicker speedPicker;
    TextView unitLabel;

    private float speed;
    private PlayBack playBack;

    private Dialog dialog;
    private View rootView;
    private List<Float> speedOptions;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Cached, so a repeated onCreateDialog reuses both the dialog and rootView.
        if (dialog == null) {

            rootView = requireActivity().getLayoutInflater().inflate(R.layout.dialog_play_speed, null);
            dialog = new AlertDialog.Builder(requireContext(), R.style.Theme_AppCompat_Light_Dialog_Alert)
                    .setView(rootView)
                    .setPositiveButton("設定", this)
                    .setNegativeButton("キャンセル", this)
                    .create();
        }

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A PlayBack is created per attach from the context and dropped in onDetach. speed starts
        // from the stored value.
        playBack = new PlayBack(context);
        speed = playBack.getSpeed();
    }

    @Override
    public void onDetach() {
        playBack = null;
        super.onDetach();
    }

    void setupPicker() {
        speedOptions = new ArrayList<>();
        speedOptions.add(0.5f);
        speedOptions.add(0.8f);
        speedOptions.add(0.9f);
        speedOptions.add(1.0f);
        speedOptions.add(1.1f);
        speedOptions.add(1.2f);
        speedOptions.add(1.5f);
        speedOptions.add(2.0f);

        // Values run from 1 to 8, one per option. The displayed values replace the numbers with
        // the option text, for example "0.5".
        speedPicker.setMinValue(1);
        speedPicker.setMaxValue(speedOptions.size());

        String[] options = new String[speedOptions.size()];
        for (int i = 0; i < speedOptions.size(); i++) {
            options[i] = Float.toString(speedOptions.get(i));
        }
        speedPicker.setDisplayedValues(options);

        // indexOf compares boxed Floats with equals, so the stored speed must match an option
        // exactly. For example, 1.0f gives index 3 and picker value 4, while 1.3f is not found and
        // falls back to the first option, 0.5f.
        int currentIndex = speedOptions.indexOf(speed);
        if (currentIndex == -1)
            currentIndex = 0;

        // Picker values are 1-based
        speedPicker.setValue(currentIndex + 1);
        speedPicker.setOnValueChangedListener(this);

        unitLabel.setText(R.string.play_speed_unit);
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        // Maps the 1-based picker value back to an option. For example, newVal 8 gives 2.0f.
        speed = speedOptions.get(newVal - 1);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // The negative button also calls this method and does nothing. The speed is saved only on
        // the positive button and only when a target fragment is set.
        if (which == DialogInterface.BUTTON_POSITIVE && getTargetFragment() != null) {
            playBack.setSpeed(speed);
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
        }
    }
}
