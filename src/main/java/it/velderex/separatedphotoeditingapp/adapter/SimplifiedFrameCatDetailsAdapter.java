/*
 * Shows the frames of one category as grid cards from a JSONArray. Each card has a thumbnail, a
 * name, a price and an indicator image that is hidden for bought frames. The array is replaced
 * through swapAdapter or extended through appendAdapterDataset. Each bind reads the object at the
 * row position for the keys framethumb, bought, framename, frameid and price. A tap on a card
 * sends the frame id last bound to that holder, together with the adapter's current category id,
 * to the Context, which must implement SimplifiedFrameShopCallback.
 */
package it.velderex.separatedphotoeditingapp.adapter;

import android.content.Context;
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class SimplifiedFrameCatDetailsAdapter extends RecyclerView.Adapter<SimplifiedFrameCatDetailsAdapter.ViewHolder> {
    public static final int TYPE_HEADER = 111;
    public static final int TYPE_FOOTER = 222;
    public static final int TYPE_ITEM = 333;

    private Context context;
    private JSONArray arrayFrames;
    List<View> footers = new ArrayList<>();
    private int targetSize;
    private String frameCategoryId;

    public SimplifiedFrameCatDetailsAdapter(Context context, JSONArray data, String frameCategoryId) {
        this.context=context;
        // A null array is replaced by an empty one, so getItemCount and binding start from zero
        // rows.
        if(data==null)
            this.arrayFrames = new JSONArray();
        else
            this.arrayFrames = data;
        // When null is passed, the field keeps its default null, so clicks then report a null
        // category id.
        if(frameCategoryId!=null)
            this.frameCategoryId=frameCategoryId;
        int gridSpacing = context.getResources().getDimensionPixelSize(R.dimen.widget_margin);
        int gridColumn = 3;
        // Uses the same square cell rule as the other grids: (display width - 4 margins) / 3,
        // rounded; a width of 1080 and a margin of 12 give 344 pixels.
        targetSize = VeldeRexApp.sDisplayWidth - gridSpacing * 4;
        targetSize = Math.round((float)targetSize/gridColumn);
    }





    public void swapAdapter(JSONArray data,String frameCategoryId) {
        // Both values are read at click time, so holders already on screen report the new category
        // id after this call.
        this.arrayFrames = data;
        this.frameCategoryId=frameCategoryId;
        notifyDataSetChanged();
    }
    public void appendAdapterDataset(JSONArray data)
    {
        try
        {

            // Objects are added to the same array the adapter reads, so getItemCount grows with
            // them. A non-object element throws JSONException, which ends the copy after the items
            // already added. This method calls no notify method, so the grid shows the new rows
            // only after a later notify or swapAdapter.
            for(int i=0;i<data.length();i++)
            {
                arrayFrames.put(data.getJSONObject(i));
            }

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_grid_card, parent, false);

        return new ViewHolder(view);

    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (holder instanceof ViewHolder) {

            try {


                // A missing framethumb key throws JSONException, and the catch then skips every
                // remaining field of this row. A missing bought key reads as 0 through optInt, so
                // the indicator stays visible.
                Glide.with(context)
                        .load(arrayFrames.getJSONObject(position).getString("framethumb"))
                        .into(holder.icon);
                // "bought" is read as an integer; only 1 hides the indicator.
                if(arrayFrames.getJSONObject(position).optInt("bought")==1)
                    holder.indicator.setVisibility(View.GONE);
                else
                    holder.indicator.setVisibility(View.VISIBLE);

                holder.name.setText(arrayFrames.getJSONObject(position).getString("framename"));
                holder.frameId=arrayFrames.getJSONObject(position).getString("frameid");

                // A price of "0" or an empty string shows the localized free label; any other
                // string, e.g. "1.99", is shown unchanged.
                holder.vPrice = arrayFrames.getJSONObject(position).getString("price");
                if(holder.vPrice.equals("0")|| holder.vPrice.equals(""))
                    holder.price.setText(context.getString(R.string.free));
                else
                    holder.price.setText(holder.vPrice);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public int getItemCount() {
       return arrayFrames.length();
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView name;
        TextView price;
        ImageView indicator;


        String vPrice;
        CardView cardView;
        String frameId;

        ViewHolder(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.image);
            name = (TextView) view.findViewById(R.id.title);
            price = (TextView) view.findViewById(R.id.price);
            indicator = (ImageView)view.findViewById(R.id.image_icon);
            cardView=(CardView)view.findViewById(R.id.card_view);
            // The listener reads frameId and frameCategoryId when tapped, not when created, so it
            // follows rebinding. It casts the Context, so a Context that does not implement
            // SimplifiedFrameShopCallback fails with ClassCastException on tap.
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((SimplifiedFrameShopCallback) context).onFrameClicked(frameId, frameCategoryId);
                }
            });
            // The icon and the indicator both get the same targetSize square.
            ViewGroup.LayoutParams params = icon.getLayoutParams();
            params.width = targetSize;
            params.height = targetSize;

            ViewGroup.LayoutParams paramsInd = indicator.getLayoutParams();
            paramsInd.width = targetSize;
            paramsInd.height = targetSize;

        }
    }



}
