/*
 * Binds a list of SalesPlanInfo records to RecyclerView rows inflated from row_sales_plan. Each
 * row shows ChannelPartners as its title, ActivityPlanned as its activity text and Status as an
 * image. Each view holder looks up its views once, applies a font loaded from the app assets, and
 * registers itself as the click and long-click handler for its row. Row taps go, with the row's
 * adapter position, to whichever listeners were set through SetOnItemClickListener and
 * SetOnItemLongClickListener. When no listener is set, taps are ignored.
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
import com.zennodor.hil.models.SalesPlanInfo;

import java.util.Collections;
import java.util.List;

public class SalesPlanAdapter extends RecyclerView.Adapter<SalesPlanAdapter.MyViewHolder>{

    /**
     * The constructor replaces this with the caller's list itself rather than a copy, so changes
     * to that list show only after the caller notifies the adapter.
     */
    List<SalesPlanInfo> data = Collections.emptyList();

    private final LayoutInflater inflater;
    Context ctx;

    OnItemClickListener mItemClickListener;
    OnItemLongClickListener mItemLongClickListener;

    public SalesPlanAdapter(Context context, List<SalesPlanInfo> data) {

        this.inflater = LayoutInflater.from(context);
        this.data = data;
        ctx = context;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView adds the row itself; the parent is still
        // passed so the row's layout params resolve against it.
        View view = inflater.inflate(R.layout.row_sales_plan, parent, false);
        MyViewHolder myViewHolder = new MyViewHolder(view);
        return myViewHolder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        SalesPlanInfo current =  data.get(position);
        holder.SP_title.setText(current.ChannelPartners);
        holder.SP_activity.setText(current.ActivityPlanned);
        // Status is used directly as a drawable resource id, so it must hold a valid drawable
        // reference.
        holder.SP_status.setImageResource(current.Status);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        TextView SP_activity, SP_title;
        ImageView SP_status;

        public MyViewHolder(View itemView) {
            super(itemView);

            SP_title = (TextView) itemView.findViewById(R.id.row_salesPlan_title);
            // The font is loaded from assets again for every holder created, not once per adapter.
            SP_title.setTypeface(Typeface.createFromAsset(ctx.getAssets(),"fonts/ProximaNova-Regular.otf"));

            SP_activity = (TextView) itemView.findViewById(R.id.row_salesPlan_activity);
            SP_activity.setTypeface(Typeface.createFromAsset(ctx.getAssets(),"fonts/ProximaNova-Regular.otf"));

            SP_status = (ImageView) itemView.findViewById(R.id.row_salesPlan_status);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);

        }

        @Override
        public void onClick(View view) {

            if (mItemClickListener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) when the row is being
                // removed or the data changed before the next layout, so listeners receive that
                // value in those cases.
                mItemClickListener.OnItemClick(view, getAdapterPosition());
             }

        }

        @Override
        public boolean onLongClick(View view){

            if(mItemLongClickListener != null)  {

                mItemLongClickListener.OnItemLongClick(view, getAdapterPosition());
            }

            // Returning true consumes the long press even when no listener is set, so the ordinary
            // click does not also fire after it.
            return true;
        }
    }

    public interface OnItemClickListener {
        void  OnItemClick(View view, int position);
    }
    /**
     * Holders read the listener field at tap time, so setting or replacing a listener affects rows
     * already on screen.
     */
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
