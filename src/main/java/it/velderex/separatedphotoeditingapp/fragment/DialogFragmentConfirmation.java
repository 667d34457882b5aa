/*
 * Asks the user to confirm an action with positive and negative buttons and reports the answer
 * through ConfirmListener, together with the confirmation id given at creation. Title, message, id
 * and optional button label resources travel in the arguments bundle and are read back in
 * onCreateDialog. Each button dismisses the dialog first, then notifies the target fragment if it
 * implements the listener, otherwise the activity. If neither implements it, the answer is
 * dropped.
 */
package it.velderex.separatedphotoeditingapp.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import it.velderex.separatedphotoeditingapp.R;

/**
 * Confirmation dialog to ask user to confirm or not an action.
 * OnClick is handled both as interface for Activities and for Fragments. Check before using though
 * if the DialogFragmentConfirmation is opened using setTargetFragment() or not.
 *
 */
public class DialogFragmentConfirmation extends DialogFragment {

    /**
     * confirmationId is the id given to newInstance, letting one listener tell several
     * confirmations apart.
     */
    public interface ConfirmListener {
        void onConfirmedClicked(int confirmationId);
        void onNotConfirmedClicked(int confirmationId);
    }

    /**
     * Plain field, not stored in the arguments bundle and not read by this class.
     */
    public Object extraParam;

    /**
     * -1 for both labels selects the default yes and no strings.
     */
    public static DialogFragmentConfirmation newInstance(String title, String message, int confirmationId) {
        return newInstance(title, message, confirmationId, -1, -1);
    }

    public static DialogFragmentConfirmation newInstance(String title, String message, int confirmationId, int confirmationTextId, int textDeny) {
        DialogFragmentConfirmation frag = new DialogFragmentConfirmation();
        Bundle args = new Bundle();

        args.putString("title", title);
        args.putString("message", message);
        args.putInt("confId", confirmationId);
        args.putInt("conf_pos", confirmationTextId);
        args.putInt("conf_neg", textDeny);
        frag.setArguments(args);

        return frag;
    }

    public void setExtraParam(Object extraParam) {
        this.extraParam = extraParam;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getArguments().getString("title");
        String strMessage = getArguments().getString("message");
        final int confId = getArguments().getInt("confId");
        // A label id of -1, whether passed in or missing from the bundle, falls back to
        // R.string.yes or R.string.no.
        int confPosId = getArguments().getInt("conf_pos", -1);
        int confNegId = getArguments().getInt("conf_neg", -1);
        if(confPosId == -1)
            confPosId = R.string.yes;
        if(confNegId == -1)
            confNegId = R.string.no;

        AlertDialog.Builder alertDialog;
        // Same theme choice as DialogFragmentAlert: Material light alert from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alertDialog = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            alertDialog = new AlertDialog.Builder(getActivity());
        }

        alertDialog.setTitle(title);
        alertDialog.setMessage(strMessage);
        alertDialog.setPositiveButton(confPosId, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
               dialog.dismiss();
                // The target fragment is checked first, the reverse of DialogFragmentAlert's
                // order, so a fragment that opened the dialog with setTargetFragment gets the
                // answer even when its activity also implements the listener.
                if(getTargetFragment() instanceof ConfirmListener) {
                    ((ConfirmListener)getTargetFragment()).onConfirmedClicked(confId);
                }
                else if(getActivity() instanceof ConfirmListener){
                    ((ConfirmListener)getActivity()).onConfirmedClicked(confId);
                }
            }
        });

        alertDialog.setNegativeButton(confNegId, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
               dialog.dismiss();
                if(getTargetFragment() instanceof ConfirmListener) {
                    ((ConfirmListener)getTargetFragment()).onNotConfirmedClicked(confId);
                }
                else if(getActivity() instanceof ConfirmListener){
                    ((ConfirmListener)getActivity()).onNotConfirmedClicked(confId);
                }
            }
        });

        return alertDialog.create();
    }


}
