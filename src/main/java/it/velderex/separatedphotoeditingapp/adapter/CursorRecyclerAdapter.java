package it.velderex.separatedphotoeditingapp.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView adapter over a Cursor: one item (view type 333) per row, then the footer views
 * (view type 222; 111 is kept for headers). Subclasses build the 333 holders and bind them to the
 * cursor, which is already moved to the item's row.
 */
public abstract class CursorRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int TYPE_HEADER = 111;
    public static final int TYPE_FOOTER = 222;
    public static final int TYPE_ITEM = 333;

    private Cursor cursor;
    private final List<View> footers = new ArrayList<>();

    public CursorRecyclerAdapter(Context context, Cursor cursor) {
        this.cursor = cursor;
    }

    public abstract void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor);

    /**
     * Builds the holder of a footer: an empty full-width frame that takes its view at bind time.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        FrameLayout frame = new FrameLayout(parent.getContext());
        frame.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new RecyclerView.ViewHolder(frame) { };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_ITEM) {
            cursor.moveToPosition(position);
            onBindViewHolder(holder, cursor);
        } else {
            View footer = footers.get(position - getCursorCount());
            FrameLayout frame = (FrameLayout) holder.itemView;
            frame.removeAllViews();
            if (footer.getParent() != null) {
                ((ViewGroup) footer.getParent()).removeView(footer);
            }
            frame.addView(footer);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return position < getCursorCount() ? TYPE_ITEM : TYPE_FOOTER;
    }

    @Override
    public int getItemCount() {
        return getCursorCount() + footers.size();
    }

    /**
     * The row's _id for items; footers get negative ids.
     */
    @Override
    public long getItemId(int position) {
        if (getItemViewType(position) == TYPE_ITEM) {
            cursor.moveToPosition(position);
            return cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        }
        return -1 - (position - getCursorCount());
    }

    private int getCursorCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    /**
     * Shows the new cursor and returns the old one without closing it (the loader owns it).
     */
    public Cursor swapCursor(Cursor newCursor) {
        Cursor oldCursor = cursor;
        cursor = newCursor;
        notifyDataSetChanged();
        return oldCursor;
    }

    public void addFooter(View footer) {
        if (!footers.contains(footer)) {
            footers.add(footer);
            notifyItemInserted(getItemCount() - 1);
        }
    }

    public void removeFooter(View footer) {
        int index = footers.indexOf(footer);
        if (index >= 0) {
            footers.remove(index);
            notifyItemRemoved(getCursorCount() + index);
        }
    }
}
