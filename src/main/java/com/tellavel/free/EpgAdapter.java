/*
 * Presents a programme guide as an expandable list. Each programme is a group row showing its
 * start time and title, and expanding it reveals one child row with its description. For the
 * programme on air when its row is bound, the group row also fills a progress bar with the share
 * of airtime elapsed.
 */
package com.tellavel.free;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class EpgAdapter extends BaseExpandableListAdapter {

    private Context context;
    private ArrayList<Epg> epgList;

    public EpgAdapter(Context context, ArrayList<Epg> epgList) {
        this.context = context;
        this.epgList = epgList;
    }

    @Override
    public int getGroupCount() {
        return epgList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every programme has exactly one child, its description.
        return 1;
    }

    @Override
    public Epg getGroup(int groupPosition) {
        return epgList.get(groupPosition);
    }

    @Override
    public String getChild(int groupPosition, int childPosition) {
        return epgList.get(groupPosition).getDescription();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.epg_list_group_item_layout, null);
        }

        TextView textView = (TextView) convertView.findViewById(R.id.textview1);

        Epg currentEpg = epgList.get(groupPosition);



        Calendar calendar = Calendar.getInstance();
        // Programme timestamps are in seconds, so the millisecond clock is divided by 1000.
        // Progress is computed only when the row is bound and is not refreshed over time.
        long currentTimestamp = calendar.getTimeInMillis() / 1000L;

        ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.progressbar);

        // show progress only for the programme currently on air
        if (currentTimestamp > currentEpg.getStartTimestamp() && currentTimestamp <= currentEpg.getStopTimestamp()) {
            // The float cast avoids integer division: start 1000, stop 2800 and now 1900 give 900
            // / 1800 = 0.5, so progress is 50.
            int progress = Math.round(((float) (currentTimestamp - currentEpg.getStartTimestamp()) / (currentEpg.getStopTimestamp() - currentEpg.getStartTimestamp())) * 100);
            Log.i("mytag", "progress: " + progress);
            progressBar.setProgress(progress);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }

        try {
            String title = new String(currentEpg.getTitle().getBytes("UTF-8"), "UTF-8");
            // Start seconds are turned back into milliseconds and shown as 24-hour HH:mm in the
            // device's default time zone, followed by three spaces and the title.
            textView.setText(new SimpleDateFormat("HH:mm", Locale.US).format(currentEpg.getStartTimestamp() * 1000L) + "   " + title);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }


        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Description rows are not selectable.
        return false;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.epg_list_item_layout, null);
        }

        TextView textView = (TextView) convertView.findViewById(R.id.textview1);

        Epg currentEpg = epgList.get(groupPosition);

        try {
            String desc = new String(currentEpg.getDescription().getBytes("UTF-8"), "UTF-8");
            textView.setText(desc);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }


        return convertView;
    }
}
