/*
 * A RecyclerView adapter that shows sticker categories from a JSON array as a grid of cards. Each
 * card loads a thumbnail with Glide and shows a name and a price, or the "free" string. Its
 * indicator is hidden once the local sticker table has rows for that category id. Tapping a card
 * sends the bound "stcatid" to the hosting Context, cast to SimplifiedStickerShopCallback. The
 * cell size is computed once in the constructor from the display width. swapAdapter replaces the
 * data and appendAdapterDataset extends it; both redraw every item.
 */
package it.velderex.separatedphotoeditingapp.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import it.velderex.separatedphotoeditingapp.VeldeRexApp;
import it.velderex.separatedphotoeditingapp.R;
import it.velderex.separatedphotoeditingapp.callback.SimplifiedStickerShopCallback;
import it.velderex.separatedphotoeditingapp.data.Sticker;

import org.json.JSONArray;
import org.json.JSONException;

public class StickerSearchResultsAdapter extends RecyclerView.Adapter {

    private Context context;
    private JSONArray arrayStickers;
    /**
     * Side length in pixels that each cell's icon and indicator are forced to; set once in the
     * constructor.
     */
    private int targetSize;

    public StickerSearchResultsAdapter(Context context, JSONArray stickers) {
        this.context = context;
        final int MAX_COLUMNS = 3;
        final int wMargin = context.getResources().getDimensionPixelSize(R.dimen.widget_margin);

        // A null array becomes an empty one, so getItemCount returns 0 and appending has a target.
        if(stickers == null)
            arrayStickers = new JSONArray();
        else
            arrayStickers = stickers;

        // Three columns need four margins, one at each edge and one between each pair of columns.
        // For example, a width of 1080 with a margin of 16 gives 1080 - 64 = 1016.
        targetSize = (VeldeRexApp.sDisplayWidth - wMargin * (MAX_COLUMNS + 1));
        // Continuing the example, 1016 / 3 = 338.67, which rounds to 339 px per cell.
        targetSize = Math.round(targetSize / (float)MAX_COLUMNS);
    }

    /**
     * Replaces the whole backing array by reference and redraws every item.
     */
    public void swapAdapter(JSONArray stickers) {
        arrayStickers = stickers;
        notifyDataSetChanged();
    }

    /**
     * Copies items in order into the current array. If an element is not a JSON object, copying
     * stops there, but the items already added stay. A null argument throws inside the try, so
     * nothing is added. The refresh runs in every case.
     */
    public void appendAdapterDataset(JSONArray incomingData) {
        try {
            for (int i = 0; i < incomingData.length(); i++) {
                arrayStickers.put(incomingData.getJSONObject(i));
            }
            Log.i("free_frames_comp", ""+arrayStickers.length());
        } catch (Exception e) {
            e.printStackTrace();
        }

        notifyDataSetChanged();
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_grid_card, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Returns 1 when the sticker table has at least one row whose categoryid equals the argument,
     * and 0 otherwise. A null cursor makes getCount throw NullPointerException; that is swallowed,
     * so the count stays 0.
     */
    private int queryCursorForCategoryId(int categoryIdToQuery) {
        int numberOfItems = 0;
        try {
            final String selectionClause = "categoryid=" + categoryIdToQuery;
            Cursor cursor = VeldeRexApp.getInstance().getContentResolver().query(Sticker.CONTENT_URI,
                    new String[]{"categoryid"},
                    selectionClause,
                    null,
                    null);
            numberOfItems = cursor.getCount();
            cursor.close();
        } catch (NullPointerException e) {

        }

        if (numberOfItems > 0) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if ( holder instanceof ViewHolder ) {
            final ViewHolder vh = (ViewHolder) holder;

            try {
                // Each bind reads the object at this position by key. A missing key throws
                // JSONException and stops the rest of the binding, so later fields keep values
                // from the recycled view.
                Glide.with(context).load(arrayStickers.getJSONObject(position).getString("stcatthumb")).into(vh.icon);
                vh.name.setText(arrayStickers.getJSONObject(position).getString("stcatname"));
                // Stored on the holder so the click listener reads whichever item is bound at
                // click time.
                vh.stickerId = arrayStickers.getJSONObject(position).getString("stcatid");

                int bought = queryCursorForCategoryId(Integer.parseInt(vh.stickerId));

                if (bought == 1) {
                    vh.indicator.setVisibility(View.GONE);
                } else {
                    vh.indicator.setVisibility(View.VISIBLE);
                }

                vh.vPrice = arrayStickers.getJSONObject(position).getString("price");
                // Only the exact strings "0" and "" count as free. "0.0", for example, is shown as
                // it is.
                if (vh.vPrice.equals("0") || vh.vPrice.equals("")) {
                    vh.price.setText(context.getString(R.string.free));
                } else {
                    vh.price.setText(vh.vPrice);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getItemCount() {
        return arrayStickers.length();
    }


    /**
     * Caches the card's views, and the id and price from the last bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView icon, indicator;
        TextView  name, price;
        String stickerId, vPrice;
        CardView cardView;

        ViewHolder(View itemView) {
            super(itemView);

            icon = (ImageView) itemView.findViewById(R.id.image);
            name = (TextView) itemView.findViewById(R.id.title);
            price = (TextView) itemView.findViewById(R.id.price);
            indicator = (ImageView) itemView.findViewById(R.id.image_icon);
            cardView = (CardView) itemView.findViewById(R.id.card_view);

            // The Context passed to the adapter must implement SimplifiedStickerShopCallback, or a
            // tap throws ClassCastException.
            cardView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    ((SimplifiedStickerShopCallback) context).onStickerDetailClicked(stickerId);
                }
            });

            // The icon and the indicator both become targetSize squares, so the overlay covers the
            // thumbnail exactly.
            ViewGroup.LayoutParams params = icon.getLayoutParams();
            params.width = targetSize;
            params.height = targetSize;
            ViewGroup.LayoutParams paramsInd = indicator.getLayoutParams();
            paramsInd.width = targetSize;
            paramsInd.height = targetSize;
        }
    }
}
