/*
 * Shows each SubPlantSerialNumbersModel as a single text row inflated from row_plant_scan_qr_list.
 * Holders are created once per recycled view and set the font there. Each bind then resets only
 * the serial text and its colour, which is chosen from the status string at that moment. The list
 * is the caller's own, read by reference.
 */
package com.zennodor.hil.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zennodor.hil.R;
import com.zennodor.hil.models.SubPlantSerialNumbersModel;

import java.util.Collections;
import java.util.List;

/**
 * Lists coupon serials, each coloured by its status: "green" in green, "red" in red, anything
 * else ("black") in black.
 */
public class PlantScanQRListAdapter extends RecyclerView.Adapter<PlantScanQRListAdapter.MyViewHolder> {

    private final LayoutInflater inflater;
    List<SubPlantSerialNumbersModel> data = Collections.emptyList();
    Context ctx;

    public PlantScanQRListAdapter(Context context, List<SubPlantSerialNumbersModel> data) {
        inflater = LayoutInflater.from(context);
        // No copy is made, so a status changed in the caller's list shows its new colour on the
        // next bind of that row.
        this.data = data;
        this.ctx = context;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.row_plant_scan_qr_list, parent, false);
        MyViewHolder holder = new MyViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        SubPlantSerialNumbersModel row = data.get(position);
        // The serial is shown as given; nothing here trims or formats it.
        holder.PS_serial.setText(row.getSerialNumber());
        // Every branch sets the colour, so a recycled row never keeps another row's colour.
        if ("green".equalsIgnoreCase(row.getStatus())) {
            // The match ignores case, so "GREEN" or "Green" also turns green. A null status fails
            // both checks and falls through to black, because equalsIgnoreCase(null) returns
            // false.
            holder.PS_serial.setTextColor(ContextCompat.getColor(ctx, R.color.greenColor));
        } else if ("red".equalsIgnoreCase(row.getStatus())) {
            holder.PS_serial.setTextColor(ContextCompat.getColor(ctx, R.color.redColor));
        } else {
            // This is a fixed platform colour rather than a resource colour, so changing colour
            // resources does not affect the default rows.
            holder.PS_serial.setTextColor(Color.BLACK);
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {

        TextView PS_serial;

        public MyViewHolder(View itemView) {
            super(itemView);
            PS_serial = (TextView) itemView.findViewById(R.id.row_plantScanQR_serial);
            // Set once here, since every row uses the same font.
            PS_serial.setTypeface(Typeface.createFromAsset(ctx.getAssets(), "fonts/ProximaNova-Regular.otf"));
        }
    }
}
