package com.alsatro.simple;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

/**
 * class for showing a progress dialog
 */
class BorderLessProgress extends Dialog implements BorderLessProgressCancelListener {

    private TextView mTxtview;
    private BorderLessProgressCancelListener mCancelListener;

    /**
     * Private; create through show(), which also displays the dialog.
     */
    private BorderLessProgress(Context context, final String message, final BorderLessProgressCancelListener iListener) {
        super(context, R.style.borderlessprogress);
        setContentView(R.layout.borderlessprogress);
        initView(context, message, iListener);
    }

    /**
     * Shows the dialog at once. Keep the returned dialog to dismiss it or update its message.
     */
    public static BorderLessProgress show(Context context, final String message,
                                          final BorderLessProgressCancelListener iListener) {
        BorderLessProgress progressDialog = new BorderLessProgress(context, message, iListener);
        progressDialog.show();
        return progressDialog;
    }

    /**
     * Initialize the view components.
     *
     * @param iListener cancel listener.
     * @param message   text message.
     * @param context   context.
     */
    private void initView(Context context, final String message,
                          final BorderLessProgressCancelListener iListener) {
        setTitle("");

        // configuration for cancelable.
        if (iListener != null) {
            // With a listener, back or outside cancel reaches it through progressCancelledByUser.
            // Without one, the user cannot cancel the dialog.
            mCancelListener = iListener;
            setCancelable(true);

            setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    progressCancelledByUser();
                }
            });
        } else {
            setCancelable(false);
            setOnCancelListener(null);
        }

        mTxtview = (TextView) findViewById(R.id.txtMessage);
        updateMessage(message);
    }

    /**
     * method to update the text message in the view.
     *
     * @param message message text data.
     */
    public void updateMessage(String message) {
        mTxtview.setText(message);
        // A null or empty message hides the text view. A later non-empty message shows it again.
        if(message==null || message.isEmpty())
            mTxtview.setVisibility(View.GONE);
        else
            mTxtview.setVisibility(View.VISIBLE);
    }

    /**
     * The dialog acts as its own cancel listener and forwards to the one given, if any.
     */
    @Override
    public void progressCancelledByUser() {
        if (mCancelListener != null) {
            mCancelListener.progressCancelledByUser();
        }
    }
}
