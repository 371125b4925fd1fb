/*
 * Downloads an M3U playlist from the URL in AppConfig with Volley, parses it into items and shows
 * one tab per distinct category. Each tab page holds a list or grid of that category's items. The
 * parsed items, the category names and the host's channel listener are static, so the nested page
 * fragments can read them without a reference to this fragment. The pager adapter is attached only
 * in the download's success callback, after categoryList is built, because its count and titles
 * read that list. Tapping an item turns it into a Channel and passes it to the host activity
 * through the listener set in onAttach.
 */
package com.tellavel.free;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.List;

public class M3uFragment extends Fragment {


    private TabLayout tabLayout;
    private ViewPager viewPager;
    private ProgressDialog progressDialog;
    /**
     * Static, so a later download by any instance replaces the categories and items every page
     * reads.
     */
    private static ArrayList<String> categoryList;
    private static ArrayList<M3UParser.Item> itemList;
    private static OnChannelSelectedListener mListener;
    private boolean isGrid;
    private SectionsPagerAdapter pagerAdapter;

    public M3uFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);

        tabLayout = rootView.findViewById(R.id.tabs);
        viewPager = rootView.findViewById(R.id.container);

        // The caller must supply arguments; without the flag the grid layout is used.
        isGrid = getArguments().getBoolean("isGrid", true);

        // Created now but not attached yet: its getCount reads categoryList, which is built only
        // when the download succeeds.
        pagerAdapter = new SectionsPagerAdapter(getChildFragmentManager(), isGrid);
        AppConfig prefs = new AppConfig(getContext());


        // Not cancelable, so the UI stays blocked until the success or error callback, or
        // onDestroyView, dismisses it.
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Please Wait");
        progressDialog.show();

        downloadM3u(prefs.getM3uUrl());


        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem listItem = menu.findItem(R.id.action_list);
        MenuItem gridItem = menu.findItem(R.id.action_grid);
        MenuItem layoutItem = menu.findItem(R.id.action_layout);
        // The current layout decides which menu entry is checked and which icon the layout action
        // shows.
        if (isGrid) {
            gridItem.setChecked(true);
            layoutItem.setIcon(R.drawable.ic_apps_selector);

        } else {
            listItem.setChecked(true);
            layoutItem.setIcon(R.drawable.ic_list_selector);
        }

    }

    private void downloadM3u(String link) {

        final StringRequest stringRequest = new StringRequest(link, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {


                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                Log.i("mytag", "response: " + response);

                // Parsing, building categories and attaching the adapter must run in this order so
                // that the pages find both lists filled.
                M3UParser parser = new M3UParser(response);
                itemList = parser.getItems();

                getCategoryList();


                viewPager.setAdapter(pagerAdapter);
                tabLayout.setupWithViewPager(viewPager);

                Log.i("mytag", "size of item list: " + itemList.size());

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                Log.i("mytag", "volley error", error);
                Toast.makeText(getContext(), "Error Fetching Data", Toast.LENGTH_SHORT).show();
            }
        });
        // Caching is off, so each new view fetches the playlist again.
        stringRequest.setShouldCache(false);
        // The tag lets onDestroyView cancel just this fragment's requests.
        stringRequest.setTag(this);

        SolidIPTV.getVolleyQueue(getActivity()).add(stringRequest);

    }

    private void getCategoryList() {
        categoryList = new ArrayList<>();
        for (M3UParser.Item item : itemList) {
            // Keeps first-seen order without duplicates: items in categories A, B, A give tabs A
            // then B.
            if (!categoryList.contains(item.getCatName())) {
                categoryList.add(item.getCatName());
            }
        }
    }


    /**
     * Static so page fragments can reach the host; when the fragment is detached the click is
     * dropped.
     */
    public static void onItemClicked(Channel selectedChannel) {
        if (mListener != null) {
            mListener.onChannelSelected(selectedChannel);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener, or attaching fails at once.
        if (context instanceof OnChannelSelectedListener) {
            mListener = (OnChannelSelectedListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnChannelSelectedListener");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The download and its dialog end with the view; a new view starts both again.
        progressDialog.dismiss();
        // Cancelling by this fragment's tag keeps a late response from touching the destroyed
        // views.
        SolidIPTV.getVolleyQueue(getActivity()).cancelAll(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the static listener stops clicks from reaching an activity that is gone.
        mListener = null;
    }

    /**
     * One tab page, showing the items whose category name equals the category at its position.
     */
    public static class PlaceholderFragment extends Fragment {
        private static final String ARG_SECTION_NUMBER = "section_number";

        private M3uAdapter m3uAdapter;

        public PlaceholderFragment() {
        }

        /**
         * Returns a new instance of this fragment for the given section
         * number.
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
            GridView gvChannels = (GridView) rootView.findViewById(R.id.gridview_channels);
            ListView lvChannels = (ListView) rootView.findViewById(R.id.listview_channels);
            int tabPosition = getArguments().getInt(ARG_SECTION_NUMBER);


            final List<M3UParser.Item> currentItemList = new ArrayList<>();
            // The tab position indexes categoryList, which is set before any page can exist, since
            // the pager adapter is attached only afterwards.
            String currentCategory = categoryList.get(tabPosition);
            if (itemList != null) {
                for (int i = 0; i < itemList.size(); i++) {
                    M3UParser.Item item = itemList.get(i);
                    if (item.getCatName().equals(currentCategory)) {
                        currentItemList.add(item);
                    }
                }
            }

            AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                    // A negative position gets a message rather than an item lookup.
                    if (i < 0) {
                        Toast.makeText(getActivity(), "please restart app", Toast.LENGTH_SHORT).show();
                    } else {
                        // The position indexes currentItemList, the same list the adapter was
                        // given.
                        M3UParser.Item selectedItem = currentItemList.get(i);
                        Channel selectedChannel = new Channel();
                        selectedChannel.setName(selectedItem.getName());
                        selectedChannel.setStreamLink(selectedItem.getLink());
                        M3uFragment.onItemClicked(selectedChannel);
                    }
                }
            };

            // Only one of the two views is visible, and it alone gets the adapter and the click
            // listener.
            if (isGrid) {
                lvChannels.setVisibility(View.GONE);
                gvChannels.setVisibility(View.VISIBLE);
                m3uAdapter = new M3uAdapter(getActivity(), R.layout.channel_grid_item_layout, currentItemList);
                gvChannels.setAdapter(m3uAdapter);
                gvChannels.setOnItemClickListener(listener);
            } else {
                gvChannels.setVisibility(View.GONE);
                lvChannels.setVisibility(View.VISIBLE);
                m3uAdapter = new M3uAdapter(getActivity(), R.layout.channel_list_item_layout, currentItemList);
                lvChannels.setAdapter(m3uAdapter);
                lvChannels.setOnItemClickListener(listener);
            }

            return rootView;
        }


    }

    /**
     * Its page count and titles come from the static category list, one page per category.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        boolean isGrid;

        SectionsPagerAdapter(FragmentManager fm, boolean isGrid) {
            super(fm);
            this.isGrid = isGrid;
        }

        @Override
        public Fragment getItem(int position) {
            // Each page receives its position and the layout flag through its arguments.
            return PlaceholderFragment.newInstance(position, isGrid);
        }

        @Override
        public int getCount() {
            return categoryList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return categoryList.get(position);
        }
    }
}
