package com.zennodor.hil.adapters;

import android.content.Context;

import com.zennodor.hil.models.ProductsModel;

import java.util.ArrayList;

/**
 * Auto-complete adapter for products, filtered by name; each row carries its ProductsModel as the view tag.
 */
public class ProductsAutoCompleteAdapter extends NameAutoCompleteAdapter<ProductsModel> {

    public ProductsAutoCompleteAdapter(Context context, int viewResourceId, ArrayList<ProductsModel> items) {
        super(context, viewResourceId, items);
    }

    @Override
    String nameOf(ProductsModel model) {
        return model.getName();
    }
}
