/*
 * Keeps the app's default SharedPreferences in a static field and offers typed get and set helpers
 * over it. init must run before any other call, at application start as the exception message
 * says; otherwise getSharedPreferences throws IllegalStateException.
 */
package com.alsatro.simple.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class SharedPref {
    private static SharedPreferences mSharedPreferences;
    private static String TAG = "Shared Pref";

    public static void init(Context context) {
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static SharedPreferences getSharedPreferences() {
        if(mSharedPreferences == null)
            throw new IllegalStateException("Have you called SharedPref.init at application start??");

        return mSharedPreferences;
    }

    public static final boolean getBooleanPreference(String pref, boolean defaultVal) {
        return getSharedPreferences().getBoolean(pref, defaultVal);
    }

    /**
     * commit writes synchronously on the calling thread, and its success result is not checked.
     */
    public static void setBooleanPreference(String pref, boolean val) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean(pref, val);
        editor.commit();
    }

    /**
     * Returns null when the key has never been set. The value read is also written to the debug
     * log.
     */
    public static String getStringPref(String pref) {
        Log.d(TAG, "get pref: " + pref + " value: " + getSharedPreferences().getString(pref, null));
        return getSharedPreferences().getString(pref, null);
    }

    public static void setStringPreference(String pref, String val) {
        Log.d(TAG, "set pref: " + pref + " value: " + val);
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(pref, val);
        editor.commit();
    }
}
