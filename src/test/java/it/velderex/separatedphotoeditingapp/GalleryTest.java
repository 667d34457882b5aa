/*
 * Runs the main activity's multi-photo gallery chooser under Robolectric, against a media store
 * that MediaStoreStub builds from a temporary folder holding ten Camera photos and two Screenshots
 * set one hour older. Each test calls launch() itself, so it can add media first, and launch()
 * polls until both the photo grid and the folder list have rows. Helpers locate the All and
 * Selected pages among the chooser's child fragments and scroll a list before reading a cell,
 * because only bound rows have view holders. The tests check the newest-first order, selection
 * capped at nine, folder filtering and its cached list, the selected tab, handing photos to the
 * editor, and cleanup.
 */
package it.velderex.separatedphotoeditingapp;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import host.MediaStoreStub;
import it.velderex.separatedphotoeditingapp.activity.MainActivity;
import it.velderex.separatedphotoeditingapp.fragment.GalleryChooserAllImagesRVFragment;
import it.velderex.separatedphotoeditingapp.fragment.GalleryChooserFragment;
import it.velderex.separatedphotoeditingapp.fragment.GalleryChooserSelectedImagesRVFragment;
import it.velderex.separatedphotoeditingapp.fragment.PictureEditorFragment;
import it.velderex.separatedphotoeditingapp.utils.FileCache;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The gallery screen on photos the media store stand-in serves from a temporary folder. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /**
     * JUnit creates the folder before each test and deletes it after, so every test starts from
     * the same twelve photos.
     */
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private Application app;
    private List<File> camera;
    private List<File> screenshots;
    private ActivityController<MainActivity> controller;
    private GalleryChooserFragment gallery;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Granted before any launch so the activity finds the read permission already held when it
        // queries the store.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The grid lists newest first, so across these tests grid position 0 is camera index 9 and
        // position 9 is index 0.
        camera = MediaStoreStub.makePhotos(new File(storage.getRoot(), "Camera"), 10);
        screenshots = MediaStoreStub.makePhotos(new File(storage.getRoot(), "Screenshots"), 2);
        for (File shot : screenshots)
            shot.setLastModified(shot.lastModified() - 3600000L);
        // Called after the files exist so the store lists them; a test that adds a folder calls it
        // again.
        MediaStoreStub.install(storage.getRoot());
    }

    private void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        gallery = (GalleryChooserFragment) controller.get().getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        // Both lists must have rows because the photo grid and the folder list fill separately.
        waitUntil(() -> grid().getAdapter().getItemCount() > 0 && folderList().getAdapter().getItemCount() > 0);
    }

    private void waitUntil(BooleanSupplier condition) {
        // Each round advances the looper 50 ms and also sleeps 10 ms of real time, so work on
        // background threads can progress while posted UI work runs. After 200 rounds the final
        // assertion fails the test if the condition is still false.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    private <T extends Fragment> T page(Class<T> type) {
        // Searches the chooser's child fragment manager and throws AssertionError when no page of
        // that type is attached.
        for (Fragment f : gallery.getChildFragmentManager().getFragments())
            if (type.isInstance(f))
                return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName());
    }

    private RecyclerView grid() {
        return page(GalleryChooserAllImagesRVFragment.class).getView().findViewById(R.id.recycler);
    }

    private RecyclerView selectedGrid() {
        return page(GalleryChooserSelectedImagesRVFragment.class).getView().findViewById(R.id.recycler);
    }

    private RecyclerView folderList() {
        return page(GalleryChooserAllImagesRVFragment.class).getView().findViewById(R.id.pics_gallery_groups_list);
    }

    private View cell(RecyclerView list, int position) {
        // Scrolls and idles first, because findViewHolderForAdapterPosition returns null for a
        // position that has no bound holder.
        list.scrollToPosition(position);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void tap(RecyclerView list, int position) {
        cell(list, position).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private TextView next() {
        return gallery.getView().findViewById(R.id.action_next);
    }

    private TabLayout tabs() {
        return gallery.getView().findViewById(R.id.all_or_chosen_recyclerviews_tablayout);
    }

    private long idOf(File photo) {
        // Looks up the row whose DATA column equals the file's absolute path; the result of
        // moveToFirst is not checked, so the file must be in the store.
        Cursor c = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + " = ?",
                new String[]{photo.getAbsolutePath()}, null);
        c.moveToFirst();
        long id = c.getLong(0);
        c.close();
        return id;
    }

    private List<String> folderNames() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < folderList().getAdapter().getItemCount(); i++)
            names.add(((TextView) cell(folderList(), i).findViewById(R.id.gallery_group_name)).getText().toString());
        return names;
    }

    @Test
    public void gridShowsAllPhotosNewestFirst() {
        launch();
        RecyclerView grid = grid();
        List<Long> shown = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++)
            shown.add(grid.getAdapter().getItemId(i));
        List<Long> expected = new ArrayList<>();
        // Expected order: camera indices 9 down to 0, then screenshot 1 before screenshot 0,
        // twelve ids matching the adapter's item ids.
        for (int i = camera.size() - 1; i >= 0; i--)
            expected.add(idOf(camera.get(i)));
        expected.add(idOf(screenshots.get(1)));
        expected.add(idOf(screenshots.get(0)));
        assertEquals(expected, shown);
        assertEquals("Choose photos", ((android.support.v7.widget.Toolbar) gallery.getView().findViewById(R.id.toolbar)).getTitle().toString());
        // The banner slot holds the (stand-in) ad.
        ViewGroup adSlot = gallery.getView().findViewById(R.id.ad_placement_layout);
        // The ad slot holds exactly one visible child while the chooser is shown.
        assertEquals(1, adSlot.getChildCount());
        assertEquals(View.VISIBLE, adSlot.getChildAt(0).getVisibility());
    }

    @Test
    public void tapSelectsAndUnselectsUpToNine() {
        launch();
        // The next action has a click listener only while at least one photo is selected, so this
        // checks its presence on each change.
        assertFalse(next().hasOnClickListeners());
        tap(grid(), 0);
        assertEquals(Arrays.asList(idOf(camera.get(9))), gallery.getSelectedMediaIds());
        assertEquals(Arrays.asList(camera.get(9).getAbsolutePath()), gallery.getSelectedFilePaths());
        // The cell's second child is the selection marker; it is shown when the photo is selected
        // and gone when it is not.
        assertEquals(View.VISIBLE, ((ViewGroup) cell(grid(), 0)).getChildAt(1).getVisibility());
        assertTrue(next().hasOnClickListeners());

        tap(grid(), 0);
        assertTrue(gallery.getSelectedMediaIds().isEmpty());
        assertEquals(View.GONE, ((ViewGroup) cell(grid(), 0)).getChildAt(1).getVisibility());
        assertFalse(next().hasOnClickListeners());

        // Position 0 was unselected just before, so this loop makes ten fresh selections; the
        // tenth, position 9 (camera index 0), is refused with the limit toast and nine stay
        // selected.
        for (int i = 0; i < 10; i++)
            tap(grid(), i);
        assertEquals(9, gallery.getSelectedMediaIds().size());
        assertFalse(gallery.getSelectedMediaIds().contains(idOf(camera.get(0))));
        assertEquals("You can select up to 9 photos", ShadowToast.getTextOfLatestToast());
        assertTrue(next().hasOnClickListeners());
    }

    @Test
    public void folderListFiltersGridAndRenamesTab() throws Exception {
        launch();
        assertEquals(Arrays.asList("All", "Camera", "Screenshots"), folderNames());
        // The list is cached for the next start.
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(
                new File(new FileCache(app).getCacheDir(), "bucketList.map")));
        assertEquals(Arrays.asList("All", "Camera", "Screenshots"), in.readObject());
        in.close();

        // Reselecting the first tab opens the folder list.
        tabs().getTabAt(0).select();
        assertTrue(page(GalleryChooserAllImagesRVFragment.class).isGroupsListVisible());
        // Row 2 is Screenshots. The grid drops to its two photos with the newer one first, the tab
        // and the activity's chosenBucket take the folder's name, and the folder list closes.
        tap(folderList(), 2);
        waitUntil(() -> grid().getAdapter().getItemCount() == 2);
        assertEquals(idOf(screenshots.get(1)), grid().getAdapter().getItemId(0));
        assertEquals("Screenshots", tabs().getTabAt(0).getText().toString());
        assertEquals("Screenshots", controller.get().chosenBucket);
        assertFalse(page(GalleryChooserAllImagesRVFragment.class).isGroupsListVisible());

        // Row 0, All, brings back all twelve photos and the tab's original name.
        tap(folderList(), 0);
        waitUntil(() -> grid().getAdapter().getItemCount() == 12);
        assertEquals("All", tabs().getTabAt(0).getText().toString());
    }

    @Test
    public void folderWithQuoteInItsNameFiltersBothGalleries() throws Exception {
        // The folder name contains double quotes, and the store is rebuilt so that it includes
        // this folder before launch.
        List<File> trip = MediaStoreStub.makePhotos(new File(storage.getRoot(), "Trip \"2020\""), 2);
        MediaStoreStub.install(storage.getRoot());
        launch();
        tabs().getTabAt(0).select();
        tap(folderList(), folderNames().indexOf("Trip \"2020\""));
        waitUntil(() -> grid().getAdapter().getItemCount() == 2);
        assertEquals(idOf(trip.get(1)), grid().getAdapter().getItemId(0));

        // The editor's single-choice gallery opens on the same folder.
        controller.get().goToSingleGallerySelector();
        shadowOf(getMainLooper()).idle();
        gallery = (GalleryChooserFragment) controller.get().getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        assertEquals(GalleryChooserFragment.SINGLE_CHOICE_MODE, gallery.getMode());
        waitUntil(() -> grid().getAdapter().getItemCount() == 2);
        // The single-choice grid opens on the folder chosen before, with its older photo at
        // position 1.
        assertEquals(idOf(trip.get(0)), grid().getAdapter().getItemId(1));
    }

    @Test
    public void selectedTabRemovesAndClears() {
        launch();
        // Selects camera indices 9, 8 and 7, in tap order.
        tap(grid(), 0);
        tap(grid(), 1);
        tap(grid(), 2);
        tabs().getTabAt(1).select();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        // Three photos and the "clear all" cell.
        assertEquals(4, selectedGrid().getAdapter().getItemCount());

        // Tapping row 1 removes camera index 8; the other two keep their tap order in both the ids
        // and the paths.
        tap(selectedGrid(), 1);
        assertEquals(Arrays.asList(idOf(camera.get(9)), idOf(camera.get(7))), gallery.getSelectedMediaIds());
        assertEquals(Arrays.asList(camera.get(9).getAbsolutePath(), camera.get(7).getAbsolutePath()),
                gallery.getSelectedFilePaths());
        assertEquals(3, selectedGrid().getAdapter().getItemCount());
        assertTrue(next().hasOnClickListeners());

        // With two photos left, the clear-all cell has moved to position 2.
        assertEquals("CLEAR ALL", ((TextView) cell(selectedGrid(), 2)).getText().toString());
        tap(selectedGrid(), 2);
        assertTrue(gallery.getSelectedMediaIds().isEmpty());
        assertTrue(gallery.getSelectedFilePaths().isEmpty());
        // After clearing, the clear-all cell disappears too, leaving zero rows.
        assertEquals(0, selectedGrid().getAdapter().getItemCount());
        assertFalse(next().hasOnClickListeners());
    }

    @Test
    public void nextOpensEditorWithChosenPhotos() {
        launch();
        tap(grid(), 2);
        tap(grid(), 0);
        // Tap order: position 2 is camera index 7, position 0 is index 9, and position 11, the
        // oldest, is screenshot index 0.
        tap(grid(), 11);
        next().performClick();
        ViewGroup adSlot = gallery.getView().findViewById(R.id.ad_placement_layout);
        // Pressing next removes the ad from its slot.
        assertEquals(0, adSlot.getChildCount());
        shadowOf(getMainLooper()).idle();

        Fragment editor = controller.get().getSupportFragmentManager().findFragmentByTag("PictureEditorFragment");
        assertTrue(editor instanceof PictureEditorFragment);
        String base = MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/";
        // The editor receives content URIs made of the external images URI plus "/" plus each
        // media id, in the order the photos were tapped.
        assertArrayEquals(new String[]{base + idOf(camera.get(7)), base + idOf(camera.get(9)), base + idOf(screenshots.get(0))},
                editor.getArguments().getStringArray("collageImages"));
        // The layout argument is compared as an exact string.
        assertEquals("H-100{F-33(120,2,120,2),F-34(120,2,120,2),F-33(120,2,120,2)}",
                editor.getArguments().getString("layout"));
    }

    @Test
    public void backLeavesAppAndExitDeletesCapturedPhotosAndCache() throws Exception {
        launch();
        File captured = storage.newFile("captured.jpg");
        MainActivity activity = controller.get();
        // Registers the file as a captured photo to delete later, and puts a bitmap in the
        // activity's static cache under its URI.
        activity.listPhotoURItoDeleteLater(Uri.fromFile(captured));
        MainActivity.addBitmapToCache(Uri.fromFile(captured), Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // The file is deleted and the static cache is set to null only once destroy has run, not
        // at the back press itself.
        controller.pause().stop().destroy();
        assertFalse(captured.exists());
        assertNull(MainActivity.cachedImages);
    }

    @Test
    public void bitmapEvictedFromTheCacheIsLetGo() {
        launch();
        Bitmap oldest = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // The weak reference sees the bitmap without keeping it alive, and nulling the local
        // variable drops the test's own strong reference.
        WeakReference<Bitmap> evicted = new WeakReference<>(oldest);
        MainActivity.addBitmapToCache(Uri.parse("file:///photo00.jpg"), oldest);
        oldest = null;
        // Together with photo00 this adds seventeen bitmaps; the map ends at sixteen entries and
        // photo00, added first, is the one missing.
        for (int i = 11; i <= 26; i++)
            MainActivity.addBitmapToCache(Uri.parse("file:///photo" + i + ".jpg"), Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        assertEquals(16, MainActivity.cachedImages.size());
        assertFalse(MainActivity.cachedImages.containsKey(Uri.parse("file:///photo00.jpg")));
        // System.gc is only a request, so it is repeated up to ten times; a null reference then
        // shows that eviction also let the bitmap be collected.
        for (int i = 0; i < 10 && evicted.get() != null; i++)
            System.gc();
        assertNull(evicted.get());
    }

    @Test
    public void photoWithoutFolderNameIsLeftOutOfFolderList() {
        ContentValues rootPhoto = new ContentValues();
        rootPhoto.put(MediaStore.Images.Media.DATA, camera.get(0).getAbsolutePath());
        // DATE_ADDED is in seconds and DATE_TAKEN in milliseconds, both set 60 seconds ahead; the
        // row reuses camera index 0's path and has a null folder name.
        rootPhoto.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000 + 60);
        rootPhoto.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis() + 60000);
        rootPhoto.putNull(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
        app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, rootPhoto);
        launch();
        // The extra row is counted in the grid, 12 + 1 = 13, while the folder list keeps only the
        // three names.
        assertEquals(13, grid().getAdapter().getItemCount());
        assertEquals(Arrays.asList("All", "Camera", "Screenshots"), folderNames());
    }
}
