/*
 * Adds AndroidAnnotations view plumbing and a builder to PermissionDialogFragment. It keeps the
 * view returned by the parent's onCreateView so internalFindViewById can search it, clears that
 * view in onDestroyView, and fires its notifier after onViewCreated. init_ registers nothing, so
 * no view-change listener is bound. The builder passes only what is placed in the inherited args
 * Bundle.
 */
package com.zalmerel.hiroyuki2.radiko.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PermissionDialogFragment_
    extends PermissionDialogFragment
    implements HasViews
{

    private View rootView;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This instance's notifier is current only while init_ and super.onCreate run; the
        // previous notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null when there is no view, before onCreateView or after onDestroyView.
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

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static PermissionDialogFragment_.FragmentBuilder_ builder() {
        return new PermissionDialogFragment_.FragmentBuilder_();
    }

    private void init_(Bundle savedInstanceState) {
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<PermissionDialogFragment_.FragmentBuilder_, PermissionDialogFragment>
    {


        @Override
        public PermissionDialogFragment build() {
            // Returns the subclass, typed as PermissionDialogFragment, with the collected args
            // attached.
            PermissionDialogFragment_ fragment_ = new PermissionDialogFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
