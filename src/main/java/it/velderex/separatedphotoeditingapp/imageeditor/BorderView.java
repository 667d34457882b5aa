/*
 * A transparent view placed between frames in a LinearLayout to act as a draggable divider; its
 * orientation uses the same constants as LinearLayout. It keeps its BorderTouchListener so that
 * the listener's enabled state can be queried and a new minimum frame size passed on to it.
 */
package it.velderex.separatedphotoeditingapp.imageeditor;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

public class BorderView extends View {

    private int orientation; //specifies the orientation of the border, horizontal = 0, vertical = 1

    private BorderTouchListener onTouchListener;

    public BorderView(Context context) {
        super(context);

        setBackgroundColor(Color.TRANSPARENT);
    }

    public BorderView(Context context, int orientation) {
        super(context);

        this.orientation = orientation;//set the edge orientation

        //sets the background to transparent for initialisation
        setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * This overloads, rather than overrides, View.setOnTouchListener, so only a call typed as
     * BorderTouchListener stores the listener that isTouchEnabled and changeMinimumFrameSize use.
     */
    public void setOnTouchListener(BorderTouchListener l) {
        super.setOnTouchListener(l);
        onTouchListener = l;
    }

    public boolean isTouchEnabled() {
        return onTouchListener != null && onTouchListener.isEnabled();
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setBorderSize(int size) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) getLayoutParams();
        if (params == null) {
            // Freshly created params fill the parent both ways, and only the thickness set below
            // changes.
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
        }

        // A vertical border takes its thickness as height and any other orientation as width.
        if (orientation == LinearLayout.VERTICAL) {
            params.height = size;
        } else {
            params.width = size;
        }

        setLayoutParams(params);
    }

    public void setBorderColor(int color) {
        //updates background, but making it transparent
        setBackgroundColor(Color.TRANSPARENT);
    }

    //method to change minimum frame size
    public void changeMinimumFrameSize(int newMin) {
        // Requires that a BorderTouchListener has already been set through the overload above.
        onTouchListener.changeMinFrameSize(newMin);
    }
}
