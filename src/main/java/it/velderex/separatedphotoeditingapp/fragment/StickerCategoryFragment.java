package it.velderex.separatedphotoeditingapp.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.velderex.separatedphotoeditingapp.R;
import it.velderex.separatedphotoeditingapp.adapter.StickerAdapter;
import it.velderex.separatedphotoeditingapp.data.Sticker;
import it.velderex.separatedphotoeditingapp.data.StickerCategory;
import it.velderex.separatedphotoeditingapp.utils.RecyclerGridSpaceDecoration;

/**
 * The sticker picker's root: one tab per downloaded pack, newest first, and a 3-column grid of the
 * selected pack's stickers. Both lists come from CursorLoaders, so a pack downloaded in the shop
 * shows up when the shop fragments are popped. A tap on a sticker is handled by StickerAdapter,
 * which hands it to the activity.
 */
public class StickerCategoryFragment extends DefaultFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    public static final String TAG = "StickerCategoryFragment";

    private static final int LOADER_CATEGORIES = 0;
    private static final int LOADER_STICKERS = 1;

    private TabLayout tabCategories;
    private RecyclerView gridSticker;
    private TextView emptyView;

    private StickerAdapter stickerAdapter;
    private int categoryId;
    private String categoryName;

    public static StickerCategoryFragment newInstance() {
        return new StickerCategoryFragment();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sticker_category_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        tabCategories = (TabLayout) view.findViewById(R.id.tabs);
        gridSticker = (RecyclerView) view.findViewById(R.id.grid);
        emptyView = (TextView) view.findViewById(R.id.empty_view);

        // StickerAdapter sizes each cell to leave the four grid_spacing gaps of 3 columns.
        gridSticker.addItemDecoration(new RecyclerGridSpaceDecoration(3, getResources().getDimensionPixelSize(R.dimen.grid_spacing), true));
        gridSticker.setLayoutManager(new GridLayoutManager(getActivity(), 3));

        // Adding the first tab selects it, so rebuilding the tabs also loads the newest pack.
        tabCategories.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                categoryId = (Integer) tab.getTag();
                categoryName = tab.getText().toString();
                getLoaderManager().restartLoader(LOADER_STICKERS, null, StickerCategoryFragment.this);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getLoaderManager().initLoader(LOADER_CATEGORIES, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == LOADER_CATEGORIES) {
            return new CursorLoader(getActivity(), StickerCategory.CONTENT_URI, StickerCategory.COLUMNS, null, null, "sorting DESC");
        }
        return new CursorLoader(getActivity(), Sticker.CONTENT_URI, Sticker.COLUMNS, "categoryid=?", new String[]{String.valueOf(categoryId)}, "_id ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == LOADER_CATEGORIES) {
            tabCategories.removeAllTabs();
            if (data.moveToFirst()) {
                do {
                    tabCategories.addTab(tabCategories.newTab()
                            .setText(data.getString(data.getColumnIndex(StickerCategory.COLUMN_NAME)))
                            .setTag(data.getInt(data.getColumnIndex(StickerCategory._ID))));
                } while (data.moveToNext());
            }
            // With no pack downloaded yet, the hint pointing at the search replaces the grid.
            if (data.getCount() == 0) {
                tabCategories.setVisibility(View.GONE);
                switchView(gridSticker, emptyView);
            } else {
                tabCategories.setVisibility(View.VISIBLE);
                switchView(emptyView, gridSticker);
            }
        } else {
            stickerAdapter = new StickerAdapter<>(getActivity(), data, categoryId, categoryName);
            gridSticker.setAdapter(stickerAdapter);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The old cursor is closed once the loader resets, so the grid must stop reading it.
        if (loader.getId() == LOADER_STICKERS && stickerAdapter != null) {
            stickerAdapter.swapCursor(null);
        }
    }
}
