// Stand-in for firebase-jobdispatcher's Trigger.
package com.firebase.jobdispatcher;

public final class Trigger {
    private Trigger() {
    }

    /** windowStart and windowEnd are seconds from now; the job runs at windowStart. */
    public static JobTrigger executionWindow(int windowStart, int windowEnd) {
        if (windowStart < 0 || windowEnd < windowStart) throw new IllegalArgumentException("bad window");
        return new JobTrigger(windowStart, windowEnd);
    }
}
