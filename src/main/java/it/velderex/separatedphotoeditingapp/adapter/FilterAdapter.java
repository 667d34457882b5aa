/*
 * Draws each filter type as a fixed 88dp-wide white label built in code, with the selected one on
 * an opaque blue background. A tap stores the new position, rebinds every item and sends the enum
 * constant with its position to the listener. setSelectedPosition only changes the stored value,
 * so the highlight moves when the items are next bound.
 */
package it.velderex.separatedphotoeditingapp.adapter;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.co.cyberagent.android.gpuimage.tools.GPUImageFilterTools;

/**
 * One labelled item per filter type, NORMAL first, so a position is the type's ordinal. Every tap,
 * the selected item's too, is reported and highlights the item.
 */
public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.ViewHolder> {

    public interface FilterChangedListener {
        void onFilterChanged(GPUImageFilterTools.FilterType type, int position);
    }

    /**
     * Read once and shared by every instance; item count, labels and click results all index into
     * it.
     */
    private static final GPUImageFilterTools.FilterType[] TYPES = GPUImageFilterTools.FilterType.values();

    private FilterChangedListener listener;
    /**
     * Starts on the first type, which the class comment says is NORMAL.
     */
    private int selectedPosition = 0;

    public FilterAdapter() {
    }

    public void setOnFilterChangedListener(FilterChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Sends no change notification, so a caller that needs the highlight to move right away has to
     * refresh the adapter itself.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        float density = parent.getContext().getResources().getDisplayMetrics().density;
        TextView label = new TextView(parent.getContext());
        label.setLayoutParams(new RecyclerView.LayoutParams(Math.round(88 * density), ViewGroup.LayoutParams.MATCH_PARENT));
        label.setGravity(Gravity.CENTER);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        label.setTextColor(Color.WHITE);
        return new ViewHolder(label);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        String name = TYPES[position].toString();
        // Keeps the first character and lowercases the rest of the type's text, so a name such as
        // ABC_DEF shows as Abc_def.
        holder.label.setText(name.charAt(0) + name.substring(1).toLowerCase());
        holder.label.setBackgroundColor(position == selectedPosition ? 0xFF2196F3 : Color.TRANSPARENT);
    }

    @Override
    public int getItemCount() {
        return TYPES.length;
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView label;

        ViewHolder(TextView itemView) {
            super(itemView);
            label = itemView;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // A tap on a holder without a valid adapter position is ignored rather than indexing
            // TYPES with -1.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            selectedPosition = position;
            notifyDataSetChanged();
            if (listener != null) {
                listener.onFilterChanged(TYPES[position], position);
            }
        }
    }
}
