/*
 * Shows the frames of one shop frame category in a three-column grid, with header and footer rows
 * that span the full width. The category id comes from the fragment arguments in onCreate. A
 * CursorLoader then queries the local ShopFrame content provider for that category and passes the
 * first row's "frames" JSON array to the adapter. The view also sends a REST GET for the shop
 * preview with the category and devType; the reply's status is read and errors are logged. Create
 * the fragment through newInstance so that onCreate finds its arguments.
 */
package it.velderex.separatedphotoeditingapp.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.velderex.separatedphotoeditingapp.R;
import it.velderex.separatedphotoeditingapp.adapter.SimplifiedFrameCatDetailsAdapter;
import it.velderex.separatedphotoeditingapp.data.ShopFrame;
import it.velderex.separatedphotoeditingapp.utils.JsonHttpResponseHandler;
import it.velderex.separatedphotoeditingapp.utils.RecyclerGridSpaceDecoration;
import it.velderex.separatedphotoeditingapp.utils.RequestParams;
import it.velderex.separatedphotoeditingapp.utils.VolleyRestClientUtils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PicEditorFrameCatDetailsFragment extends DefaultFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Used as the log tag and also passed to VolleyRestClientUtils.get as the request tag.
     */
    public static final String TAG = "FrameCatDetailsFragment";

    private RecyclerView gridShopDetailFrame;
    private SimplifiedFrameCatDetailsAdapter frameAdapter;
    /**
     * Replaced in onCreate by the value from the arguments; onCreateLoader builds its query from
     * it.
     */
    private String categoryID = "0";

    /**
     * Stores the id under "categoryID", the key onCreate reads. A fragment built with the
     * constructor has null arguments, so onCreate would throw.
     */
    public static PicEditorFrameCatDetailsFragment newInstance(String category_id)
    {
        Bundle b = new Bundle();
        b.putString("categoryID", category_id);
        PicEditorFrameCatDetailsFragment fragment = new PicEditorFrameCatDetailsFragment();
        fragment.setArguments(b);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.grid_card_detail_shop_no_toolbar, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        gridShopDetailFrame = (RecyclerView) view.findViewById(R.id.grid);
        final int spacing = getResources().getDimensionPixelSize(R.dimen.grid_spacing_high);
        gridShopDetailFrame.addItemDecoration(new RecyclerGridSpaceDecoration(3, spacing, true));
        gridShopDetailFrame.setHasFixedSize(true);
        GridLayoutManager mLayoutManager =  new GridLayoutManager(getActivity(), 3);
        // Reads frameAdapter at layout time, so the adapter must be assigned before the first
        // layout. The header and footer view types fill all 3 columns.
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // row and header view types span the full width
                switch (frameAdapter.getItemViewType(position)) {
                    case SimplifiedFrameCatDetailsAdapter.TYPE_HEADER:
                    case SimplifiedFrameCatDetailsAdapter.TYPE_FOOTER:
                        return 3;
                    default:
                        return 1;
                }
            }
        });
        gridShopDetailFrame.setLayoutManager(mLayoutManager);
        // Created without data; onLoadFinished later fills it through swapAdapter.
        frameAdapter= new SimplifiedFrameCatDetailsAdapter(getActivity(), null, null);
        gridShopDetailFrame.setAdapter(frameAdapter);
        //load frame data
        loadData();
    }

    /**
     * Sends framecat set to the category id and devType set to "2" as request parameters. Failures
     * and JSON errors are only logged.
     */
    private void loadData(){
        RequestParams params = new RequestParams();
        params.put("framecat", categoryID);
        params.put("devType", "2");

        VolleyRestClientUtils.get(getString(R.string.PATH_SHOP_PREVIEW), TAG, params, true, false,
                new JsonHttpResponseHandler(){

                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            // getString throws if the reply has no "status" key; the catch below
                            // prints the trace, and nothing else changes.
                            String status = response.getString("status");
                            if(VolleyRestClientUtils.STATUS_OK.equals(status)){
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onJSONError(String responseString) {
                        Log.i(TAG, responseString);
                    }

                    @Override
                    public void onFailure(String errMessage, int statusCode,
                                          Map<String, String> headers, byte[] errorResponse) {
                        Log.i(TAG, errMessage);
                    }
                });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before initLoader, because onCreateLoader reads categoryID to build its
        // selection.
        categoryID = getArguments().getString("categoryID");
        // Loader id 0; initLoader reuses an existing loader with that id instead of creating a new
        // one.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Asks for two columns, sorted by shopframe._id descending. The selection is built by
        // joining strings, so category "7" gives "categoryid=7".
        return new CursorLoader(getActivity(),
                ShopFrame.CONTENT_URI, new String[]{"frames", "categoryid"},
                "categoryid=" + categoryID,
                null, "shopframe._id DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        try {
            // Only the first row is used; an empty cursor leaves the adapter as it is.
            if(data.moveToFirst()){
                // If the stored text is not a valid JSON array, this throws, the catch prints it,
                // and the adapter keeps its old data.
                JSONArray arrFrames = new JSONArray(data.getString(data.getColumnIndex("frames")));
                String categoryId = data.getString(data.getColumnIndex("categoryid"));
                frameAdapter.swapAdapter(arrFrames, categoryId);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
