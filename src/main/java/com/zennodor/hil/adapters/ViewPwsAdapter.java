/*
 * Binds a list of ViewPwsInfo entries into RecyclerView rows inflated from row_pws, putting each
 * entry's cDate and plumCount into two text views. Rows are read and counted straight from data.
 * Each row's holder registers itself for taps and long presses. It forwards the holder's current
 * adapter position to whichever listeners were set through SetOnItemClickListener and
 * SetOnItemLongClickListener.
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
import com.zennodor.hil.models.ViewPwsInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ViewPwsAdapter extends RecyclerView.Adapter<ViewPwsAdapter.MyViewHolder>{

    List<ViewPwsInfo> data = Collections.emptyList();
    private final LayoutInflater inflater;
    Context ctx;

    private List<ViewPwsInfo> filteredModelItemsArray;

    OnItemClickListener mItemClickListener;
    OnItemLongClickListener mItemLongClickListener;

    /**
     * The caller's list is kept by reference, so changes made to it later show up after
     * notifyDataSetChanged. filteredModelItemsArray instead gets its own snapshot copy taken now.
     */
    public ViewPwsAdapter(Context context, List<ViewPwsInfo> data){
        inflater = LayoutInflater.from(context);
        this.data = data;
        this.ctx = context;
        filteredModelItemsArray = new ArrayList<>();
        filteredModelItemsArray.addAll(data);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.row_pws, parent, false);
        MyViewHolder holder = new MyViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // The position indexes data, the same list that getItemCount sizes, so it stays in range
        // for every row the RecyclerView asks for.
        ViewPwsInfo currentObj = data.get(position);
        holder.PWS_date.setText(currentObj.cDate);
        holder.PWS_plumCount.setText(currentObj.plumCount);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
             View.OnLongClickListener{

        TextView PWS_date;
        TextView PWS_plumCount;
        ImageView DP_callBtn;

        public MyViewHolder(View itemView) {
            super(itemView);
            PWS_date = (TextView) itemView.findViewById(R.id.row_pws_date);
            // A Typeface is created from assets for each text view of every holder built. Holders
            // are reused across rows, so this runs once per created view and not once per bind.
            PWS_date.setTypeface(Typeface.createFromAsset(ctx.getAssets(), "fonts/ProximaNova-Regular.otf"));
            PWS_plumCount = (TextView) itemView.findViewById(R.id.row_pws_plumCount);
            PWS_plumCount.setTypeface(Typeface.createFromAsset(ctx.getAssets(), "fonts/ProximaNova-Regular.otf"));

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if(mItemClickListener != null){
                // Comparing the clicked view to the row or the call button picks which listener
                // method runs. getAdapterPosition is read at click time, so it reflects moves
                // since binding, and it can be NO_POSITION (-1) while a layout is pending.
                if(v == itemView)
                    mItemClickListener.OnItemClick(v, getAdapterPosition());
                else if(v == DP_callBtn)
                    mItemClickListener.onCallClick(v, getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if(mItemLongClickListener != null)
                mItemLongClickListener.OnItemLongClick(v, getAdapterPosition());

            // Returning true consumes the long press, so no tap is delivered after it, even when
            // no listener is set.
            return true;
        }
    }

    public interface OnItemClickListener {
        void OnItemClick(View view, int pos);
        void onCallClick(View view, int pos);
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
