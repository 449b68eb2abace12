/*
 * Immutable record of one share target: package name, display label and icon, set once in the
 * constructor and only read afterwards.
 */
package com.alsatro.simple.sharing;

import android.graphics.drawable.Drawable;

/**
 * One share target in the share grid.
 */
public class ShareApp {
    private final String mAppPackageName;
    private final String mLabel;
    private final Drawable mIcon;

    public ShareApp(String appPackageName, String label, Drawable icon) {
        mAppPackageName = appPackageName;
        mLabel = label;
        mIcon = icon;
    }

    public String getAppPackageName() {
        return mAppPackageName;
    }

    public String getLabel() {
        return mLabel;
    }

    /**
     * The same Drawable instance is returned on every call.
     */
    public Drawable getIcon() {
        return mIcon;
    }
}
