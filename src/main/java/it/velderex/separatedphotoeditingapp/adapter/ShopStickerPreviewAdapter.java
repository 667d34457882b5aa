/*
 * Shows sticker previews from a database cursor as square cells in a three-column grid, and Glide
 * loads each image from the row's "file" column. Rows of type TYPE_ITEM get this file's holder,
 * while other view types are built by CursorRecyclerAdapter. The cell side is computed once in the
 * constructor and applied to each holder's image when the holder is created.
 */
package it.velderex.separatedphotoeditingapp.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import it.velderex.separatedphotoeditingapp.VeldeRexApp;
import it.velderex.separatedphotoeditingapp.R;

public class ShopStickerPreviewAdapter<VH extends RecyclerView.ViewHolder> extends CursorRecyclerAdapter {

    private Context context;
    private int targetSize;
    public ShopStickerPreviewAdapter(Context context,Cursor c) {
        super(context,c);
        this.context=context;
        int gridSpacing = context.getResources().getDimensionPixelSize(R.dimen.widget_margin);
        int gridColumn = 3;
        // The cell side is the display width minus four spacings, split over three columns: with
        // 1080 and a 12-pixel margin, 1080 - 48 = 1032, and 1032 / 3 = 344 after rounding.
        targetSize = VeldeRexApp.sDisplayWidth - gridSpacing * 4;
        targetSize = Math.round((float)targetSize/gridColumn);
    }

    @Override
    public VH onCreateViewHolder(ViewGroup viewGroup, int type) {
        RecyclerView.ViewHolder vh;
        if (type == TYPE_ITEM) {
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.list_item_sticker, viewGroup, false);
            vh = new ViewHolder(v);
        } else {
            vh = super.onCreateViewHolder(viewGroup, type);
        }
        return (VH) vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, Cursor cursor) {
        // Holders of other types come from the base class and are left unbound here.
        if (vh instanceof ShopStickerPreviewAdapter.ViewHolder) {
            ViewHolder holder = (ViewHolder) vh;

            // fitCenter scales the bitmap into the cell, SOURCE caches the original data on disk,
            // and the placeholder shows until the load finishes.
            Glide.with(context)
                    .load(cursor.getString(cursor.getColumnIndex("file"))).fitCenter()
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .placeholder(R.drawable.shop_sticker_placeholder)
                    .into(holder.icon);

        }
    }

    /**
     * Kept non-static so the constructor can read the adapter's targetSize.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{
        ImageView icon;

        ViewHolder(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.image_icon);
            icon.setScaleType(ImageView.ScaleType.CENTER);
            // Changes the existing layout params in place, which fixes the image to a targetSize
            // square before the first layout pass.
            ViewGroup.LayoutParams params = icon.getLayoutParams();
            params.width = targetSize;
            params.height = targetSize;
        }
    }
}
