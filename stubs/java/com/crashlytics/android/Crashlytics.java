// Stand-in for the Crashlytics SDK (not served by any registry here): records nothing.
package com.crashlytics.android;

public class Crashlytics {
    private static Crashlytics sInstance;

    public final Core core = new Core();

    public Crashlytics() {
        synchronized (Crashlytics.class) {
            if (sInstance == null) {
                sInstance = this;
            }
        }
    }

    public static synchronized Crashlytics getInstance() {
        if (sInstance == null) {
            sInstance = new Crashlytics();
        }
        return sInstance;
    }

    public static class Core {
        public void setString(String key, String value) {
        }

        public void setInt(String key, int value) {
        }
    }
}
