/*
 * Shows sticker search results in a paged grid and asks the hosting StickerActivity for each next
 * page as the user scrolls near the end. The activity performs each request through
 * repeatAPIRequest with the current skip offset. It then calls back into the fragment to replace
 * or extend the results, to switch between the progress bar and the grid, and to show the loading
 * footer, the retry overlay or the empty-query overlay. The paging state (skipStep, hasMore,
 * isLoading) is written by the activity through the public setters and read here when scrolling or
 * retrying. On resume, results the activity kept are put back into the grid.
 */
package it.velderex.separatedphotoeditingapp.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.velderex.separatedphotoeditingapp.R;
import it.velderex.separatedphotoeditingapp.activity.StickerActivity;
import it.velderex.separatedphotoeditingapp.adapter.StickerSearchResultsAdapter;

import org.json.JSONArray;

public class StickerShopSearchFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = "StickerShopSearchFrag";

    private RecyclerView grid;
    private StickerSearchResultsAdapter ssrAdapter;

    /**
     * Column count for the grid layout manager built in onViewCreated; it is read only there, so
     * changing it afterwards does not affect an existing grid.
     */
    private int colNumber = 3;

    private ProgressBar progBar;

    /**
     * Cleared by the activity through setHasMore once no further pages exist; while false,
     * onLoadMore requests nothing, however far the user scrolls.
     */
    private boolean hasMore = true;

    /**
     * Set true by onLoadMore and cleared only through setLoading, so the activity has to call
     * setLoading(false) after each page or no further page is ever requested.
     */
    private boolean isLoading = false;

    /**
     * The minimum amount of items to have below your current scroll position, before loading more.
     */
    protected int visibleThreshold = 3;

    /**
     * step to pass to the skip option in the request
     */
    private int skipStep = 0;

    private RelativeLayout retryLayout;
    private RelativeLayout loadMoreLayout;
    private RelativeLayout searchQueryEmptyLayout;

    public StickerShopSearchFragment() {

    }

    public void resetStep() {
        skipStep = 0;
    }

    /**
     * onLoadMore and a retry both send skipStep as it stands, so the offset only advances through
     * this method and only goes back to 0 through resetStep.
     */
    public void incrementStep() {
        //need to increment the skipStep!
        skipStep += 15;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public void setLoading(boolean loading) {
        isLoading = loading;
    }

    /**
     * Factory method to create a new instance of the fragment
     */
    public static StickerShopSearchFragment newInstance() {
        return new StickerShopSearchFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.grid_card_detail_shop_no_toolbar_extra_retry_overlay, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        progBar = (ProgressBar) view.findViewById(R.id.progressMain);

        grid = (RecyclerView) view.findViewById(R.id.grid);

        // The adapter starts with no data; updateSearchResults and appendSearchResults fill it
        // later.
        ssrAdapter = new StickerSearchResultsAdapter(getActivity(), null);
        grid.setAdapter(ssrAdapter);

        // GridLayoutManager is a subclass of LinearLayoutManager, so the scroll listener's first
        // branch handles this grid.
        GridLayoutManager mLayoutManager = new GridLayoutManager(getActivity(), colNumber);
        grid.setLayoutManager(mLayoutManager);

        grid.addOnScrollListener(scrollListener);

        // Every overlay field is assigned in this method, so the activity's callbacks
        // (loadSucceed, loadFailed, searchQueryEmpty) and onLoadMore rely on the view having been
        // created first.
        retryLayout = (RelativeLayout) view.findViewById(R.id.retry_view_layout);
        retryLayout.setVisibility(View.GONE);
        retryLayout.setOnClickListener(this);
        retryLayout.setBackgroundColor(getResources().getColor(R.color.black_more_transparant));
        // The overlay's direct image and text children are tinted white so they stand out on the
        // translucent dark backdrop set just above; nested children are not reached.
        for (int i = 0; i < retryLayout.getChildCount(); i++) {
            if (retryLayout.getChildAt(i) instanceof ImageView) {
                ((ImageView) retryLayout.getChildAt(i)).setColorFilter(getResources().getColor(R.color.white));
            } else if (retryLayout.getChildAt(i) instanceof TextView) {
                ((TextView) retryLayout.getChildAt(i)).setTextColor(getResources().getColor(R.color.white));
            }
        }

        loadMoreLayout = (RelativeLayout) view.findViewById(R.id.loading_more_layout);
        loadMoreLayout.setVisibility(View.GONE);

        searchQueryEmptyLayout = (RelativeLayout) view.findViewById(R.id.empty_query_view_layout);
        searchQueryEmptyLayout.setOnClickListener(this);
        searchQueryEmptyLayout.setVisibility(View.GONE);
        searchQueryEmptyLayout.setBackgroundColor(getResources().getColor(R.color.black_more_transparant));
        for (int i = 0; i < searchQueryEmptyLayout.getChildCount(); i++) {
            if (searchQueryEmptyLayout.getChildAt(i) instanceof ImageView) {
                ((ImageView) searchQueryEmptyLayout.getChildAt(i)).setColorFilter(getResources().getColor(R.color.white));
            } else if (searchQueryEmptyLayout.getChildAt(i) instanceof TextView) {
                ((TextView) searchQueryEmptyLayout.getChildAt(i)).setTextColor(getResources().getColor(R.color.white));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        //check if there are saved results
        JSONArray savedResults = ((StickerActivity) getActivity()).getSavedResults();
        // Results kept by the activity are shown again on resume.
        if (savedResults != null) {
            updateSearchResults(savedResults);
        }
    }

    /**
     * Replaces what the grid shows instead of adding to it: the adapter is swapped to an empty
     * array first, then the given results are appended.
     */
    public void updateSearchResults(final JSONArray updatedResults) {
        //update adapter data set
        // The adapter fills an array of its own: appendSearchResults adds a page to the adapter's
        // array, and the activity adds the same page to the array it keeps.
        ssrAdapter.swapAdapter(new JSONArray());
        ssrAdapter.appendAdapterDataset(updatedResults);
    }

    public void appendSearchResults(final JSONArray toAppend) {
        //update adapter data set
        ssrAdapter.appendAdapterDataset(toAppend);
    }

    public void initialLoadScreen() {
        // Hides the grid and shows the progress bar; finishLoadScreen does the reverse.
        switchView(grid, progBar);
    }

    public void finishLoadScreen() {
        switchView(progBar, grid);
    }

    /**
     * Requests the next page once the user has scrolled close enough to the end of the list.
     **/
    protected RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        // Kept as fields of the listener, so in the staggered branch firstVisibleItem keeps its
        // value from the last scroll when no position is returned.
        int firstVisibleItem, visibleItemCount, totalItemCount;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                visibleItemCount = recyclerView.getChildCount();
                totalItemCount = linearLayoutManager.getItemCount();
                firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();

                // Example: 30 items, 9 children on screen, threshold 3. Then 30 - 9 = 21 <= first
                // + 3 holds once the first visible position reaches 18. The total > visible test
                // keeps a list that fits on one screen from asking for a page on every scroll.
                if (!isLoading && (totalItemCount > visibleItemCount) && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
                    onLoadMore();
                }

            } else if (recyclerView.getLayoutManager() instanceof StaggeredGridLayoutManager) {
                StaggeredGridLayoutManager staggeredGridLayoutManager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();

                visibleItemCount = recyclerView.getChildCount();
                totalItemCount = staggeredGridLayoutManager.getItemCount();

                int[] firstVisibleItems = null;
                // Passing null lets the layout manager allocate an array with one entry per span;
                // only the first span's position is used below.
                firstVisibleItems = staggeredGridLayoutManager.findFirstVisibleItemPositions(firstVisibleItems);

                if (firstVisibleItems != null && firstVisibleItems.length > 0) {
                    firstVisibleItem = firstVisibleItems[0];
                }

                if (!isLoading && (totalItemCount > visibleItemCount) && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
                    onLoadMore();
                }
            }
        }
    };

    protected void onLoadMore() {
        Log.i(TAG, "loadMore, hasMore:" + hasMore);
        // When hasMore is false, nothing is requested and isLoading stays false.
        if (hasMore) {
            //show the loading more footer view
            loadMoreLayout.setVisibility(View.VISIBLE);
            isLoading = true;
            ((StickerActivity) getActivity()).repeatAPIRequest(skipStep);
        }
    }

    /**
     * Leaves the retry overlay as it is; onClick hides it when the retry is sent.
     */
    public void loadSucceed() {
        loadMoreLayout.setVisibility(View.GONE);
        searchQueryEmptyLayout.setVisibility(View.GONE);
    }

    public void loadFailed() {
        retryLayout.setVisibility(View.VISIBLE);
        loadMoreLayout.setVisibility(View.GONE);
        searchQueryEmptyLayout.setVisibility(View.GONE);
    }

    public void searchQueryEmpty() {
        retryLayout.setVisibility(View.GONE);
        loadMoreLayout.setVisibility(View.GONE);
        searchQueryEmptyLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // The grid is emptied when the first page failed (a later page keeps the pages shown) before
        // the same skipStep is requested again.
        if (v == retryLayout) {
            //replace the current data set with empty data set
            if (skipStep == 0) ssrAdapter.swapAdapter(new JSONArray());
            ((StickerActivity) getActivity()).repeatAPIRequest(skipStep);
            retryLayout.setVisibility(View.GONE);
        }
    }

    protected void switchView(View fromView, View toView) {
        fromView.setVisibility(View.GONE);
        toView.setVisibility(View.VISIBLE);
    }

}
