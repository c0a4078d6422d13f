// Stand-in for chauthai's ViewBinderHelper: keeps each bound SwipeRevealLayout's open state by id.
package com.chauthai.swipereveallayout;

import android.os.Bundle;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ViewBinderHelper {
    private static final String BUNDLE_KEY = "ViewBinderHelper_Bundle_Map_Key";
    private final Set<String> openIds = new HashSet<>();
    private final Map<String, SwipeRevealLayout> layouts = new HashMap<>();
    private final Map<SwipeRevealLayout, String> ids = new HashMap<>();
    private boolean openOnlyOne;

    /** Call in onBindViewHolder: the layout takes the open state saved for id. */
    public void bind(SwipeRevealLayout layout, String id) {
        String oldId = ids.remove(layout);
        if (oldId != null) layouts.remove(oldId);
        ids.put(layout, id);
        layouts.put(id, layout);
        layout.binder = null;
        if (openIds.contains(id)) layout.open(false);
        else layout.close(false);
        layout.binder = this;
    }

    public void setOpenOnlyOne(boolean openOnlyOne) {
        this.openOnlyOne = openOnlyOne;
    }

    void onStateChanged(SwipeRevealLayout layout, boolean open) {
        String id = ids.get(layout);
        if (id == null) return;
        if (!open) {
            openIds.remove(id);
            return;
        }
        if (openOnlyOne) {
            for (String other : new HashSet<>(openIds)) {
                SwipeRevealLayout l = layouts.get(other);
                if (l != null && l != layout) l.close(true);
                openIds.remove(other);
            }
        }
        openIds.add(id);
    }

    public void saveStates(Bundle outState) {
        if (outState == null) return;
        Bundle states = new Bundle();
        // Only open ids are written, each as true; the library's helper saves an int state for
        // every id it has bound.
        for (String id : openIds) states.putBoolean(id, true);
        outState.putBundle(BUNDLE_KEY, states);
    }

    public void restoreStates(Bundle inState) {
        if (inState == null || !inState.containsKey(BUNDLE_KEY)) return;
        Bundle states = inState.getBundle(BUNDLE_KEY);
        openIds.clear();
        openIds.addAll(states.keySet());
    }
}
