// Stand-in for the comScore SDK (not served by any registry here): does nothing.
package com.comscore.analytics;

import android.content.Context;

public class comScore {
    public static void setAppContext(Context context) {
    }

    public static void onEnterForeground() {
    }

    public static void onExitForeground() {
    }
}
