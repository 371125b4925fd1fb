/*
 * Shows one channel's programme guide as a row of day tabs. onCreateView builds a player_api
 * request from the global credentials and the channelId argument and sends it through the shared
 * Volley queue. The response fills the static epgList and derives tabList, one local-midnight
 * value per day that has programmes, which then drives the pager adapter. Each tab's
 * PlaceholderFragment filters epgList down to its day and selects the programme on air now. The
 * request is tagged with the fragment, so onDestroyView can cancel it.
 */
package com.tellavel.free;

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
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewEpgFragment extends Fragment{

    /**
     * Static so the static PlaceholderFragment can read it. It is replaced on every onCreateView,
     * and each tab depends on it having been filled first.
     */
    public static ArrayList<Epg> epgList;

    private ViewPager mViewPager;
    private TabLayout tabLayout;
    private LinearLayout llError;
    ProgressBar progressBar;

    /**
     * Midnight times in milliseconds, kept in the order each day first appears in the response,
     * not sorted. They are the page keys and titles, and stay null until a non-empty response
     * arrives.
     */
    ArrayList<Long> tabList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_view_epg, container, false);
        mViewPager = (ViewPager) rootView.findViewById(R.id.container);
        tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressbar);
        llError = (LinearLayout) rootView.findViewById(R.id.linearlayout_error);

        epgList = new ArrayList<>();

        AppConfig appConfig = new AppConfig(getActivity());

        String url = appConfig.getMainUrl();

        // Bundle.getInt gives 0 when the argument is absent, so a missing id is treated like the 0
        // case below.
        final int channelId = getArguments().getInt("channelId");

        // 0 means no channel. The pop is only queued, so this method still goes on to send the
        // request, which onDestroyView cancels when the pop runs.
        if(channelId==0){

            getFragmentManager().popBackStack();
        }

        // The credentials are URL-encoded so that characters such as '&' or spaces can't split the
        // query. The id is an int and needs no encoding.
        url = url + "player_api.php?username=" +
                URLEncoder.encode(SolidIPTV.globalUserInfo.getUsername()) + "&password=" +
                URLEncoder.encode(SolidIPTV.globalUserInfo.getPassword()) +
                "&action=" + "get_simple_data_table" + "&stream_id=" + channelId;

        // The request URL carries the credentials, so only the stream id is logged
        Log.i("mytag", "epg request, stream_id: " + channelId);

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                progressBar.setVisibility(View.GONE);
                Log.i("mytag", response);

                try {
                    JSONObject jsonObject = new JSONObject(response);

                    // getJSONArray throws when the key is missing, which goes to the catch below
                    // and shows the error layout.
                    JSONArray epgArray = jsonObject.getJSONArray("epg_listings");
                    if (epgArray.length() == 0) {

                        // No tabs or adapter are set up in this case, so tabList stays null.
                        llError.setVisibility(View.VISIBLE);

                    } else {

                        for (int j = 0; j < epgArray.length(); j++) {

                            JSONObject jsonObject1 = epgArray.getJSONObject(j);
                            Epg epg = new Epg(jsonObject1);
                            epgList.add(epg);
                        }

                        tabList = new ArrayList<>();

                        for (int i = 0; i < epgList.size(); i++) {

                            Epg epg = epgList.get(i);

                            // Start times are in seconds, hence the factor of 1000. Truncating in
                            // the default time zone maps programmes at 21:30 and 23:00 on the same
                            // local day to one midnight, so they share a single tab.
                            long startTimeMillis = epg.getStartTimestamp();
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTimeInMillis(startTimeMillis * 1000);
                            calendar.set(Calendar.HOUR_OF_DAY, 0);
                            calendar.set(Calendar.MINUTE, 0);
                            calendar.set(Calendar.SECOND, 0);
                            calendar.set(Calendar.MILLISECOND, 0);

                            // contains compares Long values with equals, so the same day added
                            // twice is caught even though the values are separate boxed objects.
                            if (!tabList.contains(calendar.getTimeInMillis())) {

                                tabList.add(calendar.getTimeInMillis());
                            }

                        }

                        // Child fragment manager because the pages live inside this fragment. The
                        // adapter is set only now, after tabList is filled, since getCount and
                        // getItem read it.
                        SectionsPagerAdapter mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());
                        mViewPager.setAdapter(mSectionsPagerAdapter);
                        tabLayout.setupWithViewPager(mViewPager);

                        // Select the day before the first future day; left unchanged if none lies ahead
                        int pos = tabList.size();

                        // pos starts at tabList.size() as a "no future day" marker. With tabs
                        // [yesterday, today, tomorrow] and now in the afternoon, index 2 is the
                        // first greater than now, so pos is 1 and today's tab opens.
                        for (int i = 0; i < tabList.size(); i++) {

                            if (tabList.get(i) > Calendar.getInstance().getTimeInMillis()) {

                                Log.i("mytag", "greater index: " + i);

                                pos = i - 1;
                                break;
                            }
                        }

                        if (pos < tabList.size()) {

                            mViewPager.setCurrentItem(pos);
                        }

                        Log.i("mytag", "epg list size: " + epgList.size());
                    }

                }catch (JSONException e){

                    e.printStackTrace();
                    llError.setVisibility(View.VISIBLE);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Reached once the request has failed after its one retry; the user gets a toast
                // and is sent back.
                progressBar.setVisibility(View.GONE);
                Log.e("mytag", "volley error", error);
                Toast.makeText(getActivity(), "Error Fetching Data", Toast.LENGTH_SHORT).show();
                getFragmentManager().popBackStack();
            }
        });
        // 12.5 s timeout with one retry, at the default backoff multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(12500, 1, DefaultRetryPolicy
                .DEFAULT_BACKOFF_MULT));
        // Skipping Volley's cache means every opening asks the server for a fresh guide.
        stringRequest.setShouldCache(false);
        // The tag is what cancelAll(this) in onDestroyView matches.
        stringRequest.setTag(this);

        progressBar.setVisibility(View.VISIBLE);

        SolidIPTV.getVolleyQueue(getActivity().getApplicationContext()).add(stringRequest);

        // Needed for onPrepareOptionsMenu to be called on this fragment.
        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // An answer that comes after the guide is left is dropped; a new view asks again.
        SolidIPTV.getVolleyQueue(getActivity().getApplicationContext()).cancelAll(this);
    }

    //Disable the menu item for layout here
    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);

        // The host's menu must contain action_layout; findItem returns null otherwise.
        MenuItem menuItem = menu.findItem(R.id.action_layout);

        menuItem.setVisible(false);

    }

    /**
     * Pages map one to one onto tabList entries, so the page count and titles follow its
     * first-appearance order.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The tab's midnight value becomes the key its page filters by.
            return PlaceholderFragment.newInstance(position, tabList.get(position));
        }

        @Override
        public int getCount() {
            return tabList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {

            // Formatting uses the default time zone, the same one used to truncate to midnight, so
            // each title names the day its key stands for.
            SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM", Locale.US);
            String temp = sdf.format(tabList.get(position));

            Log.i("mytag", "position: " + position + ", millis: "+ tabList.get(position) + ", formatted: " + temp);

            return temp;
        }
    }

    /**
     * Static nested fragment, so it reaches the guide only through the static epgList.
     */
    public static class PlaceholderFragment extends Fragment {

        private static final String ARG_SECTION_NUMBER = "section_number";
        private ArrayList<Epg> currentEpgList;

        static PlaceholderFragment newInstance(int sectionNumber, long currentTabTime) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            args.putLong("currentTabTime", currentTabTime);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            View rootView = inflater.inflate(R.layout.epg_tab_layout, container, false);
            ExpandableListView lvEpg = (ExpandableListView) rootView.findViewById(R.id.listview_1);
            currentEpgList = new ArrayList<>();
            long currentTabTime = getArguments().getLong("currentTabTime");

            // The day key is recomputed exactly as in the outer fragment, so the equality test
            // below matches by value.
            for (int i = 0; i < epgList.size(); i++) {

                Epg epg = epgList.get(i);

                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(epg.getStartTimestamp() * 1000);
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);

                if (c.getTimeInMillis() == currentTabTime) {
                    currentEpgList.add(epg);
                }

            }

            EpgAdapter epgAdapter = new EpgAdapter(getActivity(), currentEpgList);
            lvEpg.setAdapter(epgAdapter);

            // Times here are in seconds. A programme with start 3600 and stop 7200 is selected
            // when now is 5000. If several overlap now, the last match wins because the loop never
            // breaks.
            for (int i = 0; i < currentEpgList.size(); i++) {

                Epg epg = currentEpgList.get(i);
                long currentTimestamp = System.currentTimeMillis() / 1000;

                if (currentTimestamp > epg.getStartTimestamp() && currentTimestamp <= epg.getStopTimestamp()) {

                    lvEpg.setSelection(i);
                }
            }

            return rootView;
        }
    }

}
