// Stand-in for Google Analytics of Google Play services (not served by any registry here).
package com.google.android.gms.analytics;

public interface Logger {
    void setLogLevel(int level);
}
