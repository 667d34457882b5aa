/*
 * Drives MainActivity under Robolectric from the gallery through the editor to the saving and
 * sharing screen, and opens the watermark screen from the editor. setUp grants storage
 * permissions, creates one photo through MediaStoreStub and clears FileProvider's root cache.
 * openEditor must run first: it fills the activity, gallery and editor fields that save,
 * sharingScreen and the watermark helpers use. The idle and waitUntil helpers advance the main
 * looper clock by hand, so delayed work such as the saving progress and image loading runs in test
 * time. openWatermark records the request intent that finish later hands back with the watermark
 * screen's result.
 */
package it.velderex.separatedphotoeditingapp;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.vmax.android.ads.api.VmaxAdView;

import host.MediaStoreStub;
import it.velderex.separatedphotoeditingapp.activity.MainActivity;
import it.velderex.separatedphotoeditingapp.activity.WatermarkActivity;
import it.velderex.separatedphotoeditingapp.fragment.GalleryChooserAllImagesRVFragment;
import it.velderex.separatedphotoeditingapp.fragment.GalleryChooserFragment;
import it.velderex.separatedphotoeditingapp.fragment.PictureEditorFragment;
import it.velderex.separatedphotoeditingapp.fragment.PictureSharingFragment;
import it.velderex.separatedphotoeditingapp.imageeditor.ImageFrameView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screen after Save: its progress, share targets and return to the gallery; and the
 * watermark screen opened from the editor. The run goes gallery -> Next -> editor -> Next -> Save.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(qualifiers = "w360dp-h740dp-mdpi")
public class SharingTest {
    /**
     * Every share Uri must come from the FileProvider with this authority, as
     * assertSendsSavedImage checks.
     */
    private static final String AUTHORITY = "it.velderex.separatedphotoeditingapp.provider";

    /**
     * Root of the stub media store; the one test photo is made under its Camera folder.
     */
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();
    /**
     * Used as external storage by just the one test that mounts it; in the other tests saved
     * pictures go to the cache.
     */
    @Rule
    public TemporaryFolder sdcard = new TemporaryFolder();

    private Application app;
    private MainActivity activity;
    private GalleryChooserFragment gallery;
    private PictureEditorFragment editor;
    private Intent watermarkRequest;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Exactly one photo is made, which openEditor relies on when it waits for a grid of one
        // item and selects position 0.
        MediaStoreStub.makePhotos(new File(storage.getRoot(), "Camera"), 1);
        MediaStoreStub.install(storage.getRoot());
        // FileProvider keeps the roots it read in a static cache, which would outlive this test's app folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    private void idle(long millis) {
        // Advances the paused main looper's clock by the given time and runs every task that falls
        // due within it.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void waitUntil(BooleanSupplier condition) {
        // Each round runs 50 ms of looper time and sleeps 10 ms of real time for background
        // threads, so at most 400 rounds give 20 s of looper time and about 4 s of real waiting.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            idle(50);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Checked once more after the loop, so a condition still false after all 400 rounds fails
        // the test here.
        assertTrue(condition.getAsBoolean());
    }

    private void click(View view) {
        view.performClick();
        // Lets work posted by the click handler, such as fragment transactions, run before the
        // caller inspects the screen.
        idle(50);
    }

    /** Picks the photo in the gallery and opens the editor on it with Next, up to its loaded image. */
    private void openEditor() {
        // setup() takes the activity through create, start, resume and visible, so the gallery
        // fragment is already attached to fragment_container.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        gallery = (GalleryChooserFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // grid() returns null until the child fragment has a view, and the adapter fills as the
        // photo list loads, so each part is checked before the count.
        waitUntil(() -> grid() != null && grid().getAdapter() != null && grid().getAdapter().getItemCount() == 1);
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, so the
        // grid is scrolled and laid out first.
        grid().scrollToPosition(0);
        idle(50);
        click(grid().findViewHolderForAdapterPosition(0).itemView);
        assertEquals(1, gallery.getSelectedFilePaths().size());
        click(gallery.getView().findViewById(R.id.action_next));
        editor = (PictureEditorFragment) activity.getSupportFragmentManager().findFragmentByTag("PictureEditorFragment");
        // The editor's image loads asynchronously; its Next is pressed only once some frame in the
        // editor shows a photo.
        waitUntil(() -> photoLoaded(editor.getView().findViewById(R.id.pictEditor)));
        // The editor's Next leads to the post-layout menu, which has Save and the edit tools.
        click(editor.getView().findViewById(R.id.action_next));
    }

    /** True once a frame below view shows its photo. */
    private boolean photoLoaded(View view) {
        // Both checks are needed: the frame must report itself loaded and hold a current image.
        if (view instanceof ImageFrameView && ((ImageFrameView) view).isImageLoaded()
                && ((ImageFrameView) view).getCurrentImage() != null)
            return true;
        // Otherwise the search goes depth-first through the children and stops at the first loaded
        // frame.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (photoLoaded(((ViewGroup) view).getChildAt(i)))
                    return true;
        return false;
    }

    private RecyclerView grid() {
        // The grid is in a child fragment of the gallery; it is skipped until that fragment has
        // created its view.
        for (android.support.v4.app.Fragment f : gallery.getChildFragmentManager().getFragments())
            if (f instanceof GalleryChooserAllImagesRVFragment && f.getView() != null)
                return f.getView().findViewById(R.id.recycler);
        return null;
    }

    /** Saves the collage with the editor's Save, which opens the sharing screen, and returns its view. */
    private View save() {
        // Needs openEditor first, whose last step opens the menu holding Save; afterwards the
        // sharing fragment holds fragment_container.
        click(editor.getView().findViewById(R.id.action_save));
        PictureSharingFragment sharing = (PictureSharingFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        return sharing.getView();
    }

    /** Opens the sharing screen and lets its three-second progress run out. */
    private View sharingScreen() {
        openEditor();
        View screen = save();
        // after_save_layout turns visible only once the progress has ended, which waitUntil's 20 s
        // of looper time covers.
        waitUntil(() -> screen.findViewById(R.id.after_save_layout).getVisibility() == View.VISIBLE);
        return screen;
    }

    private String savedPath() {
        // The saved file's path is read from the "file_path" argument that the sharing fragment
        // was created with.
        return activity.getSupportFragmentManager().findFragmentByTag("PictureSharingFragment")
                .getArguments().getString("file_path");
    }

    private Intent nextStarted() {
        // Each call takes the next started intent off the shadow's queue and gives null when none
        // is left, which the install test relies on.
        return shadowOf(activity).getNextStartedActivity();
    }

    private void assertSendsSavedImage(Intent send) {
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals(AUTHORITY, stream.getAuthority());
        // The content Uri's path is the provider's mapped name, not the file path, so only the
        // final file name is compared.
        assertTrue(stream.getPath().endsWith("/" + new File(savedPath()).getName()));
    }

    @Test
    public void saveShowsProgressThenMessageActionsAndBanner() {
        openEditor();
        View screen = save();
        TextView label = screen.findViewById(R.id.faux_save_label);
        assertEquals("Saving Picture…", label.getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.faux_save_layout).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.real_save_layout).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.after_save_layout).getVisibility());
        // The file already has content while the progress is still showing, so the save itself
        // does not wait for the progress.
        assertTrue(new File(savedPath()).length() > 0);

        waitUntil(() -> screen.findViewById(R.id.after_save_layout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, screen.findViewById(R.id.faux_save_layout).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.real_save_layout).getVisibility());
        CharSequence message = ((TextView) screen.findViewById(R.id.pic_save_success_textview)).getText();
        assertEquals("Saved! Your picture is in the gallery.", message.toString());
        // Exactly one StyleSpan is on the success message.
        assertEquals(1, ((Spanned) message).getSpans(0, message.length(), StyleSpan.class).length);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.billboard_adview).getVisibility());
    }

    @Test
    public void anAdReadyWhileSavingLetsTheProgressEnd() throws Exception {
        openEditor();
        View screen = save();
        // an ad asked for before Save gets ready now
        Field adView = MainActivity.class.getDeclaredField("adView");
        adView.setAccessible(true);
        ((VmaxAdView) adView.get(activity)).cacheAd();
        waitUntil(() -> screen.findViewById(R.id.after_save_layout).getVisibility() == View.VISIBLE);
    }

    /** The last share event the screen reported to analytics. */
    private String lastShareEvent() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AnalyticsUtils");
        // Takes the latest entry logged under the AnalyticsUtils tag; with nothing logged the get
        // would throw.
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void appTargetSendsToItsPackageOrAsksToInstall() {
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        // The package is installed before the sharing screen is opened, so that screen sees it.
        shadowOf(app.getPackageManager()).installPackage(facebook);
        View screen = sharingScreen();

        click(screen.findViewById(R.id.share_to_facebook));
        Intent send = nextStarted();
        assertSendsSavedImage(send);
        assertEquals("com.facebook.katana", send.getPackage());
        assertEquals("event Share / Facebook / Share to Facebook", lastShareEvent());

        click(screen.findViewById(R.id.share_to_velderex));
        // The second target's package is not installed, so no intent is started and only a toast
        // is shown.
        assertNull(nextStarted());
        assertEquals("Install VeldeRex First!", ShadowToast.getTextOfLatestToast());
        assertEquals("event Share / VeldeRex / Share to VeldeRex", lastShareEvent());
    }

    @Test
    public void twitterHandsTheImageOn() {
        View screen = sharingScreen();
        click(screen.findViewById(R.id.share_to_twitter));
        // No Twitter app here: the send intent is offered through a chooser.
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertSendsSavedImage(send);
        // The read-grant flag lets the app chosen in the chooser open the content Uri.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void genericShareOffersTheSavedJpegInAChooser() throws Exception {
        // With external storage the picture goes to Pictures/SnapStudio (without, as in the other tests, to the cache).
        // The public folders lie in the storage's root, as on a device.
        ShadowEnvironment.setExternalStorageDirectory(sdcard.getRoot().toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(sdcard.getRoot().toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        View screen = sharingScreen();
        // The saved picture lands in the mounted external storage root, under Pictures and the
        // app's folder.
        assertTrue(savedPath().startsWith(new File(sdcard.getRoot(), "Pictures/SnapStudio").getPath()));
        click(screen.findViewById(R.id.share_to_generic));
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Send to", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertSendsSavedImage(send);
        // No package is set, so the chooser may offer every app that takes images.
        assertNull(send.getPackage());
        // The content Uri opens the saved JPEG.
        InputStream in = app.getContentResolver().openInputStream((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM));
        byte[] head = new byte[3];
        assertEquals(3, in.read(head));
        in.close();
        // The three bytes checked are the JPEG start-of-image marker, 0xFF 0xD8, and the 0xFF that
        // begins the next marker.
        assertEquals(0xFF, head[0] & 0xFF);
        assertEquals(0xD8, head[1] & 0xFF);
        assertEquals(0xFF, head[2] & 0xFF);
    }

    @Test
    public void returnToBeginningShowsTheGalleryWithNothingSelected() {
        View screen = sharingScreen();
        click(screen.findViewById(R.id.return_to_beginning_btn));
        idle(50);
        // The very gallery instance created in openEditor is back in the container, not a new
        // fragment.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) == gallery);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("PictureEditorFragment"));
        // Return clears the whole back stack, and the editor fragment is removed with it.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(gallery.getSelectedFilePaths().isEmpty());
        assertTrue(gallery.getSelectedMediaIds().isEmpty());
        // With nothing selected, Next carries no click listener.
        assertFalse(gallery.getView().findViewById(R.id.action_next).hasOnClickListeners());
    }

    /** Opens the watermark screen from the editor's Watermark button. */
    private WatermarkActivity openWatermark() {
        click(editor.getView().findViewById(R.id.btnEditWatermark));
        // The intent is kept in watermarkRequest because finish needs it to deliver the result.
        watermarkRequest = nextStarted();
        assertEquals(WatermarkActivity.class.getName(), watermarkRequest.getComponent().getClassName());
        // Robolectric does not launch the started activity, so the watermark screen is built by
        // hand from the recorded intent.
        return Robolectric.buildActivity(WatermarkActivity.class, watermarkRequest).setup().get();
    }

    /** Ends the watermark screen with the given button and hands its result to the editor. */
    private void finish(WatermarkActivity watermark, int button) {
        click(watermark.findViewById(button));
        // Both Done and Cancel finish the screen; the result code and intent are read from its
        // shadow.
        assertTrue(watermark.isFinishing());
        ShadowActivity shadow = shadowOf(watermark);
        // Hands the result to MainActivity as the answer to watermarkRequest, from which it
        // reaches the editor.
        shadowOf(activity).receiveResult(watermarkRequest,
                shadow.getResultCode(), shadow.getResultIntent());
        idle(50);
    }

    private int visibility(int id) {
        // Reads from the current editor, which each openEditor call replaces.
        return editor.getView().findViewById(id).getVisibility();
    }

    @Test
    public void watermarkChoicesShowInTheEditor() {
        openEditor();
        assertEquals(View.VISIBLE, visibility(R.id.img_watermark));

        // A custom text turns the default watermark off.
        WatermarkActivity watermark = openWatermark();
        SwitchCompat useDefault = watermark.findViewById(R.id.button_switch);
        EditText text = watermark.findViewById(R.id.text);
        assertTrue(useDefault.isChecked());
        text.setText("  Ann's collage ");
        // Typing a custom text unchecks the default-watermark switch on its own.
        assertFalse(useDefault.isChecked());
        finish(watermark, R.id.btnDone);
        assertEquals(Activity.RESULT_OK, shadowOf(watermark).getResultCode());
        // The result carries the text with its leading and trailing spaces removed.
        assertEquals("Ann's collage", shadowOf(watermark).getResultIntent().getStringExtra("custom_watermark"));
        assertEquals(View.GONE, visibility(R.id.img_watermark));
        assertEquals(View.VISIBLE, visibility(R.id.text_watermark));
        assertEquals("Ann's collage", ((TextView) editor.getView().findViewById(R.id.text_watermark)).getText().toString());

        // A new editor starts with the saved choice.
        openEditor();
        // A new MainActivity and editor show the custom text, so the choice outlives the first
        // activity.
        assertEquals(View.GONE, visibility(R.id.img_watermark));
        assertEquals(View.VISIBLE, visibility(R.id.text_watermark));
        assertEquals("Ann's collage", ((TextView) editor.getView().findViewById(R.id.text_watermark)).getText().toString());

        // Reopened, it shows the saved text; the switch stashes it and gives it back.
        watermark = openWatermark();
        useDefault = watermark.findViewById(R.id.button_switch);
        text = watermark.findViewById(R.id.text);
        assertFalse(useDefault.isChecked());
        assertEquals("Ann's collage", text.getText().toString());
        useDefault.setChecked(true);
        // Checking the switch empties and disables the field; unchecking it again restores the
        // text it had.
        assertEquals("", text.getText().toString());
        assertFalse(text.isEnabled());
        useDefault.setChecked(false);
        assertEquals("Ann's collage", text.getText().toString());
        // Cancel returns nothing: the editor keeps the custom text.
        finish(watermark, R.id.btnCancel);
        // Cancel sends back RESULT_CANCELED, and the editor keeps the custom text from before.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(watermark).getResultCode());
        assertEquals(View.VISIBLE, visibility(R.id.text_watermark));

        // Switch off and no text: no watermark.
        watermark = openWatermark();
        ((EditText) watermark.findViewById(R.id.text)).setText("");
        finish(watermark, R.id.btnDone);
        // The default passed is true, so this passes only if the result explicitly carries false.
        assertFalse(shadowOf(watermark).getResultIntent().getBooleanExtra("velderex_watermark", true));
        assertEquals(View.GONE, visibility(R.id.img_watermark));
        assertEquals(View.GONE, visibility(R.id.text_watermark));

        // The default watermark.
        watermark = openWatermark();
        ((SwitchCompat) watermark.findViewById(R.id.button_switch)).setChecked(true);
        finish(watermark, R.id.btnDone);
        // The default passed is false, so this passes only if the result explicitly carries true.
        assertTrue(shadowOf(watermark).getResultIntent().getBooleanExtra("velderex_watermark", false));
        assertEquals(View.VISIBLE, visibility(R.id.img_watermark));
        assertEquals(View.GONE, visibility(R.id.text_watermark));
    }
}
