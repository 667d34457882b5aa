/*
 * Robolectric tests that drive StickerActivity against the shop server that ShopServerProcess
 * runs: each test builds a fresh activity, acts through views, toolbar menu items and the content
 * resolver, and then calls waitFor with conditions on the fragment on top, its grid's children or
 * the server's request log. The helpers always find views through top(), so they follow the
 * fragment now shown as tests move between the picker, search and preview. The server and its
 * request log are shared by the whole JVM, while controller and activity are rebuilt before each
 * test. Some tests write pack and sticker rows straight through the content resolver and wait for
 * the picker to list them.
 */
package it.velderex.separatedphotoeditingapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import it.velderex.separatedphotoeditingapp.activity.StickerActivity;
import it.velderex.separatedphotoeditingapp.data.ShopStickerDetail;
import it.velderex.separatedphotoeditingapp.data.Sticker;
import it.velderex.separatedphotoeditingapp.data.StickerCategory;
import it.velderex.separatedphotoeditingapp.fragment.DirectStickerPreviewFragment;
import it.velderex.separatedphotoeditingapp.fragment.StickerCategoryFragment;
import it.velderex.separatedphotoeditingapp.fragment.StickerShopSearchFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static it.velderex.separatedphotoeditingapp.BackgroundWork.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sticker picker as the editor's Sticker > Add opens it, against the stand-in server
 * (stubs/server, catalogue.txt): Cats (2101, 2102; free), Hearts (free, ad unlock), Party hats (5 credits),
 * Ghosts (no price, which is free; ad unlock), Dots 1 to Dots 16 (free).
 */
@RunWith(RobolectricTestRunner.class)
public class StickerTest {

    /**
     * The controller is kept so tests can drive the lifecycle themselves (pause to resume,
     * recreate); activity must be read again from it after a recreate.
     */
    private ActivityController<StickerActivity> controller;
    private StickerActivity activity;

    @Before
    public void setUp() throws Exception {
        // Only the first call in the JVM starts the server; later calls return at once because the
        // host property is already set.
        ShopServerProcess.start();
        // The preview stores its stickers from an AsyncTask: run it in place, so a visit ends with them stored.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // setup() runs the activity through create, start and resume, so its first fragment is on
        // top when a test begins.
        controller = Robolectric.buildActivity(StickerActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // Requests that one test leaves pending are cancelled before the next test builds its own
        // activity.
        BackgroundWork.cancelRequests();
    }

    private Fragment top() {
        return activity.getActiveFragment();
    }

    /**
     * The grid is looked up again on each call, since each fragment shown has its own R.id.grid.
     */
    private RecyclerView grid() {
        return top().getView().findViewById(R.id.grid);
    }

    /** The search result card titled so, or null while there is none. */
    private View card(String title) {
        // Only the child views laid out now are scanned, not the adapter's items, so a card far
        // down an unscrolled grid is not found.
        for (int i = 0; i < grid().getChildCount(); i++) {
            TextView text = grid().getChildAt(i).findViewById(R.id.title);
            if (text != null && text.getText().toString().equals(title)) {
                return grid().getChildAt(i);
            }
        }
        return null;
    }

    private SearchView search(String keyword) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Expanding the search item creates its action view; idling the main looper lets that
        // happen before the view is read.
        toolbar.getMenu().performIdentifierAction(R.id.search, 0);
        shadowOf(getMainLooper()).idle();
        SearchView searchView = (SearchView) toolbar.getMenu().findItem(R.id.search).getActionView();
        // submit is false, so only the typed text goes in; these tests rely on the text alone to
        // start the search.
        searchView.setQuery(keyword, false);
        return searchView;
    }

    /** Searches the keyword and opens the pack's preview; returns its button. */
    private Button preview(String keyword, String pack) throws InterruptedException {
        search(keyword);
        waitFor(() -> card(pack) != null);
        card(pack).findViewById(R.id.card_view).performClick();
        // Idling commits the preview fragment, so top() below is the preview and not the search
        // results.
        shadowOf(getMainLooper()).idle();
        return top().getView().findViewById(R.id.download);
    }

    /** Searches "cat", opens the Cats pack and waits until its preview is ready; returns the button. */
    private Button previewCats() throws InterruptedException {
        Button button = preview("cat", "Cats");
        // The Cats pack has two stickers (2101 and 2102), so two grid children mean its preview
        // has fully loaded.
        waitFor(() -> button.getText().toString().equals("Download") && grid().getChildCount() == 2);
        return button;
    }

    /** Stores the Cats pack (21) as the preview's Download does, without its stickers. */
    private void storeCats() {
        // Only the category row for pack 21 is written; the tests that need stickers insert their
        // rows themselves.
        ContentValues pack = new ContentValues();
        pack.put("_id", "21");
        pack.put("name", "Cats");
        pack.put("price", "0");
        pack.put("sorting", 1);
        activity.getContentResolver().insert(StickerCategory.CONTENT_URI, pack);
    }

    private int count(android.net.Uri uri, String selection, String arg) {
        // The single ? in selection is bound to arg; try-with-resources closes the cursor once it
        // has been counted.
        try (Cursor cursor = activity.getContentResolver().query(uri, null, selection, new String[]{arg}, null)) {
            return cursor.getCount();
        }
    }

    private String countSearches() throws Exception {
        // A limit of -1 keeps trailing empty parts, so the length is one more than the number of
        // searches: a log with two shop_search.php lines splits into 3 parts.
        return String.valueOf(ShopServerProcess.requests().split("shop_search.php", -1).length);
    }

    @Test
    public void downloadedPacksAreListedAndAPickedStickerGoesBack() throws Exception {
        TabLayout tabs = top().getView().findViewById(R.id.tabs);
        TextView empty = top().getView().findViewById(R.id.empty_view);
        // Before any pack is stored the picker shows its empty view.
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals("Stickers", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());

        // a pack stored as the preview's Download stores it
        String images = "http://" + System.getProperty("http.api.snapstudio.example") + "/images/sticker/";
        // The picker lists these rows without being told to reload; the wait below depends on
        // that.
        storeCats();
        for (String id : new String[]{"2101", "2102"}) {
            ContentValues sticker = new ContentValues();
            sticker.put("_id", id);
            sticker.put("categoryid", "21");
            sticker.put("file", images + id + ".png");
            sticker.put("name", "Cat " + id);
            activity.getContentResolver().insert(Sticker.CONTENT_URI, sticker);
        }
        waitFor(() -> grid().getChildCount() == 2);
        assertEquals("Cats", tabs.getTabAt(0).getText().toString());
        assertEquals(View.GONE, empty.getVisibility());

        // Child 1 is the second sticker inserted, 2102, which is the _id expected in the result.
        grid().getChildAt(1).findViewById(R.id.image_icon).performClick();
        waitFor(() -> activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getParcelableExtra("bitmap") instanceof Bitmap);
        assertEquals(2102, shadowOf(activity).getResultIntent().getIntExtra("_id", 0));
    }

    @Test
    public void aStickerThatFailsToLoadGoesBackWithoutABitmap() throws Exception {
        storeCats();
        ContentValues sticker = new ContentValues();
        sticker.put("_id", "2199");
        sticker.put("categoryid", "21");
        // a file the server does not have
        sticker.put("file", "http://" + System.getProperty("http.api.snapstudio.example") + "/images/sticker/2199.png");
        sticker.put("name", "Cat 2199");
        activity.getContentResolver().insert(Sticker.CONTENT_URI, sticker);
        // One child means the stored sticker is listed even though its image is missing on the
        // server.
        waitFor(() -> grid().getChildCount() == 1);

        grid().getChildAt(0).findViewById(R.id.image_icon).performClick();
        waitFor(() -> activity.isFinishing());
        // After the load fails, the dialog that was shown must be closed and the result carries no
        // bitmap.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(activity).getResultIntent().getParcelableExtra("bitmap"));
    }

    @Test
    public void searchListsTheFreePacksOnly() throws Exception {
        // "a" matches Cats, Hearts and Party hats; Party hats costs 5 credits, so only the two
        // free packs are listed.
        search("a");
        waitFor(() -> card("Hearts") != null && card("Cats") != null);
        assertEquals("Search", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(2, grid().getAdapter().getItemCount());
        assertEquals("Free", ((TextView) card("Cats").findViewById(R.id.price)).getText().toString());
        assertEquals(View.VISIBLE, card("Cats").findViewById(R.id.image_icon).getVisibility());
        assertTrue(ShopServerProcess.requests().contains("shop_search.php"));
    }

    @Test
    public void blankKeywordShowsTheTypeAKeywordView() throws Exception {
        // A keyword of only a space counts as blank.
        search(" ");
        View emptyQuery = top().getView().findViewById(R.id.empty_query_view_layout);
        waitFor(() -> emptyQuery.getVisibility() == View.VISIBLE);
    }

    @Test
    public void aSearchTypedAfterLeavingTheAppAndComingBackIsSent() throws Exception {
        SearchView searchView = search("cat");
        waitFor(() -> card("Cats") != null);
        // The same SearchView instance is used again after the round trip through stop and
        // restart.
        controller.pause().stop().restart().start().resume();
        searchView.setQuery("heart", false);
        waitFor(() -> card("Hearts") != null);
    }

    @Test
    public void aPageArrivingUnderThePreviewStillCounts() throws Exception {
        SearchView searchView = search("a");
        waitFor(() -> card("Cats") != null);
        View cats = card("Cats").findViewById(R.id.card_view);
        // the pack is opened in the turn the next search is sent, so that search's answer comes under the preview
        searchView.setQuery("cat", false);
        // The click is posted to the main looper with a 1000 ms delay, and pending transactions
        // are run inside that same turn so the preview is on top at once.
        new Handler(getMainLooper()).postDelayed(() -> {
            cats.performClick();
            activity.getSupportFragmentManager().executePendingTransactions();
        }, 1000);
        // The results grid is reached by fragment tag because top() is the preview by then.
        RecyclerView results = activity.getSupportFragmentManager().findFragmentByTag("StickerShopSearchFrag")
                .getView().findViewById(R.id.grid);
        // One item is the answer to "cat" (Cats only), so the later search was applied while
        // hidden under the preview.
        waitFor(() -> top() instanceof DirectStickerPreviewFragment && results.getAdapter().getItemCount() == 1);
        activity.onBackPressed();
        shadowOf(getMainLooper()).idle();
        // Going back to the results must not show the retry view for that search.
        assertEquals(View.GONE, top().getView().findViewById(R.id.retry_view_layout).getVisibility());
    }

    /** Searches "dots": 16 packs, 15 a page. */
    private RecyclerView searchDots() {
        search("dots");
        // The first page holds 15 of the 16 Dots packs.
        waitFor(() -> grid().getAdapter().getItemCount() == 15);
        return grid();
    }

    /** Set once the grid's data changes after this call. */
    private boolean[] watch(RecyclerView grid) {
        // A one-element array lets the anonymous observer set the flag. Only onChanged sets it;
        // item range notifications go to other callbacks and leave it false.
        boolean[] changed = {false};
        grid.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                changed[0] = true;
            }
        });
        return changed;
    }

    @Test
    public void scrollingToTheEndAddsTheSecondPageOnce() throws Exception {
        RecyclerView grid = searchDots();
        boolean[] changed = watch(grid);
        // Position 14 is the last card of the first page; reaching it loads the second page,
        // giving 15 + 1 = 16 items.
        grid.scrollToPosition(14);
        waitFor(() -> changed[0]);
        assertEquals(16, grid.getAdapter().getItemCount());
    }

    @Test
    public void retryingAFailedLaterPageKeepsThePagesShown() throws Exception {
        RecyclerView grid = searchDots();
        View retry = top().getView().findViewById(R.id.retry_view_layout);
        // the network drops while the second page is asked for
        ShopServerProcess.whileDown("http.jobs.snapstudio.example", () -> {
            grid.scrollToPosition(14);
            waitFor(() -> retry.getVisibility() == View.VISIBLE);
        });
        retry.performClick();
        // The observer is registered right after the click; the page answer is waited for below.
        boolean[] answered = watch(grid);
        waitFor(() -> answered[0]);
        assertEquals(16, grid.getAdapter().getItemCount());
    }

    @Test
    public void previewShowsThePack() throws Exception {
        previewCats();
        assertTrue(top() instanceof DirectStickerPreviewFragment);
        // The preview shows the same title in its view and in the toolbar.
        assertEquals("Cats : Cute cats", ((TextView) top().getView().findViewById(R.id.title)).getText().toString());
        assertEquals("Cats : Cute cats", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("FREE", ((TextView) top().getView().findViewById(R.id.price)).getText().toString());
    }

    @Test
    public void unknownPackShowsAnError() throws Exception {
        // Pack 99 is not in the catalogue, so loading its preview fails and a toast names it.
        activity.onStickerDetailClicked("99");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.err_load_s, "sticker preview"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadStoresThePackAndListsItAmongTheDownloaded() throws Exception {
        Button button = previewCats();
        // The assertions follow the click with no wait, so the button state and the two sticker
        // rows for pack 21 must already be in place.
        button.performClick();
        assertEquals("Downloaded", button.getText().toString());
        assertFalse(button.isEnabled());
        assertEquals(2, count(Sticker.CONTENT_URI, "categoryid=?", "21"));

        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(top() instanceof StickerCategoryFragment);
        TabLayout tabs = top().getView().findViewById(R.id.tabs);
        waitFor(() -> tabs.getTabCount() == 1 && grid().getChildCount() == 2);
        assertEquals("Cats", tabs.getTabAt(0).getText().toString());

        // the search marks the pack as owned now
        search("cat");
        waitFor(() -> card("Cats") != null);
        // In search results the image_icon is hidden for a pack already owned, where search "a"
        // showed it for Cats before any download.
        assertEquals(View.GONE, card("Cats").findViewById(R.id.image_icon).getVisibility());
    }

    @Test
    public void watchingTheAdUnlocksAPack() throws Exception {
        Button button = preview("heart", "Hearts");
        // Hearts is free but needs an ad, so the button first asks the user to watch one; one
        // click switches it to Download.
        waitFor(() -> button.getText().toString().equals(activity.getString(R.string.get_free_after_watching_ad)));
        button.performClick();
        assertEquals("Download", button.getText().toString());
        assertEquals(activity.getString(R.string.watch_ad_after_sticker),
                ((TextView) top().getView().findViewById(R.id.sticker_text_placeholder)).getText().toString());
    }

    @Test
    public void aPackWithNoPriceIsUnlockedByAnAdToo() throws Exception {
        // A pack with no price gets the ad button as well, and its single sticker is shown.
        Button button = preview("ghost", "Ghosts");
        waitFor(() -> button.getText().toString().equals(activity.getString(R.string.get_free_after_watching_ad))
                && grid().getChildCount() == 1);
    }

    @Test
    public void aSecondPreviewVisitShowsEachStickerOnce() throws Exception {
        // Rows are written by an AsyncTask, which setUp makes run in place, so the first visit's
        // rows are stored before the second visit.
        previewCats();
        activity.onBackPressed();
        waitFor(() -> top() instanceof StickerShopSearchFragment && card("Cats") != null);
        card("Cats").findViewById(R.id.card_view).performClick();
        shadowOf(getMainLooper()).idle();
        Button button = top().getView().findViewById(R.id.download);
        waitFor(() -> button.getText().toString().equals("Download"));
        shadowOf(getMainLooper()).idle();
        // Both visits store pack 21's stickers, yet there must be only two detail rows and two
        // grid items.
        assertEquals(2, count(ShopStickerDetail.CONTENT_URI, "stcatid=?", "21"));
        assertEquals(2, grid().getAdapter().getItemCount());
    }

    @Test
    public void turningTheDeviceKeepsOnePackList() throws Exception {
        // Recreating mimics a rotation; the back stack must still hold one entry, so a single back
        // finishes the activity.
        controller.recreate();
        activity = controller.get();
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backAndUpLeadThroughPreviewSearchAndPicker() throws Exception {
        previewCats();
        // The search count is taken before going back, so any new request made on the way back
        // would change it.
        String searches = countSearches();
        activity.onBackPressed();
        // Idling for 1500 ms of looper time lets delayed work posted on the way back run before
        // the checks.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(top() instanceof StickerShopSearchFragment);
        SearchView searchView = (SearchView) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.search).getActionView();
        assertEquals("cat", searchView.getQuery().toString());
        assertTrue(card("Cats") != null);
        assertEquals("the results come back without a new request", searches, countSearches());

        // Up jumps straight to the picker and removes the search fragment, unlike back.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        shadowOf(getMainLooper()).idle();
        assertTrue(top() instanceof StickerCategoryFragment);
        assertEquals("Stickers", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("StickerShopSearchFrag"));

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Leaving the picker without choosing a sticker gives RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
