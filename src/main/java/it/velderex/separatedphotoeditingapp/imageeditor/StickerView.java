/*
 * Shows a bitmap sticker as a movable, rotatable and scalable overlay that adds itself to a given
 * parent. Dragging the sticker image moves the whole view by raw screen deltas and reports it as
 * selected. Dragging the imgDrag handle turns the view toward the finger and scales it by the
 * finger's distance from the view's centre. After construction, position, rotation and scale
 * change only through the View's x/y, rotation and scale properties; layout params are set once.
 * flip swaps in a mirrored copy of the bitmap, and callers can read the current scale and
 * rotation.
 */
package it.velderex.separatedphotoeditingapp.imageeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import it.velderex.separatedphotoeditingapp.R;

public class StickerView extends RelativeLayout {

    private ImageView imgSticker, imgDrag;
    /**
     * currScale is the last accepted scale factor; rotation holds the degrees last set on the
     * view.
     */
    private float currScale = 1.0f;
    private float rotation;
    /**
     * 50 dp; a scale is accepted only while 100 dp times the scale stays above it, i.e. for scale
     * > 0.5.
     */
    private int minSize;
    private OnSelectedListener onSelectedListener;
    /**
     * Subtracted from raw Y to bring the finger into the same vertical frame as getY().
     */
    private int topMargin;
    /**
     * Layout size times the last accepted scale, set at construction and on each accepted resize.
     */
    private int scaledWidth;
    private int scaledHeight;
    int imageViewSize;

    public interface OnSelectedListener {
        void onSelected(StickerView stickerView);
    }

    public StickerView(Context context, final ViewGroup parent, Bitmap stickerBitmap, int topMargin, OnSelectedListener onSelectedListener) {
        super(context);

        LayoutInflater.from(context).inflate(R.layout.image_sticker_layout, this, true);
        // The view is added before its layout params are set; setLayoutParams below replaces the
        // defaults.
        parent.addView(this);

        this.onSelectedListener = onSelectedListener;
        this.topMargin = topMargin;

        imgSticker = (ImageView) findViewById(R.id.imgSticker);
        imgDrag = (ImageView) findViewById(R.id.imgDrag);

        imgSticker.setImageBitmap(stickerBitmap);

        //resize so that the sticker is not full of the screen
        final int defaultSize = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 220, getResources().getDisplayMetrics()));

        minSize = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));

        imageViewSize = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics()));

        int bitmapWidth = stickerBitmap.getWidth();
        int bitmapHeight = stickerBitmap.getHeight();

        // Height follows width / ratio. For example, a 400x200 bitmap gives ratio 2, so at 3x
        // density the 660 px width yields a 330 px height.
        float bitmapRatio = (bitmapWidth / (bitmapHeight * 1.f));

        RelativeLayout.LayoutParams defParams = new LayoutParams(
                defaultSize,
                Math.round(defaultSize / bitmapRatio)
        );
        setLayoutParams(defParams);

        scaledWidth = defParams.width;
        scaledHeight = defParams.height;

        //Handle drag action to change the position
        imgSticker.setOnTouchListener(new OnTouchListener() {
            private float y;
            private float x;
            private float prevY;
            private float prevX;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) StickerView.this.getLayoutParams();
                // The action is not masked, so secondary-pointer events match no case and return
                // false.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Raw screen coordinates are used because the view moves under the finger,
                        // which would make its local coordinates shift.
                        prevX = (int) event.getRawX();
                        prevY = (int) event.getRawY();

                        // The listener runs before this view marks itself active, so it can
                        // deactivate other stickers first.
                        if((StickerView.this.onSelectedListener != null))
                            StickerView.this.onSelectedListener.onSelected(StickerView.this);

                        StickerView.this.setActive(true);
                        return true;
                    case MotionEvent.ACTION_MOVE:

                        // Moves by the raw delta since the previous event, then stores this event
                        // as the new reference.
                        y = ((StickerView.this.getY()) + (event.getRawY() - prevY));
                        x = ((StickerView.this.getX()) + (event.getRawX() - prevX));
                        prevY = event.getRawY();
                        prevX = event.getRawX();

                        StickerView.this.setY(y);
                        StickerView.this.setX(x);
                        return true;
                    case MotionEvent.ACTION_UP:
                        return true;
                }
                return false;
            }
        });

        //Handle drag action to rotate & zoom in/out
        imgDrag.setOnTouchListener(new OnTouchListener() {

            float startDistance = 0f;
            float prevScale = 0f;
            float touchY = 0f;
            float dX = 0f;
            float dY = 0f;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction() & MotionEvent.ACTION_MASK){

                    case MotionEvent.ACTION_DOWN:
                        // dX and dY measure from the view's centre. getWidth ignores the scale,
                        // and the default pivot is the centre, so the centre stays in place. dY is
                        // centre minus touch, so up is positive, as atan2 expects.
                        touchY = event.getRawY() - StickerView.this.topMargin;
                        dX = event.getRawX() - (StickerView.this.getX() + StickerView.this.getWidth()/ 2);
                        dY = (StickerView.this.getY() + StickerView.this.getHeight()/ 2 - touchY);
                        startDistance = (float) Math.sqrt(dX * dX + dY * dY);
                        break;

                    case MotionEvent.ACTION_UP:
                        // Remembered at release so the next handle drag multiplies from the
                        // current size instead of restarting at 1.
                        prevScale = StickerView.this.currScale;
                        break;

                    case MotionEvent.ACTION_MOVE:

                        touchY = event.getRawY() - StickerView.this.topMargin;
                        dX = event.getRawX() - (StickerView.this.getX() + StickerView.this.getWidth()/ 2);
                        dY = (StickerView.this.getY() + StickerView.this.getHeight()/ 2 - touchY);

                        // Calc distance and angle
                        double radians = Math.atan2(dY, dX);
                        float newDegree = (float) Math.toDegrees(radians);
                        // A finger up-right of the centre at 45° gives rotation 0; one directly to
                        // the right (0°) gives 45°. Rotation is updated on every move, even near
                        // the centre.
                        rotation = 45f - newDegree;
                        StickerView.this.setRotation(rotation);


                        float newDistance = (float) Math.sqrt(dX * dX + dY * dY);
                        // Check for touch near center
                        if (newDistance > 2.0f) {

                            //Scale relative to its original size
                            float scale = (newDistance / startDistance);
                            // Scale is the distance ratio times the previous drag's end scale. For
                            // example, a start of 100 px and now 150 px with prevScale 1.2 gives
                            // 1.8; on the first drag, prevScale is 0 and the result is 1.5.
                            if(prevScale != 0f)
                                scale = scale * prevScale;
                            else
                                prevScale = 0f;

                            if(imageViewSize * scale > minSize && imageViewSize * scale > minSize){
                                currScale = scale;
                                // Counter-scaling the handle keeps it at the same on-screen size
                                // while the sticker grows or shrinks.
                                float inverted = 1/StickerView.this.currScale;
                                imgDrag.setScaleX(inverted);
                                imgDrag.setScaleY(inverted);

                                StickerView.this.setScaleX(scale);
                                StickerView.this.setScaleY(scale);

                                scaledWidth = Math.round(StickerView.this.getWidth() * scale);
                                scaledHeight = Math.round(StickerView.this.getHeight() * scale);
                            }
                        }
                }
                // Always consumes, so the handle receives the whole gesture.
                return true;
            }
        });

        setActive(true);
    }

    /**
     * Active shows the frame background and the handle; isActive reads the state back from the
     * handle's visibility.
     */
    public void setActive(boolean isActive){
        if(isActive){
            imgSticker.setBackgroundResource(R.drawable.bg_image_frame_active);
            imgDrag.setVisibility(View.VISIBLE);
        }
        else{
            imgSticker.setBackgroundColor(Color.TRANSPARENT);
            imgDrag.setVisibility(View.GONE);
        }
    }

    public boolean isActive(){
        return imgDrag.getVisibility() == View.VISIBLE;
    }

    public Bitmap getStickerBitmap(){
        return ((BitmapDrawable)imgSticker.getDrawable()).getBitmap();
    }

    public float getCurrentScale() {
        return currScale;
    }

    public float getCurrentRotation() {
        return rotation;
    }

    public void flip() {

        Matrix m = new Matrix();

        // A scale of -1 on x mirrors left to right; each call reverses the current image again.
        m.preScale(-1, 1);

        Bitmap src = ((BitmapDrawable)imgSticker.getDrawable()).getBitmap();
        Log.i("StickerView", String.format("size: %d x %d", src.getWidth(), src.getHeight()));
        // Builds a new bitmap of the same size through the matrix, without filtering, and shows it
        // in place of the old one.
        Bitmap dst = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, false);
        imgSticker.setImageBitmap(dst);
    }
}
