/*
 * Turns touches on an ImageView into dragging, pinch zoom and optional two-finger rotation of a
 * Matrix, and starts a platform drag-and-drop after a one-second long press. onTouch first passes
 * every event to handleDragDropEvent, which schedules or cancels the long press. If the listener
 * is enabled, onTouch then rebuilds matrix from the savedMatrix snapshot taken when a finger went
 * down. When lock-inside is set, it clamps the translation so the image cannot leave the view, and
 * it finally applies the result with setImageMatrix. The matrices come from the caller and are
 * changed in place, so the caller always sees the current transform.
 */
package it.velderex.separatedphotoeditingapp.imageeditor;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * One instance keeps per-gesture state (mode, start, mid, lastEvent, the snapshot) between calls,
 * and onTouch and handleDragDropEvent share start, so each instance follows a single stream of
 * touch events.
 */
public class ImageTouchListener implements View.OnTouchListener {

    private static final String TAG = "ImageTouchListener";

    /**
     * matrix is the transform written to the view; savedMatrix is its copy from the start of the
     * gesture, and each MOVE rebuilds from it, so offsets and factors are measured from gesture
     * start rather than added up per event.
     */
    private Matrix matrix = new Matrix();
    private Matrix savedMatrix = new Matrix();

    // We can be in one of these 3 states
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;

    /**
     * Set to DRAG by an accepted ACTION_DOWN and to ZOOM by ACTION_POINTER_DOWN when the fingers
     * are far enough apart; any finger lifting resets it to NONE, so the finger left on screen
     * moves nothing until a new ACTION_DOWN.
     */
    private int mode = NONE;

    // Remember some things for zooming
    private PointF start = new PointF();
    private PointF mid = new PointF();
    private float oldDist = 1f;
    /**
     * saveScale is the overall zoom kept across gestures; minScale and maxScale bound that overall
     * value, not the per-event factor.
     */
    private float saveScale = 1f;
    private float minScale = 0.5f;
    private float maxScale = 2f;
    /**
     * In pixels: two-finger spans of 10 or less are ignored, which keeps newDist / oldDist away
     * from a near-zero divisor.
     */
    private float fingerDistance = 10f;
    /**
     * Returned as-is from onTouch and handleDragDropEvent, so it decides whether the view's own
     * onTouchEvent also runs.
     */
    private Boolean callbackEvent = true;


    /**
     * Non-null only between a second finger going down and a finger lifting; the MOVE branch uses
     * that as the signal that rotation may run.
     */
    private float[] lastEvent = null;
    private float oldRot = 0f;
    private float newRot = 0f;
    private float[] viewValues = new float[9];
    private float bitmapWidth, bitmapHeight;
    private float actualViewWidth, actualViewHeight;
    private float globalX, globalY;
    private int viewWidth, viewHeight;
    private Boolean isLockInside = true;
    private Boolean isRotate = false;

    private boolean enabled = true;
    private float currScale;

    /**
     * Zero means not yet read; the touch slop needs a Context, so it is fetched from the first
     * event's view.
     */
    private int mSlop = 0;
    private View touchedView;
    /**
     * Created without a Looper argument, so the listener must be built on a thread that has one,
     * normally the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Runs 1000 ms after an accepted ACTION_DOWN unless it is cancelled first; it passes
     * touchedView as the drag's local state, so a drop target can get the dragged view back from
     * the DragEvent.
     */
    private Runnable mLongPressed = new Runnable() {
        public void run() {
            Log.i(ImageTouchListener.class.getName(), "mLongPressed:" + String.valueOf(touchedView));
            View.DragShadowBuilder shadow = new ImageDragShadowBuilder(touchedView);
            touchedView.startDrag(null, shadow, touchedView, 0);
        }
    };

    private GestureDetector mGestureDetector;

    /**
     * Leaves callbackEvent true, rotation off, lock-inside on and no gesture detector.
     */
    public ImageTouchListener(Matrix matrix, Matrix savedMatrix) {
        this.matrix = matrix;
        this.savedMatrix = savedMatrix;
    }

    public ImageTouchListener(Matrix matrix, Matrix savedMatrix, boolean isProcessEvent) {
        this.matrix = matrix;
        this.savedMatrix = savedMatrix;
        this.callbackEvent = isProcessEvent;
    }

    public ImageTouchListener(Matrix matrix, Matrix savedMatrix, boolean isProcessEvent, boolean isMatRotate, boolean lockInside) {
        this(matrix, savedMatrix, isProcessEvent);
        this.callbackEvent = isProcessEvent;
        this.isRotate = isMatRotate;
        this.isLockInside = lockInside;
    }

    /**
     * The detector is fed each event after the enabled check and before this listener's own
     * handling; its return value is ignored.
     */
    public ImageTouchListener(Matrix matrix, Matrix savedMatrix, boolean isProcessEvent, boolean isMatRotate, boolean lockInside, GestureDetector gestureDetector) {
        this(matrix, savedMatrix, isProcessEvent, isMatRotate, lockInside);
        this.mGestureDetector = gestureDetector;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Clears the transform to identity and the zoom to 1. The view shows this only once the matrix
     * is applied again with setImageMatrix.
     */
    public void reset() {
        getMatrix().reset();
        // Resetting saveScale means the next pinch starts with currScale 1, so the min/max bounds
        // apply to a fresh zoom.
        saveScale = 1f;
        setEnabled(true);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Attaching this listener to anything that is not an ImageView throws ClassCastException
        // here.
        ImageView view = (ImageView) v;

        // Runs before the enabled check, so a long press still starts a drag while the transform
        // is locked.
        boolean processed = handleDragDropEvent(view, event);

        // When disabled, the matrix and the view are left untouched.
        if (!isEnabled()) {
            return processed;
        }

        // Zeroed on each event; if the drawable is null or not a BitmapDrawable, the exception is
        // swallowed and both stay 0. The zoom test then computes each size as only 20 *
        // rasioScale, which blocks zooming out while lock-inside is on.
        bitmapWidth = 0;
        bitmapHeight = 0;
        try {


            if (((BitmapDrawable) view.getDrawable()).getBitmap() != null) {
                bitmapWidth = ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
                bitmapHeight = ((BitmapDrawable) view.getDrawable()).getBitmap().getHeight();
            }
        } catch (Exception e) {
        }
        if (mGestureDetector != null) {
            mGestureDetector.onTouchEvent(event);
        }
        // Handle touch events here...
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // A press within TOUCH_DELEGATE_SIZE of any edge returns false before the switch,
                // so mode, start and savedMatrix keep their old values and setImageMatrix is not
                // called.
                if (event.getX() < ImageFrameView.TOUCH_DELEGATE_SIZE || event.getY() < ImageFrameView.TOUCH_DELEGATE_SIZE
                        || event.getX() > v.getWidth() - ImageFrameView.TOUCH_DELEGATE_SIZE || event.getY() > view.getHeight() - ImageFrameView.TOUCH_DELEGATE_SIZE) {
                    return false;
                }
                // Snapshot plus start point: each later MOVE translates this copy by the total
                // finger offset.
                savedMatrix.set(matrix);
                start.set(event.getX(), event.getY());
                mode = DRAG;
                lastEvent = null;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Uses pointers 0 and 1 only; a third finger going down takes a new snapshot and
                // restarts the pinch from the first two.
                oldDist = spacing(event);
                if (oldDist > fingerDistance) {
                    savedMatrix.set(matrix);
                    midPoint(mid, event);
                    mode = ZOOM;
                    // currScale is the zoom when the pinch began. For example, at saveScale 1.5,
                    // fingers spreading from 200 to 300 px give scale 1.5 and rasioScale 2.25,
                    // which is above maxScale 2, so the step is rejected.
                    currScale = saveScale;
                }

                // Filled even when the fingers are too close to zoom; in that case mode stays DRAG
                // and the rotation branch is never reached.
                lastEvent = new float[4];
                lastEvent[0] = event.getX(0);
                lastEvent[1] = event.getX(1);
                lastEvent[2] = event.getY(0);
                lastEvent[3] = event.getY(1);
                oldRot = rotation(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                mode = NONE;
                lastEvent = null;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == DRAG) {
                    // For example, DOWN at (100,100) and MOVE at (130,90) move the snapshot by
                    // (30,-10).
                    matrix.set(savedMatrix);
                    matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
                } else if (mode == ZOOM && enabled) {
                    float newDist = spacing(event);
                    if (newDist > fingerDistance) {
                        float scale = newDist / oldDist;
                        float rasioScale = scale * currScale;

                        Log.i(TAG, "newDist:" + newDist + ", oldDist:" + oldDist + ", scale:" + scale + ", currScale:" + currScale + ", rasionScale:" + rasioScale);

                        // The parent gets the proposed rasioScale before the range checks, so it
                        // also sees values that are then rejected.
                        if (view.getParent() instanceof ImageFrameView) {
                            ImageFrameView imgFrameView = (ImageFrameView) view.getParent();
                            imgFrameView.updateZoom(rasioScale);
                        }
                        ///calculate actual width of image view first
                        viewValues = new float[9];
                        // Reads the matrix last applied to the view, i.e. the previous event's
                        // state, not the one being built.
                        view.getImageMatrix().getValues(viewValues);

                        //test actual width
                        float calcWidth = 0, calcHeight = 0;

                        // A 90° turn leaves MSCALE_X at 0 and puts the scale into the skew
                        // entries, hence the fallback. Example: bitmap width 1000, |MSCALE_X| 0.5,
                        // rasioScale 0.8 gives (500 + 20) * 0.8 = 416.
                        if (Math.abs(viewValues[Matrix.MSCALE_X]) > 0) {
                            calcWidth = (bitmapWidth * Math.abs(viewValues[Matrix.MSCALE_X]) + 20) * (rasioScale);
                            calcHeight = (bitmapHeight * Math.abs(viewValues[Matrix.MSCALE_Y]) + 20) * (rasioScale);
                        } else if (Math.abs(viewValues[Matrix.MSKEW_X]) > 0) {
                            calcWidth = (bitmapWidth * Math.abs(viewValues[Matrix.MSKEW_X]) + 20) * (rasioScale);
                            calcHeight = (bitmapHeight * Math.abs(viewValues[Matrix.MSKEW_Y]) + 20) * (rasioScale);
                        }


                        // With lock-inside, a step that shrinks (rasioScale <= currScale) is taken
                        // only while both computed sizes still exceed the view; growing only needs
                        // the range check. Without lock-inside, only the range applies.
                        if (isLockInside) {
                            //Check if View can be zoomed into
                            if (rasioScale <= currScale) {
                                if (rasioScale <= maxScale && rasioScale >= minScale && calcWidth > view.getWidth() && calcHeight > view.getHeight()) {
                                    matrix.set(savedMatrix);
                                    // The factor is relative to the snapshot, and the pivot mid is
                                    // fixed at ACTION_POINTER_DOWN.
                                    matrix.postScale(scale, scale, mid.x, mid.y);
                                    saveScale = rasioScale;
                                }
                            } else if (rasioScale <= maxScale && rasioScale >= minScale) {
                                matrix.set(savedMatrix);
                                matrix.postScale(scale, scale, mid.x, mid.y);
                                saveScale = rasioScale;
                            }
                        } else if (rasioScale <= maxScale && rasioScale >= minScale) {
                            matrix.set(savedMatrix);
                            matrix.postScale(scale, scale, mid.x, mid.y);
                            saveScale = rasioScale;
                        }
                    }
                    // r is the change in angle of the two-finger line since ACTION_POINTER_DOWN.
                    // It turns about the same midpoint as the zoom, from the snapshot with the
                    // last accepted zoom, so a rejected zoom step does not turn it twice.
                    if (lastEvent != null && isRotate) {
                        newRot = rotation(event);
                        float r = newRot - oldRot;
                        matrix.set(savedMatrix);
                        // For example, a pinch that began at 1.2 and last reached 1.8 reapplies a
                        // factor of 1.5 before turning.
                        matrix.postScale(saveScale / currScale, saveScale / currScale, mid.x, mid.y);
                        matrix.postRotate(r, mid.x, mid.y);
                    }
                }
                break;
        }

        //limit the view dragged inside the parent view
        if (isLockInside) {
            try {
                viewValues = new float[9];
                // The displayed size comes from the view's last applied matrix, while the
                // translation below is taken from matrix. If a 90° turn puts the scale in the skew
                // entries, width and height are taken from the swapped axes. Any exception skips
                // the whole clamp.
                view.getImageMatrix().getValues(viewValues);
                if (Math.abs(viewValues[Matrix.MSCALE_X]) > 0) {
                    if (((BitmapDrawable) view.getDrawable()).getBitmap() != null) {
                        actualViewWidth = Math.abs(viewValues[Matrix.MSCALE_X]) * ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
                        actualViewHeight = Math.abs(viewValues[Matrix.MSCALE_Y]) * ((BitmapDrawable) view.getDrawable()).getBitmap().getHeight();
                    }
                } else if (Math.abs(viewValues[Matrix.MSKEW_X]) > 0) {
                    if (((BitmapDrawable) view.getDrawable()).getBitmap() != null) {
                        actualViewHeight = Math.abs(viewValues[Matrix.MSKEW_X]) * ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
                        actualViewWidth = Math.abs(viewValues[Matrix.MSKEW_Y]) * ((BitmapDrawable) view.getDrawable()).getBitmap().getHeight();
                    }
                }
                viewValues = new float[9];
                matrix.getValues(viewValues);


                viewWidth = view.getWidth();
                viewHeight = view.getHeight();

                globalX = viewValues[Matrix.MTRANS_X];

                // With these signs, the image's left edge sits at MTRANS_X. A narrower image is
                // kept within [0, viewWidth - actual]; a wider one within [viewWidth - actual, 0],
                // so no gap shows. Example: view 1080 and image 1500 allow -420..0, so a tx of 50
                // becomes 0.
                if (viewValues[Matrix.MSCALE_X] > 0 || viewValues[Matrix.MSKEW_Y] > 0) {
                    if (viewWidth > actualViewWidth) {
                        //handle x
                        if (viewValues[Matrix.MTRANS_X] < 0) {
                            globalX = 0;
                        } else if (viewValues[Matrix.MTRANS_X] > viewWidth - actualViewWidth) {
                            globalX = viewWidth - actualViewWidth;
                        }
                    } else {
                        if (viewValues[Matrix.MTRANS_X] < viewWidth - actualViewWidth) {
                            globalX = viewWidth - actualViewWidth;
                        }
                        if (viewValues[Matrix.MTRANS_X] > 0) {
                            globalX = 0;
                        }
                    }
                }
                // With these signs, the image extends left of MTRANS_X, so the limits become
                // [actual, viewWidth] for a narrower image and [viewWidth, actual] for a wider
                // one.
                if (viewValues[Matrix.MSKEW_Y] < 0 || viewValues[Matrix.MSCALE_X] < 0) {
                    if (viewWidth > actualViewWidth) {
                        if (viewValues[Matrix.MTRANS_X] < actualViewWidth) {
                            globalX = actualViewWidth;
                        }
                        if (viewValues[Matrix.MTRANS_X] > viewWidth) {
                            globalX = viewWidth;
                        }
                    } else {
                        if (viewValues[Matrix.MTRANS_X] < viewWidth) {
                            globalX = viewWidth;
                        } else if (viewValues[Matrix.MTRANS_X] > actualViewWidth) {
                            globalX = actualViewWidth;
                        }
                    }
                }
                globalY = viewValues[Matrix.MTRANS_Y];

                // Same rule as for x: the top edge sits at MTRANS_Y and is kept within [0,
                // viewHeight - actual] or [viewHeight - actual, 0].
                if (viewValues[Matrix.MSCALE_Y] > 0 || viewValues[Matrix.MSKEW_X] > 0) {
                    if (viewHeight > actualViewHeight) {
                        if (viewValues[Matrix.MTRANS_Y] < 0) {
                            globalY = 0;
                        } else if (viewValues[Matrix.MTRANS_Y] > viewHeight - actualViewHeight) {
                            globalY = viewHeight - actualViewHeight;
                        }
                    } else {
                        if (viewValues[Matrix.MTRANS_Y] < viewHeight - actualViewHeight) {
                            globalY = viewHeight - actualViewHeight;
                        } else if (viewValues[Matrix.MTRANS_Y] > 0) {
                            globalY = 0;
                        }
                    }
                }

                // Here the image extends above MTRANS_Y, so the limits mirror those of the flipped
                // x case.
                if (viewValues[Matrix.MSKEW_X] < 0 || viewValues[Matrix.MSCALE_Y] < 0) {
                    if (viewHeight > actualViewHeight) {
                        if (viewValues[Matrix.MTRANS_Y] > viewHeight) {
                            globalY = viewHeight;
                        } else if (viewValues[Matrix.MTRANS_Y] < actualViewHeight) {
                            globalY = actualViewHeight;
                        }
                    } else {
                        if (viewValues[Matrix.MTRANS_Y] > actualViewHeight) {
                            globalY = actualViewHeight;
                        } else if (viewValues[Matrix.MTRANS_Y] < viewHeight) {
                            globalY = viewHeight;
                        }
                    }
                }
                // Only the translation is replaced; scale, skew and rotation stay as computed.
                viewValues[Matrix.MTRANS_X] = globalX;
                viewValues[Matrix.MTRANS_Y] = globalY;
                matrix.setValues(viewValues);
            } catch (Exception e) {
            }
        }
        // Applied on every enabled event, including ACTION_UP and events that changed nothing.
        view.setImageMatrix(matrix);
        Log.i(TAG, "lastMatrix:" + matrix.toString());
        // The result does not depend on which case ran.
        return callbackEvent;
    }

    /**
     * Returns false only for an ACTION_DOWN in the edge band; otherwise it returns callbackEvent.
     * onTouch ignores this result unless the listener is disabled.
     */
    public boolean handleDragDropEvent(ImageView view, MotionEvent event) {
        //Handle the longpressed drag drop
        if (mSlop == 0) {
            ViewConfiguration vc = ViewConfiguration.get(view.getContext());
            mSlop = vc.getScaledTouchSlop();
        }

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                if (event.getX() < ImageFrameView.TOUCH_DELEGATE_SIZE || event.getY() < ImageFrameView.TOUCH_DELEGATE_SIZE
                        || event.getX() > view.getWidth() - ImageFrameView.TOUCH_DELEGATE_SIZE || event.getY() > view.getHeight() - ImageFrameView.TOUCH_DELEGATE_SIZE) {
                    return false;
                }
                // onTouch sets start to the same point on the same event, so the two users of
                // start agree.
                start.set(event.getX(), event.getY());
                touchedView = view;

                // Cancelled when any finger lifts, the gesture is cancelled or the first finger
                // moves past mSlop. A second finger going down does not cancel it.
                handler.postDelayed(mLongPressed, 1000);
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(mLongPressed);
                break;
            case MotionEvent.ACTION_MOVE:
                float deltaX = event.getX() - start.x;
                float deltaY = event.getY() - start.y;
                // getX() reads pointer index 0. For example, with a slop of 24 px, a 30 px move
                // cancels the pending long press.
                if (Math.abs(deltaX) > mSlop || Math.abs(deltaY) > mSlop) {
                    handler.removeCallbacks(mLongPressed);

                }
                break;
            case MotionEvent.ACTION_OUTSIDE:
                break;
        }
        return callbackEvent;
    }

    /**
     * Copies the values into the existing matrix object, which the caller may share; the view
     * changes only on the next onTouch.
     */
    public void setMatrix(Matrix nMatrix) {
        matrix.set(nMatrix);
    }

    public Matrix getMatrix() {
        return matrix;
    }

    /** Show an event in the LogCat view, for debugging */
    private void dumpEvent(MotionEvent event) {
        // Indexed by the masked action code, so only codes 0 to 9 have a name.
        String names[] = { "DOWN" , "UP" , "MOVE" , "CANCEL" , "OUTSIDE" ,
                "POINTER_DOWN" , "POINTER_UP" , "7?" , "8?" , "9?" };
        StringBuilder sb = new StringBuilder();
        int action = event.getAction();
        int actionCode = action & MotionEvent.ACTION_MASK;
        sb.append("event ACTION_" ).append(names[actionCode]);
        if (actionCode == MotionEvent.ACTION_POINTER_DOWN
                || actionCode == MotionEvent.ACTION_POINTER_UP) {
            // For pointer actions, the bits above the shift hold the pointer index of the finger
            // that went down or up.
            sb.append("(pid " ).append(
                    action >> MotionEvent.ACTION_POINTER_ID_SHIFT);
            sb.append(")" );
        }
        sb.append("[" );
        for (int i = 0; i < event.getPointerCount(); i++) {
            sb.append("#" ).append(i);
            sb.append("(pid " ).append(event.getPointerId(i));
            sb.append(")=" ).append((int) event.getX(i));
            sb.append("," ).append((int) event.getY(i));
            if (i + 1 < event.getPointerCount())
                sb.append(";" );
        }
        sb.append("]" );
        Log.i(getClass().getName(), sb.toString());
    }

    /** Determine the space between the first two fingers */
    private float spacing(MotionEvent event) {
        // Euclidean distance: pointers at (0,0) and (30,40) give 50.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /** Calculate the mid point of the first two fingers */
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }


    /**
     * Bounds later pinch steps only; a current zoom above the new value stays as it is.
     */
    public void setMaxZoom(float maxZoom) {
        maxScale = maxZoom;
    }


    /**
     * Returns the angle in degrees, in (-180, 180], of the line from pointer 1 to pointer 0.
     * Crossing ±180 makes newRot - oldRot jump by about 360, which postRotate draws as the same angle.
     */
    private float rotation(MotionEvent event) {
        double delta_x = (event.getX(0) - event.getX(1));
        double delta_y = (event.getY(0) - event.getY(1));
        double radians = Math.atan2(delta_y, delta_x);
        return (float) Math.toDegrees(radians);
    }
}
