/*
 * Draws a highlight over the active image frame: a background drawable plus four edge bars, each
 * shown only when that edge can be dragged. The bars are 5dp thick, and their length is half of
 * the width or height of the parent ImageFrameView's frame size. Turning off child and padding
 * clipping lets the bars draw past this layout's bounds.
 */
package it.velderex.separatedphotoeditingapp.imageeditor;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import it.velderex.separatedphotoeditingapp.R;

public class ActiveFrameIndicator extends RelativeLayout {

    private int indicatorThickness;

    private View left;
    private View top;
    private View right;
    private View bottom;

    public ActiveFrameIndicator(Context context) {
        super(context);

        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.active_frame_indicator, this, true);

        setClipChildren(false);
        setClipToPadding(false);

        left = findViewById(R.id.indicator1);
        top = findViewById(R.id.indicator2);
        right = findViewById(R.id.indicator3);
        bottom = findViewById(R.id.indicator4);

        // The 5dp thickness is converted to whole pixels for the current screen density.
        indicatorThickness = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()));
        //init background
        Drawable backgroundDrawable = ContextCompat.getDrawable(getContext(), R.drawable.bg_image_frame_active);
        // setBackground exists only from API 16, so older devices use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < 16) {
            setBackgroundDrawable(backgroundDrawable);
        } else {
            setBackground(backgroundDrawable);
        }
    }

    /**
     * The array is read as left, top, right, bottom and must hold at least four entries.
     */
    public void setDragableEdges(boolean[] border) {
        left.setVisibility(border[0] ? VISIBLE : GONE);
        top.setVisibility(border[1] ? VISIBLE : GONE);
        right.setVisibility(border[2] ? VISIBLE : GONE);
        bottom.setVisibility(border[3] ? VISIBLE : GONE);

        updateSize();
    }

    public void updateSize() {
        if (getParent() instanceof ImageFrameView) {
            ImageFrameView frame = (ImageFrameView) getParent();
            Rect frameSize = frame.getFrameSize();

            // Example: a 300x200 frame gives top and bottom bars 150 wide and left and right bars
            // 100 tall; nothing is resized when the parent is not an ImageFrameView.
            int indicatorW = (int) Math.round(frameSize.width() * 0.5); //50% of frame size for inner border
            int indicatorH = (int) Math.round(frameSize.height() * 0.5); //50% of frame size for inner border

            setLayoutParams(left, indicatorThickness, indicatorH);
            setLayoutParams(top, indicatorW, indicatorThickness);
            setLayoutParams(right, indicatorThickness, indicatorH);
            setLayoutParams(bottom, indicatorW, indicatorThickness);
        }
    }

    private void setLayoutParams(View view, int w, int h) {
        // Relies on the layout params each bar got from the inflated layout.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = w;
        params.height = h;
        view.setLayoutParams(params);
    }

}
