// Stand-in for play-services-ads' MobileAds (no ad service here): initialisation and volume are no-ops.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, String applicationCode) {
    }

    public static void setAppVolume(float volume) {
    }
}
