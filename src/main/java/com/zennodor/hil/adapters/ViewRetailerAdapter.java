/*
 * Shows ViewRetailerInfo entries as rows from row_view_retailer, each with name, check-in and
 * category text and a location icon. Through getFilter, the list can be narrowed by a
 * case-insensitive search on the retailer name. data holds the full list, while
 * filteredModelItemsArray holds what is shown; binding and item counts use only the shown list.
 * ModelFilter builds a match list from data in performFiltering, and publishResults copies it into
 * the shown list and redraws. Row taps, call-button taps and long presses reach the listeners set
 * through the two setters, along with the adapter position.
 */
package com.zennodor.hil.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennodor.hil.R;
import com.zennodor.hil.models.ViewRetailerInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ViewRetailerAdapter extends RecyclerView.Adapter<ViewRetailerAdapter.MyViewHolder>
        implements Filterable{

    List<ViewRetailerInfo> data = Collections.emptyList();
    private final LayoutInflater inflater;
    Context ctx;

    /**
     * This starts as a full copy of data, so every retailer shows before any search runs. Its
     * contents are then replaced in place by publishResults.
     */
    private List<ViewRetailerInfo> filteredModelItemsArray;

    private ModelFilter filter;

    OnItemClickListener mItemClickListener;
    OnItemLongClickListener mItemLongClickListener;

    /**
     * data is kept by reference while the shown list is a snapshot. Entries added to data later
     * only appear after the next filter run.
     */
    public ViewRetailerAdapter(Context context, List<ViewRetailerInfo> data){
        inflater = LayoutInflater.from(context);
        this.data = data;
        this.ctx = context;

        filteredModelItemsArray = new ArrayList<>();

        filteredModelItemsArray.addAll(data);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.row_view_retailer, parent, false);
        MyViewHolder holder = new MyViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Positions refer to what is shown, so the row is taken from the filtered list and not
        // from data.
        ViewRetailerInfo currentObj = filteredModelItemsArray.get(position);
        holder.VR_name.setText(currentObj.rName);
        holder.VR_checkIns.setText(currentObj.rCheckIns);
        holder.VR_category.setText(currentObj.rCategory);

        // An rLocation of 0 shows the unselected icon; any other value, e.g. 1 or -1, shows the
        // selected one.
        if(currentObj.rLocation == 0)
            holder.VR_location.setImageResource(R.drawable.ic_location_unselected);
        else
            holder.VR_location.setImageResource(R.drawable.ic_location_selected);
    }

    @Override
    public int getItemCount() {
        return filteredModelItemsArray.size();
    }

    @Override
    public Filter getFilter() {
        // The filter is created lazily once and then reused, so every caller shares one filter
        // instance.
        if (filter == null){
            filter = new ModelFilter();
        }
        return filter;
    }

    class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnLongClickListener{

        TextView VR_name;
        TextView VR_checkIns;
        TextView VR_category;
        ImageView VR_callBtn;
        ImageView VR_location;

        public MyViewHolder(View itemView) {
            super(itemView);
            VR_name = (TextView) itemView.findViewById(R.id.row_VR_name);
            VR_name.setTypeface(Typeface.createFromAsset(ctx.getAssets(), "fonts/ProximaNova-Regular.otf"));
            VR_checkIns = (TextView) itemView.findViewById(R.id.row_VR_checkins);
            VR_checkIns.setTypeface(Typeface.createFromAsset(ctx.getAssets(), "fonts/ProximaNova-Regular.otf"));
            VR_callBtn = (ImageView) itemView.findViewById(R.id.row_VR_callBtn);
            VR_category = (TextView) itemView.findViewById(R.id.row_VR_category);
            VR_category.setTypeface(Typeface.createFromAsset(ctx.getAssets(), "fonts/ProximaNova-Regular.otf"));
            VR_location = (ImageView) itemView.findViewById(R.id.row_VR_location);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);

            // Registering the call button as well makes onClick receive it as v, which is how
            // onClick tells a call tap from a row tap.
            VR_callBtn.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if(mItemClickListener != null){
                // A tap on the row body goes to OnItemClick, and a tap on the call button goes to
                // onCallClick, both with the position at click time.
                if(v == itemView)
                mItemClickListener.OnItemClick(v, getAdapterPosition());
                else if(v == VR_callBtn)
                    mItemClickListener.onCallClick(v, getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if(mItemLongClickListener != null)
                mItemLongClickListener.OnItemLongClick(v, getAdapterPosition());

            return true;
        }
    }

    public interface OnItemClickListener {
        void OnItemClick(View view, int pos);
        void onCallClick(View view, int pos);
    }

    public interface OnItemLongClickListener {
        void OnItemLongClick(View view, int pos);
    }

    public void SetOnItemClickListener(final OnItemClickListener mItemClickListener){
        this.mItemClickListener = mItemClickListener;
    }

    public void SetOnItemLongClickListener(final OnItemLongClickListener mItemLongClickListener){
        this.mItemLongClickListener = mItemLongClickListener;
    }

    private class ModelFilter extends Filter{

        ViewRetailerAdapter mAdapter;

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            // A null or empty constraint skips matching and returns the whole data list as the
            // result.
            if(!TextUtils.isEmpty(constraint)) {

                if (constraint != null && constraint.toString().length() > 0) {
                    ArrayList<ViewRetailerInfo> filterList = new ArrayList<ViewRetailerInfo>();
                    // Lower-casing both the query and each name makes the match case-insensitive.
                    // For example, "mart" matches "City Mart" because "city mart" contains it.
                    constraint = constraint.toString().toLowerCase();

                    int size = data.size();

                    for (int i = 0; i < size; i++) {
                        ViewRetailerInfo dList = data.get(i);

                        // contains matches the query anywhere in the name, not only at the start.
                        if (dList.rName.toLowerCase().contains((String) constraint)) {
                            filterList.add(dList);
                        }
                    }

                    // When nothing matches, count is 0 and values is an empty list.
                    results.count = filterList.size();
                    results.values = filterList;
                } else {
                    results.values = data;
                    results.count = data.size();

                }
            }
            else {
                results.values = data;
                results.count = data.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            // The shown list is emptied first, so a result with count 0 leaves no rows visible.
            filteredModelItemsArray.clear();

            if (filteredModelItemsArray != null && results != null && results.count > 0) {

                // The results are copied into the existing list rather than swapped in, so the
                // list object the adapter binds from stays the same.
                filteredModelItemsArray.addAll((ArrayList<ViewRetailerInfo>) results.values);
            }
            // The whole list is redrawn because the filter does not work out which rows were added
            // or removed.
            notifyDataSetChanged();
        }
    }
}
