/*
 * Shows movies grouped by category in a tabbed pager, with one page per entry of
 * SolidIPTV.globalMovieCategoryList and each page listing the movies in SolidIPTV.globalMovieList
 * whose category id matches that entry. A grid-or-list flag read from this fragment's arguments is
 * passed through SectionsPagerAdapter into every PlaceholderFragment page and also picks the
 * checked item and icon of the layout menu. Typing more than two characters in the action-bar
 * SearchView builds suggestions from the global movie list. Submitting text or clicking a
 * suggestion replaces the fragment_holder container with a SearchResultsFragment on the back
 * stack. Clicking a movie is forwarded to the host activity through the static mListener set in
 * onAttach, and a long click adds or removes the movie's stream id in a favourites string set kept
 * in default shared preferences.
 */
package com.tellavel.free;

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
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MoviesFragment extends Fragment {

    /**
     * The framework needs a public no-argument constructor to recreate the fragment, so settings
     * must travel in the arguments bundle rather than through constructor parameters.
     */
    public MoviesFragment() {
    }

    /**
     * The {@link android.support.v4.view.PagerAdapter} that will provide
     * fragments for each of the sections. We use a
     * {@link FragmentPagerAdapter} derivative, which will keep every
     * loaded fragment in memory. If this becomes too memory intensive, it
     * may be best to switch to a
     * {@link android.support.v4.app.FragmentStatePagerAdapter}.
     */
    private ViewPager mViewPager;
    private TabLayout tabLayout;
    /**
     * Set once in onCreateView and read again in onPrepareOptionsMenu; the shown menu code never
     * changes it.
     */
    private boolean isGrid;
    /**
     * Static so that the static onItemClicked, called from the nested static PlaceholderFragment
     * pages, can reach the host without a reference to this fragment; it is shared by every
     * instance, so onDetach on any instance clears it for all of them.
     */
    private static OnChannelSelectedListener mListener;
    /**
     * Created in onCreateOptionsMenu; populateAdapter relies on that having run, which holds
     * because it is called only from the query listener registered there after the assignment.
     */
    private SimpleCursorAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);

        // Find the ViewPager that will host the section contents.
        mViewPager = (ViewPager) rootView.findViewById(R.id.container);

        // Find the TabLayout in order to set it up with ViewPager
        tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);

        //Selecting what cntent view to draw -grid or list
        isGrid = getArguments().getBoolean("isGrid", true);
        // The flag defaults to true when the key is absent, and getArguments() must be non-null
        // for the read above to succeed.
        if (isGrid)
            setUpGrid();
        else
            setUpList();

        // This check must come after the setup call, because setupWithViewPager creates one tab
        // per adapter page; zero tabs means globalMovieCategoryList was empty.
        if (tabLayout.getTabCount() == 0) {
            TextView tvError = (TextView) rootView.findViewById(R.id.textview_1);
            tvError.setText("No movies available!\nPlease contact your service provider");
            tvError.setVisibility(TextView.VISIBLE);
        }

        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are not called for this
        // fragment, so no search box or layout menu appears.
        setHasOptionsMenu(true);
        return rootView;
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem list = menu.findItem(R.id.action_list);
        MenuItem grid = menu.findItem(R.id.action_grid);
        MenuItem layout = menu.findItem(R.id.action_layout);
        // Relies on the menu holding action_list, action_grid and action_layout, since each found
        // item is used without a null check.
        if (isGrid) {
            grid.setChecked(true);
            layout.setIcon(R.drawable.ic_apps_selector);
        } else {
            list.setChecked(true);
            layout.setIcon(R.drawable.ic_list_selector);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_main, menu);
        // The search item must declare a SearchView as its action view for this cast to succeed.
        SearchView mSearchView = (SearchView) menu.findItem(R.id.search).getActionView();

        final String[] from = new String[]{"channelName"};
        final int[] to = new int[]{R.id.text1};

        // The adapter starts with no cursor and gets one from populateAdapter; it maps the
        // "channelName" column onto R.id.text1 in each suggestion row.
        mAdapter = new SimpleCursorAdapter(getActivity(),
                R.layout.search_list_item,
                null,
                from,
                to, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

        mSearchView.setSuggestionsAdapter(mAdapter);
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                SearchResultsFragment searchResultsFragment = new SearchResultsFragment();
                Bundle args = new Bundle();
                args.putString("query", s);
                args.putBoolean("isLive", false);
                searchResultsFragment.setArguments(args);

                getFragmentManager().beginTransaction().replace(R.id.
                        fragment_holder, searchResultsFragment).
                        addToBackStack(null).commit();

                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Only queries longer than two characters rebuild the suggestions, so "ab" keeps
                // whatever list was last shown while "abc" filters anew.
                if (s.length() > 2)
                    populateAdapter(s);
                return false;
            }
        });

        // Getting selected (clicked) item suggestion
        mSearchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                return false;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                // getItem yields the suggestion cursor positioned at the clicked row; column 2 is
                // SUGGEST_COLUMN_INTENT_DATA, which populateAdapter fills with the stream id.
                MatrixCursor cursor = (MatrixCursor) mAdapter.getItem(position);
                int cid = cursor.getInt(2);

                SearchResultsFragment searchResultsFragment = new SearchResultsFragment();
                Bundle args = new Bundle();
                // Unlike a submitted query, a clicked suggestion passes the stream id under "cid"
                // and no query string.
                args.putInt("cid", cid);
                args.putBoolean("isLive", false);
                searchResultsFragment.setArguments(args);

                getFragmentManager().beginTransaction().replace(R.id.
                        fragment_holder, searchResultsFragment).
                        addToBackStack(null).commit();
                // Returning false leaves SearchView free to run its default suggestion handling as
                // well.
                return false;
            }
        });

    }

    // Creating search suggestions
    private void populateAdapter(String query) {
        // When the global list is null the adapter keeps its previous cursor, so old suggestions
        // remain.
        if (SolidIPTV.globalMovieList != null) {
            // SimpleCursorAdapter requires an _id column, which is why BaseColumns._ID is
            // included; each row stores the stream id in both _id and the intent-data column.
            final MatrixCursor c = new MatrixCursor(new String[]{BaseColumns._ID,
                    "channelName", SearchManager.SUGGEST_COLUMN_INTENT_DATA});
            for (int i = 0; i < SolidIPTV.globalMovieList.size(); i++) {
                Channel channel = SolidIPTV.globalMovieList.get(i);
                String name = channel.getName();
                int cid = channel.getStreamId();
                // Matching is a case-insensitive substring test, e.g. the query "mat" matches a
                // movie named "The Matrix".
                if (name.toUpperCase().contains(query.toUpperCase()))
                    c.addRow(new Object[]{cid, name, cid});
            }
            // changeCursor swaps in the new rows and closes the previous cursor.
            mAdapter.changeCursor(c);

        }
    }


    private void setUpGrid() {
        // The child fragment manager is used because the pages are fragments nested inside this
        // one.
        SectionsPagerAdapter mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager(), true);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // Finally, attach the tabLayout to the viewPager
        tabLayout.setupWithViewPager(mViewPager);
    }

    private void setUpList() {
        // Identical to setUpGrid apart from the false flag passed to the adapter.
        SectionsPagerAdapter mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager(), false);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        tabLayout.setupWithViewPager(mViewPager);
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * Key shared by newInstance, which writes the tab position, and onCreateView, which reads
         * it.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";
        //Intances of views to load data into
        private ChannelsAdapter channelsAdapter;
        private SharedPreferences sharedPreferences;

        public PlaceholderFragment() {
        }

        /**
         * Position and layout flag are stored as arguments so a recreated page gets the same
         * values.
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
            View rootView = inflater.inflate(R.layout.fragment_placeholder, container, false);
            // No default here, so a missing key means list layout.
            final boolean isGrid = getArguments().getBoolean("isGrid");
            GridView gvChannels = (GridView) rootView.findViewById(R.id.gridview_channels);
            ListView lvChannels = (ListView) rootView.findViewById(R.id.listview_channels);

            // The tab position is used directly as an index into globalMovieCategoryList.
            int tabPosition = getArguments().getInt(ARG_SECTION_NUMBER);

            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            //Get channels from global channels list and add to channels list
            final List<Channel> channelList = new ArrayList<>();
            // Unlike globalMovieList below, the category list is not null-checked, so it must be
            // non-null and tabPosition must be within range.
            int currentCategoryId = SolidIPTV.globalMovieCategoryList.get(tabPosition).getCategoryId();
            // Filters the global list in its own order, e.g. for category id 7 only movies with
            // getCategoryId() == 7; positions in channelList are the adapter positions the click
            // listeners receive.
            if (SolidIPTV.globalMovieList != null) {
                for (int i = 0; i < SolidIPTV.globalMovieList.size(); i++) {
                    Channel channel = SolidIPTV.globalMovieList.get(i);
                    if (channel.getCategoryId() == currentCategoryId) {
                        channelList.add(channel);
                    }
                }
            }

            final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                    // Only non-negative positions are used to index channelList.
                    if (position >= 0) {
                        Channel selectedChannel = channelList.get(position);
                        onItemClicked(selectedChannel);
                    }
                }
            };

            final AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
                    // The current favourites are read only to choose between the add and the
                    // remove dialog.
                    Channel selectedChannel = channelList.get(position);
                    String selectedChannelId = selectedChannel.getStreamId() + "";
                    Set<String> favouriteChannels = new HashSet<>(sharedPreferences.getStringSet(getString(R.string.key_favourite_channel_ids),
                            new HashSet<String>()));
                    addRemoveFavourites(selectedChannel, favouriteChannels.contains(selectedChannelId));
                    // Returning true consumes the long press so it does not also trigger the item
                    // click listener.
                    return true;
                }
            };

            // Both views exist in the layout; one is wired to the shared adapter and listeners and
            // the other is hidden with GONE.
            if (isGrid) {
                //request for grid view
                channelsAdapter = new ChannelsAdapter(getActivity(), channelList, R.layout.channel_grid_item_layout,
                        true, false);
                gvChannels.setAdapter(channelsAdapter);
                gvChannels.setOnItemClickListener(onItemClickListener);
                gvChannels.setOnItemLongClickListener(onItemLongClickListener);

                lvChannels.setVisibility(View.GONE);
                gvChannels.setVisibility(View.VISIBLE);
            } else {
                //request for list view
                channelsAdapter = new ChannelsAdapter(getActivity(), channelList, R.layout.channel_list_item_layout,
                        true, false);
                lvChannels.setAdapter(channelsAdapter);
                lvChannels.setOnItemClickListener(onItemClickListener);
                lvChannels.setOnItemLongClickListener(onItemLongClickListener);

                lvChannels.setVisibility(View.VISIBLE);
                gvChannels.setVisibility(View.GONE);
            }
            return rootView;
        }

        /**
         * Re-reads the favourites into a fresh HashSet, since a set returned by getStringSet must
         * not be modified, then writes the edited copy back under the same key when Yes is
         * pressed.
         */
        private void addRemoveFavourites(final Channel selectedChannel, boolean isFavourite) {
            final Set<String> favouriteChannels = new HashSet<>(sharedPreferences.getStringSet(getString(R.string.key_favourite_channel_ids),
                    new HashSet<String>()));
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            if (isFavourite) {//If it is already a favourite move, remove option will be shown
                builder.setTitle("Remove From Favourites")
                        .setMessage("Do you want to remove " + selectedChannel.getName() + " from your favourites?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Favourites are stored as stream-id strings, e.g. stream id 1234
                                // becomes "1234", so removal must use the same string form.
                                favouriteChannels.remove(selectedChannel.getStreamId() + "");
                                // apply() saves in the background, and notifyDataSetChanged then
                                // redraws the grid or list.
                                sharedPreferences.edit().putStringSet(getString(R.string.key_favourite_channel_ids), favouriteChannels).apply();
                                channelsAdapter.notifyDataSetChanged();
                                Toast.makeText(getActivity(), "Movie removed successfully from favourites",
                                        Toast.LENGTH_SHORT).show();
                            }
                        })
                        .setNegativeButton("No", null)
                        .show();
            } else {//If its not a favourite movie, add option will be shown
                builder.setTitle("Add To Favourites")
                        .setMessage("Do you want to add " + selectedChannel.getName() + " to you favourites?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Adding an id already present leaves the set unchanged, since it
                                // is a HashSet.
                                favouriteChannels.add(selectedChannel.getStreamId() + "");
                                sharedPreferences.edit().putStringSet(getString(R.string.key_favourite_channel_ids), favouriteChannels).apply();
                                channelsAdapter.notifyDataSetChanged();
                                Toast.makeText(getActivity(), "Movie added successfully to favourites",
                                        Toast.LENGTH_SHORT).show();
                            }
                        })
                        .setNegativeButton("No", null)
                        .show();
            }
        }
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * Passed unchanged to every page this adapter creates.
         */
        boolean isGrid;

        SectionsPagerAdapter(final FragmentManager fm, boolean isGrid) {
            super(fm);
            this.isGrid = isGrid;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when no fragment exists yet for the position;
            // the position is both the tab index and the category index.
            return PlaceholderFragment.newInstance(position, isGrid);
        }

        @Override
        public int getCount() {
            // One page, and so one tab, per movie category; an empty list gives the zero-tab
            // message in onCreateView.
            return SolidIPTV.globalMovieCategoryList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The tab title is the name of the category at the same index that getItem passes to
            // the page.
            return SolidIPTV.globalMovieCategoryList.get(position).getCategoryName();
        }
    }

    // Put listener on movies fragment, so that media can be played when movie is
    // clicked
    public static void onItemClicked(Channel selectedChannel) {
        // When no host is attached the click is ignored.
        if (mListener != null) {
            mListener.onChannelSelected(selectedChannel);

        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This makes sure that the host activity has implemented
        // the callback interface. If not, it throws an exception
        if (context instanceof OnChannelSelectedListener) {
            mListener = (OnChannelSelectedListener) context;
        } else {
            // Attaching to a context that does not implement the callback fails immediately
            // instead of at the first click.
            throw new RuntimeException(context.toString()
                    + " must implement OnChannelSelectedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference stops clicks from reaching a detached activity and keeps the
        // static field from holding it.
        mListener = null;
    }
}
