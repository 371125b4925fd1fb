/*
 * Shows the user's favourite live channels and movies in two tabs, as either a grid or a list. The
 * outer fragment reads an "isGrid" argument and builds a SectionsPagerAdapter that passes that
 * flag to each tab's PlaceholderFragment. It then connects the adapter to the ViewPager and the
 * TabLayout. Each PlaceholderFragment filters SolidIPTV's global channel or movie list by the
 * stream ids saved in default shared preferences. A click plays an item through the static
 * listener set in onAttach, a long click removes it from favourites, and a locked item asks for
 * the stored password first.
 */
package com.tellavel.free;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FavouriteFragment extends Fragment {

    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    private TabLayout tabLayout;
    private boolean isGrid = true;
    /**
     * Static so that the static onItemClicked, called from inside PlaceholderFragment, can reach
     * the hosting activity; it is set in onAttach and cleared in onDetach, so a click that arrives
     * while detached is dropped.
     */
    private static OnChannelSelectedListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) rootView.findViewById(R.id.container);
        tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        // Fixed mode spreads the two tabs across the full width instead of letting them scroll.
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        // The fragment must be created with an arguments bundle, since getArguments() is
        // dereferenced directly; a missing key falls back to grid mode.
        isGrid = getArguments().getBoolean("isGrid", true);
        if (isGrid)
            setUpGrid();
        else
            setUpList();

        // Needed for onPrepareOptionsMenu to run, so the menu shows which layout mode is active.
        setHasOptionsMenu(true);
        return rootView;
    }

    /**
     * Checks the grid or list item and sets the layout icon to match isGrid; all three items are
     * looked up by id in the activity's menu and are used without null checks.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem miList = menu.findItem(R.id.action_list);
        MenuItem miGrid = menu.findItem(R.id.action_grid);
        MenuItem miLayout = menu.findItem(R.id.action_layout);
        if (isGrid) {
            miGrid.setChecked(true);
            miLayout.setIcon(R.drawable.ic_apps_selector);
        } else {
            miList.setChecked(true);
            miLayout.setIcon(R.drawable.ic_list_selector);
        }
    }

    /**
     * Forwards the chosen channel to the attached activity, and does nothing when no activity is
     * attached.
     */
    public static void onItemClicked(Channel selectedChannel) {
        if (mListener != null) {
            mListener.onChannelSelected(selectedChannel);
        }
    }

    /**
     * Throws as soon as the fragment attaches to a host that does not implement
     * OnChannelSelectedListener, rather than failing later at the first click.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnChannelSelectedListener) {
            mListener = (OnChannelSelectedListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnChannelSelectedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Uses the child fragment manager so the tab pages belong to this fragment; the adapter is set
     * on the ViewPager before setupWithViewPager so the TabLayout can read its page titles.
     */
    private void setUpGrid() {
        // Create the adapter that will return a fragment for each of the two
        // sections.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager(), true);

        mViewPager.setAdapter(mSectionsPagerAdapter);
        tabLayout.setupWithViewPager(mViewPager);
    }

    /**
     * Same steps as setUpGrid but passes false, so every tab page renders a ListView instead of a
     * GridView.
     */
    private void setUpList() {
        // Create the adapter that will return a fragment for each of the two
        // sections.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager(), false);

        mViewPager.setAdapter(mSectionsPagerAdapter);
        tabLayout.setupWithViewPager(mViewPager);
    }

    /**
     * One tab page: section 0 lists favourite live channels from SolidIPTV.globalChannelList, and
     * any other section lists favourite movies from globalMovieList.
     */
    public static class PlaceholderFragment extends Fragment {

        private static final String ARG_SECTION_NUMBER = "section_number";
        private SharedPreferences sharedPreferences;
        private TextView tvError;
        /**
         * Used by both click listeners to redraw after an unlock or a removal; it is only assigned
         * when the page has at least one favourite.
         */
        private ChannelsAdapter channelsAdapter;
        private RelativeLayout rlLock;
        private Button btnUnLock;

        /**
         * The empty public constructor lets the framework recreate the fragment, so state has to
         * travel in the arguments set by newInstance.
         */
        public PlaceholderFragment() {
        }

        /**
         * Packs the tab index and the layout mode into the arguments bundle that onCreateView
         * reads.
         */
        static PlaceholderFragment newInstance(int sectionNumber, boolean isGrid) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            args.putBoolean("isGrid", isGrid);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_placeholder, container, false);

            boolean isGrid = getArguments().getBoolean("isGrid");
            final GridView gvChannels = (GridView) rootView.findViewById(R.id.gridview_channels);
            final ListView lvChannels = (ListView) rootView.findViewById(R.id.listview_channels);
            tvError = (TextView) rootView.findViewById(R.id.textview_1);

            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            int tabPosition = getArguments().getInt(ARG_SECTION_NUMBER);
            // Holds only this tab's favourites; it backs the adapter and is captured by both
            // listeners, so removing an item from it changes what the view shows.
            final List<Channel> channelList = new ArrayList<>();
            List<Channel> sourceChannelList;
            if (tabPosition == 0) {
                sourceChannelList = SolidIPTV.globalChannelList;
                tvError.setText("No channels here!\nLong click on a channel to add it to favourites");
            } else {
                sourceChannelList = SolidIPTV.globalMovieList;
                tvError.setText("No movies here!\nLong click on a movie to add it to favourites");
            }
            // Favourites are stored as a set of stream ids in string form; an empty set is used
            // when nothing has been saved.
            Set<String> favouriteChannels = sharedPreferences.getStringSet(getString(R.string.key_favourite_channel_ids), new HashSet<String>());

            // Keeps the order of the source list: with source stream ids 5, 9 and 12 and saved ids
            // {"12","5"}, channelList holds the items with ids 5 and then 12.
            for (int i = 0; i < sourceChannelList.size() ; i++) {
                final Channel channel = sourceChannelList.get(i);
                // Turns the int id into a string because the saved set holds strings.
                String streamId = "" + channel.getStreamId();
                if (favouriteChannels.contains(streamId)) {
                    channelList.add(channel);
                }
            }

            // With no favourites only the message is shown; no adapter or listeners are set up.
            if (channelList.size() == 0)
                tvError.setVisibility(View.VISIBLE);
            else {

                AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(final AdapterView<?> parent, View v, final int position, long id) {
                        // A negative position cannot index channelList, so the user is asked to
                        // restart the app instead.
                        if (position < 0)
                            Toast.makeText(getActivity(), R.string.please_restart_app, Toast.LENGTH_SHORT).show();
                        else {
                            final Channel selectedChannel = channelList.get(position);
                            // The lock state comes from whether the row's lock image is visible,
                            // so it follows how ChannelsAdapter draws each row.
                            boolean isLocked = v.findViewById(R.id.imageview_lock).isShown();
                            if (isLocked) {
                                try {
                                    new AlertDialog.Builder(getActivity())
                                            .setTitle("Authentication Required")
                                            .setMessage("Please enter password to watch this channel")
                                            .setView(R.layout.input_alert_layout)
                                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    // The EditText is found through the dialog because
                                                    // it belongs to the custom layout passed to setView.
                                                    EditText etPassword = (EditText) ((Dialog) dialogInterface).findViewById(R.id.edittext_1);
                                                    String enteredPassword = etPassword.getText().toString().trim();
                                                    if (enteredPassword.isEmpty())
                                                        Toast.makeText(getActivity(), R.string.no_password_entered, Toast.LENGTH_SHORT).show();
                                                    else {
                                                        // Falls back to the default password resource when
                                                        // no password has been saved.
                                                        String requiredPassword = sharedPreferences.getString(getString(R.string.key_password), getString(R.string.default_password));
                                                        if (enteredPassword.equals(requiredPassword)) {
                                                            // Adds the item's whole category id to the global
                                                            // unlocked list, so every item in that category
                                                            // counts as unlocked; notifyDataSetChanged redraws
                                                            // the rows so their lock icons update.
                                                            SolidIPTV.globalUnlockedCategoryIdsList.add(selectedChannel.getCategoryId());
                                                            Toast.makeText(getActivity(), R.string.channel_unlocked_successfully, Toast.LENGTH_SHORT).show();
                                                            channelsAdapter.notifyDataSetChanged();
                                                        } else
                                                            Toast.makeText(getActivity(), R.string.invalid_password, Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            })
                                            .setNegativeButton("Cancel", null)
                                            .show();
                                } catch (Exception e) {
                                    // If the dialog cannot be built or shown, the error is only
                                    // logged and the item does not play.
                                    e.printStackTrace();
                                }
                            } else {
                                onItemClicked(selectedChannel);
                            }
                        }
                    }
                };

                AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                        final Channel selectedChannel = channelList.get(position);
                        // Works on a copy of the stored set, because the set returned by
                        // getStringSet must not be changed in place; on confirmation the copy is
                        // written back in full.
                        final Set<String> favouriteChannels = new HashSet<>(sharedPreferences.getStringSet(getString(R.string.key_favourite_channel_ids), new HashSet<String>()));
                        new AlertDialog.Builder(getActivity())
                                .setTitle("Remove From Favourites")
                                .setMessage("Do you want to remove " + selectedChannel.getName() + " from your favourite channels list?")
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Drops the id from the copied set and the item from the
                                        // shown list, then saves with apply, which writes to disk
                                        // in the background.
                                        favouriteChannels.remove("" + selectedChannel.getStreamId());
                                        channelList.remove(selectedChannel);
                                        sharedPreferences.edit().putStringSet(getString(R.string.key_favourite_channel_ids), favouriteChannels).apply();
                                        channelsAdapter.notifyDataSetChanged();
                                        Toast.makeText(getActivity(), "Channel removed successfully from favourites", Toast.LENGTH_SHORT).show();
                                        // When the last favourite is removed, the empty-list
                                        // message appears again.
                                        if (channelList.size() == 0)
                                            tvError.setVisibility(View.VISIBLE);
                                    }
                                })
                                .setNegativeButton("No", null)
                                .show();
                        // Returning true consumes the long click so that a normal click does not
                        // also fire.
                        return true;
                    }
                };

                // Only one of the two views is made visible, and the adapter and both listeners
                // are attached to that view alone.
                if (isGrid) {
                    lvChannels.setVisibility(View.GONE);
                    gvChannels.setVisibility(View.VISIBLE);
                    channelsAdapter = new ChannelsAdapter(getActivity(), channelList, R.layout.channel_grid_item_layout, false, true);
                    gvChannels.setAdapter(channelsAdapter);
                    gvChannels.setOnItemClickListener(onItemClickListener);
                    gvChannels.setOnItemLongClickListener(onItemLongClickListener);

                } else {
                    gvChannels.setVisibility(View.GONE);
                    lvChannels.setVisibility(View.VISIBLE);
                    channelsAdapter = new ChannelsAdapter(getActivity(), channelList, R.layout.channel_list_item_layout, false, true);
                    lvChannels.setAdapter(channelsAdapter);
                    lvChannels.setOnItemClickListener(onItemClickListener);
                    lvChannels.setOnItemLongClickListener(onItemLongClickListener);
                }
            }
            return rootView;
        }
    }

    /**
     * Supplies exactly two pages; each getItem call creates a new PlaceholderFragment that carries
     * the same layout mode.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        boolean isGrid;

        SectionsPagerAdapter(FragmentManager fm, boolean isGrid) {
            super(fm);
            this.isGrid = isGrid;
        }

        @Override
        public Fragment getItem(int position) {
            // The page position doubles as the section number, so page 0 shows live channels and
            // page 1 shows movies.
            return PlaceholderFragment.newInstance(position, isGrid);
        }

        @Override
        public int getCount() {
            // Show 2 total pages.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The titles match the section numbers used by PlaceholderFragment; a position other
            // than 0 or 1 gets no title.
            switch (position) {
                case 0:
                    return "Live";
                case 1:
                    return "Movies";
            }
            return null;
        }
    }
}
