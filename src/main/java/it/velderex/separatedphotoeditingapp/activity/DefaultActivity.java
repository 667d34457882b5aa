/*
 * Base activity that records whether it is in the foreground and lets subclasses show dialogs only
 * while it is. onResume sets the flag and onPause clears it. The progress, alert and confirmation
 * helpers check this flag first and silently do nothing when it is false, so a request made while
 * the activity is paused is dropped rather than queued. Subclasses share the user id, session
 * token and progress dialog fields.
 */
package it.velderex.separatedphotoeditingapp.activity;

import android.app.ProgressDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import it.velderex.separatedphotoeditingapp.fragment.DialogFragmentAlert;
import it.velderex.separatedphotoeditingapp.fragment.DialogFragmentConfirmation;

public abstract class DefaultActivity extends AppCompatActivity {

    protected static final String DIALOG_ARGS_MSG = "MSG";
    protected static final String DIALOG_ARGS_TITLE = "TITLE";

    protected static final int DIALOG_ALERT = 1;
    protected static final int DIALOG_CONN_ERR = 2;
    protected static final int DIALOG_RETRY = 3;
    protected static final int DIALOG_NOT_AUTH = 4;
    protected static final int DIALOG_LOGOUT = 5;


    protected String userId;
    protected String sessionToken;
    protected ProgressDialog progressDialog;
    /**
     * Starts false as a default boolean, so dialog calls made in onCreate or onStart, before the
     * first onResume, are ignored.
     */
    protected boolean isActivityActive;

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("DefaultActivity", "onResume");
        isActivityActive = true;
        if(sessionToken == null){
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i("DefaultActivity", "onPause");
        isActivityActive = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * The isShowing check keeps show from running twice on a dialog that is already visible.
     */
    public void showProgressDialog(ProgressDialog dialog){
        if (isActivityActive && dialog != null) {
            if(!dialog.isShowing()) {
                dialog.show();
            }
        }
    }

    /**
     * Dismissal is also skipped while inactive, so a dialog shown before onPause stays up until a
     * later call made after onResume.
     */
    public void dismissProgressDialog(ProgressDialog dialog){
        if (isActivityActive && dialog != null) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * GONE also frees the outgoing view's layout space, unlike INVISIBLE, so the incoming view can
     * take its place.
     */
    protected void switchView(View viewOut, View viewIn){
        viewOut.setVisibility(View.GONE);
        viewIn.setVisibility(View.VISIBLE);
    }

    /**
     * Every alert overload uses the fragment tag "alertDialog".
     */
    protected void showAlertDialog(int title, int message, int taskId){
        if(isActivityActive) {
            DialogFragmentAlert alertDialogFragment = DialogFragmentAlert.newInstance(title, message, taskId);
            alertDialogFragment.show(getSupportFragmentManager(), "alertDialog");
        }
    }

    protected void showAlertDialog(int title, String message) {
        if(isActivityActive) {
            DialogFragmentAlert alertDialogFragment = DialogFragmentAlert.newInstance(title, message);
            alertDialogFragment.show(getSupportFragmentManager(), "alertDialog");
        }
    }

    protected void showConfirmDialog(String title, String message, int taskId, int positiveBtn, int negativeButton) {
        if(isActivityActive) {
            DialogFragmentConfirmation dialog = DialogFragmentConfirmation.newInstance(title, message, taskId, positiveBtn, negativeButton);
            dialog.show(getSupportFragmentManager(), "confirm");
        }
    }

    /**
     * Passes -1 as the task id.
     */
    protected void showAlertDialog(int title, int message) {
        showAlertDialog(title, message, -1);
    }

    /**
     * Also returns true between onPause and onStop, and before the first onResume, not only once
     * the activity has stopped.
     */
    public boolean isActivityStopped(){
        return !isActivityActive;
    }
}
