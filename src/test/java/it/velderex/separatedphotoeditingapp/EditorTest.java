/*
 * Robolectric tests that drive the photo collage editor through its real screens: the gallery's
 * media-store listing feeds content URIs into MainActivity, which shows PictureEditorFragment, and
 * each test then taps buttons, moves seekbars, sends touch and drag events or delivers activity
 * results. The tests then check frame geometry, filters, overlays and saved files. Most helpers
 * work on the fields that openEditor and showEditor fill (activity, collage, editor, root), so
 * they may only run after one of those two. Asynchronous work is awaited by advancing the main
 * looper in fixed steps and polling a condition, never by callbacks. A view tree walk (leaves,
 * collect) turns the nested frame layout into a flat, depth-first list of leaf frames, which most
 * assertions index into.
 */
package it.velderex.separatedphotoeditingapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import host.MediaStoreStub;
import host.ShadowGPUImage;
import it.velderex.separatedphotoeditingapp.activity.MainActivity;
import it.velderex.separatedphotoeditingapp.activity.PicEditorFramesActivity;
import it.velderex.separatedphotoeditingapp.activity.StickerActivity;
import it.velderex.separatedphotoeditingapp.fragment.GalleryChooserFragment;
import it.velderex.separatedphotoeditingapp.fragment.PictureEditorFragment;
import it.velderex.separatedphotoeditingapp.fragment.PictureSharingFragment;
import it.velderex.separatedphotoeditingapp.imageeditor.BorderView;
import it.velderex.separatedphotoeditingapp.imageeditor.CustomFrameElement;
import it.velderex.separatedphotoeditingapp.imageeditor.ImageFrameView;
import it.velderex.separatedphotoeditingapp.imageeditor.ImageTextView;
import it.velderex.separatedphotoeditingapp.imageeditor.StickerView;
import it.velderex.separatedphotoeditingapp.imageeditor.customfilters.VariableInstagramFilter;
import it.velderex.separatedphotoeditingapp.utils.FileCache;
import it.velderex.separatedphotoeditingapp.utils.Utils;
import it.velderex.separatedphotoeditingapp.view.RoundedImageView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageEmbossFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The collage editor, opened the way the gallery's Next opens it, on three photos (320x240)
 * that the media store stand-in serves. The screen is 360 px wide, so the canvas is 324 px.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-mdpi")
public class EditorTest {
    /**
     * JUnit creates a fresh folder for each test and deletes it afterwards, so photos, captured
     * images and files written in one test are not seen by the next.
     */
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    /**
     * Set in setUp; the same application object answers content queries and holds the shadow
     * permission grants.
     */
    private Application app;
    /**
     * The three generated photo files, in creation order; several tests use the third one as the
     * replacement photo.
     */
    private List<File> photos;
    /**
     * Set only by openEditor, so every helper that touches the UI needs openEditor to have run
     * first.
     */
    private MainActivity activity;
    /**
     * The content URIs handed to the editor, kept so showEditor can reopen the editor on the same
     * photos after Back.
     */
    private String[] collage;
    /**
     * Looked up by fragment tag after each showEditor, so it is replaced when the editor is
     * reopened.
     */
    private PictureEditorFragment editor;
    /**
     * The editor fragment's view; every id lookup in the helpers starts from here, not from the
     * activity.
     */
    private View root;

    @Before
    public void setUp() throws Exception {
        // Storage read access is granted before any activity starts, so the gallery can list
        // photos without a permission prompt.
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Creates the photos in a Camera subfolder of the temporary root, then registers that root
        // with MediaStoreStub so the queries in openEditor can return them.
        photos = MediaStoreStub.makePhotos(new File(storage.getRoot(), "Camera"), 3);
        MediaStoreStub.install(storage.getRoot());
    }

    /** Opens the editor on the three photos, as GalleryChooserFragment's Next does, and waits for the collage. */
    private void openEditor() {
        // setup() takes the activity through create, start, resume and visible, so the gallery
        // fragment is already attached when the editor replaces it.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The gallery's folder list is laid out before the editor replaces it, as before a user's Next: a gallery
        // replaced in between gets that layout pass with its view gone.
        BackgroundWork.finish();
        // The query asks only for _ID, sorted by _ID, so the URIs come out in ascending id order
        // and collage slot i gets the i-th row.
        List<String> uris = new ArrayList<>();
        Cursor c = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, null, null, MediaStore.Images.Media._ID);
        // Each id becomes a full content URI on the external images table, the same form a picked
        // gallery item has.
        while (c.moveToNext())
            uris.add(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0)).toString());
        // The cursor is closed before the editor opens so no provider resource is held open during
        // the test.
        c.close();
        collage = uris.toArray(new String[0]);
        // Split from openEditor so a test can leave the editor and reopen it on the same collage
        // without starting a new activity.
        showEditor();
    }

    private void showEditor() {
        // The fragment transaction is only committed when the looper runs, so idle() must come
        // before the tag lookup or it returns null.
        activity.goToPictureEditorFragment(collage);
        idle();
        editor = (PictureEditorFragment) activity.getSupportFragmentManager().findFragmentByTag("PictureEditorFragment");
        root = editor.getView();
        // Waiting for three loaded frames makes the layout and bitmaps ready before any test reads
        // widths or images.
        waitForCollage(3);
    }

    /**
     * Passes only when every leaf reports a loaded, non-null image and the leaf count equals the
     * expected number; with no leaves the check fails unless frames is 0.
     */
    private void waitForCollage(int frames) {
        waitUntil(() -> {
            List<ImageFrameView> leaves = leaves();
            for (ImageFrameView leaf : leaves)
                if (!leaf.isImageLoaded() || leaf.getCurrentImage() == null)
                    return false;
            // The count is checked last so a partly built layout with fewer leaves, all loaded,
            // still keeps the wait going.
            return leaves.size() == frames;
        });
    }

    /**
     * Advances Robolectric's paused main looper by 50 ms of virtual time, running posted and
     * delayed messages due in that window.
     */
    private void idle() {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * Polls up to 200 times; each round moves the looper 50 ms and sleeps 10 ms of real time, so
     * background threads outside the looper get a chance to finish. The final assert fails the
     * test if the condition never held.
     */
    private void waitUntil(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt is rethrown unchecked so the lambda-driven loop need not declare
                // it.
                throw new RuntimeException(e);
            }
        }
        // The condition is evaluated once more here, so a condition that turns true on the last
        // round still passes.
        assertTrue(condition.getAsBoolean());
    }

    private ImageFrameView rootFrame() {
        // The root frame is taken as the first child of the pictEditor container; the helpers
        // assume that holds whenever the editor is showing.
        return (ImageFrameView) ((ViewGroup) root.findViewById(R.id.pictEditor)).getChildAt(0);
    }

    /** The leaf frames, depth first. */
    private List<ImageFrameView> leaves() {
        // Filled by a recursive walk, so the order is the on-screen order: left to right in rows,
        // top to bottom in columns.
        List<ImageFrameView> leaves = new ArrayList<>();
        collect(rootFrame(), leaves);
        return leaves;
    }

    private void collect(ImageFrameView frame, List<ImageFrameView> leaves) {
        // A frame's first child tells its kind: a RoundedImageView means a leaf holding a photo, a
        // LinearLayout means a split holding child frames.
        View first = frame.getChildAt(0);
        if (first instanceof RoundedImageView) {
            // Any other first child adds nothing and stops the walk at that frame.
            leaves.add(frame);
        } else if (first instanceof LinearLayout) {
            // The split's children alternate frames and BorderViews; the instanceof test skips the
            // borders, which is why template 1 has five children but three leaves.
            LinearLayout split = (LinearLayout) first;
            for (int i = 0; i < split.getChildCount(); i++)
                if (split.getChildAt(i) instanceof ImageFrameView)
                    collect((ImageFrameView) split.getChildAt(i), leaves);
        }
    }

    /**
     * Returns the first active leaf in depth-first order, or null if none is active.
     */
    private ImageFrameView activeLeaf() {
        for (ImageFrameView leaf : leaves())
            if (leaf.isActive())
                return leaf;
        return null;
    }

    private void click(int id) {
        // performClick runs the view's click listener directly, bypassing touch dispatch, and idle
        // lets any posted work from it run.
        root.findViewById(id).performClick();
        idle();
    }

    private View item(RecyclerView list, int position) {
        // The recycler only has holders for laid-out positions, so it scrolls there and idles
        // before asking for the holder, which would otherwise be null for off-screen items.
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The view with this id that is on screen; the menus reuse ids. */
    private <T extends View> T shown(int id) {
        // The tree is searched from root on every call, since menus are rebuilt and the same id
        // can exist in several panels at once.
        List<View> found = new ArrayList<>();
        find(root, id, found);
        // The first match that isShown() wins, that is, one whose ancestors are all visible;
        // hidden panels with the same id are passed over.
        for (View view : found)
            if (view.isShown())
                return (T) view;
        // Thrown instead of returning null so a test that opens the wrong menu fails at the
        // lookup.
        throw new AssertionError("none shown");
    }

    private void find(View view, int id, List<View> found) {
        // A view is matched before its children are searched, so a parent carrying the id comes
        // before any nested match.
        if (view.getId() == id)
            found.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                find(((ViewGroup) view).getChildAt(i), id, found);
    }

    private RecyclerView menuList() {
        // The strip of items for the current tab: layouts, filters, colours or fonts, depending on
        // what is open.
        return shown(R.id.menu_recyclerview);
    }

    private SeekBar seekbar(int id) {
        return shown(id);
    }

    private void touch(View view, int action, float rawX, float rawY) {
        // Down time and event time are both now, so each call starts and ends a one-event gesture
        // in time terms.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, rawX, rawY, 0);
        // The event goes straight to this view, so its x and y are taken in the view's own
        // coordinates, with no parent offset applied.
        view.dispatchTouchEvent(event);
        // MotionEvent objects are pooled; recycling returns this one after the view is done with
        // it.
        event.recycle();
        idle();
    }

    private void next() {
        // Next is the toolbar action that leaves layout editing for the per-frame tools.
        click(R.id.action_next);
        // The longer 500 ms advance lets the transition to the tool menus finish before the test
        // taps anything in them.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private ViewGroup pictEditorLayout() {
        // The square (or 16:9) canvas that holds the collage and any text and sticker views added
        // on top of it.
        return root.findViewById(R.id.pictEditorLayout);
    }

    private <T extends View> List<T> childrenOf(ViewGroup parent, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Only direct children are checked, not deeper descendants, so text boxes and stickers
        // must sit directly on the canvas to be found.
        for (int i = 0; i < parent.getChildCount(); i++)
            if (type.isInstance(parent.getChildAt(i)))
                found.add(type.cast(parent.getChildAt(i)));
        return found;
    }

    private ShadowActivity shadowActivity() {
        return shadowOf(activity);
    }

    /** Answers the editor's system permission request the way the system delivers it. */
    private void answerPermissionRequest(int result) {
        // Reads the names from the activity's last requestPermissions call; this throws if the
        // editor asked for nothing.
        String[] asked = shadowActivity().getLastRequestedPermission().requestedPermissions;
        int[] results = new int[asked.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = result;
            // Granting in the shadow package manager as well keeps later permission checks
            // consistent with the answer just delivered; a denial grants nothing.
            if (result == PackageManager.PERMISSION_GRANTED)
                shadowOf(app).grantPermissions(asked[i]);
        }
        // Robolectric records requestPermissions as a started activity for result, so the result
        // is sent back through receiveResult with the two extras the platform's permission screen
        // returns.
        ShadowActivity.IntentForResult request = shadowActivity().getNextStartedActivityForResult();
        shadowActivity().receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        idle();
    }

    /** Edit > Change > the picker's gallery or camera button. */
    private void changeImageVia(int pickerButton) {
        click(R.id.btnEditChangeImg);
        // The picker is found by its tag as the editor shows it; the tag string must match
        // exactly, spelling included.
        Fragment picker = activity.getSupportFragmentManager().findFragmentByTag("selectPicutreChooser");
        picker.getView().findViewById(pickerButton).performClick();
        idle();
    }

    /** Taps Allow in the editor's own explanation dialog. */
    private void allowInExplanationDialog() {
        // The explanation is a support-library AlertDialog, so it is cast to that class, not to
        // the framework one used by the denial dialog.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The positive button is the one that goes on to the system permission request.
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void opensWithFirstThreePhotoTemplate() {
        // Widths with no border: 324 x 0.33 = 106.92, taken as 107, and 324 x 0.34 = 110.16, taken
        // as 110; 107 + 110 + 107 = 324, so the borders take no width.
        openEditor();
        // "H-100{F-33(120,2,120,2),F-34(120,2,120,2),F-33(120,2,120,2)}": a row of three frames with
        // borders between them; the paddings are in units of a 360 wide editor, times 0.9, and 2 is dropped.
        LinearLayout row = (LinearLayout) rootFrame().getChildAt(0);
        // Five children are frame, border, frame, border, frame.
        assertEquals(LinearLayout.HORIZONTAL, row.getOrientation());
        assertEquals(5, row.getChildCount());
        assertTrue(row.getChildAt(1) instanceof BorderView);
        List<ImageFrameView> leaves = leaves();
        assertEquals(107, leaves.get(0).getWidth());
        assertEquals(110, leaves.get(1).getWidth());
        for (ImageFrameView leaf : leaves) {
            // The vertical padding 120 x 0.9 = 108 on a 324 canvas; the horizontal value 2 becomes
            // 0.
            assertEquals(108, leaf.getPaddingTop());
            assertEquals(108, leaf.getPaddingBottom());
            assertEquals(0, leaf.getPaddingLeft());
        }
        // 360 px screen x 0.9 = 324, and the default aspect ratio is square.
        assertEquals(324, pictEditorLayout().getWidth());
        assertEquals(324, pictEditorLayout().getHeight());
        // The first leaf starts active, so the Edit tools act on it without a tap.
        assertSame(leaves.get(0), activeLeaf());
    }

    @Test
    public void layoutStripPicksAnotherLayout() {
        openEditor();
        RecyclerView strip = menuList();
        // The strip fills asynchronously; 15 is the number of templates offered for three photos.
        waitUntil(() -> strip.getAdapter().getItemCount() == 15);
        // Template 8 of three photos: "H-100{F-50,V-50{F-50,F-50}}".
        ViewGroup preview = (ViewGroup) item(strip, 8);
        ((ViewGroup) preview.getChildAt(0)).getChildAt(0).performClick();
        // Choosing a layout rebuilds every frame and reloads the photos, so the collage wait is
        // needed before reading sizes.
        waitForCollage(3);
        LinearLayout row = (LinearLayout) rootFrame().getChildAt(0);
        // Frame, border, then the frame that holds the vertical split.
        assertEquals(3, row.getChildCount());
        LinearLayout column = (LinearLayout) ((ImageFrameView) row.getChildAt(2)).getChildAt(0);
        assertEquals(LinearLayout.VERTICAL, column.getOrientation());
        // 324 x 0.5 = 162 for the left frame's width; in the column the upper frame's height is
        // 324 x 0.5 = 162.
        assertEquals(162, leaves().get(0).getWidth());
        assertEquals(162, leaves().get(1).getHeight());
        // The chosen preview gets a background as its highlight and the first one loses it.
        assertNotNull(item(strip, 8).getBackground());
        assertNull(item(strip, 0).getBackground());
        // Leaving and opening the editor again starts on the first layout, highlighted.
        activity.onBackPressed();
        idle();
        showEditor();
        RecyclerView newStrip = menuList();
        waitUntil(() -> newStrip.getAdapter().getItemCount() == 15);
        assertNotNull(item(newStrip, 0).getBackground());
        assertNull(item(newStrip, 8).getBackground());
    }

    @Test
    public void aspectRatio169ReshapesCollageAndFrameMinimum() {
        openEditor();
        click(R.id.btnAspectRatio169);
        // The 500 ms advance lets the canvas resize and the frames relayout before sizes are read.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        // 324 x 0.5625, and the vertical paddings scaled the same way.
        assertEquals(324, pictEditorLayout().getWidth());
        // 324 x 0.5625 = 182.25, taken as 182.
        assertEquals(182, pictEditorLayout().getHeight());
        for (ImageFrameView leaf : leaves()) {
            assertEquals(182, leaf.getHeight());
            // 108 x 0.5625 = 60.75, taken as 60.
            assertEquals(60, leaf.getPaddingTop());
        }
        assertEquals(Color.WHITE, ((TextView) root.findViewById(R.id.btnAspectRatio169)).getCurrentTextColor());
        // The chosen ratio button is fully white while the other carries the 0x80FFFFFF text
        // colour.
        assertEquals(0x80FFFFFF, ((TextView) root.findViewById(R.id.btnAspectRatio11)).getCurrentTextColor());
        // The smaller canvas has a smaller minimum frame: 36 dp at 16:9.
        View border = ((LinearLayout) rootFrame().getChildAt(0)).getChildAt(1);
        // A drag of -100 px asks for far less than the minimum, so the first frame settles at the
        // 16:9 minimum, 36, where the square canvas gives 60.
        touch(border, MotionEvent.ACTION_DOWN, 110, 300);
        touch(border, MotionEvent.ACTION_MOVE, 10, 300);
        touch(border, MotionEvent.ACTION_UP, 10, 300);
        assertEquals(36, leaves().get(0).getLayoutParams().width);
    }

    @Test
    public void newLayoutKeepsTheTapBandOfBorderAndAspectRatio() {
        openEditor();
        click(R.id.btnAspectRatio169);
        click(R.id.menuBorder);
        // Progress 40 is a 10 dp border, by the same divide-by-4 the border test checks.
        seekbar(R.id.border_width_seekbar).setProgress(40);
        click(R.id.menuLayout);
        RecyclerView strip = menuList();
        waitUntil(() -> strip.getAdapter().getItemCount() == 15);
        ViewGroup preview = (ViewGroup) item(strip, 8);
        ((ViewGroup) preview.getChildAt(0)).getChildAt(0).performClick();
        waitForCollage(3);
        // The new layout must keep both the 16:9 ratio and the border width set before it was
        // chosen.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        // A 10 dp border leaves a band of 16 x 40 / 50 = 12 px, 12 x 9 / 16 = 6.75 px high at 16:9,
        // so a tap 8 px below the frame's top edge selects it.
        ImageFrameView frame = leaves().get(1);
        // The tap is 8 px below the frame's top, just outside the band, so it reaches the frame
        // and selects it.
        touch(frame, MotionEvent.ACTION_DOWN, frame.getWidth() / 2f, 8);
        touch(frame, MotionEvent.ACTION_UP, frame.getWidth() / 2f, 8);
        assertSame(frame, activeLeaf());
    }

    @Test
    public void borderWidthCornersAndColourShow() {
        openEditor();
        // The Colour tab gives a collage without a border the width its seekbar shows, 12 / 4 = 3 dp.
        click(R.id.menuColor);
        View pictEditor = root.findViewById(R.id.pictEditor);
        // The Colour tab alone gives the canvas a border, with no Border tab visit needed.
        assertEquals(3, pictEditor.getPaddingLeft());
        click(R.id.menuBorder);
        // The seekbar shows the 3 dp border as 12, so the tab and the padding agree.
        assertEquals(12, seekbar(R.id.border_width_seekbar).getProgress());
        seekbar(R.id.border_width_seekbar).setProgress(40);
        ((CheckBox) root.findViewById(R.id.chkResizeAllCorner)).setChecked(true);
        seekbar(R.id.border_corner_radius_seekbar).setProgress(60);
        idle();
        // 40 / 4 = 10 dp round the collage and between the frames.
        assertEquals(10, pictEditor.getPaddingLeft());
        // The border between frames is as wide as the outer padding.
        assertEquals(10, ((LinearLayout) rootFrame().getChildAt(0)).getChildAt(1).getWidth());
        for (ImageFrameView leaf : leaves())
            assertTrue(((RoundedImageView) leaf.getImageView()).getRadius() > 0);

        click(R.id.menuColor);
        // Position 3 of the colour strip sets the canvas background; the padding set by the border
        // stays at 10.
        item(menuList(), 3).performClick();
        idle();
        assertEquals(0xFF008000, ((ColorDrawable) pictEditor.getBackground()).getColor());
        assertEquals(10, pictEditor.getPaddingLeft());
    }

    @Test
    public void borderDragResizesNeighboursDownToTheMinimum() {
        openEditor();
        View border = ((LinearLayout) rootFrame().getChildAt(0)).getChildAt(1);
        // The first move is +20 px: the first frame grows 107 + 20 = 127 and the second shrinks
        // 110 - 20 = 90.
        touch(border, MotionEvent.ACTION_DOWN, 110, 300);
        touch(border, MotionEvent.ACTION_MOVE, 130, 300);
        assertEquals(127, leaves().get(0).getWidth());
        assertEquals(90, leaves().get(1).getWidth());
        // The leaf's second child is shown while it is above its minimum.
        assertTrue(((ViewGroup) leaves().get(0)).getChildAt(1).getVisibility() != View.GONE);
        // Far to the left: the first frame stops at 60 dp and the second takes the rest.
        touch(border, MotionEvent.ACTION_MOVE, -200, 300);
        touch(border, MotionEvent.ACTION_UP, -200, 300);
        // The release posts work, so the looper runs 200 ms before the final sizes and that
        // child's visibility are read.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(60, leaves().get(0).getWidth());
        assertEquals(157, leaves().get(1).getWidth());
        assertEquals(View.GONE, ((ViewGroup) leaves().get(0)).getChildAt(1).getVisibility());
    }

    @Test
    public void frameRotatesFlipsAndSwapsByDragAndDrop() {
        openEditor();
        // Next moves to the tools with the first leaf still active, so the Edit buttons act on it.
        next();
        ImageFrameView first = activeLeaf();
        // The 320x240 photo starts wider than high; one rotate makes it higher than wide.
        assertTrue(first.getCurrentImage().getWidth() > first.getCurrentImage().getHeight());
        click(R.id.btnEditRotate);
        assertTrue(first.getCurrentImage().getWidth() < first.getCurrentImage().getHeight());

        click(R.id.btnEditFlipHori);
        click(R.id.btnEditFlipVert);
        // Both flips show up as negative scales in the image matrix, one per axis.
        float[] m = new float[9];
        first.getImageView().getImageMatrix().getValues(m);
        assertTrue(m[Matrix.MSCALE_X] < 0);
        assertTrue(m[Matrix.MSCALE_Y] < 0);

        // A long press starts the drag of the photo; dropping it on the last frame swaps the two.
        List<ImageFrameView> before = leaves();
        // The press is held for 1100 ms of looper time, well past the long-press timeout, so the
        // long press fires and starts the drag.
        touch(first.getImageView(), MotionEvent.ACTION_DOWN, 50, 150);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1100));
        // Robolectric does not carry a drag on from a long press, so the started and drop events
        // are sent by hand with the dragged image view as local state.
        rootFrame().dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED)
                .setLocalState(first.getImageView()).build());
        rootFrame().dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP)
                .setX(270).setY(160).setLocalState(first.getImageView()).build());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        List<ImageFrameView> after = leaves();
        // The first and third leaves change places and the middle one stays put.
        assertSame(before.get(2), after.get(0));
        assertSame(before.get(1), after.get(1));
        assertSame(before.get(0), after.get(2));
        // The moved frame keeps its active state and its 108 px padding after the swap.
        assertTrue(first.isActive());
        assertEquals(108, first.getPaddingTop());
    }

    @Test
    public void filterStrengthAdjustAndZoomRerenderTheFrame() {
        openEditor();
        next();
        ImageFrameView frame = activeLeaf();
        Bitmap shown = frame.getCurrentImage();
        click(R.id.btnEditFilter);
        item(menuList(), 1).performClick();
        idle();
        // ShadowGPUImage records the last filter set on the frame's GPUImage, read here through
        // the private field.
        GPUImageFilter applied = ((ShadowGPUImage) Shadow.extract(gpuImageOf(frame))).getFilter();
        List<GPUImageFilter> group = ((GPUImageFilterGroup) applied).getFilters();
        // The chosen filter is last in the group, with the frame's earlier filters before it.
        assertTrue(group.get(group.size() - 1) instanceof VariableInstagramFilter);
        // Applying a filter produces a new bitmap, so the frame no longer holds the one captured
        // before.
        assertNotSame(shown, frame.getCurrentImage());
        // Tapping the chosen filter again opens its strength.
        item(menuList(), 1).performClick();
        idle();
        assertEquals(View.VISIBLE, root.findViewById(R.id.filter_param_seekbars_layout).getVisibility());
        // The first Done closes the strength panel and the second closes the filter list.
        click(R.id.menuDone);
        click(R.id.menuDone);

        click(R.id.btnEditBrightness);
        // The test pins the mappings: brightness progress 80 gives 0.4 and contrast progress 50
        // gives 1.5.
        seekbar(R.id.param_one_seekbar).setProgress(80);
        seekbar(R.id.param_two_seekbar).setProgress(50);
        assertEquals(0.4f, frame.getBrightness(), 1e-6);
        assertEquals(1.5f, frame.getContrast(), 1e-6);
        click(R.id.menuDone);

        float[] m = new float[9];
        frame.getImageView().getImageMatrix().getValues(m);
        // The scale is read before zoom so the new scale can be checked as a multiple of it.
        float scale = m[Matrix.MSCALE_X];
        click(R.id.btnEditZoom);
        // Zoom progress 50 multiplies the image scale by 1.5, and getZoom returns the raw
        // progress.
        seekbar(R.id.param_one_seekbar).setProgress(50);
        frame.getImageView().getImageMatrix().getValues(m);
        assertEquals(50, frame.getZoom());
        assertEquals(scale * 1.5f, m[Matrix.MSCALE_X], 1e-3);
    }

    @Test
    public void eachFrameKeepsItsOwnFilterAndCancelRestoresIt() {
        openEditor();
        next();
        List<ImageFrameView> frames = leaves();
        // Contrast 1.5 on the first frame, then Emboss and its strength: the contrast stays.
        click(R.id.btnEditBrightness);
        // Contrast is set before any filter is chosen, so it must survive the later filter choice.
        seekbar(R.id.param_two_seekbar).setProgress(50);
        click(R.id.menuDone);
        click(R.id.btnEditFilter);
        // Position 19 is Emboss; the first tap applies it and the second opens its strength.
        item(menuList(), 19).performClick();
        idle();
        item(menuList(), 19).performClick();
        idle();
        // The strength change rebuilds the group, which must still carry the contrast.
        seekbar(R.id.param_one_seekbar).setProgress(20);
        idle();
        click(R.id.menuDone);
        click(R.id.menuDone);
        List<GPUImageFilter> first = filtersOf(frames.get(0));
        // Index 1 of the group holds the contrast filter; its private field is read because it has
        // no public getter.
        assertEquals(1.5f, (float) fieldOf(first.get(1), GPUImageContrastFilter.class, "mContrast"), 1e-6);
        assertTrue(first.get(first.size() - 1) instanceof GPUImageEmbossFilter);

        // The same filter chosen for the second frame is applied there too.
        ImageFrameView second = frames.get(1);
        // A tap at the centre of the second frame moves the active state to it.
        touch(second, MotionEvent.ACTION_DOWN, second.getWidth() / 2f, second.getHeight() / 2f);
        touch(second, MotionEvent.ACTION_UP, second.getWidth() / 2f, second.getHeight() / 2f);
        assertSame(second, activeLeaf());
        click(R.id.btnEditFilter);
        // The new frame has no filter yet, so position 0 carries the highlight colour 0xFF2196F3.
        assertEquals(0xFF2196F3, ((ColorDrawable) item(menuList(), 0).getBackground()).getColor());
        item(menuList(), 19).performClick();
        idle();
        click(R.id.menuDone);
        assertTrue(lastFilterOf(second) instanceof GPUImageEmbossFilter);

        // Cancel puts back the filter the frame had when the list opened, and Save records that one.
        click(R.id.btnEditFilter);
        // Position 2 is applied for preview only; Cancel below puts back the filter from when the
        // list opened.
        item(menuList(), 2).performClick();
        idle();
        click(R.id.menuCancel);
        assertTrue(lastFilterOf(second) instanceof GPUImageEmbossFilter);
        // The frame's filter position is back to 19 as well as its filter, so the two cannot
        // disagree.
        assertEquals(19, second.getFilterPosition());
        click(R.id.action_save);
        // Save writes the active frame's filter name into the editor's arguments.
        assertEquals("EMBOSS", editor.getArguments().getString("filter"));
    }

    private List<GPUImageFilter> filtersOf(ImageFrameView frame) {
        // Throws ClassCastException if the frame's filter is not a group; the filter tests expect
        // one after a frame is loaded.
        return ((GPUImageFilterGroup) ((ShadowGPUImage) Shadow.extract(gpuImageOf(frame))).getFilter()).getFilters();
    }

    private GPUImageFilter lastFilterOf(ImageFrameView frame) {
        // The last filter is the one the user chose, placed after the frame's own adjustments.
        List<GPUImageFilter> filters = filtersOf(frame);
        return filters.get(filters.size() - 1);
    }

    private Object fieldOf(Object owner, Class<?> type, String name) {
        try {
            // getDeclaredField looks only in the given class, so the caller passes the class that
            // declares the field, not a subclass.
            java.lang.reflect.Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            // Reflection failures become an AssertionError so the test fails with the cause.
            throw new AssertionError(e);
        }
    }

    private Object gpuImageOf(ImageFrameView frame) {
        try {
            // The GPUImage is private to ImageFrameView and is reached by reflection so its shadow
            // can be read.
            java.lang.reflect.Field field = ImageFrameView.class.getDeclaredField("mGPUImage");
            field.setAccessible(true);
            return field.get(frame);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the editor and adds a text box from the Text menu; returns it. */
    private ImageTextView addText() {
        openEditor();
        next();
        // The Text tab and Add put a new text box on the canvas and make it active.
        click(R.id.menuText);
        click(R.id.btnTextAdd);
        // The first text child of the canvas is the one just added, since this helper only ever
        // adds one.
        ImageTextView text = childrenOf(pictEditorLayout(), ImageTextView.class).get(0);
        return text;
    }

    @Test
    public void textIsAddedEditedMovedAndErased() {
        ImageTextView text = addText();
        assertTrue(text.isActive());
        // While a text box is edited, the text Done action shows in place of Save; pressing it
        // brings Save back.
        assertEquals(View.VISIBLE, root.findViewById(R.id.action_text_done).getVisibility());
        EditText field = text.findViewById(R.id.imgText);
        field.setText("Hello");
        click(R.id.action_text_done);
        assertEquals(View.VISIBLE, root.findViewById(R.id.action_save).getVisibility());

        click(R.id.btnTextFont);
        // Font position 2 is Serif; the colour at position 9 below is checked by its ARGB value.
        item(menuList(), 2).performClick();
        click(R.id.menuDone);
        assertSame(Typeface.SERIF, text.getTypeface());
        click(R.id.btnTextSize);
        seekbar(R.id.param_one_seekbar).setProgress(20);
        click(R.id.menuDone);
        // Size progress 20 gives a text size of 32.
        assertEquals(32f, field.getTextSize(), 0.01);
        click(R.id.btnTextColor);
        item(menuList(), 9).performClick();
        click(R.id.menuDone);
        assertEquals(0xFFDC143C, field.getCurrentTextColor());

        float x = text.getX();
        float y = text.getY();
        // The field is dragged by (30, 20): the box moves by the same amounts on each axis.
        touch(field, MotionEvent.ACTION_DOWN, 100, 100);
        touch(field, MotionEvent.ACTION_MOVE, 130, 120);
        assertEquals(x + 30, text.getX(), 0.01);
        assertEquals(y + 20, text.getY(), 0.01);
        View handle = text.findViewById(R.id.imgDrag);
        // The handle is pressed at the box's right edge and moved 100 px down, which must turn the
        // box.
        touch(handle, MotionEvent.ACTION_DOWN, text.getX() + text.getWidth(), 300);
        touch(handle, MotionEvent.ACTION_MOVE, text.getX() + text.getWidth(), 400);
        assertTrue(text.getRotation() != 0);

        click(R.id.btnTextErase);
        // Erase removes the box from the canvas.
        assertTrue(childrenOf(pictEditorLayout(), ImageTextView.class).isEmpty());
    }

    @Test
    public void stickerFromPickerIsFlippedCopiedMovedAndDeleted() {
        openEditor();
        next();
        click(R.id.menuSticker);
        click(R.id.btnAddSticker);
        // Add sticker starts StickerActivity for a result; the test answers with a bitmap and id
        // instead of running it.
        ShadowActivity.IntentForResult started = shadowActivity().getNextStartedActivityForResult();
        assertEquals(StickerActivity.class.getName(), started.intent.getComponent().getClassName());
        // A wide sticker, red on the left and blue on the right.
        Bitmap sticker = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        // Red in the left half and blue in the right, so a horizontal flip can be seen at a single
        // pixel.
        for (int x = 0; x < 200; x++)
            for (int y = 0; y < 100; y++)
                sticker.setPixel(x, y, x < 100 ? Color.RED : Color.BLUE);
        shadowActivity().receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("bitmap", sticker).putExtra("_id", 7));
        idle();
        StickerView view = childrenOf(pictEditorLayout(), StickerView.class).get(0);
        // 220 dp wide, and as high as the bitmap's aspect ratio gives.
        assertEquals(220, view.getLayoutParams().width);
        // 220 wide, so 220 x 100 / 200 = 110 high.
        assertEquals(110, view.getLayoutParams().height);
        assertTrue(view.isActive());

        click(R.id.btnFlipSticker);
        // Pixel (10, 50) was red; after the flip the right half's blue is on the left.
        assertEquals(Color.BLUE, view.getStickerBitmap().getPixel(10, 50));
        click(R.id.btnCopySticker);
        // Copy adds a second sticker as another canvas child, after the first.
        assertEquals(2, childrenOf(pictEditorLayout(), StickerView.class).size());
        StickerView copy = childrenOf(pictEditorLayout(), StickerView.class).get(1);
        float x = copy.getX();
        touch(copy.findViewById(R.id.imgSticker), MotionEvent.ACTION_DOWN, 100, 100);
        // Moving the finger 40 px left moves the copy 40 px left.
        touch(copy.findViewById(R.id.imgSticker), MotionEvent.ACTION_MOVE, 60, 100);
        assertEquals(x - 40, copy.getX(), 0.01);
        // Delete removes only the active sticker, leaving one.
        click(R.id.btnDelSticker);
        assertEquals(1, childrenOf(pictEditorLayout(), StickerView.class).size());
    }

    @Test
    public void borderHeldStillPastTheMinimumStaysThere() {
        openEditor();
        View border = ((LinearLayout) rootFrame().getChildAt(0)).getChildAt(1);
        touch(border, MotionEvent.ACTION_DOWN, 110, 300);
        // The same far move twice: the second one must not undo the clamp, so the frame stays at
        // 60.
        touch(border, MotionEvent.ACTION_MOVE, -200, 300);
        touch(border, MotionEvent.ACTION_MOVE, -200, 300);
        assertEquals(60, leaves().get(0).getWidth());
        touch(border, MotionEvent.ACTION_UP, -200, 300);
        // The same for the border between the stacked frames of "H-100{F-50,V-50{F-50,F-50}}".
        RecyclerView strip = menuList();
        waitUntil(() -> strip.getAdapter().getItemCount() == 15);
        ((ViewGroup) ((ViewGroup) item(strip, 8)).getChildAt(0)).getChildAt(0).performClick();
        waitForCollage(3);
        ImageFrameView column = (ImageFrameView) ((LinearLayout) rootFrame().getChildAt(0)).getChildAt(2);
        border = ((LinearLayout) column.getChildAt(0)).getChildAt(1);
        touch(border, MotionEvent.ACTION_DOWN, 200, 300);
        // The column border is moved up to y 0 twice; the upper frame must stay at its 60 minimum
        // the same way.
        touch(border, MotionEvent.ACTION_MOVE, 200, 0);
        touch(border, MotionEvent.ACTION_MOVE, 200, 0);
        assertEquals(60, leaves().get(1).getHeight());
        touch(border, MotionEvent.ACTION_UP, 200, 0);
    }

    @Test
    public void textHandleDraggedAgainGoesOnFromTheRotation() {
        ImageTextView text = addText();
        View handle = text.findViewById(R.id.imgDrag);
        float x = text.getX() + text.getWidth();
        touch(handle, MotionEvent.ACTION_DOWN, x, 300);
        touch(handle, MotionEvent.ACTION_MOVE, x, 400);
        touch(handle, MotionEvent.ACTION_UP, x, 400);
        float turned = text.getRotation();
        assertTrue(turned != 0);
        // A new press where the last drag ended, then a move of zero, must keep the turned angle,
        // not reset it.
        touch(handle, MotionEvent.ACTION_DOWN, x, 400);
        touch(handle, MotionEvent.ACTION_MOVE, x, 400);
        // Compared with a 0.01 tolerance, the rotation must equal the one after the first drag.
        assertEquals(turned, text.getRotation(), 0.01);
    }

    @Test
    public void pinchZoomsInAgainAfterThePhotoIsChanged() {
        // Write access is granted ahead so the gallery change starts without the explanation
        // dialog.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openEditor();
        next();
        // Fingers from 30 to 60 px apart: the largest zoom, 2.
        pinch(leaves().get(0).getImageView(), 30, 60);
        changeImageVia(R.id.btnGallery);
        BackgroundWork.finish();
        // Delivers the third photo's file path as if chosen in the single-choice gallery.
        activity.onFinishSingleGallery(photos.get(2).getAbsolutePath());
        Uri picked = Uri.fromFile(photos.get(2));
        // Waits for the frame to hold the file URI of that photo and to finish loading it.
        waitUntil(() -> picked.equals(leaves().get(0).getImageUri()) && leaves().get(0).isImageLoaded());
        // The new photo starts at zoom 1, so a pinch to 1.5 is taken.
        ImageView image = leaves().get(0).getImageView();
        float[] m = new float[9];
        image.getImageMatrix().getValues(m);
        float scale = m[Matrix.MSCALE_X];
        // 45 / 30 = 1.5, so the scale must grow by 1.5 from the fresh photo's starting scale.
        pinch(image, 30, 45);
        image.getImageMatrix().getValues(m);
        assertEquals(scale * 1.5f, m[Matrix.MSCALE_X], 1e-3);
    }

    /** Two fingers on the image's middle row, spread from one distance apart to another. */
    private void pinch(View image, float from, float to) {
        // Both fingers share one y, so the spread is purely horizontal.
        float y = image.getHeight() / 2f;
        touch(image, MotionEvent.ACTION_DOWN, 40, y);
        // The pointer index 1 is shifted into the action so the view sees the second finger go
        // down and up.
        fingers(image, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 40 + from, y);
        fingers(image, MotionEvent.ACTION_MOVE, 40 + to, y);
        fingers(image, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 40 + to, y);
        touch(image, MotionEvent.ACTION_UP, 40, y);
    }

    /** An event of two fingers, the first at (40, y). */
    private void fingers(View view, int action, float x1, float y) {
        // The second pointer gets id 1; the first keeps the default id 0.
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[0].x = 40;
        at[0].y = y;
        at[1].x = x1;
        at[1].y = y;
        long now = SystemClock.uptimeMillis();
        // Two pointers, no meta or button state, x and y precision 1, default device, no edge
        // flags, source or flags.
        MotionEvent event = MotionEvent.obtain(now, now, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        idle();
    }

    @Test
    public void frameFromShopIsLaidOverTheCollage() throws Exception {
        openEditor();
        next();
        click(R.id.menuFrame);
        ShadowActivity.IntentForResult started = shadowActivity().getNextStartedActivityForResult();
        assertEquals(PicEditorFramesActivity.class.getName(), started.intent.getComponent().getClassName());
        // The shop has downloaded the frame's file into FileCache under its URL.
        String url = "http://localhost/images/frame/101.png";
        Bitmap overlay = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        overlay.eraseColor(Color.RED);
        // The stream is closed by the try block before the result is delivered, so the editor
        // reads a complete file.
        try (FileOutputStream out = new FileOutputStream(new FileCache(activity).getFile(url))) {
            overlay.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ContentValues frame = new ContentValues();
        frame.put("file", url);
        shadowActivity().receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("frame", frame));
        idle();
        ImageView shown = root.findViewById(R.id.myframe);
        assertEquals(View.VISIBLE, shown.getVisibility());
        // The overlay's centre pixel is red, as written.
        assertEquals(Color.RED, ((BitmapDrawable) shown.getDrawable()).getBitmap().getPixel(20, 20));
    }

    @Test
    public void saveWritesCollageJpegAndOpensSharing() {
        openEditor();
        next();
        click(R.id.action_save);
        Fragment sharing = activity.getSupportFragmentManager().findFragmentByTag("PictureSharingFragment");
        assertTrue(sharing instanceof PictureSharingFragment);
        String path = sharing.getArguments().getString("file_path");
        // The default square collage on a 360 px mdpi screen saves at the canvas size, 324 x 324.
        assertSavedJpeg(path, 324, 324);
        // The collage itself: the first photo in the middle of the first frame, the white ground above it.
        Bitmap saved = BitmapFactory.decodeFile(path);
        // (160, 120) is the middle of the 320x240 photo, and (53, 162) is the middle of the first
        // frame: about 107 / 2 and 324 / 2.
        int photo = BitmapFactory.decodeFile(photos.get(0).getAbsolutePath()).getPixel(160, 120);
        int pixel = saved.getPixel(53, 162);
        // A tolerance of 8 per channel absorbs JPEG loss.
        assertEquals(Color.red(photo), Color.red(pixel), 8);
        assertEquals(Color.green(photo), Color.green(pixel), 8);
        assertEquals(Color.blue(photo), Color.blue(pixel), 8);
        // (53, 40) lies in the 108 px top padding. OR with 0x0F0F0F sets the low four bits of each
        // channel, so any channel from 0xF0 up counts as white; 0xF8 becomes 0xFF.
        assertEquals(Color.WHITE, saved.getPixel(53, 40) | 0x0F0F0F);
    }

    @Test
    public void galleryPhotoReplacesFrameAfterStoragePermission() {
        openEditor();
        next();
        click(R.id.btnEditFilter);
        // Filter position 1 is applied to the frame before its photo is replaced.
        item(menuList(), 1).performClick();
        idle();
        click(R.id.menuDone);
        changeImageVia(R.id.btnGallery);
        // Storage is asked for after the editor's own explanation.
        allowInExplanationDialog();
        answerPermissionRequest(PackageManager.PERMISSION_GRANTED);
        // After the grant the gallery is on top, replacing the editor for now.
        Fragment top = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(top instanceof GalleryChooserFragment);
        // The single-choice gallery hands back the picked photo's path.
        BackgroundWork.finish();
        activity.onFinishSingleGallery(photos.get(2).getAbsolutePath());
        Uri picked = Uri.fromFile(photos.get(2));
        waitUntil(() -> picked.equals(leaves().get(0).getImageUri()) && leaves().get(0).isImageLoaded());
        // Once the photo is picked, the editor is back on top as the same fragment instance.
        assertSame(editor, activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
        // The new photo starts without the old one's filter, and the filter list shows none, so
        // that filter can be chosen again.
        ImageFrameView frame = leaves().get(0);
        // The new photo keeps only the group's contrast filter, not the filter chosen before.
        assertTrue(lastFilterOf(frame) instanceof GPUImageContrastFilter);
        click(R.id.btnEditFilter);
        assertEquals(0xFF2196F3, ((ColorDrawable) item(menuList(), 0).getBackground()).getColor());
        // The filter at position 1 can be chosen again and applies, since the list no longer marks
        // it as the current one.
        item(menuList(), 1).performClick();
        idle();
        assertTrue(lastFilterOf(frame) instanceof VariableInstagramFilter);
    }

    @Test
    public void cameraPhotoReplacesFrameAndIsDeletedOnExit() throws Exception {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        // Registers an app for ACTION_IMAGE_CAPTURE so the editor finds a camera to start.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        openEditor();
        next();
        changeImageVia(R.id.btnCapture);
        // Storage and camera, one at a time, each after its explanation.
        for (int i = 0; i < 2; i++) {
            allowInExplanationDialog();
            answerPermissionRequest(PackageManager.PERMISSION_GRANTED);
        }
        // The capture intent is started only after both grants.
        ShadowActivity.IntentForResult capture = shadowActivity().getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The editor creates the output file in the picture folder before starting the camera;
        // exactly one JPEG_ file must be there.
        File[] taken = Utils.getPictureDir(app).listFiles((dir, name) -> name.startsWith("JPEG_"));
        assertEquals(1, taken.length);
        // The camera app is played by copying a real photo over that file before returning
        // RESULT_OK.
        Files.copy(photos.get(2).toPath(), taken[0].toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        shadowActivity().receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
        waitUntil(() -> output.equals(leaves().get(0).getImageUri()) && leaves().get(0).isImageLoaded());
        // The captured file is removed by the activity's cleanup, as on exit.
        activity.deleteAllCapturedPhotos();
        assertFalse(taken[0].exists());
    }

    @Test
    public void permanentDenialOffersThisAppsSettings() {
        openEditor();
        next();
        changeImageVia(R.id.btnGallery);
        allowInExplanationDialog();
        // A denial here opens the app's own dialog that offers the settings screen.
        answerPermissionRequest(PackageManager.PERMISSION_DENIED);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Storage permission is denied. Enable it in the app settings to use this feature.",
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowActivity().getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent points at this app's package through a package: URI.
        assertEquals(Uri.parse("package:it.velderex.separatedphotoeditingapp"), settings.getData());
    }

    @Test
    public void backStepsOutOfSubmenuToolsAndEditor() {
        openEditor();
        next();
        click(R.id.btnEditFilter);
        // Each Back climbs one level: submenu, tool buttons, layout editing, then out to the
        // gallery.
        assertEquals(PictureEditorFragment.STATE_SUBMENU_VISIBLE, editor.getCurrentState());
        activity.onBackPressed();
        idle();
        assertEquals(PictureEditorFragment.STATE_POST_LAYOUT, editor.getCurrentState());
        assertTrue(root.findViewById(R.id.btnEditRotate).isShown());
        activity.onBackPressed();
        // The return to layout editing animates, so the looper runs 500 ms before the state is
        // read.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(PictureEditorFragment.STATE_ON_LAYOUT, editor.getCurrentState());
        assertEquals(View.VISIBLE, root.findViewById(R.id.action_next).getVisibility());
        activity.onBackPressed();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof GalleryChooserFragment);
    }

    @Test
    public void tappingTheOpenTabAgainHidesItsToolsAndHighlight() {
        openEditor();
        next();
        TextView edit = root.findViewById(R.id.menuEdit);
        assertEquals(Color.WHITE, edit.getCurrentTextColor());
        click(R.id.menuEdit);
        // A second tap on the open tab hides its tool container and dims its label to 0x80FFFFFF;
        // a third tap brings both back.
        assertEquals(View.GONE, root.findViewById(R.id.container2).getVisibility());
        assertEquals(0x80FFFFFF, edit.getCurrentTextColor());
        click(R.id.menuEdit);
        assertEquals(View.VISIBLE, root.findViewById(R.id.container2).getVisibility());
        assertEquals(Color.WHITE, edit.getCurrentTextColor());
    }

    @Test
    public void layoutStringGrammarNestsSplitsAndKeepsPaddings() {
        // In the grammar, V and H are vertical and horizontal splits and F is a frame, each with a
        // share after the dash; braces hold children and parentheses hold four paddings.
        List<CustomFrameElement> parsed = CustomFrameElement.fromLayoutString(0,
                "V-100{H-34{F-33(2,60,2,60),F-33,F-34},H-66{F-66,V-34{F-50,F-50}}}");
        // One top-level element comes back, holding the whole tree.
        assertEquals(1, parsed.size());
        assertEquals("V-100", parsed.get(0).getContainer());
        List<CustomFrameElement> rows = parsed.get(0).getChilds();
        assertEquals("H-34", rows.get(0).getContainer());
        // The paddings stay in the frame's container string rather than being parsed off.
        assertEquals("F-33(2,60,2,60)", rows.get(0).getChilds().get(0).getContainer());
        assertEquals(3, rows.get(0).getChilds().size());
        assertEquals("H-66", rows.get(1).getContainer());
        CustomFrameElement column = rows.get(1).getChilds().get(1);
        assertEquals("V-34", column.getContainer());
        assertEquals(2, column.getChilds().size());
        // A plain frame has no child list: getChilds returns null, not an empty list.
        assertNull(column.getChilds().get(0).getChilds());
    }

    @Test
    @Config(qualifiers = "w320dp-h640dp-mdpi")
    public void smallScreenSavesWithLongerSide360() {
        openEditor();
        click(R.id.btnAspectRatio169);
        next();
        click(R.id.action_save);
        Fragment sharing = activity.getSupportFragmentManager().findFragmentByTag("PictureSharingFragment");
        assertSavedJpeg(sharing.getArguments().getString("file_path"), 360, 202);
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp-xxhdpi")
    public void largeScreenSavesWithLongerSide1024() {
        openEditor();
        next();
        click(R.id.action_save);
        Fragment sharing = activity.getSupportFragmentManager().findFragmentByTag("PictureSharingFragment");
        assertSavedJpeg(sharing.getArguments().getString("file_path"), 1024, 1024);
    }

    private void assertSavedJpeg(String path, int width, int height) {
        File saved = new File(path);
        // The file must sit directly in the app's picture folder.
        assertEquals(Utils.getPictureDir(app), saved.getParentFile());
        // The name is IMG_, eight digits, an underscore, six digits and .jpg.
        assertTrue(saved.getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is decoded, which gives the type and size without loading pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        assertEquals("image/jpeg", options.outMimeType);
        assertEquals(width, options.outWidth);
        assertEquals(height, options.outHeight);
    }

    @Test
    public void photoThatCannotBeDecodedKeepsTheEditorOpen() throws Exception {
        openEditor();
        next();
        changeImageVia(R.id.btnGallery);
        allowInExplanationDialog();
        answerPermissionRequest(PackageManager.PERMISSION_GRANTED);
        File broken = storage.newFile("broken.jpg");
        // Plain text saved under a .jpg name cannot be decoded as an image.
        Files.write(broken.toPath(), "not a photo".getBytes());
        BackgroundWork.finish();
        activity.onFinishSingleGallery(broken.getAbsolutePath());
        // The failure shows as a toast; the wait polls for its exact text.
        waitUntil(() -> "Failed to load image".equals(ShadowToast.getTextOfLatestToast()));
        assertSame(editor, activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
        // The editor stays open and the frame is left marked not loaded.
        assertFalse(leaves().get(0).isImageLoaded());
    }

    @Test
    public void rotatedPhotoStaysTurnedAfterBorderDragAndBrightness() {
        openEditor();
        next();
        ImageFrameView first = activeLeaf();
        click(R.id.btnEditRotate);
        // Back returns to layout editing, where the borders can be dragged.
        activity.onBackPressed();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        View border = ((LinearLayout) rootFrame().getChildAt(0)).getChildAt(1);
        touch(border, MotionEvent.ACTION_DOWN, 110, 300);
        touch(border, MotionEvent.ACTION_MOVE, 130, 300);
        touch(border, MotionEvent.ACTION_UP, 130, 300);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        // Redrawing the frame after the resize must keep the rotation: the image stays higher than
        // wide.
        assertTrue(first.getCurrentImage().getWidth() < first.getCurrentImage().getHeight());
        next();
        click(R.id.btnEditBrightness);
        // A brightness rerender must keep the rotation too.
        seekbar(R.id.param_one_seekbar).setProgress(80);
        assertTrue(first.getCurrentImage().getWidth() < first.getCurrentImage().getHeight());
    }

    @Test
    public void secondCancelledFilterLeavesTheFrameUnfiltered() {
        openEditor();
        next();
        ImageFrameView frame = activeLeaf();
        click(R.id.btnEditFilter);
        item(menuList(), 1).performClick();
        idle();
        click(R.id.menuCancel);
        click(R.id.btnEditFilter);
        item(menuList(), 19).performClick();
        idle();
        // Two cancels in a row: the second must restore the state from before its own list opened,
        // which is the unfiltered one.
        click(R.id.menuCancel);
        assertTrue(lastFilterOf(frame) instanceof GPUImageContrastFilter);
        // Position 0 marks the frame as having no chosen filter, matching a group that ends in its
        // contrast filter.
        assertEquals(0, frame.getFilterPosition());
    }
}
