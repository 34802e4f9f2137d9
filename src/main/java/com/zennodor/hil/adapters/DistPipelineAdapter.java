package com.zennodor.hil.adapters;

import android.content.Context;

import com.zennodor.hil.models.DistPipelineInfo;
import com.zennodor.hil.models.RetailerPipelineInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The distributor pipeline list. A distributor pipeline entry has the same fields as a retailer
 * pipeline entry (id, name, mobile, category, status, location flag) and the same row, so this is
 * the RetailerPipelineAdapter over the given distributors: it shows row_retailer_pipeline for each
 * one and reports row and call-button taps through the same OnItemClickListener. Positions are
 * those of the given list.
 */
public class DistPipelineAdapter extends RetailerPipelineAdapter {

    public DistPipelineAdapter(Context context, ArrayList<DistPipelineInfo> data) {
        super(context, toPipelineRows(data));
    }

    /**
     * One RetailerPipelineInfo per distributor, in the same order, with each field copied across.
     */
    private static List<RetailerPipelineInfo> toPipelineRows(List<DistPipelineInfo> data) {
        List<RetailerPipelineInfo> rows = new ArrayList<RetailerPipelineInfo>();
        for (DistPipelineInfo dist : data) {
            RetailerPipelineInfo row = new RetailerPipelineInfo();
            row.rId = dist.dID;
            row.rName = dist.dName;
            row.rMobile = dist.dMobile;
            row.rCategory = dist.dCategory;
            row.rStatus = dist.dStatus;
            row.rLocation = dist.dLocation;
            rows.add(row);
        }
        return rows;
    }
}
