/*
 * onKeyPreIme sees the key before the keyboard consumes it, so the listener hears of a Back
 * release while the keyboard is still up. showing is always false here, and nothing in this class
 * reports true.
 */
package it.velderex.separatedphotoeditingapp.view;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;

/**
 * An EditText that reports the Back key which closes the soft keyboard, as the keyboard hiding.
 */
public class BackOverrideEditText extends AppCompatEditText {

    public interface KeyboardListener {
        void onStateChanged(BackOverrideEditText keyboardEditText, boolean showing);
    }

    /**
     * One listener at a time; setting null stops the callbacks.
     */
    private KeyboardListener listener;

    public BackOverrideEditText(Context context) {
        super(context);
    }

    public BackOverrideEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BackOverrideEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnKeyboardListener(KeyboardListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && listener != null) {
            listener.onStateChanged(this, false);
        }
        // Passing the event on lets the keyboard still close; the callback only observes it.
        return super.onKeyPreIme(keyCode, event);
    }
}
