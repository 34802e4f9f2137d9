/*
 * Shows a list of RWViewAgeingInfo records in a RecyclerView, one row per record, with DisName,
 * RetContName and LastCond in three text views. onCreateViewHolder inflates row_rw_viewageing for
 * each new holder. The holder finds its text views once and sets a font loaded from the assets on
 * each of them. onBindViewHolder then fills those views from the item at the bound position. Taps
 * and long presses on a row go, with the row's adapter position, to whichever listener was last
 * set through the two setters, and either listener may stay null.
 */
package com.zennodor.hil.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zennodor.hil.R;
import com.zennodor.hil.models.RWViewAgeingInfo;

import java.util.Collections;
import java.util.List;

public class RWViewAgeingAdapter extends RecyclerView.Adapter<RWViewAgeingAdapter.MyViewHolder>{

    private final LayoutInflater inflater;
    /**
     * Starts as an empty immutable list, but the constructor always replaces it with the caller's
     * list, so the row count follows that list.
     */
    List<RWViewAgeingInfo> data= Collections.emptyList();
    Context ctx;



    public RWViewAgeingAdapter(Context context, List<RWViewAgeingInfo> data){
        inflater=LayoutInflater.from(context);
        this.data =  data;
        this.ctx = context;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view=inflater.inflate(R.layout.row_rw_viewageing, parent,false);
        MyViewHolder holder=new MyViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        RWViewAgeingInfo row = data.get(position);
        holder.VA_disName.setText(row.DisName);
        holder.VA_countName.setText(row.RetContName);
        holder.VA_lastCond.setText(row.LastCond);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }



//create interface iteam click listeners

    public  interface OnItemClickListener{
        public  void OnItemClick(View view,int position);
    }

    public interface OnItemLongClickListener{
        public void OnItemLongClick(View view, int position);
    }

    /**
     * Read at the moment of each tap rather than at bind time, so a listener set after the rows
     * are shown still receives events.
     */
    OnItemClickListener mItemClickListener;
    OnItemLongClickListener mItemLongClickListener;

    public void SetOnItemClickListener(final OnItemClickListener mItemClickListener){
        this.mItemClickListener = mItemClickListener;
    }
    public void SetOnItemLongClickListener(final OnItemLongClickListener mItemLongClickListener){
        this.mItemLongClickListener = mItemLongClickListener;
    }


    class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,View.OnLongClickListener{

        TextView VA_disName;
        TextView VA_countName;
        TextView VA_lastCond;

        public MyViewHolder(View itemView) {
            super(itemView);
            VA_disName=(TextView) itemView.findViewById(R.id.row_RWVA_disName);
            VA_disName.setTypeface(Typeface.createFromAsset(ctx.getAssets(),"fonts/ProximaNova-Regular.otf"));
            VA_countName=(TextView) itemView.findViewById(R.id.row_RWVA_countName);
            VA_countName.setTypeface(Typeface.createFromAsset(ctx.getAssets(),"fonts/ProximaNova-Regular.otf"));
            VA_lastCond=(TextView) itemView.findViewById(R.id.row_RWVA_lastCond);
            VA_lastCond.setTypeface(Typeface.createFromAsset(ctx.getAssets(),"fonts/ProximaNova-Regular.otf"));
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mItemClickListener != null) {
                // getAdapterPosition() gives the row's current place in the adapter, and it can be
                // RecyclerView.NO_POSITION (-1) if the row is no longer in the adapter.
                mItemClickListener.OnItemClick(v, getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if(mItemLongClickListener != null)
            {
                mItemLongClickListener.OnItemLongClick(v,getAdapterPosition());
            }
            // Returning true marks the long press as handled even when no listener is set, so the
            // same press does not also fire onClick.
            return true;
        }


    }

}
