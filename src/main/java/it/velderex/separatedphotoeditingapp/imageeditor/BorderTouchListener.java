/*
 * Lets the user drag a BorderView that sits between two ImageFrameViews in a LinearLayout, moving
 * size from one frame to the other. On down it finds the frames on each side of the touched border
 * and records their sizes along the split direction. On each move it shifts size by the finger's
 * travel, clamped so neither frame drops below minimumFrameSize, and shows size labels on every
 * leaf frame under the root frame. Two pre-draw listeners then pass the same delta to each frame's
 * bitmap adjustment. Because frames, sizes and last coordinates are kept between calls, events
 * have to arrive as down, moves, then up or cancel.
 */
package it.velderex.separatedphotoeditingapp.imageeditor;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class BorderTouchListener implements View.OnTouchListener {

    private int minimumFrameSize;//minimum Frame Width or Frame Size
    private boolean enabled;

    private float lastX;
    private float lastY;

    private int dX;
    private int dY;

    private ImageFrameView firstFrame = null;
    private ImageFrameView secondFrame = null;
    private ImageFrameView thirdFrame = null;
    private LinearLayout parentLayout = null;
    private ImageFrameView rootFrame = null;

    private ViewGroup.LayoutParams params;

    private int firstLayoutSize;
    private int secondLayoutSize;
    private int thirdLayoutSize;

    private int splitDirection;

    private boolean firstFrameResized = false;
    private boolean secondFrameResized = false;

    public BorderTouchListener(int minimumFrameSize) {
        this.minimumFrameSize = minimumFrameSize;
        enabled = true;
    }

    public void changeMinFrameSize(int newMin) {
        minimumFrameSize = newMin;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Any event on an enabled BorderView counts as consumed, even an action not handled below;
        // other views, or a disabled listener, leave the event unconsumed.
        boolean consumedevent = true;
        if ((v instanceof BorderView) && isEnabled()) {
            Log.i("BorderTouchListener", "action:" + event.getAction());
            BorderView borderView = (BorderView) v;
            Log.i("border_view_coords", v.getX() + " " + v.getY());

            try {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    //record the coordinates of the finger
                    lastX = event.getRawX();
                    lastY = event.getRawY();

                    parentLayout = (LinearLayout) v.getParent();

                    //get the first and second frame
                    int i, len;

                    len = parentLayout.getChildCount();

                    // The search starts at 1 because a border always has a frame before it and
                    // after it. With five children laid out as frame, border, frame, border,
                    // frame, the border at 1 has frame 4 as its third frame, and the border at 3
                    // has frame 0.
                    for (i = 1; i < len; i++) {
                        if (parentLayout.getChildAt(i) == v) {
                            firstFrame = (ImageFrameView) parentLayout.getChildAt(i - 1);
                            secondFrame = (ImageFrameView) parentLayout.getChildAt(i + 1);
                            Log.i("BorderTouchListener", "firstFrame:" + firstFrame + ", secondFrame:" + secondFrame);
                            if (len > 3) {
                                if (i == 1) {
                                    thirdFrame = (ImageFrameView) parentLayout.getChildAt(4);
                                } else {
                                    thirdFrame = (ImageFrameView) parentLayout.getChildAt(0);
                                }
                            } else {
                                thirdFrame = null;
                            }
                            break;
                        }
                    }

                    // The listeners are added only for the length of a drag and removed again on
                    // up or cancel.
                    firstFrame.getViewTreeObserver().addOnPreDrawListener(firstPreDrawListener);
                    secondFrame.getViewTreeObserver().addOnPreDrawListener(secondPreDrawListener);

                    //check the direction of split
                    splitDirection = borderView.getOrientation();

                    // Sizes include padding, matching the width or height written back to the
                    // layout params while moving.
                    if (splitDirection == LinearLayout.HORIZONTAL) {
                        firstLayoutSize = firstFrame.getWidth();
                        secondLayoutSize = secondFrame.getWidth();
                        if (thirdFrame != null) {
                            thirdLayoutSize = thirdFrame.getWidth();
                        }

                    } else if (splitDirection == LinearLayout.VERTICAL) {
                        firstLayoutSize = firstFrame.getHeight();
                        secondLayoutSize = secondFrame.getHeight();
                        if (thirdFrame != null) {
                            thirdLayoutSize = thirdFrame.getHeight();
                        }
                    }

                    //get the root frame
                    rootFrame = searchRootFrame(parentLayout);

                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    Log.i("BorderTouchListener", "action move");
                    if (splitDirection == LinearLayout.HORIZONTAL) {
                        moveHorizontal(event);
                    } else if (splitDirection == LinearLayout.VERTICAL) {
                        moveVertical(event);
                    }

                    // Runs after every move, even a clamped one, so each leaf frame's label shows
                    // its current size.
                    updateFrameSize(rootFrame);
                } else if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {

                    if (v.getParent() instanceof LinearLayout &&
                            v.getParent().getParent() instanceof ImageFrameView) {
                        // The frame that holds this layout updates its touch delegate once the
                        // drag ends.
                        ImageFrameView enclosingFrame = (ImageFrameView) v.getParent().getParent();
                        enclosingFrame.updateTouchDelegate();
                    }

                    hideFrameSize(rootFrame);

                    //remove on draw listeners
                    firstFrame.getViewTreeObserver().removeOnPreDrawListener(firstPreDrawListener);
                    secondFrame.getViewTreeObserver().removeOnPreDrawListener(secondPreDrawListener);

                    //reload the bitmap
                    firstFrame.reloadBitmapAfterResize();
                    // Each frame's bitmap is reloaded once at the end of the drag; during the drag
                    // only adjustBitmapOnResized is applied.
                    secondFrame.reloadBitmapAfterResize();

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            consumedevent = false;
        }

        return consumedevent;
    }

    private void moveHorizontal(MotionEvent event) {
        // The delta is rounded to whole pixels, and dY is zeroed so the pre-draw listeners adjust
        // the bitmaps along one axis only.
        dX = Math.round(event.getRawX() - lastX);
        dY = 0;

        lastX = event.getRawX();
        lastY = event.getRawY();

        Log.i("BorderTouchListener", String.format("dx:%d, lastX:%f, firstLayoutSize:%d, secondLayoutSize:%d, minSize:%d",
                dX, lastX, firstLayoutSize, secondLayoutSize, minimumFrameSize));

        // Example: first 120, second 300, minimum 100, dX -50. dX is clamped to -20, leaving first
        // 100 and second 320. lastX then moves by the clamped dX only, so it stays level with the
        // border and a finger held still past it resizes nothing.
        if (firstLayoutSize + dX < minimumFrameSize) {
            //cannot resize, sets the dX to minimum
            lastX -= dX;
            dX = minimumFrameSize - firstLayoutSize;
            lastX += dX;
        } else if (secondLayoutSize - dX < minimumFrameSize) {
            lastX -= dX;
            dX = secondLayoutSize - minimumFrameSize;
            lastX += dX;
        }

        // A clamped delta can be 0 when a frame already sits at the minimum, and then no layout
        // change is made.
        if (dX != 0) {
            // Both flags are cleared so each pre-draw listener applies this new delta once.
            firstFrameResized = false;
            secondFrameResized = false;
            params = firstFrame.getLayoutParams();
            params.width = firstLayoutSize + dX;
            firstFrame.setLayoutParams(params);
            // Later moves start from the size requested here, not from a measured size.
            firstLayoutSize = params.width;

            params = secondFrame.getLayoutParams();
            params.width = secondLayoutSize - dX;
            secondFrame.setLayoutParams(params);
            secondLayoutSize = params.width;

            Log.i("BorderTouchListener", String.format("after firstLayoutSize:%d, secondLayoutSize:%d",
                    firstLayoutSize, secondLayoutSize));

            if (thirdFrame != null) {
                params = thirdFrame.getLayoutParams();
                // Writes back the size the third frame had on down, so it keeps that size while
                // the other two change.
                params.width = thirdLayoutSize;
                thirdFrame.setLayoutParams(params);
            }
        }
    }

    private void moveVertical(MotionEvent event) {
        dY = Math.round(event.getRawY() - lastY);
        dX = 0;

        lastX = event.getRawX();
        lastY = event.getRawY();

        Log.i("BorderTouchListener", String.format("dx:%d, lastX:%f, firstLayoutSize:%d, secondLayoutSize:%d, minSize:%d",
                dX, lastX, firstLayoutSize, secondLayoutSize, minimumFrameSize));

        // Example: second frame 150, minimum 100, dY 80. Then 150 - 80 = 70 is below 100, so dY
        // becomes 50: the first frame grows by 50 and the second stops at 100.
        if (firstLayoutSize + dY < minimumFrameSize) {
            //cannot resize, sets the dY to minimum
            lastY -= dY;
            dY = minimumFrameSize - firstLayoutSize;
            lastY += dY;
        } else if (secondLayoutSize - dY < minimumFrameSize) {
            lastY -= dY;
            dY = secondLayoutSize - minimumFrameSize;
            lastY += dY;
        }

        if (dY != 0) {
            firstFrameResized = false;
            secondFrameResized = false;

            params = firstFrame.getLayoutParams();
            params.height = firstLayoutSize + dY;
            firstFrame.setLayoutParams(params);
            firstLayoutSize = params.height;

            params = secondFrame.getLayoutParams();
            params.height = secondLayoutSize - dY;
            secondFrame.setLayoutParams(params);
            secondLayoutSize = params.height;

            if (thirdFrame != null) {
                params = thirdFrame.getLayoutParams();
                params.height = thirdLayoutSize;
                thirdFrame.setLayoutParams(params);
            }
        }
    }

    /**
     * dX and dY are shared with the other listener. Whichever listener runs second clears them, so
     * one move's delta is applied once to each frame and not again on later draws. Returning true
     * lets the draw go ahead.
     */
    ViewTreeObserver.OnPreDrawListener firstPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            if (dX != 0 || dY != 0) {
                firstFrame.adjustBitmapOnResized(dX, dY);
                firstFrameResized = true;
                if (secondFrameResized) {
                    dX = 0;
                    dY = 0;
                }
            }
            return true;
        }
    };

    ViewTreeObserver.OnPreDrawListener secondPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            if (dX != 0 || dY != 0) {
                // The delta is negated because the second frame shrinks by exactly what the first
                // one grows.
                secondFrame.adjustBitmapOnResized(-dX, -dY);
                secondFrameResized = true;
                if (firstFrameResized) {
                    dX = 0;
                    dY = 0;
                }
            }
            return true;
        }
    };

    //walks up the hierarchy to the root frame; a frame not inside a LinearLayout is returned as is
    private ImageFrameView searchRootFrame(LinearLayout parent) {
        // Returns null when the layout's own parent is not an ImageFrameView.
        ImageFrameView root = null;
        ViewParent intermediate = parent.getParent();
        ImageFrameView tempFrame;

        while (intermediate instanceof ImageFrameView) {
            tempFrame = (ImageFrameView) intermediate;
            if (tempFrame.isRoot()) {
                //already root
                root = tempFrame;
                break;
            } else if (tempFrame.getParent() instanceof LinearLayout) {
                parent = (LinearLayout) tempFrame.getParent();
                intermediate = parent.getParent();
            } else {
                break;
            }
        }

        if (intermediate instanceof ImageFrameView) {
            root = (ImageFrameView) intermediate;
        }

        return root;
    }

    private void hideFrameSize(ImageFrameView curFrame) {
        View childView, tempChildFrame;
        int i, l;
        LinearLayout curLayout;
        ImageFrameView tempImageFrame;
        // A frame whose first child is a LinearLayout is split. Its BorderView children are
        // skipped, frames holding an ImageView are leaves, and frames holding another LinearLayout
        // are searched in the same way.
        if (curFrame.getChildAt(0) instanceof LinearLayout) {
            curLayout = (LinearLayout) curFrame.getChildAt(0);
            for (i = 0, l = curLayout.getChildCount(); i < l; i++) {
                childView = curLayout.getChildAt(i);

                if (childView instanceof ImageFrameView) {
                    //get the child
                    tempImageFrame = (ImageFrameView) childView;
                    tempChildFrame = tempImageFrame.getChildAt(0);
                    if (tempChildFrame instanceof ImageView) {
                        //base case
                        tempImageFrame.hideSizeText();
                    } else if (tempChildFrame instanceof LinearLayout) {
                        hideFrameSize(tempImageFrame);
                    }
                }
            }
        }
    }

    private void updateFrameSize(ImageFrameView curFrame) {
        View childView, tempChildFrame;
        int i, l;
        LinearLayout curLayout;
        ImageFrameView tempImageFrame;
        if (curFrame.getChildAt(0) instanceof LinearLayout) {
            curLayout = (LinearLayout) curFrame.getChildAt(0);
            for (i = 0, l = curLayout.getChildCount(); i < l; i++) {
                childView = curLayout.getChildAt(i);

                if (childView instanceof ImageFrameView) {
                    //get the child
                    tempImageFrame = (ImageFrameView) childView;
                    tempChildFrame = tempImageFrame.getChildAt(0);
                    if (tempChildFrame instanceof ImageView) {
                        //base case
                        tempImageFrame.showSizeText(splitDirection);
                    } else if (tempChildFrame instanceof LinearLayout) {
                        updateFrameSize(tempImageFrame);
                    }
                }
            }

        }
    }
}
