/*
 * Handles drag events over ImageFrameView targets so that a view dragged out of one frame and
 * dropped on another makes the two frames trade places. The dragged view arrives as the event's
 * local state, and its parent is taken as the source frame. Entering any frame other than the
 * source calls onDragEntered, while leaving or dropping calls onDragExited. On drop the frames
 * swap layout params and padding, then swap positions in their LinearLayout parents, which may be
 * one layout or two, and both frames reload their bitmaps.
 */
package it.velderex.separatedphotoeditingapp.imageeditor;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import it.velderex.separatedphotoeditingapp.VeldeRexApp;
import it.velderex.separatedphotoeditingapp.R;

public class DragListener implements View.OnDragListener {
    private static final String TAG = "DragListener";

    /**
     * Loaded when the listener is created, through the application singleton's resources.
     */
    Drawable enterShape = VeldeRexApp.getInstance().getResources().getDrawable(R.drawable.bg_stroke_button_blue);

    @Override
    public boolean onDrag(View v, DragEvent event) {

        int action = event.getAction();
        View draggedView = (View) event.getLocalState();


        // Any other view is logged and ignored, but true is still returned.
        if (!(v instanceof ImageFrameView)) {
            Log.e(TAG, "invalid target:" + v);
            return true;
        }
        ImageFrameView targetView = (ImageFrameView) v;

        switch (action) {
            case DragEvent.ACTION_DRAG_STARTED:
                break;
            case DragEvent.ACTION_DRAG_ENTERED:
                Log.i(TAG, "entered:" + targetView + ", dragged:" + draggedView.getParent());
                // No highlight when the pointer enters the frame the drag started from.
                if (draggedView.getParent() != targetView) {
                    targetView.onDragEntered();
                }
                break;
            case DragEvent.ACTION_DRAG_EXITED:
                Log.i(TAG, "exited:" + targetView);
                targetView.onDragExited();
                break;
            case DragEvent.ACTION_DROP:
                // Dropped, reassign View to ViewGroup
                Log.i(TAG, "droping:" + draggedView);
                // Clears the highlight before any of the checks below can end the case early.
                targetView.onDragExited();

                // The swap needs the source frame and both frames to sit directly in
                // LinearLayouts; otherwise the case ends without moving or reloading anything.
                if (!(draggedView.getParent() instanceof ImageFrameView))
                    break;
                if (!(draggedView.getParent().getParent() instanceof LinearLayout))
                    break;
                if (!(targetView.getParent() instanceof LinearLayout))
                    break;

                ImageFrameView draggedFrame = (ImageFrameView) draggedView.getParent();
                LinearLayout draggedParent = (LinearLayout) draggedView.getParent().getParent();
                LinearLayout targetParent = (LinearLayout) targetView.getParent();
                // Dropping back on the source frame leaves everything as it is.
                if (draggedFrame == targetView) {
                    return true;
                }
                Log.i(TAG, "droping:" + draggedFrame + " into " + targetView);
                Log.i(TAG, "draggedParent:" + draggedParent + " targetParent:" + targetParent);
                int i;
                int draggedIdx = -1, targetIdx = -1;
                // Positions are found by identity. An index stays -1 if its frame is not found,
                // and then no swap happens, though the reloads below still run.
                for (i = 0; i < draggedParent.getChildCount(); i++) {
                    if (draggedParent.getChildAt(i) == draggedFrame) {
                        draggedIdx = i;
                        break;
                    }
                }
                for (i = 0; i < targetParent.getChildCount(); i++) {
                    if (targetParent.getChildAt(i) == targetView) {
                        targetIdx = i;
                        break;
                    }
                }
                Log.i(TAG, "draggedIdx:" + draggedIdx + " targetIdx:" + targetIdx);
                if (draggedIdx >= 0 && targetIdx >= 0) {
                    // The target's params and padding are saved before being overwritten, so each
                    // frame ends up with the other's size and spacing in its new slot.
                    ViewGroup.LayoutParams tmpLayoutParams;
                    int tmpPaddingLeft, tmpPaddingTop, tmpPaddingRight, tmpPaddingBottom;

                    //replace parameters
                    tmpLayoutParams = targetView.getLayoutParams();
                    tmpPaddingLeft = targetView.getPaddingLeft();
                    tmpPaddingTop = targetView.getPaddingTop();
                    tmpPaddingRight = targetView.getPaddingRight();
                    tmpPaddingBottom = targetView.getPaddingBottom();
                    targetView.setLayoutParams(draggedFrame.getLayoutParams());
                    targetView.setPadding(draggedFrame.getPaddingLeft(),
                            draggedFrame.getPaddingTop(),
                            draggedFrame.getPaddingRight(),
                            draggedFrame.getPaddingBottom());

                    draggedFrame.setLayoutParams(tmpLayoutParams);
                    draggedFrame.setPadding(tmpPaddingLeft,
                            tmpPaddingTop,
                            tmpPaddingRight,
                            tmpPaddingBottom);

                    //swap views
                    draggedParent.removeView(draggedFrame);
                    Log.i(TAG, "dragged count:" + draggedParent.getChildCount());
                    // Removing first shifts indices when both frames share a parent, so an index
                    // past the end means append. Example with children A, B, C, dragging A onto C:
                    // removing A leaves B, C; index 2 appends A to give B, C, A; removing C leaves
                    // B, A; then C goes in at 0, giving C, B, A.
                    if (targetIdx >= targetParent.getChildCount()) {
                        targetParent.addView(draggedFrame);
                    } else {
                        targetParent.addView(draggedFrame, targetIdx);
                    }
                    targetParent.removeView(targetView);
                    Log.i(TAG, "target count:" + targetParent.getChildCount());
                    if (draggedIdx >= draggedParent.getChildCount()) {
                        draggedParent.addView(targetView);
                    } else {
                        draggedParent.addView(targetView, draggedIdx);
                    }
                }
                // reloads both frames and activates the dropped one before its next draw
                targetView.reloadBitmap();
                draggedFrame.reloadBitmap();
                // Final copy so the anonymous listener can capture it.
                final ImageFrameView childView = draggedFrame;
                draggedFrame.getViewTreeObserver().addOnPreDrawListener(
                        new ViewTreeObserver.OnPreDrawListener() {
                            @Override
                            public boolean onPreDraw() {
                                // Removed on its first call so the activation runs once; returning
                                // true lets that draw go ahead.
                                childView.getViewTreeObserver().removeOnPreDrawListener(this);
                                childView.setActive(true);
                                return true;
                            }
                        });
                break;

            case DragEvent.ACTION_DRAG_ENDED:
                break;
            default:
                break;
        }
        // True for every action, so the frame keeps getting the rest of the drag's events.
        return true;
    }
}
