// Stand-in for Google Analytics of Google Play services (not served by any registry here):
// sends nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    public void setScreenName(String screenName) {
    }

    public void setAppVersion(String version) {
    }

    public void send(Map<String, String> params) {
    }
}
