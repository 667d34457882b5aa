/*
 * Shows an alert with a title, a message and a single OK button, configured only through the
 * arguments bundle its factories set. The string factory stores the message text with task id -1;
 * the resource factory stores a message id with the caller's task id. On OK, the task id is passed
 * as the which argument to the host activity's DialogInterface.OnClickListener or, failing that,
 * to the target fragment's; the dialog is then dismissed.
 */
package it.velderex.separatedphotoeditingapp.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Simple Alert Dialog
 *
 */
public class DialogFragmentAlert extends DialogFragment {

    public static DialogFragmentAlert newInstance(int titleId, String message) {
        DialogFragmentAlert dialog = new DialogFragmentAlert();

        Bundle arg = new Bundle();
        arg.putInt("title", titleId);
        arg.putString("str_msg", message);
        arg.putInt("taskId", -1);

        dialog.setArguments(arg);
        return dialog;
    }

    public static DialogFragmentAlert newInstance(int titleId, int msgId, int taskId) {
        DialogFragmentAlert dialog = new DialogFragmentAlert();

        Bundle arg = new Bundle();
        arg.putInt("title", titleId);
        arg.putInt("message", msgId);
        arg.putInt("taskId", taskId);

        dialog.setArguments(arg);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder alertDialog;
        // The Material light alert theme is applied from Lollipop on; older versions use the
        // activity's default dialog theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alertDialog = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            alertDialog = new AlertDialog.Builder(getActivity());
        }

        final int taskId = getArguments().getInt("taskId");
        alertDialog.setTitle(getArguments().getInt("title"));

        String strMessage = getArguments().getString("str_msg");

        // A stored string wins; only without one is the message resource id read, and only the
        // resource factory stores it.
        if (strMessage == null) {
            alertDialog.setMessage(getArguments().getInt("message"));
        } else {
            alertDialog.setMessage(strMessage);
        }

        alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The activity is checked before the target fragment, so an activity that
                // implements the listener receives the click even when a target fragment is set.
                if(getActivity() instanceof DialogInterface.OnClickListener) {
                   ((DialogInterface.OnClickListener)getActivity()).onClick(dialog, taskId);
                }
                else if(getTargetFragment() instanceof DialogInterface.OnClickListener){
                    ((DialogInterface.OnClickListener)getTargetFragment()).onClick(dialog, taskId);
                }

                dialog.dismiss();
            }
        });

        return alertDialog.create();
    }

}
