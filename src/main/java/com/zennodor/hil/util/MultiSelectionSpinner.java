package com.zennodor.hil.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;

import com.zennodor.hil.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A Spinner that lets the user tick several items. A tap opens a dialog with a tick box per item;
 * the spinner itself shows the ticked items joined by ", " (or a "Select" text while none is
 * ticked). setItems replaces the items and clears the ticks.
 */
public class MultiSelectionSpinner extends AppCompatSpinner implements DialogInterface.OnMultiChoiceClickListener {

    private String[] items = new String[0];
    private boolean[] selection = new boolean[0];
    /**
     * Holds the one line the closed spinner shows.
     */
    private ArrayAdapter<String> simpleAdapter;

    public MultiSelectionSpinner(Context context) {
        super(context);
        init(context);
    }

    public MultiSelectionSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        simpleAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item);
        super.setAdapter(simpleAdapter);
        showSelection();
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        if (which >= 0 && which < selection.length) {
            selection[which] = isChecked;
            showSelection();
        }
    }

    /**
     * Opens the tick list instead of the Spinner's own single-choice popup.
     */
    @Override
    public boolean performClick() {
        new AlertDialog.Builder(getContext())
                .setMultiChoiceItems(items, selection, this)
                .setPositiveButton(android.R.string.ok, null)
                .show();
        return true;
    }

    public void setItems(ArrayList<String> newItems) {
        items = newItems.toArray(new String[newItems.size()]);
        selection = new boolean[items.length];
        showSelection();
    }

    /**
     * The ticked items in list order; an empty list when none is ticked.
     */
    public List<String> getSelectedStrings() {
        List<String> selected = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            if (selection[i]) {
                selected.add(items[i]);
            }
        }
        return selected;
    }

    private void showSelection() {
        List<String> selected = getSelectedStrings();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < selected.size(); i++) {
            if (i > 0) {
                text.append(", ");
            }
            text.append(selected.get(i));
        }
        simpleAdapter.clear();
        simpleAdapter.add(selected.isEmpty() ? getContext().getString(R.string.multi_selection_spinner_none) : text.toString());
    }
}
