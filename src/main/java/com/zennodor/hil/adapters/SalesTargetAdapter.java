/*
 * Shows SalesTargetModel entries in rows from row_sales_target, with each name and its primary,
 * secondary and territory achievement values, and supports search by name through Filterable. The
 * list passed to the constructor stays the source, while rows are drawn from a separate displayed
 * list that starts as a copy of it. getFilter returns a single ModelFilter that computes matches
 * from the source list, replaces the displayed list's contents and refreshes the view. A tap on a
 * row's item layout hands that row's model object, not its position, to the listener set with
 * setOnListItemClick.
 */
package com.zennodor.hil.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennodor.hil.R;
import com.zennodor.hil.models.SalesTargetModel;

import java.util.ArrayList;
import java.util.List;

public class SalesTargetAdapter extends RecyclerView.Adapter<SalesTargetAdapter.ViewHolder> implements Filterable {

    private Context _context;
    /**
     * Source list for filtering; nothing in this class adds to or removes from it.
     */
    ArrayList<SalesTargetModel> arrSalesTarget ;

    private ModelFilter filter;
    /**
     * Backs getItemCount and onBindViewHolder, so positions refer to the filtered view; after
     * construction only publishResults changes it.
     */
    private List<SalesTargetModel> filteredModelItemsArray;

    public SalesTargetAdapter(Context _context, ArrayList<SalesTargetModel> arrSalesTarget) {
        this._context = _context;
        this.arrSalesTarget = arrSalesTarget;

        this.filteredModelItemsArray = new ArrayList<SalesTargetModel>();
        this.filteredModelItemsArray.addAll(arrSalesTarget);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater mInflater = LayoutInflater.from(_context);
        View row = mInflater.inflate(R.layout.row_sales_target, parent, false);

        return new ViewHolder(row);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        final SalesTargetModel object = filteredModelItemsArray.get(position);

        holder.tvName.setText(object.getName());
        // The values are turned into text by string concatenation after the fixed colon-and-space
        // prefixes.
        holder.tvPrimaryAchievedPrcentage.setText(":   "+object.getPrimaryTargetsAchieved());
        holder.tvSecondaryAchievedPrcentage.setText("  :   "+object.getSecondaryTargetsAchieved());
        holder.tvTeritoryAchievedPrcentage.setText("  :  "+ object.getTeritoryTargetsAchieved());
        holder.itemView.setTag(object);

        // A new listener is set on each bind so that it captures this row's object; a recycled
        // holder's old listener is replaced, so a tap never reports a previous row's model.
        holder.ll_salesTargetListItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onListItemClick != null){
                    onListItemClick.onItemClick(object);
                }

            }
        });
    }

    @Override
    public int getItemCount() {
        return filteredModelItemsArray.size();
    }

    @Override
    public Filter getFilter() {
        // The filter is created on first request and the same instance is returned afterwards.
        if(filter == null){
            filter = new ModelFilter();
        }
        return filter;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvName, tvPrimaryAchievedPrcentage, tvSecondaryAchievedPrcentage, tvTeritoryAchievedPrcentage;
        LinearLayout ll_salesTargetListItem;

        public ViewHolder(View itemView) {
            super(itemView);
            tvName = (TextView) itemView.findViewById(R.id.tv_name);
            tvPrimaryAchievedPrcentage= (TextView) itemView.findViewById(R.id.tv_primary_achieved_prcentage);
            tvSecondaryAchievedPrcentage= (TextView) itemView.findViewById(R.id.tv_secondary_targets_achieved);
            tvTeritoryAchievedPrcentage= (TextView) itemView.findViewById(R.id.tv_teritory_targets_achieved);
            ll_salesTargetListItem= (LinearLayout) itemView.findViewById(R.id.ll_sales_target_list_item);

        }
    }


    public interface OnListItemClick{
        void onItemClick(Object object);
    }
    private OnListItemClick onListItemClick;

    public void setOnListItemClick(OnListItemClick onListItemClick) {
        this.onListItemClick = onListItemClick;
    }


    private class ModelFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();

            if (!TextUtils.isEmpty(constraint)) {
                if (constraint == null || constraint.toString().length() <= 0) {

                    filterResults.values = arrSalesTarget;
                    filterResults.count = arrSalesTarget.size();
                } else {
                    constraint = constraint.toString().toLowerCase();
                    ArrayList<SalesTargetModel> filteredModelItems = new ArrayList<SalesTargetModel>();
                    for (int i = 0, l = arrSalesTarget.size(); i < l; i++) {
                        SalesTargetModel object = arrSalesTarget.get(i);
                        // Every model's getName must be non-null while a non-empty constraint is
                        // being applied.
                        String item = object.getName().toLowerCase();
                        if (item.contains(constraint)) {
                            filteredModelItems.add(object);
                        }
                    }
                    filterResults.count = filteredModelItems.size();
                    filterResults.values = filteredModelItems;
                }
            } else {
                filterResults.values = arrSalesTarget;
                filterResults.count = arrSalesTarget.size();
            }

            return filterResults;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            filteredModelItemsArray.clear();

            if (filteredModelItemsArray != null && results != null && results.count > 0) {

                filteredModelItemsArray.addAll((ArrayList<SalesTargetModel>) results.values);
            }

            // The whole dataset is refreshed because any subset of rows may have changed.
            notifyDataSetChanged();
        }

    }



}
