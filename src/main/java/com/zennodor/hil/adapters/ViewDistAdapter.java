/*
 * Lists ViewDistInfo entries in row_view_dist rows, showing name and category and a location icon
 * chosen from dLocation. Each holder sends both row taps and taps on its call icon to the one
 * OnItemClickListener, which has a separate callback for each kind, and sends row long presses to
 * OnItemLongClickListener. Each callback receives the adapter position. Binding and the item count
 * read data directly.
 */
package com.zennodor.hil.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennodor.hil.R;
import com.zennodor.hil.models.ViewDistInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ViewDistAdapter extends RecyclerView.Adapter<ViewDistAdapter.MyViewHolder>{

    List<ViewDistInfo> data = Collections.emptyList();

    private final LayoutInflater inflater;
    Context ctx;

    OnItemClickListener mItemClickListener;
    OnItemLongClickListener mItemLongClickListener;
    /**
     * Filled with a copy of data in the constructor; no other member here reads it.
     */
    private List<ViewDistInfo> filteredModelItemsArray;

    public ViewDistAdapter(Context context, List<ViewDistInfo> data) {

        this.inflater = LayoutInflater.from(context);
        this.data = data;
        ctx = context;

        filteredModelItemsArray = new ArrayList<ViewDistInfo>();
        filteredModelItemsArray.addAll(data);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = inflater.inflate(R.layout.row_view_dist, parent, false);
        MyViewHolder myViewHolder = new MyViewHolder(view);
        return myViewHolder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        ViewDistInfo current =  data.get(position);
        holder.VD_name.setText(current.dName);
        holder.VD_category.setText(current.dCategory);

        // Only 0 selects the unselected icon; any other value, such as 1 or -1, shows the selected
        // icon.
        if (current.dLocation == 0) {

            holder.VD_location.setImageResource(R.drawable.ic_location_unselected);
        }
        else {
            holder.VD_location.setImageResource(R.drawable.ic_location_selected);
        }



    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        TextView VD_name, VD_category;
        ImageView VD_location, VD_callBtn;

        public MyViewHolder(View itemView) {
            super(itemView);

            VD_name = (TextView) itemView.findViewById(R.id.row_VD_name);
            VD_name.setTypeface(Typeface.createFromAsset(ctx.getAssets(),"fonts/ProximaNova-Regular.otf"));

            VD_category = (TextView) itemView.findViewById(R.id.row_VD_category);
            VD_category.setTypeface(Typeface.createFromAsset(ctx.getAssets(),"fonts/ProximaNova-Regular.otf"));

            VD_location = (ImageView) itemView.findViewById(R.id.row_VD_location);
            VD_callBtn = (ImageView) itemView.findViewById(R.id.row_VD_callBtn);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            // The call icon shares this holder's click handler, and onClick tells the two sources
            // apart by view identity.
            VD_callBtn.setOnClickListener(this);


        }

        @Override
        public void onClick(View view) {

            // Without a listener, both row taps and call-icon taps are dropped.
            if (mItemClickListener != null) {
                if (view == itemView) {
                    mItemClickListener.OnItemClick(view, getAdapterPosition());
                }
                else if (view == VD_callBtn){
                    mItemClickListener.onCallClick(view, getAdapterPosition());
                }
                 }

        }

        @Override
        public boolean onLongClick(View view){

            if(mItemLongClickListener != null)  {

                mItemLongClickListener.OnItemLongClick(view, getAdapterPosition());
            }

            // Returning true consumes the long press, so the row's ordinary click does not fire
            // after it.
            return true;
        }
    }

    /**
     * Implementers must supply both callbacks, even if only row taps matter to them.
     */
    public interface OnItemClickListener {
        void  OnItemClick(View view, int position);
        void  onCallClick(View view, int position);
    }
    public void SetOnItemClickListener(final OnItemClickListener mItemClickListener){
        this.mItemClickListener = mItemClickListener;
    }

    public interface OnItemLongClickListener {
        void  OnItemLongClick(View view, int position);
    }
    public void SetOnItemLongClickListener(final OnItemLongClickListener mItemLongClickListener){
        this.mItemLongClickListener = mItemLongClickListener;
    }


}
