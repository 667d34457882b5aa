/*
 * Shows frame categories from a database cursor as grid cards. Each card has an image from the
 * image column and a name from the categoryname column. Rows of type TYPE_ITEM get this file's
 * holder, and other view types are built by CursorRecyclerAdapter. A tap on a card sends the
 * category id last bound to that holder to the Context's onFrameDetailClicked, so the Context must
 * implement SimplifiedFrameShopCallback.
 */
package it.velderex.separatedphotoeditingapp.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import it.velderex.separatedphotoeditingapp.VeldeRexApp;
import it.velderex.separatedphotoeditingapp.R;
import it.velderex.separatedphotoeditingapp.callback.SimplifiedFrameShopCallback;

public class SimplifiedShopFrameAdapter<VH extends RecyclerView.ViewHolder> extends CursorRecyclerAdapter {

    private Context context;
    private int targetSize;
    public SimplifiedShopFrameAdapter(Context context,Cursor c) {
        super(context,c);
        this.context=context;
        // Declares item ids stable, so RecyclerView expects each row to keep the same id across
        // data changes and can match views to rows by id.
        setHasStableIds(true);
        int gridSpacing = context.getResources().getDimensionPixelSize(R.dimen.widget_margin);
        int gridColumn = 3;
        targetSize = VeldeRexApp.sDisplayWidth - gridSpacing * 4;
        // Square cell side: (display width - 4 margins) / 3, e.g. 1032 / 3 = 344 pixels for a
        // width of 1080 and a margin of 12.
        targetSize = Math.round((float)targetSize/gridColumn);
    }

    @Override
    public VH onCreateViewHolder(ViewGroup viewGroup, int type) {
        RecyclerView.ViewHolder vh;
        if (type == TYPE_ITEM) {
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_grid_card, viewGroup, false);
            vh = new ViewHolder(view);
        } else {
            vh = super.onCreateViewHolder(viewGroup, type);
        }
        return (VH) vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, Cursor cursor) {
        // Holders built by the base class are skipped here.
        if (vh instanceof SimplifiedShopFrameAdapter.ViewHolder) {
            ViewHolder holder = (ViewHolder) vh;
            Glide.with(context)
                    .load(cursor.getString(cursor.getColumnIndex("image")))
                    .into(holder.icon);
            holder.name.setText(cursor.getString(cursor.getColumnIndex("categoryname")));
            // The click handler passes this category id on.
            holder.categoryId=cursor.getString(cursor.getColumnIndex("categoryid"));
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder{
        ImageView icon;
        TextView name;
        TextView price;

        CardView cardView;
        String categoryId;

        ViewHolder(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.image);
            name = (TextView) view.findViewById(R.id.title);
            price = (TextView) view.findViewById(R.id.price);
            // Categories show no price, so the price field of the card is hidden once, at
            // creation.
            price.setVisibility(View.GONE);
            cardView=(CardView)view.findViewById(R.id.card_view);
            // categoryId is read when tapped, so the tap follows whatever row the holder was last
            // bound to.
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((SimplifiedFrameShopCallback) context).onFrameDetailClicked(categoryId);
                }
            });
            ViewGroup.LayoutParams params = icon.getLayoutParams();
            params.width = targetSize;
            // Only the image is sized to the square; the card around it follows the layout file.
            params.height = targetSize;

        }
    }
}
