/*
 * Shows a three-column grid of shop frames for one category, given as the "sort" argument, and
 * fills a content provider from a paged HTTP request. A CursorLoader selects the provider rows
 * whose category equals sort and swaps them into the adapter, so network results reach the grid
 * only through the provider and the loader. loadData asks for 21 items starting at paramSkip. On
 * success a background task either replaces the category's rows (refresh) or appends to them
 * (load-more), then advances paramSkip. The base class triggers onRefreshed and onLoadMore, and
 * hasMore stops paging once the server answers resource-not-found.
 */
package it.velderex.separatedphotoeditingapp.fragment;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import it.velderex.separatedphotoeditingapp.VeldeRexApp;
import it.velderex.separatedphotoeditingapp.R;
import it.velderex.separatedphotoeditingapp.adapter.CursorRecyclerAdapter;
import it.velderex.separatedphotoeditingapp.adapter.SimplifiedShopFrameAdapter;
import it.velderex.separatedphotoeditingapp.data.ShopFrame;
import it.velderex.separatedphotoeditingapp.utils.JsonHttpResponseHandler;
import it.velderex.separatedphotoeditingapp.utils.RecyclerGridSpaceDecoration;
import it.velderex.separatedphotoeditingapp.utils.RequestParams;
import it.velderex.separatedphotoeditingapp.utils.VolleyRestClientUtils;
import it.velderex.separatedphotoeditingapp.view.LoadMoreView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PicEditorFrameCategoriesFragment extends DefaultRecyclerFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Also used as the Volley request tag, which lets onStop cancel exactly this fragment's
     * requests.
     */
    public static final String TAG = "FrameCategoriesFragment";
    /**
     * Offset sent as "skip". A refresh sets it to the first page's length, and each load-more adds
     * its page length, e.g. 21, then 21 + 21 = 42, then 42 + 5 = 47 after a short page.
     */
    private int paramSkip = 0;
    private ProgressBar progressBarMain;
    private RecyclerView gridShopFrame;

    private SimplifiedShopFrameAdapter frameAdapter;
    private String sort;
    /**
     * Set true whenever the view is created, cleared only on a resource-not-found reply, and
     * checked by onLoadMore before any request.
     */
    private boolean hasMore;
    private final int FLAG_FRAME = 1;
    /**
     * Becomes true after the first stored page's background task finishes, whether or not it
     * succeeded. From then on an empty cursor no longer switches views.
     */
    private boolean dataRefreshed;

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    /**
     * The sort value goes into the arguments bundle so that onCreateView can read it back,
     * including after the framework recreates the fragment.
     */
    public static PicEditorFrameCategoriesFragment newInstance(String sort) {
        PicEditorFrameCategoriesFragment shopFrameFragment = new PicEditorFrameCategoriesFragment();
        Bundle bundle = new Bundle();
        bundle.putString("sort", sort);
        shopFrameFragment.setArguments(bundle);
        return shopFrameFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Nine items is three full rows of the 3-column grid.
        visibleThreshold = 9;
        sort = getArguments().getString("sort");
        // Reset on every view creation so paging can start again after an earlier end-of-data
        // reply.
        hasMore = Boolean.TRUE;
        return inflateFragmentView(inflater, container, R.layout.grid_card);
    }

    @Override
    public void onViewCreated(View contentView, Bundle savedInstanceState) {
        progressBarMain = (ProgressBar) contentView.findViewById(R.id.progressMain);
        gridShopFrame = (RecyclerView) contentView.findViewById(R.id.grid);
        int spacing = getResources().getDimensionPixelSize(R.dimen.grid_spacing_high);
        // The decoration uses the same 3 columns as the layout manager and the span lookup.
        gridShopFrame.addItemDecoration(new RecyclerGridSpaceDecoration(3, spacing, true));
        gridShopFrame.setHasFixedSize(true);
        // The adapter starts with no cursor. Rows arrive only through onLoadFinished.
        frameAdapter = new SimplifiedShopFrameAdapter<>(getActivity(), null);
        gridShopFrame.setAdapter(frameAdapter);
        GridLayoutManager mLayoutManager = new GridLayoutManager(getActivity(), 3);
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Ordinary items take one of the 3 spans. Headers and footers take all 3. The 3
                // must match the span count of the layout manager and the decoration.
                int spanSize = 1;
                if (frameAdapter != null) {
                    // Special view types take the whole row
                    switch (frameAdapter.getItemViewType(position)) {
                        case CursorRecyclerAdapter.TYPE_HEADER:
                        case CursorRecyclerAdapter.TYPE_FOOTER:
                            spanSize = 3;
                            break;
                        default:
                            spanSize = 1;
                            break;
                    }
                }

                return spanSize;
            }
        });
        gridShopFrame.setLayoutManager(mLayoutManager);
        // Footer view kept in the base class for the load-more state.
        loadMoreView = new LoadMoreView(getActivity());
        VeldeRexApp app = VeldeRexApp.getInstance();
        // Whether to refresh is decided per class name and sort value with a 60000 threshold.
        if (app.isNeedRefresh(getClass().getName() + sort, 60000)) {
            // When the key is not stale, no request is made here, and the grid shows whatever rows
            // the provider already holds for this category.
            requestRefresh(false);
        }
        setReyclerView(gridShopFrame);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // With id 0, later resumes reuse the existing loader and get its current cursor rather
        // than starting a new query.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected void loadSucceed() {
        super.loadSucceed();
    }

    @Override
    protected void loadFailed(String toastMessage) {
        super.loadFailed(toastMessage);
    }

    /**
     * Clearing isRequestMore makes the success task delete this category's stored rows before
     * inserting, and the zero offset asks for the first page.
     */
    @Override
    protected void onRefreshed() {
        paramSkip = 0;
        isRequestMore = false;
        loadData();
    }

    @Override
    protected void onLoadMore() {
        Log.i(TAG, "loadMore, hasMore:" + hasMore);
        // When hasMore is false, a load-more request is silently ignored. Otherwise the base call
        // runs before loadData so its state is set before the request is built.
        if (hasMore) {
            super.onLoadMore();
            loadData();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Selects every column of the rows whose category equals sort, ordered by _id ascending.
        return new CursorLoader(getActivity(), ShopFrame.CONTENT_URI, new String[] { "*" },
                "category=?",
                new String[] { sort },
                "shopframe._id ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Log.i("load_finished", "" + data);
        // A null cursor changes neither the views nor the adapter.
        if (data != null) {
            if (data.getCount() == 0) {
                // An empty cursor switches the views the opposite way from the non-empty case, but
                // only until a network page has been stored. After that, the views are left as
                // they are.
                if (!dataRefreshed) {
                    switchView(gridShopFrame, progressBarMain);
                }
            } else {
                switchView(progressBarMain, gridShopFrame);
            }
            frameAdapter.swapCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // do nothing
    }

    @Override
    protected void loadData() {
        Log.i(TAG, "Loading data");
        // The base loadData runs first, before the request is built and sent.
        super.loadData();
        RequestParams params = new RequestParams();
        params.put("type", 1);
        params.put("sort", sort);
        params.put("skip", paramSkip);
        // Page size 21 is seven rows of three. paramSkip still advances by the number of items
        // actually returned, not by 21.
        params.put("row", 21);

        // The request is tagged with TAG so that onStop can cancel it.
        VolleyRestClientUtils.get(getString(R.string.PATH_SHOP), TAG, params, true, false,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {

                        Log.d(TAG, "Response : " + response.toString());
                        try {
                            final String status = response.getString("status");
                            Log.i(TAG, "Response status: " + status);
                            // There are three outcomes: OK with items stores the data,
                            // resource-not-found ends paging, and any other status reports a
                            // failure.
                            if (VolleyRestClientUtils.STATUS_OK.equals(status)) {
                                final JSONArray frames = response.getJSONArray("items");
                                // An OK reply with an empty or absent items array is reported as a
                                // failure and leaves hasMore true.
                                if (frames != null && frames.length() > 0) {
                                    // The provider writes run off the main thread. The result is
                                    // reported back on the main thread in onPostExecute.
                                    new AsyncTask<Void, Void, Boolean>() {
                                        @Override
                                        protected Boolean doInBackground(Void... params) {
                                            List<ContentValues> listShopFrame = ShopFrame.fromJSONArray(frames, sort);
                                            Boolean status = true;
                                            // If conversion yields no rows or the activity is no
                                            // longer active, nothing is written and status stays
                                            // true, so onPostExecute still reports success.
                                            if (listShopFrame.size() > 0 && isActivityActive()) {
                                                try {
                                                    ContentResolver cr = getActivity().getContentResolver();
                                                    // A refresh first removes the category's stored rows
                                                    // so entries the server no longer returns disappear.
                                                    // The offset then restarts at this page's length.
                                                    if (!isRequestMore) {
                                                        cr.delete(ShopFrame.CONTENT_URI, "category=?",
                                                                new String[] { sort });
                                                        paramSkip = frames.length();
                                                    } else {
                                                        paramSkip = paramSkip + frames.length();
                                                    }
                                                    ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                                                    for (int i = 0; i < listShopFrame.size(); i++) {
                                                        operations.add(ContentProviderOperation.newInsert(ShopFrame.CONTENT_URI)
                                                            .withValues(listShopFrame.get(i)).build());
                                                    }
                                                    // All inserts for the page go in one batch. The
                                                    // authority string must be the one serving
                                                    // ShopFrame.CONTENT_URI, or the batch is routed
                                                    // elsewhere.
                                                    cr.applyBatch("it.velderex.separatedphotoeditingapp.contentprovider", operations);
                                                } catch (RemoteException e) {
                                                    status = false;
                                                    Log.e(TAG, "RemoteException:" + e.getMessage());
                                                } catch (OperationApplicationException e) {
                                                    status = false;
                                                    Log.e(TAG, "OperationApplicationException:" + e.getMessage());
                                                }
                                            }
                                            return status;
                                        }

                                        @Override
                                        protected void onPostExecute(Boolean status) {
                                            // Set on both success and failure, which stops later
                                            // empty cursors from switching the views.
                                            dataRefreshed = true;
                                            if (status) {
                                                // Only a successful store records the refresh time
                                                // that onViewCreated checks.
                                                loadSucceed();
                                                // This is recorded under the same key that
                                                // onViewCreated passes to isNeedRefresh, so a later
                                                // view creation can skip the network refresh.
                                                VeldeRexApp.getInstance().setRefreshed(
                                                        PicEditorFrameCategoriesFragment.this.getClass().getName() + sort);
                                            } else {
                                                loadFailed(null);
                                            }
                                        }
                                    }.execute();
                                } else {
                                    loadFailed(getString(R.string.err_load_s, getString(R.string.frame)));
                                }
                            } else if (VolleyRestClientUtils.STATUS_RESOURCE_NOT_FOUND.equals(status)) {
                                Log.i(TAG, "Response Resource not found");
                                // This reply marks the end of data. It counts as a successful
                                // load, and later load-more calls are ignored until the view is
                                // recreated.
                                hasMore = false;
                                loadSucceed();
                            } else {
                                Log.i(TAG, "Response error");
                                loadFailed(getString(R.string.err_load_s, getString(R.string.frame)));
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Response Exception:" + e.getMessage());
                            loadFailed(getString(R.string.err_load_s, getString(R.string.frame)));
                        }
                    }

                    @Override
                    public void onJSONError(String responseString) {
                        // Reached when the response body is not valid JSON, and reported with the
                        // same message as other failures.
                        Log.e(TAG, "Response JSON Error:" + responseString);
                        loadFailed(getString(R.string.err_load_s, getString(R.string.frame)));
                    }

                    @Override
                    public void onFailure(String errMessage, int statusCode, Map<String, String> headers,
                            byte[] responseBody) {
                        // A network or HTTP failure, reported with the same message as other
                        // failures.
                        Log.e(TAG, "Response Fail:" + errMessage);
                        loadFailed(getString(R.string.err_load_s, getString(R.string.frame)));
                    }
                });
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelling by tag stops pending replies from being delivered to this fragment after it
        // has stopped.
        VolleyRestClientUtils.cancelAllRequest(TAG);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears recycled views and drops the adapter and grid references once the view is gone.
        // onViewCreated rebuilds both for the next view.
        gridShopFrame.getRecycledViewPool().clear();
        frameAdapter = null;
        gridShopFrame = null;
    }
}
