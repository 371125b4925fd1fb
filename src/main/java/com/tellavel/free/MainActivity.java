/*
 * Fetches the account from panel_api.php with the stored credentials and, on success, parses the
 * answer into SolidIPTV's static lists before showing MainFragment. A failed request or an
 * unreadable answer only shows a toast. The menu swaps the screen in fragment_holder, and every
 * screen gets the current grid or list choice as an argument. When a screen reports a channel, its
 * link is resolved first, either its own or one built by LinkFetcher. The player is then resolved,
 * either the stored default or the user's choice in StreamManager's grid, and play starts it by
 * id.
 */
package com.tellavel.free;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the panel account and its lists into SolidIPTV, hosts the list screens in fragment_holder
 * and plays what they report through OnChannelSelectedListener.
 */
public class MainActivity extends AppCompatActivity implements OnChannelSelectedListener {

    private AppConfig appConfig;
    private ProgressDialog progressDialog;
    /**
     * Passed to every shown fragment as the "isGrid" argument; it starts as grid and changes only
     * through the grid and list menu items.
     */
    private boolean isGrid = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // No saved screen is restored: the screens read the lists that load below, and the answer
        // shows a new MainFragment.
        super.onCreate(null);
        setContentView(R.layout.activity_main);
        appConfig = new AppConfig(this);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please Wait");
        // Not cancelable, so the user cannot dismiss it while waiting; both listeners below
        // dismiss it.
        progressDialog.setCancelable(false);

        // Credentials are URL-encoded so characters like & or = in them cannot break the query
        // string.
        String url = appConfig.getMainUrl() + "panel_api.php?username=" + URLEncoder.encode(appConfig.getUsername())
                + "&password=" + URLEncoder.encode(appConfig.getPassword());

        // Volley delivers both listeners on the main thread, so they can touch the dialog and the
        // fragment manager directly.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                try {
                    // Every JSONException in loadLists is thrown before any global or the cache is
                    // written, so a rejected answer leaves the previous lists in place and shows
                    // no fragment.
                    loadLists(response);
                    showFragment(new MainFragment());
                } catch (JSONException e) {
                    // wrong credentials give only {"user_info":{"auth":0}}
                    e.printStackTrace();
                    Toast.makeText(MainActivity.this, "Error Fetching Data", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                Toast.makeText(MainActivity.this, "Error Fetching Data", Toast.LENGTH_SHORT).show();
            }
        });
        // The answer is not kept in Volley's cache, so each start asks the panel again.
        stringRequest.setShouldCache(false);
        // Shown before the request is queued, so even a fast answer finds it showing and dismisses
        // it.
        progressDialog.show();
        SolidIPTV.getVolleyQueue(getApplicationContext()).add(stringRequest);
    }

    /**
     * Reads the panel_api answer into the app-wide lists. The answer is kept as "dataCache", where
     * LinkFetcher reads user_info and server_info.
     */
    private void loadLists(String response) throws JSONException {
        JSONObject jsonResponse = new JSONObject(response);
        UserInfo userInfo = new UserInfo(jsonResponse.getJSONObject("user_info"));
        ServerInfo serverInfo = new ServerInfo(jsonResponse.getJSONObject("server_info"));
        // A missing user_info, server_info or categories object, or a missing live or movie array,
        // throws out to onResponse.
        JSONObject jsonCategories = jsonResponse.getJSONObject("categories");
        List<Category> categoryList = readCategories(jsonCategories.getJSONArray("live"));
        List<Category> movieCategoryList = readCategories(jsonCategories.getJSONArray("movie"));

        List<Channel> channelList = new ArrayList<>();
        List<Channel> movieList = new ArrayList<>();
        // available_channels is an object keyed by stream id, not an array, so it is walked by its
        // keys.
        JSONObject jsonChannels = jsonResponse.getJSONObject("available_channels");
        Iterator<String> keys = jsonChannels.keys();
        while (keys.hasNext()) {
            Channel channel = new Channel(jsonChannels.getJSONObject(keys.next()));
            // Only live equal to 1 counts as live. Any other value goes to the movies, including
            // the 0 that Channel gives for a missing or non-numeric field; for example, stream 301
            // with live "0" lands in movieList.
            if (channel.getLive() == 1)
                channelList.add(channel);
            else
                movieList.add(channel);
        }

        // The raw answer is written only once the whole answer has parsed; apply stores it
        // asynchronously.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("dataCache", response).apply();
        SolidIPTV.globalUserInfo = userInfo;
        SolidIPTV.globalServerInfo = serverInfo;
        SolidIPTV.globalCategoryList = categoryList;
        SolidIPTV.globalMovieCategoryList = movieCategoryList;
        SolidIPTV.globalChannelList = channelList;
        SolidIPTV.globalMovieList = movieList;
        // Starts empty on every successful load.
        SolidIPTV.globalUnlockedCategoryIdsList = new ArrayList<>();
    }

    /**
     * Keeps the array's order. A category whose fields fail to read is still added, with whatever
     * Category managed to read.
     */
    private List<Category> readCategories(JSONArray jsonArray) throws JSONException {
        List<Category> categoryList = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++)
            categoryList.add(new Category(jsonArray.getJSONObject(i)));
        return categoryList;
    }

    private void showFragment(Fragment fragment) {
        Bundle args = new Bundle();
        // A fragment built by the menu is new, so it reads the isGrid value that was current when
        // it was shown.
        args.putBoolean("isGrid", isGrid);
        fragment.setArguments(args);
        // The fragments keep their listener in a static field that onDetach clears: the old one
        // goes first, so its onDetach runs before the new one's onAttach.
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
        if (current != null)
            getSupportFragmentManager().beginTransaction().remove(current).commitNow();
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_holder, fragment).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
        // Nothing to move between until the lists are loaded; SearchResultsFragment switches its
        // own layout.
        if (current == null || ((id == R.id.action_grid || id == R.id.action_list) && current instanceof SearchResultsFragment))
            return super.onOptionsItemSelected(item);

        if (id == R.id.action_grid || id == R.id.action_list) {
            // action_grid sets true and action_list sets false.
            isGrid = id == R.id.action_grid;
            // Rebuilds the shown screen's own class by name so that it reads the new isGrid
            // argument; the old instance and its state are dropped. Fragment.instantiate needs a
            // public no-argument constructor.
            showFragment(Fragment.instantiate(this, current.getClass().getName()));
        } else if (id == R.id.action_live)
            showFragment(new MainFragment());
        else if (id == R.id.action_movies)
            showFragment(new MoviesFragment());
        else if (id == R.id.action_favourites)
            showFragment(new FavouriteFragment());
        else if (id == R.id.action_m3u)
            showFragment(new M3uFragment());
        else if (id == R.id.action_settings)
            Utils.openSettings(this);
        else
            return super.onOptionsItemSelected(item);
        // Each item handled above is reported as consumed.
        return true;
    }

    /**
     * An M3U item carries its own link; the others get theirs from LinkFetcher.
     */
    @Override
    public void onChannelSelected(final Channel selectedChannel) {
        // Channel(JSONObject) never sets streamLink, so only channels given one through
        // setStreamLink take this branch.
        if (selectedChannel.getStreamLink() != null)
            choosePlayer(selectedChannel.getName(), selectedChannel.getStreamLink());
        else
            new LinkFetcher(this).fetch(selectedChannel, new LinkFetcher.FetchCallBack() {
                @Override
                public void done(String link) {
                    // Runs once LinkFetcher has produced the link; the name comes from the channel
                    // captured as final.
                    choosePlayer(selectedChannel.getName(), link);
                }
            });
    }

    /**
     * Plays with the default player when one is set (by StreamManager's "Always" or the settings),
     * else asks; a dismissed chooser (-1) plays nothing.
     */
    private void choosePlayer(final String title, final String link) {
        // The stored value is the player id as a decimal string, for example "1", which
        // Integer.parseInt turns into the id that play switches on.
        String defaultPlayer = PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.key_default_player), null);
        if (defaultPlayer != null)
            play(Integer.parseInt(defaultPlayer), title, link);
        else
            new StreamManager(this).choosePlayerGrid(new StreamManager.OnPlayerChosenListener() {
                @Override
                public void onPlayerChosen(int playerId) {
                    play(playerId, title, link);
                }
            });
    }

    private void play(int playerId, String title, String link) {
        String userAgent = appConfig.getUserAgent();
        // Ids 2 to 6 and 8 are external apps: each is checked first, and the install path is
        // offered if it is absent. Id 1 is ExoPlayerActivity, and id 7 has no availability check.
        // Any other id matches no case, and nothing plays.
        switch (playerId) {
            case 1:
                // ExoPlayerActivity gets the link and the configured user agent as the "url" and
                // "userAgent" extras.
                startActivity(new Intent(this, ExoPlayerActivity.class).putExtra("url", link).putExtra("userAgent", userAgent));
                break;
            case 2:
                if (PlayerManager.isVLCPlayerAvailable(this))
                    PlayerManager.VLCPlayerPlayUri(this, title, link);
                else
                    PlayerManager.installVLC(this);
                break;
            // XMTV and MX Player (case 4) are the external players handed the user agent; VLC,
            // AllConnect, the VR player and Xtreme get only the title and link.
            case 3:
                if (PlayerManager.isXMTVPlayerAvailable(this))
                    PlayerManager.XMTVPlayerPlayUri(this, title, link, userAgent);
                else
                    PlayerManager.installXMTV(this);
                break;
            case 4:
                if (PlayerManager.isMXPlayerAvailable(this))
                    PlayerManager.MXPlayerPlayUri(this, title, link, userAgent);
                else
                    PlayerManager.installMXPlayer(this);
                break;
            case 5:
                if (PlayerManager.isAllConnectPlayerAvailable(this))
                    PlayerManager.allConnectPlayerPlayUri(this, title, link);
                else
                    PlayerManager.installAllConnectPlayer(this);
                break;
            case 6:
                if (PlayerManager.isVrPlayerAvailable(this))
                    PlayerManager.vrPlayerPlayUri(this, title, link);
                else
                    PlayerManager.installVrPlayer(this);
                break;
            case 7:
                PlayerManager.VitamioPlayerPlayUri(this, title, link, userAgent);
                break;
            case 8:
                if (PlayerManager.isXtremePlayerAvailable(this))
                    PlayerManager.xtremePlayerPlayUri(this, title, link);
                else
                    PlayerManager.installXtreme(this);
                break;
        }
    }
}
