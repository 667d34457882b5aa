/*
 * Implements one collage frame that shows a single image or, once split, holds a LinearLayout of
 * child frames with BorderView dividers between them, so frames nest into a tree. An image is
 * decoded to the frame's size, capped at 1024 px, and run through a GPUImage group of brightness,
 * contrast and at most one custom filter. It is then placed by a Matrix owned by the frame's
 * ImageTouchListener, which applyBitmap, resetMatrix, fitBitmapInFrame, matchBitmapInFrame and
 * setZoom rebuild while keeping flips and zoom. Much of the work waits for layout through one-shot
 * pre-draw listeners, and sizes come from getFrameSize. The static touch sizes and ROOT_SCALES are
 * shared by all frames and must be set before onInterceptTouchEvent or updateTouchDelegate run.
 */
package it.velderex.separatedphotoeditingapp.imageeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import it.velderex.separatedphotoeditingapp.R;
import it.velderex.separatedphotoeditingapp.activity.MainActivity;
import it.velderex.separatedphotoeditingapp.fragment.PictureEditorFragment;
import it.velderex.separatedphotoeditingapp.imageeditor.customfilters.VariableInstagramFilter;
import it.velderex.separatedphotoeditingapp.model.CollageImage;
import it.velderex.separatedphotoeditingapp.utils.ImageUtils;
import it.velderex.separatedphotoeditingapp.view.RoundedImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageEmbossFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImagePixelationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImagePosterizeFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageVignetteFilter;
import jp.co.cyberagent.android.gpuimage.tools.GPUImageFilterTools;

/**
 * A leaf frame has its image view as child 0 and the size label on top of it; a split frame has
 * one LinearLayout as child 0. Many methods tell the two cases apart by testing getChildAt(0), and
 * overlays added later never change index 0.
 */
public class ImageFrameView extends FrameLayout {
    private static final String LOG_TAG = "ImageFrameView";

    public static final int FROM_GALLERY_COLLAGE_ADAPTER = 1000;
    private RoundedImageView imageView;

    /**
     * split turns SPLIT_HORIZONTAL into a VERTICAL LinearLayout, with children stacked top to
     * bottom, and SPLIT_VERTICAL into a HORIZONTAL one; buildElements maps a saved "V" to
     * SPLIT_HORIZONTAL and "H" to SPLIT_VERTICAL.
     */
    public static final int SPLIT_VERTICAL = 0;
    public static final int SPLIT_HORIZONTAL = 1;
    /**
     * Rewritten by every constructor from the border_touch_extra dimension, so it always holds the
     * resource value.
     */
    private static int BASE_TOUCH_DELEGATE_SIZE;
    /**
     * The margin, in pixels, used by onInterceptTouchEvent to keep touches near edges away from
     * selection, and by updateTouchDelegate to widen border hit areas; it is recomputed only by
     * UPDATE_TOUCH_DELEGATE_SIZE.
     */
    public static int TOUCH_DELEGATE_SIZE;
    /**
     * The border width at which UPDATE_TOUCH_DELEGATE_SIZE reaches a margin of 0.
     */
    private static int MAXIMUM_TOUCH_DELEGATE_SIZE = 50;
    /**
     * Two values, index 0 for the horizontal axis and 1 for the vertical one; readers divide both
     * by the larger, so each axis gets a factor of at most 1.
     */
    private static int[] ROOT_SCALES;
    /**
     * Written last in setActive, so setActive can still read the previous state;
     * OrderedLinearLayout reads it through isActive to choose the child drawn last.
     */
    private boolean active;
    private boolean isRoot;
    private ActiveFrameIndicator borderActiveView;
    private OnSelectedListener selectedListener;

    /**
     * A copy of the touch matrix saved on entering fit mode and restored, with later flips folded
     * in, when fitBitmapInFrame() switches back.
     */
    private Matrix matchFrameMatrix;
    private boolean imageScrollable;
    private View dragTargetIndicator;
    private Uri imageUri;
    private File imageFile;
    /**
     * Set only by applyBitmap(Bitmap) and cleared by reset; reloadBitmap, reloadBitmapAfterResize
     * and split check it before doing any work.
     */
    private boolean imageLoaded = false;
    private int filterPosition;
    /**
     * The position in the collage image list that the next leaf takes. applyBitmap(frame, list)
     * always runs on the same object while it recurses, so one counter is shared by the whole
     * tree.
     */
    private int applyIdx;
    private int[] initPaddings;

    /**
     * Editor size used to scale saved paddings, -1 means the default editor size
     */
    private int editorSize = -1;

    /**
     * currentImage is the filtered bitmap on screen. originalImage is the unfiltered source, kept
     * only while an edit is open and dropped by clearOriginalImage.
     */
    private Bitmap currentImage = null;
    private Bitmap originalImage = null;
    /**
     * zoomValue is a percentage above 1, as setZoom uses 1 + zoomValue / 100. zoomScale is that
     * multiplier, and baseScale is the scale at which the bitmap just covers the frame.
     */
    private int zoomValue = 0;
    private float baseScale = 0;
    private float zoomScale = 1;
    private ImageTouchListener imgTouchListener;
    /**
     * Each adjustment has a pair of fields: the applied value is live and pushed into the filter,
     * while the plain value is a snapshot taken by beginEdit and restored by cancelEdit.
     */
    private float brightness = 0;
    private float appliedBrightness = 0;
    /**
     * appliedCustomFilter is the filter currently inside filterGroup, or null; customFilter is the
     * snapshot taken by beginEditCustomFilter and put back by cancelEditCustomFilter.
     */
    private GPUImageFilter appliedCustomFilter;
    private GPUImageFilter customFilter;
    private float contrast = 1.0f;
    private float appliedContrast = 1.0f;
    private int cornerRadius = 0;
    private int appliedCornerRadius = 0;
    /**
     * Degrees added on top of the EXIF orientation at decode time; rotate keeps it at 0, 90, 180
     * or 270 by taking it modulo 360.
     */
    private int currRotation = 0;
    private int minimumFrameSize = 0;
    private int baseMinimumFrameSize = 0;

    /**
     * A single listener instance reused by observedAdjustBitmapOnResized; it reads dx and dy only
     * when the pre-draw fires.
     */
    private ObserverAdjustBitmapResized observerAdjustBitmapOnResized = new ObserverAdjustBitmapResized();
    private TextView sizeText;

    /**
     * One GPUImage per frame. applyFilter reuses it and sets filterGroup on it before each run.
     */
    private GPUImage mGPUImage = new GPUImage(getContext());
    private GPUImageFilterTools.FilterType appliedFilterType = GPUImageFilterTools.FilterType.NORMAL;
    private GPUImageFilterTools.FilterType customFilterType = appliedFilterType;
    /**
     * The sample size from the most recent decode, written by loadBitmap and by the background
     * step of loadBitmapAsync; it is only logged.
     */
    private int bitmapSampleSize;

    private ImageUtils imgUtils = new ImageUtils(getContext());
    /**
     * Holds brightness first and contrast second, then at most one custom filter appended by
     * setCustomFilter or cancelEditCustomFilter.
     */
    private GPUImageFilterGroup filterGroup;
    private GPUImageBrightnessFilter brightnessFilter;
    private GPUImageContrastFilter contrastFilter;

    /**
     * The progress bar of the latest async load; each load replaces the reference.
     */
    ProgressBar pb;

    /**
     * Every frame, each split child included, gets its own filter group and leaf views. Its
     * LinearLayout params use MATCH_PARENT with weight 1, so siblings share the space equally
     * until updateSize gives them fixed sizes.
     */
    public ImageFrameView(Context context, OnSelectedListener listener) {
        super(context);
        selectedListener = listener;

        // New frames start scrollable; split copies the parent's flag into each child.
        imageScrollable = true;
        // These statics are shared by every frame. The editor sets TOUCH_DELEGATE_SIZE and
        // ROOT_SCALES, so a new frame, a split child or a preview, leaves them alone.
        BASE_TOUCH_DELEGATE_SIZE = getResources().getDimensionPixelSize(R.dimen.border_touch_extra);

        // Brightness 0 and contrast 1 are the neutral GPUImage values, so a new group leaves
        // pixels unchanged.
        filterGroup = new GPUImageFilterGroup();
        brightnessFilter = new GPUImageBrightnessFilter(0.0f);
        contrastFilter = new GPUImageContrastFilter(1.0f);
        filterGroup.addFilter(brightnessFilter);
        filterGroup.addFilter(contrastFilter);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        params.weight = 1;
        setLayoutParams(params);
        setImageView();
    }

    /**
     * The margin shrinks in a straight line as borders widen and is computed in integer
     * arithmetic, multiplying before dividing. With a base of 30 and a border of 20: 30 * (50 -
     * 20) / 50 = 900 / 50 = 18; a border of 50 gives 0.
     */
    public static void UPDATE_TOUCH_DELEGATE_SIZE(int newBorderWidth) {
        TOUCH_DELEGATE_SIZE = BASE_TOUCH_DELEGATE_SIZE * (MAXIMUM_TOUCH_DELEGATE_SIZE
                - newBorderWidth) / (MAXIMUM_TOUCH_DELEGATE_SIZE);
    }

    /**
     * Keeps the caller's array itself, so later changes to that array are seen by every frame.
     */
    public static void UPDATE_ROOT_SCALES(int[] rootScales) {
        ROOT_SCALES = rootScales;
    }


    /**
     * Update the editor size to
     * load images which fit for the editor
     *
     * @param size this is the new editor size
     */
    public void setEditorSize(int size) {
        this.editorSize = size;
    }

    /**
     * Builds the leaf content: the image view first, so it is child 0, which the rest of the class
     * tests for, and then the size label, which is drawn above it.
     */
    public void setImageView() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        imageView = new RoundedImageView(getContext());
        // A placeholder drawn with FIT_XY until applyBitmap switches the view to MATRIX scaling.
        imageView.setImageResource(R.drawable.creation_no_image);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setLayoutParams(params);
        imageView.setBackgroundColor(Color.TRANSPARENT);
        addView(imageView);

        // 4 dp expressed in pixels for the current display density, used as the label's side
        // padding.
        float padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        sizeText = new TextView(getContext());
        // A dark grey background with alpha 0xAA, so the image shows through the size label.
        sizeText.setBackgroundColor(0xAA323232);
        sizeText.setTextColor(Color.WHITE);
        sizeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        sizeText.setPadding((int) padding, 0, (int) padding, 0);
        sizeText.setLayoutParams(params);
        // GONE until showSizeText is called, so the label takes no space in layout.
        sizeText.setVisibility(GONE);
        addView(sizeText);
    }

    public ImageView getImageView() {
        return imageView;
    }

    /**
     * The root flag stops remove() from deleting this frame, and remove() passes it on to a frame
     * that takes the place of a collapsed parent.
     */
    public void setRoot(boolean root) {
        isRoot = root;
    }

    public boolean isRoot() {
        return isRoot;
    }

    /**
     * Any earlier border indicator is removed first. Activating shows a border indicator with drag
     * handles when updateBorderIndicator returns true; otherwise the drag-target background
     * flashes for 150 ms, but only if the frame was not already active. Deactivating drops the
     * unfiltered source bitmap.
     */
    public void setActive(boolean active) {
        if (borderActiveView != null) {
            removeView(borderActiveView);
        }
        Log.i(LOG_TAG, "setActive:" + active + "this:" + this);
        if (active) {
            boolean[] dragableEdges = new boolean[]{false, false, false, false};
            // Fills the four edge flags for this frame and its ancestor frames; the return value
            // covers only the borders next to this frame.
            boolean borderEnabled = updateBorderIndicator(this, dragableEdges);
            if (borderEnabled) {
                borderActiveView = new ActiveFrameIndicator(getContext());
                addView(borderActiveView);
                borderActiveView.setDragableEdges(dragableEdges);
            } else {
                Log.i(LOG_TAG, "currentActive:" + this.active);
                // Reads the old state, because the field is updated only at the end of setActive.
                if (!this.active) {
                    final View activeFrameIndicator = new View(getContext());
                    activeFrameIndicator.setBackgroundResource(R.drawable.bg_drag_target);
                    addView(activeFrameIndicator);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            removeView(activeFrameIndicator);
                        }
                    }, 150);
                }

            }
        } else {
            // Leaving the frame ends any open edit, so the source bitmap held for re-filtering is
            // released.
            clearOriginalImage();
        }
        this.active = active;
    }

    /**
     * Marks which edges of a frame touch a BorderView sibling, using slot 0 left, 1 top, 2 right
     * and 3 bottom according to the parent's orientation, then repeats for the enclosing frame so
     * that ancestor borders mark the same array. It returns false as soon as a neighbouring border
     * at this level is not touch-enabled; the result of the recursive call is ignored. A frame
     * whose parent is not a LinearLayout returns true with nothing marked.
     */
    private boolean updateBorderIndicator(ImageFrameView imgFrameView, boolean[] dragableEdges) {
        if (imgFrameView.getParent() instanceof LinearLayout) {
            LinearLayout parent = (LinearLayout) imgFrameView.getParent();
            int N = parent.getChildCount();
            for (int i = 0; i < N; i++) {
                if (parent.getChildAt(i) == imgFrameView) {
                    // A border before the frame is its left edge in a horizontal layout and its
                    // top edge in a vertical one.
                    if (i - 1 > 0 && parent.getChildAt(i - 1) instanceof BorderView) {
                        BorderView siblingBorder = (BorderView) parent.getChildAt(i - 1);
                        Log.i(LOG_TAG, "siblingBorder:" + siblingBorder + ", isTouchEnabled:" + siblingBorder.isTouchEnabled());
                        if (siblingBorder.isTouchEnabled()) {
                            if (parent.getOrientation() == LinearLayout.HORIZONTAL) {
                                if (!dragableEdges[0]) {
                                    dragableEdges[0] = true;
                                }
                            } else {
                                if (!dragableEdges[1]) {
                                    dragableEdges[1] = true;
                                }
                            }
                        } else {
                            return false;
                        }
                    }
                    // A border after the frame is its right edge in a horizontal layout and its
                    // bottom edge in a vertical one.
                    if (i + 1 < N && parent.getChildAt(i + 1) instanceof BorderView) {
                        BorderView siblingBorder = (BorderView) parent.getChildAt(i + 1);
                        if (siblingBorder.isTouchEnabled()) {
                            if (parent.getOrientation() == LinearLayout.HORIZONTAL) {
                                if (!dragableEdges[2]) {
                                    dragableEdges[2] = true;
                                }
                            } else {
                                if (!dragableEdges[3]) {
                                    dragableEdges[3] = true;
                                }
                            }
                        } else {
                            return false;
                        }
                    }
                    break;
                }
            }
            // The LinearLayout's parent is the frame that was split, so that frame's own borders
            // also count as edges of this frame.
            if (parent.getParent() instanceof ImageFrameView) {
                updateBorderIndicator((ImageFrameView) parent.getParent(), dragableEdges);
            }
        }
        return true;
    }

    /**
     * Adds a drag-target overlay above the frame's content; onDragExited removes the overlay
     * stored in the field.
     */
    public void onDragEntered() {
        Log.i(LOG_TAG, this + ".onDragEntered");
        dragTargetIndicator = new View(getContext());
        dragTargetIndicator.setBackgroundResource(R.drawable.bg_drag_target);
        addView(dragTargetIndicator);
    }

    public void onDragExited() {
        if (dragTargetIndicator != null) {
            removeView(dragTargetIndicator);
        }
    }

    public boolean isActive() {
        return active;
    }

    public boolean isImageScrollable() {
        return imageScrollable;
    }

    public void setImageScrollable(boolean imageScrollable) {
        this.imageScrollable = imageScrollable;
    }

    /**
     * Returns the leaf's edit state to neutral (zoom, rotation, corner radius, brightness 0,
     * contrast 1 and the NORMAL filter), passing apply false so that no bitmap is reprocessed. The
     * touch matrix is left as it is; setImage resets the listener separately.
     */
    public void reset() {
        imageLoaded = false;
        applyIdx = 0;
        baseScale = 0f;
        zoomValue = 0;
        zoomScale = 1.0f;
        cornerRadius = 0;
        appliedCornerRadius = 0;
        currRotation = 0;
        brightness = 0f;
        contrast = 1.0f;
        setBrightness(brightness, false);
        setContrast(contrast, false);
        setCustomFilter(GPUImageFilterTools.FilterType.NORMAL, false);
        filterPosition = 0;
    }

    /**
     * Turns this frame into a container: its views are replaced by one LinearLayout holding
     * splitCount new child frames with a BorderView between each pair, so 3 children give 5 views
     * (frame, border, frame, border, frame). A loaded image moves to the first child once that
     * child has been laid out. Without an image, the first child is selected on its first pre-draw
     * when selectFirstChild is set.
     */
    public void split(final int direction, final int splitCount, final int borderSize,
                      final int cornerRadius, final boolean selectFirstChild,
                      final BorderTouchListener borderTouchListener) {
        // Drops the image view and size label, so this frame's child 0 becomes the LinearLayout
        // added below.
        removeAllViews();
        setOnDragListener(null);
        LinearLayout linearlayout = new LinearLayout(getContext());
        linearlayout.setOrientation(direction == SPLIT_HORIZONTAL ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        linearlayout.setLayoutParams(params);
        addView(linearlayout);
        ImageFrameView firstChild = null;
        for (int i = 0; i < splitCount; i++) {
            final ImageFrameView childView = new ImageFrameView(getContext(), selectedListener);
            childView.setImageScrollable(isImageScrollable());
            if (i == 0) {
                if (imageLoaded) {
                    // The move waits for the child's first pre-draw, because reloadBitmap and the
                    // corner radius need the child's laid-out size.
                    childView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            childView.getViewTreeObserver().removeOnPreDrawListener(this);
                            // The touch listener moves to the child together with its matrix and
                            // enabled state. This frame's reference is cleared and its old image
                            // view is emptied, so the bitmap stays referenced only by the child.
                            childView.imgTouchListener = imgTouchListener;
                            childView.imageUri = imageUri;
                            childView.imageFile = imageFile;
                            imgTouchListener = null;
                            imageView.setImageResource(0);
                            imageView.setImageDrawable(null);
                            imageView.setImageBitmap(null);
                            // imageLoaded and currentImage must be set before reloadBitmap, which
                            // does nothing without them. The setters write the applied values into
                            // the child's own filter group with apply false, and reloadBitmap then
                            // decodes at the child's size and filters the result.
                            childView.imageLoaded = imageLoaded;
                            childView.currentImage = currentImage;
                            childView.zoomValue = zoomValue;
                            childView.currRotation = currRotation;
                            childView.setAppliedCornerRadius(appliedCornerRadius);
                            childView.setCustomFilter(appliedFilterType, false);
                            childView.setBrightness(appliedBrightness, false);
                            childView.setContrast(appliedContrast, false);
                            childView.reloadBitmap();

                            if (selectedListener != null && selectFirstChild) {
                                selectedListener.onSelected(childView);
                            }
                            // The parent frame no longer shows an image, so it drops its reference
                            // to the bitmap.
                            if (currentImage != null) {
                                currentImage = null;
                            }
                            return true;
                        }
                    });
                } else {
                    // Only used when no image is moved; in the other case the image branch above
                    // does the selection.
                    if (selectedListener != null && selectFirstChild) {
                        firstChild = childView;
                    }
                }
            }
            linearlayout.addView(childView);
            // Every child accepts drags; the split frame itself stopped doing so when its drag
            // listener was cleared above.
            childView.setOnDragListener(new DragListener());
            // Borders go only between children, so there are splitCount - 1 of them.
            if (i < splitCount - 1) {
                BorderView borderView = new BorderView(getContext(), direction);
                borderView.setBorderSize(borderSize);
                borderView.setOnTouchListener(borderTouchListener);
                linearlayout.addView(borderView);
            }
        }
        if (firstChild != null) {
            final ImageFrameView childView = firstChild;
            childView.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {

                        @Override
                        public boolean onPreDraw() {
                            childView.getViewTreeObserver()
                                    .removeOnPreDrawListener(this);
                            selectedListener.onSelected(childView);
                            return true;
                        }
                    });
        }
        // The border touch areas are rebuilt after the next layout, once the new borders have hit
        // rects.
        updateTouchDelegate();
    }

    /**
     * Deletes this frame from its parent split together with one neighbouring border: the
     * following one, or the preceding one when this frame is the last view. If only one view
     * remains, that frame takes over the parent frame's layout params and root flag and replaces
     * it in the grandparent layout, collapsing one level; otherwise a neighbouring frame is
     * selected. Root frames and frames outside a split are left alone, and exceptions are reported
     * rather than thrown.
     */
    public void remove() {
        if (!isRoot() && getParent() instanceof LinearLayout) {
            LinearLayout parent = (LinearLayout) getParent();
            if (parent.getParent() instanceof ImageFrameView) {
                try {
                    int N = parent.getChildCount();
                    int selectedIndex = 0;
                    for (int i = 0; i < N; i++) {
                        if (parent.getChildAt(i) == this) {
                            selectedIndex = i;
                            break;
                        }
                    }
                    parent.removeViewAt(selectedIndex);
                    // For [A, b1, B, b2, C], removing A (index 0) deletes index 0 twice, taking A
                    // and then b1, which has moved down; removing C (index 4 = N - 1) deletes
                    // index 4 and then b2 at index 3.
                    parent.removeViewAt(selectedIndex == N - 1 ? selectedIndex - 1 : selectedIndex);
                    // One view left means the split has a single frame, so the level is collapsed
                    // into the grandparent.
                    if (parent.getChildCount() == 1) {
                        ImageFrameView childFrame = (ImageFrameView) parent.getChildAt(0);
                        ImageFrameView parentFrame = (ImageFrameView) parent.getParent();
                        childFrame.setLayoutParams(parentFrame.getLayoutParams());
                        childFrame.isRoot = parentFrame.isRoot;
                        if (parentFrame.getParent() instanceof LinearLayout) {
                            LinearLayout grandLayout = (LinearLayout) parentFrame.getParent();
                            // The surviving frame must be detached from its old layout before the
                            // grandparent layout can add it.
                            parent.removeAllViews();
                            for (int i = 0; i < grandLayout.getChildCount(); i++) {
                                if (grandLayout.getChildAt(i) == parentFrame) {
                                    grandLayout.removeViewAt(i);
                                    // Removing one view and adding one at the same index keeps the
                                    // count unchanged, so the loop bound stays valid.
                                    grandLayout.addView(childFrame, i);
                                }
                            }
                            updateSelectedFrame(childFrame);
                        }
                    } else {
                        // Picks the frame now at the removed frame's position, or the one before
                        // it when the removed frame was last. For [A, b1, B, b2, C]: removing C
                        // leaves 3 views and index 4 > 3 becomes 2, which is B; removing B leaves
                        // [A, b1, C] and index 2 is C; removing A leaves [B, b2, C] and index 0 is
                        // B.
                        if (selectedIndex > parent.getChildCount()) {
                            selectedIndex -= 2;
                        }
                        Log.i(LOG_TAG, "selected index:" + selectedIndex);
                        if (parent.getChildAt(selectedIndex) instanceof ImageFrameView) {
                            updateSelectedFrame((ImageFrameView) parent.getChildAt(selectedIndex));
                        }
                    }
                    ((ImageFrameView) parent.getParent()).updateTouchDelegate();
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }
        }
    }

    /**
     * Follows the first child of each nested split down to a leaf, re-decodes that leaf's image at
     * its current size and reports it as selected.
     */
    public void updateSelectedFrame(ImageFrameView currFrameView) {
        while (currFrameView.getChildAt(0) instanceof LinearLayout) {
            LinearLayout childLayout = (LinearLayout) currFrameView.getChildAt(0);
            if (childLayout.getChildAt(0) instanceof ImageFrameView) {
                currFrameView = (ImageFrameView) childLayout.getChildAt(0);
            } else {
                break;
            }
        }
        currFrameView.reloadBitmap();
        if (selectedListener != null) {
            selectedListener.onSelected(currFrameView);
        }
    }

    /**
     * Returns the image view's size. Before layout it falls back to this frame's layout-param
     * size, and when that is negative (MATCH_PARENT or WRAP_CONTENT) to the layout-param size of
     * the enclosing frame. The result can still be 0 or negative when no fixed size exists on this
     * path; left and top are always 0, so width() and height() equal right and bottom.
     */
    public Rect getFrameSize() {
        Rect imgViewSize = new Rect(0, 0, 0, 0);
        imgViewSize.right = imageView.getWidth();
        imgViewSize.bottom = imageView.getHeight();
        if (imgViewSize.right <= 0) {
            imgViewSize.right = getLayoutParams().width;
            if (imgViewSize.right < 0 && getParent() instanceof LinearLayout && getParent().getParent() instanceof ImageFrameView) {
                imgViewSize.right = ((ImageFrameView) getParent().getParent()).getLayoutParams().width;
            }
        }
        if (imgViewSize.bottom <= 0) {
            imgViewSize.bottom = getLayoutParams().height;
            if (imgViewSize.bottom < 0 && getParent() instanceof LinearLayout && getParent().getParent() instanceof ImageFrameView) {
                imgViewSize.bottom = ((ImageFrameView) getParent().getParent()).getLayoutParams().height;
            }
        }
        return imgViewSize;
    }


    /**
     * @param imageUri the image uri to load
     * @return the loaded bitmap
     */
    private Bitmap loadBitmap(Uri imageUri) {
        // Decodes on the calling thread, so callers on the UI thread block until it finishes.
        Rect imgViewSize = getFrameSize();
        int frameW = imgViewSize.width();
        int frameH = imgViewSize.height();
        // Scales the target so its longer side is 1024. A 1500x900 frame gives a scale of 1024 /
        // 1500 ≈ 0.683 and a target of 1024x614.
        if (frameW > 1024 || frameH > 1024) {
            int maxScale = Math.max(frameW, frameH);
            float scale = 1024.0f / maxScale;
            frameW = Math.round(frameW * scale);
            frameH = Math.round(frameH * scale);
        }
        try {
            // Negative sizes occur only when getFrameSize found no fixed size. The exception is
            // thrown and caught in place, so its only effects are the log entry, the Crashlytics
            // report and the 360x360 fallback.
            if (frameW < 0 || frameH < 0) {
                throw new Exception("Invalid bitmap size:" + frameW + "x" + frameH);
            }
        } catch (Exception e) {
            frameW = frameH = 360;
            Log.e(LOG_TAG, "logException");
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        try {
            // The EXIF orientation is passed to both ImageUtils calls together with the target
            // size.
            int orientation = imgUtils.getExifOrientation(imageUri);
            Log.i(LOG_TAG, "orientation:" + orientation);
            Bitmap imgBitmap;

            if (currRotation == 90 || currRotation == 270) {
                //swap frame dimensions
                bitmapSampleSize = imgUtils.calculateBitmapSampleSize(imageUri, frameH,
                        frameW, orientation);
                imgBitmap = imgUtils.prepareImage(imageUri, bitmapSampleSize, orientation,
                        frameH, frameW);

            } else {
                bitmapSampleSize = imgUtils.calculateBitmapSampleSize(imageUri, frameW, frameH,
                        orientation);
                imgBitmap = imgUtils.prepareImage(imageUri, bitmapSampleSize, orientation,
                        frameW, frameH);
            }
            if (imgBitmap != null) {
                // The user rotation is applied on top of the decode with a filtered Matrix copy.
                // The decoded bitmap is recycled only when createBitmap returned a different
                // object, so the bitmap being returned is never recycled.
                if (currRotation != 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(currRotation);
                    Bitmap newImgBitmap = Bitmap.createBitmap(imgBitmap, 0, 0, imgBitmap.getWidth(), imgBitmap.getHeight(), matrix, true);
                    if (imgBitmap != newImgBitmap) {
                        imgBitmap.recycle();
                    }
                    imgBitmap = newImgBitmap;
                    Log.i(LOG_TAG, String.format("setImage frameW: %d, frameH: %d, sampleSize: %d, orientation: %d",
                            frameW, frameH, bitmapSampleSize, orientation));
                }
            }
            System.gc();
            // The URI is stored even when the decode returned null, but not when an IOException
            // was thrown.
            this.imageUri = imageUri;

            return imgBitmap;
        } catch (IOException e) {
            Log.e(LOG_TAG, "IOException:" + e.getMessage());
        }
        return null;
    }


    /**
     * Runs the same decode as loadBitmap on the thread pool. onPreExecute, on the UI thread, reads
     * the frame size and EXIF orientation and covers the frame with a translucent overlay holding
     * a spinner. doInBackground decodes and caches the bitmap, and onPostExecute, back on the UI
     * thread, stores the URI, removes the overlay and shows the bitmap or a toast.
     */
    private void loadBitmapAsync(final android.net.Uri imageUri, final File imageFile) {
        new AsyncTask<Void, Void, Bitmap>() {

            Rect imgViewSize;
            int orientation;
            RelativeLayout rl;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The frame size is read here on the UI thread, so the background step does not
                // have to query views.
                imgViewSize = getFrameSize();
                try {
                    // Reads only the image bounds from a stream it closes at once; the EXIF
                    // orientation read next is what the background decode uses.
                    InputStream is = getContext().getContentResolver().openInputStream(imageUri);
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inJustDecodeBounds = true;
                    opts.inPreferredConfig = Bitmap.Config.ARGB_8888;

                    BitmapFactory.decodeStream(is, null, opts);
                    is.close();
                    orientation = imgUtils.getExifOrientation(imageUri);

                    // CENTER_CROP keeps the placeholder looking reasonable under the overlay until
                    // applyBitmap switches to MATRIX scaling.
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    rl = new RelativeLayout(getContext());
                    rl.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                    rl.setBackgroundColor(getContext().getResources().getColor(R.color.white_transparent_more));
                    pb = new ProgressBar(getContext(), null, android.R.attr.progressBarStyle);
                    // The spinner is a third of the frame's width and height, centred on the
                    // frame.
                    RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(imgViewSize.width() / 3, imgViewSize.height() / 3);
                    rlParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    pb.setLayoutParams(rlParams);
                    rl.addView(pb);
                    addView(rl);

                } catch (Exception e) {
                    // When opening the stream fails, orientation keeps its default value of 0 for
                    // the decode.
                    e.printStackTrace();
                }

            }

            @Override
            protected Bitmap doInBackground(Void... params) {
                int frameW = imgViewSize.width();
                int frameH = imgViewSize.height();
                // The same 1024 px cap as loadBitmap: 2048x1536 becomes 1024x768.
                if (frameW > 1024 || frameH > 1024) {
                    int maxScale = Math.max(frameW, frameH);
                    float scale = 1024.0f / maxScale;
                    frameW = Math.round(frameW * scale);
                    frameH = Math.round(frameH * scale);
                }
                try {
                    if (frameW < 0 || frameH < 0) {
                        throw new Exception("Invalid bitmap size:" + frameW + "x" + frameH);
                    }
                } catch (Exception e) {
                    frameW = frameH = 360;
                    Log.e(LOG_TAG, "logException");
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
                Bitmap imgBitmap;
                try {
                    if (currRotation == 90 || currRotation == 270) {
                        // At 90 or 270 degrees the target width and height are swapped, so the
                        // decoded image fits the frame once it has been rotated.
                        bitmapSampleSize = imgUtils.calculateBitmapSampleSize(imageUri, frameH, frameW, orientation);
                        imgBitmap = imgUtils.prepareImage(imageUri, bitmapSampleSize, orientation, frameH, frameW);
                    } else {
                        bitmapSampleSize = imgUtils.calculateBitmapSampleSize(imageUri, frameW, frameH, orientation);
                        imgBitmap = imgUtils.prepareImage(imageUri, bitmapSampleSize, orientation, frameW, frameH);
                    }

                    if (imgBitmap != null) {
                        if (currRotation != 0) {
                            Matrix matrix = new Matrix();
                            matrix.postRotate(currRotation);
                            Bitmap newImgBitmap = Bitmap.createBitmap(imgBitmap, 0, 0, imgBitmap.getWidth(), imgBitmap.getHeight(), matrix, true);
                            if (imgBitmap != newImgBitmap) {
                                imgBitmap.recycle();
                            }
                            imgBitmap = newImgBitmap;
                            Log.i(LOG_TAG, String.format("setImage frameW: %d, frameH: %d, sampleSize: %d, orientation: %d",
                                    frameW, frameH, bitmapSampleSize, orientation));
                        }
                    }

                    System.gc();
                    Log.i("tmp_bitmap_recycled", "" + imgBitmap.isRecycled());

                    // Only the first bitmap stored for a URI is kept; later decodes of the same
                    // URI do not replace it.
                    if (!MainActivity.cachedImages.containsKey(imageUri)) {
                        MainActivity.addBitmapToCache(imageUri, imgBitmap);
                    }

                } catch (IOException e) {
                    imgBitmap = null;
                    Log.e(LOG_TAG, "IOException:" + e.getMessage());
                }

                return imgBitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                Log.i("bitmap_result", "" + bitmap);
                super.onPostExecute(bitmap);
                // The URI is recorded even when loading failed, while the file is recorded only on
                // success.
                ImageFrameView.this.imageUri = imageUri;
                if (bitmap != null) {
                    ImageFrameView.this.imageFile = imageFile;
                }
                // The overlay is removed before the bitmap or the toast appears, whichever
                // happens.
                removeView(rl);
                if (bitmap != null) {
                    applyBitmap(bitmap);
                } else {
                    Toast.makeText(getContext(), "Failed to load image", Toast.LENGTH_SHORT).show();
                }

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * With reset, edit state and the touch listener's state are cleared only when a listener
     * exists, which means an image has been shown before. The synchronous path decodes on the
     * caller's thread and caches the result; the async path hands off to loadBitmapAsync and
     * returns at once.
     */
    public void setImage(android.net.Uri imageUri, File imageFile, boolean reset, boolean flagToLoadAsync) {
        if (reset && imgTouchListener != null) {
            reset();
            imgTouchListener.reset();
        }
        if (!flagToLoadAsync) {
            Bitmap bitmap = loadBitmap(imageUri);
            if (!MainActivity.cachedImages.containsKey(imageUri)) {
                MainActivity.addBitmapToCache(imageUri, bitmap);
            }
            if (bitmap != null) {
                this.imageFile = imageFile;
                applyBitmap(bitmap);
            } else {
                Toast.makeText(getContext(), "Failed to load image", Toast.LENGTH_SHORT).show();
            }
        } else {
            loadBitmapAsync(imageUri, imageFile);
        }
    }

    /**
     * Shows an already decoded bitmap without decoding anything and caches it if the URI is not
     * cached yet; the URI is stored after applyBitmap, and only on success.
     */
    public void setImageCached(android.net.Uri imageUri, File imageFile, Bitmap cachedBitmap, boolean reset) {
        if (reset && imgTouchListener != null) {
            reset();
            imgTouchListener.reset();
        }

        if (!MainActivity.cachedImages.containsKey(imageUri)) {
            MainActivity.addBitmapToCache(imageUri, cachedBitmap);
        }
        if (cachedBitmap != null) {
            this.imageFile = imageFile;
            applyBitmap(cachedBitmap);
            this.imageUri = imageUri;
        } else {
            Toast.makeText(getContext(), "Failed to load image", Toast.LENGTH_SHORT).show();
        }
    }

    public android.net.Uri getImageUri() {
        return imageUri;
    }

    public File getImageFile() {
        return imageFile;
    }

    /**
     * Does nothing unless an image is loaded. On the next pre-draw it re-decodes the current URI
     * at the frame's current size, filters the fresh decode, and rebuilds the matrix: fitted and
     * centred when the touch listener is disabled, otherwise covering the frame and centred,
     * keeping earlier flips and zoom. applyFilter also queues resetMatrix, which repeats the same
     * rebuild on a later pre-draw.
     */
    public void reloadBitmap() {
        if (imageLoaded && currentImage != null) {
            getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {

                        @Override
                        public boolean onPreDraw() {
                            getViewTreeObserver().removeOnPreDrawListener(this);
                            try {
                                Bitmap bitmap = loadBitmap(imageUri);
                                applyBitmap(bitmap);
                                // applyBitmap shows the unfiltered decode first. Storing it as
                                // originalImage lets applyFilter use it instead of loading the
                                // source again, and the reference is then dropped.
                                originalImage = bitmap;
                                applyFilter();
                                clearOriginalImage();
                                Rect imgViewSize = getFrameSize();
                                int frameW = imgViewSize.width();
                                int frameH = imgViewSize.height();
                                if (imgTouchListener != null) {
                                    Matrix lastMatrix = imgTouchListener.getMatrix();
                                    if (!imgTouchListener.isEnabled()) {
                                        fitBitmapInFrame(lastMatrix,
                                                currentImage.getWidth(),
                                                currentImage.getHeight(),
                                                frameW, frameH);
                                        imageView.setImageMatrix(lastMatrix);
                                    } else {
                                        // The cover scale is the larger ratio. For a 300x200 frame
                                        // and a 600x300 image the ratios are 0.5 and 0.667, giving
                                        // 400x200; the overflow of 100 gives tx = -50, and ty
                                        // stays 0.
                                        float scaleX = (float) frameW / currentImage.getWidth();
                                        float scaleY = (float) frameH / currentImage.getHeight();
                                        float scale = Math.max(scaleX, scaleY);
                                        Log.i(LOG_TAG, "currentImage:" +
                                                currentImage.getWidth() + "," + currentImage.getHeight());
                                        float[] matValues = new float[9];
                                        lastMatrix.getValues(matValues);
                                        Log.i(LOG_TAG, "before scale:" + matValues[0] + "x" + matValues[4] +
                                                ", translate:" + matValues[2] + "x" + matValues[5]);
                                        // setScale discards the old translation and flips, which
                                        // is why the flip signs were read into matValues first.
                                        lastMatrix.setScale(scale, scale);
                                        float tx = 0;
                                        float ty = 0;
                                        if (currentImage.getWidth() * scale > frameW) {
                                            tx = -(currentImage.getWidth() * scale - frameW) / 2f;
                                        }
                                        if (currentImage.getHeight() * scale > frameH) {
                                            ty = -(currentImage.getHeight() * scale - frameH) / 2f;
                                        }

                                        lastMatrix.postTranslate(tx, ty);
                                        // Flips are reapplied about the frame centre, so the
                                        // mirrored image keeps its place.
                                        lastMatrix.postScale(matValues[0] < 0 ? -1 : 1, matValues[4] < 0 ? -1 : 1,
                                                Math.round(frameW / 2f),
                                                Math.round(frameH / 2f));
                                        //check previous zoom
                                        if (imgTouchListener.isEnabled() && zoomScale != 1.0f && zoomValue != 0) {
                                            Log.i(LOG_TAG, "zoomable, zoomScale:" + zoomScale + ", zooomValue:" +
                                                    zoomValue);
                                            lastMatrix.postScale(zoomScale, zoomScale,
                                                    Math.round(frameW / 2f),
                                                    Math.round(frameH / 2f));
                                        }

                                        imageView.setImageMatrix(lastMatrix);
                                        imgTouchListener.setMatrix(lastMatrix);
                                        lastMatrix.getValues(matValues);
                                        Log.i(LOG_TAG, "after scale:" + matValues[0] + "x" + matValues[4] +
                                                ", translate:" + matValues[2] + "x" + matValues[5]);
                                    }
                                }
                            } catch (Exception e) {
                                Log.e(LOG_TAG, "IOException:" + e.getMessage());
                            }
                            return true;
                        }
                    });
        }
    }

    /**
     * Walks a split down to its leaves. In scroll mode the zoom is divided out of a leaf's matrix;
     * if the remaining scale is not 1 (within 1e-5), the bitmap is rebuilt on the next pre-draw at
     * the new cover scale, keeping its translation and flips and applying the zoom again. In fit
     * mode the matrix is refitted on the next pre-draw.
     */
    public void reloadBitmapAfterResize() {
        if (getChildAt(0) instanceof LinearLayout) {
            LinearLayout childLayout = (LinearLayout) getChildAt(0);
            for (int i = 0; i < childLayout.getChildCount(); i++) {
                if (childLayout.getChildAt(i) instanceof ImageFrameView) {
                    ((ImageFrameView) childLayout.getChildAt(i)).reloadBitmapAfterResize();
                }
            }
        } else if (imageLoaded && currentImage != null && imgTouchListener != null) {  /*Re-instano il bitmap*/
            final Matrix lastMatrix = imgTouchListener.getMatrix();
            if (imgTouchListener.isEnabled()) {
                final float[] matValues = new float[9];
                // postScale without a pivot scales the translation as well, so the zoom is undone
                // about the origin, matching how it is reapplied at the end.
                lastMatrix.postScale(1 / zoomScale, 1 / zoomScale);
                lastMatrix.getValues(matValues);
                Log.i(LOG_TAG, "reloadBitmapAfterResize zoomScale:" + zoomScale +
                        ", scaleX:" + matValues[Matrix.MSCALE_X] +
                        ", scaleY:" + matValues[Matrix.MSCALE_Y] +
                        ",tx:" + matValues[Matrix.MTRANS_X] +
                        ", ty:" + matValues[Matrix.MTRANS_Y]);

                // A remaining scale of 1 means nothing needs rebuilding, and the zoom is
                // multiplied straight back in the else branch.
                if (Math.abs(Math.abs(matValues[Matrix.MSCALE_X]) - 1) > 0.00001f) {
                    getViewTreeObserver().addOnPreDrawListener(
                            new ViewTreeObserver.OnPreDrawListener() {

                                @Override
                                public boolean onPreDraw() {
                                    getViewTreeObserver().removeOnPreDrawListener(this);
                                    Bitmap bitmap;
                                    // The cache is used only at rotation 0; otherwise loadBitmap
                                    // decodes again with the rotation applied.
                                    if (currRotation == 0 && MainActivity.cachedImages.containsKey(imageUri)) {
                                        bitmap = MainActivity.cachedImages.get(imageUri);
                                    } else {
                                        bitmap = loadBitmap(imageUri);
                                    }
                                    if (bitmap != null) {
                                        float frameW = imageView.getWidth();
                                        float frameH = imageView.getHeight();
                                        float scaleX = frameW / bitmap.getWidth();
                                        float scaleY = frameH / bitmap.getHeight();
                                        float baseScale = Math.max(scaleX, scaleY);
                                        ImageFrameView.this.baseScale = baseScale;
                                        Log.i(LOG_TAG, String.format("reloadBitmapAfterResize frameW: %f, frameH: %f, bitmap: %d x %d, baseScale:%f",
                                                frameW, frameH, bitmap.getWidth(), bitmap.getHeight(), baseScale));
                                        // The fresh bitmap serves as the filter source only for
                                        // this call, then the reference is dropped.
                                        originalImage = bitmap;
                                        applyFilter();
                                        originalImage = null;
                                        System.gc();

                                        int flipH = 1;
                                        int flipV = 1;
                                        if (matValues[Matrix.MSCALE_X] < 0) {
                                            flipH = -1;
                                        }
                                        if (matValues[Matrix.MSCALE_Y] < 0) {
                                            flipV = -1;
                                        }
                                        // Applying the flip once more unflips the matrix, so the
                                        // translation read next is in unflipped terms. The matrix
                                        // is then rebuilt as base scale, that translation, the
                                        // flips about the centre, and finally the zoom about the
                                        // origin.
                                        lastMatrix.postScale(flipH, flipV, frameW / 2f, frameH / 2f);
                                        lastMatrix.getValues(matValues);
                                        lastMatrix.reset();
                                        lastMatrix.postScale(baseScale, baseScale);
                                        lastMatrix.postTranslate(matValues[Matrix.MTRANS_X], matValues[Matrix.MTRANS_Y]);
                                        lastMatrix.postScale(flipH, flipV, frameW / 2f, frameH / 2f);
                                        lastMatrix.postScale(zoomScale, zoomScale);

                                        lastMatrix.getValues(matValues);
                                        Log.i(LOG_TAG, "reloadBitmapAfterResize after, scaleX:" + matValues[Matrix.MSCALE_X] +
                                                ", scaleY:" + matValues[Matrix.MSCALE_Y] +
                                                ",tx:" + matValues[Matrix.MTRANS_X] +
                                                ", ty:" + matValues[Matrix.MTRANS_Y]);
                                        imageView.setImageMatrix(lastMatrix);
                                    }
                                    return true;
                                }
                            });
                } else {
                    lastMatrix.postScale(zoomScale, zoomScale);
                }
            } else {
                // Fit mode ignores the old placement and refits the whole bitmap to the new frame
                // size.
                getViewTreeObserver().addOnPreDrawListener(
                        new ViewTreeObserver.OnPreDrawListener() {

                            @Override
                            public boolean onPreDraw() {
                                getViewTreeObserver().removeOnPreDrawListener(this);
                                Rect imgViewSize = getFrameSize();
                                int frameW = imgViewSize.width();
                                int frameH = imgViewSize.height();
                                fitBitmapInFrame(lastMatrix,
                                        currentImage.getWidth(),
                                        currentImage.getHeight(),
                                        frameW, frameH);
                                imageView.setImageMatrix(lastMatrix);
                                return true;
                            }
                        });
            }
        }
    }

    /**
     * Shows a bitmap and rebuilds the matrix from scratch. Scroll mode uses the cover scale and
     * centres the overflow with negative translation; fit mode uses the contain scale and centres
     * the leftover space with positive translation. For a 300x300 frame and a 600x400 bitmap,
     * cover 0.75 gives 450x300 with tx -75, and fit 0.5 gives 300x200 with ty 50. Flips from the
     * previous matrix and an active zoom are reapplied about the frame centre.
     */
    public void applyBitmap(Bitmap bitmap) {
        if (currentImage != null) {
            if (currentImage != bitmap) {
            }
        }

        currentImage = bitmap;
        Rect imgViewSize = getFrameSize();
        int frameW = imgViewSize.width();
        int frameH = imgViewSize.height();
        float bitmapWidth = bitmap.getWidth();
        float bitmapHeight = bitmap.getHeight();
        float scaleX = frameW / bitmapWidth;
        float scaleY = frameH / bitmapHeight;
        int frameCX = Math.round(frameW / 2f);
        int frameCY = Math.round(frameH / 2f);
        float scale = Math.max(scaleX, scaleY);
        int flipH = 1;
        int flipV = 1;
        // baseScale is always the cover scale, even in fit mode, because it is set before fit mode
        // switches to the smaller ratio; setZoom scales back to it.
        baseScale = scale;
        Matrix matrix;
        if (imgTouchListener == null) {
            matrix = new Matrix();
            // The first image creates the listener, and with it the matrix that every later
            // placement edits in place.
            imgTouchListener = new ImageTouchListener(matrix, new Matrix(), imageScrollable);
        } else {
            matrix = imgTouchListener.getMatrix();
            float[] values = new float[9];
            matrix.getValues(values);
            Log.i(LOG_TAG, "prevScalex:" + values[0] + ", prevScaley:" + values[4]);
            if (values[0] < 0) {
                flipH = -1;
            }
            if (values[4] < 0) {
                flipV = -1;
            }
        }
        if (!imgTouchListener.isEnabled()) {
            scale = Math.min(scaleX, scaleY);
        }

        Log.i(LOG_TAG, "scale:" + scale);
        // setScale replaces the whole matrix, translation and flips included; the flips were
        // captured above.
        matrix.setScale(scale, scale);
        float tx = 0;
        float ty = 0;
        if (imgTouchListener.isEnabled()) {
            if (scale * bitmapWidth > frameW) {
                tx = -(scale * bitmapWidth - frameW) / 2f;
            }
            if (scale * bitmapHeight > frameH) {
                ty = -(scale * bitmapHeight - frameH) / 2f;
            }
            matrix.postTranslate(tx, ty);
        } else {
            if (scale * bitmapWidth < frameW) {
                tx = (frameW - scale * bitmapWidth) / 2f;
            }
            if (scale * bitmapHeight < frameH) {
                ty = (frameH - scale * bitmapHeight) / 2f;
            }
            matrix.postTranslate(tx, ty);
        }
        Log.i(LOG_TAG, "translate:" + tx + "x" + ty + ", scale:" + scaleX + "x" + scaleY);

        // Flipping about the frame centre mirrors the image without moving it out of the frame.
        matrix.postScale(flipH, flipV, frameCX, frameCY);
        Log.i(LOG_TAG, "flipH:" + flipH + ", flipV:" + flipV + ", frameCx:" + frameCX + ", frameCy:" + frameCY);
        //check previous zoom
        if (imgTouchListener.isEnabled() && zoomScale != 1.0f && zoomValue != 0) {
            Log.i(LOG_TAG, "zoomable, zoomScale:" + zoomScale + ", zooomValue:" + zoomValue);
            matrix.postScale(zoomScale, zoomScale, frameCX, frameCY);
        }
        // ImageView uses the image matrix only with ScaleType.MATRIX, so the scale type is set
        // before the matrix and the bitmap.
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imageView.setImageMatrix(matrix);

        imageView.setImageBitmap(bitmap);
        imageView.setOnTouchListener(imgTouchListener);
        imageLoaded = true;
    }

    /**
     * Fills the leaves depth-first, first child first, with successive URIs, using this object's
     * applyIdx. Each call, the recursive ones included, wraps the counter to 0 once it reaches the
     * length, so with more leaves than URIs the URIs repeat: 2 URIs over 3 leaves give 0, 1, 0. An
     * empty array fills nothing.
     */
    public void applyBitmap(ImageFrameView currFrameView, String[] collageImages, boolean flagToLoadAsync) {
        if (applyIdx >= collageImages.length) {
            applyIdx = 0;
        }
        if (currFrameView.getChildAt(0) instanceof LinearLayout) {
            LinearLayout childLayout = (LinearLayout) currFrameView.getChildAt(0);
            for (int i = 0; i < childLayout.getChildCount(); i++) {
                if (childLayout.getChildAt(i) instanceof ImageFrameView) {
                    applyBitmap((ImageFrameView) childLayout.getChildAt(i), collageImages,
                            flagToLoadAsync);
                }
            }
        } else if (applyIdx < collageImages.length) {  /*Metto l'img*/
            Uri imgUri = Uri.parse(collageImages[applyIdx++]);
            // android.resource URIs are skipped, so those leaves keep their placeholder drawable.
            if (!imgUri.getScheme().equals("android.resource")) {
                // A cached URI is shown through setImageCached without decoding; any other URI
                // goes through setImage with a reset, synchronously or not as the caller asked.
                if (!MainActivity.cachedImages.containsKey(imgUri)) {
                    currFrameView.setImage(imgUri, null, true, flagToLoadAsync);
                } else {
                    Log.i("loading_cached", imgUri + " " + MainActivity.cachedImages.get(imgUri).isRecycled());
                    currFrameView.setImageCached(imgUri, null, MainActivity.cachedImages.get(imgUri), true);
                }
            }
        }
    }

    /**
     * The same depth-first fill and wrap-around as the String version, using prepared CollageImage
     * entries.
     */
    public void applyBitmap(ImageFrameView currFrameView, List<CollageImage> collageImages) {
        if (applyIdx >= collageImages.size()) {
            applyIdx = 0;
        }
        if (currFrameView.getChildAt(0) instanceof LinearLayout) {
            LinearLayout childLayout = (LinearLayout) currFrameView.getChildAt(0);
            for (int i = 0; i < childLayout.getChildCount(); i++) {
                if (childLayout.getChildAt(i) instanceof ImageFrameView) {
                    applyBitmap((ImageFrameView) childLayout.getChildAt(i), collageImages);
                }
            }
        } else if (applyIdx < collageImages.size()) {  /*Metto l'img*/
            CollageImage collageImage = collageImages.get(applyIdx++);
            // Resource URIs get the placeholder drawable back with FIT_XY; a null media URI takes
            // the thumbnail branch.
            if (collageImage.getMediaUri() != null && collageImage.getMediaUri().getScheme().equals("android.resource")) {
                currFrameView.imageView.setImageResource(R.drawable.creation_no_image);
                currFrameView.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                currFrameView.imageView.setBackgroundColor(Color.TRANSPARENT);
            } else {
                // The thumbnail bitmap is shown as it is, without setting a URI or file on the
                // frame.
                currFrameView.applyBitmap(collageImage.getThumbBitmap());
            }
        }
    }

    /**
     * Empties child frames first, then this frame; afterwards the frame has no child views at all,
     * the image view and size label included.
     */
    public void clean() {
        if (getChildAt(0) instanceof LinearLayout) {
            LinearLayout childLayout = (LinearLayout) getChildAt(0);
            for (int i = 0; i < childLayout.getChildCount(); i++) {
                if (childLayout.getChildAt(i) instanceof ImageFrameView) {
                    ((ImageFrameView) childLayout.getChildAt(i)).clean();
                }
            }
        }
        // The image view is emptied before it is removed, so it no longer refers to the bitmap.
        imageView.setImageBitmap(null);
        imageView.setImageDrawable(null);
        imageView.setImageResource(0);

        removeAllViews();
        System.gc();
    }

    public boolean isImageLoaded() {
        return imageLoaded;
    }

    /**
     * Opens a brightness edit by taking a snapshot of the applied value and loading the unfiltered
     * source. setBrightness(value, true) can then run repeatedly, and cancelEditBrightness
     * restores the snapshot. There is no commit step here: the applied value stays, and the source
     * is released by setActive(false).
     */
    public void beginEditBrightness() {
        brightness = appliedBrightness;
        loadOriginalImage();
    }

    public void cancelEditBrightness() {
        // The snapshot is written back to the filter before re-filtering, so the image returns to
        // its state from before the edit.
        appliedBrightness = brightness;
        brightnessFilter.setBrightness(appliedBrightness);
        applyFilter();
        clearOriginalImage();
    }

    /**
     * With apply false only the filter parameter changes, and the next applyFilter picks it up.
     */
    public void setBrightness(float bright, boolean apply) {
        Log.i(LOG_TAG, "set brightness:" + bright);
        appliedBrightness = bright;
        brightnessFilter.setBrightness(appliedBrightness);
        if (apply) {
            applyFilter();
        }
    }

    public float getBrightness() {
        return appliedBrightness;
    }

    /**
     * Same edit session as brightness: a snapshot here, repeated setContrast(value, true), and a
     * restore in cancelEditContrast.
     */
    public void beginEditContrast() {
        contrast = appliedContrast;
        loadOriginalImage();
    }

    public void cancelEditContrast() {
        appliedContrast = contrast;
        contrastFilter.setContrast(contrast);
        applyFilter();
        clearOriginalImage();
    }

    /**
     * Changes only this frame's own contrast filter, not a custom contrast filter that
     * changeFilterStrength adjusts.
     */
    public void setContrast(float contrast, boolean apply) {
        Log.i(LOG_TAG, "set contrast:" + contrast);
        appliedContrast = contrast;
        contrastFilter.setContrast(contrast);
        if (apply) {
            applyFilter();
        }
    }

    public float getContrast() {
        return appliedContrast;
    }

    private void loadOriginalImage() {
        Log.i(LOG_TAG, "loadOriginalImage");
        // Needs an image already shown. The cached bitmap for the URI, the first decode, which is
        // unrotated, is preferred over a new decode while the image is not rotated.
        if (imageUri != null && currentImage != null) {
            if (!MainActivity.cachedImages.containsKey(imageUri) || currRotation != 0) {
                // If the decode fails, originalImage keeps its previous value, possibly null, and
                // applyFilter then changes nothing.
                Bitmap bitmap = loadBitmap(imageUri);
                if (bitmap != null) {
                    originalImage = bitmap;
                }
            } else {
                originalImage = MainActivity.cachedImages.get(imageUri);
            }
        }
    }

    /**
     * Drops the reference without recycling the bitmap, which may be the one held in
     * MainActivity.cachedImages.
     */
    private void clearOriginalImage() {
        Log.i(LOG_TAG, "clearOriginalImage");
        if (originalImage != null) {
            originalImage = null;
            System.gc();
        }
    }

    /**
     * Only takes snapshots; the source bitmap is loaded on demand by the next applyFilter.
     */
    public void beginEditCustomFilter() {
        Log.i(LOG_TAG, "beginEditCustomFilter");
        customFilter = appliedCustomFilter;
        customFilterType = appliedFilterType;
    }

    /**
     * A VariableInstagramFilter gets the value directly. Otherwise each filter in the group is
     * adjusted by its type, skipping the brightness filter and the frame's own contrast filter. At
     * 0.5, posterize gets (int) 2.5 + 5 = 7 levels, the vignette end becomes 0.85, and an extra
     * contrast filter gets 1.5.
     */
    public void changeFilterStrength(float newParamValue)
    {
        if (appliedCustomFilter instanceof VariableInstagramFilter) {
            ((VariableInstagramFilter) appliedCustomFilter).replaceParamValue(newParamValue);
            applyFilter();
        }
        else {
            // Posterize runs from 5 to 10 levels and vignette end from 1 to 0.7 as the value goes
            // from 0 to 1.
            for (int i = 0; i < filterGroup.getFilters().size(); i++) {
                GPUImageFilter inst = filterGroup.getFilters().get(i);

                // Brightness has its own setter, so strength changes never touch it.
                if (inst instanceof GPUImageBrightnessFilter) {
                    continue;
                } else if (inst instanceof GPUImageEmbossFilter) {
                    ((GPUImageEmbossFilter) inst).setIntensity(newParamValue);
                } else if (inst instanceof GPUImagePixelationFilter) {
                    ((GPUImagePixelationFilter) inst).setPixel(newParamValue);
                } else if (inst instanceof GPUImageVignetteFilter) {
                    ((GPUImageVignetteFilter) inst).setVignetteEnd(1f - .3f * newParamValue);
                } else if (inst instanceof GPUImagePosterizeFilter) {
                    ((GPUImagePosterizeFilter) inst).setColorLevels((int) (5 * newParamValue) + 5);
                } else if (inst instanceof GPUImageContrastFilter && inst != contrastFilter) {
                    ((GPUImageContrastFilter) inst).setContrast(1 + newParamValue);
                }
            }
            applyFilter();
        }
    }

    public int getFilterPosition() {
        return filterPosition;
    }

    public void setFilterPosition(int filterPosition) {
        this.filterPosition = filterPosition;
    }

    /**
     * Removes the previous custom filter from the group and, unless type is NORMAL, appends a new
     * one created for type, so the group stays brightness, contrast and at most one custom filter.
     * On the first call appliedCustomFilter is null, and the removal finds nothing.
     */
    public void setCustomFilter(GPUImageFilterTools.FilterType type, boolean apply) {
        Log.i(LOG_TAG, "setCustomFilter");
        GPUImageFilter filter;
        filterGroup.getFilters().remove(appliedCustomFilter);
        if (type != GPUImageFilterTools.FilterType.NORMAL) {
            filter = GPUImageFilterTools.createFilterForType(getContext(), type);
            appliedCustomFilter = filter;
            filterGroup.addFilter(appliedCustomFilter);
        }
        else
        {
            appliedCustomFilter = null;
            // After a removal with nothing added, the group's merged list is refreshed, so the
            // removed filter stops taking effect.
            filterGroup.updateMergedFilters();
        }
        appliedFilterType = type;

        if (apply) {
            applyFilter();
        }
    }

    /**
     * Returns the type snapshot from the last beginEditCustomFilter, not appliedFilterType.
     */
    public GPUImageFilterTools.FilterType getCustomFilterType() {
        return customFilterType;
    }

    /**
     * Puts the snapshot filter object back into the group in place of whatever is applied now,
     * restores its type, refreshes the merged list, filters the image again and drops the source.
     */
    public void cancelEditCustomFilter() {
        filterGroup.getFilters().remove(appliedCustomFilter);
        appliedCustomFilter = customFilter;
        if (customFilter != null) {
            filterGroup.getFilters().add(appliedCustomFilter);
        }
        appliedFilterType = customFilterType;
        filterGroup.updateMergedFilters();
        applyFilter();
        clearOriginalImage();
    }

    /**
     * Runs the group over the unfiltered source and shows the result as currentImage, loading the
     * source first when none is held; with no source available nothing changes. A
     * NullPointerException is reported rather than thrown.
     */
    private void applyFilter() {
        try {
            Log.i(LOG_TAG, "applyFilter, originalImage:" + originalImage);
            if (originalImage == null) {
                loadOriginalImage();
            }
            if (originalImage != null) {
                Log.i(LOG_TAG, "applyFilter, originalImage:" + originalImage + ", size:" + originalImage.getWidth() + "x" + originalImage.getHeight());
                mGPUImage.setFilter(filterGroup);
                // Filters always start from the unfiltered source, never from currentImage, so
                // repeated slider changes do not compound.
                currentImage = mGPUImage.getBitmapWithFilterApplied(originalImage);
                imageView.setImageBitmap(currentImage);
                // Queues a matrix rebuild for the new currentImage on the next pre-draw.
                resetMatrix();
            }
        } catch (NullPointerException e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Centres the label on the side that a border of the given orientation resizes and shows that
     * dimension in pixels: height for VERTICAL, width otherwise. Until the label has been measured
     * (0x0) it is made INVISIBLE rather than VISIBLE; it still takes part in layout, so the next
     * call has a size to centre with.
     */
    public void showSizeText(int orientation) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) sizeText.getLayoutParams();
        if (orientation == LinearLayout.VERTICAL) {
            params.topMargin = Math.round((imageView.getHeight() - sizeText.getHeight()) / 2f);
            params.leftMargin = 0;
            sizeText.setText(String.valueOf(imageView.getHeight()));
        } else {
            params.topMargin = 0;
            params.leftMargin = Math.round((imageView.getWidth() - sizeText.getWidth()) / 2f);
            sizeText.setText(String.valueOf(imageView.getWidth()));
        }
        if (sizeText.getHeight() == 0 && sizeText.getWidth() == 0) {
            sizeText.setVisibility(INVISIBLE);
        } else {
            sizeText.setVisibility(VISIBLE);
        }
    }

    public void hideSizeText() {
        sizeText.setVisibility(GONE);
    }

    /**
     * Steps clockwise by 90 degrees, wrapping 270 back to 0.
     */
    public void rotate() {
        currRotation += 90;
        currRotation %= 360;
        rotateTo(currRotation);
    }

    /**
     * Clears the touch matrix, keeping flips only when returning to 0 degrees, and re-decodes with
     * the new rotation. applyBitmap then rebuilds the placement, and the fresh decode is filtered
     * and released. At other angles the cleared matrix carries no flips, so applyBitmap finds none
     * to keep.
     */
    public void rotateTo(int degrees) {
        float[] values = new float[9];
        if (imgTouchListener != null) {
            imgTouchListener.getMatrix().getValues(values);
            imgTouchListener.getMatrix().reset();
            int flipH = 1;
            int flipV = 1;
            if (degrees == 0) {
                if (values[0] < 0) {
                    flipH = -1;
                }
                if (values[4] < 0) {
                    flipV = -1;
                }
                imgTouchListener.getMatrix().setScale(flipH, flipV);
            }
        }
        currRotation = degrees;

        Bitmap bitmap = loadBitmap(imageUri);
        if (bitmap != null) {
            applyBitmap(bitmap);
            originalImage = bitmap;
            applyFilter();
            clearOriginalImage();
        }
    }

    /**
     * Mirrors about the image view's centre by post-multiplying. The later rebuilds read the flip
     * state back from the sign of the matrix scale. Both flips need a touch listener, meaning an
     * image has been shown.
     */
    public void flipVertical() {
        Matrix lastMatrix = imgTouchListener.getMatrix();
        lastMatrix.postScale(1f, -1f, Math.round(imageView.getWidth() / 2f),
                Math.round(imageView.getHeight() / 2f));
        imageView.setImageMatrix(lastMatrix);
    }

    public void flipHorizontal() {
        Matrix lastMatrix = imgTouchListener.getMatrix();
        lastMatrix.postScale(-1f, 1f, Math.round(imageView.getWidth() / 2f),
                Math.round(imageView.getHeight() / 2f));
        imageView.setImageMatrix(lastMatrix);
    }

    /**
     * Scale magnitude from the matrix's first column, which stays correct under rotation: a matrix
     * rotated 90 degrees with scale 2 has MSCALE_X 0 and MSKEW_Y 2, giving 2. The sign, and with
     * it the flip, is lost.
     */
    private float getRealScale(float[] values) {
        float realscalex = values[Matrix.MSCALE_X];
        float skewy = values[Matrix.MSKEW_Y];
        return (float) Math.sqrt(realscalex * realscalex + skewy * skewy);
    }

    /**
     * Callers only compare the result with 90 and -90, so its sign convention does not affect
     * them; a horizontally flipped, unrotated matrix reads as 180.
     */
    private float getRotation(float[] values) {
        float realscalex = values[Matrix.MSCALE_X];
        float skewx = values[Matrix.MSKEW_X];
        // rotation angle in whole degrees
        return Math.round(Math.atan2(skewx, realscalex) * (180.0 / Math.PI));
    }

    /**
     * Works on the touch listener's matrix, and the argument is only checked for null. Flips are
     * removed, gaps at the left and top are closed, then those at the right and bottom, and the
     * flips are restored.
     */
    public void matchBitmapInFrame(Matrix lastMatrix) {
        if (lastMatrix != null) {
            Matrix matrix = imgTouchListener.getMatrix();
            float[] values = new float[9];
            matrix.getValues(values);
            float frameW = imageView.getWidth();
            float frameH = imageView.getHeight();
            float tx = 0;
            float ty = 0;
            boolean flippedH = values[Matrix.MSCALE_X] < 0;
            boolean flippedV = values[Matrix.MSCALE_Y] < 0;

            // The drawn size of the bitmap at the current scale, rotation excluded.
            float currScale = getRealScale(values);
            float rotateAngle = getRotation(values);
            float currBitmapWidth = currScale * currentImage.getWidth();
            float currBitmapHeight = currScale * currentImage.getHeight();
            //fit to rotation 90 degrees
            if (rotateAngle == 90 || rotateAngle == -90) {
                // Swaps the two values without a temporary: width 400 and height 300 become height
                // 700, then width 300, then height 400.
                currBitmapHeight = currBitmapWidth + currBitmapHeight;
                currBitmapWidth = currBitmapHeight - currBitmapWidth;
                currBitmapHeight -= currBitmapWidth;
            }
            // Flips are removed first, so the translations checked next are in unflipped
            // coordinates.
            matrix.postScale(flippedH ? -1 : 1,
                    flippedV ? -1 : 1,
                    frameW / 2f,
                    frameH / 2f);
            matrix.getValues(values);
            // A positive translation leaves a gap at the left or top, which is closed by moving
            // that edge to 0.
            if (values[Matrix.MTRANS_X] > 0) {
                //reset to zero pos X
                tx = 0 - values[Matrix.MTRANS_X];
            }
            if (values[Matrix.MTRANS_Y] > 0) {
                //reset to zero pos Y
                ty = 0 - values[Matrix.MTRANS_Y];
            }
            matrix.postTranslate(tx, ty);
            matrix.getValues(values);
            tx = ty = 0;
            // A trailing gap is closed on each axis. For example, frame 300, width 400 and tx −150
            // leave a 50 px gap on the right, so tx becomes −100.
            if ((values[Matrix.MTRANS_X] < 0) &&
                    (frameW != -1 && frameW > values[Matrix.MTRANS_X] + currBitmapWidth)) {

                //fix pos X
                tx = frameW -
                        (values[Matrix.MTRANS_X] + currBitmapWidth);
            }
            if ((values[Matrix.MTRANS_Y] < 0) &&
                    (frameH != -1 && frameH > values[Matrix.MTRANS_Y] + currBitmapHeight)) {

                //fix pos Y
                ty = frameH -
                        (values[Matrix.MTRANS_Y] + currBitmapHeight);
            }
            if (tx != 0 || ty != 0) {
                matrix.postTranslate(tx, ty);
            }
            // Reapplies the flips that were removed before the clamping.
            matrix.postScale(flippedH ? -1 : 1,
                    flippedV ? -1 : 1,
                    frameW / 2f,
                    frameH / 2f);
        }
    }

    /**
     * Centres along any axis where the scaled bitmap is smaller than the frame, adding to whatever
     * translation is already there; fitBitmapInFrame calls it right after setScale, when there is
     * none. At scale 0.5, a 600x400 bitmap in a 300x300 frame becomes 300x200, giving tx 0 and ty
     * 50.
     */
    private void centerBitmapInFrame(Matrix lastMatrix, float bitmapWidth, float bitmapHeight, float frameWidth, float frameHeight) {
        float[] values = new float[9];
        lastMatrix.getValues(values);
        float scale = getRealScale(values);
        float tx = 0;
        float ty = 0;
        float scaledWidth = scale * bitmapWidth;
        float scaledHeight = scale * bitmapHeight;
        Log.i(LOG_TAG, String.format("centerBitmapInFrame - scaledWidth: %f, scaledHeight: %f",
                scaledWidth, scaledHeight));
        if (scaledWidth < frameWidth) {
            tx = (frameWidth - scaledWidth) / 2f;
        }
        if (scaledHeight < frameHeight) {
            ty = (frameHeight - scaledHeight) / 2f;
        }
        lastMatrix.postTranslate(tx, ty);
        Log.i(LOG_TAG, String.format("centerBitmapInFrame - tx: %f, ty:%f", tx, ty));
    }

    /**
     * Replaces the matrix with the contain scale (the smaller ratio), centres the bitmap, and
     * restores the flips read from the old matrix. A zero scale entry counts as flipped here.
     */
    private void fitBitmapInFrame(Matrix matrix, float bitmapWidth, float bitmapHeight, float frameWidth, float frameHeight) {
        float[] values = new float[9];
        matrix.getValues(values);
        boolean flippedH = values[Matrix.MSCALE_X] > 0 ? false : true;
        boolean flippedV = values[Matrix.MSCALE_Y] > 0 ? false : true;
        float scaleX = frameWidth / bitmapWidth;
        float scaleY = frameHeight / bitmapHeight;
        float scale = Math.min(scaleX, scaleY);
        matrix.reset();
        matrix.setScale(scale, scale);
        Log.i(LOG_TAG, String.format("fitBitmapInFrame - fw: %f, fh:%f, bw:%f, bh:%f, scale: %f",
                frameWidth, frameHeight, bitmapWidth, bitmapHeight, scale));
        centerBitmapInFrame(matrix, bitmapWidth, bitmapHeight, frameWidth, frameHeight);

        matrix.postScale(flippedH ? -1 : 1,
                flippedV ? -1 : 1,
                frameWidth / 2f,
                frameHeight / 2f);
    }

    /**
     * Switches between scroll mode (listener enabled, image covering the frame) and fit mode
     * (listener disabled, whole image contained). Entering fit mode saves the matrix in
     * matchFrameMatrix; leaving it restores that matrix, folds in flips made meanwhile, and
     * re-covers the frame through adjustBitmapOnResized(0, 0). Returns the listener's enabled
     * state after the switch, or true when no image has been shown yet.
     */
    public boolean fitBitmapInFrame() {
        boolean isFitInFrameEnabled;
        if (imgTouchListener != null) {
            Rect imgViewSize = getFrameSize();
            int frameW = imgViewSize.width();
            int frameH = imgViewSize.height();

            imgTouchListener.setEnabled(!imgTouchListener.isEnabled());
            if (!imgTouchListener.isEnabled()) {
                Matrix lastMatrix = imgTouchListener.getMatrix();
                matchFrameMatrix = new Matrix(lastMatrix);
                fitBitmapInFrame(lastMatrix,
                        currentImage.getWidth(),
                        currentImage.getHeight(),
                        frameW,
                        frameH);
                imageView.setImageMatrix(lastMatrix);
            } else {
                Matrix lastMatrix = imgTouchListener.getMatrix();

                float[] values = new float[9];
                lastMatrix.getValues(values);
                boolean flippedH = values[Matrix.MSCALE_X] > 0 ? false : true;
                boolean flippedV = values[Matrix.MSCALE_Y] > 0 ? false : true;
                Log.i(LOG_TAG, "flippedH:" + flippedH + ",flippedV:" + flippedV);
                if (matchFrameMatrix != null) {
                    float[] origValues = new float[9];
                    matchFrameMatrix.getValues(origValues);
                    boolean origFlippedH = origValues[Matrix.MSCALE_X] > 0 ? false : true;
                    boolean origFlippedV = origValues[Matrix.MSCALE_Y] > 0 ? false : true;
                    float flippedScaleX, flippedScaleY;
                    // The factor is -1 when the current and saved flip states differ, so a flip
                    // made in fit mode carries over: saved unflipped and now flipped gives -1,
                    // both flipped gives 1.
                    if (flippedH) {
                        if (origFlippedH) {
                            flippedScaleX = 1;
                        } else {
                            flippedScaleX = -1;
                        }
                    } else {
                        if (origFlippedH) {
                            flippedScaleX = -1;
                        } else {
                            flippedScaleX = 1;
                        }
                    }
                    if (flippedV) {
                        if (origFlippedV) {
                            flippedScaleY = 1;
                        } else {
                            flippedScaleY = -1;
                        }
                    } else {
                        if (origFlippedV) {
                            flippedScaleY = -1;
                        } else {
                            flippedScaleY = 1;
                        }
                    }
                    matchFrameMatrix.postScale(flippedScaleX,
                            flippedScaleY,
                            frameW / 2f,
                            frameH / 2f);
                    imgTouchListener.setMatrix(matchFrameMatrix);
                    imageView.setImageMatrix(matchFrameMatrix);
                    adjustBitmapOnResized(0, 0);
                } else {
                    // With no saved matrix, applyBitmap builds a fresh cover placement.
                    applyBitmap(currentImage);
                }
            }
            isFitInFrameEnabled = imgTouchListener.isEnabled();
        } else {
            isFitInFrameEnabled = true;
        }

        return isFitInFrameEnabled;
    }

    /**
     * After a border drag, each child frame receives half the delta, halved again at every deeper
     * level. A scroll-mode leaf is rescaled about the centre so that its current, rotation-aware
     * size just covers the new frame, shifted by half its delta, zoomed again and clamped by
     * matchBitmapInFrame; a fit-mode leaf is refitted. The border indicator of an active frame is
     * resized as well.
     */
    public void adjustBitmapOnResized(float dx, float dy) {
        if (getChildAt(0) instanceof LinearLayout) {
            LinearLayout childLayout = (LinearLayout) getChildAt(0);
            for (int i = 0; i < childLayout.getChildCount(); i++) {
                if (childLayout.getChildAt(i) instanceof ImageFrameView) {
                    ((ImageFrameView) childLayout.getChildAt(i)).adjustBitmapOnResized(dx / 2f, dy / 2f);
                }
            }
        } else {
            if (imgTouchListener != null) {
                Matrix lastMatrix = imgTouchListener.getMatrix();
                float values[] = new float[9];
                lastMatrix.getValues(values);
                float frameW = imageView.getWidth();
                float frameH = imageView.getHeight();
                if (imgTouchListener.isEnabled()) {
                    float rscale = getRealScale(values);
                    float rotate = getRotation(values);
                    Log.i("lastMatrix", "rscale:" + rscale + ", rotate:" + rotate + "tx:" + values[Matrix.MTRANS_X] +
                            ",ty:" + values[Matrix.MTRANS_Y]);
                    float currBitmapWidth = rscale * currentImage.getWidth();
                    float currBitmapHeight = rscale * currentImage.getHeight();
                    Log.i("lastMatrix", "currBitmapWidth:" + currBitmapWidth + ",currBitmapHeight:" + currBitmapHeight);
                    //fit to rotation 90 degrees
                    if (rotate == 90 || rotate == -90) {
                        currBitmapHeight = currBitmapWidth + currBitmapHeight;
                        currBitmapWidth = currBitmapHeight - currBitmapWidth;
                        currBitmapHeight -= currBitmapWidth;
                    }
                    float scaleX = frameW / currBitmapWidth;
                    float scaleY = frameH / currBitmapHeight;
                    // The larger ratio makes the drawn image just cover the frame, growing or
                    // shrinking it: 400x300 drawn in a 500x300 frame gets 1.25 and becomes
                    // 500x375; 600x400 in the same frame gets 0.833 and becomes 500x333.
                    float scale = Math.max(scaleX, scaleY);
                    Log.i("lastMatrix", "scaleX:" + scaleX + ",scaleY:" + scaleY + ",scale:" + scale);
                    // baseScale is recomputed from the unscaled bitmap, so setZoom can later
                    // return to the plain cover scale.
                    baseScale = Math.max(frameW / currentImage.getWidth(),
                            frameH / currentImage.getHeight());
                    lastMatrix.postScale(scale, scale, frameW / 2f, frameH / 2f);
                    lastMatrix.getValues(values);
                    lastMatrix.postTranslate(dx / 2f, dy / 2f);
                    // The cover scale was computed from the zoomed size, so it removes the zoom,
                    // and zoomScale is multiplied back here.
                    lastMatrix.postScale(zoomScale, zoomScale, frameW / 2f, frameH / 2f);
                    matchBitmapInFrame(lastMatrix);
                } else {
                    fitBitmapInFrame(lastMatrix,
                            currentImage.getWidth(),
                            currentImage.getHeight(),
                            frameW, frameH);
                }
                lastMatrix.getValues(values);
                float rscale = getRealScale(values);
                Log.i(LOG_TAG, "rscale:" + rscale + "tx:" + values[Matrix.MTRANS_X] +
                        ",ty:" + values[Matrix.MTRANS_Y]);
                imageView.setImageMatrix(lastMatrix);
            }
            if (isActive()) {
                if (borderActiveView != null) {
                    borderActiveView.updateSize();
                }
            }
        }
    }

    /**
     * In fit mode, saves the matrix and refits it to the layout-param size, falling back to the
     * current view size for MATCH_PARENT or WRAP_CONTENT. In scroll mode the matrix is left
     * unchanged.
     */
    public void scaleBitmapOnFrameResized() {
        if (imgTouchListener != null) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) getLayoutParams();
            int frameW = params.width;
            int frameH = params.height;
            if (frameW < 0) {
                frameW = getWidth();
            }
            if (frameH < 0) {
                frameH = getHeight();
            }
            if (!imgTouchListener.isEnabled()) {
                Matrix lastMatrix = imgTouchListener.getMatrix();
                matchFrameMatrix = new Matrix(lastMatrix);
                fitBitmapInFrame(lastMatrix,
                        currentImage.getWidth(),
                        currentImage.getHeight(),
                        frameW, frameH);
                imageView.setImageMatrix(lastMatrix);
            } else {
                Matrix lastMatrix = imgTouchListener.getMatrix();
                float[] currValues = new float[9];
                lastMatrix.getValues(currValues);
                float scale = getRealScale(currValues);
                float scaledW = scale * currentImage.getWidth();
                float scaledH = scale * currentImage.getHeight();
                boolean flippedH = currValues[Matrix.MSCALE_X] > 0 ? false : true;
                boolean flippedV = currValues[Matrix.MSCALE_Y] > 0 ? false : true;
                Log.i(LOG_TAG, "tx:" + currValues[Matrix.MTRANS_X] + ",ty:" + currValues[Matrix.MTRANS_Y] +
                        ", scaleX,bw:" + scaledW + ",bh:" + scaledH);
            }
        }
    }

    public boolean isFitInFrame() {
        return imgTouchListener != null && !imgTouchListener.isEnabled();
    }

    /**
     * Corner radius follows the same edit pattern: beginEditCornerRadius takes a snapshot and this
     * method restores it and applies it.
     */
    public void cancelEditCornerRadius() {
        appliedCornerRadius = cornerRadius;
        setAppliedCornerRadius(appliedCornerRadius);
    }

    public void beginEditCornerRadius() {
        cornerRadius = appliedCornerRadius;
    }

    /**
     * Converts the slider value into pixels relative to the frame's smaller side: radius = min(w,
     * h) / 180 * value / 2. A 360 px frame with a value of 20 gives 2 * 10 = 20 px. Negative
     * layout-param sizes fall back to the current view size.
     */
    public void setAppliedCornerRadius(int cornerRadius) {
        appliedCornerRadius = cornerRadius;
        if (imageView != null) {
            //WorkShop Base Dimension
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) getLayoutParams();
            int workshopWidth = params.width;
            int workshopHeight = params.height;
            if (workshopWidth < 0) {
                workshopWidth = getWidth();
            }
            if (workshopHeight < 0) {
                workshopHeight = getHeight();
            }
            int workshopSize = Math.min(workshopWidth, workshopHeight);
            float scaledRadius = workshopSize / 180f;
            float workingRad = scaledRadius * (cornerRadius / 2.0f);
            imageView.setRadius(workingRad);
        }
    }

    public int getCornerRadius() {
        return appliedCornerRadius;
    }

    /**
     * Records a zoom multiplier set elsewhere and reports it as a percentage above 1: 1.35 gives
     * 35. Multipliers at or below 1 report 1 rather than 0, so zoomValue stays nonzero and the
     * zoom check in applyBitmap and resetMatrix still applies zoomScale whenever it differs from
     * 1.
     */
    public void updateZoom(float multiplier) {
        Log.i(LOG_TAG, "updateZoom:" + multiplier);
        if (multiplier > 1) {
            this.zoomValue = Math.round((multiplier - 1) * 100);
        } else {
            this.zoomValue = 1;
        }
        zoomScale = multiplier;
        if (selectedListener != null) {
            selectedListener.onZoomValueChanged(this.zoomValue);
        }
    }

    /**
     * First scales the matrix back to baseScale about the view centre, then applies 1 + zoomValue
     * / 100 and closes any gaps. With baseScale 0.75 and a current scale of 1.5, the restore
     * factor 0.5 gives 0.75, and zoomValue 40 then gives 1.05. The restore factor is an absolute
     * value, so flips survive.
     */
    public void setZoom(int zoomValue) {
        Log.i(LOG_TAG, "setZoom:" + zoomValue);
        if (imageView == null || imgTouchListener == null) {
            return;
        }
        Matrix matrix = imgTouchListener.getMatrix();
        float[] values = new float[9];
        matrix.getValues(values);
        this.zoomValue = zoomValue;
        float realScale = values[Matrix.MSCALE_X];
        float restoreScale = Math.abs(baseScale / realScale);
        Log.i(LOG_TAG, "currScale:" + realScale + ", restorScale:" + restoreScale);
        matrix.postScale(restoreScale,
                restoreScale,
                Math.round(imageView.getWidth() / 2f),
                Math.round(imageView.getHeight() / 2f));
        float zoomScale = (1.0f + zoomValue / 100f);
        matrix.postScale(zoomScale,
                zoomScale,
                Math.round(imageView.getWidth() / 2f),
                Math.round(imageView.getHeight() / 2f));
        matrix.getValues(values);

        // Stores the local multiplier in the field, which the later rebuilds reapply.
        this.zoomScale = zoomScale;

        matchBitmapInFrame(matrix);
        imageView.setImageMatrix(matrix);
    }

    public int getZoom() {
        return zoomValue;
    }

    /**
     * On touch down, selects a leaf frame when the touch lies inside the frame shrunk by the touch
     * margin on every side, leaving touches near edges to the borders' delegates. The margin is
     * scaled per axis by ROOT_SCALES relative to the larger of the two: {2, 1} gives factors {1,
     * 0.5}, so a margin of 18 becomes 18 on x and 9 on y. It always returns false, so children
     * still receive every event.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // ROOT_SCALES holds ints; Math.max returns an int that is widened to float, so the
                // divisions below are done in float.
                float maxScale = Math.max(ROOT_SCALES[0], ROOT_SCALES[1]);
                float[] relativeScales = new float[]{ROOT_SCALES[0] / maxScale, ROOT_SCALES[1] / maxScale};
                if (getChildAt(0) instanceof ImageView) {
                    int w = imageView.getWidth();
                    int h = imageView.getHeight();
                    // Adding the padding turns the image view's size into the frame's full size,
                    // which is the coordinate space of the event.
                    if (getPaddingLeft() > 0 || getPaddingRight() > 0) {
                        w += (getPaddingLeft() + getPaddingRight());
                    }
                    if (getPaddingTop() > 0 || getPaddingBottom() > 0) {
                        h += (getPaddingTop() + getPaddingBottom());
                    }
                    Log.i(LOG_TAG, "onInterceptTouchEvent,w:" + w + ",h:" + h +
                            ", x:" + ev.getX() + ", y:" + ev.getY() + ", delegate:" + TOUCH_DELEGATE_SIZE
                            + " " + (TOUCH_DELEGATE_SIZE * relativeScales[0])
                            + " " + (TOUCH_DELEGATE_SIZE * relativeScales[1]));
                    if (ev.getX() > (TOUCH_DELEGATE_SIZE * relativeScales[0]) &&
                            ev.getX() < w - (TOUCH_DELEGATE_SIZE * relativeScales[0]) &&
                            ev.getY() > (TOUCH_DELEGATE_SIZE * relativeScales[1]) &&
                            ev.getY() < h - (TOUCH_DELEGATE_SIZE * relativeScales[1])) {
                        if (selectedListener != null) {
                            selectedListener.onSelected(this);
                        }
                    }
                }
                break;
        }
        return false;
    }

    /**
     * Rebuilds a saved layout. It parses the string, clears this frame and builds the split tree
     * at once; on the next pre-draw it sizes the children from the saved percentages and paddings
     * and rebuilds the touch delegates; on the pre-draw after that it fills the leaves with
     * collageImages and selects the first leaf. Each stage returns false, which cancels that draw
     * and forces a new pass, so the next stage sees the layout made by the one before. A parse
     * error is reported and leaves the frame empty.
     */
    public void loadSavedLayout(final String strLayout, int borderSize, final int allCornerRadius, BorderTouchListener borderTouchListener, final String[] collageImages, final boolean flagToLoadAsync, final float[] dimScales) {
        try {
            final List<CustomFrameElement> elements = CustomFrameElement.fromLayoutString(0, strLayout);
            removeAllViews();
            // reset also sets applyIdx to 0, so filling starts with the first image.
            reset();
            if (elements.size() > 0) {
                buildElements(elements.get(0), this, borderSize, allCornerRadius, borderTouchListener);
                getViewTreeObserver().addOnPreDrawListener(
                        new ViewTreeObserver.OnPreDrawListener() {

                            @Override
                            public boolean onPreDraw() {
                                getViewTreeObserver()
                                        .removeOnPreDrawListener(this);
                                try {
                                    updateSize(elements.get(0), ImageFrameView.this, dimScales);
                                } catch (Exception e) {
                                    Crashlytics.logException(e);
                                    Crashlytics.log("LoadSavedLayout:" + strLayout);
                                }
                                updateTouchDelegate();
                                getViewTreeObserver()
                                        .addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                                            @Override
                                            public boolean onPreDraw() {
                                                applyBitmap(ImageFrameView.this, collageImages, flagToLoadAsync);
                                                getViewTreeObserver()
                                                        .removeOnPreDrawListener(this);
                                                ImageFrameView currFrameView = findFirstFrame(ImageFrameView.this);
                                                if (currFrameView != null && selectedListener != null) {
                                                    selectedListener.onSelected(currFrameView);
                                                }
                                                // Cancels this draw, so the frame is next drawn with
                                                // the images in place.
                                                return false;
                                            }
                                        });
                                System.gc();
                                return false;
                            }
                        });
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            Crashlytics.log("LoadSavedLayout:" + strLayout);
        }
    }

    /**
     * The same staged rebuild, filled from prepared CollageImage thumbnails, with no frame
     * selected afterwards.
     */
    public void loadSavedLayout(final String strLayout, int borderSize, final int allCornerRadius, BorderTouchListener borderTouchListener, final List<CollageImage> collageBitmaps, final float[] dimScales) {
        try {
            final List<CustomFrameElement> elements = CustomFrameElement.fromLayoutString(0, strLayout);
            removeAllViews();
            reset();
            if (elements.size() > 0) {
                buildElements(elements.get(0), this, borderSize, allCornerRadius, borderTouchListener);
                getViewTreeObserver().addOnPreDrawListener(
                        new ViewTreeObserver.OnPreDrawListener() {

                            @Override
                            public boolean onPreDraw() {
                                getViewTreeObserver()
                                        .removeOnPreDrawListener(this);
                                try {
                                    updateSize(elements.get(0), ImageFrameView.this, dimScales);
                                } catch (Exception e) {
                                    Crashlytics.logException(e);
                                    Crashlytics.log("LoadSavedLayout:" + strLayout);
                                }
                                updateTouchDelegate();
                                getViewTreeObserver()
                                        .addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                                            @Override
                                            public boolean onPreDraw() {
                                                applyBitmap(ImageFrameView.this, collageBitmaps);
                                                getViewTreeObserver()
                                                        .removeOnPreDrawListener(this);
                                                return false;
                                            }
                                        });
                                return false;
                            }
                        });
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            Crashlytics.log("LoadSavedLayout:" + strLayout);
        }
    }

    /**
     * Each element's container string starts with "H" or "V" before a "-". H splits into children
     * side by side and V into stacked ones, one child frame per child element, and the method then
     * recurses into them. Any other orientation builds nothing, and every frame visited gets the
     * corner radius.
     */
    public void buildElements(CustomFrameElement element, ImageFrameView currFrameView, int borderSize, int cornerRadius, BorderTouchListener borderTouchListener) {
        if (element != null) {
            currFrameView.setAppliedCornerRadius(cornerRadius);
            String strContainer = element.getContainer();
            String[] containerSpec = strContainer.split("-");
            String orientation = containerSpec[0];
            if ("H".equals(orientation) || "V".equals(orientation)) {
                List<CustomFrameElement> childs = element.getChilds();
                if (orientation.equals("V")) {
                    currFrameView.split(ImageFrameView.SPLIT_HORIZONTAL, childs.size(), borderSize, cornerRadius, false, borderTouchListener);
                } else if (orientation.equals("H")) {
                    currFrameView.split(ImageFrameView.SPLIT_VERTICAL, childs.size(), borderSize, cornerRadius, false, borderTouchListener);
                }
                if (currFrameView.getChildAt(0) instanceof LinearLayout) {
                    LinearLayout childLayout = (LinearLayout) currFrameView.getChildAt(0);
                    for (int i = 0; i < childs.size(); i++) {
                        View childAt = null;
                        // Child frames sit at even indexes because borders fill the odd ones, so
                        // element i is frame 2i; the guard skips indexes past the end of the
                        // layout.
                        if (childLayout.getChildCount() - 1 >= i * 2) {
                            childAt = childLayout.getChildAt(i * 2);
                        }
                        if (childAt instanceof ImageFrameView) {
                            ImageFrameView childFrame = (ImageFrameView) childAt;
                            buildElements(childs.get(i), childFrame, borderSize, cornerRadius, borderTouchListener);
                        }
                    }
                }
            }
        }
    }

    /**
     * Recursively gives every border a new BorderTouchListener built with minimumFrameSize, scales
     * each leaf's paddings by scales and rebuilds its matrix. Separately, after the current layout
     * pass, it fixes any layout size that is not MATCH_PARENT to the measured pixels.
     */
    public void updateBorderTouchListeners(final int minimumFrameSize, final int borderSize, float[] scales) {
        post(new Runnable() {
            @Override
            public void run() {
                // post runs once the current message has finished, by which point the measured
                // size reflects the latest layout.
                ViewGroup.LayoutParams dim = getLayoutParams();
                if (dim.width != ViewGroup.LayoutParams.MATCH_PARENT) {
                    dim.width = getMeasuredWidth();
                }
                if (dim.height != ViewGroup.LayoutParams.MATCH_PARENT) {
                    dim.height = getMeasuredHeight();
                }
                setLayoutParams(dim);
            }
        });

        if (getChildAt(0) instanceof LinearLayout) {
            LinearLayout childLayout = (LinearLayout) getChildAt(0);
            for (int j = 0; j < childLayout.getChildCount(); j++) {
                if (childLayout.getChildAt(j) instanceof BorderView) {
                    BorderView bv = (BorderView) childLayout.getChildAt(j);
                    bv.setOnTouchListener(new BorderTouchListener(minimumFrameSize));
                } else if (childLayout.getChildAt(j) instanceof ImageFrameView) {
                    ImageFrameView childFrame = (ImageFrameView) childLayout.getChildAt(j);
                    childFrame.updateBorderTouchListeners(minimumFrameSize, borderSize, scales);
                }
            }
        } else if (getChildAt(0) instanceof RoundedImageView) {
            setViewPaddings(scalePaddings(scales));
            resetMatrix();
        }
    }

    /**
     * The same size fixing as updateBorderTouchListeners, but the existing border listeners are
     * kept and only their minimum frame size is changed through each BorderView.
     */
    public void updateBorderMinimumFrameSizes(final int minimumFrameSize) {
        post(new Runnable() {
            @Override
            public void run() {
                ViewGroup.LayoutParams dim = getLayoutParams();

                if (dim.width != ViewGroup.LayoutParams.MATCH_PARENT) {
                    dim.width = getMeasuredWidth();
                }
                if (dim.height != ViewGroup.LayoutParams.MATCH_PARENT) {
                    dim.height = getMeasuredHeight();
                }

                setLayoutParams(dim);

                Log.i("frame_dims", getMeasuredWidth() + " " + getMeasuredHeight() + " " + minimumFrameSize);
            }
        });
        if (getChildAt(0) instanceof LinearLayout) {
            LinearLayout childLayout = (LinearLayout) getChildAt(0);
            for (int j = 0; j < childLayout.getChildCount(); j++) {
                if (childLayout.getChildAt(j) instanceof BorderView) {
                    BorderView bv = (BorderView) childLayout.getChildAt(j);
                    bv.changeMinimumFrameSize(minimumFrameSize);
                } else if (childLayout.getChildAt(j) instanceof ImageFrameView) {
                    ImageFrameView childFrame = (ImageFrameView) childLayout.getChildAt(j);
                    childFrame.updateBorderMinimumFrameSizes(minimumFrameSize);
                }
            }
        }
    }

    /**
     * Applies saved sizes. Each child frame of a split gets the element's percentage of this
     * frame's width (for H) or height (for V), with the other dimension MATCH_PARENT; a child spec
     * such as "30(10,0,10,0)" also sets paddings. It then recurses into each child with that
     * child's element.
     */
    public void updateSize(CustomFrameElement element, ImageFrameView currFrameView, float[] dimScales) {
        if (element != null && currFrameView != null) {
            String strContainer = element.getContainer();
            String[] containerSpec = strContainer.split("-");
            // The part after the "-" is the percentage, optionally followed by paddings in
            // parentheses.
            String scale = containerSpec[1];
            String orientation = containerSpec[0];
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) currFrameView.getLayoutParams();
            int currFrameWidth = params.width;
            int currFrameHeight = params.height;
            if (currFrameWidth < 0) {
                currFrameWidth = currFrameView.getWidth();
            }
            if (currFrameHeight < 0) {
                currFrameHeight = currFrameView.getHeight();
            }
            if (orientation.equals("H") || orientation.equals("V")) {
                List<CustomFrameElement> childs = element.getChilds();
                if (childs != null) {
                    if (currFrameView.getChildAt(0) instanceof LinearLayout) {
                        LinearLayout childLayout = (LinearLayout) currFrameView.getChildAt(0);
                        int idx = 0;
                        for (int j = 0; j < childLayout.getChildCount(); j++) {
                            if (childLayout.getChildAt(j) instanceof ImageFrameView) {
                                ImageFrameView childFrame = (ImageFrameView) childLayout.getChildAt(j);
                                // idx counts frames only and skips borders, so it stays in step
                                // with the child elements.
                                CustomFrameElement childElement = childs.get(idx);
                                String strContainerScaled = childElement.getContainer();
                                String[] containerSpecScaled = strContainerScaled.split("-");
                                String childScale = containerSpecScaled[1];
                                // 100 is used when there is no percentage or it fails to parse, so
                                // the child takes the parent's full size.
                                int scaleNumber = 100;
                                final String[] scaleSizes;
                                final int[] iScaleSizes;
                                try {
                                    if (childScale.contains("(")) {
                                        scaleNumber = Integer.parseInt(childScale.substring(0, childScale.indexOf("(")));
                                        String scalePadds = childScale.substring(childScale.indexOf("(") + 1, childScale.indexOf(")"));
                                        scaleSizes = scalePadds.split(",");
                                        iScaleSizes = new int[scaleSizes.length];
                                        int paddOffset;
                                        // Saved paddings are scaled to the editor size set through
                                        // setEditorSize, or to PictureEditorFragment.EDITOR_SIZE
                                        // while that is -1.
                                        if (editorSize == -1) {
                                            paddOffset = PictureEditorFragment.EDITOR_SIZE;
                                        } else {
                                            paddOffset = editorSize;
                                        }
                                        int frameBaseWidth = PictureEditorFragment.EDITOR_WIDTH;
                                        int frameBaseHeight = PictureEditorFragment.EDITOR_HEIGHT;
                                        Log.i(LOG_TAG, "editorSize:" + paddOffset + " " + dimScales[0] + " " + dimScales[1]);
                                        String log = "";
                                        for (int k = 0; k < scaleSizes.length; k++) {
                                            iScaleSizes[k] = Integer.parseInt(scaleSizes[k]);
                                            // saved paddings are relative to a 360 wide editor
                                            float fixedSize = iScaleSizes[k] * (paddOffset / 360f);
                                            // Even entries (top and bottom) use dimScales[1] and
                                            // odd ones (right and left) use dimScales[0], then 90%
                                            // is kept. A saved 20 in a 720 editor with
                                            // dimScales[1] of 1 gives 20 * 2 = 40, and * 0.9 = 36
                                            // px; results of 4 or less become 0.
                                            iScaleSizes[k] = Math.round(dimScales[(k % 2) == 0 ? 1 : 0] * fixedSize * .9f);
                                            if (iScaleSizes[k] <= 4) {
                                                iScaleSizes[k] = 0;
                                            }
                                            log += ((iScaleSizes[k] * getContext().getResources().getDisplayMetrics().density)) + " ";
                                        }
                                        Log.i(LOG_TAG, "padding: " + log);
                                        // Paddings are saved in the order top, right, bottom,
                                        // left, and are applied only when all four are present.
                                        if (iScaleSizes.length == 4) {
                                            childFrame.setPadding(iScaleSizes[3], iScaleSizes[0], iScaleSizes[1], iScaleSizes[2]);
                                        }
                                    } else {
                                        scaleNumber = Integer.parseInt(childScale);
                                    }
                                } catch (Exception e) {
                                    Log.e(LOG_TAG, "Exception:" + e.getMessage());
                                }
                                LinearLayout.LayoutParams paramsScaled = (LinearLayout.LayoutParams) childFrame.getLayoutParams();

                                if (orientation.equals("H")) {
                                    paramsScaled.height = LinearLayout.LayoutParams.MATCH_PARENT;
                                    // A child of a 600 px wide H split with a percentage of 30
                                    // becomes 180 px wide.
                                    paramsScaled.width = Math.round(currFrameWidth * (scaleNumber / 100f));
                                } else {
                                    paramsScaled.height = Math.round(currFrameHeight * (scaleNumber / 100f));
                                    paramsScaled.width = LinearLayout.LayoutParams.MATCH_PARENT;
                                }
                                childFrame.setLayoutParams(paramsScaled);
                                // Recomputes the radius from the layout params just set, so it
                                // matches the new size.
                                childFrame.setAppliedCornerRadius(childFrame.getCornerRadius());
                                updateSize(childElement, (ImageFrameView) childLayout.getChildAt(j), dimScales);
                                idx++;
                            }
                        }
                    } else if (currFrameView.getChildAt(0) instanceof ImageFrameView) {
                        // When the first child is itself a frame, that frame is sized from this
                        // element's own percentage.
                        ImageFrameView childFrame = (ImageFrameView) currFrameView.getChildAt(0);
                        LinearLayout.LayoutParams paramsScaled = (LinearLayout.LayoutParams) childFrame.getLayoutParams();
                        if (orientation.equals("H")) {
                            paramsScaled.height = LinearLayout.LayoutParams.MATCH_PARENT;
                            paramsScaled.width = Math.round(currFrameWidth * (Integer.parseInt(scale) / 100f));
                        } else {
                            paramsScaled.height = Math.round(currFrameHeight * (Integer.parseInt(scale) / 100f));
                            paramsScaled.width = LinearLayout.LayoutParams.MATCH_PARENT;
                        }
                        childFrame.setAppliedCornerRadius(cornerRadius);
                    }
                }
            }
        }
    }

    /**
     * On the next pre-draw, builds one composite touch delegate for the split's LinearLayout. Each
     * border's hit rect is widened across its thickness by the touch margin, scaled on that axis
     * by the relative root scale, plus the padding of the frames next to it. A border at 200–204
     * with a margin of 18 and a factor of 0.5 becomes 191–213 before padding. Child frames are
     * processed recursively, and leaves get no delegate.
     */
    public void updateTouchDelegate() {
        getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {

                    @Override
                    public boolean onPreDraw() {
                        getViewTreeObserver().removeOnPreDrawListener(this);
                        float maxScale = Math.max(ROOT_SCALES[0], ROOT_SCALES[1]);
                        float[] relativeScales = new float[]{ROOT_SCALES[0] / maxScale, ROOT_SCALES[1] / maxScale};
                        if (getChildAt(0) instanceof LinearLayout) {
                            LinearLayout childLayout = (LinearLayout) getChildAt(0);
                            TouchDelegateComposite touchDelegateComposite = new TouchDelegateComposite(childLayout);
                            final int childLayoutCount = childLayout.getChildCount();
                            for (int i = 0; i < childLayoutCount; i++) {
                                if (childLayout.getChildAt(i) instanceof BorderView) {
                                    BorderView childView = (BorderView) childLayout
                                            .getChildAt(i);
                                    final Rect r = new Rect();
                                    childView.getHitRect(r);
                                    if (childView.getOrientation() == LinearLayout.VERTICAL) {
                                        Log.i("delegate_size", "" + TOUCH_DELEGATE_SIZE);
                                        r.top = (int) (r.top - TOUCH_DELEGATE_SIZE * relativeScales[1]);
                                        r.bottom = (int) (r.bottom + TOUCH_DELEGATE_SIZE * relativeScales[1]);
                                        if (i > 0 && childLayout.getChildAt(i - 1) instanceof ImageFrameView) {
                                            r.top -= childLayout.getChildAt(i - 1).getPaddingBottom();
                                        }
                                        if (i < (childLayoutCount - 1) && childLayout.getChildAt(i + 1) instanceof ImageFrameView) {
                                            r.bottom += childLayout.getChildAt(i + 1).getPaddingTop();
                                        }
                                        Log.i("final_delegate_size", childView.getHeight() + " " + r.height());
                                    } else {
                                        Log.i("delegate_size", "" + TOUCH_DELEGATE_SIZE);
                                        r.left = (int) (r.left - TOUCH_DELEGATE_SIZE * relativeScales[0]);
                                        r.right = (int) (r.right + TOUCH_DELEGATE_SIZE * relativeScales[0]);
                                        if (i > 0 && childLayout.getChildAt(i - 1) instanceof ImageFrameView) {
                                            r.left -= childLayout.getChildAt(i - 1).getPaddingRight();
                                        }
                                        if (i < (childLayoutCount - 1) && childLayout.getChildAt(i + 1) instanceof ImageFrameView) {
                                            r.right += childLayout.getChildAt(i + 1).getPaddingLeft();
                                        }
                                        Log.i("final_delegate_size", childView.getWidth() + " " + r.width());
                                    }
                                    touchDelegateComposite
                                            .addDelegate(new TouchDelegate(r, childView));
                                } else if (childLayout.getChildAt(i) instanceof ImageFrameView) {
                                    ImageFrameView childFrame = (ImageFrameView) childLayout
                                            .getChildAt(i);
                                    childFrame.updateTouchDelegate();
                                }
                            }
                            // Replaces any delegate set by an earlier call, so repeated calls do
                            // not add up.
                            childLayout.setTouchDelegate(touchDelegateComposite);
                        }
                        return true;
                    }
                });
    }

    /**
     * Depth-first search that returns the first leaf, whose child 0 is the image view, or null
     * when no leaf is found.
     */
    private ImageFrameView findFirstFrame(ImageFrameView currFrameView) {
        View child = currFrameView.getChildAt(0);
        if (child instanceof RoundedImageView) {
            return currFrameView;
        } else if (child instanceof LinearLayout) {
            LinearLayout childLayout = (LinearLayout) child;
            for (int j = 0; j < childLayout.getChildCount(); j++) {
                if (childLayout.getChildAt(j) instanceof ImageFrameView) {
                    ImageFrameView childFrame = (ImageFrameView) childLayout.getChildAt(j);
                    ImageFrameView frameView = findFirstFrame(childFrame);
                    if (frameView != null) {
                        return frameView;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Defers adjustBitmapOnResized to the next pre-draw, after the resize has been laid out; a
     * later call made before then replaces the earlier delta.
     */
    public void observedAdjustBitmapOnResized(float dx, float dy) {
        observerAdjustBitmapOnResized.dx = dx;
        observerAdjustBitmapOnResized.dy = dy;
        getViewTreeObserver().addOnPreDrawListener(observerAdjustBitmapOnResized);
    }

    class ObserverAdjustBitmapResized implements ViewTreeObserver.OnPreDrawListener {
        public float dx;
        public float dy;

        @Override
        public boolean onPreDraw() {
            getViewTreeObserver().removeOnPreDrawListener(this);
            adjustBitmapOnResized(dx, dy);
            return true;
        }
    }

    /**
     * The same matrix rebuild as reloadBitmap but without decoding, run on the next pre-draw for
     * the bitmap currently shown; applyFilter and the padding updates queue it.
     */
    public void resetMatrix() {
        getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {

                    @Override
                    public boolean onPreDraw() {
                        getViewTreeObserver().removeOnPreDrawListener(this);
                        Rect imgViewSize = getFrameSize();
                        int frameW = imgViewSize.width();
                        int frameH = imgViewSize.height();
                        if (imgTouchListener != null) {
                            Matrix lastMatrix = imgTouchListener.getMatrix();
                            if (!imgTouchListener.isEnabled()) {
                                fitBitmapInFrame(lastMatrix,
                                        currentImage.getWidth(),
                                        currentImage.getHeight(),
                                        frameW, frameH);
                                imageView.setImageMatrix(lastMatrix);
                            } else {
                                float scaleX = (float) frameW / currentImage.getWidth();
                                float scaleY = (float) frameH / currentImage.getHeight();
                                float scale = Math.max(scaleX, scaleY);
                                Log.i(LOG_TAG, "currentImage:" +
                                        currentImage.getWidth() + "," + currentImage.getHeight());
                                float[] matValues = new float[9];
                                lastMatrix.getValues(matValues);
                                Log.i(LOG_TAG, "before scale:" + matValues[0] + "x" + matValues[4] +
                                        ", translate:" + matValues[2] + "x" + matValues[5]);
                                lastMatrix.setScale(scale, scale);
                                float tx = 0;
                                float ty = 0;
                                if (currentImage.getWidth() * scale > frameW) {
                                    tx = -(currentImage.getWidth() * scale - frameW) / 2f;
                                }
                                if (currentImage.getHeight() * scale > frameH) {
                                    ty = -(currentImage.getHeight() * scale - frameH) / 2f;
                                }

                                lastMatrix.postTranslate(tx, ty);
                                lastMatrix.postScale(matValues[0] < 0 ? -1 : 1, matValues[4] < 0 ? -1 : 1,
                                        Math.round(frameW / 2f),
                                        Math.round(frameH / 2f));
                                //check previous zoom
                                if (imgTouchListener.isEnabled() && zoomScale != 1.0f && zoomValue != 0) {
                                    Log.i(LOG_TAG, "zoomable, zoomScale:" + zoomScale + ", zooomValue:" +
                                            zoomValue);
                                    lastMatrix.postScale(zoomScale, zoomScale,
                                            Math.round(frameW / 2f),
                                            Math.round(frameH / 2f));
                                }

                                imageView.setImageMatrix(lastMatrix);
                                imgTouchListener.setMatrix(lastMatrix);
                                lastMatrix.getValues(matValues);
                                Log.i(LOG_TAG, "after scale:" + matValues[0] + "x" + matValues[4] +
                                        ", translate:" + matValues[2] + "x" + matValues[5]);
                            }
                        }
                        return true;
                    }
                });
    }

    /**
     * Returns the paddings in the order left, top, right, bottom, scaling left and right by
     * scales[0] and top and bottom by scales[1]: a left padding of 10 with scales {1.5, 2} becomes
     * 15.
     */
    private float[] scalePaddings(float[] scales) {
        return new float[]{getPaddingLeft() * scales[0], getPaddingTop() * scales[1],
                getPaddingRight() * scales[0], getPaddingBottom() * scales[1]};
    }

    private void setViewPaddings(float[] paddings) {
        // Casting truncates toward zero, so 14.9 becomes 14.
        setPadding((int) paddings[0], (int) paddings[1], (int) paddings[2], (int) paddings[3]);
    }

    /**
     * The same deferred size fixing and leaf padding scaling as updateBorderTouchListeners,
     * without touching borders.
     */
    public void updatePaddingsInAdapter(float[] scales) {

        Log.i("scales_xy", scales[0] + " " + scales[1]);

        post(new Runnable() {
            @Override
            public void run() {
                ViewGroup.LayoutParams dim = getLayoutParams();

                if (dim.width != ViewGroup.LayoutParams.MATCH_PARENT) {
                    dim.width = getMeasuredWidth();
                }
                if (dim.height != ViewGroup.LayoutParams.MATCH_PARENT) {
                    dim.height = getMeasuredHeight();
                }

                setLayoutParams(dim);
            }
        });
        if (getChildAt(0) instanceof LinearLayout) {
            LinearLayout childLayout = (LinearLayout) getChildAt(0);
            for (int j = 0; j < childLayout.getChildCount(); j++) {
                if (childLayout.getChildAt(j) instanceof ImageFrameView) {
                    ImageFrameView childFrame = (ImageFrameView) childLayout.getChildAt(j);
                    childFrame.updatePaddingsInAdapter(scales);
                }
            }
        } else if (getChildAt(0) instanceof RoundedImageView) {
            Log.i("adapter_set_paddings", scales[0] + " " + scales[1]);
            setViewPaddings(scalePaddings(scales));
            resetMatrix();
        }
    }

    public Bitmap getCurrentImage() {
        return currentImage;
    }

    /**
     * Draws children in index order, except that an active frame is drawn last, on top of its
     * neighbours. It depends on being asked for i = 0 to childCount - 1 in order during a pass,
     * with the state reset at i = 0. With 3 children and child 0 active: i = 0 returns 1, i = 1
     * returns 2, and i = 2 returns 0.
     */
    static class OrderedLinearLayout extends LinearLayout {
        /**
         * activeIdx is the active child found during the pass; skiped is 1 once that child has
         * been passed over, shifting the later indexes by one.
         */
        int activeIdx = -1, skiped = 0;

        private void reset() {
            activeIdx = -1; skiped = 0;
        }

        public OrderedLinearLayout(Context context) {
            super(context);
            setChildrenDrawingOrderEnabled(true);
        }

        @Override
        public int getChildDrawingOrder(int childCount, int i) {
            if (i == 0) reset();
            if (i == childCount - 1 && activeIdx != -1) {
                Log.i("getChildDrawingOrder", "i:"+i+", returned:"+activeIdx);
                return activeIdx;
            } else {
                if (getChildAt(i) instanceof ImageFrameView) {
                    if (((ImageFrameView) getChildAt(i)).isActive()) {
                        if (i == childCount - 1) {
                            return i;
                        } else {
                            skiped = 1;
                            activeIdx = i;
                        }
                    } 
                }
                Log.i("getChildDrawingOrder", "i:"+i+", returned:"+(skiped + i));
                return i + skiped;
            }
        }
    }

    /**
     * onSelected is called when a frame becomes the current one: on a touch, a split, a removal, a
     * layout load or a reload. onZoomValueChanged receives the percentage computed by updateZoom.
     */
    public interface OnSelectedListener {
        void onSelected(ImageFrameView view);

        void onZoomValueChanged(int value);
    }
}
