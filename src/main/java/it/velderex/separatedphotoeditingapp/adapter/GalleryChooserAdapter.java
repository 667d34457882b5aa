/*
 * Renders a cursor of media rows as a grid of square cells built in code: an image view with a
 * selection overlay stacked on top. onBindViewHolder moves the cursor to the row, copies its id
 * and file path into the holder, and loads the thumbnail through Glide from a content URI made
 * from the id. The holder keeps those two values so a tap can report them without reading the
 * cursor again. selectedIds is the caller's own list, so additions or removals there show on the
 * next bind.
 */
package it.velderex.separatedphotoeditingapp.adapter;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import it.velderex.separatedphotoeditingapp.R;
import it.velderex.separatedphotoeditingapp.VeldeRexApp;
import it.velderex.separatedphotoeditingapp.fragment.GalleryChooserFragment;

import java.util.List;

/**
 * Square thumbnails of the media in the cursor (columns _id and _data). In multiple choice mode a
 * picture whose id is in selectedIds is marked as chosen.
 */
public class GalleryChooserAdapter extends RecyclerView.Adapter<GalleryChooserAdapter.ViewHolder> {

    public interface MediaClickedListener {
        boolean mediaClicked(Long mediaId, String mediaPath);
    }

    private Context context;
    private Cursor cursor;
    private int numColumns;
    private MediaClickedListener listener;
    private List<Long> selectedIds;
    /**
     * Compared with GalleryChooserFragment.MULTIPLE_CHOICE_MODE; in any other mode the overlay
     * stays hidden whatever selectedIds holds.
     */
    private int mode;

    public GalleryChooserAdapter(Context context, Cursor cursor, int numColumns, MediaClickedListener listener,
                                 List<Long> selectedIds, int mode) {
        this.context = context;
        this.cursor = cursor;
        this.numColumns = numColumns;
        this.listener = listener;
        this.selectedIds = selectedIds;
        this.mode = mode;
    }

    /**
     * The old cursor is not closed: it belongs to the loader that made it.
     */
    public void swapCursor(Cursor newCursor) {
        cursor = newCursor;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null cursor means an empty grid, so no binding happens before the loader delivers
        // data.
        return cursor != null ? cursor.getCount() : 0;
    }

    @Override
    public long getItemId(int position) {
        // Moves the shared cursor; bind and id lookups each reposition it first, so none relies on
        // where it was left.
        cursor.moveToPosition(position);
        return cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        FrameLayout cell = new FrameLayout(context);
        cell.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                VeldeRexApp.sDisplayWidth / numColumns));
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setBackgroundColor(context.getResources().getColor(R.color.gallery_cell_empty));
        cell.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        View mark = new View(context);
        mark.setBackgroundResource(R.drawable.gallery_selected_overlay);
        cell.addView(mark, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return new ViewHolder(cell, image, mark);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        cursor.moveToPosition(position);
        holder.mediaId = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
        holder.mediaPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
        // contains compares the boxed Long ids with equals and scans the list on each bind, so the
        // cost grows with the number of chosen pictures.
        holder.mark.setVisibility(mode == GalleryChooserFragment.MULTIPLE_CHOICE_MODE && selectedIds.contains(holder.mediaId) ? View.VISIBLE : View.GONE);
        Glide.with(context)
                .load(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(holder.mediaId)))
                .centerCrop()
                .into(holder.image);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView image;
        View mark;
        Long mediaId;
        String mediaPath;

        ViewHolder(View itemView, ImageView image, View mark) {
            super(itemView);
            this.image = image;
            this.mark = mark;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null)
                listener.mediaClicked(mediaId, mediaPath);
        }
    }
}
