/*
 * Lists RecWorkshopInfo records in rows built from row_rec_workshop, each showing a name, a mobile
 * number and a class, plus an image whose drawable depends on the record's isVisible flag. The
 * holder wires a tap only to that image and a long press to the whole row. Both events reach the
 * caller's listeners with the row's adapter position. add() inserts a record into the adapter's
 * list and calls notifyItemInserted, so the RecyclerView brings in just that row. For this to
 * work, the list given to the constructor has to accept inserts.
 */
package com.zennodor.hil.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennodor.hil.R;
import com.zennodor.hil.models.RecWorkshopInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RecWorkshopAdapter extends RecyclerView.Adapter<RecWorkshopAdapter.MyViewHolder> {

    private final LayoutInflater inflater;
    /**
     * The constructor replaces this with the caller's list, which add() then changes in place.
     */
    List<RecWorkshopInfo> data= Collections.emptyList();
    Context ctx;

    public RecWorkshopAdapter(Context context, List<RecWorkshopInfo> data){
        inflater=LayoutInflater.from(context);
        this.data =  data;
        this.ctx = context;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view=inflater.inflate(R.layout.row_rec_workshop, parent,false);
        MyViewHolder holder=new MyViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        RecWorkshopInfo row = data.get(position);
        holder.RW_name.setText(row.rName);
        holder.RW_mobile.setText(row.rMobileNum);
        holder.RW_class.setText(row.rClass);
        // When isVisible is true the image shows bt_remove, and when false it shows bt_added. Both
        // branches set the image because a reused holder would otherwise keep the previous row's
        // drawable.
        if(row.isVisible) {
            holder.RW_delBtn.setImageResource(R.drawable.bt_remove);
        }else{
            holder.RW_delBtn.setImageResource(R.drawable.bt_added);
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    // Inserts the last item of the given list at the given position
    public void add(int position, ArrayList<RecWorkshopInfo> recWorkshopInfos) {
        // Picks the index of the last element, so a list of 3 gives index 2. An empty list leaves
        // the index at 0, and get(0) then throws IndexOutOfBoundsException.
        int positionItem = 0;
        if(recWorkshopInfos.size() != 0){
            positionItem = recWorkshopInfos.size() - 1;
        }
        data.add(position,recWorkshopInfos.get(positionItem));
        // Tells the RecyclerView about this one inserted row only, so the rows after position
        // shift down by one without a full rebind.
        notifyItemInserted(position);
    }

//create interface iteam click listeners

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


    class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,View.OnLongClickListener{

        TextView RW_name;
        TextView RW_mobile;
        TextView RW_class;
        ImageView RW_delBtn;
        RelativeLayout closeLayout;

        public MyViewHolder(View itemView) {
            super(itemView);
            RW_name = (TextView) itemView.findViewById(R.id.row_RW_name);
            RW_name.setTypeface(Typeface.createFromAsset(ctx.getAssets(), "fonts/ProximaNova-Regular.otf"));
            RW_mobile = (TextView) itemView.findViewById(R.id.row_RW_phnum);
            RW_mobile.setTypeface(Typeface.createFromAsset(ctx.getAssets(), "fonts/ProximaNova-Regular.otf"));
            RW_class = (TextView) itemView.findViewById(R.id.row_RW_class);
            RW_class.setTypeface(Typeface.createFromAsset(ctx.getAssets(), "fonts/ProximaNova-Regular.otf"));
            RW_delBtn = (ImageView) itemView.findViewById(R.id.row_RW_delBtn);
            closeLayout = (RelativeLayout) itemView.findViewById(R.id.closeLayout);

            // Only the image gets the click listener, so a tap elsewhere on the row does nothing.
            // onClick receives the image view, not the row.
            RW_delBtn.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mItemClickListener != null) {
                mItemClickListener.OnItemClick(v, getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if(mItemLongClickListener != null)
            {
                mItemLongClickListener.OnItemLongClick(v,getAdapterPosition());
            }
            return true;
        }


    }
}
