/*
 * Runs a frame shop screen that starts on a categories fragment and stacks category detail, frame
 * preview and search results fragments on the back stack as callbacks and menu taps arrive. Each
 * change to the search text restarts a one-second Handler delay, and when it fires a paged request
 * is sent whose response is routed to the results fragment found by tag and kept in
 * savedSearchResults. A rewarded interstitial ad view, reused from a shared helper when one
 * exists, unlocks download in the preview fragment when the ad ends and retries caching 30 seconds
 * after an error. The justReturned and backPressDisabled flags keep search view expand and
 * collapse from firing an extra search or popping the back stack when the user moves between
 * results and preview.
 */
package it.velderex.separatedphotoeditingapp.activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.MutableContextWrapper;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.vmax.android.ads.api.VmaxAdView;
import com.vmax.android.ads.common.VmaxAdListener;
import com.vmax.android.ads.exception.VmaxAdError;

import it.velderex.separatedphotoeditingapp.R;
import it.velderex.separatedphotoeditingapp.callback.SimplifiedFrameShopCallback;
import it.velderex.separatedphotoeditingapp.fragment.PicEditorFrameCatDetailsFragment;
import it.velderex.separatedphotoeditingapp.fragment.PicEditorFrameCategoriesFragment;
import it.velderex.separatedphotoeditingapp.fragment.PicEditorFramePreviewFragment;
import it.velderex.separatedphotoeditingapp.fragment.PicEditorFrameSearchResultsFragment;
import it.velderex.separatedphotoeditingapp.utils.CurrentFragmentHelper;
import it.velderex.separatedphotoeditingapp.utils.JsonHttpResponseHandler;
import it.velderex.separatedphotoeditingapp.utils.RequestParams;
import it.velderex.separatedphotoeditingapp.utils.VmaxMutableInstanceHelper;
import it.velderex.separatedphotoeditingapp.utils.VolleyRestClientUtils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PicEditorFramesActivity extends DefaultActivity implements SimplifiedFrameShopCallback {

    public static final String TAG = "EditorFrameFragment";
    /**
     * Created in onCreate and cleared in onDestroy; it only handles TRIGGER_SEARCH messages, sent
     * from onQueryTextChange.
     */
    private static Handler waitForTypingFinishHandler;
    private final int TRIGGER_SEARCH = 1;
    /**
     * Each keystroke removes the pending message and posts a new one, so typing "abc" quickly
     * sends a single search 1000 ms after the "c".
     */
    private final long SEARCH_TRIGGER_DELAY_IN_MS = 1000;
    private MenuItem searchMenuItem;
    private SearchView searchView;
    /**
     * Mirrors the results list: replaced by a search with skip 0 and extended by later pages, then
     * exposed through getSavedResults.
     */
    private JSONArray savedSearchResults;
    /**
     * Captured in onFrameClicked before the search view collapses; used to restore the box on
     * return and by repeatAPIRequest while the view is collapsed.
     */
    private String savedQuery;

    // Used to differentiate between automatic retriggering of search on return to activity and user-triggered searching
    // These only have influence when the user does a Search
    public void setJustReturned(boolean justReturned) {
        this.justReturned = justReturned;
    }

    /**
     * Set when back returns to the results; the setQuery call there changes the text and schedules
     * a trigger, which the handler then drops once and resets this flag, so the shown results are
     * not reloaded.
     */
    private boolean justReturned;
    /**
     * Read only by the collapse listener; it is true just inside collapseSearchMenuHelper(true),
     * so opening a preview collapses the search without popping the stack.
     */
    private boolean backPressDisabled;

    private Toolbar toolbar;

    private VmaxAdView rewardedVideoInterstitialAdView;

    /**
     * Recaches the ad and is posted with a 30000 ms delay from onAdError; onDestroy removes it so
     * it never runs after the activity is gone.
     */
    private Runnable onAdErrorRunnable;
    private Handler onAdErrorHandler;

    private VmaxAdListener adListener = new VmaxAdListener() {
        @Override
        public void onAdReady(VmaxAdView vmaxAdView) {
            Log.i("frames_ad_ready", vmaxAdView + "");
        }

        @Override
        public void onAdError(VmaxAdError vmaxAdError) {
            Log.i("frames_ad_error", vmaxAdError.getErrorDescription() + "");
            // Tells the preview fragment, if shown, through enableDownloadBtnText, then schedules
            // a caching retry.
            enableEmergencyDownload();
            onAdErrorHandler.postDelayed(onAdErrorRunnable, 30000);
        }

        @Override
        public void onAdDismissed(VmaxAdView vmaxAdView) {
            Log.i("caching_ad", "again");
            // Caching again after a dismissal prepares the next ad for the next preview.
            rewardedVideoInterstitialAdView.cacheAd();
        }

        @Override
        public void onAdEnd(boolean isVidCompleted, long reward) {
            // Download is unlocked on any ad end; isVidCompleted and reward are not checked.
            enableDownload();

        }

        @Override
        public void onAdStarted(VmaxAdView bannerAdView) {
            super.onAdStarted(bannerAdView);
        }

        // Looks up the preview by the same tag onFrameClicked adds it with; when no preview is
        // attached the lookup gives null and nothing is called.
        private void enableDownload() {
            PicEditorFramePreviewFragment pefpFrag = (PicEditorFramePreviewFragment) getSupportFragmentManager().findFragmentByTag("PicEditorFramePreview");
            if (pefpFrag != null) {
                pefpFrag.enableDownload();
            }
        }

        private void enableEmergencyDownload() {
            PicEditorFramePreviewFragment pefpFrag = (PicEditorFramePreviewFragment) getSupportFragmentManager().findFragmentByTag("PicEditorFramePreview");
            if (pefpFrag != null) {
                pefpFrag.enableDownloadBtnText();
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_fragment_appbarlayout_toolbar_activity);
        // Starts empty so a first page appended before any skip 0 search still has an array to go
        // into.
        savedSearchResults = new JSONArray();
        justReturned = false;
        onAdErrorHandler = new Handler();
        onAdErrorRunnable = new Runnable() {
            @Override
            public void run() {
                if (rewardedVideoInterstitialAdView != null) {
                    rewardedVideoInterstitialAdView.cacheAd();
                }
                onAdErrorHandler.removeCallbacks(this);
            }
        };
        // The query is read from searchView when the delayed message fires, not when it was
        // posted, so the latest text is searched.
        waitForTypingFinishHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case TRIGGER_SEARCH:
                        if (!justReturned) {
                            triggerSearch(searchView.getQuery().toString());
                        } else {
                            justReturned = false;
                        }
                        break;
                }
            }
        };
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.frames);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        // Added without a back stack entry, so the categories fragment stays underneath every
        // other fragment and is what back reveals last.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container, PicEditorFrameCategoriesFragment.newInstance("2"), "PicEditorFrameCategoriesFragment")
                .commit();
        // A shared instance is reused when available; its wrapped context is pointed at this
        // activity and the listener replaced, so callbacks reach this activity rather than an
        // earlier one.
        VmaxAdView vmaxAdView = VmaxMutableInstanceHelper.getUniqueMutableInstance("YOUR_ADSPOT_ID");
        Log.i("mutable_adview_state", vmaxAdView + "");
        if (vmaxAdView != null) {
            Log.i("mutable_adview_state", vmaxAdView.getAdState() + "");
            vmaxAdView.setAdListener(adListener);
            if (vmaxAdView.getContext() != null) {
                ((MutableContextWrapper) vmaxAdView.getContext()).setBaseContext(this);
            }
            rewardedVideoInterstitialAdView = vmaxAdView;
        } else {
            // With no shared instance a new one is created on this activity and caching starts
            // right away, so it can be ready when a preview needs it.
            rewardedVideoInterstitialAdView = VmaxAdView.getMutableInstance(this, "YOUR_ADSPOT_ID", VmaxAdView.UX_INTERSTITIAL);
            rewardedVideoInterstitialAdView.setAdListener(adListener);
            Log.i("caching_ad", "again");
            rewardedVideoInterstitialAdView.cacheAd();
        }
    }

    public VmaxAdView.AdState getAdState() {
        return rewardedVideoInterstitialAdView.getAdState();
    }

    /**
     * Does nothing unless the ad is in STATE_AD_READY; callers can check getAdState first.
     */
    public void showRewardVideo() {
        if (rewardedVideoInterstitialAdView.getAdState() == VmaxAdView.AdState.STATE_AD_READY) {
            rewardedVideoInterstitialAdView.showAd();
        }
    }

    @Override
    public void onBackPressed() {
        // Back presses are ignored while the ad view is shown.
        if (!rewardedVideoInterstitialAdView.isShown()) {
            Fragment activeFrag = CurrentFragmentHelper.getActiveFragment(this);
            Log.i("active_frag", activeFrag + " " + searchMenuItem.isActionViewExpanded());

            Fragment backPressDst = CurrentFragmentHelper.getBackPressDestination(this);
            if (activeFrag instanceof PicEditorFramePreviewFragment) {
                // Going back from a preview to results restores the title, re-expands the search
                // and puts savedQuery back, with justReturned set so that the delayed trigger is
                // skipped once and the existing results stay.
                if (backPressDst instanceof PicEditorFrameSearchResultsFragment) {
                    justReturned = true;
                    toolbar.setTitle(R.string.search);
                    searchMenuItem.setVisible(true);
                    searchMenuItem.expandActionView();
                    searchView.setQuery(savedQuery, true);
                    backPressDisabled = false;
                } else {
                    toolbar.setTitle(R.string.frames);
                }
            } else {
                toolbar.setTitle(R.string.frames);
            }
            // onFrameClicked hid the search item, so it is shown again for whichever fragment back
            // reveals.
            searchMenuItem.setVisible(true);
            super.onBackPressed();
        }
    }

    @Override
    public void onFrameClicked(String frameId, String categoryId) {
        // The query must be saved before collapsing, since the collapsed view is what the text is
        // later restored into.
        savedQuery = searchView.getQuery().toString();
        // Passing true stops the collapse listener from popping the results fragment, which must
        // stay beneath the preview.
        collapseSearchMenuHelper(true);
        searchMenuItem.setVisible(false);

        // add rather than replace keeps the fragment below alive, so back returns to it with its
        // state intact.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container, PicEditorFramePreviewFragment.newInstance(frameId, categoryId), "PicEditorFramePreview")
                .addToBackStack("PicEditorFramePreview")
                .commit();


    }

    @Override
    public void onFrameDetailClicked(String categoryId) {
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container, PicEditorFrameCatDetailsFragment.newInstance(categoryId), "FrameCatDetailsFragment")
                .addToBackStack("FrameCatDetailsFragment")
                .commit();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // searchMenuItem and searchView are only set here, so onBackPressed, onFrameClicked and
        // repeatAPIRequest depend on the menu having been created.
        searchMenuItem = menu.findItem(R.id.search);
        searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchView.clearFocus();
                // Returning false leaves submit handling to the SearchView; searching is driven
                // only by the text change delay.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                waitForTypingFinishHandler.removeMessages(TRIGGER_SEARCH);
                waitForTypingFinishHandler.sendEmptyMessageDelayed(TRIGGER_SEARCH, SEARCH_TRIGGER_DELAY_IN_MS);
                return false;
            }
        });
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing while a frame preview is being opened must not pop the back stack
                Log.i("back_press", backPressDisabled + "");
                if (!backPressDisabled) {
                    // A collapse the user makes pops the top entry, normally the search results
                    // fragment added in onOptionsItemSelected.
                    getSupportFragmentManager().popBackStack();

                    toolbar.setTitle(R.string.frames);
                }
                return true; // Return true to collapse action view
            }
        });
        return true;
    }

    /**
     * The flag is put back to false right after collapseActionView, so it affects only the
     * collapse listener call made during that collapse.
     */
    private void collapseSearchMenuHelper(boolean disableBackPressed) {
        backPressDisabled = disableBackPressed;
        searchMenuItem.collapseActionView();
        backPressDisabled = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                returnValue = true;
                break;
            case R.id.search:
                toolbar.setTitle(R.string.search);
                // Skipped when results are already on top, so repeated taps do not stack duplicate
                // results fragments.
                if (!(CurrentFragmentHelper.getActiveFragment(PicEditorFramesActivity.this) instanceof PicEditorFrameSearchResultsFragment)) {
                    getSupportFragmentManager().beginTransaction()
                            .add(R.id.fragment_container, PicEditorFrameSearchResultsFragment.newInstance(), "SearchResultsFragment")
                            .addToBackStack("SearchResultsFragment")
                            .commit();
                }
                returnValue = true;
                break;
        }

        return returnValue;
    }

    /**
     * skipParam is the offset into the results: 0 starts a new search that replaces the list, any
     * other value fetches a further page that is appended; the request sends keyword, row 3 and
     * skip.
     */
    public void doMySearch(String query, final int skipParam) {
        final long start = System.currentTimeMillis();
        // The results fragment is found once by tag when the request starts and that reference is
        // used by every callback below.
        final Fragment frag = getSupportFragmentManager().findFragmentByTag("SearchResultsFragment");
        RequestParams params = new RequestParams();
        params.put("keyword", query);
        params.put("row", 3);
        params.put("skip", skipParam);
        VolleyRestClientUtils.get(getString(R.string.PATH_SHOP_SEARCH), TAG, params, true, false, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                Log.i("query_time", (System.currentTimeMillis() - start) + "ms");
                Log.d(TAG, "Response : " + response.toString());
                ((PicEditorFrameSearchResultsFragment) frag).setLoading(false);
                try {
                    Log.d(TAG, "Response Count: " + response.getJSONObject("items").getJSONArray("frames").length());
                    String status = response.getString("status");
                    // "000" carries frames, "003" means nothing found and ends paging, "002" means
                    // no keyword, and any other status counts as a failed load.
                    if (VolleyRestClientUtils.STATUS_OK.equals(status)) {
                        JSONArray frames = response.getJSONObject("items").getJSONArray("frames");
                        if (frag != null) {
                            justReturned = false;
                            // A skip of 0 replaces both the fragment's list and savedSearchResults
                            // with this page.
                            if (skipParam == 0) {
                                ((PicEditorFrameSearchResultsFragment) frag).updateSearchResults(frames);
                                savedSearchResults = frames;
                            } else {

                                ((PicEditorFrameSearchResultsFragment) frag).appendSearchResults(frames);
                                try {
                                    for (int i = 0; i < frames.length(); i++) {
                                        // Copies each object of the page into savedSearchResults
                                        // so it keeps matching the appended list.
                                        savedSearchResults.put(frames.getJSONObject(i));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        ((PicEditorFrameSearchResultsFragment) frag).incrementStep();
                        ((PicEditorFrameSearchResultsFragment) frag).loadSucceed();
                        // An empty page means there are no more results to load
                        if (frames.length() == 0) {
                            ((PicEditorFrameSearchResultsFragment) frag).setHasMore(false);
                        }
                    } else if (VolleyRestClientUtils.STATUS_RESOURCE_NOT_FOUND.equals(status)) {
                        // frame search found nothing
                        ((PicEditorFrameSearchResultsFragment) frag).setHasMore(false);
                        ((PicEditorFrameSearchResultsFragment) frag).loadSucceed();
                        Log.e(TAG, "frame search found nothing");
                    } else if (VolleyRestClientUtils.INCOMPLETE_PARAMETER.equals(status)) {
                        ((PicEditorFrameSearchResultsFragment) frag).setHasMore(false);
                        ((PicEditorFrameSearchResultsFragment) frag).searchQueryEmpty();
                        Log.e(TAG, "where's the keyword?");
                    } else {
                        ((PicEditorFrameSearchResultsFragment) frag).loadFailed();
                        Log.e(TAG, "unknown status");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Exception:" + e.getMessage());
                    ((PicEditorFrameSearchResultsFragment) frag).loadFailed();
                }
                ((PicEditorFrameSearchResultsFragment) frag).finishLoadScreen();
            }

            @Override
            public void onJSONError(String responseString) {
                Log.e("JSON_Error", responseString);
                ((PicEditorFrameSearchResultsFragment) frag).loadFailed();
                ((PicEditorFrameSearchResultsFragment) frag).setLoading(false);
            }

            @Override
            public void onFailure(String errMessage, int statusCode, Map<String, String> headers, byte[] responseBytes) {
                if (errMessage != null) {
                    Log.e("query_failure", errMessage);
                }
                ((PicEditorFrameSearchResultsFragment) frag).loadFailed();
                ((PicEditorFrameSearchResultsFragment) frag).setLoading(false);
            }
        });
    }

    /**
     * The count already shown is used as the skip, e.g. 6 frames on screen asks for results
     * starting after the sixth; the query comes from the expanded view or else from savedQuery.
     */
    public void repeatAPIRequest(int numFramesExisting) {
        doMySearch(searchMenuItem.isActionViewExpanded() ? searchView.getQuery().toString() : savedQuery, numFramesExisting);
    }

    private void triggerSearch(String keyword) {
        // An empty keyword sends nothing, so clearing the box leaves the previous results in
        // place.
        if (!keyword.isEmpty()) {
            Fragment activeFrag = CurrentFragmentHelper.getActiveFragment(this);
            // Paging state is reset on the shown results fragment before a new keyword, so step
            // and hasMore do not carry over from the last query.
            if (activeFrag instanceof PicEditorFrameSearchResultsFragment) {
                ((PicEditorFrameSearchResultsFragment) activeFrag).resetStep();
                ((PicEditorFrameSearchResultsFragment) activeFrag).setHasMore(true);
                ((PicEditorFrameSearchResultsFragment) activeFrag).initialLoadScreen();
            }

            doMySearch(keyword, 0);
        }
    }

    @Override
    protected void onDestroy() {
        // The pending search and ad retry are dropped, and the static field cleared, so nothing
        // keeps this destroyed activity or runs on it.
        if (waitForTypingFinishHandler != null) waitForTypingFinishHandler.removeMessages(TRIGGER_SEARCH);
        // Removing the retry runnable here stops a pending caching retry from running after the
        // activity is destroyed.
        onAdErrorHandler.removeCallbacks(onAdErrorRunnable);
        waitForTypingFinishHandler = null;
        // The shared ad view outlives this activity.
        VmaxMutableInstanceHelper.release(rewardedVideoInterstitialAdView, this);
        super.onDestroy();
    }

    /**
     * Returns the field itself, so callers see later pages as they arrive and any change they make
     * alters the saved list.
     */
    public JSONArray getSavedResults() {
        return savedSearchResults;
    }
}
