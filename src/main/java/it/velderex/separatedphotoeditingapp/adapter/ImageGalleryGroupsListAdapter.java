/*
 * Shows a list of group names as single-line rows and reports taps back through
 * ElementClickedListener with the tapped name. The caller supplies the names at construction or
 * later through swapDataset, and chooses the highlighted row through setActiveKey; both rebind
 * every row. onBindViewHolder copies each name into the holder's keyStr, and the holder's click
 * handler passes that value to the listener, so a tap reports the name last bound to that row. The
 * row whose name equals activeKey is drawn bold and all others are drawn normal.
 */
package it.velderex.separatedphotoeditingapp.adapter;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.velderex.separatedphotoeditingapp.VeldeRexApp;
import it.velderex.separatedphotoeditingapp.R;

import java.util.ArrayList;

public class ImageGalleryGroupsListAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter{
    private ArrayList<String> dataset;
    private String[] datasetKeys;
    private Integer[] datasetValues;
    private ElementClickedListener eclInterface;

    /**
     * Rebinds every row, so the old bold row turns normal and the new match turns bold; a key that
     * matches no name leaves all rows normal.
     */
    public void setActiveKey(String activeKey) {
        this.activeKey = activeKey;
        notifyDataSetChanged();
    }

    private String activeKey;

    public ImageGalleryGroupsListAdapter(ArrayList<String> folderList, ElementClickedListener eclInterface) {
        dataset = folderList;
        this.eclInterface =eclInterface;
        // Starts with "All" highlighted, so a dataset containing that exact string shows it bold
        // before any call to setActiveKey.
        activeKey="All";
    }

    public interface ElementClickedListener {
        void onElementClicked(String key);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.video_gallery_groups_list_item, parent, false);


        ViewHolder vh = new ViewHolder(view);
        // The listener is handed to each holder once, when the holder is created, and its onClick
        // reads it from there.
        vh.ecl = eclInterface;
        return vh;
    }

    public void swapDataset(ArrayList<String> newDataset) {
        Log.i("dataset","swapped");
        dataset = newDataset;

        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof ViewHolder) {
            ViewHolder vh = (ViewHolder) holder;

            vh.keyStr = dataset.get(position);
            vh.groupName.setText(vh.keyStr);
            // Caps the text at 70% of VeldeRexApp.sDisplayWidth using integer math, e.g. 1080 * 7
            // / 10 = 756 pixels; the next three settings cut longer names with an ellipsis at the
            // end.
            vh.groupName.setMaxWidth((VeldeRexApp.sDisplayWidth*7)/10);
            vh.groupName.setSingleLine();
            vh.groupName.setHorizontallyScrolling(false);
            vh.groupName.setEllipsize(TextUtils.TruncateAt.END);
            // The comparison is exact and case-sensitive. The typeface is set in both branches
            // because a recycled holder keeps the style of its previous row.
            if(vh.keyStr.equals(activeKey))
            {
                vh.groupName.setTypeface(null, Typeface.BOLD);
            }
            else
            {
                vh.groupName.setTypeface(null, Typeface.NORMAL);
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null dataset, e.g. after swapDataset(null), shows an empty list instead of failing.
        return dataset != null ? dataset.size():0;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ElementClickedListener ecl;
        RelativeLayout container;
        TextView groupName;
        TextView groupElementCount;

        String keyStr;

        ViewHolder(View view) {
            super(view);

            container = (RelativeLayout) view.findViewById(R.id.vgle_container);
            groupName = (TextView) view.findViewById(R.id.gallery_group_name);
            groupElementCount = (TextView) view.findViewById(R.id.gallery_group_count);

            // The count view of the row layout is always hidden here, so rows show only the name.
            groupElementCount.setVisibility(View.GONE);

            container.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Only taps on the row container reach the listener, and only once a listener was set
            // at creation.
            if (view == container) {
                if(ecl!=null)
                    ecl.onElementClicked(keyStr);
            }
        }
    }

}
