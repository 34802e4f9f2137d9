/*
 * Lists ViewPlumInfo entries in row_view_plum rows with name, class text and sales figure, plus a
 * call icon. Holders register themselves for row clicks, row long clicks and call-icon clicks.
 * onClick compares the tapped view with itemView and the call icon to choose OnItemClick or
 * onCallClick, passing the adapter position. The RecyclerView given to the constructor is kept in
 * a field alongside the caller's data list.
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
import com.zennodor.hil.models.ViewPlumInfo;

import java.util.Collections;
import java.util.List;

public class ViewPlumAdapter extends RecyclerView.Adapter<ViewPlumAdapter.MyViewHolder>{

    List<ViewPlumInfo> data = Collections.emptyList();

    private final LayoutInflater inflater;
    /**
     * Set from the constructor's first argument; the code shown here does not read it.
     */
    RecyclerView mRecyclerView;
    Context ctx;

    OnItemClickListener mItemClickListener;
    OnItemLongClickListener mItemLongClickListener;

    public ViewPlumAdapter(RecyclerView recyclerView, Context context, List<ViewPlumInfo> data) {

        this.inflater = LayoutInflater.from(context);
        this.mRecyclerView = recyclerView;
        this.data = data;
        ctx = context;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = inflater.inflate(R.layout.row_view_plum, parent, false);
        MyViewHolder myViewHolder = new MyViewHolder(view);
        return myViewHolder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        ViewPlumInfo current =  data.get(position);

        // A zero sales value is written as "0"; any other value is written with String.valueOf of
        // getSales.
        if (current.getSales() == 0) {

            holder.VP_sales.setText("0");
        }
        else {

            holder.VP_sales.setText(String.valueOf(current.getSales()));
        }


        holder.VP_name.setText(current.getName());

        // The getPClass text is shown in the category view.
        holder.VP_category.setText(current.getPClass());

    }

    @Override
    public int getItemCount() {

        return data.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        TextView VP_name, VP_sales, VP_category;
        ImageView VP_callBtn;

        public MyViewHolder(View itemView) {
            super(itemView);

            VP_name = (TextView) itemView.findViewById(R.id.row_VP_name);
            // The font is loaded from assets for each text view of each new holder.
            VP_name.setTypeface(Typeface.createFromAsset(ctx.getAssets(),"fonts/ProximaNova-Regular.otf"));

            VP_sales = (TextView) itemView.findViewById(R.id.row_VP_sales);
            VP_sales.setTypeface(Typeface.createFromAsset(ctx.getAssets(),"fonts/ProximaNova-Regular.otf"));

            VP_callBtn = (ImageView) itemView.findViewById(R.id.row_VP_callBtn);

            VP_category = (TextView) itemView.findViewById(R.id.row_VP_category);
            VP_category.setTypeface(Typeface.createFromAsset(ctx.getAssets(),"fonts/ProximaNova-Regular.otf"));


            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            // The call icon uses the same handler as the row, so onClick must check which view was
            // tapped.
            VP_callBtn.setOnClickListener(this);


        }

        @Override
        public void onClick(View view) {

            // With no click listener set, neither row taps nor call-icon taps reach anyone.
            if (mItemClickListener != null) {

                if (view == itemView) {

                    mItemClickListener.OnItemClick(view, getAdapterPosition());
                }
                else if (view == VP_callBtn){

                    // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is
                    // being removed, and that value is passed on unchanged.
                    mItemClickListener.onCallClick(view, getAdapterPosition());
                }
             }
        }

        @Override
        public boolean onLongClick(View view){

            if(mItemLongClickListener != null)  {

                mItemLongClickListener.OnItemLongClick(view, getAdapterPosition());
            }

            // Returning true marks the long press as handled, so no ordinary click is delivered
            // after it.
            return true;
        }
    }

    /**
     * Both methods must be implemented, since row taps and call-icon taps share this one listener.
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
