/*
 * Drives MainActivity under Robolectric against the mock server's panel reply and checks what it
 * loads and shows. Each test starts the activity with startMain, lets queued work run with idle,
 * then inspects the shown fragment's tabs and pages, or the intent the activity starts next. The
 * player is chosen through the default-player preference, set before startup: "1" leads to
 * ExoPlayerActivity, "7" to VitamioActivity, "2" to an external package, and no value to a chooser
 * dialog. Failure cases change the panel body or the server's dispatcher before the activity is
 * built.
 */
package com.tellavel.free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The panel lists, the players and the menu through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestCase {

    private String liveLink() {
        // Expected stream link for channel 101. Unlike the API query, the password sits unencoded
        // in the path, so p&ss stays as written.
        return "http://" + server.getHostName() + ":" + server.getPort() + "/live/user/p&ss/101.ts";
    }

    private static TabLayout tabs(Fragment screen) {
        // Needs the fragment's view to exist, which is why callers run idle() before using it.
        return screen.getView().findViewById(R.id.tabs);
    }

    @Test
    public void loadsTheAccountAndShowsLiveTv() throws Exception {
        MainActivity activity = startMain();
        // The first request the server saw is the panel load. The & in the password must be
        // percent-encoded as %26, or it would split the query into another parameter.
        RecordedRequest request = server.takeRequest();
        assertEquals("/panel_api.php?username=user&password=p%26ss", request.getPath());
        assertTrue(shown(activity) instanceof MainFragment);
        // The raw panel reply is cached in preferences under dataCache.
        assertEquals(panelBody, prefs.getString("dataCache", null));
        assertEquals("user", SolidIPTV.globalUserInfo.getUsername());
        // The port is kept as text, so the expected value is built as a string.
        assertEquals("" + server.getPort(), SolidIPTV.globalServerInfo.getPort());
        assertEquals("Sports", SolidIPTV.globalCategoryList.get(1).getCategoryName());
        assertEquals(3, SolidIPTV.globalChannelList.size());
        assertEquals(1, SolidIPTV.globalMovieList.size());
        assertEquals(11, SolidIPTV.globalMovieCategoryList.get(0).getCategoryId());
        // No category counts as unlocked until a password has been entered.
        assertTrue(SolidIPTV.globalUnlockedCategoryIdsList.isEmpty());
    }

    @Test
    public void failedLoadAndRefusedAccountAreToasted() throws Exception {
        // auth 0 marks a refused account. It must end the same way as a failed request: a toast
        // and no screen.
        panelBody = "{\"user_info\":{\"auth\":0}}";
        MainActivity refused = startMain();
        assertEquals("Error Fetching Data", ShadowToast.getTextOfLatestToast());
        assertNull(shown(refused));

        ShadowToast.reset();
        panelBody = null;
        // A queue dispatcher replaces the panel dispatcher, so the next request gets the enqueued
        // 500.
        server.setDispatcher(new okhttp3.mockwebserver.QueueDispatcher());
        server.enqueue(new okhttp3.mockwebserver.MockResponse().setResponseCode(500));
        // Built by hand and then polled for its toast, because the failed load leaves no screen to
        // wait for.
        MainActivity failed = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Error Fetching Data", ShadowToast.getTextOfLatestToast());
        assertNull(shown(failed));
    }

    @Test
    public void liveTvHasATabPerCategoryWithItsChannelsAndTheFirstTabFromSettings() throws Exception {
        // The first-tab setting counts from one, so "2" selects pager item 1.
        prefs.edit().putString(app.getString(R.string.key_first_tab), "2").commit();
        MainActivity activity = startMain();
        idle();
        Fragment screen = shown(activity);
        // Two categories give two tabs. Their three channels split two on the first page and one
        // on the second.
        assertEquals(2, tabs(screen).getTabCount());
        assertEquals("News", tabs(screen).getTabAt(0).getText().toString());
        assertEquals(1, ((ViewPager) screen.getView().findViewById(R.id.container)).getCurrentItem());
        GridView news = grid(page(screen, 0));
        assertEquals(View.VISIBLE, news.getVisibility());
        assertEquals(2, news.getAdapter().getCount());
        assertEquals("Business News", ((Channel) news.getAdapter().getItem(1)).getName());
        assertEquals(1, grid(page(screen, 1)).getAdapter().getCount());
    }

    @Test
    public void liveTvWithoutCategoriesSaysSo() throws Exception {
        // Renames the original live array to old and puts an empty live array in front of it. The
        // JSON stays valid but has no live categories.
        panelBody = panel().replace("\"live\":[", "\"live\":[],\"old\":[");
        MainActivity activity = startMain();
        TextView error = shown(activity).getView().findViewById(R.id.textview_1);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertTrue(error.getText().toString().startsWith("No channels available!"));
    }

    @Test
    public void moviesHaveATabPerCategory() throws Exception {
        MainActivity activity = startMain();
        // A menu click swaps the shown fragment; idle lets that transaction and its pages settle.
        shadowOf(activity).clickMenuItem(R.id.action_movies);
        idle();
        Fragment screen = shown(activity);
        assertTrue(screen instanceof MoviesFragment);
        assertEquals("Action", tabs(screen).getTabAt(0).getText().toString());
        assertEquals("The Chase", ((Channel) grid(page(screen, 0)).getAdapter().getItem(0)).getName());
    }

    @Test
    public void listAndGridRedrawTheShownScreen() throws Exception {
        // Player "1" makes the tap at the end launch ExoPlayerActivity without a chooser.
        prefs.edit().putString(app.getString(R.string.key_default_player), "1").commit();
        MainActivity activity = startMain();
        shadowOf(activity).clickMenuItem(R.id.action_movies);
        idle();
        shadowOf(activity).clickMenuItem(R.id.action_list);
        idle();
        assertTrue(shown(activity) instanceof MoviesFragment);
        Fragment page = page(shown(activity), 0);
        // After action_list the page hides its grid and shows the list, which holds the same
        // single movie.
        assertEquals(View.GONE, grid(page).getVisibility());
        ListView list = page.getView().findViewById(R.id.listview_channels);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(1, list.getAdapter().getCount());

        shadowOf(activity).clickMenuItem(R.id.action_grid);
        idle();
        assertEquals(View.VISIBLE, grid(page(shown(activity), 0)).getVisibility());
        // the new screen still hands taps on
        grid(page(shown(activity), 0)).performItemClick(null, 0, 0);
        assertEquals(ExoPlayerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void clickedChannelPlaysInTheDefaultPlayer() throws Exception {
        prefs.edit().putString(app.getString(R.string.key_default_player), "1").commit();
        MainActivity activity = startMain();
        idle();
        // A null view is enough to reach the grid's item-click listener, which hands channel 101
        // to the activity.
        grid(page(shown(activity), 0)).performItemClick(null, 0, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(liveLink(), intent.getStringExtra("url"));
        // The user agent travels as the userAgent extra.
        assertEquals("TestAgent/1", intent.getStringExtra("userAgent"));
    }

    @Test
    public void movieLinkCarriesItsExtensionAndM3uItemsTheirOwnLink() throws Exception {
        // Player "7" opens VitamioActivity, whose extras are named path, title and user-agent
        // instead of url and userAgent.
        prefs.edit().putString(app.getString(R.string.key_default_player), "7").commit();
        MainActivity activity = startMain();
        // Called directly with the first movie, skipping the screens.
        activity.onChannelSelected(SolidIPTV.globalMovieList.get(0));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(VitamioActivity.class.getName(), intent.getComponent().getClassName());
        // Movie links go under /movie/ and end with the movie's extension, here 301.mp4.
        assertEquals("http://" + server.getHostName() + ":" + server.getPort() + "/movie/user/p&ss/301.mp4", intent.getStringExtra("path"));
        assertEquals("The Chase", intent.getStringExtra("title"));
        assertEquals("TestAgent/1", intent.getStringExtra("user-agent"));

        Channel item = new Channel();
        item.setName("From Playlist");
        // An item that carries its own stream link, as playlist items do, is played from that link
        // unchanged.
        item.setStreamLink("http://elsewhere/a.m3u8");
        activity.onChannelSelected(item);
        assertEquals("http://elsewhere/a.m3u8", shadowOf(activity).getNextStartedActivity().getStringExtra("path"));
    }

    @Test
    public void withoutDefaultPlayerTheChooserAsks() throws Exception {
        MainActivity activity = startMain();
        // No default player is set, so each selection opens the chooser dialog.
        Channel channel = SolidIPTV.globalChannelList.get(0);

        // dismissed: nothing plays
        activity.onChannelSelected(channel);
        latestDialog().dismiss();
        idle();
        // Dismissing the chooser must start nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // "Just Once" with Vitamio checked: plays, stores nothing
        activity.onChannelSelected(channel);
        idle();
        AlertDialog chooser = latestDialog();
        GridView players = chooser.findViewById(R.id.gridview_players);
        // Position 3 of the player grid is the entry checked before Just Once is pressed.
        players.performItemClick(null, 3, 3);
        chooser.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(liveLink(), shadowOf(activity).getNextStartedActivity().getStringExtra("path"));
        assertNull(prefs.getString(app.getString(R.string.key_default_player), null));

        // "Always" with the first player (MX, not installed): stored, install dialog
        activity.onChannelSelected(channel);
        idle();
        // Always with no other pick stores the first player's setting "4". Because that player is
        // not installed, an install prompt appears instead of an activity starting.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("4", prefs.getString(app.getString(R.string.key_default_player), null));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString().startsWith("MX Player is not installed"));
    }

    @Test
    public void externalPlayerPlaysWhenInstalledElseOffersTheInstall() throws Exception {
        // Setting "2" names an external package. The intent targets that package and carries the
        // link as its data.
        prefs.edit().putString(app.getString(R.string.key_default_player), "2").commit();
        MainActivity activity = startMain();
        Channel channel = SolidIPTV.globalChannelList.get(0);
        activity.onChannelSelected(channel);
        // Before the package is installed, nothing starts and an install prompt is shown.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString().startsWith("VLC Player is not installed"));

        PackageInfo vlc = new PackageInfo();
        vlc.packageName = "org.videolan.vlc";
        // Registers the package with the shadow package manager so the second selection finds it.
        shadowOf(app.getPackageManager()).installPackage(vlc);
        activity.onChannelSelected(channel);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("org.videolan.vlc", intent.getPackage());
        // The link travels as the intent's data URI, not as an extra.
        assertEquals(liveLink(), intent.getDataString());
    }
}
