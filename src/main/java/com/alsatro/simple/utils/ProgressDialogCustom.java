/*
 * Shows a progress dialog and keeps it in one static field so dismissMyDialog can close it from
 * code that holds no reference to it. Each show overwrites the field, so only the newest dialog
 * can be dismissed this way.
 */
package com.alsatro.simple.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Keeps the last shown progress dialog so that it can be dismissed from elsewhere.
 */
public class ProgressDialogCustom {
    private static ProgressDialog sDialog;

    public static ProgressDialog show(Context context, String title, String message, boolean indeterminate,
            boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        sDialog = ProgressDialog.show(context, title, message, indeterminate, cancelable, cancelListener);
        return sDialog;
    }

    public static void dismissMyDialog() {
        if (sDialog != null && sDialog.isShowing()) {
            sDialog.dismiss();
        }
        // Cleared even when the dialog was not showing, so a second call does nothing.
        sDialog = null;
    }
}
