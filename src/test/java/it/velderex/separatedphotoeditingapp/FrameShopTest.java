/*
 * Drives the frame shop activity under Robolectric through its category grid, a category's frame
 * grid, the search results and a frame's preview, and checks what each screen shows and what the
 * activity hands back. setUp starts the shop server process and builds the activity, and tearDown
 * calls BackgroundWork.cancelRequests after each test. Every helper finds views through top(), so
 * lookups follow the fragment stack as taps replace screens. Network results arrive off the main
 * thread, so tests poll with waitFor until the expected view state appears, and they idle the main
 * looper after taps so fragment transactions commit before the next check.
 */
package it.velderex.separatedphotoeditingapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import it.velderex.separatedphotoeditingapp.activity.PicEditorFramesActivity;
import it.velderex.separatedphotoeditingapp.data.ShopFrame;
import it.velderex.separatedphotoeditingapp.fragment.PicEditorFrameCatDetailsFragment;
import it.velderex.separatedphotoeditingapp.fragment.PicEditorFrameCategoriesFragment;
import it.velderex.separatedphotoeditingapp.fragment.PicEditorFramePreviewFragment;
import it.velderex.separatedphotoeditingapp.fragment.PicEditorFrameSearchResultsFragment;
import it.velderex.separatedphotoeditingapp.utils.CurrentFragmentHelper;
import it.velderex.separatedphotoeditingapp.utils.FileCache;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static android.os.Looper.getMainLooper;
import static it.velderex.separatedphotoeditingapp.BackgroundWork.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The frame shop as the editor's Frame tab opens it, against the stand-in server
 * (stubs/server, catalogue.txt): Love holds Heart (free), Roses (5 credits) and Valentine (free, ad unlock).
 */
@RunWith(RobolectricTestRunner.class)
public class FrameShopTest {

    /**
     * Kept, not just the activity, so a test can drive the lifecycle, as
     * aSearchTypedAfterLeavingTheAppAndComingBackIsSent does with pause, stop and restart.
     */
    private ActivityController<PicEditorFramesActivity> controller;
    private PicEditorFramesActivity activity;

    @Before
    public void setUp() throws Exception {
        // The server must be running before the activity is built, because setup() below runs the
        // activity through create, start and resume, and the first screen can ask for its
        // categories during that call.
        ShopServerProcess.start();
        controller = Robolectric.buildActivity(PicEditorFramesActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        BackgroundWork.cancelRequests();
    }

    /**
     * Asks CurrentFragmentHelper each time instead of caching a fragment, so after a tap or back
     * press the helpers read whichever screen is now on top.
     */
    private Fragment top() {
        return CurrentFragmentHelper.getActiveFragment(activity);
    }

    /** The card titled so in the top fragment's grid, or null while there is none. */
    private View card(String title) {
        // Scans only the grid's attached child views, not the adapter's items, so a card that has
        // not been laid out or is scrolled away yields null. The title must match exactly, and the
        // card_view inside the row is returned because that is what tap clicks.
        RecyclerView grid = top().getView().findViewById(R.id.grid);
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView text = grid.getChildAt(i).findViewById(R.id.title);
            if (text != null && text.getText().toString().equals(title)) {
                return grid.getChildAt(i).findViewById(R.id.card_view);
            }
        }
        return null;
    }

    private void tap(String title) throws InterruptedException {
        // Waits for the card to be attached first, then idles the looper after the click so the
        // fragment the click opens is committed before the caller reads top().
        waitFor(() -> card(title) != null);
        card(title).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private String text(int id) {
        // Reads from the top fragment's view; an id that is missing there or is not a TextView
        // throws.
        return ((TextView) top().getView().findViewById(id)).getText().toString();
    }

    /** Opens a frame of the Love category and waits until its preview is ready; returns the button. */
    private Button preview(String frame) throws InterruptedException {
        // The Love card must be on the current screen, so this works only from the category grid.
        // Returning as soon as the button is visible means its label may still change afterwards,
        // which watchingTheAdUnlocksAFreeFrame waits out separately.
        tap("Love");
        tap(frame);
        Button button = top().getView().findViewById(R.id.button);
        waitFor(() -> button.getVisibility() == View.VISIBLE);
        return button;
    }

    @Test
    public void listsTheCategories() throws Exception {
        // A Retro card being attached is taken as the sign that the category list has loaded; the
        // count of five is the number of categories the grid's adapter holds.
        waitFor(() -> card("Retro") != null);
        assertEquals("Frames", title());
        RecyclerView grid = top().getView().findViewById(R.id.grid);
        assertEquals(5, grid.getAdapter().getItemCount());
    }

    @Test
    public void categoriesOfASecondSortAreLoadedToo() throws Exception {
        waitFor(() -> card("Retro") != null);
        // commitNow adds the sort "1" categories fragment synchronously on top, so the second wait
        // looks at its own grid and passes only once that sort's list has loaded as well.
        activity.getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container, PicEditorFrameCategoriesFragment.newInstance("1"), "sort1").commitNow();
        waitFor(() -> card("Retro") != null);
    }

    @Test
    public void showsACategorysFrames() throws Exception {
        tap("Love");
        waitFor(() -> card("Valentine") != null);
        // A paid frame shows its credit count as the price, and a frame priced 0 shows "Free" with
        // its image_icon visible.
        assertEquals("5", ((TextView) card("Roses").findViewById(R.id.price)).getText().toString());
        assertEquals("Free", ((TextView) card("Heart").findViewById(R.id.price)).getText().toString());
        assertEquals(View.VISIBLE, card("Heart").findViewById(R.id.image_icon).getVisibility());
    }

    /** Taps the search icon; returns the search box. */
    private SearchView openSearch() {
        // Triggering the menu item by id expands the search action as a tap would; idling lets the
        // results fragment that the expansion opens be committed before the SearchView is
        // returned.
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.search, 0);
        shadowOf(getMainLooper()).idle();
        return (SearchView) toolbar.getMenu().findItem(R.id.search).getActionView();
    }

    /** Taps the search icon and types "ro": "Roses" in Love, and every frame of Retro by the category's name. */
    private SearchView searchRo() throws InterruptedException {
        SearchView searchView = openSearch();
        // submit is false, so results must come from the text change alone; Polaroid appears only
        // through Retro's name matching "ro", so waiting for it waits for the whole answer.
        searchView.setQuery("ro", false);
        waitFor(() -> card("Polaroid") != null);
        return searchView;
    }

    private String title() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString();
    }

    @Test
    public void searchShowsASectionPerCategory() throws Exception {
        searchRo();
        RecyclerView grid = top().getView().findViewById(R.id.grid);
        // Love's section and Retro's section are both held by the one grid adapter, and Roses and
        // Film strip each come from a different section.
        assertEquals(2 + 3, grid.getAdapter().getItemCount());
        assertEquals("Search", title());
        assertTrue(card("Roses") != null && card("Film strip") != null);
    }

    /** A category as ShopFrame's detail mapper stores it: its id and its frames' bought left empty. */
    @Test
    public void searchShowsACategoryWithEmptyIds() throws Exception {
        openSearch();
        // Feeds updateSearchResults directly instead of going through the server, so the section
        // carries exactly what the detail mapper produced for category "2"; the mapper's "frames"
        // value is a JSON array string and is parsed back here. Tapping Heart must still open its
        // preview.
        ContentValues row = ShopFrame.fromJSONObjectDetail(new JSONObject(
                "{\"title\":\"Love\",\"item\":[{\"title\":\"Heart\",\"itemid\":\"101\",\"price\":\"0\"}]}"), "2");
        JSONObject section = new JSONObject().put("categoryname", row.getAsString("categoryname"))
                .put("categoryid", row.getAsString("categoryid")).put("frames", new JSONArray(row.getAsString("frames")));
        ((PicEditorFrameSearchResultsFragment) top()).updateSearchResults(new JSONArray().put(section));
        tap("Heart");
        assertTrue(top() instanceof PicEditorFramePreviewFragment);
    }

    @Test
    public void aBlankKeywordAsksForAKeyword() throws Exception {
        // Submitting a whitespace-only keyword must show the empty-query view, and the retry view
        // must stay hidden, so a blank keyword is not presented as a failed request.
        openSearch().setQuery(" ", true);
        View emptyQuery = top().getView().findViewById(R.id.empty_query_view_layout);
        waitFor(() -> emptyQuery.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, top().getView().findViewById(R.id.retry_view_layout).getVisibility());
    }

    @Test
    public void backFromAPreviewReturnsToTheSearch() throws Exception {
        SearchView searchView = searchRo();
        tap("Roses");
        assertEquals("Frame Preview", title());
        // Back pops only the preview; the same SearchView instance must still hold "ro", and the
        // toolbar title must return to "Search".
        activity.onBackPressed();
        shadowOf(getMainLooper()).idle();
        assertTrue(top() instanceof PicEditorFrameSearchResultsFragment);
        assertEquals("Search", title());
        assertEquals("ro", searchView.getQuery().toString());
    }

    @Test
    public void aSearchTypedAfterLeavingTheAppAndComingBackIsSent() throws Exception {
        SearchView searchView = searchRo();
        // Runs the activity through a full leave-and-return cycle; typing into the same SearchView
        // afterwards must still send a search, which the Snow card proves.
        controller.pause().stop().restart().start().resume();
        searchView.setQuery("snow", false);
        waitFor(() -> card("Snow") != null);
    }

    /**
     * Searches "o": five categories, three a page. Waits until the second page, asked for as the first one fills
     * the grid, is shown.
     */
    private RecyclerView searchTwoPages() throws InterruptedException {
        // The count checked is both pages' items together, and loading-more must be hidden as
        // well, so the second page has finished and not merely been asked for.
        openSearch().setQuery("o", false);
        RecyclerView grid = top().getView().findViewById(R.id.grid);
        View loadingMore = top().getView().findViewById(R.id.loading_more_layout);
        waitFor(() -> grid.getAdapter().getItemCount() == 6 + 9 && loadingMore.getVisibility() == View.GONE);
        return grid;
    }

    @Test
    public void scrollingDownAfterAPreviewLoadsTheNextPage() throws Exception {
        RecyclerView grid = searchTwoPages();
        View loadingMore = top().getView().findViewById(R.id.loading_more_layout);
        tap("Heart");
        activity.onBackPressed();
        shadowOf(getMainLooper()).idle();
        // the grid keeps what it shows while the next page is loaded
        int[] fewest = {grid.getAdapter().getItemCount()};
        boolean[] changed = {false};
        grid.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                fewest[0] = Math.min(fewest[0], grid.getAdapter().getItemCount());
                changed[0] = true;
            }
        });
        // Position 14 is the last of the 15 items shown, and reaching it is what asks for the next
        // page.
        grid.scrollToPosition(14);
        waitFor(() -> changed[0] && loadingMore.getVisibility() == View.GONE);
        assertEquals(6 + 9, fewest[0]);
    }

    @Test
    public void retryingAFailedPageKeepsThePagesShown() throws Exception {
        RecyclerView grid = searchTwoPages();
        View retry = top().getView().findViewById(R.id.retry_view_layout);
        // the network drops while the next page is asked for
        ShopServerProcess.whileDown("http.jobs.snapstudio.example", () -> {
            grid.scrollToPosition(14);
            waitFor(() -> retry.getVisibility() == View.VISIBLE);
        });
        // The observer is registered after the click but before any looper idling, so the answer's
        // data-set change cannot be missed; afterwards the two pages already shown must remain and
        // the retry view must be hidden.
        retry.performClick();
        boolean[] answered = {false};
        grid.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                answered[0] = true;
            }
        });
        waitFor(() -> answered[0]);
        assertEquals(6 + 9, grid.getAdapter().getItemCount());
        assertEquals(View.GONE, retry.getVisibility());
    }

    @Test
    public void closingTheSearchOpenedAfterAPreviewLeavesIt() throws Exception {
        tap("Love");
        tap("Heart");
        // Back from the preview returns to Love's frame grid, so the search is opened over the
        // category details rather than over the category list.
        activity.onBackPressed();
        openSearch();
        assertTrue(top() instanceof PicEditorFrameSearchResultsFragment);
        ((Toolbar) activity.findViewById(R.id.toolbar)).collapseActionView();
        shadowOf(getMainLooper()).idle();
        assertTrue(top() instanceof PicEditorFrameCatDetailsFragment);
        assertEquals("Frames", title());
    }

    @Test
    public void aPageArrivingUnderThePreviewStillCounts() throws Exception {
        SearchView searchView = searchRo();
        // Captured before the new query, because the "o" search replaces the grid's contents and
        // this row may then hold something else.
        View roses = card("Roses");
        // the frame is opened in the turn the next search is sent, so that search's two pages come under the preview
        searchView.setQuery("o", false);
        // The click is posted to run after 1000 ms of looper time, which passes while waitFor
        // idles; executePendingTransactions commits the preview at once inside that same callback.
        new Handler(getMainLooper()).postDelayed(() -> {
            roses.performClick();
            activity.getSupportFragmentManager().executePendingTransactions();
        }, 1000);
        // Looked up by tag because top() becomes the preview, while the assertions concern the
        // results fragment underneath it.
        View results = activity.getSupportFragmentManager().findFragmentByTag("SearchResultsFragment").getView();
        RecyclerView grid = results.findViewById(R.id.grid);
        View retry = results.findViewById(R.id.retry_view_layout);
        // Either outcome ends the wait, so that if a page fails under the preview, the assertions
        // after back report it instead of the wait timing out.
        waitFor(() -> top() instanceof PicEditorFramePreviewFragment
                && (grid.getAdapter().getItemCount() == 6 + 9 || retry.getVisibility() == View.VISIBLE));
        activity.onBackPressed();
        shadowOf(getMainLooper()).idle();
        assertEquals(6 + 9, grid.getAdapter().getItemCount());
        assertEquals(View.GONE, retry.getVisibility());
    }

    @Test
    public void previewShowsTheFrame() throws Exception {
        Button button = preview("Heart");
        assertEquals("Use Frame", button.getText().toString());
        // The preview title joins the frame's name and its description with " : ".
        assertEquals("Heart : Red hearts around the edge", text(R.id.title));
        assertEquals("by Anna", text(R.id.author));
    }

    @Test
    public void useFrameReturnsTheFrame() throws Exception {
        preview("Heart").performClick();
        // Use Frame finishes the activity with RESULT_OK and a ContentValues "frame" extra
        // carrying the item id, the category id and a file path ending in images/frame/ plus the
        // item id and ".png".
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        ContentValues frame = shadowOf(activity).getResultIntent().getParcelableExtra("frame");
        assertEquals("101", frame.getAsString("itemid"));
        assertEquals("12", frame.getAsString("categoryid"));
        assertTrue(frame.getAsString("file").endsWith("/images/frame/101.png"));
        // The frame's image must already be stored, non-empty, in the FileCache by the time the
        // result is read.
        assertTrue(new FileCache(activity).getFile(frame.getAsString("file")).length() > 0);
    }

    @Test
    public void purchaseAsksTheServerAndOffersATopUp() throws Exception {
        Button button = preview("Roses");
        // A frame with a price of 5 credits offers Purchase instead of Use Frame.
        assertEquals("Purchase", button.getText().toString());
        button.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.request_topup),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The request log records the buy call with the frame's id; the top-up dialog shows the
        // server's answer rather than a check made on the device.
        assertTrue(ShopServerProcess.requests().contains("POST https /api-v75/shop_buy_item.php {frameid=102}"));
    }

    @Test
    public void watchingTheAdUnlocksAFreeFrame() throws Exception {
        Button button = preview("Valentine");
        // The label first set when the button becomes visible is not the final one, so the test
        // waits again for the ad-unlock label.
        waitFor(() -> button.getText().toString().equals("Watch Ad to Unlock"));
        button.performClick();
        // Checked without idling the looper, so the switch to Use Frame happens within the click
        // itself.
        assertEquals("Use Frame", button.getText().toString());
        assertEquals(View.VISIBLE, top().getView().findViewById(R.id.watch_ad_info_text).getVisibility());
    }

    @Test
    public void unknownFrameShowsAnError() throws Exception {
        // Calls the activity's frame callback directly with an item id that is absent from
        // category 12; the error toast is err_load_s formatted with "frame".
        activity.onFrameClicked("999", "12");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.err_load_s, "frame"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFrameWithNoPriceIsShownAsFree() throws Exception {
        // Frame 123 of category 14 carries no price, and both the button label and the price text
        // must treat it as free.
        activity.onFrameClicked("123", "14");
        shadowOf(getMainLooper()).idle();
        Button button = top().getView().findViewById(R.id.button);
        waitFor(() -> button.getVisibility() == View.VISIBLE);
        assertEquals("Use Frame", button.getText().toString());
        assertEquals("Free", text(R.id.price));
    }

    @Test
    public void aPreviewTheNetworkFailsClosesItsDialogWithAnError() throws Exception {
        // The API host is down only while the preview loads; once it fails, the error toast must
        // appear and the most recent dialog must no longer be showing.
        ShopServerProcess.whileDown("http.api.snapstudio.example", () -> {
            activity.onFrameClicked("101", "12");
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        });
        assertEquals(activity.getString(R.string.err_load_s, "frame"), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
