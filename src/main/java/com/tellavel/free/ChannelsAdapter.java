/*
 * Binds a list of channels to rows that show each channel's name and icon and, when enabled, a
 * favourite mark and a lock mark. Favourite and lock state are not held by the channels: each row
 * reads them from default shared preferences as sets of id strings. A lock also consults
 * SolidIPTV.globalUnlockedCategoryIdsList, which can override the saved lock.
 */
package com.tellavel.free;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ChannelsAdapter extends BaseAdapter {

    private Context context;
    private List<Channel> channelList;
    private int layout;
    private boolean showFav, showLock;
    private SharedPreferences sharedPreferences;

    /**
     * showFav and showLock decide whether getView touches the favourite and lock icons at all;
     * when false, those icons keep whatever visibility the layout or a recycled row gives them.
     */
    public ChannelsAdapter(Context context, List<Channel> channelList, int layout, boolean showFav, boolean showLock) {
        this.context = context;
        this.channelList = channelList;
        this.layout = layout;
        this.showFav = showFav;
        this.showLock = showLock;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public int getCount() {
        return channelList.size();
    }

    @Override
    public Channel getItem(int position) {
        return channelList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id changes when the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        MyViewHolder myViewHolder;

        // Only new rows inflate and store a holder; recycled rows reuse the holder in their tag
        // and skip the findViewById lookups.
        if (convertView == null) {
            convertView = View.inflate(context, layout, null);
            myViewHolder = new MyViewHolder(convertView);
            convertView.setTag(myViewHolder);
        } else {
            myViewHolder = (MyViewHolder) convertView.getTag();
        }

        Channel currentChannel = getItem(position);

        myViewHolder.tvChannelName.setText(currentChannel.getName());


        if (showFav) {
            // show if current channel is fav.
            Set<String> favChannelSet = sharedPreferences.getStringSet(context.getString(R.string.key_favourite_channel_ids), new HashSet<String>());
            // The set stores stream ids as text, so the id is turned into a string before the
            // lookup; a stream id of 42 matches the entry "42".
            if (favChannelSet.contains("" + currentChannel.getStreamId())) {
                myViewHolder.ivFavourite.setVisibility(View.VISIBLE);
            } else {
                myViewHolder.ivFavourite.setVisibility(View.INVISIBLE);
            }
        }

        if (showLock) {
            // show if category is locked
            Set<String> lockedCategories = PreferenceManager.getDefaultSharedPreferences(context).getStringSet(context.getString(R.string.key_category_lock), new HashSet<String>());
            // The lock shows only while the category id is in the saved locked set and absent from
            // the global unlocked list.
            if (lockedCategories.contains("" + currentChannel.getCategoryId()) && !SolidIPTV.globalUnlockedCategoryIdsList.contains(currentChannel.getCategoryId())) {
                myViewHolder.ivLock.setVisibility(View.VISIBLE);
            } else {
                // GONE removes the lock icon from the layout, whereas the favourite icon is made
                // INVISIBLE and keeps its space.
                myViewHolder.ivLock.setVisibility(View.GONE);
            }
        }

        try {
            // Cancels any load still bound to a recycled image view, so an earlier channel's icon
            // cannot land on this row after the new one.
            Picasso.with(context).cancelRequest(myViewHolder.ivChannel);
            Picasso.with(context).load(currentChannel.getStreamIcon())
                    .placeholder(R.drawable.placeholder)
                    .error(R.drawable.placeholder)
                    .into(myViewHolder.ivChannel);
        } catch (Exception e) {
            // If starting the load throws, the placeholder is shown directly.
            myViewHolder.ivChannel.setImageResource(R.drawable.placeholder);
        }

        return convertView;
    }

    /**
     * Only rows inflated after this call use the new layout; rows passed back as convertView keep
     * the layout they were built with.
     */
    public void setLayout(int layout) {
        this.layout = layout;
    }

    private class MyViewHolder {
        RelativeLayout relativeLayout;
        ImageView ivChannel, ivFavourite, ivLock;
        TextView tvChannelName;

        MyViewHolder(View view) {
            ivChannel = (ImageView) view.findViewById(R.id.imageview_channel);
            ivFavourite = (ImageView) view.findViewById(R.id.imageview_favourite);
            ivLock = (ImageView) view.findViewById(R.id.imageview_lock);
            tvChannelName = (TextView) view.findViewById(R.id.textview_channel_name);
            relativeLayout = (RelativeLayout) view.findViewById(R.id.main);
        }
    }
}
