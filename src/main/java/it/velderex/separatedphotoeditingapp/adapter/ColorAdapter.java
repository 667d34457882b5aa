/*
 * Builds each swatch in code as a 40dp square with 4dp margins, painted by a fresh
 * GradientDrawable whose fill comes from a colour resource in Constant.mColorFilter. The selected
 * position decides the border at bind time, and a tap changes it, rebinds the whole row and passes
 * the resolved colour to the listener.
 */
package it.velderex.separatedphotoeditingapp.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import it.velderex.separatedphotoeditingapp.imageeditor.customfilters.Constant;

/**
 * A row of colour swatches from Constant.mColorFilter. A tap reports the swatch's ARGB colour and
 * moves the white ring to it.
 */
public class ColorAdapter extends RecyclerView.Adapter<ColorAdapter.ViewHolder> {

    public interface ColorChagedListener {
        void onColorChanged(int color);
    }

    private ColorChagedListener listener;
    /**
     * -1 matches no position, so every swatch starts with the thin grey border until the first
     * tap.
     */
    private int selectedPosition = -1;

    public ColorAdapter() {
    }

    public void setOnColorChangedListener(ColorChagedListener listener) {
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        float density = parent.getContext().getResources().getDisplayMetrics().density;
        View swatch = new View(parent.getContext());
        // Example: at density 2.0 a swatch is 80 px square with 8 px margins on each side.
        int size = Math.round(40 * density);
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(size, size);
        int margin = Math.round(4 * density);
        params.setMargins(margin, margin, margin, margin);
        swatch.setLayoutParams(params);
        return new ViewHolder(swatch);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Context context = holder.itemView.getContext();
        float density = context.getResources().getDisplayMetrics().density;
        GradientDrawable swatch = new GradientDrawable();
        // The array holds colour resource ids, resolved against the current resources on every
        // bind.
        swatch.setColor(context.getResources().getColor(Constant.mColorFilter[position]));
        if (position == selectedPosition) {
            swatch.setStroke(Math.round(3 * density), Color.WHITE);
        } else {
            swatch.setStroke(Math.round(1 * density), Color.GRAY);
        }
        holder.itemView.setBackground(swatch);
    }

    @Override
    public int getItemCount() {
        return Constant.mColorFilter.length;
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // A holder that is being removed or is not yet laid out has no adapter position, so
            // the tap is dropped.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            selectedPosition = position;
            // No previous position is kept, so the whole list rebinds to take the ring off the old
            // swatch.
            notifyDataSetChanged();
            if (listener != null) {
                listener.onColorChanged(v.getResources().getColor(Constant.mColorFilter[position]));
            }
        }
    }
}
