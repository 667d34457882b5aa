/*
 * Shows frame search results as grid cards from a JSONArray. The cards use the same layout and
 * fields as the category frame grid but carry no category id. Results are replaced by swapAdapter
 * or extended by appendAdapterDataset, and both redraw the grid. Each bind reads the thumbnail,
 * bought flag, name, id and price from the object at the row position. A tap sends the frame id
 * with a null category to the Context, which must implement SimplifiedFrameShopCallback.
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

import org.json.JSONArray;
import org.json.JSONException;

public class SimplifiedFrameSearchResultsAdapter extends RecyclerView.Adapter<SimplifiedFrameSearchResultsAdapter.ViewHolder> {
    private Context context;
    private JSONArray arrayFrames;

    private int targetSize;

    public SimplifiedFrameSearchResultsAdapter(Context context, JSONArray data) {
        this.context=context;
        // A null array becomes an empty one, giving zero rows.
        if(data==null)
            this.arrayFrames = new JSONArray();
        else
            this.arrayFrames = data;

        int gridSpacing = context.getResources().getDimensionPixelSize(R.dimen.widget_margin);
        int gridColumn = 3;
        targetSize = VeldeRexApp.sDisplayWidth - gridSpacing * 4;
        // Square cell side, e.g. (1080 - 4 * 12) / 3 = 344 pixels after rounding.
        targetSize = Math.round((float)targetSize/ gridColumn);
    }


    public void swapAdapter(JSONArray data) {
        // The new array is used as given, and getItemCount reads its length directly.
        this.arrayFrames = data;

        notifyDataSetChanged();
    }
    public void appendAdapterDataset(JSONArray data)
    {
        try
        {

            // Items are copied one by one into the current array. If an element is not an object,
            // the JSONException ends the copy early, and the notify below still runs and shows
            // whatever was added.
            for(int i=0;i<data.length();i++)
            {
                arrayFrames.put(data.getJSONObject(i));
            }

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        notifyDataSetChanged();
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_grid_card, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

            try {
                Glide.with(context)
                        .load(arrayFrames.getJSONObject(position).getString("framethumb"))
                        .into(holder.icon);
                // Here bought is read as a string and parsed, so "1" hides the indicator and "0"
                // shows it. If the key is missing, getString throws JSONException and the catch
                // skips the name, id and price for this row.
                if(Integer.parseInt(arrayFrames.getJSONObject(position).getString("bought"))==1)
                    holder.indicator.setVisibility(View.GONE);
                else
                    holder.indicator.setVisibility(View.VISIBLE);
                holder.name.setText(arrayFrames.getJSONObject(position).getString("framename"));
                holder.frameId=arrayFrames.getJSONObject(position).getString("frameid");
                holder.vPrice=arrayFrames.getJSONObject(position).getString("price");



                // "0" or an empty price shows the localized free label; any other string is shown
                // as it is.
                if(holder.vPrice.equals("0")|| holder.vPrice.equals(""))
                    holder.price.setText(context.getString(R.string.free));
                else
                    holder.price.setText(holder.vPrice);


            } catch (JSONException e) {
                e.printStackTrace();
            }



        }


    @Override
    public int getItemCount() {
        return arrayFrames.length();
    }


    public class ViewHolder extends RecyclerView.ViewHolder{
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
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((SimplifiedFrameShopCallback) context).onFrameClicked(frameId, null);
                }
            });
            // The icon and the indicator are both fixed to the same targetSize square.
            ViewGroup.LayoutParams params = icon.getLayoutParams();
            params.width = targetSize;
            params.height = targetSize;

            ViewGroup.LayoutParams paramsInd = indicator.getLayoutParams();
            paramsInd.width = targetSize;
            paramsInd.height = targetSize;

        }
    }
}
