/*
 * Runs the collage photo editor screen. It reads a layout string and image URIs from its
 * arguments, builds a tree of ImageFrameView panes inside a square editing area, and moves the
 * user through two menu stages: first layout, aspect ratio, border width, corner radius and border
 * color, then, after Next, per-frame edits (filter, brightness and contrast, zoom, rotate, flip,
 * image replacement) plus stickers, text and an overlay frame. Taps on frames, stickers and text
 * all pass through setActiveView, which deactivates the previous selection before activating the
 * new one and enables the matching buttons. Button and seekbar events all arrive in onClick and
 * onProgressChanged, which dispatch by comparing the source view with stored fields. Camera and
 * gallery access go through a runtime permission flow first, and saving renders the editing area
 * to a JPEG and hands its path to the host activity.
 */
package it.velderex.separatedphotoeditingapp.fragment;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.vmax.android.ads.api.VmaxAdView;

import it.velderex.separatedphotoeditingapp.VeldeRexApp;
import it.velderex.separatedphotoeditingapp.R;
import it.velderex.separatedphotoeditingapp.activity.DefaultActivity;
import it.velderex.separatedphotoeditingapp.activity.MainActivity;
import it.velderex.separatedphotoeditingapp.activity.PicEditorFramesActivity;
import it.velderex.separatedphotoeditingapp.activity.StickerActivity;
import it.velderex.separatedphotoeditingapp.activity.WatermarkActivity;
import it.velderex.separatedphotoeditingapp.adapter.ColorAdapter;
import it.velderex.separatedphotoeditingapp.adapter.FilterAdapter;
import it.velderex.separatedphotoeditingapp.adapter.FontAdapter;
import it.velderex.separatedphotoeditingapp.adapter.GalleryCollageAdapter;
import it.velderex.separatedphotoeditingapp.callback.PermissionDialogCallback;
import it.velderex.separatedphotoeditingapp.callback.PicEditorFragStateCallback;
import it.velderex.separatedphotoeditingapp.imageeditor.BorderTouchListener;
import it.velderex.separatedphotoeditingapp.imageeditor.BorderView;
import it.velderex.separatedphotoeditingapp.imageeditor.ImageFrameView;
import it.velderex.separatedphotoeditingapp.imageeditor.ImageTextView;
import it.velderex.separatedphotoeditingapp.imageeditor.StickerView;
import it.velderex.separatedphotoeditingapp.utils.AnalyticsUtils;
import it.velderex.separatedphotoeditingapp.utils.FileCache;
import it.velderex.separatedphotoeditingapp.utils.ImageUtils;
import it.velderex.separatedphotoeditingapp.utils.Utils;
import it.velderex.separatedphotoeditingapp.view.BackOverrideEditText;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import jp.co.cyberagent.android.gpuimage.tools.GPUImageFilterTools;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The fragment is its own click, seekbar, picture-picker and permission-dialog callback, so every
 * widget registers this instance as listener and the handlers tell sources apart by identity. Many
 * calls cast the host to MainActivity (ads, keyboard state, gallery navigation, analytics), and
 * the toolbar setup casts it to DefaultActivity, so the fragment expects to live in such an
 * activity.
 */
public class PictureEditorFragment extends DefaultFragment implements
        View.OnClickListener,
        PicEditorFragStateCallback,
        SeekBar.OnSeekBarChangeListener,
        DialogFragmentPicturePicker.OnPictureSelectedListener, PermissionDialogCallback {
    /**
     * Also used as the SharedPreferences file name for the watermark settings, read in
     * onViewCreated and written in onActivityResult.
     */
    public static final String TAG = "PictureEditorFragment";

    Toolbar toolbar;
    private ActionBar actionBar;
    private boolean firstStart;
    
    /**
     * Side length in pixels that saveImage scales the output to when EDITOR_SIZE is at least this
     * value, multiplied by dimensionScales; for a 4:3 ratio that gives 1024 x 768.
     */
    public static final float MAX_EDITING_IMAGE_SIZE = 1024;

    /**
     * Three alternative contents of the bottom menu bar: the stage-one tabs, the stage-two tabs,
     * and the Cancel/Done bar shown while a submenu is open.
     */
    private View stateOnLayoutMenuView, statePostLayoutMenuView, stateSubMenuVisibleView;
    /**
     * onlayoutMenuFrame and postlayoutMenuFrame hold the two tab bars and slide past each other in
     * checkCurrentState; the two interface containers hold the panel of the selected tab and slide
     * the same way, with menuInterfaceContainer also receiving submenus.
     */
    private FrameLayout onlayoutMenuFrame, postlayoutMenuFrame, menuInterfaceContainer, onlayoutInterfaceContainer, postlayoutInterfaceContainer;

    /**
     * Tab whose panel was last chosen; toggleMenuInterface compares it with the previous choice
     * and checkMenuState reads it to decide which tab label to highlight.
     */
    private int currentMenuState;
    /**
     * Tab identifiers; they are only compared for equality, so the values just need to differ from
     * each other and from the initial previousMenuState of -1.
     */
    private static final int ONLAYOUT_LAYOUTING = 0,
            ONLAYOUT_BORDER_PARAMS = 1,
            ONLAYOUT_BORDER_COLOR = 2,
            POSTLAYOUT_EDIT = 4,
            POSTLAYOUT_STICKER = 5,
            POSTLAYOUT_TEXT = 6,
            POSTLAYOUT_FRAME = 7;

    /**
     * editorContainer is the full-width square; pictEditorLayout is the canvas inside it, sized by
     * changeAspRatio and used as parent of sticker and text views; pictEditor holds the frame tree
     * and its background color fills its padding, which forms the outer border.
     */
    private RelativeLayout editorContainer, pictEditorLayout;
    private LinearLayout pictEditor;
    /**
     * Top of the frame tree; loadLayout fills it, and updateBorderSize, updateCornerSize and
     * getImageUris walk down from it recursively.
     */
    private ImageFrameView rootFrameView;
    /**
     * Selected element of each kind. These references can stay set after their view is
     * deactivated, so code that needs the current selection also checks isActive().
     */
    private ImageFrameView activeFrameView;
    private ImageTextView activeImageTextView;
    private StickerView activeStickerView;

    private String LocText = "No";
    /**
     * updateWatermark sets this to one of three labels for the watermark shown (the built-in
     * image, Custom or None), and sets LocRemovedWatermark to Yes only in the None case.
     */
    private String LocWatermark = "VeldeRex";
    private String LocRemovedWatermark = "No";
    private int LocEdit = 0;
    private int LocSticker = 0;
    private String LocFrame;
    /**
     * Request codes for the runtime permission request and the system app-settings screen; they
     * differ from the activity request codes declared further down.
     */
    private final int REQ_PERMISSION = 1, REQ_APP_SETTINGS = 2;
    private String LocPhotoSource;
    /**
     * Reported with the save event; aspectRatio holds the last choice as w:h text, set by
     * changeAspRatio and matched against the ratio button labels by checkAspRatioState.
     */
    private String bgPattern = "";
    private String aspectRatio = "";
    /**
     * Names of editing tools the user touched; each name is added only after a contains check, so
     * it appears once, and the list is sent with the save event and stored in the arguments
     * bundle.
     */
    private List<String> editingTools = new ArrayList<>();
    /**
     * Grows by the picked sticker id plus a comma and space for each sticker added from
     * StickerActivity; saveImage cuts the trailing two characters before reporting it.
     */
    private String stickerId = "";
    private int stickerUsed = 0;
    /**
     * Watermark choice loaded from preferences and replaced by the WatermarkActivity result; when
     * the boolean flag is true it takes precedence over the custom text.
     */
    private boolean velderexWatermark = true;
    private String customWatermark = "";

    /**
     * Decides what processUngrantedPermissions does once nothing is left to request: REQ_GALLERY
     * opens the gallery selector, any other value goes back to the camera path.
     */
    private int pendingRequestCode;
    /**
     * Permissions still to check in the current flow; processUngrantedPermissions skips entries
     * that are already granted, so granted ones may stay in the set.
     */
    private Set<String> ungrantedPermissions;
    /**
     * Set in onRequestPermissionsResult when the system says a rationale may be shown for a denied
     * permission, and passed along with the next request.
     */
    private boolean canShowRationale;
    /**
     * Permissions denied without a rationale option; when only these remain, the dialog offering
     * the app settings screen is shown.
     */
    private Set<String> deniedPermissions;
    /**
     * Intent to start with pendingRequestCode once all permissions are granted; null means the
     * original action (gallery or camera) is run again instead.
     */
    private Intent pendingAction;
    private DialogPermissionCamera dialogPermissionCamera;
    /**
     * Set once the user accepts the camera explanation dialog, so the next pass asks the system
     * directly instead of showing the dialog again; isAllowPermissionStorage does the same for the
     * storage dialog.
     */
    private boolean isAllowPermissionCamera;
    private DialogPermissionStorage dialogPermissionStorage;
    private boolean isAllowPermissionStorage;

    /**
     * captured photo from the camera
     */
    private File capturePhotoFile;
    /**
     * Share URI of capturePhotoFile, given to the camera app as EXTRA_OUTPUT; onActivityResult
     * treats a null value as a failed capture.
     */
    private Uri capturePhotoUri;

    /**
     * menu
     */
    private Button btnMenuLayout, btnMenuBorder, btnMenuColor, btnMenuEdit, btnMenuSticker, btnMenuText, btnMenuFrame, btnCancel, btnDone;

    /**
     * menu layout/border shape/radius
     */
    private int baseMinimumFrameSize;
    /**
     * baseMinimumFrameSize minus the current border in pixels, handed to BorderTouchListener; it
     * is recomputed only in onViewCreated and when an aspect ratio button is pressed.
     */
    private int minimumFrameSize;
    private View borderMenuView, borderColorMenuView, borderLayoutMenuView;
    private FrameLayout menuLayout;
    private SeekBar borderWidthSeekbar, borderRadiusSeekbar;
    private CheckBox chkResizeAllCorner;
    /**
     * appliedBorderWidth holds the raw border seekbar progress, 0 to 100; a quarter of it is used
     * as the border width in dp.
     */
    private int borderWidth;
    private int appliedBorderWidth;
    /**
     * border width converted from dip to pixels
     */
    private int borderWidthInPx;
    private BorderTouchListener borderTouchListener;
    /**
     * Initial background of pictEditor, set to white in onCreateView before the views exist.
     */
    private int borderColor;
    /**
     * border color picked from the color adapter
     */
    private int appliedBorderColor;
    /**
     * color adapter/change border color
     */
    private RecyclerView bgColorRV;
    private ColorAdapter borderClrAdapter;
    private TextView btnAspR11, btnAspR43, btnAspR34, btnAspR916, btnAspR169;
    /**
     * One URI string per frame in the chosen layout, read by loadLayout and decoded into
     * thumbnails by showCollageFrames; the layout adapter callback can replace it.
     */
    private String[] collageImages;
    /**
     * Last ratio as {width, height}, for example {16, 9}; null until the first changeAspRatio
     * call, which onViewCreated makes with 1:1.
     */
    private int[] aspectRatioNums;
    /**
     * Width and height factors whose larger value is 1, produced by parseDimScales; for {16, 9}
     * they are {1, 0.5625}.
     */
    private float[] dimensionScales;

    /**
     * layout menu variables
     */
    private RecyclerView layoutRV;
    private LinearLayoutManager mLayoutManager;
    private GalleryCollageAdapter collageAdapter;
    private RelativeLayout layoutRVWaitingView;

    /**
     * true when the loaded layout holds a real image
     */
    private boolean imageLoaded;

    /**
     * States
     */
    public static final int STATE_ON_LAYOUT = 0;
    public static final int STATE_POST_LAYOUT = 1;
    public static final int STATE_SUBMENU_VISIBLE = 2;

    /**
     * Holds one of the STATE_ constants; addSubMenu sets STATE_SUBMENU_VISIBLE, restoreMainMenu
     * returns to STATE_POST_LAYOUT, and checkCurrentState and the toolbar buttons read it.
     */
    private int currentState;

    /**
     * Button next and save variables
     */
    private TextView btnSave, btnNext, btnTextDone;

    /**
     * Static so other classes can read the sizes without a reference to this fragment; EDITOR_SIZE
     * is the display width, the side of the square area, and EDITOR_WIDTH and EDITOR_HEIGHT are
     * the canvas size last set by changeAspRatio.
     */
    public static int EDITOR_SIZE = 0, EDITOR_WIDTH = 0, EDITOR_HEIGHT = 0;

    //load bundle and collage selected
    private String loadLayout;

    /**
     * Same bundle as getArguments(); saveImage adds frame, sticker, filter and tool entries to it
     * before the host moves on to the sharing screen.
     */
    private Bundle args;
    /**
     * Activity request codes dispatched in onActivityResult; REQ_GALLERY and REQ_CAMERA also serve
     * as pendingRequestCode values in the permission flow.
     */
    private static int REQ_STICKER_ACTIVITY = 10;
    private static int REQ_FRAMES_ACTIVITY = 11;
    private static int REQ_GALLERY = 12;
    private static int REQ_CAMERA = 13;
    private static int REQ_WATERMARK = 14;
    /**
     * filter feature. Adapter adapts the list of filter options
     */
    private GPUImageFilterTools.FilterType mFilter;
    private GPUImageFilterTools.FilterType previousFilter = GPUImageFilterTools.FilterType.NORMAL;
    private FilterAdapter filterAdapter;

    /**
     * filtersRV -> main list of filter options
     * filterStrengthSeekbarLayout -> container of seekbars, below filtersRV
     */
    private RecyclerView filtersRV;
    private LinearLayout filterStrengthSeekbarsLayout;
    /**
     * Edit Menu
     */
    private LinearLayout btnEditChangeImg, btnEditFilter, btnEditBrightness, btnEditZoom, btnEditRotate, btnEditFlipHori, btnEditFlipVert, btnEditWatermark;

    /**
     * Text Controls Menu
     */
    private LinearLayout btnTextAdd, btnTextFont,
            btnTextSize, btnTextErase,
            btnTextColor;

    /**
     * Brightness and contrast live in one submenu and zoom in another; their progress values are
     * mapped to frame parameters in onProgressChanged.
     */
    private SeekBar brightnessSeekbar;
    private SeekBar contrastSeekbar;
    private SeekBar zoomLvSeekbar;

    /**
     * Sticker Controls Menu
     */
    private LinearLayout btnStickerAdd, btnStickerCopy, btnStickerDelete, btnStickerFlip;

    /**
     * Tab panels of the second stage, placed into postlayoutInterfaceContainer by the tab clicks
     * and hidden while one of their submenus is open.
     */
    private View editControlsMenuView, stickerControlsMenuView, textControlsMenuView;


    // Submenu views
    private View filterSubMenuView, brightnessSubMenuView;
    /**
     * Strength of the selected filter; its progress divided by 100 is passed to the active frame.
     */
    private SeekBar filterParamOneSeekbar;
    /**
     * Submenu panel currently shown in menuInterfaceContainer, or null; compared by identity to
     * pick behaviour in Cancel, Done, setActiveFrameView and the zoom listener.
     */
    private View currentSubMenuView;
    /**
     * Filter position and strength progress saved when filter editing or strength adjustment
     * begins, so Cancel can put them back.
     */
    private int previousFilterPos;
    private int previousProgress;

    // Text Submenu

    private View textColorSubMenuView;
    private View fontSubMenuView, fontSizeSubMenuView;
    private RecyclerView textColorRV, fontsRV;
    private ColorAdapter textClrAdapter;
    private FontAdapter fontAdapter;
    private SeekBar fontSizeParamOneSeekbar;
    /**
     * Font size progress saved on Done when leaving the font size submenu.
     */
    private int previousTextSize;

    /**
     * imgWatermark and txtWatermark are the two watermark views toggled by updateWatermark;
     * imgMyFrame shows the overlay frame chosen in the frames activity.
     */
    private ImageView imgWatermark, imgMyFrame;
    private TextView txtWatermark;

    /**
     * data bundle
     */
    private ContentValues myFrame;

    /**
     * Holds the ad view placed by setAdView and emptied by clearAdView.
     */
    private RelativeLayout adPlacementLayout;
    
    /***
     * zoom levels
     */
    private View zoomSubMenuView;

    /**
     * Fragments are recreated by the framework through a public no-argument constructor, so
     * passing data goes through newInstance and the arguments bundle.
     */
    public PictureEditorFragment() {
    }

    /**
     * Stores the layout string and image URIs under layout and collageImages; onViewCreated reads
     * both from getArguments() without a null check, so the fragment has to be created with these
     * arguments.
     */
    public static PictureEditorFragment newInstance(String layoutName, String[] collageImages) {
        Bundle args = new Bundle();
        args.putString("layout", layoutName);
        args.putStringArray("collageImages", collageImages);

        PictureEditorFragment fragment = new PictureEditorFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Changes the aspect ratio of the editing canvas
     *
     * @param widthNum  numerator of width
     * @param heightNum numerator of height
     * @return scale factors of the new width and height, relative to the previous aspect ratio
     */
    private float[] changeAspRatio(int widthNum, int heightNum) {
        Log.i("width_height", widthNum + " " + heightNum);
        // Default previous ratio for the first call, when aspectRatioNums is still null.
        int[] prevRatioNums = new int[]{1, 1};
        aspectRatio = widthNum + ":" + heightNum;
        // Runs after aspectRatio holds the new label, so the matching ratio button is the one
        // shown as active.
        checkAspRatioState();

        if (aspectRatioNums != null) {
            // prevRatioNums keeps the old array because the next assignment creates a new array
            // instead of writing into this one.
            prevRatioNums = aspectRatioNums;
        }

        aspectRatioNums = new int[]{widthNum, heightNum};
        if (collageAdapter != null) {
            // Adapter previews follow the new ratio; the adapter stays null until the first global
            // layout pass creates it, so the first call from onViewCreated skips this.
            collageAdapter.updateDimensionScales(aspectRatioNums);
        }

        // The array was built with exactly two elements just above, so the length check passes; if
        // any exception occurred, dimensionScales would keep its previous value.
        try {
            dimensionScales = parseDimScales(aspectRatioNums);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ViewGroup.LayoutParams params = pictEditorLayout.getLayoutParams();
        // The canvas uses 90% of the square area: with EDITOR_SIZE 1080 and ratio 4:3,
        // scaledSquareDim is 972, the width 972 and the height 729.
        int scaledSquareDim = EDITOR_SIZE * 9 / 10;
        params.width = (int) (scaledSquareDim * dimensionScales[0]);
        params.height = (int) (scaledSquareDim * dimensionScales[1]);


        // Published through the static fields for readers outside this method.
        EDITOR_WIDTH = params.width;
        EDITOR_HEIGHT = params.height;
        Log.i("width_height", EDITOR_WIDTH + " " + EDITOR_HEIGHT);
        pictEditorLayout.setLayoutParams(params);

        float[] scales = null;
        // Factor by which each side changes compared to the previous ratio. From 1:1 to 4:3:
        // newMax 4, oldMax 1, giving {1, 0.75}. From 4:3 to 3:4: both maxima are 4, giving {0.75,
        // 1.333}. instantReloadLayout passes these on to the border listeners.
        if (aspectRatioNums != null) {
            float newMax = Math.max(aspectRatioNums[0], aspectRatioNums[1]);
            float oldMax = Math.max(prevRatioNums[0], prevRatioNums[1]);
            scales = new float[]{
                    (aspectRatioNums[0] / newMax) / (prevRatioNums[0] / oldMax),
                    (aspectRatioNums[1] / newMax) / (prevRatioNums[1] / oldMax)
            };
        }
        return scales;
    }

    /**
     * Converts aspect ratio numerators to dimension scales whose larger value is 1
     *
     * @param aspectRatioNums aspectRatioNums numerator array, for example {4,3}, {3,4}, etc
     * @return width and height scales
     * @throws Exception Will be thrown if elements of parameter aspectRatioNums is not 2
     */
    private float[] parseDimScales(int[] aspectRatioNums) throws Exception {
        float[] result = new float[2];
        // Any length other than two is rejected before the elements are indexed.
        if (aspectRatioNums.length != 2) {
            throw new Exception("the aspectRatioNums array has to have exactly 2 elements, the width and height");
        }

        // Square shortcut; the general formula below would give the same {1, 1}.
        if (aspectRatioNums[0] == 1 && aspectRatioNums[1] == 1) {
            result[0] = 1;
            result[1] = 1;
            return result;
        }

        // Float division keeps the fraction: 16:9 gives maximum 16 and result {1, 0.5625}; 9:16
        // gives {0.5625, 1}.
        float width = aspectRatioNums[0];
        float height = aspectRatioNums[1];
        float maximum = Math.max(width, height);
        result[0] = width / maximum;
        result[1] = height / maximum;
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Tracks the page view and resets per-view values before inflating; the border color
        // starts as white.
        AnalyticsUtils.trackPage("Picture Editor Fragment");
        firstStart = true;
        borderColor = Color.WHITE;
        return inflater.inflate(R.layout.fragment_picture_editor, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //set toolbar
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        // The toolbar becomes the activity's action bar; setHasOptionsMenu lets the Up arrow reach
        // onOptionsItemSelected, which routes it to cancelAddText.
        toolbar.setTitle(R.string.choose_layout);
        ((DefaultActivity)getActivity()).setSupportActionBar(toolbar);
        actionBar = ((DefaultActivity)getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        setHasOptionsMenu(true);
        // The toolbar height is only known after layout, so it is read in a posted runnable.
        toolbar.post(new Runnable() {
            @Override
            public void run() {
                Log.i("toolbar_measured_height", toolbar.getHeight() + "");
            }
        });

        // Screen analytics are sent only when the host is a MainActivity.
        if (getActivity() instanceof MainActivity){
            try {
                JSONObject properties = new JSONObject();
                properties.put("Screen Name", "Upload - Edit");
                properties.put("Number of Screen", VeldeRexApp.getInstance().getNumberScreen());
                ((MainActivity)getActivity()).trackEvent("Screen", properties, null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Arguments come from newInstance; collageImages and loadLayout may be replaced later by
        // the collage adapter callback.
        args = getArguments();
        loadLayout = args.getString("layout");
        collageImages = args.getStringArray("collageImages");

        adPlacementLayout = (RelativeLayout) view.findViewById(R.id.ad_placement_layout);

        imgWatermark = (ImageView) view.findViewById(R.id.img_watermark);
        txtWatermark = (TextView) view.findViewById(R.id.text_watermark);
        // Watermark choice from the same preferences file that onActivityResult writes, applied
        // before the rest of the UI is built.
        SharedPreferences watermarkPrefs = getContext().getSharedPreferences(TAG, Context.MODE_PRIVATE);
        customWatermark = watermarkPrefs.getString("custom_watermark", "");
        velderexWatermark = watermarkPrefs.getBoolean("velderex_watermark", true);
        updateWatermark();


        /**
         * Create Menu Interface. This holds "Layout, Border..." or "Sticker, Edit,..." menu and it's submenu's interface
         */


        /**
         * Menu Layout
         */
        menuLayout = (FrameLayout) view.findViewById(R.id.editorMenuLayout);
        onlayoutMenuFrame = (FrameLayout) view.findViewById(R.id.editormenu_onlayout_state);
        postlayoutMenuFrame = (FrameLayout) view.findViewById(R.id.editormenu_postlayout_state);

        /**
         * Interface Container
         */
        menuInterfaceContainer = (FrameLayout) view.findViewById(R.id.container2);
        onlayoutInterfaceContainer = (FrameLayout) view.findViewById(R.id.onlayout_menu_placeholder);
        postlayoutInterfaceContainer = (FrameLayout) view.findViewById(R.id.postlayout_menu_placeholder);

        // Menu bars are inflated without attaching to menuLayout so they can be added and removed
        // later; a view can have only one parent at a time.
        stateOnLayoutMenuView = LayoutInflater.from(getActivity()).inflate(R.layout.picture_editor_menu_onlayout_state, menuLayout, false);
        statePostLayoutMenuView = LayoutInflater.from(getActivity()).inflate(R.layout.picture_editor_menu_postlayout_state, menuLayout, false);
        stateSubMenuVisibleView = LayoutInflater.from(getActivity()).inflate(R.layout.picture_editor_menu_submenu_state, menuLayout, false);

        btnMenuLayout = (Button) stateOnLayoutMenuView.findViewById(R.id.menuLayout);
        btnMenuBorder = (Button) stateOnLayoutMenuView.findViewById(R.id.menuBorder);
        btnMenuColor = (Button) stateOnLayoutMenuView.findViewById(R.id.menuColor);
        btnMenuEdit = (Button) statePostLayoutMenuView.findViewById(R.id.menuEdit);
        btnMenuSticker = (Button) statePostLayoutMenuView.findViewById(R.id.menuSticker);
        btnMenuText = (Button) statePostLayoutMenuView.findViewById(R.id.menuText);
        btnMenuFrame = (Button) statePostLayoutMenuView.findViewById(R.id.menuFrame);
        btnCancel = (Button) stateSubMenuVisibleView.findViewById(R.id.menuCancel);
        btnDone = (Button) stateSubMenuVisibleView.findViewById(R.id.menuDone);

        //set click listener
        btnMenuLayout.setOnClickListener(this);
        btnMenuBorder.setOnClickListener(this);
        btnMenuColor.setOnClickListener(this);
        btnMenuEdit.setOnClickListener(this);
        btnMenuSticker.setOnClickListener(this);
        btnMenuText.setOnClickListener(this);
        btnMenuFrame.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        btnDone.setOnClickListener(this);

        // Tab panels and submenus are inflated once and reused; each tab click empties its
        // container with removeAllViews before adding a panel, so no view is added twice.
        borderMenuView = LayoutInflater.from(getActivity()).inflate(R.layout.picture_editor_border_menu_layout, menuInterfaceContainer, false);
        borderColorMenuView = LayoutInflater.from(getActivity()).inflate(R.layout.picture_editor_single_rv_menu_layout, menuInterfaceContainer, false);
        borderLayoutMenuView = LayoutInflater.from(getActivity()).inflate(R.layout.picture_editor_chglayout_menu_layout, menuInterfaceContainer, false);

        textControlsMenuView = LayoutInflater.from(getActivity()).inflate(R.layout.picture_editor_text_controls_layout, menuInterfaceContainer, false);
        editControlsMenuView = LayoutInflater.from(getActivity()).inflate(R.layout.picture_editor_edit_controls_layout, menuInterfaceContainer, false);
        stickerControlsMenuView = LayoutInflater.from(getActivity()).inflate(R.layout.picture_editor_sticker_controls_layout, menuInterfaceContainer, false);
        filterSubMenuView = LayoutInflater.from(getActivity()).inflate(R.layout.picture_editor_filters_menu_layout, menuInterfaceContainer, false);
        // Several submenus share a layout resource but are inflated separately, so each lookup of
        // menu_recyclerview or param_one_seekbar below finds a different widget.
        fontSubMenuView = LayoutInflater.from(getActivity()).inflate(R.layout.picture_editor_single_rv_menu_layout, menuInterfaceContainer, false);
        fontSizeSubMenuView = LayoutInflater.from(getActivity()).inflate(R.layout.picture_editor_single_seekbar_layout, menuInterfaceContainer, false);
        textColorSubMenuView = LayoutInflater.from(getActivity()).inflate(R.layout.picture_editor_single_rv_menu_layout, menuInterfaceContainer, false);
        brightnessSubMenuView = LayoutInflater.from(getActivity()).inflate(R.layout.picture_editor_brightness_contrast_submenu_layout, menuInterfaceContainer, false);
        zoomSubMenuView = LayoutInflater.from(getActivity()).inflate(R.layout.picture_editor_single_seekbar_layout, menuInterfaceContainer, false);

        filterStrengthSeekbarsLayout = (LinearLayout) filterSubMenuView.findViewById(R.id.filter_param_seekbars_layout);
        filterParamOneSeekbar = (SeekBar) filterSubMenuView.findViewById(R.id.param_one_seekbar);
        filterParamOneSeekbar.setOnSeekBarChangeListener(this);

        fontSizeParamOneSeekbar = (SeekBar) fontSizeSubMenuView.findViewById(R.id.param_one_seekbar);
        // Set before the listener is attached, so no callback fires here; once applied through
        // onProgressChanged, progress 13 stands for 25 sp.
        fontSizeParamOneSeekbar.setProgress(13);
        previousTextSize = 13;
        // minimum 12sp font size, maximum 12+33sp font size
        fontSizeParamOneSeekbar.setMax(33);
        fontSizeParamOneSeekbar.setOnSeekBarChangeListener(this);



        // Brightness & Contrast
        brightnessSeekbar = (SeekBar) brightnessSubMenuView.findViewById(R.id.param_one_seekbar);
        contrastSeekbar = (SeekBar) brightnessSubMenuView.findViewById(R.id.param_two_seekbar);

        //ZOOM Level
        zoomLvSeekbar = (SeekBar) zoomSubMenuView.findViewById(R.id.param_one_seekbar);

        // All three submenu seekbars report to onProgressChanged, which tells them apart by
        // reference.
        brightnessSeekbar.setOnSeekBarChangeListener(this);
        contrastSeekbar.setOnSeekBarChangeListener(this);
        zoomLvSeekbar.setOnSeekBarChangeListener(this);
        // Zoom progress 0 to 100 is passed straight to ImageFrameView.setZoom; the frame reports
        // pinch changes back through onZoomValueChanged.
        zoomLvSeekbar.setProgress(0);
        zoomLvSeekbar.setMax(100);


        /*******************************************************************************************************************************
         * ONLAYOUT_BORDER_STATE
         **************************************************************************************************************/


        //find views for Border Params menu
        btnAspR11 = (TextView) borderLayoutMenuView.findViewById(R.id.btnAspectRatio11);
        btnAspR43 = (TextView) borderLayoutMenuView.findViewById(R.id.btnAspectRatio43);
        btnAspR34 = (TextView) borderLayoutMenuView.findViewById(R.id.btnAspectRatio34);
        btnAspR916 = (TextView) borderLayoutMenuView.findViewById(R.id.btnAspectRatio916);
        btnAspR169 = (TextView) borderLayoutMenuView.findViewById(R.id.btnAspectRatio169);

        btnAspR11.setOnClickListener(this);
        btnAspR43.setOnClickListener(this);
        btnAspR34.setOnClickListener(this);
        btnAspR916.setOnClickListener(this);
        btnAspR169.setOnClickListener(this);

        // find views for Text Controls Menu
        btnTextAdd = (LinearLayout) textControlsMenuView.findViewById(R.id.btnTextAdd);
        btnTextFont = (LinearLayout) textControlsMenuView.findViewById(R.id.btnTextFont);
        btnTextSize = (LinearLayout) textControlsMenuView.findViewById(R.id.btnTextSize);
        btnTextColor = (LinearLayout) textControlsMenuView.findViewById(R.id.btnTextColor);
        btnTextErase = (LinearLayout) textControlsMenuView.findViewById(R.id.btnTextErase);
        // Only add, font and size get a listener here; enableImageText later attaches or removes
        // the listeners for font, size, color and erase when a text is selected or deselected.
        btnTextAdd.setOnClickListener(this);
        btnTextFont.setOnClickListener(this);
        btnTextSize.setOnClickListener(this);

        // find views for Edit Controls Menu
        btnEditChangeImg = (LinearLayout) editControlsMenuView.findViewById(R.id.btnEditChangeImg);
        btnEditFilter = (LinearLayout) editControlsMenuView.findViewById(R.id.btnEditFilter);
        btnEditBrightness = (LinearLayout) editControlsMenuView.findViewById(R.id.btnEditBrightness);
        btnEditRotate = (LinearLayout) editControlsMenuView.findViewById(R.id.btnEditRotate);
        btnEditFlipHori = (LinearLayout) editControlsMenuView.findViewById(R.id.btnEditFlipHori);
        btnEditFlipVert = (LinearLayout) editControlsMenuView.findViewById(R.id.btnEditFlipVert);
        btnEditZoom = (LinearLayout) editControlsMenuView.findViewById(R.id.btnEditZoom);
        btnEditWatermark = (LinearLayout) editControlsMenuView.findViewById(R.id.btnEditWatermark);
        btnEditChangeImg.setOnClickListener(this);
        btnEditFilter.setOnClickListener(this);
        btnEditBrightness.setOnClickListener(this);
        btnEditRotate.setOnClickListener(this);
        btnEditFlipHori.setOnClickListener(this);
        btnEditFlipVert.setOnClickListener(this);
        btnEditZoom.setOnClickListener(this);
        btnEditWatermark.setOnClickListener(this);

        // find views for Sticker Controls Menu
        btnStickerAdd = (LinearLayout) stickerControlsMenuView.findViewById(R.id.btnAddSticker);
        btnStickerFlip = (LinearLayout) stickerControlsMenuView.findViewById(R.id.btnFlipSticker);
        btnStickerCopy = (LinearLayout) stickerControlsMenuView.findViewById(R.id.btnCopySticker);
        btnStickerDelete = (LinearLayout) stickerControlsMenuView.findViewById(R.id.btnDelSticker);
        btnStickerAdd.setOnClickListener(this);
        btnStickerFlip.setOnClickListener(this);
        btnStickerCopy.setOnClickListener(this);
        btnStickerDelete.setOnClickListener(this);

        // The editing area is a square whose side is the display width.
        EDITOR_SIZE = VeldeRexApp.sDisplayWidth;
        appliedBorderWidth = 0; //DEFAULT
        borderWidth = appliedBorderWidth;

        // appliedBorderWidth is 0 at this point, so the border starts at 0 px; later widths use
        // the seekbar progress divided by 4 in dp.
        borderWidthInPx = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, appliedBorderWidth / 4, getResources().getDisplayMetrics()));

        baseMinimumFrameSize = getResources().getDimensionPixelSize(R.dimen.minimum_frame_size);
        // Smallest frame size allowed while dragging borders, reduced by the current border; with
        // a base of 100 px and a 6 px border it would be 94 px.
        minimumFrameSize = baseMinimumFrameSize - borderWidthInPx;
        borderTouchListener = new BorderTouchListener(minimumFrameSize);

        editorContainer = (RelativeLayout) view.findViewById(R.id.container);
        RelativeLayout.LayoutParams contParams = (RelativeLayout.LayoutParams) editorContainer.getLayoutParams();
        contParams.width = EDITOR_SIZE;
        contParams.height = EDITOR_SIZE;
        // Negative top margin of a fortieth of the side: with a 1080 px display the container
        // moves up 27 px.
        contParams.setMargins(0, -EDITOR_SIZE / 40, 0, 0);
        editorContainer.setLayoutParams(contParams);

        pictEditorLayout = (RelativeLayout) view.findViewById(R.id.pictEditorLayout);

        pictEditor = (LinearLayout) view.findViewById(R.id.pictEditor);
        pictEditor.setBackgroundColor(borderColor);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) pictEditor.getLayoutParams();

        // Sets aspectRatioNums, dimensionScales and the canvas size, which the next lines and
        // UPDATE_ROOT_SCALES read, so it has to come first.
        changeAspRatio(1, 1);
        layoutParams.width = (int) (EDITOR_SIZE * dimensionScales[0]);
        layoutParams.height = (int) (EDITOR_SIZE * dimensionScales[1]);
        pictEditor.setLayoutParams(layoutParams);
        // The root frame gets the selection listener that drives setActiveView; it is marked as
        // root and added to pictEditor before the border sizes are applied.
        rootFrameView = new ImageFrameView(getActivity(), onImageSelectedListener);
        ImageFrameView.UPDATE_TOUCH_DELEGATE_SIZE(borderWidthInPx);
        ImageFrameView.UPDATE_ROOT_SCALES(aspectRatioNums);
        rootFrameView.setRoot(true);
        pictEditor.addView(rootFrameView);
        // The width equals the current borderWidthInPx, so the difference is 0. This only applies
        // the padding and BorderView sizes.
        updateBorderSize(rootFrameView, borderWidthInPx);

        // Loading the layout is posted to the main thread queue so it runs after onViewCreated has
        // returned and the views are attached.
        view.post(new Runnable() {
            @Override
            public void run() {
                loadLayout(true, true);
            }
        });


        // set on next button
        btnNext = (TextView) view.findViewById(R.id.action_next);
        btnNext.setOnClickListener(this);

        btnSave = (TextView) view.findViewById(R.id.action_save);
        btnSave.setOnClickListener(this);

        btnTextDone = (TextView) view.findViewById(R.id.action_text_done);
        btnTextDone.setOnClickListener(this);

        // Start in the layout stage; checkCurrentState reads this further down.
        currentState = STATE_ON_LAYOUT;

        /******************************************************************************************************************************************
         * Border State
         **************************************************************************************************************/
        //set seek bar
        borderWidthSeekbar = (SeekBar) borderMenuView.findViewById(R.id.border_width_seekbar);
        // Range 0 to 100, which onProgressChanged turns into 0 to 25 dp of border.
        borderWidthSeekbar.setMax(100);
        borderWidthSeekbar.setOnSeekBarChangeListener(this);
        borderRadiusSeekbar = (SeekBar) borderMenuView.findViewById(R.id.border_corner_radius_seekbar);
        // Corner radius progress 0 to 100 goes to every frame or only the active one, depending on
        // chkResizeAllCorner.
        borderRadiusSeekbar.setMax(100);
        borderRadiusSeekbar.setOnSeekBarChangeListener(this);
        chkResizeAllCorner = (CheckBox) borderMenuView.findViewById(R.id.chkResizeAllCorner);

        /******************************************************************************************************************************************
         * Color State
         **************************************************************************************************************/
        //set recycler view for border color menu
        bgColorRV = (RecyclerView) borderColorMenuView.findViewById(R.id.menu_recyclerview);
        bgColorRV.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        bgColorRV.setLayoutManager(mLayoutManager);
        // Picking a color stores it in appliedBorderColor and repaints the pictEditor background,
        // which is what shows as the border.
        borderClrAdapter = new ColorAdapter();
        bgColorRV.setAdapter(borderClrAdapter);

        borderClrAdapter.setOnColorChangedListener(new ColorAdapter.ColorChagedListener() {
            @Override
            public void onColorChanged(int color) {
                appliedBorderColor = color;
                updateBorderColor();
            }
        });

        filtersRV = (RecyclerView) filterSubMenuView.findViewById(R.id.menu_recyclerview);
        filtersRV.setHasFixedSize(true);
        LinearLayoutManager filterLayoutManager = new LinearLayoutManager(getActivity());
        filterLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        filtersRV.setLayoutManager(filterLayoutManager);
        filterAdapter = new FilterAdapter();
        filtersRV.setAdapter(filterAdapter);

        // Tapping a new filter applies it to the active frame and records its position. Tapping
        // the already selected filter opens the strength seekbar instead and saves its progress
        // for Cancel, unless that filter is NORMAL, in which case nothing happens. The listener
        // expects a frame to be active.
        filterAdapter.setOnFilterChangedListener(new FilterAdapter.FilterChangedListener() {
            @Override
            public void onFilterChanged(GPUImageFilterTools.FilterType filterType, int position) {
                if (activeFrameView.getFilterPosition() != position) {
                    activeFrameView.setFilterPosition(position);
                    useFilter(filterType);
                    previousFilter = filterType;
                } else if (filterType != GPUImageFilterTools.FilterType.NORMAL) {
                    previousProgress = filterParamOneSeekbar.getProgress();
                    filtersRV.setVisibility(View.INVISIBLE);
                    filterStrengthSeekbarsLayout.setVisibility(View.VISIBLE);
                    btnCancel.setVisibility(View.VISIBLE);
                }
            }
        });

        fontsRV = (RecyclerView) fontSubMenuView.findViewById(R.id.menu_recyclerview);
        LinearLayoutManager fontLayoutManager = new LinearLayoutManager(getActivity());
        fontLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        fontsRV.setLayoutManager(fontLayoutManager);
        fontAdapter = new FontAdapter(getActivity());
        fontsRV.setAdapter(fontAdapter);

        // Font changes apply only while a text view is selected.
        fontAdapter.setOnFontChangedListener(new FontAdapter.FontChangedListener() {
            @Override
            public void onFontChanged(Typeface typeface) {
                if (activeImageTextView != null) {
                    activeImageTextView.setTypeface(typeface);
                }
            }
        });

        // set recycler view for text color menu
        textColorRV = (RecyclerView) textColorSubMenuView.findViewById(R.id.menu_recyclerview);
        textColorRV.setHasFixedSize(true);
        LinearLayoutManager textColorLayoutManager = new LinearLayoutManager(getActivity());
        textColorLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        textColorRV.setLayoutManager(textColorLayoutManager);
        textClrAdapter = new ColorAdapter();
        textColorRV.setAdapter(textClrAdapter);

        textClrAdapter.setOnColorChangedListener(new ColorAdapter.ColorChagedListener() {
            @Override
            public void onColorChanged(int color) {
                updateTextColor(color);
            }
        });

        // Permission state and explanation dialogs are created once per view; the dialogs call
        // back into allowStorage and allowCamera.
        ungrantedPermissions = new HashSet<>();
        deniedPermissions = new HashSet<>();
        dialogPermissionCamera = DialogPermissionCamera.newInstance(PictureEditorFragment.this);
        dialogPermissionStorage = DialogPermissionStorage.newInstance(PictureEditorFragment.this);

        // Runs after a layout pass, once the toolbar and menu bar have measured heights, to size
        // the panels and build the layout adapter.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Space left below toolbar, square editor, menu bar and any visible ad, clamped to
                // 120 to 180 dp; at density 3 the result is forced into 360 to 540 px.
                int projectHeight = VeldeRexApp.sDisplayHeight - toolbar.getMeasuredHeight() - VeldeRexApp.sDisplayWidth - menuLayout.getMeasuredHeight()
                        - ((((MainActivity) getActivity()).isAdViewVisible()) ?  MainActivity.adViewHeight: 0); // height left below toolbar, editor, menu and ad
                int lowerLimit = (int) (120 * getResources().getDisplayMetrics().density);
                int upperLimit = (int) (180 * getResources().getDisplayMetrics().density);
                if (projectHeight < lowerLimit) {
                    projectHeight = lowerLimit;
                } else if (projectHeight > upperLimit) {
                    projectHeight = upperLimit;
                }
                menuInterfaceContainer.getLayoutParams().height = projectHeight;
                onlayoutInterfaceContainer.getLayoutParams().height = projectHeight;
                postlayoutInterfaceContainer.getLayoutParams().height = projectHeight;
                layoutRV = (RecyclerView) borderLayoutMenuView.findViewById(R.id.menu_recyclerview);
                layoutRV.setHasFixedSize(true);
                LinearLayoutManager frameLayoutManager = new LinearLayoutManager(getActivity());
                frameLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                layoutRV.setLayoutManager(frameLayoutManager);

                int borderPreviewSize = Math.round(getResources().getDimension(R.dimen.preview_border_width));
                // The ratio button row sits above the layout list, so its height is taken out, and
                // framePreviewSize then removes 8 dp of padding on each side: at density 3, 450 px
                // minus a 72 px row is 378, minus 48 px gives 330 px.
                projectHeight -= ((LinearLayout) btnAspR11.getParent()).getMeasuredHeight();
                int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        8, getResources().getDisplayMetrics()));
                int framePreviewSize = projectHeight - padding * 2;
                ((FrameLayout) layoutRV.getParent()).getLayoutParams().height = projectHeight;
                ((FrameLayout) layoutRV.getParent()).setPadding(0, padding, 0, padding);
                // Choosing a layout in the adapter replaces loadLayout and collageImages and
                // rebuilds the frame tree through loadLayout.
                collageAdapter = new GalleryCollageAdapter(framePreviewSize,
                        borderPreviewSize, new GalleryCollageAdapter.CollageSelectedListener()
                {
                    @Override
                    public void onCollageSelected(String layout, String[] collageImages) {
                        loadLayout = layout;
                        PictureEditorFragment.this.collageImages = collageImages;
                        //load the selected layout
                        loadLayout(true, true);
                    }
                });
                layoutRV.setAdapter(collageAdapter);
                showCollageFrames(framePreviewSize, borderPreviewSize);
                // Removed after the first call so the adapter and thumbnails are not rebuilt on
                // every later layout pass.
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // Initial call skips the slide animation and clicks the Layout tab so its panel shows.
        checkCurrentState(true);

        view.post(new Runnable() {
            @Override
            public void run() {
                // Each edit menu item gets a fifth of the display width, and a label wider than
                // that slot gets a smaller size: a 1080 px display gives 216 px slots, and a label
                // 270 px wide becomes 12 * 216 / 270 = 9.6, truncated to 9 sp.
                LinearLayout ll = (LinearLayout) editControlsMenuView.findViewById(R.id.edit_menu_container);
                for (int i = 0; i < ll.getChildCount(); i++) {
                    RelativeLayout rl = (RelativeLayout) ll.getChildAt(i);
                    rl.getLayoutParams().width = VeldeRexApp.sDisplayWidth / 5;
                    TextView label = (TextView) ((LinearLayout) rl.getChildAt(0)).getChildAt(1);
                    Rect bounds = new Rect();
                    Paint textPaint = label.getPaint();
                    String text = label.getText().toString();
                    textPaint.getTextBounds(text, 0, text.length(), bounds);
                    float initTextSize = 12f; // The default size is 12sp, so the bounds.width() can be compared with this value
                    int screenWidthDivided = VeldeRexApp.sDisplayWidth / 5;
                    Log.i("f_txtview_widths", bounds.width() + " " + screenWidthDivided);
                    if (bounds.width() > screenWidthDivided) {
                        label.setTextSize((int)(initTextSize * screenWidthDivided / bounds.width()));
                        Log.i("f_txtview_widths", "" + (int)(initTextSize * screenWidthDivided / bounds.width()));
                    }
                }
            }
        });

        // The tab bars are attached last, after listeners and panels are set up.
        onlayoutMenuFrame.addView(stateOnLayoutMenuView);
        postlayoutMenuFrame.addView(statePostLayoutMenuView);
    }

    /**
     * Shows Next in the layout stage and Save otherwise, then opens a tab: Layout in the first
     * stage; in the second, Text or Sticker when such an element is active, else Edit. Unless
     * isInit is true, it then slides the outgoing bar and panel down and the incoming ones up.
     */
    private void checkCurrentState(boolean isInit) {
        FrameLayout srcState, dstState, srcMenu, dstMenu;
        if (currentState == STATE_ON_LAYOUT) {
            btnSave.setVisibility(View.GONE);
            btnNext.setVisibility(View.VISIBLE);

            srcState = postlayoutInterfaceContainer;
            dstState = onlayoutInterfaceContainer;
            srcMenu = postlayoutMenuFrame;
            dstMenu = onlayoutMenuFrame;
            // callOnClick runs onClick directly, which sets the panel, the tab highlight and the
            // title.
            btnMenuLayout.callOnClick();
        } else {
            btnSave.setVisibility(View.VISIBLE);
            btnNext.setVisibility(View.GONE);
            srcState = onlayoutInterfaceContainer;
            dstState = postlayoutInterfaceContainer;
            srcMenu = onlayoutMenuFrame;
            dstMenu = postlayoutMenuFrame;
            if (activeImageTextView != null && activeImageTextView.isActive()) {
                btnMenuText.callOnClick();
            } else if (activeStickerView != null && activeStickerView.isActive()) {
                btnMenuSticker.callOnClick();
            } else btnMenuEdit.callOnClick();
        }
        if (!isInit) {
            // Over 300 ms the value grows from 0 to the bar height h: the outgoing bar moves from
            // y 0 to h and the incoming one from h to 0. Visibility is switched at start and end,
            // so both are visible only during the slide.
            ValueAnimator menuTransition = ValueAnimator.ofInt(0, menuLayout.getMeasuredHeight());
            menuTransition.setDuration(300);
            final FrameLayout srcMenuLayout = srcMenu;
            final FrameLayout dstMenuLayout = dstMenu;
            menuTransition.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    srcMenuLayout.setY((int) animation.getAnimatedValue());
                    dstMenuLayout.setY(menuLayout.getMeasuredHeight() - (int) animation.getAnimatedValue());
                }
            });
            menuTransition.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    dstMenuLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    srcMenuLayout.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });

            ValueAnimator interfaceTransition = ValueAnimator.ofInt(0, menuInterfaceContainer.getMeasuredHeight());
            // The panels follow the same pattern, starting 100 ms after the bars.
            interfaceTransition.setStartDelay(100);
            interfaceTransition.setDuration(300);
            final FrameLayout srcStateLayout = srcState;
            final FrameLayout dstStateLayout = dstState;
            interfaceTransition.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    srcStateLayout.setY((int) animation.getAnimatedValue());
                    dstStateLayout.setY(menuInterfaceContainer.getMeasuredHeight() - (int) animation.getAnimatedValue());
                }
            });
            interfaceTransition.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    dstStateLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    srcStateLayout.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });

            // Both animators start together; the panel animation still waits for its own start
            // delay.
            AnimatorSet sigmaTransition = new AnimatorSet();
            sigmaTransition.playTogether(menuTransition, interfaceTransition);
            sigmaTransition.start();
        }
    }

    //handle button
    @Override
    public void onClick(View v) {
        // Views are matched by identity; View does not override equals, so equals and == behave
        // alike here.
        if (v.equals(btnNext)) {
            goToPostLayoutingMenu();
        } else if (v.equals(btnSave)) {
            saveImage();
        } else if (v.equals(btnTextDone)) {

            // A text left empty is removed when the user confirms; this branch expects
            // activeImageTextView to be set, as it is after addNewText.
            if (!activeImageTextView.textIsNotEmpty()) {
                pictEditorLayout.removeView(activeImageTextView);
            }

            //hiding keyboard
            if (getActivity().getCurrentFocus() != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden only when MainActivity reports it as shown.
                if (((MainActivity) getActivity()).isKeyboardShown()) {
                    imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
                }
            }

            btnTextDone.setVisibility(View.GONE);
            // In STATE_SUBMENU_VISIBLE neither Next nor Save is brought back.
            if (currentState == STATE_ON_LAYOUT) {
                btnNext.setVisibility(View.VISIBLE);
            } else if (currentState == STATE_POST_LAYOUT) {
                btnSave.setVisibility(View.VISIBLE);
            }
        } else if (v.equals(btnMenuLayout)) {
            // Each tab click sets currentMenuState, swaps the panel in its container, lets
            // checkMenuState show or toggle it and highlight the tab, and updates the title.
            currentMenuState = ONLAYOUT_LAYOUTING;
            onlayoutInterfaceContainer.removeAllViews();
            onlayoutInterfaceContainer.addView(borderLayoutMenuView);
            checkMenuState(true);
            actionBar.setTitle(getString(R.string.layout));
        } else if (v.equals(btnMenuBorder)) {
            currentMenuState = ONLAYOUT_BORDER_PARAMS;
            onlayoutInterfaceContainer.removeAllViews();
            onlayoutInterfaceContainer.addView(borderMenuView);
            checkMenuState(true);
            actionBar.setTitle(getString(R.string.border));
        } else if (v.equals(btnMenuColor)) {
            actionBar.setTitle(getString(R.string.color));
            if (borderWidthInPx == 0) {
                // setProgress runs onProgressChanged, which applies 3 dp.
                borderWidthSeekbar.setProgress(12);
            }
            currentMenuState = ONLAYOUT_BORDER_COLOR;
            onlayoutInterfaceContainer.removeAllViews();
            onlayoutInterfaceContainer.addView(borderColorMenuView);
            checkMenuState(true);
        } else if (v.equals(btnMenuEdit)) {
            actionBar.setTitle(getString(R.string.edit));
            currentMenuState = POSTLAYOUT_EDIT;
            postlayoutInterfaceContainer.removeAllViews();
            postlayoutInterfaceContainer.addView(editControlsMenuView);
            checkMenuState(true);
        } else if (v.equals(btnMenuSticker)) {
            actionBar.setTitle(getString(R.string.sticker));
            currentMenuState = POSTLAYOUT_STICKER;
            postlayoutInterfaceContainer.removeAllViews();
            postlayoutInterfaceContainer.addView(stickerControlsMenuView);
            checkMenuState(true);
        } else if (v.equals(btnMenuText)) {
            actionBar.setTitle(getString(R.string.text));
            currentMenuState = POSTLAYOUT_TEXT;
            postlayoutInterfaceContainer.removeAllViews();
            postlayoutInterfaceContainer.addView(textControlsMenuView);
            checkMenuState(true);
        } else if (v.equals(btnMenuFrame)) {
            currentMenuState = POSTLAYOUT_FRAME;
            // The frames activity result arrives in onActivityResult under REQ_FRAMES_ACTIVITY,
            // which also resumes the ad caching timer paused here.
            Intent intent = new Intent(getActivity(), PicEditorFramesActivity.class);
            ((MainActivity) getActivity()).pauseAdCachingTimer();
            startActivityForResult(intent, REQ_FRAMES_ACTIVITY);
        } else if (v.equals(btnAspR11)) {
            // Each ratio button picks the minimum frame size resource of its family (1:1; 4:3 and
            // 3:4; 16:9 and 9:16), subtracts the border, and hands the relative scales returned by
            // changeAspRatio to instantReloadLayout.
            baseMinimumFrameSize = getResources().getDimensionPixelSize(R.dimen.minimum_frame_size);
            minimumFrameSize = baseMinimumFrameSize - borderWidthInPx;
            instantReloadLayout(changeAspRatio(1, 1));
        } else if (v.equals(btnAspR43)) {
            baseMinimumFrameSize = getResources().getDimensionPixelSize(R.dimen.minimum_frame_size_43);
            minimumFrameSize = baseMinimumFrameSize - borderWidthInPx;
            instantReloadLayout(changeAspRatio(4, 3));
        } else if (v.equals(btnAspR34)) {
            baseMinimumFrameSize = getResources().getDimensionPixelSize(R.dimen.minimum_frame_size_43);
            minimumFrameSize = baseMinimumFrameSize - borderWidthInPx;
            instantReloadLayout(changeAspRatio(3, 4));
        } else if (v.equals(btnAspR169)) {
            baseMinimumFrameSize = getResources().getDimensionPixelSize(R.dimen.minimum_frame_size_169);
            minimumFrameSize = baseMinimumFrameSize - borderWidthInPx;
            instantReloadLayout(changeAspRatio(16, 9));
        } else if (v.equals(btnAspR916)) {
            baseMinimumFrameSize = getResources().getDimensionPixelSize(R.dimen.minimum_frame_size_169);
            minimumFrameSize = baseMinimumFrameSize - borderWidthInPx;
            instantReloadLayout(changeAspRatio(9, 16));
        } else if (v.equals(btnTextAdd)) {
            addNewText();
        } else if (v == btnTextColor) {
            // Tool names are recorded at most once for the save event.
            if (!editingTools.contains("text color")) {
                editingTools.add("text color");
            }
            addSubMenu(textColorSubMenuView);
        } else if (v == btnTextFont) {
            addSubMenu(fontSubMenuView);
        } else if (v.equals(btnTextSize)) {
            addSubMenu(fontSizeSubMenuView);
        } else if (v.equals(btnTextErase)) {
            // Removing the selected text also clears the reference and greys out the text buttons.
            if (activeImageTextView != null) {
                pictEditorLayout.removeView(activeImageTextView);
                activeImageTextView = null;
                enableImageText(false);
            }
        } else if (v.equals(btnStickerAdd)) {
            Log.i("btn_stickeradd", "onclick");
            Intent intentSticker = new Intent(getActivity(), StickerActivity.class);
            ((MainActivity) getActivity()).pauseAdCachingTimer();
            startActivityForResult(intentSticker, REQ_STICKER_ACTIVITY);

        } else if (v.equals(btnStickerFlip)) {
            if (activeStickerView != null) {
                activeStickerView.flip();
            }
        } else if (v.equals(btnStickerCopy)) {
            if (activeStickerView != null) {
                // The copy uses the same bitmap and, through addNewSticker, becomes the active
                // sticker.
                addNewSticker(activeStickerView.getStickerBitmap());
                if (!editingTools.contains("duplicate sticker")) {
                    editingTools.add("duplicate sticker");
                }
            }
        } else if (v.equals(btnStickerDelete)) {
            if (activeStickerView != null) {
                pictEditorLayout.removeView(activeStickerView);
                activeStickerView = null;
                enableSticker(false);
            }
        } else if (v.equals(btnEditFilter)) {
            // The submenu is added before beginEditFilter, so the filter list is on screen when it
            // scrolls to the frame's current filter.
            addSubMenu(filterSubMenuView);
            beginEditFilter();
        } else if (v.equals(btnEditChangeImg)) {
            showPicturePickerDialog();
        } else if (v.equals(btnEditWatermark)) {
            if (isActivityActive()) {
                Intent intent = new Intent(getActivity(), WatermarkActivity.class);
                startActivityForResult(intent, REQ_WATERMARK);
            }
        } else if (v == btnEditBrightness) {
            if (activeFrameView != null) {
                addSubMenu(brightnessSubMenuView);
            }
        } else if (v == btnEditZoom) {
            if (activeFrameView != null) {
                // Setting the progress fires onProgressChanged, which calls setZoom with the
                // frame's own value.
                addSubMenu(zoomSubMenuView);
                ((SeekBar) zoomSubMenuView.findViewById(R.id.param_one_seekbar)).setProgress(activeFrameView.getZoom());
            }
        } else if (v == btnEditRotate) {
            // Rotate and the flips act only on the selected frame, but the analytics event is sent
            // even when no frame is selected.
            AnalyticsUtils.trackEvent(AnalyticsUtils.CATEGORY_TRANSFORM_IMAGE, AnalyticsUtils.ACTION_MENU_PRESS, "Rotate");
            if (activeFrameView != null) {
                if (!editingTools.contains("rotate")) {
                    editingTools.add("rotate");
                }
                activeFrameView.rotate();
            }
        } else if (v == btnEditFlipHori) {
            AnalyticsUtils.trackEvent(AnalyticsUtils.CATEGORY_TRANSFORM_IMAGE, AnalyticsUtils.ACTION_MENU_PRESS, "Flip Horizontal");
            if (activeFrameView != null) {
                activeFrameView.flipHorizontal();
                if (!editingTools.contains("flip photo")) {
                    editingTools.add("flip photo");
                }
            }
        } else if (v == btnEditFlipVert) {
            AnalyticsUtils.trackEvent(AnalyticsUtils.CATEGORY_TRANSFORM_IMAGE, AnalyticsUtils.ACTION_MENU_PRESS, "Flip Vertical");
            if (activeFrameView != null) {
                activeFrameView.flipVertical();
                if (!editingTools.contains("flip photo")) {
                    editingTools.add("flip photo");
                }
            }
        } else if (v.equals(btnCancel)) {
            // Cancel works in two steps: with the strength seekbar open it restores the saved
            // progress and returns to the filter list; otherwise it reverts filter editing on the
            // active frame (filter submenu only) and closes the submenu.
            if (filterStrengthSeekbarsLayout.getVisibility() == View.VISIBLE) {
                filterParamOneSeekbar.setProgress(previousProgress);
                filterStrengthSeekbarsLayout.setVisibility(View.GONE);
                filtersRV.setVisibility(View.VISIBLE);
            } else {
                if (currentSubMenuView == filterSubMenuView && activeFrameView != null) {
                    activeFrameView.cancelEditCustomFilter();
                    mFilter = activeFrameView.getCustomFilterType();
                    filterAdapter.setSelectedPosition(previousFilterPos);
                    activeFrameView.setFilterPosition(previousFilterPos);
                    filterAdapter.notifyDataSetChanged();
                }
                restoreMainMenu();
            }
        } else if (v.equals(btnDone)) {
            // Done keeps the changes: it closes the strength seekbar first if open, otherwise
            // saves the font size progress when leaving that submenu and closes the submenu.
            if (filterStrengthSeekbarsLayout.getVisibility() == View.VISIBLE) {
                filterStrengthSeekbarsLayout.setVisibility(View.GONE);
                filtersRV.setVisibility(View.VISIBLE);
            } else {
                if (currentSubMenuView == fontSizeSubMenuView) {
                    previousTextSize = fontSizeParamOneSeekbar.getProgress();
                }
                restoreMainMenu();
            }
        }
    }

    /**
     * next click
     */
    @Override
    public void goToPostLayoutingMenu() {
        // Next: switch to the second stage with the slide animation.
        currentState = STATE_POST_LAYOUT;
        checkCurrentState(false);
    }

    @Override
    public void goToPreLayoutingMenu() {
        // Back to the layout stage with the slide animation.
        currentState = STATE_ON_LAYOUT;
        checkCurrentState(false);
    }

    /**
     * @return state that is based on the component's integer constants
     */
    public int getCurrentState() {
        return currentState;
    }

    /**
     * Loads the current layout string and collage images into the root frame view.
     * A leading JSON object in the layout string holds frame info such as the corner radius.
     *
     * @param initRoot        not used
     * @param borderDraggable true if borders are usable
     */
    private void loadLayout(boolean initRoot, boolean borderDraggable) {
        // Does nothing until both the layout string and the image list are set.
        if (loadLayout != null && collageImages != null) {
            Log.i(TAG, "loadLayout:" + loadLayout + ", collageImages:" + collageImages.length);
            // The previous tree is cleared before the new layout is built.
            rootFrameView.clean();
            borderTouchListener.setEnabled(borderDraggable);

            int cornerSize = 0;
            // A layout string may start with one JSON object. For {"roundedw":8} followed by the
            // layout text, cornerSize becomes 8 and loadLayout keeps only the text after the first
            // closing brace.
            if (loadLayout.startsWith("{")) {
                String frameInfo = loadLayout.substring(0, loadLayout.indexOf("}") + 1);
                loadLayout = loadLayout.substring(loadLayout.indexOf("}") + 1, loadLayout.length());
                Log.i(TAG, "frameInfo:" + frameInfo);
                Log.i(TAG, "strLayout:" + loadLayout);
                // A malformed prefix is only logged; loading continues with cornerSize 0.
                try {
                    JSONObject objFrameInfo = (JSONObject) new JSONTokener(frameInfo).nextValue();
                    if (objFrameInfo.has("roundedw")) {
                        Log.i(TAG, "roundedw:" + objFrameInfo.getInt("roundedw"));
                        cornerSize = objFrameInfo.getInt("roundedw");
                    }
                    // borderw is only logged. The border width always comes from borderWidthInPx,
                    // not from the layout string.
                    if (objFrameInfo.has("borderw")) {
                        Log.i(TAG, "borderw:" + objFrameInfo.getInt("borderw"));
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "JSONException:" + e.getMessage());
                } catch (Exception e) {
                    Log.e(TAG, "Exception:" + e.getMessage());
                }
            }

            // The frame tree is built from the current border width, corner size, border drag
            // listener, images and ratio scales.
            rootFrameView.loadSavedLayout(loadLayout, borderWidthInPx,
                    cornerSize, borderTouchListener, collageImages, true, dimensionScales);

            // A single image given as an android.resource URI counts as not loaded, so saveImage
            // refuses to save; any other case counts as loaded.
            if (collageImages.length == 1) {
                Uri imgUri = Uri.parse(collageImages[0]);
                imageLoaded = imgUri.getScheme().equals(ContentResolver.SCHEME_ANDROID_RESOURCE) ? false : true;
            } else {
                imageLoaded = true;
            }
        }
    }

    /**
     * update pictEditor which holds the image frames' background to appliedBorderColor
     */
    public void updateBorderColor() {
        // pictEditor's background shows through its padding, so changing it changes the border
        // color.
        Log.i(TAG, "borderColor:" + appliedBorderColor);
        pictEditor.setBackgroundColor(appliedBorderColor);
    }

    /**
     * Applies a new border width in pixels to the frame tree. The difference to the stored width
     * is taken before the field is updated; for the root, pictEditor's padding becomes the new
     * width and the root's bitmaps are adjusted by the negative difference, so going from 0 to 6
     * px gives borderDiff 6 and an adjustment of -6, -6. Every BorderView below gets the new size
     * and nested frames are handled recursively.
     */
    public void updateBorderSize(ImageFrameView currentFrame, int newBorderWidthInPx) {
        Log.i(TAG, "borderWidthInPx:" + borderWidthInPx + ", newBorderWidthInPx:" + newBorderWidthInPx);
        ImageFrameView.UPDATE_TOUCH_DELEGATE_SIZE(newBorderWidthInPx);
        int borderDiff = newBorderWidthInPx - borderWidthInPx;
        borderWidthInPx = newBorderWidthInPx;
        if (currentFrame == rootFrameView) {
            Log.i(TAG, "pictEditor.setPadding:" + borderWidthInPx);
            pictEditor.setPadding(borderWidthInPx, borderWidthInPx, borderWidthInPx, borderWidthInPx);
            currentFrame.observedAdjustBitmapOnResized((borderDiff * -1), (borderDiff * -1));
        }
        //widths of the bitmap in each ImageFrameView will be updated in a TreeObserver
        if (currentFrame.getChildAt(0) instanceof LinearLayout) {
            LinearLayout currentLayout = ((LinearLayout) currentFrame.getChildAt(0));
            for (int i = 0; i < currentLayout.getChildCount(); i++) {
                View childView = currentLayout.getChildAt(i);
                if (childView instanceof BorderView) {
                    BorderView borderView = (BorderView) childView;
                    borderView.setBorderSize(borderWidthInPx);
                } else if (childView instanceof ImageFrameView) {
                    // In recursive calls borderWidthInPx already holds the new value, so their
                    // difference is 0 and only the root applies a resize.
                    updateBorderSize((ImageFrameView) childView, newBorderWidthInPx);
                }
            }
        }
    }

    /**
     * Walks the tree down to frames holding an ImageView and sets their corner radius; the value
     * -99 cancels corner editing on them instead.
     */
    public void updateCornerSize(ImageFrameView currentFrame, int cornerRadius) {
        Log.i(TAG, "cornerSize:" + cornerRadius);
        if (currentFrame.getChildAt(0) instanceof LinearLayout) {
            LinearLayout currentLayout = ((LinearLayout) currentFrame.getChildAt(0));
            for (int i = 0; i < currentLayout.getChildCount(); i++) {
                View childView = currentLayout.getChildAt(i);
                if (childView instanceof ImageFrameView) {
                    ImageFrameView imageFrameView = (ImageFrameView) childView;
                    updateCornerSize(imageFrameView, cornerRadius);
                }
            }
        } else if (currentFrame.getChildAt(0) instanceof ImageView) {
            if (cornerRadius == -99) {
                currentFrame.cancelEditCornerRadius();
            } else {
                currentFrame.setAppliedCornerRadius(cornerRadius);
            }
        }
    }

    /**
     * Central seekbar handler. It also runs for programmatic setProgress calls, since fromUser is
     * not checked.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
        if (seekBar.equals(borderWidthSeekbar)) {
            appliedBorderWidth = progress;
            // A quarter of the progress in dp, rounded to pixels: progress 12 is 3 dp, 6 px at
            // density 2; progress 100 is 25 dp.
            int newBorderWidthInPx = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, appliedBorderWidth / 4f, getResources().getDisplayMetrics()));
            Log.i("seekbar_border_width", progress + " " + newBorderWidthInPx);
            updateBorderSize(rootFrameView, newBorderWidthInPx);
        } else if (seekBar.equals(borderRadiusSeekbar)) {
            Log.i(TAG, "seekBar cornerSize:" + progress + ", active, root:" + rootFrameView);
            if (chkResizeAllCorner.isChecked()) {
                updateCornerSize(rootFrameView, progress);
            } else if (activeFrameView != null) {
                activeFrameView.setAppliedCornerRadius(progress);
            }
        } else if (seekBar.equals(filterParamOneSeekbar)) {
            if (activeFrameView != null) {
                // The strength change is posted to the main thread rather than applied inside the
                // seekbar callback.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        activeFrameView.changeFilterStrength(progress / 100f);
                    }
                });
            }
        } else if (seekBar.equals(fontSizeParamOneSeekbar)) {
            // Offset applied here, so progress 13 gives 25 sp.
            updateTextSize(progress + 12);
        } else if (seekBar.equals(brightnessSeekbar)) {
            if (activeFrameView != null) {
                // Brightness is centred at progress 50: 50 gives 0, 0 gives -50/75, about -0.67,
                // and 100 gives about 0.67.
                activeFrameView.setBrightness((progress - 50) / 75f, true);
            }
        } else if (seekBar.equals(contrastSeekbar)) {
            if (activeFrameView != null) {
                // Contrast is 1 at progress 30, 0.25 at 0 and 2.75 at 100.
                activeFrameView.setContrast((progress + 10) / 40f, true);
            }
        } else if (seekBar.equals(zoomLvSeekbar)) {
            if (activeFrameView != null) {
                activeFrameView.setZoom(progress);
            }
        }
    }

    /**
     * apply text size
     *
     * @see #fontSizeSubMenuView
     */
    private void updateTextSize(int size) {
        // No-op when no text is selected; updateTextColor follows the same rule.
        if (activeImageTextView != null) {
            activeImageTextView.setFontSize(size);
        }

    }

    public void updateTextColor(int color) {
        Log.i(TAG, "update text color:" + color);
        if (activeImageTextView != null) {
            activeImageTextView.setTextColor(color);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onGallerySelected() {
        // Both storage permissions are needed; if any is missing, the request code is stored and
        // the gallery opens later from processUngrantedPermissions.
        ungrantedPermissions = Utils.findUngrantedPermission(new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
        });
        if (ungrantedPermissions.size() > 0) {
            pendingRequestCode = REQ_GALLERY;
            processUngrantedPermissions();
        } else {
            ((MainActivity) getActivity()).goToSingleGallerySelector();
        }
    }

    @Override
    public void onCameraSelected() {
        Log.i(TAG, "onCameraSelected ");
        ungrantedPermissions = Utils.findUngrantedPermission(new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA
        });

        if (ungrantedPermissions.size() > 0) {
            // pendingAction null makes processUngrantedPermissions call this method again once all
            // are granted, which then builds the capture intent.
            pendingAction = null;
            pendingRequestCode = REQ_CAMERA;
            processUngrantedPermissions();

        } else {
            // Without an app that handles image capture, nothing happens.
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Ensure that there's a camera activity to handle the intent
            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                // Create the File where the photo should go
                final File pictDir = Utils.getPictureDir(getContext());

                // If the picture directory is unavailable, nothing happens.
                if (pictDir != null) {
                    // Create an image file name
                    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                    String filePrefix = "JPEG_" + timeStamp + "_";
                    try {
                        capturePhotoFile = File.createTempFile(filePrefix, ".jpg", pictDir);
                        // Continue only if the File was successfully created
                        if (capturePhotoFile != null && capturePhotoFile.exists()) {
                            // The file is passed to the camera as a share URI and also kept, so
                            // the result handler can register it for later deletion.
                            capturePhotoUri = Utils.getShareUri(capturePhotoFile);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, capturePhotoUri);
                            Log.i(TAG, "tmpPhotoPath:" + capturePhotoFile.getAbsolutePath() + ", capturePhotoUri:" + capturePhotoUri);
                            if (ungrantedPermissions.size() > 0) {
                                pendingAction = intent;
                                pendingRequestCode = REQ_CAMERA;
                                processUngrantedPermissions();

                            } else {
                                startActivityForResult(intent, REQ_CAMERA);
                            }
                        } else {
                            showToast(getString(R.string.failed_tomake_output), Toast.LENGTH_LONG);
                        }

                    } catch (IOException e) {
                        // A failed file creation is only logged; the camera is not started.
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Handles ungranted permissions one at a time. Storage and camera permissions first show
     * an explanation dialog, other permissions are requested directly.
     */
    public void processUngrantedPermissions() {
        // Handles one permission per pass: the loop stops at the first ungranted entry. Storage
        // and camera show their explanation dialog until the user accepts it, after which
        // allowStorage or allowCamera call this again; other permissions go straight to the system
        // request. HashSet iteration order decides which entry comes first.
        boolean permissionRequested = false;//flag indicates if there is a permission request
        for (String permission : ungrantedPermissions) {
            Log.i("ungranted_perms", permission + " " + Utils.hasPermission(permission) + " " + isAllowPermissionCamera);
            if (!Utils.hasPermission(permission)) {
                permissionRequested = true;
                if (permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE) || permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (!isAllowPermissionStorage) {
                        dialogPermissionStorage.show(getChildFragmentManager());
                    } else {
                        Log.i("ungranted_perms", "requesting_camera");
                        Utils.requestPermission(null, this, permission, REQ_PERMISSION, canShowRationale);
                    }
                } else if (permission.equals(Manifest.permission.CAMERA)) {
                    if (!isAllowPermissionCamera) {
                        dialogPermissionCamera.show(getChildFragmentManager());
                    } else {
                        Log.i("ungranted_perms", "requesting_camera");
                        Utils.requestPermission(null, this, permission, REQ_PERMISSION, canShowRationale);
                    }
                } else {
                    Log.i("ungranted_perms", "requesting_camera");
                    Utils.requestPermission(null, this, permission, REQ_PERMISSION, canShowRationale);
                }
                break;
            }
        }

        // Nothing left to ask: run the original action, either the stored intent or, with none
        // stored, the gallery selector or the camera path again.
        if (!permissionRequested) { //no permission parameter to be requested, proceed to the real function
            if (pendingAction == null) {
                if (pendingRequestCode == REQ_GALLERY) {
                    ((MainActivity) getActivity()).goToSingleGallerySelector();
                } else {
                    onCameraSelected();
                }
            } else {
                startActivityForResult(pendingAction, pendingRequestCode);
            }
        }
    }

    /**
     * Hides both watermark views, then shows at most one: the image when the flag is set, else the
     * custom text when it is non-empty, else none.
     */
    private void updateWatermark() {
        Log.i(TAG, "updateWatermark");
        imgWatermark.setVisibility(View.GONE);
        txtWatermark.setVisibility(View.GONE);
        if (velderexWatermark) {
            LocRemovedWatermark = "No";
            LocWatermark = "VeldeRex";
            imgWatermark.setVisibility(View.VISIBLE);
        } else if (!"".equals(customWatermark)) {
            LocRemovedWatermark = "No";
            LocWatermark = "Custom";
            txtWatermark.setVisibility(View.VISIBLE);
            txtWatermark.setText(customWatermark);
        } else {
            LocRemovedWatermark = "Yes";
            LocWatermark = "None";
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The ad caching timer is resumed for every result, matching the pause before the frames
        // and sticker activities start.
        super.onActivityResult(requestCode, resultCode, data);
        ((MainActivity) getActivity()).resumeAdCachingTimer();
        // Cancelled results are ignored apart from the timer.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQ_CAMERA) {
                if (capturePhotoUri != null) {
                    Log.i(TAG, "capturePhotoUri:" + capturePhotoUri + ", " + capturePhotoUri.getPath());
                    // Media scan runs only while the fragment is still added.
                    if (isAdded()) {
                        Utils.galleryScanPict(capturePhotoUri, getContext());
                    }
                    // The capture replaces the active frame's image, and the file is listed with
                    // MainActivity for later deletion.
                    setImage(capturePhotoUri, capturePhotoFile);
                    ((MainActivity) getActivity()).listPhotoURItoDeleteLater(Uri.fromFile(capturePhotoFile));
                } else {
                    showToast(getString(R.string.failed_totake_pict), Toast.LENGTH_LONG);
                }
            } else if (requestCode == REQ_WATERMARK) {
                Bundle bundle = data.getExtras();
                // The new choice is saved to the preferences read in onViewCreated, then applied.
                customWatermark = bundle.getString("custom_watermark", "");
                velderexWatermark = bundle.getBoolean("velderex_watermark", true);
                SharedPreferences.Editor editor = getContext().getSharedPreferences(TAG, Context.MODE_PRIVATE).edit();
                editor.putString("custom_watermark", customWatermark);
                editor.putBoolean("velderex_watermark", velderexWatermark);
                editor.apply();
                updateWatermark();
            } else if (requestCode == REQ_FRAMES_ACTIVITY) {
                // The chosen frame names a cached file through its file entry; it is decoded and
                // shown in the overlay image view, and its itemid is reported on save.
                myFrame = (ContentValues) data.getExtras().getParcelable("frame");
                String fileName = myFrame.getAsString("file");
                Log.i(TAG, "fileName:" + fileName);
                File file = new FileCache(getActivity()).getFile(fileName);
                Bitmap frameBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                imgMyFrame = (ImageView) getView().findViewById(R.id.myframe);
                imgMyFrame.setVisibility(View.VISIBLE);
                imgMyFrame.setImageBitmap(frameBitmap);
            } else if (requestCode == REQ_STICKER_ACTIVITY) {
                Bundle result = data.getExtras();
                if (result != null) {
                    Parcelable p = result.getParcelable("bitmap");
                    if (p instanceof Bitmap) {
                        // Ids accumulate as "5, " then "5, 9, "; saveImage trims the last
                        // separator.
                        stickerId = stickerId + result.getInt("_id") + ", ";
                        stickerUsed++;
                        addNewSticker((Bitmap) p);
                    } else {
                        showToast(getString(R.string.upss_failed_sticker), Toast.LENGTH_SHORT);
                    }
                }
            }
        }
    }

    @Override
    public void allowStorage() {
        // The flag is set before re-entering, so the next pass sends the system request instead of
        // showing the dialog again.
        isAllowPermissionStorage = true;
        dialogPermissionStorage.dismiss();
        processUngrantedPermissions();
    }

    @Override
    public void allowCamera() {
        isAllowPermissionCamera = true;
        dialogPermissionCamera.dismiss();
        processUngrantedPermissions();
    }

    @Override
    public void allowRecordAudio() {

    }

    @Override
    public void allowLocation() {

    }

    @Override
    public void allowPhone() {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // canShowRationale is recomputed from this result.
        canShowRationale = false;
        switch (requestCode) {
            case REQ_PERMISSION:
                if (grantResults.length > 0) {
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                            // Denied with a rationale still possible: the permission stays in
                            // ungrantedPermissions and is asked again. Denied without it: moved to
                            // deniedPermissions and dropped from ungrantedPermissions.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[i])) {
                                canShowRationale = true;
                            } else {
                                deniedPermissions.add(permissions[i]);
                            }
                        } else if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            Log.i("ChooseFrameActivity", grantResults[i] + " granted");
                        }
                    }
                    ungrantedPermissions.removeAll(deniedPermissions);
                }
                break;
            default:
                break;
        }

        // Another pass handles the remaining entries; it proceeds to the action when all remaining
        // ones are already granted.
        if (ungrantedPermissions.size() > 0) {
            processUngrantedPermissions();
        } else if (deniedPermissions.size() > 0) {
            // permanently denied, offer to open the app settings
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Only permanently denied permissions are left, so the dialog offers the app settings
            // screen.
            builder.setTitle(R.string.feature_disabled_title);
            builder.setMessage(getString(R.string.feature_disabled_msg, getString(R.string.storage)));
            builder.setPositiveButton(R.string.change_setting, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Opens this app's details page in the system settings.
                    Intent myAppSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + getActivity().getPackageName()));
                    myAppSettings.addCategory(Intent.CATEGORY_DEFAULT);
                    myAppSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivityForResult(myAppSettings, REQ_APP_SETTINGS);
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            builder.create().show();
        } else {
            // Nothing ungranted or denied: start the pending intent with its request code.
            startActivityForResult(pendingAction, pendingRequestCode);
        }
    }

    public void showPicturePickerDialog() {
        DialogFragment newFragment = DialogFragmentPicturePicker.newInstance();
        // The dialog reports through the target fragment's OnPictureSelectedListener methods,
        // onGallerySelected and onCameraSelected.
        newFragment.setTargetFragment(this, 0);
        newFragment.show(getFragmentManager(), "selectPicutreChooser");
    }

    /**
     * Collects the image URI of every frame below currFrame
     *
     * @param collageImageUris list that receives the URIs
     * @param currFrame        non null
     */
    private void getImageUris(List<Uri> collageImageUris, ImageFrameView currFrame) {
        // Collects URIs depth-first in child order; a frame whose first child is a LinearLayout is
        // a container, any other frame is a leaf.
        if (currFrame.getChildAt(0) instanceof LinearLayout) {
            LinearLayout childLayout = (LinearLayout) currFrame.getChildAt(0);
            for (int i = 0; i < childLayout.getChildCount(); i++) {
                if (childLayout.getChildAt(i) instanceof ImageFrameView) {
                    getImageUris(collageImageUris, (ImageFrameView) childLayout.getChildAt(i));
                }
            }
        } else {
            Uri imageUri = currFrame.getImageUri();
            if (imageUri == null) {//placeholder resource if no image is loaded to the respective frame
                // A leaf without an image gets an android.resource URI of the form
                // package/type/entry for the creation_no_image drawable.
                imageUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getResources().getResourcePackageName(R.drawable.creation_no_image)
                        + '/' + getResources().getResourceTypeName(R.drawable.creation_no_image) + '/' + getResources().getResourceEntryName(R.drawable.creation_no_image));
            }
            collageImageUris.add(imageUri);
        }
    }

    private void showCollageFrames(final int framePreviewSize, final int borderPreviewSize) {
        // Decodes thumbnails for the layout adapter off the main thread; it runs on the thread
        // pool executor so it does not wait behind other AsyncTasks on the default serial
        // executor.
        final AsyncTask<Void, Void, Void> showFrames = new AsyncTask<Void, Void, Void>() {
            long start;

            @Override
            protected void onPreExecute() {
                start = System.currentTimeMillis();
                layoutRVWaitingView = (RelativeLayout) borderLayoutMenuView.findViewById(R.id.menu_recyclerview_waiting);
                // The waiting view covers the preview height plus four border widths while
                // thumbnails load.
                layoutRVWaitingView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, framePreviewSize
                        + borderPreviewSize * 4));
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... params) {

                List<Uri> collageImageUris = new Vector<Uri>();
                for (String uri : collageImages) collageImageUris.add(Uri.parse(uri));
                // Previous thumbnails are cleared before new ones are added.
                collageAdapter.clearBitmap();
                ImageUtils utils = new ImageUtils(getContext());
                for (Uri imageUri : collageImageUris) {
                    Bitmap bm = null;
                    try {
                        String filePath = utils.getFilePath(imageUri);
                        // android.resource URIs are placeholders: they get no bitmap but are still
                        // added with a null bitmap.
                        if (!imageUri.getScheme().equals(ContentResolver.SCHEME_ANDROID_RESOURCE)) {
                            int exifOrientation = utils.getExifOrientation(filePath);
                            // Thumbnails target 90 x 90 px, with the EXIF orientation applied.
                            int sampleSize = utils.calculateBitmapSampleSize(filePath, 90, 90,
                                    exifOrientation);

                            bm = utils.prepareImage(imageUri, sampleSize, exifOrientation, 90, 90);
                        }
                        collageAdapter.addBitmap(imageUri, bm, filePath);
                    } catch (FileNotFoundException e) {
                        // An image that fails to decode is logged and left out of the adapter.
                        Log.e(TAG, "FileNotFoundException:" + e.getMessage());
                    } catch (Exception e) {
                        Log.e(TAG, "Exception:" + e.getMessage());
                    }

                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Back on the main thread: start the adapter's timer and hide the waiting view.
                collageAdapter.startLayoutingTimer();
                Log.i("make_spinner_disappear", "lol");
                layoutRVWaitingView.setVisibility(View.GONE);
                super.onPostExecute(aVoid);
            }
        };
        showFrames.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private ImageFrameView.OnSelectedListener onImageSelectedListener = new ImageFrameView.OnSelectedListener() {
        @Override
        public void onSelected(ImageFrameView imgFrameView) {
            // A second tap on the already active frame that has no image opens the picture picker;
            // every tap then goes to setActiveView.
            if (imgFrameView != null && imgFrameView.isActive()) {
                if (imgFrameView == activeFrameView) {
                    if (!imgFrameView.isImageLoaded()) {
                        showPicturePickerDialog();
                    }
                }
            }
            setActiveView(imgFrameView);
        }

        @Override
        public void onZoomValueChanged(int zoomValue) {
            // The zoom seekbar follows frame gestures only while the zoom submenu is shown.
            if (currentSubMenuView == zoomSubMenuView) {
                zoomLvSeekbar.setProgress(zoomValue);
            }
        }
    };

    /**
     * Removes the focus on the current active stickerview (if there is any)
     */
    private void clearStickerSelection() {
        if (activeStickerView != null) {
            activeStickerView.setActive(false);
        }
    }

    /**
     * Removes focus on the current activeImageTextView (if there is any)
     */
    private void clearTextSelection() {
        if (activeImageTextView != null) {
            activeImageTextView.setActive(false);
        }
    }

    /**
     * Removes focus on the current activeFrameView (if there is any)
     */
    private void clearActiveFrameView() {
        if (activeFrameView != null) {
            activeFrameView.setActive(false);
        }
    }

    /**
     * Starts custom filter editing on the active frame, saves its filter position for Cancel and
     * scrolls the filter list to it.
     */
    private void beginEditFilter() {
        if (activeFrameView != null) {
            activeFrameView.beginEditCustomFilter();

            int position = activeFrameView.getFilterPosition();
            previousFilterPos = position;
            filterAdapter.setSelectedPosition(position);
            filterAdapter.notifyDataSetChanged();
            filtersRV.smoothScrollToPosition(position);
        }

    }

    /**
     * <p>Sets the currently clicked view to be the activeposition & deactivates the previous active position view
     *
     * @param view One of ImageText View, Sticker View, or Image Frame View
     */
    private void setActiveView(View view) {
        // The frame is deactivated only when a different view is chosen; sticker and text
        // selections are cleared in any case, then the tapped view is activated according to its
        // type.
        if (activeFrameView != view) {
            clearActiveFrameView();
        }
        clearStickerSelection();
        clearTextSelection();
        if (view instanceof ImageFrameView) {
            setActiveFrameView((ImageFrameView) view);

        } else if (view instanceof StickerView) {
            setActiveStickerView((StickerView) view);

        } else if (view instanceof ImageTextView) {
            setActiveImageTextView((ImageTextView) view);
        }
    }

    /**
     * Sets activeframe view. This also disables activestickerview & activeimagetextview
     *
     * @param activeFrame
     */
    private void setActiveFrameView(ImageFrameView activeFrame) {
        Log.i(TAG, "setActiveFrameView:" + activeFrame);
        // Activating a frame also deactivates the selected sticker and text; a null frame changes
        // no selection.
        if (activeFrame != null) {
            activeFrameView = activeFrame;
            activeFrameView.setActive(true);
            if (activeStickerView != null) {
                activeStickerView.setActive(false);
            }
            if (activeImageTextView != null) {
                activeImageTextView.setActive(false);
            }
        } else if (activeStickerView != null && activeStickerView.isActive() ||
                activeImageTextView != null && activeImageTextView.isActive() ||
                activeFrameView == null) {
        }

        //if filter sub menu is showing, begin editing for the active frame
        if (currentSubMenuView == filterSubMenuView) {
            beginEditFilter();
        }
    }

    /**
     * Sets activeStickerView, enables it, & clears focus on activeFrameView & activeImageTextView
     *
     * @param activeStickerView A non null StickerView
     */
    private void setActiveStickerView(StickerView activeStickerView) {
        // A non-null sticker is activated and the sticker buttons enabled. With null, the buttons
        // are greyed out if a frame or text is active, or kept enabled if a sticker is still
        // referenced.
        if (activeStickerView != null) {
            this.activeStickerView = activeStickerView;
            this.activeStickerView.setActive(true);
            enableSticker(true);
            if (activeFrameView != null) {
                activeFrameView.setActive(false);
            }
            if (activeImageTextView != null) {
                activeImageTextView.setActive(false);
            }
        } else if (activeFrameView != null && activeFrameView.isActive() ||
                activeImageTextView != null && activeImageTextView.isActive()) {
            enableSticker(false);
        } else if (this.activeStickerView != null) {
            enableSticker(true);
        }
    }

    /**
     * Sets activeImageTextView, enables it, & clears focus on activeStickerView & activeFrameView
     *
     * @param activeImageTextView A non null ImageTextView
     */
    private void setActiveImageTextView(ImageTextView activeImageTextView) {
        // A non-null text is activated and the text buttons enabled. With null, the buttons are
        // greyed out if a frame or sticker is active, or kept enabled if a text is still
        // referenced.
        if (activeImageTextView != null) {
            this.activeImageTextView = activeImageTextView;
            this.activeImageTextView.setActive(true);
            enableImageText(true);
            if (activeStickerView != null) {
                activeStickerView.setActive(false);
            }
            if (activeFrameView != null) {
                activeFrameView.setActive(false);
            }
        } else if (activeFrameView != null && activeFrameView.isActive() ||
                activeStickerView != null && activeStickerView.isActive()) {
            enableImageText(false);
        } else if (this.activeImageTextView != null) {
            enableImageText(true);
        }
    }

    public void imeActionCallTextDoneOClick() {
        // Lets the keyboard's action key act as the Done button.
        btnTextDone.callOnClick();
    }

    public void keyboardShowingToolbarStateChange() {
        // While typing, only the text Done button shows in the toolbar.
        btnNext.setVisibility(View.GONE);
        btnSave.setVisibility(View.GONE);
        btnTextDone.setVisibility(View.VISIBLE);
    }

    private BackOverrideEditText.KeyboardListener onBackKeyListener = new BackOverrideEditText.KeyboardListener() {
        @Override
        public void onStateChanged(final BackOverrideEditText keyboardEditText, boolean showing) {
            // When the keyboard hides, the stage button comes back and an empty text is removed; a
            // text view is expected to be selected here.
            if (!showing) {
                btnTextDone.setVisibility(View.GONE);
                if (currentState == STATE_ON_LAYOUT) {
                    btnNext.setVisibility(View.VISIBLE);
                } else if (currentState == STATE_POST_LAYOUT) {
                    btnSave.setVisibility(View.VISIBLE);
                }

                if (!activeImageTextView.textIsNotEmpty()) {
                    cancelAddTextOnClick();
                }
            }
        }
    };

    private void addNewText() {
        try {
            // Text views are created in pictEditorLayout with the editing toolbar height as top
            // margin.
            int topMargin = getResources().getDimensionPixelSize(R.dimen.editing_toolbar_height);
            final ImageTextView pictText = new ImageTextView(getActivity(), pictEditorLayout, topMargin, onTextSelectedListener);
            pictText.setOnKeyboardListener(onBackKeyListener);
            // Centres the text once its size is known, in the square area whose side is the
            // display width; the listener removes itself so it runs once, and returning false
            // cancels this draw so the view is drawn at its new position.
            pictText.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    pictText.getViewTreeObserver().removeOnPreDrawListener(this);
                    int textWidth = pictText.getWidth();
                    int textHeight = pictText.getHeight();
                    pictText.setX(VeldeRexApp.sDisplayWidth / 2 - textWidth / 2);
                    pictText.setY(VeldeRexApp.sDisplayWidth / 2 - textHeight / 2);
                    return false;
                }
            });
            // The toolbar switches to text Done and the new text becomes the selection.
            keyboardShowingToolbarStateChange();
            setActiveView(pictText);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addSubMenu(View subMenu) {
        // Opens a submenu: the state becomes STATE_SUBMENU_VISIBLE, the edit or text panel and the
        // stage-two tab bar are hidden, and the submenu and the Cancel/Done bar are added.
        // restoreMainMenu has to run before another submenu opens, since adding a view that
        // already has a parent throws.
        currentSubMenuView = subMenu;
        currentState = STATE_SUBMENU_VISIBLE;
        if (currentSubMenuView == filterSubMenuView || currentSubMenuView == zoomSubMenuView || currentSubMenuView == brightnessSubMenuView) {
            editControlsMenuView.setVisibility(View.GONE);
        } else if (currentSubMenuView == fontSubMenuView || currentSubMenuView == fontSizeSubMenuView || currentSubMenuView == textColorSubMenuView) {
            textControlsMenuView.setVisibility(View.GONE);
        }
        statePostLayoutMenuView.setVisibility(View.GONE);
        menuInterfaceContainer.addView(currentSubMenuView);
        menuLayout.addView(stateSubMenuVisibleView);
    }

    private void restoreMainMenu() {
        // Undoes addSubMenu and returns to STATE_POST_LAYOUT whatever the earlier state was.
        menuInterfaceContainer.removeView(currentSubMenuView);
        menuLayout.removeView(stateSubMenuVisibleView);
        currentState = STATE_POST_LAYOUT;
        if (currentSubMenuView == filterSubMenuView || currentSubMenuView == zoomSubMenuView || currentSubMenuView == brightnessSubMenuView) {
            editControlsMenuView.setVisibility(View.VISIBLE);
        } else if (currentSubMenuView == fontSubMenuView || currentSubMenuView == fontSizeSubMenuView || currentSubMenuView == textColorSubMenuView) {
            textControlsMenuView.setVisibility(View.VISIBLE);
        }
        statePostLayoutMenuView.setVisibility(View.VISIBLE);
        currentSubMenuView = null;
    }

    public void forceRestoreMainMenu() {
        // Goes through Cancel, so filter changes are reverted; with the strength seekbar open it
        // only steps back to the filter list.
        btnCancel.callOnClick();
    }

    private StickerView.OnSelectedListener onStickerSeletedListener = new StickerView.OnSelectedListener() {
        @Override
        public void onSelected(StickerView stickerView) {
            setActiveView(stickerView);
        }
    };

    private ImageTextView.OnSelectedListener onTextSelectedListener = new ImageTextView.OnSelectedListener() {
        @Override
        public void onSelected(ImageTextView imageTextView) {
            setActiveView(imageTextView);
        }
    };

    /**
     * Adds new stickerView to pictEditorLayout
     *
     * @param stickerBitmap non null Bitmap
     * @see StickerActivity
     * @see StickerView
     */
    private void addNewSticker(Bitmap stickerBitmap) {
        try {
            // The sticker is centred in the square area using its layout params and becomes the
            // selection.
            int topMargin = getResources().getDimensionPixelSize(R.dimen.editing_toolbar_height);
            StickerView stickerView = new StickerView(getActivity(), pictEditorLayout, stickerBitmap, topMargin, onStickerSeletedListener);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) stickerView.getLayoutParams();
            stickerView.setX(VeldeRexApp.sDisplayWidth / 2 - params.width / 2);
            stickerView.setY(VeldeRexApp.sDisplayWidth / 2 - params.height / 2);
            setActiveView(stickerView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Enables or disables the sticker buttons
     *
     * @param enabled condtion of widgets in sticker menu
     * @see StickerActivity
     */
    private void enableSticker(boolean enabled) {
        // Greys out or restores flip, copy and delete; disabling also removes their click
        // listeners.
        ImageView iconFlip = (ImageView) stickerControlsMenuView.findViewById(R.id.icon_flip_sticker);
        TextView lblFlip = (TextView) stickerControlsMenuView.findViewById(R.id.lbl_flip_sticker);

        ImageView iconCopy = (ImageView) stickerControlsMenuView.findViewById(R.id.icon_copy_sticker);
        TextView lblCopy = (TextView) stickerControlsMenuView.findViewById(R.id.lbl_copy_sticker);

        ImageView iconRemove = (ImageView) stickerControlsMenuView.findViewById(R.id.icon_remove_sticker);
        TextView lblRemove = (TextView) stickerControlsMenuView.findViewById(R.id.lbl_remove_sticker);

        enableClick(btnStickerFlip, enabled);
        enableClick(btnStickerCopy, enabled);
        enableClick(btnStickerDelete, enabled);

        if (enabled) {
            iconFlip.setImageResource(R.drawable.creation_edit_flipsticker);
            lblFlip.setTextColor(Color.WHITE);

            iconCopy.setImageResource(R.drawable.creation_edit_copysticker);
            lblCopy.setTextColor(Color.WHITE);

            iconRemove.setImageResource(R.drawable.creation_edit_delsticker);
            lblRemove.setTextColor(Color.WHITE);
        } else {
            int disabledColor = getResources().getColor(R.color.color_creation_text_disabled);
            iconFlip.setImageResource(R.drawable.creation_edit_flipsticker_off);
            lblFlip.setTextColor(disabledColor);

            iconCopy.setImageResource(R.drawable.creation_edit_copysticker_off);
            lblCopy.setTextColor(disabledColor);

            iconRemove.setImageResource(R.drawable.creation_edit_delsticker_off);
            lblRemove.setTextColor(disabledColor);
        }
    }

    /**
     * Enables or disables the text buttons
     *
     * @param enabled condition of text widgets
     */
    private void enableImageText(boolean enabled) {
        // Same for font, size, color and erase; enabling is what attaches the color and erase
        // listeners.
        ImageView iconFont = (ImageView) textControlsMenuView.findViewById(R.id.icon_text_font);
        TextView lblFont = (TextView) textControlsMenuView.findViewById(R.id.lbl_text_font);

        ImageView iconSize = (ImageView) textControlsMenuView.findViewById(R.id.icon_text_size);
        TextView lblSize = (TextView) textControlsMenuView.findViewById(R.id.lbl_text_size);

        ImageView iconColor = (ImageView) textControlsMenuView.findViewById(R.id.icon_text_color);
        TextView lblColor = (TextView) textControlsMenuView.findViewById(R.id.lbl_text_color);

        ImageView iconRemove = (ImageView) textControlsMenuView.findViewById(R.id.icon_text_erase);
        TextView lblRemove = (TextView) textControlsMenuView.findViewById(R.id.lbl_text_erase);

        enableClick(btnTextFont, enabled);
        enableClick(btnTextSize, enabled);
        enableClick(btnTextColor, enabled);
        enableClick(btnTextErase, enabled);

        if (enabled) {
            iconFont.setImageResource(R.drawable.creation_text_font);
            lblFont.setTextColor(Color.WHITE);

            iconSize.setImageResource(R.drawable.creation_text_size);
            lblSize.setTextColor(Color.WHITE);

            iconColor.setImageResource(R.drawable.creation_text_color);
            lblColor.setTextColor(Color.WHITE);

            iconRemove.setImageResource(R.drawable.creation_edit_delsticker);
            lblRemove.setTextColor(Color.WHITE);
        } else {
            int disabledColor = getResources().getColor(R.color.color_creation_text_disabled);
            iconFont.setImageResource(R.drawable.creation_text_font_off);
            lblFont.setTextColor(disabledColor);

            iconSize.setImageResource(R.drawable.creation_text_size_off);
            lblSize.setTextColor(disabledColor);

            iconColor.setImageResource(R.drawable.creation_text_color_off);
            lblColor.setTextColor(disabledColor);

            iconRemove.setImageResource(R.drawable.creation_edit_delsticker_off);
            lblRemove.setTextColor(disabledColor);
        }
    }

    /**
     * Allows click event on the calling child view
     *
     * @param view    View
     * @param enabled View's clickable status
     */
    private void enableClick(View view, boolean enabled) {
        // Disabling removes the listener, so taps on the view do nothing.
        view.setOnClickListener(enabled ? this : null);
    }

    public void saveImage() {
        long startTime = System.currentTimeMillis();
        // Refuses to save a layout that holds only a placeholder image.
        if (!imageLoaded) {
            showToast(getString(R.string.err_no_image_loaded), Toast.LENGTH_SHORT);
        } else {
            // Renders the canvas at its on-screen size.
            Bitmap bitmapResult = Bitmap.createBitmap(pictEditorLayout.getWidth(), pictEditorLayout.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmapResult);
            // Selections are deactivated before drawing; afterwards only the frame is reactivated,
            // while text and sticker stay unselected.
            if (activeFrameView != null) {
                activeFrameView.setActive(false);
            }
            if (activeImageTextView != null) {
                activeImageTextView.setActive(false);
                activeImageTextView.clearFocus();
            }
            if (activeStickerView != null) {
                activeStickerView.setActive(false);
            }
            // The background is drawn first, then the layout with its children.
            final Drawable bgDrawable = pictEditorLayout.getBackground();
            if (bgDrawable != null) {
                bgDrawable.draw(canvas);
            } else {
                canvas.drawColor(Color.TRANSPARENT);
            }
            pictEditorLayout.draw(canvas);
            if (activeFrameView != null) {
                activeFrameView.setActive(true);
            }
            Utils.getTempDir(getContext());
            final File imgDir = Utils.getPictureDir(getContext());
            final String tempFileName = "editing_temp" + System.currentTimeMillis() / 1000;
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
            // Output name is IMG_ plus a yyyyMMdd_HHmmss timestamp, in the picture directory.
            String resultPictFileName = "IMG_" + df.format(new Date()) + ".jpg";
            final File outFile = new File(imgDir, resultPictFileName);
            Log.i("output_file", outFile.getAbsolutePath());
            // Output size: on screens of 1024 px or wider the image is scaled to 1024 times the
            // scales, so a 972 x 729 capture on a 1080 px screen becomes 1024 x 768; below 360 px
            // it is scaled up to 360 times the scales; in between it keeps the on-screen size.
            if (EDITOR_SIZE >= MAX_EDITING_IMAGE_SIZE) {
                bitmapResult = Bitmap.createScaledBitmap(bitmapResult, (int) (MAX_EDITING_IMAGE_SIZE * dimensionScales[0]), (int) (MAX_EDITING_IMAGE_SIZE * dimensionScales[1]), true);
            } else if (EDITOR_SIZE < 360) {
                bitmapResult = Bitmap.createScaledBitmap(bitmapResult, (int) (360 * dimensionScales[0]), (int) (360 * dimensionScales[1]), true);
            }
            // After a successful write the file is scanned into the media store and the reporting
            // and navigation run on the UI thread.
            if (Utils.saveImage(outFile, bitmapResult)) {
                Log.i(TAG, "path:" + outFile.getAbsolutePath());
                if (getActivity() instanceof MainActivity) {
                    MediaScannerConnection.scanFile(getContext(), new String[]{outFile.getAbsolutePath()}, null, null);
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A frame id exists only after a frame was chosen in the frames
                            // activity.
                            String frameId = myFrame == null ? null : myFrame.getAsString("itemid");
                            String categoryId = myFrame == null ? null :  myFrame.getAsString("categoryid");
                            if (frameId != null){
                                args.putString("frameId", frameId);
                            }

                            String stickerIds = stickerId;
                            if(stickerIds.length()>0){
                                // Drops the trailing comma and space.
                                stickerIds = stickerIds.substring(0,stickerIds.length()-2);
                            }
                            args.putString("stickerid",stickerIds);
                            if (mFilter != null) {
                                args.putString("filter", mFilter.toString());
                            }
                            if (getActivity() instanceof MainActivity){
                                try {
                                    JSONObject properties = new JSONObject();
                                    properties.put("Media Type", "photo");
                                    if (mFilter != null) {
                                        properties.put("Filter", mFilter.toString());
                                    }
                                    properties.put("Sticker ID", stickerIds);
                                    if (frameId != null){
                                        properties.put("Frame ID", frameId);
                                        if (!editingTools.contains("frame")) {editingTools.add("frame");}
                                    }
                                    // These tags are appended at the first save that uses them, after
                                    // the tools recorded in onClick.
                                    if (!aspectRatio.equals("1:1") && !editingTools.contains("fit to screen")) {editingTools.add("fit to screen");}
                                    if (!bgPattern.isEmpty() && !editingTools.contains("background pattern")) {editingTools.add("background pattern");}
                                    // The tool list, pattern and ratio go both to the save event
                                    // and to the arguments bundle.
                                    properties.put("Editing Tools", editingTools);
                                    properties.put("Background Pattern", bgPattern);
                                    properties.put("Fit to Screen", aspectRatio);
                                    properties.put("Yoyo", "No");

                                    // Stored as the list's string form.
                                    args.putSerializable("editingtools", String.valueOf(editingTools));
                                    args.putString("bgPattern", bgPattern);
                                    args.putString("aspectRatio",aspectRatio);
                                    ((MainActivity)getActivity()).trackEvent("Save Media", properties, null);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            ((MainActivity) getActivity()).goToPictureSharingFragment(outFile.getAbsolutePath());


                        }
                    });
                }
            }

            Log.i("save_operation_time", "" + (System.currentTimeMillis() - startTime));
        }
    }

    public void useFilter(GPUImageFilterTools.FilterType filterType) {
        // The filter is applied to the active frame whatever another frame holds. The caller already
        // skips the frame's own position.
        if (filterType != null) {
            mFilter = filterType;
            // Requires an active frame; the filter also becomes mFilter for the save report.
            activeFrameView.setCustomFilter(mFilter, true);
        }
    }

    public void replaceActiveViewImage(String imagePath) {
        // Takes a file path, turns it into a file URI and loads it into the active frame.
        setImage(Uri.fromFile(new File(imagePath)));
    }

    private void setImage(Uri uri) {
        setImage(uri, null);
    }

    private void setImage(Uri imageUri, File capturePhotoFile) {
        // Without an active frame nothing changes; otherwise the frame gets the image and
        // imageLoaded becomes true.
        if (activeFrameView != null) {
            Log.i(TAG, "setImage, activeFrameView:" + activeFrameView);
            activeFrameView.setImage(imageUri, capturePhotoFile, true, true);
            imageLoaded = true;
        }
    }

    public void cancelAddTextOnClick() {

        // Removes the selected text when it is empty; expects a text view to be selected.
        if (!activeImageTextView.textIsNotEmpty()) {
            pictEditorLayout.removeView(activeImageTextView);
        }
    }

    public void cancelAddText() {
        // With the keyboard shown, cancels an empty text being typed, hides the keyboard and
        // restores the stage button; otherwise acts as Back.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        //cancel edittext
        if (((MainActivity) getActivity()).isKeyboardShown()) {
            cancelAddTextOnClick();
            //hide keyboard
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
            btnTextDone.setVisibility(View.GONE);
            if (currentState == STATE_ON_LAYOUT) {
                btnNext.setVisibility(View.VISIBLE);
            } else if (currentState == STATE_POST_LAYOUT) {
                btnSave.setVisibility(View.VISIBLE);
            }
        } else {
            getActivity().onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // The Up arrow goes to cancelAddText; other items fall through to the default
            // handling.
            case android.R.id.home:
                cancelAddText();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    public void checkMenuState(boolean toggleMenu) {
        // With toggleMenu true the panel is shown or toggled first, so the highlight reflects the
        // new visibility. The tab matching currentMenuState in the current stage is highlighted
        // while the panel is visible; otherwise every tab of that stage is drawn inactive.
        if (toggleMenu) toggleMenuInterface(currentMenuState);
        Button toHighlight = null;
        if (currentState == STATE_ON_LAYOUT && menuInterfaceContainer.getVisibility() == View.VISIBLE) {
            switch (currentMenuState) {
                case ONLAYOUT_LAYOUTING:
                    toHighlight = btnMenuLayout;
                    break;
                case ONLAYOUT_BORDER_PARAMS:
                    toHighlight = btnMenuBorder;
                    break;
                case ONLAYOUT_BORDER_COLOR:
                    toHighlight = btnMenuColor;
                    break;
            }
        } else if (currentState == STATE_POST_LAYOUT && menuInterfaceContainer.getVisibility() == View.VISIBLE) {
            switch (currentMenuState) {
                case POSTLAYOUT_EDIT:
                    toHighlight = btnMenuEdit;
                    break;
                case POSTLAYOUT_STICKER:
                    toHighlight = btnMenuSticker;
                    break;
                case POSTLAYOUT_TEXT:
                    toHighlight = btnMenuText;
                    break;
                case POSTLAYOUT_FRAME:
                    toHighlight = btnMenuFrame;
                    break;
            }
        }
        if (toHighlight != null) {
            LinearLayout ll = (LinearLayout) toHighlight.getParent();
            for (int i = 0; i < ll.getChildCount(); i++) {
                Button view = (Button) ll.getChildAt(i);
                view.setTextColor(getResources().getColor(view.equals(toHighlight) ? R.color.color_text_tab_active : R.color.color_text_tab_inactive));
            }
        } else {
            // In STATE_SUBMENU_VISIBLE this falls back to the stage-two bar.
            LinearLayout ll = (LinearLayout) (currentState == STATE_ON_LAYOUT ? stateOnLayoutMenuView : statePostLayoutMenuView).findViewById(R.id.editorMenuMain);
            for (int i = 0; i < ll.getChildCount(); i++) {
                Button view = (Button) ll.getChildAt(i);
                view.setTextColor(getResources().getColor(R.color.color_text_tab_inactive));
            }
        }
    }

    public void checkAspRatioState() {
        // Highlights the ratio button whose label equals aspectRatio, for example 4:3; every child
        // of the row is cast to TextView.
        LinearLayout ll = (LinearLayout) btnAspR11.getParent();
        for (int i = 0; i < ll.getChildCount(); i++) {
            TextView tv = (TextView) ll.getChildAt(i);
            tv.setTextColor(getResources().getColor(tv.getText().equals(aspectRatio) ? R.color.color_text_tab_active : R.color.color_text_tab_inactive));
        }
    }

    /**
     * -1 matches no tab, so the first tab click shows the panel.
     */
    private int previousMenuState = -1;

    /**
     * Shows the menu interface container, or toggles its visibility when the same menu is chosen again
     *
     * @param menuInterfaceState identifies which menu interface to show up on the constant menuInterfaceContainer
     */
    private void toggleMenuInterface(int menuInterfaceState) {
        // The same tab twice toggles: Layout shows the panel, Layout again hides it, a third time
        // shows it; a different tab always shows it.
        if (menuInterfaceState == previousMenuState) {
            if (menuInterfaceContainer.getVisibility() == View.VISIBLE) {
                menuInterfaceContainer.setVisibility(View.GONE);
            } else {
                menuInterfaceContainer.setVisibility(View.VISIBLE);
            }
        } else {
            menuInterfaceContainer.setVisibility(View.VISIBLE);
        }
        previousMenuState = menuInterfaceState;
    }

    /**
     * Load layout based on updated dimension scales instantly
     *
     * @param scales relative dimensions of the edit canvas
     */
    private void instantReloadLayout(float[] scales) {
        // Border listeners get the new minimum size, border width and relative scales, then the
        // static root ratio and the touch delegate are updated.
        rootFrameView.updateBorderTouchListeners(minimumFrameSize, borderWidthInPx, scales);
        ImageFrameView.UPDATE_ROOT_SCALES(aspectRatioNums);
        rootFrameView.updateTouchDelegate();
    }

    // Show ad on editor
    public void setAdView(VmaxAdView adView) {
        // Replaces whatever ad is in the placement and shows the new one.
        adPlacementLayout.removeAllViews();
        adPlacementLayout.addView(adView);
        adView.showAd();
    }

    // Clear ad on editor
    public void clearAdView() {
        // Empties the placement; the host decides when to call this and setAdView.
        adPlacementLayout.removeAllViews();
    }
}
