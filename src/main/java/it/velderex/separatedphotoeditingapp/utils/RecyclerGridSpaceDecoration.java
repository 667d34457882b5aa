/*
 * Gives grid items equal gaps. Each column's left and right insets are shares of spacing chosen so
 * that the two insets meeting between neighbouring columns add up to spacing, with the outer edges
 * padded too when includeEdge is set.
 */
package it.velderex.separatedphotoeditingapp.utils;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class RecyclerGridSpaceDecoration extends RecyclerView.ItemDecoration {

    private int spanCount;

    private int spacing;

    private boolean includeEdge;

    public RecyclerGridSpaceDecoration(int spanCount, int spacing, boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int column = position % spanCount;
        int span = 1;
        if (view.getLayoutParams() instanceof GridLayoutManager.LayoutParams) {
            GridLayoutManager.LayoutParams params = (GridLayoutManager.LayoutParams) view.getLayoutParams();
            // With a GridLayoutManager the real span index and size replace position % spanCount,
            // so items spanning several columns are placed correctly.
            column = params.getSpanIndex();
            span = params.getSpanSize();
        }
        // An item is in the first row when its position equals its column; the position -1 of a
        // view no longer in the adapter is excluded.
        boolean firstRow = position >= 0 && position == column;
        if (includeEdge) {
            // With spanCount 3 and spacing 30, columns 0, 1 and 2 get left/right of 30/10, 20/20
            // and 10/30, so every gap is 30 and every item loses 40.
            outRect.left = spacing - column * spacing / spanCount;
            outRect.right = (column + span) * spacing / spanCount;
            outRect.top = firstRow ? spacing : 0;
            outRect.bottom = spacing;
        } else {
            outRect.left = column * spacing / spanCount;
            outRect.right = spacing - (column + span) * spacing / spanCount;
            outRect.top = firstRow ? 0 : spacing;
        }
    }
}
