/*
 * Shows RetailerPipelineInfo records in rows built from row_retailer_pipeline and lets a search
 * text narrow them by name. The adapter keeps two lists: data, the full set from the constructor,
 * and filteredModelItemsArray, a separate list that binding and the row count read. getFilter
 * returns a single ModelFilter, which builds the matching subset of data, replaces the filtered
 * list's contents with it and redraws. Row taps, taps on the call button and long presses go to
 * the caller's listeners with the row's adapter position, which indexes the filtered list, not
 * data.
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
import com.zennodor.hil.models.RetailerPipelineInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RetailerPipelineAdapter extends RecyclerView.Adapter<RetailerPipelineAdapter.MyViewHolder> implements Filterable {

    private final LayoutInflater inflater;
    List<RetailerPipelineInfo> data= Collections.emptyList();
    Context ctx;


    public RetailerPipelineAdapter(Context context, List<RetailerPipelineInfo> data){
        inflater=LayoutInflater.from(context);
        this.data =  data;
        this.ctx = context;
        // Starts as a full copy of data, so every record is shown before any filtering. Later
        // changes to data are not seen here until the filter runs again.
        filteredModelItemsArray = new ArrayList<RetailerPipelineInfo>();
        filteredModelItemsArray.addAll(data);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view=inflater.inflate(R.layout.row_retailer_pipeline, parent,false);
        MyViewHolder holder=new MyViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        RetailerPipelineInfo row = filteredModelItemsArray.get(position);
        holder.RP_name.setText(row.rName);
        // Category and status are shown in title case through toCamelCase. A null value comes back
        // null and shows as empty text.
        holder.RP_checkIns.setText(toCamelCase(row.rCategory));
        holder.RP_status.setText(toCamelCase(row.rStatus));
        // An rLocation of 0 shows the unselected location icon, and any other value shows the
        // selected one.
        if(row.rLocation == 0) {
            holder.RP_location.setImageResource(R.drawable.ic_location_unselected);
        }else{
            holder.RP_location.setImageResource(R.drawable.ic_location_selected);
        }
    }

    @Override
    public int getItemCount() {
        return filteredModelItemsArray.size();
    }




//create interface iteam click listeners


    public  interface OnItemClickListener{
        public  void OnItemClick(View view,int position);
        /**
         * Taps on the call button reach this method instead of OnItemClick, so a listener has to
         * implement both.
         */
        public void onCallClick(View view, int position);
    }

    public interface OnItemLongClickListener{
        public void OnItemLongClick(View view, int position);
    }

    OnItemClickListener mItemClickListener;
    OnItemLongClickListener mItemLongClickListener;

    public void SetOnItemClickListener(final OnItemClickListener mItemClickListener){
        this.mItemClickListener = mItemClickListener;
    }
    public void SetOnItemLongClickListener(final OnItemLongClickListener mItemLongClickListener){
        this.mItemLongClickListener = mItemLongClickListener;
    }


    /**
     * Capitalizes the first letter of each space-separated word, lowercases the rest and keeps the
     * original spacing. A space is appended after each word until the built text is as long as the
     * input. For example, "hello WORLD" (11 chars) builds "Hello", then "Hello " (6), then "Hello
     * World" (11); the lengths now match, so no space follows. Empty pieces from repeated spaces
     * add only a space, so "a  b" becomes "A  B".
     */
    public static String toCamelCase(String s){
        if(s== null){
            return null;
        }

        StringBuilder sb = new StringBuilder(s.length());
        String[] words;
        words = s.split(" ");
        for(String w:words){
            if(!w.isEmpty()){
                sb.append(w.substring(0,1).toUpperCase());
                sb.append(w.substring(1).toLowerCase());
            }
            if(sb.length() != s.length()){
                sb.append(" ");
            }

        }
        return  sb.toString();
    }




    class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,View.OnLongClickListener{

        TextView RP_name;
        TextView RP_checkIns;
        ImageView RP_callBtn;
        TextView RP_status;
        ImageView RP_location;

        public MyViewHolder(View itemView) {
            super(itemView);
            RP_name = (TextView) itemView.findViewById(R.id.row_RP_name);
            RP_name.setTypeface(Typeface.createFromAsset(ctx.getAssets(), "fonts/ProximaNova-Regular.otf"));
            RP_checkIns = (TextView) itemView.findViewById(R.id.row_RP_category);
            RP_checkIns.setTypeface(Typeface.createFromAsset(ctx.getAssets(), "fonts/ProximaNova-Regular.otf"));
            RP_callBtn = (ImageView) itemView.findViewById(R.id.row_RP_callBtn);
            RP_status = (TextView) itemView.findViewById(R.id.row_RP_status);
            RP_status.setTypeface(Typeface.createFromAsset(ctx.getAssets(), "fonts/ProximaNova-Regular.otf"));
            RP_location = (ImageView) itemView.findViewById(R.id.row_RP_location);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            // The row and the call button share this holder as their click listener, and onClick
            // tells them apart by which view was tapped.
            RP_callBtn.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            if (mItemClickListener != null) {
                // Compares view identity: the row itself goes to OnItemClick, the call button goes
                // to onCallClick, and any other view is ignored.
                if(v == itemView){
                    mItemClickListener.OnItemClick(v, getAdapterPosition());
                }else if(v == RP_callBtn){
                mItemClickListener.onCallClick(v, getAdapterPosition());
            }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if(mItemLongClickListener != null)
            {
                mItemLongClickListener.OnItemLongClick(v,getAdapterPosition());
            }
            return true;
        }


    }


    //FILTER START
    private List<RetailerPipelineInfo> filteredModelItemsArray;
    private RetailerPipelineAdapter.ModelFilter filter;

    @Override
    public Filter getFilter() {
        // Created on the first request and kept, so every caller works with the same filter.
        if (filter == null) {
            filter = new RetailerPipelineAdapter.ModelFilter();
        }
        return filter;
    }
    private class ModelFilter extends Filter {

        RetailerPipelineAdapter mAdapter = null;

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            // A null or empty query yields the full data list itself as the result, and
            // publishResults then copies it.
            if (constraint == null || TextUtils.isEmpty(constraint)) {
                filterResults.values = data;
                filterResults.count =data.size();

            } else {
                if (constraint != null && constraint.toString().length() > 0) {
                    // Matching is a case-insensitive substring test on rName only, because both
                    // the query and each name are lowercased. For example, "SHOP" matches "City
                    // Shop".
                    constraint = constraint.toString().toLowerCase();
                    ArrayList<RetailerPipelineInfo> filteredItems = new ArrayList<RetailerPipelineInfo>();

                    int countObj = data.size();
                    for (int i = 0; i < countObj; i++) {

                        RetailerPipelineInfo obj = data.get(i);

                        if (obj.rName.toLowerCase().contains(constraint)) {
                            filteredItems.add(obj);
                        }
                    }
                    filterResults.count = filteredItems.size();
                    filterResults.values = filteredItems;
                } else {
                    filterResults.values = data;
                    filterResults.count = data.size();
                }
            }

            return filterResults;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The shown list is emptied first and refilled only when there are matches, so a query
            // that matches nothing leaves zero rows.
            filteredModelItemsArray.clear();
            if (filteredModelItemsArray != null ) {

                if (results != null && results.count > 0) {
                    filteredModelItemsArray.addAll((ArrayList<RetailerPipelineInfo>)results.values);
                }
            }
            // A full notifyDataSetChanged is used because the filtered list can change in any way,
            // not just by single inserts.
            notifyDataSetChanged();
        }
    }

    //FILTER END

}
