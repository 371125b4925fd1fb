/*
 * Exercises the screens reached from MainActivity's menus and long-press dialogs: favourites, TV
 * guide, search, category and channel locks, and the M3U playlist. Tests set preferences or the
 * mock server bodies (epgBody, m3uBody) before startMain. They then drive the UI through small
 * helpers that act on the latest dialog and idle afterwards. Several tests also leave a screen
 * while its request is still in flight. They wait on the flag from requestEnded before checking
 * that MainFragment is shown again.
 */
package com.tellavel.free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.SearchView;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Favourites, TV guide, search, parental lock and the M3U playlist. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends AppTestCase {

    private static void longPress(GridView grid, int position) {
        // Calls the listener directly with a null view, passing the position as the id too.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, position, position);
        idle();
    }

    private static void pickItem(int position) {
        // Taps a row of the latest list dialog, such as the long-press menu.
        latestDialog().getListView().performItemClick(null, position, position);
        idle();
    }

    private static void confirm() {
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void enterPassword(String password) {
        ((EditText) latestDialog().findViewById(R.id.edittext_1)).setText(password);
        confirm();
    }

    private Set<String> favourites() {
        // Returns an empty set when nothing has been stored yet.
        return prefs.getStringSet(app.getString(R.string.key_favourite_channel_ids), Collections.<String>emptySet());
    }

    /** The options menu as the action bar builds it: MainActivity's items, then the screen's. */
    private static MenuBuilder menuOf(MainActivity activity) {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        // The screen's items are added after MainActivity's and then prepared. This order lets
        // state set while preparing, such as the checked layout item, show in the menu.
        shown(activity).onCreateOptionsMenu(menu, activity.getMenuInflater());
        shown(activity).onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void favouritesAreAddedFromLiveAndMoviesAndListedOnTheirOwnScreen() throws Exception {
        MainActivity activity = startMain();
        idle();
        longPress(grid(page(shown(activity), 0)), 0);
        // Row 1 of the long-press menu adds the channel; row 0 opens the guide, as openGuide uses
        // it.
        assertEquals("Add To Favourites", latestDialog().getListView().getAdapter().getItem(1));
        pickItem(1);
        // The add asks for confirmation, and only after it is channel 101 stored.
        confirm();
        assertEquals(Collections.singleton("101"), favourites());

        shadowOf(activity).clickMenuItem(R.id.action_movies);
        idle();
        longPress(grid(page(shown(activity), 0)), 0);
        // For a movie, the long press goes straight to a confirmation, which adds 301.
        confirm();
        assertEquals(new HashSet<>(java.util.Arrays.asList("101", "301")), favourites());

        // Favourites keep live channels on page 0 and movies on page 1.
        shadowOf(activity).clickMenuItem(R.id.action_favourites);
        idle();
        Fragment screen = shown(activity);
        assertTrue(screen instanceof FavouriteFragment);
        assertEquals("World News", ((Channel) grid(page(screen, 0)).getAdapter().getItem(0)).getName());
        assertEquals("The Chase", ((Channel) grid(page(screen, 1)).getAdapter().getItem(0)).getName());

        // Long pressing a favourite offers its removal. Afterwards the movies page is empty and
        // shows its message view.
        longPress(grid(page(screen, 1)), 0);
        confirm();
        assertEquals(Collections.singleton("101"), favourites());
        assertEquals(View.VISIBLE, page(screen, 1).getView().findViewById(R.id.textview_1).getVisibility());
    }

    /** Three programmes a day, yesterday to tomorrow, from local midnight. */
    private static String guide() throws Exception {
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, -1);
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        JSONArray listings = new JSONArray();
        // Nine 8-hour slots from yesterday's midnight cover three days with three slots each.
        // Today's slots are shows 3 to 5; for example, at 10:00 slot 1 holds Show 4.
        for (int i = 0; i < 9; i++) {
            // Timestamps are in seconds, as the listing fields hold them.
            long from = start.getTimeInMillis() / 1000 + i * 8 * 3600;
            // Titles and descriptions are Base64-encoded, so the screen must decode them.
            listings.put(new JSONObject().put("title", Base64.encodeToString(("Show " + i).getBytes(), Base64.NO_WRAP))
                    .put("description", Base64.encodeToString(("About show " + i).getBytes(), Base64.NO_WRAP))
                    .put("start_timestamp", "" + from).put("stop_timestamp", "" + (from + 8 * 3600)));
        }
        return new JSONObject().put("epg_listings", listings).toString();
    }

    private MainActivity openGuide() throws Exception {
        MainActivity activity = startMain();
        idle();
        // Consumes the panel request so that the next takeRequest yields the guide request.
        server.takeRequest();
        longPress(grid(page(shown(activity), 0)), 0);
        // Row 0 of the long-press menu opens the TV guide.
        pickItem(0);
        return activity;
    }

    @Test
    public void tvGuideShowsDaysProgrammesAndWhatIsOnAir() throws Exception {
        epgBody = guide();
        final MainActivity activity = openGuide();
        // Page 0 appears only once the listings have arrived.
        waitFor(() -> page(shown(activity), 0) != null);
        assertEquals("/player_api.php?username=user&password=p%26ss&action=get_simple_data_table&stream_id=101",
                server.takeRequest().getPath());
        Fragment screen = shown(activity);
        assertTrue(screen instanceof ViewEpgFragment);
        // Tabs run yesterday, today, tomorrow, and today is selected.
        assertEquals(1, ((android.support.v4.view.ViewPager) screen.getView().findViewById(R.id.container)).getCurrentItem());

        ExpandableListView today = page(screen, 1).getView().findViewById(R.id.listview_1);
        assertEquals(3, today.getExpandableListAdapter().getGroupCount());
        // Today's slot on air: hours 0-7 give 0, hours 8-15 give 1, and hours 16-23 give 2.
        int onAir = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) / 8;
        View group = today.getExpandableListAdapter().getGroupView(onAir, false, null, today);
        // Group titles end with the decoded title, and today's group g is Show 3+g.
        assertTrue(((TextView) group.findViewById(R.id.textview1)).getText().toString().endsWith("Show " + (3 + onAir)));
        assertEquals(View.VISIBLE, group.findViewById(R.id.progressbar).getVisibility());
        assertEquals("About show " + (3 + onAir), today.getExpandableListAdapter().getChild(onAir, 0));
        View past = today.getExpandableListAdapter().getGroupView(0, false, null, today);
        // Slot 0 shows progress only when it is the slot on air.
        assertEquals(onAir == 0 ? View.VISIBLE : View.GONE, past.findViewById(R.id.progressbar).getVisibility());

        // a guide left before its listings come
        activity.onBackPressed();
        idle();
        AtomicBoolean ended = requestEnded();
        longPress(grid(page(shown(activity), 0)), 0);
        latestDialog().getListView().performItemClick(null, 0, 0);
        // Commits the guide transaction so that back leaves the guide while its request is still
        // open.
        activity.getSupportFragmentManager().executePendingTransactions();
        activity.onBackPressed();
        // Waits for that request to end, so the check sees the screen after the late reply.
        waitFor(ended::get);
        assertTrue(shown(activity) instanceof MainFragment);
    }

    @Test
    public void emptyGuideShowsTheErrorViewAndAFailedOneGoesBack() throws Exception {
        epgBody = "{\"epg_listings\":[]}";
        final MainActivity activity = openGuide();
        // More than one request means the guide was asked for. An empty listing shows the error
        // layout.
        waitFor(() -> server.getRequestCount() > 1 && shown(activity).getView().findViewById(R.id.linearlayout_error).isShown());

        // A null body makes the next guide fetch fail, which toasts and returns to MainFragment.
        epgBody = null;
        activity.onBackPressed();
        idle();
        longPress(grid(page(shown(activity), 0)), 0);
        pickItem(0);
        waitFor(() -> "Error Fetching Data".equals(ShadowToast.getTextOfLatestToast()));
        idle();
        assertTrue(shown(activity) instanceof MainFragment);
    }

    @Test
    public void searchSuggestsAfterThreeLettersAndShowsResults() throws Exception {
        final MainActivity activity = startMain();
        idle();
        MenuBuilder menu = menuOf(activity);
        // The grid layout item starts checked.
        assertTrue(menu.findItem(R.id.action_grid).isChecked());
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();

        // Two letters produce no suggestion cursor.
        searchView.setQuery("ne", false);
        assertNull(searchView.getSuggestionsAdapter().getCursor());
        // Three letters, matched regardless of case, suggest both news channels.
        searchView.setQuery("NEW", false);
        Cursor suggestions = searchView.getSuggestionsAdapter().getCursor();
        assertEquals(2, suggestions.getCount());

        // SearchView keeps its suggestion listener private, so it is read by reflection.
        SearchView.OnSuggestionListener onSuggestion = ReflectionHelpers.getField(searchView, "mOnSuggestionListener");
        // Suggestion 1 is Business News, and its results list only that channel.
        onSuggestion.onSuggestionClick(1);
        idle();
        assertTrue(shown(activity) instanceof SearchResultsFragment);
        GridView results = shown(activity).getView().findViewById(R.id.gridview_channels);
        assertEquals("Business News", ((Channel) results.getAdapter().getItem(0)).getName());
        assertEquals(1, results.getAdapter().getCount());

        activity.onBackPressed();
        idle();
        // The menu is rebuilt for the screen that back returned to.
        searchView = (SearchView) menuOf(activity).findItem(R.id.search).getActionView();
        // Submitting a query with no match shows the message with the query in quotes.
        searchView.setQuery("zzz", true);
        idle();
        TextView error = shown(activity).getView().findViewById(R.id.textview_1);
        assertEquals("No results found for \"zzz\"", error.getText().toString());

        // the results screen switches its own layout
        menu = menuOf(activity);
        shadowOf(activity).clickMenuItem(R.id.action_list);
        idle();
        // The results screen stays shown and switches itself to the list.
        assertTrue(shown(activity) instanceof SearchResultsFragment);
        assertEquals(View.VISIBLE, shown(activity).getView().findViewById(R.id.listview_channels).getVisibility());
    }

    @Test
    public void lockedCategoryAsksForThePassword() throws Exception {
        // Category 1 is locked with password 4321. It backs page 0, while page 1 stays open.
        prefs.edit().putStringSet(app.getString(R.string.key_category_lock), Collections.singleton("1"))
                .putString(app.getString(R.string.key_password), "4321").commit();
        MainActivity activity = startMain();
        idle();
        View page = page(shown(activity), 0).getView();
        View lock = page.findViewById(R.id.relativelayout_lock);
        assertEquals(View.VISIBLE, lock.getVisibility());
        assertEquals(View.VISIBLE, page(shown(activity), 1).getView().findViewById(R.id.gridview_channels).getVisibility());

        page.findViewById(R.id.button_unlock).performClick();
        idle();
        // A blank entry counts as no password.
        enterPassword(" ");
        assertEquals(app.getString(R.string.no_password_entered), ShadowToast.getTextOfLatestToast());
        page.findViewById(R.id.button_unlock).performClick();
        idle();
        // A wrong password keeps the lock in place.
        enterPassword("0000");
        assertEquals(app.getString(R.string.invalid_password), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, lock.getVisibility());

        page.findViewById(R.id.button_unlock).performClick();
        idle();
        enterPassword("4321");
        assertEquals(View.GONE, lock.getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.gridview_channels).getVisibility());
        // Unlocking records the category id in the shared unlocked list.
        assertEquals(Collections.singletonList(1), SolidIPTV.globalUnlockedCategoryIdsList);

        // the list layout hides its list the same way
        SolidIPTV.globalUnlockedCategoryIdsList.clear();
        shadowOf(activity).clickMenuItem(R.id.action_list);
        idle();
        page = page(shown(activity), 0).getView();
        assertEquals(View.GONE, page.findViewById(R.id.listview_channels).getVisibility());
        page.findViewById(R.id.button_unlock).performClick();
        idle();
        enterPassword("4321");
        assertEquals(View.VISIBLE, page.findViewById(R.id.listview_channels).getVisibility());
    }

    @Test
    public void lockedFavouriteAsksForThePasswordBeforePlaying() throws Exception {
        // Channel 101 is a favourite in locked category 1, and no password is stored in this test.
        prefs.edit().putStringSet(app.getString(R.string.key_category_lock), Collections.singleton("1"))
                .putStringSet(app.getString(R.string.key_favourite_channel_ids), Collections.singleton("101"))
                .putString(app.getString(R.string.key_default_player), "1").commit();
        MainActivity activity = startMain();
        shadowOf(activity).clickMenuItem(R.id.action_favourites);
        idle();
        GridView grid = grid(page(shown(activity), 0));
        View item = grid.getChildAt(0);
        // The lock icon marks a locked favourite.
        assertTrue(item.findViewById(R.id.imageview_lock).isShown());

        // Tapping it asks for a password instead of playing.
        grid.performItemClick(item, 0, 0);
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // With no stored password, "0000" is accepted here.
        enterPassword("0000");
        assertEquals(app.getString(R.string.channel_unlocked_successfully), ShadowToast.getTextOfLatestToast());
        idle();
        // The row view is fetched again after idle and no longer shows the lock.
        item = grid.getChildAt(0);
        assertFalse(item.findViewById(R.id.imageview_lock).isShown());
        grid.performItemClick(item, 0, 0);
        assertEquals(ExoPlayerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void m3uPlaylistHasATabPerGroupAndPlaysTheItemsLink() throws Exception {
        // Two entries in groups News and Music give two tabs with one item each.
        m3uBody = "#EXTM3U\n"
                + "#EXTINF:-1 tvg-name=\"One\" tvg-logo=\"http://h/1.png\" group-title=\"News\",One\nhttp://h/one.ts\n"
                + "#EXTINF:-1 tvg-name=\"Two\" tvg-logo=\"http://h/2.png\" group-title=\"Music\",Two\nhttp://h/two.ts\n";
        prefs.edit().putString(app.getString(R.string.key_default_player), "1").commit();
        final MainActivity activity = startMain();
        shadowOf(activity).clickMenuItem(R.id.action_m3u);
        // The playlist loads asynchronously, so the test waits for its second page.
        waitFor(() -> shown(activity) instanceof M3uFragment && page(shown(activity), 1) != null);
        android.support.design.widget.TabLayout tabs = shown(activity).getView().findViewById(R.id.tabs);
        assertEquals("Music", tabs.getTabAt(1).getText().toString());
        grid(page(shown(activity), 1)).performItemClick(null, 0, 0);
        // Playlist items play from their own link with player 1.
        assertEquals("http://h/two.ts", shadowOf(activity).getNextStartedActivity().getStringExtra("url"));

        // restored after the process was lost, the app starts over from the panel
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        // Clearing M3uFragment's static lists mimics a lost process: the saved state survives, but
        // the loaded playlist does not.
        ReflectionHelpers.setStaticField(M3uFragment.class, "categoryList", null);
        ReflectionHelpers.setStaticField(M3uFragment.class, "itemList", null);
        // Restoring from that state must fall back to MainFragment.
        final MainActivity restored = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
        waitFor(() -> shown(restored) instanceof MainFragment);

        // a playlist left before its download fails
        m3uBody = null;
        AtomicBoolean ended = requestEnded();
        shadowOf(restored).clickMenuItem(R.id.action_m3u);
        // The playlist screen is committed and then left for live TV before its download fails.
        restored.getSupportFragmentManager().executePendingTransactions();
        shadowOf(restored).clickMenuItem(R.id.action_live);
        waitFor(ended::get);
        // The late failure must not move the screen away from live TV.
        assertTrue(shown(restored) instanceof MainFragment);
    }
}
