/*
 * Displays SalesPlanInfo entries in rows from row_visit, each showing the ChannelPartners text and
 * an image chosen by the entry's Status. Rows are bound and counted straight from data, with no
 * filtering. The holder forwards taps and long presses on the whole row to the listeners set
 * through the two setters, passing the current adapter position.
 */
package com.zennodor.hil.adapters;

import android.content.Context;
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

public class VisitsAdapter extends RecyclerView.Adapter<VisitsAdapter.MyViewHolder>{
    List<SalesPlanInfo> data = Collections.emptyList();
    private final LayoutInflater inflater;
    Context ctx;

    OnItemClickListener mItemClickListener;
    OnItemLongClickListener mItemLongClickListener;


    /**
     * The list is kept by reference, so changes the caller makes appear after
     * notifyDataSetChanged.
     */
    public VisitsAdapter(Context context, List<SalesPlanInfo> data) {
        inflater = LayoutInflater.from(context);
        this.data = data;
        this.ctx = context;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.row_visit, parent, false);
        MyViewHolder holder = new MyViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        SalesPlanInfo currentObj = data.get(position);
        holder.SP_title.setText(currentObj.ChannelPartners);
        // Status is passed directly as a drawable resource id, so each entry must carry a valid
        // drawable id rather than a plain status code.
        holder.SP_status.setImageResource(currentObj.Status);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnLongClickListener{
        TextView SP_title;
        ImageView SP_status;

        public MyViewHolder(View itemView) {
            super(itemView);
            SP_title = (TextView) itemView.findViewById(R.id.row_salesPlan_title);
            SP_status = (ImageView) itemView.findViewById(R.id.row_salesPlan_status);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Only the row view registers for clicks here, so every tap goes to OnItemClick. The
            // position is read at click time and can be NO_POSITION (-1) while a layout is
            // pending.
            if(mItemClickListener != null)
                mItemClickListener.OnItemClick(v, getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            if(mItemLongClickListener != null)
                mItemLongClickListener.OnItemLongClick(v, getAdapterPosition());

            // Returning true consumes the long press, so no tap follows it, whether or not a
            // listener is set.
            return true;
        }
    }

    public interface OnItemClickListener {
        void OnItemClick(View view, int pos);
    }

    public interface OnItemLongClickListener {
        void OnItemLongClick(View view, int pos);
    }

    /**
     * This replaces any earlier listener. Passing null stops forwarding, because onClick checks
     * for null first.
     */
    public void SetOnItemClickListener(final OnItemClickListener mItemClickListener){
        this.mItemClickListener = mItemClickListener;
    }

    public void SetOnItemLongClickListener(final OnItemLongClickListener mItemLongClickListener){
        this.mItemLongClickListener = mItemLongClickListener;
    }
}
