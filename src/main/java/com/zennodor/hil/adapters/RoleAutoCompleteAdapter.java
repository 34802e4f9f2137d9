/*
 * Feeds an auto-complete field with RoleModel rows, each showing its name. The list passed in is
 * the one given to the superclass and read by getView. itemsAll is a separate clone that every
 * search runs over, so narrowing the shown rows never removes roles from later searches.
 * nameFilter matches on the filter's background thread and then swaps the shown rows on the UI
 * thread. updateValues replaces both the search set and the shown rows.
 */
package com.zennodor.hil.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.zennodor.hil.R;
import com.zennodor.hil.models.RoleModel;

import java.util.ArrayList;

/**
 * Auto-complete adapter for roles, filtered by name.
 */
public class RoleAutoCompleteAdapter extends ArrayAdapter<RoleModel> {
    private final String MY_DEBUG_TAG = "ContactModelAdapter";
    private ArrayList<RoleModel> items;
    private ArrayList<RoleModel> itemsAll;
    private int viewResourceId;

    public RoleAutoCompleteAdapter(Context context, int viewResourceId, ArrayList<RoleModel> items) {
        super(context, viewResourceId, items);
        this.items = items;
        this.itemsAll = (ArrayList<RoleModel>) items.clone();
        this.viewResourceId = viewResourceId;
    }

    /**
     * Sets the role name on the row's text view.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // A recycled row view is reused as it is, and only a missing one is inflated, from the
        // layout id given to the constructor.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(viewResourceId, null);
        }
        RoleModel customer = items.get(position);
        if (customer != null) {
            TextView customerNameLabel = (TextView) v.findViewById(R.id.textView);
            customerNameLabel.setText(customer.getName());
            }
        // The role itself is stored on the row view as its tag, or null when that slot held null.
        v.setTag(customer);
        return v;
    }



    @Override
    public Filter getFilter() {
        return nameFilter;
    }

    Filter nameFilter = new Filter() {
        @Override
        public String convertResultToString(Object resultValue) {
            // Supplies the text written into the field when a suggestion is picked, which is the
            // role's name.
            return ((RoleModel) resultValue).getName();
        }
        //Autocomplete
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // A null query returns empty results with a count of 0, which publishResults ignores,
            // so the shown rows stay as they were.
            if (constraint != null) {
                ArrayList<RoleModel> suggestions = new ArrayList<RoleModel>();
                    for (RoleModel customer : itemsAll) {
                        if(customer.getName().toLowerCase().contains(constraint.toString().toLowerCase())){
                            suggestions.add(customer);
                        }

                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = suggestions;
                filterResults.count = suggestions.size();
                return filterResults;
            } else {
                return new FilterResults();
            }
        }
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            ArrayList<RoleModel> filteredList = (ArrayList<RoleModel>) results.values;
            // Rows are replaced only when something matched, so with no matches the previous
            // suggestions stay in the adapter.
            if(results != null && results.count > 0) {
                clear();
                for (RoleModel c : filteredList) {
                    add(c);
                }
                notifyDataSetChanged();
            }
        }
    };

    /**
     * Shows the given list, and makes a fresh copy of it the search set used by later filtering.
     */
    public void updateValues(ArrayList<RoleModel> items) {
        this.itemsAll = (ArrayList<RoleModel>) items.clone();
        clear();
        addAll(itemsAll);
        notifyDataSetChanged();
    }
}
