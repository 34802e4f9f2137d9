package com.zennodor.hil.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.zennodor.hil.R;

import java.util.ArrayList;

/**
 * Auto-complete adapter filtered by name, the shape of the city and product adapters. Each row
 * shows the name in the row layout's R.id.textView and carries its model as the view tag. Picking
 * a row puts the name in the text field.
 */
public abstract class NameAutoCompleteAdapter<T> extends ArrayAdapter<T> {
    /**
     * The full search set. ArrayAdapter shows (and clear()/add() change) its own copy, so the
     * caller's list is never touched.
     */
    private ArrayList<T> itemsAll;
    private int viewResourceId;

    NameAutoCompleteAdapter(Context context, int viewResourceId, ArrayList<T> items) {
        super(context, viewResourceId, new ArrayList<T>(items));
        this.itemsAll = new ArrayList<T>(items);
        this.viewResourceId = viewResourceId;
    }

    /** The name a row shows and the filter matches. */
    abstract String nameOf(T model);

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
        T model = getItem(position);
        if (model != null) {
            TextView nameLabel = (TextView) v.findViewById(R.id.textView);
            nameLabel.setText(nameOf(model));
        }
        v.setTag(model);
        return v;
    }

    @Override
    public Filter getFilter() {
        return nameFilter;
    }

    Filter nameFilter = new Filter() {
        @SuppressWarnings("unchecked")
        @Override
        public String convertResultToString(Object resultValue) {
            // This string is what the text field receives when a suggestion is picked.
            return nameOf((T) resultValue);
        }

        // Case-insensitive substring match on the name. This runs on the filter's worker thread
        // and only reads itemsAll. A null query matches every entry.
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            ArrayList<T> suggestions = new ArrayList<T>();
            for (T model : itemsAll) {
                if (constraint == null || (nameOf(model) != null
                        && nameOf(model).toLowerCase().contains(constraint.toString().toLowerCase()))) {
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
                addAll((ArrayList<T>) results.values);
            }
            if (getCount() > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    };
}
