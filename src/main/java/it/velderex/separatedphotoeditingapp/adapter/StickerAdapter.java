/*
 * Shows the stickers of one category from a database cursor in a three-column grid and turns a tap
 * into a full bitmap handed to the hosting Context. Binding copies the row's _id and file columns,
 * plus the adapter's category id and name, into the holder, and the holder's click handler later
 * uses exactly these values. On a tap, if the view's Context implements StickerSelectionListener,
 * a progress dialog shows while Glide loads the bitmap. The dialog is then dismissed and
 * onStickerSelected receives the bitmap.
 */
package it.velderex.separatedphotoeditingapp.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import it.velderex.separatedphotoeditingapp.VeldeRexApp;
import it.velderex.separatedphotoeditingapp.R;

public class StickerAdapter<VH extends RecyclerView.ViewHolder> extends CursorRecyclerAdapter {
    private int categoryId;
    private String categoryName;
    private Cursor originCursor;
    /**
     * The category id and name are fixed for the adapter's lifetime and are stamped onto every
     * bound holder.
     */
    public StickerAdapter(Context context,Cursor c,int categoryId,String categoryName) {
        super(context,c);
        originCursor=c;
        this.categoryId = categoryId;
        this.categoryName=categoryName;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_sticker, parent, false);
        // Every view type gets this holder, because onBindViewHolder casts every holder to it.
        return (VH) new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, Cursor cursor) {
        ViewHolder holder = (ViewHolder) vh;
        holder.stickerId = cursor.getInt(cursor.getColumnIndex("_id"));

        // Loads with the application context, so the preview request is tied to the application
        // lifecycle rather than to one screen; the file value is passed straight to Glide as the
        // source.
        Glide.with(VeldeRexApp.getInstance().getApplicationContext())
                .load(cursor.getString(cursor.getColumnIndex("file"))).fitCenter()
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .placeholder(R.drawable.shop_sticker_placeholder)
                .into(holder.imgSticker);

        holder.stickerUrl = cursor.getString(cursor.getColumnIndex("file"));
        holder.categoryId = categoryId;
        holder.categoryName = categoryName;
    }

    public interface StickerSelectionListener {
        void onCanceled();
        void onStickerSelected(int stickerId, Bitmap selectedSticker,String stickerUrl, int categoryId, String categoryName);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder vh) {
        super.onViewRecycled(vh);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        Context context;
        ImageView imgSticker;
        int stickerId;
        String stickerUrl;
        int categoryId;
        String categoryName;

        ViewHolder(View view) {
            super(view);
            // The context comes from the inflated view, and it is the one checked for
            // StickerSelectionListener on tap.
            context = view.getContext();

            // Uses grid_spacing instead of the widget_margin of the other grids; e.g. a width of
            // 1080 and a spacing of 8 give (1080 - 32) / 3 = 349.33, which rounds to 349.
            int gridSpacing = context.getResources().getDimensionPixelSize(R.dimen.grid_spacing);
            int gridColumn = 3;
            int targetSize = VeldeRexApp.sDisplayWidth - gridSpacing * 4;
            targetSize = Math.round((float)targetSize/gridColumn);

            imgSticker = (ImageView) view.findViewById(R.id.image_icon);
            imgSticker.setOnClickListener(this);

            ViewGroup.LayoutParams params = imgSticker.getLayoutParams();
            params.width = targetSize;
            params.height = targetSize;
        }

        @Override
        public void onClick(View v) {
            // The start time is taken before the dialog, so the logged load time covers the whole
            // wait from tap to bitmap.
            final long start = System.currentTimeMillis();
            // When the Context does not implement the listener, a tap does nothing.
            if (context instanceof StickerAdapter.StickerSelectionListener) {
                final ProgressDialog dialog = new ProgressDialog(context);
                dialog.setMessage(context.getString(R.string.loading_));
                dialog.show();
                // asBitmap asks for a decoded Bitmap instead of a drawable. IMMEDIATE priority
                // puts this request ahead of the grid previews, and the disk strategy matches the
                // one used for the preview.
                Glide.with(context)
                        .load(stickerUrl)
                        .asBitmap()
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .priority(Priority.IMMEDIATE)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {
                                // The dialog is closed before the listener is called.
                                dialog.dismiss();
                                // Logs the bitmap size in pixels, its byte count and the
                                // milliseconds since the tap.
                                Log.i("StickerAdapter",String.format("width:%d, height:%d, size:%d, loadtime: %d", resource.getWidth(), resource.getHeight(), resource.getByteCount(),
                                        System.currentTimeMillis() - start));
                                ((StickerAdapter.StickerSelectionListener) context).onStickerSelected(stickerId,resource,stickerUrl, categoryId, categoryName);
                            }

                            @Override
                            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                // A failed load closes the dialog too, and the listener gets no bitmap.
                                dialog.dismiss();
                                ((StickerAdapter.StickerSelectionListener) context).onStickerSelected(stickerId,null,stickerUrl, categoryId, categoryName);
                            }
                        });
            }
        }
    }
}
