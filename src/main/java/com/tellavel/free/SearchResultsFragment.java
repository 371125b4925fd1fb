/*
 * Filters the shared live-channel or movie list into a grid or list of results, either by a
 * case-insensitive name match on the query argument or by an exact stream id when a nonzero cid
 * argument is given. onCreateView builds the result list first, then the click listeners, then the
 * adapter. showGrid and showList reuse the same list and listeners, so switching layouts from the
 * options menu only swaps the adapter and which view is visible. Tapping a locked item asks for
 * the stored password and records the channel's category in the shared SolidIPTV unlocked list.
 * Tapping an unlocked item passes it to the host activity, and a long press offers to add or
 * remove the channel's stream id in the favourites set in default shared preferences.
 */
package com.tellavel.free;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SearchResultsFragment extends Fragment {

    /**
     * Built once in onCreateView; the click listeners look items up here by adapter position, so
     * its order has to match what the adapter shows.
     */
    private List<Channel> channelList;

    /**
     * Both views are inflated, but only the one matching isGrid is left visible.
     */
    private GridView gvChannels;
    private ListView lvChannels;

    /**
     * Created once and attached to whichever view showGrid or showList activates.
     */
    private AdapterView.OnItemClickListener onItemClickListener;
    private AdapterView.OnItemLongClickListener onItemLongClickListener;

    /**
     * Host activity, set in onAttach and cleared in onDetach; while it is null, onItemClicked
     * drops selections.
     */
    private OnChannelSelectedListener mListener;

    private SharedPreferences sharedPreferences;

    /**
     * Current layout; starts from the isGrid argument, default true, and is flipped by the menu
     * handler.
     */
    private boolean isGrid;

    /**
     * Chooses the source list: live channels when true, which is the default, movies otherwise.
     */
    private boolean isLive;

    /**
     * Replaced on each layout switch; the password and favourites dialogs call
     * notifyDataSetChanged on whichever adapter is current at that moment.
     */
    private ChannelsAdapter channelsAdapter;

    /**
     * Captured in onPrepareOptionsMenu so onOptionsItemSelected can change the layout icon; that
     * handler relies on the menu having been prepared first.
     */
    private Menu menu;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_search, container, false);

        gvChannels = (GridView) rootView.findViewById(R.id.gridview_channels);
        lvChannels = (ListView) rootView.findViewById(R.id.listview_channels);

        final TextView tvError = (TextView) rootView.findViewById(R.id.textview_1);

        // Kept in a field because the password and favourites dialogs read it later.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        channelList = new ArrayList<>();

        Bundle args = getArguments();

        isGrid = args.getBoolean("isGrid", true);

        isLive = args.getBoolean("isLive", true);

        String query = args.getString("query");

        // A cid of 0 means search by name; any other value selects the entries whose stream id
        // equals it.
        int cid = args.getInt("cid", 0);

        List<Channel> source;

        if(isLive)
            source = SolidIPTV.globalChannelList;
        else
            source = SolidIPTV.globalMovieList;

        // Linear scan of the source list. Example: query " news " is trimmed and upper-cased to
        // "NEWS", so a channel named "World News HD" matches. With cid 0 and a null query nothing
        // is added, and with a nonzero cid the query is ignored.
        for(int i = 0; i < source.size(); i++)
        {
            Channel temp = source.get(i);
            int channelId = temp.getStreamId();
            if(cid == 0 && query != null)
            {
                if(temp.getName().toUpperCase().contains(query.trim().toUpperCase()))
                {
                    channelList.add(temp);
                }
            }
            else if(cid == channelId)
            {
                channelList.add(temp);
            }
        }

        // An empty result shows the message and leaves the active view bound to an empty adapter.
        if(channelList.size() == 0)
        {
            tvError.setText("No results found for \"" + query + "\"");
            tvError.setVisibility(View.VISIBLE);
        }
        else
            tvError.setVisibility(View.GONE);


        onItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                if(position >= 0) {
                    final Channel selectedChannel = channelList.get(position);

                    // Read on every tap, so it reflects the lock set stored at that moment.
                    final Set<String> lockedCategories = PreferenceManager.getDefaultSharedPreferences(getActivity()).getStringSet(getString(R.string.key_category_lock), new HashSet<String>());

                    // Lock state is taken from whether the row's lock icon is shown, not
                    // recomputed here from the category set.
                    if(view.findViewById(R.id.imageview_lock).isShown())
                    {
                        try {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle("Authentication Required")
                                    .setMessage("Please enter password to watch this channel")
                                    .setView(R.layout.input_alert_layout)
                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // The dialog was given a layout resource, so the
                                            // password field is looked up on the dialog itself
                                            // once it is showing.
                                            EditText etPassword = (EditText) ((Dialog) dialogInterface).findViewById(R.id.edittext_1);
                                            String enteredPassword = etPassword.getText().toString().trim();
                                            if(enteredPassword.isEmpty())
                                            {
                                                Toast.makeText(getActivity(), R.string.no_password_entered, Toast.LENGTH_SHORT).show();
                                            }
                                            else
                                            {
                                                // The stored password is used, or the default
                                                // password resource when none has been saved.
                                                String requiredPassword = sharedPreferences.getString(getString(R.string.key_password), getString(R.string.default_password));
                                                if (enteredPassword.equals(requiredPassword)) {
                                                    // A category id is added to the shared unlocked list
                                                    // only if its string form is in the locked set; the
                                                    // contains check keeps that list free of duplicates.
                                                    // The list is static, so the unlock outlives this
                                                    // fragment.
                                                    if (lockedCategories.contains("" + selectedChannel.getCategoryId())) {
                                                        if (!SolidIPTV.globalUnlockedCategoryIdsList.contains(selectedChannel.getCategoryId()))
                                                            SolidIPTV.globalUnlockedCategoryIdsList.add(selectedChannel.getCategoryId());
                                                    }

                                                    Toast.makeText(getActivity(), R.string.channel_unlocked_successfully, Toast.LENGTH_SHORT).show();
                                                    // Only redraws the rows; the channel is not opened
                                                    // here, so the user taps again to play it.
                                                    channelsAdapter.notifyDataSetChanged();
                                                } else
                                                    Toast.makeText(getActivity(), R.string.invalid_password, Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    })
                                    .setNegativeButton("Cancel", null)
                                    .show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    else
                        onItemClicked(selectedChannel);
                }
            }
        };

        onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Returning true consumes the long press, so the short-click listener does not
                // also fire for the same gesture.
                final Channel selectedChannel = channelList.get(position);
                final String selectedChannelId = "" + selectedChannel.getStreamId();

                // Used only to decide which dialog to show; addRemoveFavourites reads its own copy
                // of the set.
                final Set<String> favouriteChannels = new HashSet<>(sharedPreferences.getStringSet(getString(R.string.key_favourite_channel_ids), new HashSet<String>()));

                addRemoveFavourites(selectedChannel, favouriteChannels.contains(selectedChannelId));
                return true;
            }
        };

        if(isGrid)
            showGrid();
        else
            showList();

        // Lets this fragment receive the grid and list menu items.
        setHasOptionsMenu(true);

        return rootView;
    }

    /**
     * Shows a confirm dialog and, on Yes, writes back the whole favourites set with this stream id
     * removed or added. The set is copied because Android forbids modifying the instance returned
     * by getStringSet. apply saves asynchronously.
     */
    private void addRemoveFavourites(final Channel selectedChannel, boolean isFavourite)
    {
        final Set<String> favouriteChannels = new HashSet<>(sharedPreferences.getStringSet(getString(R.string.key_favourite_channel_ids), new HashSet<String>()));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        if(isFavourite)
        {
            builder.setTitle("Remove From Favourites")
                    .setMessage("Do you want to remove " + selectedChannel.getName() + " from your favourite channels list?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            favouriteChannels.remove("" + selectedChannel.getStreamId());
                            sharedPreferences.edit().putStringSet(getString(R.string.key_favourite_channel_ids), favouriteChannels).apply();
                            channelsAdapter.notifyDataSetChanged();
                            Toast.makeText(getActivity(), "Channel removed successfully from favourites", Toast.LENGTH_SHORT).show();
                        }
                    })
                    .setNegativeButton("No", null)
                    .show();
        }
        else
        {
            builder.setTitle("Add To Favourites")
                    .setMessage("Do you want to add " + selectedChannel.getName() + " to your favourite channels list?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            favouriteChannels.add("" + selectedChannel.getStreamId());
                            sharedPreferences.edit().putStringSet(getString(R.string.key_favourite_channel_ids), favouriteChannels).apply();
                            channelsAdapter.notifyDataSetChanged();
                            Toast.makeText(getActivity(), "Channel added successfully to favourites", Toast.LENGTH_SHORT).show();
                        }
                    })
                    .setNegativeButton("No", null)
                    .show();
        }

    }

    /**
     * Forwards to the host, and does nothing between onDetach and the next onAttach.
     */
    public void onItemClicked(Channel selectedChannel) {
        if (mListener != null) {
            mListener.onChannelSelected(selectedChannel);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time, so a host that cannot receive selections is caught before any
        // click happens.
        if (context instanceof OnChannelSelectedListener) {
            mListener = (OnChannelSelectedListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnChannelSelectedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Builds a new adapter over the same channelList with the grid item layout, reattaches the
     * shared listeners and hides the list view; showList mirrors this with the list item layout.
     */
    private void showGrid()
    {
        channelsAdapter = new ChannelsAdapter(getActivity(), channelList, R.layout.channel_grid_item_layout, true, true);
        gvChannels.setAdapter(channelsAdapter);
        gvChannels.setOnItemClickListener(onItemClickListener);
        gvChannels.setOnItemLongClickListener(onItemLongClickListener);
        gvChannels.setVisibility(View.VISIBLE);
        lvChannels.setVisibility(View.GONE);
    }

    private void showList()
    {
        channelsAdapter = new ChannelsAdapter(getActivity(), channelList, R.layout.channel_list_item_layout, true, true);
        lvChannels.setAdapter(channelsAdapter);
        lvChannels.setOnItemClickListener(onItemClickListener);
        lvChannels.setOnItemLongClickListener(onItemLongClickListener);
        lvChannels.setVisibility(View.VISIBLE);
        gvChannels.setVisibility(View.GONE);
    }

    /**
     * Runs each time the menu is shown and syncs the checked item and layout icon with isGrid; it
     * expects the menu to define action_list, action_grid and action_layout.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        this.menu = menu;
        MenuItem listItem = menu.findItem(R.id.action_list);
        MenuItem gridItem = menu.findItem(R.id.action_grid);

        MenuItem layoutItem = menu.findItem(R.id.action_layout);

        if(isGrid) {
            Log.i("mytag", "is grid");
            gridItem.setChecked(true);
            layoutItem.setIcon(R.drawable.ic_apps_selector);
        }
        else {
            Log.i("mytag", "is list");
            listItem.setChecked(true);
            layoutItem.setIcon(R.drawable.ic_list_selector);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        // Picking the layout already in use does nothing; otherwise the flag, views, checked state
        // and icon are changed together.
        if (id == R.id.action_grid) {
            if(!isGrid)
            {
                isGrid = true;
                showGrid();
                item.setChecked(true);
                menu.findItem(R.id.action_layout).setIcon(R.drawable.ic_apps_selector);
            }
        }
        else if(id == R.id.action_list)
        {
            if(isGrid)
            {
                isGrid = false;
                showList();
                item.setChecked(true);
                menu.findItem(R.id.action_layout).setIcon(R.drawable.ic_list_selector);
            }
        }
        // Always passed to the superclass, so the selection is not reported as consumed here.
        return super.onOptionsItemSelected(item);
    }
}
