/*
 * Shows one 72dp cell per entry of a fixed typeface array, each drawing the sample text "Aa" in
 * its own face at 22sp. The typefaces are built once in the constructor, and a position is an
 * index into that array for binding and clicks alike. A tap records the position, rebinds every
 * cell so only that one keeps the blue background, and passes the typeface to the listener.
 */
package it.velderex.separatedphotoeditingapp.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A sample of each of the system's font families. A tap reports its typeface and highlights it.
 */
public class FontAdapter extends RecyclerView.Adapter<FontAdapter.ViewHolder> {

    public interface FontChangedListener {
        void onFontChanged(Typeface typeface);
    }

    /**
     * Nine faces: the four built-in constants, four looked up by family name and an italic serif;
     * a family the device lacks may come back as the default face.
     */
    private final Typeface[] typefaces;
    private FontChangedListener listener;
    /**
     * Starts on Typeface.DEFAULT, the first entry, so it is highlighted before any tap.
     */
    private int selectedPosition = 0;

    public FontAdapter(Context context) {
        typefaces = new Typeface[]{
                Typeface.DEFAULT,
                Typeface.DEFAULT_BOLD,
                Typeface.SERIF,
                Typeface.MONOSPACE,
                Typeface.create("sans-serif-light", Typeface.NORMAL),
                Typeface.create("sans-serif-condensed", Typeface.NORMAL),
                Typeface.create("casual", Typeface.NORMAL),
                Typeface.create("cursive", Typeface.NORMAL),
                Typeface.create(Typeface.SERIF, Typeface.ITALIC)
        };
    }

    public void setOnFontChangedListener(FontChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        float density = parent.getContext().getResources().getDisplayMetrics().density;
        TextView sample = new TextView(parent.getContext());
        sample.setLayoutParams(new RecyclerView.LayoutParams(Math.round(72 * density), ViewGroup.LayoutParams.MATCH_PARENT));
        sample.setGravity(Gravity.CENTER);
        sample.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        sample.setTextColor(Color.WHITE);
        sample.setText("Aa");
        return new ViewHolder(sample);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Every cell shows the same text, so only the typeface and the highlight change between
        // positions.
        holder.sample.setTypeface(typefaces[position]);
        holder.sample.setBackgroundColor(position == selectedPosition ? 0xFF2196F3 : Color.TRANSPARENT);
    }

    @Override
    public int getItemCount() {
        return typefaces.length;
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView sample;

        ViewHolder(TextView itemView) {
            super(itemView);
            sample = itemView;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // Taps on a holder that has lost its adapter position are skipped.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            selectedPosition = position;
            // Rebinding everything clears the highlight from whichever cell held it before.
            notifyDataSetChanged();
            if (listener != null) {
                listener.onFontChanged(typefaces[position]);
            }
        }
    }
}
