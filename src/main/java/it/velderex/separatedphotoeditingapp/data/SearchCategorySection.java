/*
 * Shows one category of a frame search as a section of a sectioned RecyclerView: a header with the
 * category name, then a grid of frame cards. The constructor reads the name, the category id and
 * the frames array from one category object. Its frame entries use the keys that
 * ShopFrame.fromJSONObjectDetail writes (framethumb, framename, frameid, price, bought). Each bind
 * copies the frame's id onto its holder. A card click then sends that id, with the section's
 * category id, to the hosting Context, which has to implement one of the two shop callbacks.
 */
package it.velderex.separatedphotoeditingapp.data;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection;

import it.velderex.separatedphotoeditingapp.VeldeRexApp;
import it.velderex.separatedphotoeditingapp.R;
import it.velderex.separatedphotoeditingapp.callback.ShopCallback;
import it.velderex.separatedphotoeditingapp.callback.SimplifiedFrameShopCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchCategorySection extends StatelessSection {
    Context context;
    String categoryId;
    String title;
    JSONArray framesList;
    /**
     * Side in pixels of the square thumbnail and indicator, a third of the display width; for
     * example, a width of 1080 gives 360.
     */
    int targetSize;

    public SearchCategorySection(Context context, JSONObject framesInsideCategory) {
        // The header and item layouts that the section inflates; the two holders below look up
        // their views by id inside them.
        super(R.layout.item_grid_header, R.layout.item_grid_card);

        this.context = context;
        targetSize = VeldeRexApp.sDisplayWidth / 3;

        try {
            // getString throws when categoryname is missing. The remaining reads are then skipped,
            // so categoryId and framesList stay unset.
            title = framesInsideCategory.getString(ShopFrame.COLUMN_CATEGORYNAME);
            // categoryid is stored as its text (a number as its decimal text), which is the form the
            // click callbacks receive; an empty one does not stop the frames from being read.
            categoryId = framesInsideCategory.optString(ShopFrame.COLUMN_CATEGORYID);
            // The array is kept as given and read by position on every bind, so its order is the
            // display order.
            framesList = framesInsideCategory.getJSONArray(ShopFrame.COLUMN_FRAMES);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getContentItemsTotal() {
        // One card per entry in the frames array.
        return framesList.length();
    }

    @Override
    public RecyclerView.ViewHolder getItemViewHolder(View view) {
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only holders made by getItemViewHolder are bound; a holder of any other type is left as
        // it is.
        if (holder instanceof ItemViewHolder) {
            ItemViewHolder vh = (ItemViewHolder) holder;
            try {
                // Glide fetches the framethumb value into the icon view asynchronously, so the
                // image can appear after the bind returns.
                Glide.with(context).load(framesList.getJSONObject(position).getString("framethumb")).into(vh.icon);
                // bought is held as text and read as an integer. A value of 1 hides the
                // indicator, and any other value, or none, shows it.
                if (framesList.getJSONObject(position).optInt(ShopMyFrame.COLUMN_BOUGHT) == 1)
                    vh.indicator.setVisibility(View.GONE);
                else
                    vh.indicator.setVisibility(View.VISIBLE);

                vh.name.setText(framesList.getJSONObject(position).getString("framename"));
                // Kept on the holder because the click listener, set once in the constructor, has
                // to read whichever frame the reused holder shows now.
                vh.frameId = framesList.getJSONObject(position).getString("frameid");

                vh.vPrice = framesList.getJSONObject(position).getString(ShopMyFrame.COLUMN_PRICE);
                // Price is text. "0" or an empty string shows the free label, and any other value
                // is shown as it is; for example, "1.99" appears as 1.99.
                if (vh.vPrice.equals("0") || vh.vPrice.equals(""))
                    vh.price.setText(context.getString(R.string.free));
                else
                    vh.price.setText(vh.vPrice);

            } catch (JSONException e) {
                // A JSON error stops binding at that step, so the views set after it keep the
                // values of the frame this holder showed before.
                e.printStackTrace();
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        return new HeaderViewHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
        // The cast relies on getHeaderViewHolder having made this holder.
        HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
        headerHolder.categoryTitle.setText(title);
    }

    class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView categoryTitle;

        public HeaderViewHolder(View view) {
            super(view);
            this.categoryTitle = (TextView) view.findViewById(R.id.search_category_title);
        }
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView name;
        TextView price;
        ImageView indicator;
        CardView cardView;
        String frameId;
        String vPrice;

        ItemViewHolder(View view) {
            super(view);
            this.icon = (ImageView) view.findViewById(R.id.image);
            this.name = (TextView) view.findViewById(R.id.title);
            this.price = (TextView) view.findViewById(R.id.price);
            this.indicator = (ImageView) view.findViewById(R.id.image_icon);
            this.cardView = (CardView) view.findViewById(R.id.card_view);

            // frameId is read when the card is clicked, not when the listener is made, so it
            // always follows the last bind.
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A Context that implements SimplifiedFrameShopCallback gets the call. Any
                    // other Context is cast to ShopCallback, which throws ClassCastException if it
                    // implements neither.
                    if (context instanceof SimplifiedFrameShopCallback) {
                        ((SimplifiedFrameShopCallback) context).onFrameClicked(frameId, categoryId);
                    } else {
                        ((ShopCallback) context).onFrameClicked(frameId, categoryId);
                    }
                }
            });

            // The existing layout params are changed in place, giving the icon and the indicator
            // the same targetSize square.
            ViewGroup.LayoutParams params = icon.getLayoutParams();
            params.width = targetSize;
            params.height = targetSize;
            ViewGroup.LayoutParams paramsInd = indicator.getLayoutParams();
            paramsInd.width = targetSize;
            paramsInd.height = targetSize;

        }

    }
}
