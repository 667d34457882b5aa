/*
 * Shows the chosen pictures as square cells built in code, reading ids and paths straight from the
 * two lists the parent passes in and keeps editing. Item count is the number of ids plus one
 * "clear all" text cell, or zero when nothing is chosen, so the clear cell disappears with the
 * last picture. Image cells load their thumbnail through Glide by content URI from the id; a tap
 * reports the id and path at that position, and the clear cell calls clearAllMediaClicked. The
 * listener is called without a null check, so it must be set.
 */
package it.velderex.separatedphotoeditingapp.adapter;

import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import it.velderex.separatedphotoeditingapp.R;
import it.velderex.separatedphotoeditingapp.VeldeRexApp;

import java.util.List;

/**
 * The chosen pictures, straight from the parent's id and path lists (parallel, never copied),
 * followed by a "clear all" cell while any picture is chosen.
 */
public class GalleryChosenImagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface SelectedMediaClickedListener {
        void selectedMediaClicked(Long mediaId, String mediaPath);
        void clearAllMediaClicked();
    }

    private static final int TYPE_IMAGE = 0;
    private static final int TYPE_CLEAR_ALL = 1;

    private Context context;
    private int numColumns;
    private SelectedMediaClickedListener listener;
    private List<Long> selectedIds;
    private List<String> selectedPaths;

    public GalleryChosenImagesAdapter(Context context, int numColumns, SelectedMediaClickedListener listener,
                                      List<Long> selectedIds, List<String> selectedPaths) {
        this.context = context;
        this.numColumns = numColumns;
        this.listener = listener;
        this.selectedIds = selectedIds;
        this.selectedPaths = selectedPaths;
    }

    @Override
    public int getItemCount() {
        // Example: three chosen ids give four items, positions 0 to 2 for images and 3 for the
        // clear cell.
        return selectedIds.isEmpty() ? 0 : selectedIds.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position past the last id is the clear cell; with the count above there is only
        // ever one.
        return position < selectedIds.size() ? TYPE_IMAGE : TYPE_CLEAR_ALL;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                VeldeRexApp.sDisplayWidth / numColumns);
        if (viewType == TYPE_CLEAR_ALL) {
            TextView clearAll = new TextView(context);
            clearAll.setLayoutParams(params);
            clearAll.setGravity(Gravity.CENTER);
            clearAll.setText(R.string.clear_all);
            clearAll.setTextColor(context.getResources().getColor(R.color.gallery_clear_all_text));
            clearAll.setBackgroundColor(context.getResources().getColor(R.color.gallery_cell_empty));
            clearAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.clearAllMediaClicked();
                }
            });
            return new RecyclerView.ViewHolder(clearAll) {
            };
        }
        ImageView image = new ImageView(context);
        image.setLayoutParams(params);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setBackgroundColor(context.getResources().getColor(R.color.gallery_cell_empty));
        return new ImageHolder(image);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The clear cell is fully set up when it is created, so only image holders need binding.
        if (holder instanceof ImageHolder) {
            Long id = selectedIds.get(position);
            Glide.with(context)
                    .load(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id.toString()))
                    .centerCrop()
                    .into((ImageView) holder.itemView);
        }
    }

    private class ImageHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // The lists can shrink before the layout catches up, so the position is checked
            // against the current size; the path list must stay the same length and order as the
            // ids.
            if (position != RecyclerView.NO_POSITION && position < selectedIds.size())
                listener.selectedMediaClicked(selectedIds.get(position), selectedPaths.get(position));
        }
    }
}
