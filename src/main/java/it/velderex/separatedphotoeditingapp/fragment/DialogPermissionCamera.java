/*
 * Builds an alert with Allow and Cancel in onCreateDialog; Allow forwards to the callback given to
 * newInstance. The callback is held in a plain field rather than the arguments, so a dialog
 * re-created by the system has none and Allow just closes it.
 */
package it.velderex.separatedphotoeditingapp.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import it.velderex.separatedphotoeditingapp.R;
import it.velderex.separatedphotoeditingapp.callback.PermissionDialogCallback;

/**
 * Tells why camera access is needed before the system asks for it. Allow hands over to the
 * callback, which then requests the permission; Cancel only closes the dialog.
 */
public class DialogPermissionCamera extends DialogFragment {

    public static final String TAG = "DialogPermissionCamera";

    /**
     * Set only by newInstance; the null check on Allow covers dialogs made any other way.
     */
    private PermissionDialogCallback callback;

    public static DialogPermissionCamera newInstance(PermissionDialogCallback callback) {
        DialogPermissionCamera dialog = new DialogPermissionCamera();
        dialog.callback = callback;
        return dialog;
    }

    /**
     * Shows under TAG, so the fragment manager can find this dialog by that tag.
     */
    public void show(FragmentManager manager) {
        show(manager, TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.permission_request)
                .setMessage(R.string.permission_req_camera)
                .setPositiveButton(R.string.allow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // The callback is what starts the real permission request; without it
                        // Allow only dismisses the dialog.
                        if (callback != null) {
                            callback.allowCamera();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
