// Stand-in for ozodrukh's CircularReveal (io.codetail.animation.ViewAnimationUtils): hands on to the platform's.
package io.codetail.animation;

import android.animation.Animator;
import android.view.View;

public final class ViewAnimationUtils {
    private ViewAnimationUtils() {
    }

    public static Animator createCircularReveal(View view, int centerX, int centerY, float startRadius, float endRadius) {
        // The platform call exists only from API 21, while the library's own reveal also runs on
        // older versions.
        return android.view.ViewAnimationUtils.createCircularReveal(view, centerX, centerY, startRadius, endRadius);
    }
}
