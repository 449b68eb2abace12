/*
 * Static accessors, each returning one weight or width of a single font family by passing a fixed
 * path under fonts/ and the caller's context to FontCache.get. Callers choose a style by method
 * name and never handle paths themselves; a mistyped path here only shows up when FontCache.get
 * runs.
 */
package com.alsatro.simple;

import android.content.Context;
import android.graphics.Typeface;

public class FontHelper {

    /**
     * Each method only selects the path; loading the typeface is left entirely to FontCache.
     */
    public static Typeface Helvetica_Bold(Context context) {
        return FontCache.get("fonts/HelveticaNeueLTStd-Bd.otf", context);
    }

    public static Typeface Helvetica_Roman(Context context) {
        return FontCache.get("fonts/HelveticaNeueLTStd-Roman.otf", context);
    }

    public static Typeface Helvetica_Black(Context context) {
        return FontCache.get("fonts/HelveticaNeueLTStd-Blk.otf", context);
    }

    public static Typeface Helvetica_Bold_Condensed(Context context) {
        return FontCache.get("fonts/HelveticaNeueLTStd-BdCn.otf", context);
    }

    public static Typeface Helvetica_Medium_Condensed(Context context) {
        return FontCache.get("fonts/HelveticaNeueLTStd-MdCn.otf", context);
    }

    public static Typeface Helvetica_Heavy_Condensed(Context context) {
        return FontCache.get("fonts/HelveticaNeueLTStd-HvCn.otf", context);
    }

    public static Typeface Helvetica_Condensed(Context context) {
        return FontCache.get("fonts/HelveticaNeueLTStd-Cn.otf", context);
    }

    public static Typeface Helvetica_Heavy(Context context) {
        return FontCache.get("fonts/HelveticaNeueLTStd-Hv.otf", context);
    }

    public static Typeface Helvetica_Lt(Context context) {
        return FontCache.get("fonts/HelveticaNeueLTStd-Lt.otf", context);
    }
}
