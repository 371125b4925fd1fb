/*
 * Shows channel categories as swipeable tabs, with each page listing that category's channels in a
 * grid or a list, and adds a search box whose suggestions open a results screen. onCreateView
 * reads the "isGrid" argument and builds a SectionsPagerAdapter over SolidIPTV.globalCategoryList.
 * That adapter creates one PlaceholderFragment per tab, and each page filters
 * SolidIPTV.globalChannelList by its category id. Pages share the default SharedPreferences for
 * favourites, locked categories, the password and the first tab, plus the static SolidIPTV lists.
 * Channel taps reach the host activity through the static mListener, which is set in onAttach and
 * cleared in onDetach.
 */
package com.tellavel.free;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MainFragment extends Fragment{
    /**
     * Tab strip bound to mViewPager; its tab count after setup shows whether any categories exist.
     */
    private TabLayout tabLayout;
    /**
     * Layout mode taken from the arguments in onCreateView; onPrepareOptionsMenu also reads it to
     * mark the matching menu item.
     */
    private boolean isGrid = true;
    /**
     * Static so the static onItemClicked, called from the nested PlaceholderFragment, can reach
     * the host; every MainFragment instance shares it.
     */
    private static OnChannelSelectedListener mListener;
    /**
     * Suggestion adapter created in onCreateOptionsMenu; populateAdapter swaps its cursor, so it
     * needs the menu to exist first.
     */
    private SimpleCursorAdapter mAdapter;
    private ViewPager mViewPager;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public MainFragment() {
    }

    /**
     * One tab page, showing the channels of the category at its tab position, with an optional
     * lock overlay.
     */
    public static class PlaceholderFragment extends Fragment {

        /**
         * Bundle key for the tab index, which is also the index into SolidIPTV.globalCategoryList.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";
        private Button btnUnLock;
        private RelativeLayout rlLock;
        private SharedPreferences sharedPreferences;
        /**
         * Kept as a field so the favourite dialogs can redraw the list after the stored set
         * changes.
         */
        private ChannelsAdapter channelsAdapter;

        public PlaceholderFragment() {
        }

        /**
         * Puts the position and layout mode into the arguments Bundle so they survive fragment
         * recreation.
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
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            final View rootView = inflater.inflate(R.layout.fragment_placeholder, container, false);
            // The layout holds both a GridView and a ListView; this flag decides which one is
            // shown.
            final boolean isGrid = getArguments().getBoolean("isGrid");

            final GridView gvChannels = (GridView) rootView.findViewById(R.id.gridview_channels);
            final ListView lvChannels = (ListView) rootView.findViewById(R.id.listview_channels);

            // Tab position 2, for example, maps to the third category, whose id picks the channels
            // for this page.
            int tabPosition = getArguments().getInt(ARG_SECTION_NUMBER);
            final List<Channel> channelList = new ArrayList<>();
            int currentCategoryId = SolidIPTV.globalCategoryList.get(tabPosition).getCategoryId();

            // With no channel list loaded, channelList stays empty and the page shows no items.
            if (SolidIPTV.globalChannelList != null)
                for(int i = 0; i < SolidIPTV.globalChannelList.size(); i++) {
                    Channel channel = SolidIPTV.globalChannelList.get(i);
                    // Channels are kept in their global order, so adapter positions match
                    // channelList indexes in both listeners.
                    if (channel.getCategoryId() == currentCategoryId)
                        channelList.add(channel);
                }

            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

            AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                    // Position indexes channelList directly because the adapter was built from
                    // that same list.
                    if (position >= 0) {
                        Channel selectedChannel = channelList.get(position);
                        onItemClicked(selectedChannel);
                    }
                }
            };

            AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
                    final Channel selectedChannel = channelList.get(position);
                    // Favourites are stored as a set of strings, so the numeric stream id is
                    // turned into text for the lookup.
                    String selectedChannelId = "" + selectedChannel.getStreamId();
                    final Set<String> favouriteChannels = new HashSet<>(sharedPreferences.getStringSet(getString(R.string.key_favourite_channel_ids), new HashSet<String>()));
                    // Index 0 opens the guide; index 1 gets its label from the current favourite
                    // state.
                    String[] items = { "TV Guide",
                            ""
                    };
                    // Captured when the menu opens and passed on, so the confirmation dialog
                    // matches the label the user saw.
                    final boolean isFavourite = favouriteChannels.contains(selectedChannelId);
                    if (isFavourite)
                        items[1] = "Remove From Favourites";
                    else
                        items[1] = "Add To Favourites";
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(selectedChannel.getName())
                            .setIcon(R.drawable.ic_live_tv_black_24dp)
                            .setItems(items, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // which is the index into items; 0 opens ViewEpgFragment for
                                    // this stream id under the "channelId" key.
                                    if (which == 0) {
                                        ViewEpgFragment fragment = new ViewEpgFragment();
                                        Bundle args = new Bundle();
                                        args.putInt("channelId", selectedChannel.getStreamId());
                                        fragment.setArguments(args);
                                        // Added to the back stack so Back returns to the tabs.
                                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_holder, fragment).addToBackStack(null).commit();

                                    } else if (which == 1) {
                                        addRemoveFavourites(selectedChannel, isFavourite);
                                    }
                                }
                            })
                            .show();
                    // Returning true consumes the long press, so the normal click listener does
                    // not also fire.
                    return true;
                }
            };

            // Both branches share channelList and the two listeners; only the view and the item
            // layout differ.
            if (isGrid) {
                lvChannels.setVisibility(View.GONE);
                gvChannels.setVisibility(View.VISIBLE);
                channelsAdapter = new ChannelsAdapter(getActivity(), channelList, R.layout.channel_grid_item_layout, true, false);
                gvChannels.setAdapter(channelsAdapter);
                gvChannels.setOnItemClickListener(onItemClickListener);
                gvChannels.setOnItemLongClickListener(onItemLongClickListener);
            } else {
                gvChannels.setVisibility(View.GONE);
                lvChannels.setVisibility(View.VISIBLE);
                channelsAdapter = new ChannelsAdapter(getActivity(), channelList, R.layout.channel_list_item_layout, true, false);
                lvChannels.setAdapter(channelsAdapter);
                lvChannels.setOnItemClickListener(onItemClickListener);
                lvChannels.setOnItemLongClickListener(onItemLongClickListener);
            }

            rlLock = (RelativeLayout) rootView.findViewById(R.id.relativelayout_lock);

            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // Locked category ids are stored as strings; when the key is unset, the default locked
            // ids come from a resource array.
            Set<String> lockedCategories = sharedPreferences.getStringSet(getString(R.string.key_category_lock), new HashSet<>(Arrays.asList(getResources().getStringArray(R.array.default_locked_category_values))));

            final Category selectedCategory = SolidIPTV.globalCategoryList.get(tabPosition);
            // A page is locked when its id is in the stored set and not yet in the session's
            // unlocked list; for example, id 7 stored as "7" and not unlocked shows the overlay
            // and hides the channels.
            if (lockedCategories.contains("" + selectedCategory.getCategoryId()) && !SolidIPTV.globalUnlockedCategoryIdsList.contains(selectedCategory.getCategoryId())) {
                rlLock.setVisibility(View.VISIBLE);
                (isGrid ? gvChannels : lvChannels).setVisibility(View.GONE);

                btnUnLock = (Button) rootView.findViewById(R.id.button_unlock);
                // Gives the unlock button initial focus on the locked page.
                btnUnLock.requestFocus();
                btnUnLock.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle("Authentication Required")
                                .setMessage("Please enter password to unlock this category")
                                .setView(R.layout.input_alert_layout)
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // The password field lives in the dialog's custom view, so
                                        // it is looked up through the Dialog rather than rootView.
                                        EditText etPassword = (EditText) ((Dialog)dialogInterface).findViewById(R.id.edittext_1);
                                        String enteredPassword = etPassword.getText().toString().trim();
                                        // The text is trimmed first, so input made only of spaces
                                        // counts as empty and is never compared.
                                        if (enteredPassword.isEmpty())
                                            Toast.makeText(getActivity(), R.string.no_password_entered, Toast.LENGTH_SHORT).show();
                                        else {
                                            // Compares against the stored password, or against the
                                            // default string resource when none has been set.
                                            String requiredPassword = sharedPreferences.getString(getString(R.string.key_password), getString(R.string.default_password));
                                            if (enteredPassword.equals(requiredPassword)) {
                                                // Recording the id in the global list keeps the
                                                // category unlocked for pages recreated later, while
                                                // that list lives.
                                                SolidIPTV.globalUnlockedCategoryIdsList.add(selectedCategory.getCategoryId());
                                                rlLock.setVisibility(View.GONE);
                                                (isGrid ? gvChannels : lvChannels).setVisibility(View.VISIBLE);
                                            } else
                                                Toast.makeText(getActivity(), R.string.invalid_password, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                })
                                .setNegativeButton("Cancel", null)
                                .show();
                    }
                });
            }

            return rootView;
        }

        /**
         * Asks for confirmation, then adds or removes the stream id in the stored favourites,
         * saves the set and redraws the page.
         */
        private void addRemoveFavourites(final Channel selectedChannel, final boolean isFavourite) {
            // A fresh copy is edited and written back, since the set returned by getStringSet is
            // not to be changed in place.
            final Set<String> favouriteChannels = new HashSet<>(sharedPreferences.getStringSet(getString(R.string.key_favourite_channel_ids), new HashSet<String>()));
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            if (isFavourite) {
                builder.setTitle("Remove From Favourites")
                        .setMessage("Do you want to remove " + selectedChannel.getName() + " from your favourites?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                favouriteChannels.remove("" + selectedChannel.getStreamId());
                                // apply() writes in the background; notifyDataSetChanged makes the
                                // adapter redraw its items.
                                sharedPreferences.edit().putStringSet(getString(R.string.key_favourite_channel_ids), favouriteChannels).apply();
                                channelsAdapter.notifyDataSetChanged();
                                Toast.makeText(getActivity(), "Channel removed successfully from favourites", Toast.LENGTH_SHORT).show();
                            }
                        })
                        .setNegativeButton("No", null)
                        .show();

            } else {
                builder.setTitle("Add To Favourites")
                        .setMessage("Do you want to add " + selectedChannel.getName() + " to your favourites?")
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
    }

    /**
     * Supplies one page per category; inner class so it can be created inside MainFragment.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        boolean isGrid;

        SectionsPagerAdapter(FragmentManager fm, boolean isGrid) {
            super(fm);
            this.isGrid = isGrid;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when it has no fragment for the position yet,
            // so each page is built with this adapter's layout mode.
            return PlaceholderFragment.newInstance(position, this.isGrid);
        }

        @Override
        public int getCount() {
            // Tab count follows the global category list, so an empty list gives no tabs.
            return SolidIPTV.globalCategoryList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles label the tabs and are also what setDefaultTab matches against.
            return SolidIPTV.globalCategoryList.get(position).getCategoryName();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        mViewPager = (ViewPager) rootView.findViewById(R.id.container);
        tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);

        // Defaults to grid when the key is missing.
        isGrid = getArguments().getBoolean("isGrid", true);

        // Both paths build the pager and select the stored first tab; they differ only in the
        // layout flag.
        if (isGrid)
            setUpGrid();
        else
            setUpList();

        // No tabs means the category list was empty, so an error message is shown.
        if (tabLayout.getTabCount() == 0) {
            TextView tvError = (TextView) rootView.findViewById(R.id.textview_1);
            tvError.setText("No channels available!\nPlease contact your service provider");
            tvError.setVisibility(View.VISIBLE);
        }

        // Required for onCreateOptionsMenu and onPrepareOptionsMenu to be called for this
        // fragment.
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // All three items come from R.menu.fragment_main, inflated in onCreateOptionsMenu.
        MenuItem listItem = menu.findItem(R.id.action_list);
        MenuItem gridItem = menu.findItem(R.id.action_grid);
        MenuItem layoutItem = menu.findItem(R.id.action_layout);

        // check the local view state and select the button
        if (isGrid) {
            gridItem.setChecked(true);
            layoutItem.setIcon(R.drawable.ic_apps_selector);
        } else {
            listItem.setChecked(true);
            layoutItem.setIcon(R.drawable.ic_list_selector);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_main, menu);

        final SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        // Maps the cursor's "channelName" column onto text1 in each suggestion row.
        String[] from = new String[] {"channelName"};
        int[] to = new int[] {R.id.text1};
        // Starts with no cursor; populateAdapter supplies one once the query is long enough.
        mAdapter = new SimpleCursorAdapter(getActivity(), R.layout.search_list_item, null, from, to, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        searchView.setSuggestionsAdapter(mAdapter);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Submitting opens SearchResultsFragment with the raw query under "query".
                SearchResultsFragment searchResultsFragment = new SearchResultsFragment();
                Bundle args = new Bundle();
                args.putString("query", s);
                searchResultsFragment.setArguments(args);
                getFragmentManager().beginTransaction().replace(R.id.fragment_holder, searchResultsFragment).addToBackStack(null).commit();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Suggestions update only from three characters on: "ab" leaves the previous
                // cursor, "abc" refilters.
                if (s.length() > 2)
                    populateAdapter(s);
                // Returning false leaves SearchView's default handling in place.
                return false;
            }
        });
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int i) {
                return false;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                // Column 2 is SUGGEST_COLUMN_INTENT_DATA, which populateAdapter fills with the
                // stream id; it is passed on as "cid".
                int cid = ((MatrixCursor) mAdapter.getItem(position)).getInt(2);
                SearchResultsFragment searchResultsFragment = new SearchResultsFragment();
                Bundle args = new Bundle();
                args.putInt("cid", cid);
                searchResultsFragment.setArguments(args);
                getFragmentManager().beginTransaction().replace(R.id.fragment_holder, searchResultsFragment).addToBackStack(null).commit();
                return false;
            }
        });
    }

    /**
     * Builds suggestion rows from every channel whose name contains the query, ignoring case;
     * "news" matches "World News".
     */
    private void populateAdapter(String query) {
        if (SolidIPTV.globalChannelList != null) {
            // CursorAdapter needs the _ID column; both _ID and the intent-data column hold the
            // stream id.
            final MatrixCursor c = new MatrixCursor(new String[]{BaseColumns._ID, "channelName", SearchManager.SUGGEST_COLUMN_INTENT_DATA});
            Channel channel;
            for (int i = 0; i < SolidIPTV.globalChannelList.size(); i++) {
                channel = SolidIPTV.globalChannelList.get(i);
                String name = channel.getName();
                int cid = channel.getStreamId();
                if (name.toUpperCase().contains(query.toUpperCase()))
                    c.addRow(new Object[]{cid, name, cid});
            }
            // changeCursor closes the previous cursor while installing the new one.
            mAdapter.changeCursor(c);
        }
    }

    /**
     * Grid mode: child fragment manager because the pages are nested inside this fragment.
     */
    private void setUpGrid() {
        SectionsPagerAdapter mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager(), true);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        tabLayout.setupWithViewPager(mViewPager);
        setDefaultTab();
    }

    /**
     * List mode: same setup as setUpGrid with the flag set to false.
     */
    private void setUpList() {
        SectionsPagerAdapter mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager(), false);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        tabLayout.setupWithViewPager(mViewPager);
        setDefaultTab();
    }

    /**
     * Reads the stored category id under key_first_tab, looks up that category's name, then
     * selects the first page whose title equals it; for example, stored "12" with category 12
     * named "Sports" at index 3 selects page 3.
     */
    private void setDefaultTab() {
        String temp = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(getString(R.string.key_first_tab), null);
        int defaultCategoryId = -1;
        if (temp != null)
            defaultCategoryId = Integer.parseInt(temp);
        String defaultCategoryName = "";
        for (int i = 0; i < SolidIPTV.globalCategoryList.size(); i++) {
            if (SolidIPTV.globalCategoryList.get(i).getCategoryId() == defaultCategoryId) {
                defaultCategoryName = SolidIPTV.globalCategoryList.get(i).getCategoryName();
                break;
            }
        }
        // Pages are matched by title rather than id, so if two categories share a name, the first
        // one wins.
        for (int i = 0; i < mViewPager.getAdapter().getCount(); i++) {
            if (mViewPager.getAdapter().getPageTitle(i).equals(defaultCategoryName)) {
                mViewPager.setCurrentItem(i);
                break;
            }
        }
    }

    /**
     * Forwards a channel tap to the attached activity; it does nothing while no activity is
     * attached.
     */
    public static void onItemClicked(Channel selectedChannel) {
        if (mListener != null)
            mListener.onChannelSelected(selectedChannel);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // The host must implement OnChannelSelectedListener, or attaching fails with a
        // RuntimeException.
        if (!(activity instanceof OnChannelSelectedListener))
            throw new RuntimeException(activity.toString() + " must implement OnChannelSelectedListener");
        mListener = (OnChannelSelectedListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the static reference stops it from holding the activity after detach.
        mListener = null;
    }
}
