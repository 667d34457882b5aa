/*
 * Shows search results as a three-column sectioned grid, one section per JSON object, and asks for
 * more results as the user nears the end of the list. The scroll listener calls onLoadMore, which
 * shows a footer and asks PicEditorFramesActivity to repeat its request with the current skipStep.
 * hasMore, isLoading and skipStep change only through the public setters and step methods, so the
 * paging state is whatever the caller last set. onViewCreated must run before the other public
 * methods, since they use the views and adapter it sets up.
 */
package it.velderex.separatedphotoeditingapp.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;

import it.velderex.separatedphotoeditingapp.R;
import it.velderex.separatedphotoeditingapp.activity.PicEditorFramesActivity;
import it.velderex.separatedphotoeditingapp.data.SearchCategorySection;
import it.velderex.separatedphotoeditingapp.utils.RecyclerGridSpaceDecoration;
import it.velderex.separatedphotoeditingapp.view.LoadMoreView;

import org.json.JSONArray;
import org.json.JSONException;

public class PicEditorFrameSearchResultsFragment extends DefaultFragment implements  View.OnClickListener {
    public static final String TAG = "SearchResultsFragment";
    private RecyclerView grid;
    private SectionedRecyclerViewAdapter sectionedSearchResultsAdapter;

    private ProgressBar progressBarMain;

    /**
     * While false, onLoadMore returns without showing the footer or sending a request.
     */
    private boolean hasMore = true;
    /**
     * Set true by onLoadMore; while true the scroll listener never triggers another load, so
     * loading stays blocked until setLoading(false) is called.
     */
    private boolean isLoading = false;

    /**
     * How close to the end of the list, in items, a load starts; see the worked example in the
     * scroll listener.
     */
    protected int visibleThreshold = 3;

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public void setLoading(boolean loading) {
        isLoading = loading;
    }


    /**
     * Offset passed to repeatAPIRequest; 0 marks the first page, which onClick uses to decide
     * whether a retry clears the grid.
     */
    private int skipStep = 0;

    public void resetStep() { skipStep = 0; }
    /**
     * Advances by 3 per page, giving 0, 3, 6 and so on; onLoadMore only reads the value, so
     * callers must advance it themselves.
     */
    public void incrementStep() { skipStep += 3; }

    private RelativeLayout retryLayout;
    private RelativeLayout loadMoreLayout;
    private RelativeLayout searchQueryEmptyLayout;

    public static PicEditorFrameSearchResultsFragment newInstance() {
        return new PicEditorFrameSearchResultsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.grid_card_detail_shop_no_toolbar_extra_retry_overlay, container, false);
    }

    @Override
    protected void switchView(View oldView, View newView) {
        // GONE rather than INVISIBLE, so the hidden view takes no space; used to swap the grid and
        // the main progress bar.
        oldView.setVisibility(View.GONE);
        newView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // All three overlays start hidden; retry and empty-query clicks both go to onClick.
        retryLayout = (RelativeLayout) view.findViewById(R.id.retry_view_layout);
        retryLayout.setVisibility(View.GONE);
        retryLayout.setOnClickListener(this);

        loadMoreLayout = (RelativeLayout) view.findViewById(R.id.loading_more_layout);
        // The load-more footer content is built in code and added to the container.
        loadMoreLayout.addView(new LoadMoreView(getActivity()));
        loadMoreLayout.setVisibility(View.GONE);

        searchQueryEmptyLayout = (RelativeLayout) view.findViewById(R.id.empty_query_view_layout);
        searchQueryEmptyLayout.setOnClickListener(this);
        searchQueryEmptyLayout.setVisibility(View.GONE);

        progressBarMain = view.findViewById(R.id.progressMain);
        grid = view.findViewById(R.id.grid);
        int spacingInPixels = getResources().getDimensionPixelSize(R.dimen.grid_spacing_high);
        // Spacing for 3 columns, matching the span count of the layout manager below; the two
        // numbers must change together.
        grid.addItemDecoration(new RecyclerGridSpaceDecoration(3, spacingInPixels, true));
        grid.setHasFixedSize(true);
        sectionedSearchResultsAdapter = new SectionedRecyclerViewAdapter();
        grid.setAdapter(sectionedSearchResultsAdapter);
        GridLayoutManager mLayoutManager = new GridLayoutManager(getActivity(), 3);
        // A header fills all 3 spans so each section starts on its own row; any other view type
        // takes 1 span, giving three items per row.
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                switch (sectionedSearchResultsAdapter.getSectionItemViewType(position)) {
                    case SectionedRecyclerViewAdapter.VIEW_TYPE_HEADER:
                        return 3;
                    default:
                    case SectionedRecyclerViewAdapter.VIEW_TYPE_ITEM_LOADED:
                        return 1;
                }
            }
        });
        grid.setLayoutManager(mLayoutManager);
        // Added after the layout manager is set, because the listener reads the layout manager on
        // every scroll.
        grid.addOnScrollListener(scrollListener);
    }

    @Override
    public void onResume() {
        super.onResume();

        // When returning to this screen, cached results are redrawn.
        JSONArray savedResults = ((PicEditorFramesActivity) getActivity()).getSavedResults();

        // A null value, when nothing has been saved, leaves the grid as it is.
        if (savedResults != null) {
            updateSearchResults(savedResults);
        }
    }
    protected RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        // Kept between calls; firstVisibleItem keeps its last value when the staggered branch gets
        // no positions.
        int visibleItemCount, totalItemCount, firstVisibleItem;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // GridLayoutManager extends LinearLayoutManager, so the grid built in onViewCreated
            // goes through this branch.
            if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                visibleItemCount = recyclerView.getChildCount();
                totalItemCount = layoutManager.getItemCount();
                firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                // Loads when no load is running, the list is longer than the screen, and the first
                // visible position is within visibleThreshold of the last screenful. Example: 30
                // items, 12 on screen, threshold 3: 30 - 12 = 18 <= first + 3 first holds at
                // position 15. With 12 or fewer items it never fires.
                if (!isLoading && totalItemCount > visibleItemCount
                        && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {

                    Log.i("on_load_more", "loading");
                    onLoadMore();
                }
            } else if (recyclerView.getLayoutManager() instanceof StaggeredGridLayoutManager) {
                StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
                visibleItemCount = recyclerView.getChildCount();
                totalItemCount = layoutManager.getItemCount();
                int[] firstVisibleItems = null;
                // Takes the first span's first visible position as the reference for the same
                // test.
                firstVisibleItems = layoutManager.findFirstVisibleItemPositions(firstVisibleItems);
                if (firstVisibleItems != null && firstVisibleItems.length > 0) {
                    firstVisibleItem = firstVisibleItems[0];
                }

                if (!isLoading && totalItemCount > visibleItemCount
                        && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {

                    Log.i("on_load_more", "loading");
                    onLoadMore();
                }
            }
        }
    };

    /**
     * Replaces every section; an empty array leaves the grid empty.
     */
    public void updateSearchResults(JSONArray searchResults) {
        sectionedSearchResultsAdapter.removeAllSections();
        appendSearchResults(searchResults);
    }

    /**
     * Adds one SearchCategorySection per array element after the existing sections. A malformed
     * element ends the loop, the sections added before it stay, and the adapter is still notified.
     */
    public void appendSearchResults(JSONArray searchResults) {

        try {

            for (int i = 0; i < searchResults.length(); i++) {

                sectionedSearchResultsAdapter.addSection(new SearchCategorySection(getActivity(), searchResults.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sectionedSearchResultsAdapter.notifyDataSetChanged();
    }

    /**
     * Shows the main progress bar in place of the grid.
     */
    public void initialLoadScreen() {
        switchView(grid, progressBarMain);
    }

    public void finishLoadScreen() {
        switchView(progressBarMain, grid);
    }
    protected void onLoadMore() {
        // end has been reached

        Log.i(TAG, "loadMore, hasMore:" + hasMore);
        // Only the footer is shown here; skipStep is sent unchanged.
        if (hasMore) {
            loadMoreLayout.setVisibility(View.VISIBLE);
            isLoading = true;

            ((PicEditorFramesActivity)getActivity()).repeatAPIRequest(skipStep);

        }
    }

    /**
     * Hides the load-more and empty-query overlays and leaves the retry overlay as it is.
     */
    public void loadSucceed() {
        loadMoreLayout.setVisibility(View.GONE);
        searchQueryEmptyLayout.setVisibility(View.GONE);
    }

    /**
     * Leaves only the retry overlay visible.
     */
    public void loadFailed() {
        retryLayout.setVisibility(View.VISIBLE);
        loadMoreLayout.setVisibility(View.GONE);
        searchQueryEmptyLayout.setVisibility(View.GONE);
    }

    /**
     * Leaves only the empty-query overlay visible.
     */
    public void searchQueryEmpty() {
        retryLayout.setVisibility(View.GONE);
        loadMoreLayout.setVisibility(View.GONE);
        searchQueryEmptyLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {

        // Retry clears the grid when the first page failed (a later page keeps the pages shown) and
        // resends the request with the current skipStep. A click on the empty-query layout matches
        // no branch and does nothing.
        if (v == retryLayout) {
            if (skipStep == 0) sectionedSearchResultsAdapter.removeAllSections();
            sectionedSearchResultsAdapter.notifyDataSetChanged();
            //Now we're back to loading

            ((PicEditorFramesActivity)getActivity()).repeatAPIRequest(skipStep);
            retryLayout.setVisibility(View.GONE);
        }
    }
}
