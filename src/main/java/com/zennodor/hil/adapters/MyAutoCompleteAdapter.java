package com.zennodor.hil.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.zennodor.hil.R;
import com.zennodor.hil.models.CityModel;

import java.util.ArrayList;

/**
 * Auto-complete adapter for cities, filtered by name. Each row shows the name in the row
 * layout's R.id.textView and carries its CityModel as the view tag. Picking a row puts the
 * name in the text field.
 */
public class MyAutoCompleteAdapter extends ArrayAdapter<CityModel> {
    /**
     * The full search set. ArrayAdapter shows (and clear()/add() change) its own copy, so the
     * caller's list is never touched.
     */
    private ArrayList<CityModel> itemsAll;
    private int viewResourceId;

    public MyAutoCompleteAdapter(Context context, int viewResourceId, ArrayList<CityModel> items) {
        super(context, viewResourceId, new ArrayList<CityModel>(items));
        this.itemsAll = new ArrayList<CityModel>(items);
        this.viewResourceId = viewResourceId;
    }

    /**
     * Sets the name on the row's text view and the model as the row's tag.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(viewResourceId, parent, false);
        }
        CityModel model = getItem(position);
        if (model != null) {
            TextView nameLabel = (TextView) v.findViewById(R.id.textView);
            nameLabel.setText(model.getName());
        }
        v.setTag(model);
        return v;
    }

    @Override
    public Filter getFilter() {
        return nameFilter;
    }

    Filter nameFilter = new Filter() {
        @Override
        public String convertResultToString(Object resultValue) {
            // This string is what the text field receives when a suggestion is picked.
            return ((CityModel) resultValue).getName();
        }

        // Case-insensitive substring match on the name. This runs on the filter's worker thread
        // and only reads itemsAll. A null query matches every entry.
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            ArrayList<CityModel> suggestions = new ArrayList<CityModel>();
            for (CityModel model : itemsAll) {
                if (constraint == null || (model.getName() != null
                        && model.getName().toLowerCase().contains(constraint.toString().toLowerCase()))) {
                    suggestions.add(model);
                }
            }
            FilterResults filterResults = new FilterResults();
            filterResults.values = suggestions;
            filterResults.count = suggestions.size();
            return filterResults;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // With no match the shown list empties, so the drop-down closes instead of offering
            // names that do not match.
            setNotifyOnChange(false);
            clear();
            if (results != null && results.values != null) {
                addAll((ArrayList<CityModel>) results.values);
            }
            if (getCount() > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    };
}
