package com.alsatro.simple;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.Hashtable;

/**
 * Loads each asset font once and keeps it for the life of the process.
 */
public class FontCache {
    private static final String TAG = "FontCache";
    private static final Hashtable<String, Typeface> sFonts = new Hashtable<String, Typeface>();

    /**
     * Returns null when the font cannot be loaded, so the view keeps its default font.
     */
    public static Typeface get(String assetPath, Context context) {
        synchronized (sFonts) {
            Typeface typeface = sFonts.get(assetPath);
            if (typeface == null) {
                try {
                    typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
                    sFonts.put(assetPath, typeface);
                } catch (Exception e) {
                    Log.e(TAG, "Could not load font " + assetPath + ": " + e.getMessage());
                    return null;
                }
            }
            return typeface;
        }
    }
}
