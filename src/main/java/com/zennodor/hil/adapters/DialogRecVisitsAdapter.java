package com.zennodor.hil.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zennodor.hil.R;
import com.zennodor.hil.models.DialogRecVisitsInfo;

import java.util.Collections;
import java.util.List;

/**
 * The contacts of a visit: name, mobile and type, each with a tick box. The box is shown and can
 * be ticked only when the list is editable; ticking it sets the contact's selected flag, which
 * getContactsList() hands back.
 */
public class DialogRecVisitsAdapter extends RecyclerView.Adapter<DialogRecVisitsAdapter.MyViewHolder> {

    private final LayoutInflater inflater;
    List<DialogRecVisitsInfo> data = Collections.emptyList();
    Context ctx;
    private boolean isEditable;

    public DialogRecVisitsAdapter(Context context, List<DialogRecVisitsInfo> data, boolean isEditable) {
        inflater = LayoutInflater.from(context);
        this.data = data;
        this.ctx = context;
        this.isEditable = isEditable;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.row_dialog_recvisits_contacts, parent, false);
        MyViewHolder holder = new MyViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        final DialogRecVisitsInfo row = data.get(position);
        holder.RV_name.setText(row.getName());
        holder.RV_phnum.setText(row.getPhnum());
        holder.RV_type.setText(row.getType());
        // The listener is dropped before setChecked, so binding a recycled row does not write
        // its old state into this contact.
        holder.RV_selected.setOnCheckedChangeListener(null);
        holder.RV_selected.setChecked(row.isSelected());
        holder.RV_selected.setVisibility(isEditable ? View.VISIBLE : View.GONE);
        holder.RV_selected.setEnabled(isEditable);
        holder.RV_selected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                row.setSelected(isChecked);
            }
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * The list given to the constructor, with the selected flags as the user left them.
     */
    public List<DialogRecVisitsInfo> getContactsList() {
        return data;
    }

    class MyViewHolder extends RecyclerView.ViewHolder {

        TextView RV_name;
        TextView RV_phnum;
        TextView RV_type;
        CheckBox RV_selected;

        public MyViewHolder(View itemView) {
            super(itemView);
            RV_name = (TextView) itemView.findViewById(R.id.row_dialogRecVisits_name);
            RV_name.setTypeface(Typeface.createFromAsset(ctx.getAssets(), "fonts/ProximaNova-Regular.otf"));
            RV_phnum = (TextView) itemView.findViewById(R.id.row_dialogRecVisits_phnum);
            RV_phnum.setTypeface(Typeface.createFromAsset(ctx.getAssets(), "fonts/ProximaNova-Regular.otf"));
            RV_type = (TextView) itemView.findViewById(R.id.row_dialogRecVisits_type);
            RV_type.setTypeface(Typeface.createFromAsset(ctx.getAssets(), "fonts/ProximaNova-Regular.otf"));
            RV_selected = (CheckBox) itemView.findViewById(R.id.row_dialogRecVisits_selected);
        }
    }
}
