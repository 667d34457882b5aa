/*
 * Wraps a fragment's layout in a pull-to-refresh container and drives paging for its RecyclerView.
 * inflateFragmentView must run before setReyclerView, which wires the swipe layout and the scroll
 * listener to the list. Subclasses mark work with loadData, call loadSucceed or loadFailed when it
 * ends, and override requestRefresh, onRefreshed and onLoadMore to fetch data. The scroll listener
 * calls onLoadMore near the list end while isLoading is false. loadFinished does not clear
 * isLoading itself; a one-shot adapter observer clears it on the next data change, so the listener
 * stays quiet until new items reach the adapter.
 */
package it.velderex.separatedphotoeditingapp.fragment;

import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.melnykov.fab.FloatingActionButton;

import it.velderex.separatedphotoeditingapp.R;
import it.velderex.separatedphotoeditingapp.adapter.CursorRecyclerAdapter;
import it.velderex.separatedphotoeditingapp.callback.ScrollableFloatingActionButton;
import it.velderex.separatedphotoeditingapp.view.LoadMoreView;
import it.velderex.separatedphotoeditingapp.view.RecyclerSwipeRefreshLayout;

/**
 * Extend this class when fragment is using a Recycler View for its main layout.
 * It has some useful methods for managing loading progresses and errors.
 *
 */
public abstract class DefaultRecyclerFragment extends DefaultFragment {

    private RecyclerView recyclerView;

    /**
     * Footer added to a CursorRecyclerAdapter while more items load; while it is null, no footer
     * is added or removed.
     */
    protected LoadMoreView loadMoreView;

    /**
     * isLoading blocks scroll-triggered onLoadMore calls; isRequestMore is true from onLoadMore
     * until the next onRefreshed.
     */
    protected boolean isLoading = false, isRequestMore = false;

    /**
     * Slack, in items, used in the scroll listener's near-end test; a larger value starts loading
     * more items earlier.
     */
    protected int visibleThreshold = 3;

    /**
     * Throttle flag for loadFailed's toast, false for 2000 ms after each toast it shows.
     */
    private boolean showToast = true;

    protected RecyclerSwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Builds FrameLayout, then RecyclerSwipeRefreshLayout, then the inflated layout, and returns
     * the FrameLayout for onCreateView. The container supplies the context, so it must not be
     * null; the inflated view is not attached to it because the wrapper is returned instead.
     */
    public View inflateFragmentView(LayoutInflater inflater, ViewGroup container, int resourceLayout) {
        View viewFragment = inflater.inflate(resourceLayout, container, false);

        mSwipeRefreshLayout = new RecyclerSwipeRefreshLayout(container.getContext(), null);
        mSwipeRefreshLayout.addView(viewFragment, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mSwipeRefreshLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mSwipeRefreshLayout.setColorSchemeResources(
                R.color.color_refresh_1,
                R.color.color_refresh_2,
                R.color.color_refresh_3,
                R.color.color_refresh_4);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Makes sure the spinner is on, since requestRefresh(true) skips its own spinner
                // post.
                if (!mSwipeRefreshLayout.isRefreshing()) {
                    mSwipeRefreshLayout.setRefreshing(true);
                }
                DefaultRecyclerFragment.this.requestRefresh(true);
            }
        });
        FrameLayout frameLayout = new FrameLayout(container.getContext());
        frameLayout.addView(mSwipeRefreshLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        return frameLayout;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Attaches the activity's floating action button to this list only while the fragment is
        // visible, the list exists and the activity is active.
        if(isVisibleToUser && recyclerView != null && isActivityActive()) {
            if(getActivity() instanceof ScrollableFloatingActionButton) {
                FloatingActionButton fab = ((ScrollableFloatingActionButton)getActivity()).getFloatingActionButton();
                if(fab != null) {
                    fab.attachToRecyclerView(recyclerView);
                }
            }
        }
    }

    /**
     * Needs mSwipeRefreshLayout from inflateFragmentView first. Replaying the visible hint covers
     * a fragment that became visible before its list existed, when setUserVisibleHint could not
     * attach the button.
     */
    protected void setReyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        mSwipeRefreshLayout.setRecyclerView(recyclerView);
        this.recyclerView.addOnScrollListener(scrollListener);

        if(getUserVisibleHint()) {
            setUserVisibleHint(true);
        }
    }

    protected RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        // Kept in the listener between callbacks; for a staggered grid, firstVisibleItem keeps its
        // previous value when no positions are returned.
        int visibleItemCount, totalItemCount, firstVisibleItem;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                visibleItemCount = recyclerView.getChildCount();
                totalItemCount = linearLayoutManager.getItemCount();
                firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();
                // Fires when the items past the visible window number at most firstVisibleItem +
                // visibleThreshold. With 20 items, 5 visible and a threshold of 3, 15 <= first + 3
                // holds from first visible position 12 on. Requiring more items than are visible
                // keeps a list that fits on screen from triggering paging.
                if (!isLoading && totalItemCount > visibleItemCount) {
                    if (totalItemCount - visibleItemCount <= (firstVisibleItem + visibleThreshold)) {
                        onLoadMore();
                    }
                }
            }
            else if(recyclerView.getLayoutManager() instanceof StaggeredGridLayoutManager) {
                StaggeredGridLayoutManager staggeredGridLayoutManager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
                visibleItemCount = recyclerView.getChildCount();
                totalItemCount = staggeredGridLayoutManager.getItemCount();
                // Only the first span's position is used as the list's first visible item.
                int[] firstVisibleItemsPos = staggeredGridLayoutManager.findFirstVisibleItemPositions(null);
                if(firstVisibleItemsPos != null && firstVisibleItemsPos.length > 0) {
                    firstVisibleItem = firstVisibleItemsPos[0];
                }
                if (!isLoading && totalItemCount > visibleItemCount) {
                    if (totalItemCount - visibleItemCount <= (firstVisibleItem + visibleThreshold)) {
                        onLoadMore();
                    }
                }
            }
        }
    };

    /**
     * Called when a request starts, so that further scrolling does not call onLoadMore again.
     */
    protected void loadData() {
        isLoading = true;
    }

    /**
     * Stops the spinner, then registers a one-shot observer that clears isLoading on the next full
     * change or range removal and unregisters itself. It is registered before the footer is
     * removed, so a notification raised by that removal can count. With no list or no adapter,
     * isLoading is left as it was.
     */
    protected void loadFinished() {
        mSwipeRefreshLayout.setRefreshing(false);
        if(recyclerView != null) {
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                    @Override
                    public void onChanged() {
                        super.onChanged();
                        Log.i(DefaultRecyclerFragment.this.getClass().getName(), "onChanged");
                        adapter.unregisterAdapterDataObserver(this);
                        isLoading = false;
                    }

                    @Override
                    public void onItemRangeRemoved(int positionStart, int itemCount) {
                        Log.i(DefaultRecyclerFragment.this.getClass().getName(), "onItemRangeRemoved:" + positionStart + ", itemcount:" + itemCount);
                        adapter.unregisterAdapterDataObserver(this);
                        isLoading = false;
                    }
                });

                if (adapter instanceof CursorRecyclerAdapter && loadMoreView != null) {
                    ((CursorRecyclerAdapter) adapter).removeFooter(loadMoreView);
                }

            }
        }
    }

    protected void loadSucceed() {
        loadFinished();
    }

    protected void loadFailed(String toastMessage) {
        loadFinished();
        // The flag is dropped after a toast and restored by a Runnable delayed 2000 ms on a
        // Handler for the current thread, so at most one failure toast appears in that window.
        if (isActivityActive() && toastMessage != null && showToast) {
            Toast.makeText(getContext(), toastMessage, Toast.LENGTH_SHORT).show();
            showToast = false;
            //Prevents too many toasts appearing at the same time
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showToast = true;
                }
            }, 2000);

        }
    }

    /**
     * forcedByUser is true when the swipe gesture already shows the spinner; other refreshes post
     * setRefreshing(true) to the layout instead of calling it directly. Ends in onRefreshed, which
     * resets isRequestMore.
     */
    protected void requestRefresh(boolean forcedByUser) {

        if (!forcedByUser) {
            mSwipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(true);
                }
            });
        }

        onRefreshed();
    }

    protected void onRefreshed() {
        isRequestMore = false;
    }

    /**
     * Leaves isLoading unchanged, so later scroll events can call this again until loadData sets
     * it. The footer is added through post on the list, because RecyclerView rejects adapter
     * changes made inside a scroll callback.
     */
    protected void onLoadMore() {
        isRequestMore = true;
        if (recyclerView != null) {
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null && adapter instanceof CursorRecyclerAdapter && loadMoreView != null) {
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        ((CursorRecyclerAdapter) adapter).addFooter(loadMoreView);
                        Log.i(DefaultRecyclerFragment.class.getName(), "onLoadMore -> addFooter");
                    }
                });
            }
        } else {
            Log.d(DefaultRecyclerFragment.class.getName(), "recyclerView null");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
