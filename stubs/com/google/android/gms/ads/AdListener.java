// Stand-in for play-services-ads' AdListener (the callbacks the app overrides).
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
