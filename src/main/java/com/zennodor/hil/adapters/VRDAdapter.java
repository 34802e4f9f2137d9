/*
 * Binds VRDModel entries to row_vrd rows as title and value pairs, turning rows titled "pipes" or
 * "putty" into grey section headers with no value column. Holders are recycled between header and
 * normal rows. Each holder therefore records its title's original text size and its layout's
 * original background when created, and binding restores them for normal rows. Clicks and long
 * clicks on a row go, with the row's adapter position, to listeners set through the two setters. A
 * static toCamelCase helper capitalises each space-separated word of a string.
 */
package com.zennodor.hil.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennodor.hil.R;
import com.zennodor.hil.models.VRDModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VRDAdapter extends RecyclerView.Adapter<VRDAdapter.MyViewHolder>{

    List<VRDModel> data = Collections.emptyList();
    private final LayoutInflater inflater;
    /**
     * Filled with a copy of the data at construction; binding and the item count read data
     * instead.
     */
    private List<VRDModel> filteredModelItemsArray;
    Context ctx;

    OnItemClickListener mItemClickListener;
    OnItemLongClickListener mItemLongClickListener;

    public VRDAdapter(Context context, List<VRDModel> data) {

        this.inflater = LayoutInflater.from(context);
        this.data = data;
        ctx = context;
        filteredModelItemsArray = new ArrayList<VRDModel>();
        filteredModelItemsArray.addAll(data);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = inflater.inflate(R.layout.row_vrd, parent, false);
        MyViewHolder myViewHolder = new MyViewHolder(view);
        return myViewHolder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        // title must be non-null for every row, and value must be non-null for every non-header
        // row, because equalsIgnoreCase is called on them.
        VRDModel current =  data.get(position);

        // "pipes" and "putty" rows are section headers without a value column
        if (current.title.equalsIgnoreCase("pipes") || current.title.equalsIgnoreCase("putty")) {
            holder.rTitle.setText(current.title);
            // setTextSize(float) uses sp units, so headers get 16sp whatever size the layout
            // declares.
            holder.rTitle.setTextSize(16);
            holder.valueLayout.setVisibility(View.GONE);
            holder.mainLayout.setBackgroundColor(Color.parseColor("#DDDDDD"));
        }
        else {

            holder.rTitle.setText(current.title);
            // The title size is restored in pixels because getTextSize recorded it in px; without
            // this, a holder last used for a header would keep 16sp.
            holder.rTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.defaultTitleSize);
            holder.valueLayout.setVisibility(View.VISIBLE);
            // newDrawable gives each bind its own drawable from the saved state; when the layout
            // had no background, null is set, which still clears the grey left by a header.
            holder.mainLayout.setBackgroundDrawable(holder.defaultBackground == null ? null : holder.defaultBackground.newDrawable());
            if (current.value.equalsIgnoreCase("N/A")) {
                holder.rValue.setText(current.value);
            } else {
                holder.rValue.setText(current.value);
            }

        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        TextView rTitle, rValue;
        RelativeLayout valueLayout;
        LinearLayout mainLayout;
        float defaultTitleSize;
        Drawable.ConstantState defaultBackground;

        public MyViewHolder(View itemView) {
            super(itemView);

            rTitle = (TextView) itemView.findViewById(R.id.row_vrd_title);
            rTitle.setTypeface(Typeface.createFromAsset(ctx.getAssets(),"fonts/ProximaNova-Regular.otf"));

            rValue = (TextView) itemView.findViewById(R.id.row_vrd_value);
            rValue.setTypeface(Typeface.createFromAsset(ctx.getAssets(),"fonts/ProximaNova-Regular.otf"));

            valueLayout = (RelativeLayout) itemView.findViewById(R.id.row_vrd_valueLayout);
            mainLayout = (LinearLayout) itemView.findViewById(R.id.row_vrd_layout);
            // The defaults are captured in the constructor, before any bind can change the size or
            // background.
            defaultTitleSize = rTitle.getTextSize();
            Drawable background = mainLayout.getBackground();
            defaultBackground = background == null ? null : background.getConstantState();

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);



        }

        @Override
        public void onClick(View view) {

            if (mItemClickListener != null) {

                // itemView is the only view that registers this handler, so row taps pass this
                // check.
                if (view == itemView) {

                    mItemClickListener.OnItemClick(view, getAdapterPosition());
                }
            }
        }

        @Override
        public boolean onLongClick(View view){

            if(mItemLongClickListener != null)  {

                mItemLongClickListener.OnItemLongClick(view, getAdapterPosition());
            }

            // Returning true consumes the long press, so no click follows it.
            return true;
        }
    }

    /**
     * Splits on single spaces and, for each non-empty piece, upper-cases the first character and
     * lower-cases the rest; null input returns null. For example, "hELLO wORLD" (11 chars) builds
     * "Hello" (length 5, a space is added) and then "World", which reaches 11, giving "Hello
     * World".
     */
    public static String toCamelCase(String s){

        if(s == null){
            return null;
        }

        StringBuilder sb = new StringBuilder(s.length());
        String[] str=s.split(" ");

        for (String s1 : str) {

            if (!s1.isEmpty()){

                sb.append(s1.substring(0,1).toUpperCase());
                sb.append(s1.substring(1).toLowerCase());
            }
            // Empty pieces from repeated spaces still add a space here, so spacing is kept. For
            // example, "a  b" splits into "a", "" and "b" and builds "A", "A ", "A  ", then "A
            // B".
            if(sb.length() != s.length()){

                sb.append(" ");
            }
        }

        return sb.toString();
    }

    public interface OnItemClickListener {
        void  OnItemClick(View view, int position);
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
