/*
 * Builds a movable text box over an image. The inflated layout holds an editable text field, a
 * handle that rotates and scales the box, and two edge handles that widen or heighten the field;
 * the box adds itself to the given parent. Dragging the text moves the whole box, and a tap on an
 * already active box opens the keyboard. A touch-down on the text or an edge handle reports the
 * box to the selection listener and activates it. Active state is carried by handle visibility,
 * which setActive sets and isActive reads back. Font size, color and typeface each follow a
 * begin/set/cancel pattern: begin snapshots the current value, set applies new ones, and cancel
 * restores the snapshot.
 */
package it.velderex.separatedphotoeditingapp.imageeditor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.velderex.separatedphotoeditingapp.R;
import it.velderex.separatedphotoeditingapp.activity.MainActivity;
import it.velderex.separatedphotoeditingapp.view.BackOverrideEditText;

public class ImageTextView extends RelativeLayout {

    /**
     * Told when the user touches down on the text or an edge handle, before the box makes itself
     * active.
     */
    public interface OnSelectedListener {
        void onSelected(ImageTextView view);
    }

    /**
     * May be null; every call site checks it before use.
     */
    private OnSelectedListener onSelectedListener;

    private BackOverrideEditText imgText;
    private View viewHExpand;
    private View viewVExpand;
    private ImageView imgDrag;
    /**
     * Snapshot taken by beginEditFontSize and restored by cancelEditFontSize; appliedFontSize
     * holds the size last set on the text.
     */
    private int fontSize;
    private int appliedFontSize;

    /**
     * Snapshot for cancelEditTextColor; the live color is read back from the text field.
     */
    private int color;
    /**
     * appliedTypeface is the one currently set, and typeface is the snapshot that
     * cancelEditTypeface restores.
     */
    private Typeface appliedTypeface;
    private Typeface typeface;
    private int slop;
    private int minSize;

    /**
     * Rotation in degrees, kept between rotate gestures so each new drag continues from it.
     */
    private float rotation;
    /**
     * Subtracted from raw screen Y so a touch can be compared with this view's Y in its parent.
     */
    private int topMargin;
    /**
     * Current uniform scale of the box; the handles are scaled by its inverse.
     */
    private float currScale = 1f;
    private Context context;

    public ImageTextView(Context context, ViewGroup parent, int topMargin, OnSelectedListener onSelectedListener) {
        super(context);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.image_text_layout, this, true);
        // The box adds itself to parent here, so adding it again elsewhere would throw, since a
        // view can have only one parent.
        parent.addView(this);

        this.topMargin = topMargin;
        this.onSelectedListener = onSelectedListener;

        this.appliedTypeface = Typeface.DEFAULT;
        this.typeface = appliedTypeface;

        imgText = (BackOverrideEditText) findViewById(R.id.imgText);
        imgDrag = (ImageView) findViewById(R.id.imgDrag);
        viewHExpand = findViewById(R.id.hExpand);
        viewVExpand = findViewById(R.id.vExpand);

        // Smallest allowed scaled width and height: 80 dp in pixels, for example 160 px at density
        // 2.
        minSize = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics()));

        // 25 sp, also seeded into fontSize so a cancel before any begin restores it.
        fontSize = 25;
        setFontSize(fontSize);
        color = Color.WHITE;
        setTextColor(color);


        final ViewConfiguration vc = ViewConfiguration.get(context);
        slop = vc.getScaledTouchSlop();

        RelativeLayout.LayoutParams defParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // WRAP_CONTENT both ways; the touch handlers place the box with setX and setY.
        setLayoutParams(defParams);

        imgText.setHintTextColor(Color.WHITE);

        imgText.setOnTouchListener(new OnTouchListener() {
            /*
             * prevX, prevY: last raw touch position for position delta computation
             * downX, downY: raw touch position at ACTION_DOWN
             * x, y: object position
             * startTime: click start timestamp
             */
            private float prevX, prevY, downX, downY, x, y;
            private long startTime;
            private boolean isPreviouslyActive;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) ImageTextView.this.getLayoutParams();
                boolean processed = false;

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getRawX();
                        downY = event.getRawY();
                        startTime = System.currentTimeMillis();
                        prevX = event.getRawX();
                        prevY = event.getRawY();
                        // Recorded before setActive(true) below, so ACTION_UP can tell a first
                        // tap, which only selects, from a tap on a box that was already active.
                        isPreviouslyActive = isActive();
                        if (onSelectedListener != null)
                            onSelectedListener.onSelected(ImageTextView.this);
                        ImageTextView.this.setActive(true);
                        processed = true;
                        break;

                    case MotionEvent.ACTION_UP:
                        float upDistanceX = event.getRawX() - downX;
                        float upDistanceY = event.getRawY() - downY;
                        processed = true;

                        // Counted as a drag only when the finger moved more than 20 px and was
                        // held over 100 ms; anything else is a tap. Example: 5 px in 300 ms or 50
                        // px in 50 ms is a tap, while 50 px in 300 ms is a drag.
                        if(isPreviouslyActive)
                        {
                            processed = Math.sqrt((upDistanceX * upDistanceX) + (upDistanceY * upDistanceY)) > 20d &&
                                    (System.currentTimeMillis() - startTime ) > 100;
                            // a tap on an already active text opens the keyboard
                            if (!processed) {
                                InputMethodManager keyboard = (InputMethodManager) getContext()
                                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                                keyboard.showSoftInput(imgText, 0);
                                if(context instanceof MainActivity) {
                                    ((MainActivity) context).keyboardShowingToolbarStateChange();
                                }
                            }
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Moves by the raw screen delta since the last event, so the box follows
                        // the finger wherever it was grabbed.
                        y = ImageTextView.this.getY() + (event.getRawY() - prevY);
                        x = ImageTextView.this.getX() + (event.getRawX() - prevX);
                        prevY = event.getRawY();
                        prevX = event.getRawX();
                        processed = true;

                        ImageTextView.this.setY(y);
                        ImageTextView.this.setX(x);
                        break;
                }

                // Returning false, for a tap on an active box or any unhandled action, lets the
                // text field's own touch handling run as well.
                return processed;
            }

        });

        imgDrag.setOnTouchListener(new OnTouchListener() {
            // startDistance and dragDegree are measured at touch-down; prevScale keeps the scale
            // from the previous gesture and is 0 until the first gesture ends.
            float startDistance = 0f, prevScale = 0f, dragDegree = 0f;
            float touchY = 0f;
            float dX = 0f, dY = 0f;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        touchY = event.getRawY() - topMargin;
                        dX = event.getRawX() - (ImageTextView.this.getX() + ImageTextView.this.getWidth()/2);
                        // dY is center minus touch, flipping screen Y so atan2 gives a
                        // counter-clockwise angle, while view rotation turns clockwise.
                        dY = (ImageTextView.this.getY() + ImageTextView.this.getHeight()/2) - touchY;
                        startDistance = (float) Math.sqrt((dX * dX + dY * dY));
                        // The rotation kept from the last gesture is added, so a new drag goes on
                        // from it.
                        dragDegree = (float) Math.toDegrees(Math.atan2(dY, dX)) + rotation;

                        Log.i(getClass().getName(), "ACTION_DOWN:" + ImageTextView.this.getWidth() + "x" + ImageTextView.this.getHeight());
                        break;
                    case MotionEvent.ACTION_MOVE:
                        Log.i(getClass().getName(), "ACTION_MOVE:" + ImageTextView.this.getWidth() + "x" + ImageTextView.this.getHeight());
                        touchY = event.getRawY() - topMargin;
                        dX = event.getRawX() - (ImageTextView.this.getX() + ImageTextView.this.getWidth()/2);
                        dY = (ImageTextView.this.getY() + ImageTextView.this.getHeight()/2) - touchY;
                        float newDegree = (float) Math.toDegrees(Math.atan2(dY, dX));
                        // Subtracting the new angle makes the box follow the finger. Example:
                        // touch right of center at 0 degrees with no prior rotation, then move
                        // straight below: the angle is -90, so rotation becomes 0 - (-90) = 90, a
                        // clockwise quarter turn.
                        rotation = dragDegree - newDegree;
                        ImageTextView.this.setRotation(rotation);

                        float newDistance = (float) Math.sqrt((dX * dX + dY * dY));
                        // Skips scaling while the finger is within 2 px of the center.
                        if(newDistance > 2f)
                        {
                            // Ratio to the touch-down distance, multiplied by the scale left from
                            // earlier gestures. Example: a previous scale of 1.5 and a distance
                            // grown from 100 to 120 give 1.8.
                            float newScale = newDistance / startDistance;
                            if(prevScale != 0f)
                                newScale *= prevScale;
                            else
                                prevScale = 0f;
                            // getWidth and getHeight are the unscaled layout size, so this checks
                            // the size after scaling; a scale that makes either side minSize or
                            // less is ignored and the previous scale stays.
                            if(ImageTextView.this.getWidth() * newScale > minSize &&
                                    ImageTextView.this.getHeight() * newScale > minSize) {
                                currScale = newScale;

                                // The handles get the inverse scale so they keep their on-screen
                                // size while the box grows or shrinks.
                                float inverted = 1f / currScale;
                                imgDrag.setScaleX(inverted);
                                imgDrag.setScaleY(inverted);
                                viewHExpand.setScaleX(inverted);
                                viewHExpand.setScaleY(inverted);
                                viewVExpand.setScaleX(inverted);
                                viewVExpand.setScaleY(inverted);
                                ImageTextView.this.setScaleX(currScale);
                                ImageTextView.this.setScaleY(currScale);
                            }
                        }

                        break;

                    case MotionEvent.ACTION_UP:
                        // Stored so the next gesture multiplies from the current scale and does
                        // not start over.
                        prevScale = currScale;
                        break;

                    case MotionEvent.ACTION_POINTER_DOWN:
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        break;
                }
                // Consumes every event so the handle keeps getting the move stream.
                return true;
            }
        });

        viewHExpand.setOnTouchListener(new OnTouchListener() {
            private int prevX;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean processed = false;
                Log.i("ImageTextView", "viewHExpand onTouch:" + event.getRawX());
                RelativeLayout.LayoutParams par = (RelativeLayout.LayoutParams) imgText.getLayoutParams();
                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        prevX = (int) event.getRawX();
                        if (onSelectedListener != null)
                            onSelectedListener.onSelected(ImageTextView.this);
                        ImageTextView.this.setActive(true);
                        processed = true;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Adds the horizontal raw delta since the last event to the text field's
                        // width, then reapplies the params so layout runs again.
                        par.width += (int) event.getRawX() - prevX;
                        prevX = (int) event.getRawX();
                        Log.i("ImageTextView", "viewHExpand onTouch:" + par.width);
                        imgText.setLayoutParams(par);
                        processed = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        break;
                }

                return processed;
            }

        });

        viewVExpand.setOnTouchListener(new View.OnTouchListener() {
            private int prevY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean processed = false;
                Log.i("ImageTextView", "viewVExpand onTouch:" + event.getRawY());
                RelativeLayout.LayoutParams par = (RelativeLayout.LayoutParams) imgText.getLayoutParams();
                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        prevY = (int) event.getRawY();
                        if (onSelectedListener != null)
                            onSelectedListener.onSelected(ImageTextView.this);
                        ImageTextView.this.setActive(true);
                        processed = true;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Like the width handle, but the vertical delta goes into the text field's
                        // height.
                        par.height += (int) event.getRawY() - prevY;
                        prevY = (int) event.getRawY();
                        Log.i("ImageTextView", "viewVExpand onTouch:" + par.height);
                        imgText.setLayoutParams(par);
                        processed = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        break;
                }

                return processed;
            }

        });

        imgText.setCustomSelectionActionModeCallback(new android.view.ActionMode.Callback() {
            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Returning false stops the selection action mode from starting, so no copy and
                // paste bar appears when text is selected.
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }
        });

        // Plain text without the multi-line flag, so the field stays on one line, and with
        // suggestions turned off.
        imgText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        imgText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Paint textPaint = imgText.getPaint();
                Rect textBounds = new Rect();
                // Empty text is measured as the placeholder string instead, so an empty field
                // keeps a usable width.
                String checkString = s.toString().equals("") ? "Type text..." : s.toString();
                textPaint.getTextBounds(checkString, 0, checkString.length(), textBounds);

                //set the new EditText width
                ViewGroup.LayoutParams params = imgText.getLayoutParams();
                // Width fits the measured text plus left padding and right margin. The params
                // object is changed in place, and requestLayout below makes the change take
                // effect.
                params.width = textBounds.width() + imgText.getPaddingLeft() + ((RelativeLayout.LayoutParams) imgText.getLayoutParams()).rightMargin;

                imgText.invalidate();
                imgText.requestLayout();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        imgText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any editor action, such as the keyboard's done key, finishes editing through the
                // activity when the context is MainActivity, and the action is always consumed.
                if(context instanceof MainActivity)
                    ((MainActivity) context).executeDoneBtnOClick();
                return true;
            }
        });


        // Posted so it runs after the box is attached, letting the new box take focus and show the
        // keyboard at once.
        post(new Runnable() {
            @Override
            public void run() {
                imgText.requestFocus();
                InputMethodManager keyboard = (InputMethodManager) ImageTextView.this.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.showSoftInput(imgText, 0);
            }
        });
    }

    public void setOnKeyboardListener(BackOverrideEditText.KeyboardListener listener) {
        imgText.setOnKeyboardListener(listener);
    }

    /**
     * Size is in sp. It does not touch the cancel snapshot, which only beginEditFontSize takes.
     */
    public void setFontSize(int size) {
        appliedFontSize = size;
        imgText.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                appliedFontSize);
    }
    public void beginEditFontSize() {
        fontSize = appliedFontSize;
    }

    public int getFontSize() {
        return appliedFontSize;
    }

    public void cancelEditFontSize() {
        setFontSize(fontSize);
    }

    public void beginEditTextColor() {
        color = getTextColor();
    }

    /**
     * Does not update the color field, so cancelEditTextColor still restores the value taken by
     * beginEditTextColor.
     */
    public void setTextColor(int color) {
        imgText.setTextColor(color);
    }

    public int getTextColor() {
        return imgText.getCurrentTextColor();
    }

    public void cancelEditTextColor () {
        setTextColor(color);
    }

    public void setTypeface(Typeface t) {
        appliedTypeface = t;
        imgText.setTypeface(appliedTypeface);
    }

    /**
     * Activating focuses the text and shows all three handles; deactivating also collapses the
     * selection, clears focus and hides them.
     */
    public void setActive(boolean selected) {
        if (selected) {
            imgText.setBackgroundResource(R.drawable.bg_image_frame_active);
            imgText.setCursorVisible(true);
            imgText.requestFocus();
            imgDrag.setVisibility(VISIBLE);
            viewHExpand.setVisibility(VISIBLE);
            viewVExpand.setVisibility(VISIBLE);
        } else {
            imgText.setBackgroundColor(Color.TRANSPARENT);
            imgText.setCursorVisible(false);
            imgText.setSelection(0, 0);
            imgText.clearFocus();
            imgDrag.setVisibility(INVISIBLE);
            viewHExpand.setVisibility(INVISIBLE);
            viewVExpand.setVisibility(INVISIBLE);
        }
    }

    public boolean isActive() {
        // Handle visibility is the only record of the active state.
        return imgDrag.getVisibility() == VISIBLE;
    }

    public void beginEditTypeface() {
        typeface = appliedTypeface;
    }

    public Typeface getTypeface() {
        return appliedTypeface;
    }
    public void cancelEditTypeface() {
        setTypeface(typeface);
    }

    public boolean textIsNotEmpty() {
        // Any character, whitespace included, counts as text.
        return !imgText.getText().toString().equals("");
    }
}
