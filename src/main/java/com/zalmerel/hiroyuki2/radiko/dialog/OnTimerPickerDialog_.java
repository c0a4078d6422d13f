/*
 * Loads the entry argument for OnTimerPickerDialog during onCreate and offers a builder to pass it
 * in. It follows the AndroidAnnotations HasViews pattern: rootView is kept from onCreateView,
 * lookups search it, and onViewCreated notifies a per-instance notifier. No listener is registered
 * on that notifier here. The entry travels as a Parcelable under "onTimerDataNonRealm".
 */
package com.zalmerel.hiroyuki2.radiko.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalmerel.hiroyuki2.radiko.data.OnTimerDataNonRealm;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class OnTimerPickerDialog_ extends OnTimerPickerDialog
    implements HasViews
{

    private View rootView;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps this instance's notifier in around init_ so any registration made there binds to
        // it, then restores the prior notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Loading arguments before super.onCreate means onTimerData is set by the time
        // onCreateDialog reads its hour and minute.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before the view exists and after onDestroyView.
        if (rootView == null) {
            return null;
        }
        return rootView.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
    }

    private void init_(Bundle savedInstanceState) {
        loadArguments();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static OnTimerPickerDialog_.FragmentBuilder_ builder() {
        return new OnTimerPickerDialog_.FragmentBuilder_();
    }

    private void loadArguments() {
        Bundle args_ = getArguments();
        if (args_ != null) {
            if (args_.containsKey("onTimerDataNonRealm")) {
                // Reads the same key that FragmentBuilder_.onTimerData writes. Without it,
                // onTimerData stays null for a fresh instance.
                onTimerData = ((OnTimerDataNonRealm) args_.getParcelable("onTimerDataNonRealm"));
            }
        }
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<OnTimerPickerDialog_.FragmentBuilder_, OnTimerPickerDialog>
    {


        @Override
        public OnTimerPickerDialog build() {
            // Creates the subclass so loadArguments runs on creation.
            OnTimerPickerDialog_ fragment_ = new OnTimerPickerDialog_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public OnTimerPickerDialog_.FragmentBuilder_ onTimerData(OnTimerDataNonRealm onTimerData) {
            args.putParcelable("onTimerDataNonRealm", onTimerData);
            return this;
        }

    }

}
