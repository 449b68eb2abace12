// Stand-in for Google Mobile Ads of Google Play services (not served by any registry here): no ad
// ever loads, so none of these is called.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }

    public void onAdOpened() {
    }
}
