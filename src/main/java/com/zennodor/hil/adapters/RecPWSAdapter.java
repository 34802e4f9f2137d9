/*
 * Binds a list of RecWorkshopInfo records into rows built from row_record_pws_plumbers, showing
 * each record's rName, rMobileNum, rClass and rType. onCreateViewHolder inflates a row and builds
 * a holder, which finds its four text views and gives each a font loaded from the assets.
 * onBindViewHolder then copies the fields of the item at the given position into those views. The
 * holder is an inner class, so it reads the adapter's ctx and click listeners directly, and it
 * forwards taps and long presses with the row's adapter position.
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
import com.zennodor.hil.models.RecWorkshopInfo;

import java.util.List;

public class RecPWSAdapter  extends RecyclerView.Adapter<RecPWSAdapter.MyViewHolder>{

    private final LayoutInflater inflater;
    /**
     * Set only by the constructor, which keeps the caller's list, so getItemCount and
     * onBindViewHolder both read that same list.
     */
    List<RecWorkshopInfo> data;
    Context ctx;

    public  interface OnItemClickListener{
        public  void OnItemClick(View view,int position);
    }

    public interface OnItemLongClickListener{
        public void OnItemLongClick(View view, int position);
    }

    OnItemClickListener mItemClickListener;
    OnItemLongClickListener mItemLongClickListener;

    public void SetOnItemClickListener(final OnItemClickListener mItemClickListener){
        this.mItemClickListener = mItemClickListener;
    }
    public void SetOnItemLongClickListener(final OnItemLongClickListener mItemLongClickListener){
        this.mItemLongClickListener = mItemLongClickListener;
    }

    /**
     * A holder is built once per inflated row view and reused for many positions, so the lookups
     * and font setup in its constructor run once per row view, not once per bind.
     */
    class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,View.OnLongClickListener{

        TextView RW_name;
        TextView RW_mobile;
        TextView RW_class;
        TextView RW_type;


        public MyViewHolder(View itemView) {
            super(itemView);


            RW_name = (TextView) itemView.findViewById(R.id.row_recPWS_plumbers_nameVal);
            RW_name.setTypeface(Typeface.createFromAsset(ctx.getAssets(), "fonts/ProximaNova-Regular.otf"));

            RW_mobile = (TextView) itemView.findViewById(R.id.row_recPWS_plumbers_mobileVal);
            RW_mobile.setTypeface(Typeface.createFromAsset(ctx.getAssets(), "fonts/ProximaNova-Regular.otf"));

            RW_class = (TextView) itemView.findViewById(R.id.row_recPWS_plumbers_classVal);
            RW_class.setTypeface(Typeface.createFromAsset(ctx.getAssets(), "fonts/ProximaNova-Regular.otf"));

            RW_type = (TextView) itemView.findViewById(R.id.row_recPWS_plumbers_typeVal);
            RW_type.setTypeface(Typeface.createFromAsset(ctx.getAssets(), "fonts/ProximaNova-Regular.otf"));


            // The click and the long press are both registered here, and they cover the whole row.
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mItemClickListener != null) {
                // With no listener set, the tap is dropped. The position is read at tap time, so
                // it reflects any moves made since the row was bound.
                mItemClickListener.OnItemClick(v, getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if(mItemLongClickListener != null)
            {
                mItemLongClickListener.OnItemLongClick(v,getAdapterPosition());
            }
            // Returning true consumes the long press, so it is not followed by a click on the same
            // row.
            return true;
        }


    }


    public RecPWSAdapter(Context context, List<RecWorkshopInfo> data){
        inflater=LayoutInflater.from(context);
        this.data =  data;
        this.ctx = context;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view=inflater.inflate(R.layout.row_record_pws_plumbers, parent,false);
        MyViewHolder holder=new MyViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        RecWorkshopInfo row = data.get(position);
        holder.RW_name.setText(row.rName);
        holder.RW_mobile.setText(row.rMobileNum);
        holder.RW_class.setText(row.rClass);
        holder.RW_type.setText(row.rType);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

}
