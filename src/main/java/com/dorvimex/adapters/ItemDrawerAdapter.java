/*
 * Shows navigation drawer rows, each an icon and a title taken from an ItemDrawer, and forwards
 * row taps to an optional ClickListener. Each view holder registers itself as the click handler
 * for its whole row. It passes the row's position to whichever listener was last set through
 * setClickListener.
 */
package com.dorvimex.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvimex.R;
import com.dorvimex.model.ItemDrawer;

import java.util.Collections;
import java.util.List;

public class ItemDrawerAdapter extends RecyclerView.Adapter<ItemDrawerAdapter.ItemDrawerViewHolder> {

    private Context context;
    private LayoutInflater inflater;
    private ClickListener clickListener;
    /**
     * Empty until the constructor replaces it with the caller's list, which is stored by
     * reference.
     */
    List<ItemDrawer> data = Collections.emptyList();

    public ItemDrawerAdapter(Context context, List<ItemDrawer> data) {
        inflater = LayoutInflater.from(context);
        this.data = data;
        this.context = context;
    }

    @Override
    public ItemDrawerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_drawer_row, parent, false);
        return new ItemDrawerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ItemDrawerViewHolder holder, int position) {
        ItemDrawer currentInfo = data.get(position);
        holder.title.setText(currentInfo.getTitle());
        holder.icon.setImageResource(currentInfo.getIconId());

    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public void setClickListener(ClickListener clickListener){
        this.clickListener = clickListener;
    }

    class ItemDrawerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        TextView title;
        ImageView icon;

        public ItemDrawerViewHolder(View itemView) {
            super(itemView);
            // The whole row, not just the text or the icon, receives taps.
            itemView.setOnClickListener(this);
            title = (TextView) itemView.findViewById(R.id.listText);
            icon  = (ImageView) itemView.findViewById(R.id.listIcon);

        }

        @Override
        public void onClick(View v) {
            // Taps that arrive before a listener is set are ignored.
            if(clickListener != null){
                // Reports the tapped row's position so the listener can index the same list the
                // adapter binds.
                clickListener.itemClicked(v, getPosition());
            }
        }
    }

    public interface ClickListener{
        public void itemClicked(View view, int position);
    }
}
