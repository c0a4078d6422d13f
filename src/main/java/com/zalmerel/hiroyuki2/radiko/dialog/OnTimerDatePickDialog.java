/*
 * Lets the user pick one or more weekdays for an on-timer entry and returns them to a target
 * fragment. Tapping a day circle toggles its view id in a sorted set and recolors the circle and
 * its label. A single AlertDialog is built from an inflated layout, and onCreateView returns that
 * same view. In onStart the positive button's listener is replaced so Save can refuse an empty
 * selection. On success the entry, updated with the checkbox state and the chosen days, goes back
 * through onActivityResult. The fields onTimerData, checkBox and selectedColor are filled by the
 * subclass before use.
 */
package com.zalmerel.hiroyuki2.radiko.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.zalmerel.hiroyuki2.radiko.R;
import com.zalmerel.hiroyuki2.radiko.activity.WrapperActivity;
import com.zalmerel.hiroyuki2.radiko.data.OnTimerDataNonRealm;
import com.google.android.material.checkbox.MaterialCheckBox;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.TreeSet;

public class OnTimerDatePickDialog extends DialogFragment implements DialogInterface.OnClickListener, View.OnClickListener {

    OnTimerDataNonRealm onTimerData;
    MaterialCheckBox checkBox;
    private View rootView;

    private AlertDialog alertDialog;
    int selectedColor;

    /**
     * Flips whether the tapped circle's view id is in selectedDays, then recolors the circle and
     * the sibling tagged "DATE_TV" in the same parent. The clicked view must be a CircleImageView
     * that shares its parent with that label. For example, the first tap on an id adds it and
     * paints it accent; a second tap removes it and paints it white.
     */
    void toggleDay(View view) {
        boolean selected = selectedDays.contains(view.getId());
        if (selected) {
            selectedDays.remove(view.getId());
        } else {
            selectedDays.add(view.getId());
        }

        ViewGroup layout = (ViewGroup) view.getParent();
        TextView tv = layout.findViewWithTag("DATE_TV");
        updateDayView((CircleImageView) view, tv, !selected);
    }

    /**
     * A selected day gets an accent fill with white text and border. An unselected day gets a
     * white fill with text and border in selectedColor.
     */
    private void updateDayView(CircleImageView circleImageView, TextView tv, boolean selected) {

        if (selected) {
            circleImageView.setImageResource(R.color.colorAccent);
            tv.setTextColor(Color.WHITE);
            circleImageView.setBorderColor(Color.WHITE);
        } else {
            circleImageView.setImageDrawable(new ColorDrawable(Color.WHITE));
            tv.setTextColor(selectedColor);
            circleImageView.setBorderColor(selectedColor);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {


        // Built once and cached, so later calls reuse the same dialog and the same rootView that
        // onCreateView returns.
        if (alertDialog == null) {
            rootView = requireActivity().getLayoutInflater().inflate(R.layout.dialog_record_new, null);
            alertDialog = new AlertDialog.Builder(requireContext())
                    .setView(rootView)
                    .setPositiveButton(R.string.save, this)
                    .setNegativeButton(R.string.cancel, null)
                    .setTitle(R.string.dialog_title_on_timer)
                    .create();
        }

        return alertDialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return rootView;
    }


    /**
     * Holds the view ids of the tapped day circles, not day numbers. TreeSet keeps them sorted and
     * ignores duplicates.
     */
    private TreeSet<Integer> selectedDays = new TreeSet<>();

    @Override
    public void onStart() {
        super.onStart();
        // super.onStart has shown the dialog by this point, so getButton can return the positive
        // button.
        AlertDialog d = (AlertDialog) getDialog();
        if (d != null) {
            // Own listener so the dialog stays open when no day is selected
            Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(this);
        }
    }

    /**
     * Left empty. Saving runs in onClick(View), which onStart installs on the positive button in
     * place of the dialog's default handler, and that default handler would close the dialog.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {

    }

    @Override
    public void onClick(View v) {
        // With no day selected, a toast is shown and the dialog stays open. Otherwise the dialog
        // is dismissed first, and the result is sent only if a target fragment is set.
        if (selectedDays.isEmpty()) {
            WrapperActivity.showToast(requireContext(), R.string.toast_date_pick_error, Toast.LENGTH_SHORT);
            return;
        } else
            dismiss();
        if (getTargetFragment() == null)
            return;

        // Writes the checkbox state and the sorted view-id set into onTimerData, then returns it
        // under "ON_TIMER_DATA" with RESULT_OK.
        onTimerData.setDays(checkBox.isChecked(), selectedDays);
        Intent intent = new Intent().putExtra("ON_TIMER_DATA", onTimerData);

        getTargetFragment().onActivityResult(getTargetRequestCode(),
                Activity.RESULT_OK,
                intent);
    }
}
