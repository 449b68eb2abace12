/*
 * Edit text field that reports when the user dismisses the soft keyboard with the back key.
 * onKeyPreIme sees the key before the input method consumes it, calls the listener set through
 * setKeyboardCloseListener, and still lets the event continue.
 */
package com.alsatro.simple;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class ZipCodeEditText extends EditText {
    /**
     * Stays null until setKeyboardCloseListener is called; in that case back presses are only
     * passed on.
     */
    private KeyboardCloseListener mListener;

    public interface KeyboardCloseListener {
        public void keyboardClosed();
    }

    public ZipCodeEditText(Context context) {
        super(context);        // parent EditText init
    }

    public ZipCodeEditText(Context context, AttributeSet attrs) {
        super(context, attrs); // parent EditText init
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        boolean retValue;

        // Only the release of the back key counts, so one press notifies the listener once rather
        // than on both its down and up events.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (mListener != null) mListener.keyboardClosed();
            retValue = false; // so the activity handles the close keyboard event too
        } else {
            retValue = super.onKeyPreIme(keyCode, event);
        }

        return retValue;
    }

    public void setKeyboardCloseListener(KeyboardCloseListener listener) {
        mListener = listener;
    }

}
