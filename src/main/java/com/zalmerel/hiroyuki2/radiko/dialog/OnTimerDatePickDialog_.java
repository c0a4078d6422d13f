/*
 * Fills OnTimerDatePickDialog's fields and binds its day circles through AndroidAnnotations'
 * view-change notifier. During onCreate it registers itself as a listener, reads the accent color
 * and loads the onTimerData argument. After onViewCreated, the notifier calls onViewChanged, which
 * looks up the checkbox and the seven day views in rootView and routes their clicks to toggleDay.
 * FragmentBuilder_ creates instances that carry the entry as a Parcelable argument. rootView and
 * checkBox are cleared in onDestroyView so no old view is kept.
 */
package com.zalmerel.hiroyuki2.radiko.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.zalmerel.hiroyuki2.radiko.R;
import com.zalmerel.hiroyuki2.radiko.data.OnTimerDataNonRealm;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class OnTimerDatePickDialog_ extends OnTimerDatePickDialog
    implements HasViews, OnViewChangedListener
{

    /**
     * Separate from the parent's private rootView. It is set from what the parent's onCreateView
     * returns and is used only for lookups here.
     */
    private View rootView;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static registration in init_ goes to whichever notifier is current. This instance's
        // notifier is therefore swapped in around init_, and the previous one is restored
        // afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        // Arguments and selectedColor are set before super.onCreate, so they are ready before the
        // dialog is built or shown.
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView. onViewChanged skips any day
        // view that comes back null.
        if (rootView == null) {
            return null;
        }
        return rootView.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps the view the parent returns, which is the layout inflated in onCreateDialog, so
        // lookups search that layout.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
        checkBox = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Unselected days use this accent color for their text and border.
        selectedColor = ContextCompat.getColor(getActivity(), R.color.colorAccent);
        // If there are no arguments or no "onTimerDataNonRealm" key, onTimerData keeps its
        // previous value, which is null for a fresh instance.
        loadArguments();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged now that rootView is set, so view lookups succeed.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static OnTimerDatePickDialog_.FragmentBuilder_ builder() {
        return new OnTimerDatePickDialog_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The checkbox is assigned as found, even if null. Each day listener is attached only when
        // its view exists.
        checkBox = hasViews.internalFindViewById(R.id.mcb);
        View view_sunday = hasViews.internalFindViewById(R.id.sunday);
        View view_monday = hasViews.internalFindViewById(R.id.monday);
        View view_tuesday = hasViews.internalFindViewById(R.id.tuesday);
        View view_wednesday = hasViews.internalFindViewById(R.id.wednesday);
        View view_thursday = hasViews.internalFindViewById(R.id.thursday);
        View view_friday = hasViews.internalFindViewById(R.id.friday);
        View view_saturday = hasViews.internalFindViewById(R.id.saturday);
        // Each of the seven listeners passes the clicked view to toggleDay, which uses the view's
        // id as the set entry.
        if (view_sunday!= null) {
            view_sunday.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OnTimerDatePickDialog_.this.toggleDay(view);
                }
            });
        }
        if (view_monday!= null) {
            view_monday.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OnTimerDatePickDialog_.this.toggleDay(view);
                }
            });
        }
        if (view_tuesday!= null) {
            view_tuesday.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OnTimerDatePickDialog_.this.toggleDay(view);
                }
            });
        }
        if (view_wednesday!= null) {
            view_wednesday.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OnTimerDatePickDialog_.this.toggleDay(view);
                }
            });
        }
        if (view_thursday!= null) {
            view_thursday.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OnTimerDatePickDialog_.this.toggleDay(view);
                }
            });
        }
        if (view_friday!= null) {
            view_friday.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OnTimerDatePickDialog_.this.toggleDay(view);
                }
            });
        }
        if (view_saturday!= null) {
            view_saturday.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OnTimerDatePickDialog_.this.toggleDay(view);
                }
            });
        }
    }

    private void loadArguments() {
        Bundle args_ = getArguments();
        if (args_ != null) {
            if (args_.containsKey("onTimerDataNonRealm")) {
                // The key must match the one written by FragmentBuilder_.onTimerData.
                onTimerData = ((OnTimerDataNonRealm) args_.getParcelable("onTimerDataNonRealm"));
            }
        }
    }

    /**
     * Collects arguments in the inherited args Bundle. build creates this subclass, so the
     * argument loading and view binding above run.
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<OnTimerDatePickDialog_.FragmentBuilder_, OnTimerDatePickDialog>
    {


        @Override
        public OnTimerDatePickDialog build() {
            OnTimerDatePickDialog_ fragment_ = new OnTimerDatePickDialog_();
            fragment_.setArguments(args);
            return fragment_;
        }

        /**
         * Stores the entry under "onTimerDataNonRealm", the key loadArguments reads back.
         */
        public OnTimerDatePickDialog_.FragmentBuilder_ onTimerData(OnTimerDataNonRealm onTimerData) {
            args.putParcelable("onTimerDataNonRealm", onTimerData);
            return this;
        }

    }

}
