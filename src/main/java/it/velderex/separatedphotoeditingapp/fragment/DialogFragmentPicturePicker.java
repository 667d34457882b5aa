/*
 * Presents a choice between gallery and camera, with no title, and forwards the pick through
 * OnPictureSelectedListener. Each of the layout's two clickable areas calls the host activity if
 * it implements the listener, otherwise the target fragment; in both cases the dialog is dismissed
 * before the callback. When neither implements the listener, a tap does nothing and the dialog
 * stays open.
 */
package it.velderex.separatedphotoeditingapp.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import it.velderex.separatedphotoeditingapp.R;

/**
 * It opens a choice dialog where the user can choose between Camera and Gallery menu.
 *
 */
public class DialogFragmentPicturePicker extends DialogFragment {

    /**
     * Receives the user's choice; one of the two methods is called per handled tap.
     */
    public interface OnPictureSelectedListener {
        void onCameraSelected();
        void onGallerySelected();
    }

    public static DialogFragmentPicturePicker newInstance() {
        DialogFragmentPicturePicker menu = new DialogFragmentPicturePicker();
        // Theme 0 keeps the default dialog theme and only removes the title area.
        menu.setStyle(DialogFragment.STYLE_NO_TITLE, 0);

        return menu;
    }

    private LinearLayout btnGallery;
    private LinearLayout btnCamera;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain btnGallery and btnCapture; btnCapture is wired as the camera
        // button.
        final View view = inflater.inflate(R.layout.picture_picker_fragment, container);

        btnGallery = (LinearLayout) view.findViewById(R.id.btnGallery);
        btnCamera = (LinearLayout) view.findViewById(R.id.btnCapture);

        btnGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Activity first, then target fragment; dismissing before the callback closes the
                // dialog before the listener's work starts.
                if (DialogFragmentPicturePicker.this.getActivity() instanceof OnPictureSelectedListener) {
                    dismiss();
                    ((OnPictureSelectedListener) DialogFragmentPicturePicker.this.getActivity()).onGallerySelected();
                } else if (DialogFragmentPicturePicker.this.getTargetFragment() instanceof OnPictureSelectedListener) {
                    dismiss();
                    ((OnPictureSelectedListener) DialogFragmentPicturePicker.this.getTargetFragment()).onGallerySelected();
                }
            }
        });

        btnCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs the activity and the target fragment, the two candidates that can receive
                // the choice.
                Log.i(DialogFragmentPicturePicker.class.getName(), "btnCamera onClick, " + DialogFragmentPicturePicker.this.getActivity() + ", " + DialogFragmentPicturePicker.this.getTargetFragment());
                if (DialogFragmentPicturePicker.this.getActivity() instanceof OnPictureSelectedListener) {
                    dismiss();
                    ((OnPictureSelectedListener) DialogFragmentPicturePicker.this.getActivity()).onCameraSelected();
                } else if (DialogFragmentPicturePicker.this.getTargetFragment() instanceof OnPictureSelectedListener) {
                    dismiss();
                    ((OnPictureSelectedListener) DialogFragmentPicturePicker.this.getTargetFragment()).onCameraSelected();
                }
            }
        });

        return view;
    }

}
