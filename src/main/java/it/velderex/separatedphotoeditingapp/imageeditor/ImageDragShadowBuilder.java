package it.velderex.separatedphotoeditingapp.imageeditor;

import android.graphics.Canvas;
import android.graphics.Point;
import android.util.Log;
import android.view.View;

/**
 * Drag shadow at 80% of the view's size, held at its centre.
 */
public class ImageDragShadowBuilder extends View.DragShadowBuilder {

    private Point mShadowSize;

    public ImageDragShadowBuilder(View v) {
        super(v);
    }

    @Override
    public void onProvideShadowMetrics (Point outShadowSize, Point outShadowTouchPoint) {
        // Defines local variables
        View view = getView();

        // The shadow is drawn at 80% of the view's size
        float scaleFactor = 0.8f;

        if (view != null) {
            // Sets the size parameter's width and height values. These get back to
            // the system
            // through the size parameter.
            outShadowSize.set(
                    (int) (view.getWidth() * scaleFactor),
                    (int) (view.getHeight() * scaleFactor));

            // Sets the touch point's position to be in the middle of the drag
            // shadow
            outShadowTouchPoint.set(outShadowSize.x / 2, outShadowSize.y / 2);

            // Save the shadow size for scaling the canvas later
            mShadowSize = outShadowSize;

        } else {
            Log.e("ImageDragShadowBuilder", "Asked for drag thumb metrics but no view");
        }
    }

    @Override
    public void onDrawShadow(Canvas canvas) {

        View view = getView();
        // Uses mShadowSize from onProvideShadowMetrics, which the system calls first. The scale
        // is shadow size over view size: 400/500 = 0.8 above.
        if (view != null) {

            // Scales the canvas to the shadow size and draws the view into it
            canvas.scale((float)mShadowSize.x / view.getWidth(),
                    (float)mShadowSize.y / view.getHeight());
            view.draw(canvas);

        } else {
            Log.e("ImageDragShadowBuilder", "Asked for drag shadow but no view");
        }
    }
}
