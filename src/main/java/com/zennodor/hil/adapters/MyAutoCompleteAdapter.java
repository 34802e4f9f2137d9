package com.zennodor.hil.adapters;

import android.content.Context;

import com.zennodor.hil.models.CityModel;

import java.util.ArrayList;

/**
 * Auto-complete adapter for cities, filtered by name; each row carries its CityModel as the view tag.
 */
public class MyAutoCompleteAdapter extends NameAutoCompleteAdapter<CityModel> {

    public MyAutoCompleteAdapter(Context context, int viewResourceId, ArrayList<CityModel> items) {
        super(context, viewResourceId, items);
    }

    @Override
    String nameOf(CityModel model) {
        return model.getName();
    }
}
