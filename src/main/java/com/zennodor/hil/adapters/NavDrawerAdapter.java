/*
 * Binds a list of NavDrawerInfo entries to drawer rows inflated from row_nav_drawer. Each holder
 * finds its title and icon views once and sets the title font when it is created. onBindViewHolder
 * then only copies the entry at that position into those views. Row count and content come
 * straight from the list passed in.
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
import com.zennodor.hil.models.NavDrawerInfo;

import java.util.Collections;
import java.util.List;

/**
 * The drawer's rows: the icon contentValue (a drawable id) beside the title contentTitle. Taps
 * are not handled here; FragmentDrawer listens to the RecyclerView itself.
 */
public class NavDrawerAdapter extends RecyclerView.Adapter<NavDrawerAdapter.MyViewHolder> {

    private final LayoutInflater inflater;
    List<NavDrawerInfo> data = Collections.emptyList();
    /**
     * Used only by the holders, to reach the app assets for the title font.
     */
    Context ctx;

    public NavDrawerAdapter(Context context, List<NavDrawerInfo> data) {
        inflater = LayoutInflater.from(context);
        // The caller's list is kept itself, not a copy, so getItemCount and the binds always read
        // whatever that list holds now.
        this.data = data;
        this.ctx = context;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; passing parent still
        // lets the row's root layout params apply.
        View view = inflater.inflate(R.layout.row_nav_drawer, parent, false);
        MyViewHolder holder = new MyViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        NavDrawerInfo current = data.get(position);
        // Both the title and the icon are set on every bind, so a recycled row keeps nothing of
        // the entry it showed before.
        holder.ND_title.setText(current.contentTitle);
        holder.ND_icon.setImageResource(current.contentValue);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {

        TextView ND_title;
        ImageView ND_icon;

        public MyViewHolder(View itemView) {
            super(itemView);
            ND_title = (TextView) itemView.findViewById(R.id.row_navDrawer_title);
            // The typeface is loaded once per new holder, not on each bind, so scrolling does not
            // reload the font file.
            ND_title.setTypeface(Typeface.createFromAsset(ctx.getAssets(), "fonts/ProximaNova-Regular.otf"));
            ND_icon = (ImageView) itemView.findViewById(R.id.row_navDrawer_icon);
        }
    }
}
