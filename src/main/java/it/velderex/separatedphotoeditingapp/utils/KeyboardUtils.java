package it.velderex.separatedphotoeditingapp.utils;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import it.velderex.separatedphotoeditingapp.activity.DefaultActivity;

public class KeyboardUtils {

    public static boolean isKeyboardShown(DefaultActivity activity) {
        boolean wasShown = false;

        // Hide the keyboard if a view has focus; the result tells whether it was shown
        if (activity.getCurrentFocus() != null) {
            InputMethodManager inputManager = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            wasShown = inputManager.hideSoftInputFromWindow(activity
                    .getCurrentFocus().getWindowToken(), 0);
        }

        return wasShown;
    }
}
