/*
 * Gives fragments that do not host a RecyclerView shared helpers for toasts, progress dialogs,
 * alert and confirmation dialogs, the action bar title and view switching. Nearly every helper
 * first checks that the host activity exists and, when it is a DefaultActivity, that it is not
 * stopped; otherwise it silently does nothing. isActivityActive adds the isAdded check and guards
 * the confirmation and title helpers. Dialogs are shown through DialogFragmentAlert and
 * DialogFragmentConfirmation on the fragment manager, and confirmation answers come back to this
 * fragment as the target fragment.
 */
package it.velderex.separatedphotoeditingapp.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import it.velderex.separatedphotoeditingapp.activity.DefaultActivity;

/**
 * Extend this class when fragment is not using a Recycler View for its main layout.
 * It has some useful methods for managing loading progresses and errors.
 *
 */
public abstract class DefaultFragment extends Fragment {

    protected String userId = null;
    protected String sessionToken = null;

    /**
     * True only when an activity is attached, it is not a stopped DefaultActivity, and this
     * fragment is added; an activity of any other type counts as active.
     */
    protected boolean isActivityActive() {
        Activity activity = getActivity();
        return (activity != null && !(activity instanceof DefaultActivity && ((DefaultActivity) activity).isActivityStopped()) && isAdded());
    }

    /**
     * A null message shows nothing; lenght is handed to Toast unchanged, so it is expected to be
     * Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
     */
    protected void showToast(String strMessage, int lenght) {

        Activity activity = getActivity();
        if (activity != null && !(activity instanceof DefaultActivity && ((DefaultActivity) activity).isActivityStopped())) {
            if (strMessage != null) {
                Toast.makeText(activity, strMessage, lenght).show();
            }
        }
    }

    /**
     * Reuses the given dialog or creates one, updates its message and shows it only if it is not
     * already showing. The caller keeps the returned reference for the next call and for
     * dismissProgressDialog; null is returned when the activity is missing or stopped, even if a
     * dialog was passed in.
     */
    protected ProgressDialog showProgressDialog(ProgressDialog progressDialog, String strTitle) {

        Activity activity = getActivity();
        if (activity != null && !(activity instanceof DefaultActivity && ((DefaultActivity) activity).isActivityStopped())) {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(getActivity());
            }
            progressDialog.setMessage(strTitle);
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
            return progressDialog;
        } else {
            return null;
        }
    }

    /**
     * A null dialog, a missing activity or a stopped DefaultActivity makes this call a no-op.
     */
    protected void dismissProgressDialog(ProgressDialog progressDialog) {

        Activity activity = getActivity();
        if (progressDialog != null && activity != null && !(activity instanceof DefaultActivity && ((DefaultActivity) activity).isActivityStopped())) {
            progressDialog.dismiss();
        }
    }

    protected void showAlertDialog(int titleId, int messageId) {
        // Uses -1 as the task id, which DialogFragmentAlert hands to the OK listener as its which
        // argument.
        showAlertDialog(titleId, messageId, -1);
    }

    protected void showAlertDialog(int titleId, String message) {

        Activity activity = getActivity();
        if (activity != null && !(activity instanceof DefaultActivity && ((DefaultActivity) activity).isActivityStopped())) {
            DialogFragmentAlert alertDialogFragment = DialogFragmentAlert.newInstance(titleId, message);
            alertDialogFragment.show(getFragmentManager(), "alertDialog");
        }
    }

    protected void showAlertDialog(int titleId, int messageId, int taskId) {

        Activity activity = getActivity();
        if (activity != null && !(activity instanceof DefaultActivity && ((DefaultActivity) activity).isActivityStopped())) {
            DialogFragmentAlert alertDialogFragment = DialogFragmentAlert.newInstance(titleId, messageId, taskId);
            alertDialogFragment.show(getFragmentManager(), "alertDialog");
        }
    }

    /**
     * Resource ids are resolved only while active, because getString needs an attached fragment;
     * the text is then passed to the String overload.
     */
    protected void showConfirmDialog(int titleId, int messageId, int confId, int txtPositive, int txtNegative, boolean cancelable) {
        if (isActivityActive()) {
            String title = getString(titleId);
            String message = getString(messageId);
            showConfirmDialog(title, message, confId, txtPositive, txtNegative, cancelable);
        }
    }

    protected void showConfirmDialog(String title, String message, int confId, int txtPositive, int txtNegative, boolean cancelable) {
        if (isActivityActive()) {
            DialogFragmentConfirmation alertDialogFragment = DialogFragmentConfirmation.newInstance(title, message, confId, txtPositive, txtNegative);
            // Registering this fragment as target with request code confId lets
            // DialogFragmentConfirmation call back here first when this fragment implements its
            // ConfirmListener.
            alertDialogFragment.setTargetFragment(this, confId);
            // Only false is applied; a DialogFragment is cancelable by default, so true needs no
            // call.
            if (!cancelable) {
                alertDialogFragment.setCancelable(cancelable);
            }
            alertDialogFragment.show(getFragmentManager(), "confirm");
        }
    }

    /**
     * The title changes only when the host is an AppCompatActivity that has a support action bar;
     * otherwise the call is ignored.
     */
    protected void setTitle(String textToSet) {
        if (isActivityActive()) {
            Activity activity = getActivity();
            if (activity instanceof AppCompatActivity) {
                ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setTitle(textToSet);
                }
            }
        }
    }

    /**
     * Hides first, then shows; neither view may be null. GONE also removes the hidden view from
     * layout.
     */
    protected void switchView(View hidingView, View appearingView) {
        hidingView.setVisibility(View.GONE);
        appearingView.setVisibility(View.VISIBLE);
    }

    /**
     * With placeholderString 0 the plain resource string is returned. Otherwise the placeholder
     * resource is resolved and used as the single format argument, so a format containing %1$s
     * receives the placeholder's text. Any exception, such as an unknown id or a detached
     * fragment, leaves the empty string as the result.
     */
    protected String getFormattedString(int resString, int placeholderString) {
        String strToSet = "";
        try {
            if (placeholderString != 0) {
                strToSet = getString(resString, getString(placeholderString));
            } else {
                strToSet = getString(resString);
            }
        } catch (Exception e) {
        }
        return strToSet;
    }

}
