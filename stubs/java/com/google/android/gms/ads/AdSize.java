// Stand-in for Google Mobile Ads of Google Play services (not served by any registry here).
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize MEDIUM_RECTANGLE = new AdSize();

    private AdSize() {
    }
}
