/*
 * Binds PlaySpeedDialogFragment's picker and unit label, then configures the picker. During
 * onCreate it registers itself on this instance's notifier. After onViewCreated, the notifier
 * calls onViewChanged, which finds the two views in rootView and runs setupPicker. The views are
 * cleared in onDestroyView, and the builder attaches any args to a new instance.
 */
package com.zalmerel.hiroyuki2.radiko.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalmerel.hiroyuki2.radiko.R;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PlaySpeedDialogFragment_
    extends PlaySpeedDialogFragment
    implements HasViews, OnViewChangedListener
{

    private View rootView;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration in init_ goes to the current notifier, so this instance's notifier is
        // swapped in and the previous one restored after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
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
        // Keeps the layout the parent inflated in onCreateDialog so the picker and label can be
        // found in it.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
        speedPicker = null;
        unitLabel = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static PlaySpeedDialogFragment_.FragmentBuilder_ builder() {
        return new PlaySpeedDialogFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // setupPicker calls methods on both views, so both ids must be present in the layout the
        // parent inflated. This runs only after onViewCreated, once rootView is set.
        speedPicker = hasViews.internalFindViewById(R.id.number_picker);
        unitLabel = hasViews.internalFindViewById(R.id.unit);
        setupPicker();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<PlaySpeedDialogFragment_.FragmentBuilder_, PlaySpeedDialogFragment>
    {


        @Override
        public PlaySpeedDialogFragment build() {
            // Returns the subclass so the view binding above runs, typed as
            // PlaySpeedDialogFragment.
            PlaySpeedDialogFragment_ fragment_ = new PlaySpeedDialogFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
