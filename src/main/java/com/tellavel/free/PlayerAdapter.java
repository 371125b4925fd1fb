/*
 * Backs the player chooser grid, with one cell per Player that shows its icon and name. It keeps a
 * single checked position, which starts at 0, and paints that cell in the accent color.
 * setItemChecked moves the position and redraws the grid; getCheckedPosition reads it back.
 */
package com.tellavel.free;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Grid adapter for StreamManager's player picker. One player is checked at a time, the first at
 * the start; the checked cell is highlighted.
 */
public class PlayerAdapter extends BaseAdapter {

    private Context context;
    private List<Player> playerList;
    private int checkedPosition = 0;

    public PlayerAdapter(Context context, List<Player> playerList) {
        this.context = context;
        this.playerList = playerList;
    }

    @Override
    public int getCount() {
        return playerList.size();
    }

    @Override
    public Player getItem(int position) {
        return playerList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids follow list order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated without a parent. Every field is set again below, so a reused view keeps
            // nothing from its previous player.
            convertView = View.inflate(context, R.layout.player_grid_item_layout, null);
        }
        Player player = getItem(position);
        ((ImageView) convertView.findViewById(R.id.imageview_player)).setImageResource(player.getIcon());
        ((TextView) convertView.findViewById(R.id.textview_player_name)).setText(player.getName());
        // Setting transparent for the other cells clears a highlight that a reused view may still
        // carry.
        convertView.setBackgroundResource(position == checkedPosition ? R.color.colorAccent : android.R.color.transparent);
        return convertView;
    }

    public void setItemChecked(int position) {
        // No range check: a position outside the list highlights no cell.
        checkedPosition = position;
        notifyDataSetChanged();
    }

    public int getCheckedPosition() {
        return checkedPosition;
    }
}
