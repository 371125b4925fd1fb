/*
 * Base for Robolectric tests that run the app against a MockWebServer. Before each test it starts
 * the server on serverPort's port, and after each test it shuts the server down. storeConfig
 * writes the preferences that LoginActivity would write, pointed at this server. startMain then
 * installs a dispatcher that serves panelBody, epgBody and m3uBody by path before launching
 * MainActivity. waitFor keeps draining the main looper because Volley posts its answers there from
 * its own threads. The static helpers find the shown fragment, a pager page and its grid, and
 * build panel JSON.
 */
package com.tellavel.free;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.GridView;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import com.android.volley.RequestQueue;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Shared set-up: a MockWebServer, the app's preferences and a bounded wait that runs the main
 * looper while Volley answers on its own threads.
 */
abstract class AppTestCase {

    /**
     * Started fresh for each test and shut down after it.
     */
    MockWebServer server;
    Application app;
    SharedPreferences prefs;

    /**
     * Runs before every test; subclasses override serverPort when the app expects a fixed port.
     */
    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        server = new MockWebServer();
        server.start(serverPort());
    }

    /** 0 picks a free port; the config request goes to api_path's port. */
    int serverPort() {
        return 0;
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls up to 400 times with a 10 ms sleep, roughly four seconds plus looper work. Each
        // round idles the main looper first, so answers that Volley has posted are delivered
        // before the condition is checked.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            Thread.sleep(10);
        }
        // One last check, so a condition met during the final sleep still passes.
        assertTrue("condition not met in time", condition.call());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Set once Volley ends a request, by delivering its answer or by dropping it as cancelled. */
    static AtomicBoolean requestEnded() {
        final AtomicBoolean ended = new AtomicBoolean();
        // The event may fire off the main thread, hence the AtomicBoolean; each call registers
        // another listener on the shared queue.
        SolidIPTV.getVolleyQueue(RuntimeEnvironment.getApplication()).addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED)
                ended.set(true);
        });
        return ended;
    }

    static AlertDialog latestDialog() {
        // The cast holds only when the latest dialog is a support AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The values that LoginActivity stores from the configuration, pointing at this server. */
    void storeConfig() {
        // commit writes synchronously, so the values are stored before the activity reads them.
        // The & in the password must reach the panel encoded, or it would split the query string.
        prefs.edit().putString("mainUrl", server.url("/").toString())
                .putString("stream_username", "user")
                .putString("stream_password", "p&ss")
                .putString("userAgent", "TestAgent/1")
                .putString("m3uUrl", server.url("/playlist.m3u").toString())
                .commit();
    }

    /** Answers of the panel and playlist server; a null body answers 500. */
    String panelBody, epgBody, m3uBody;

    ActivityController<MainActivity> controller;

    /** Starts MainActivity as LoginActivity would, against this server as the panel. */
    MainActivity startMain() throws Exception {
        storeConfig();
        // A test may set panelBody first; otherwise the default panel answer is used.
        if (panelBody == null)
            panelBody = panel();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                // Path prefixes choose the body. The query string follows the path, so
                // /panel_api.php?username=... still matches; any other path answers 500.
                String body = path.startsWith("/panel_api.php") ? panelBody : path.startsWith("/player_api.php") ? epgBody
                        : path.startsWith("/playlist.m3u") ? m3uBody : null;
                return body == null ? new MockResponse().setResponseCode(500) : new MockResponse().setBody(body);
            }
        });
        // setup runs create, start and resume, so onCreate has queued the panel request by the
        // time it returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = controller.get();
        // && binds tighter than ||. The wait ends when a request was served and a fragment is
        // shown, or as soon as any toast appeared, such as "Error Fetching Data" after a 500.
        waitFor(() -> server.getRequestCount() > 0 && !activity.getSupportFragmentManager().getFragments().isEmpty()
                || ShadowToast.getTextOfLatestToast() != null);
        return activity;
    }

    static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
    }

    static GridView grid(Fragment page) {
        return page.getView().findViewById(R.id.gridview_channels);
    }

    /** The pager page at a position of a list screen, as FragmentPagerAdapter tags it. */
    static Fragment page(Fragment screen, int position) {
        // Gives null for a page that the pager has not created yet.
        return screen.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":" + position);
    }

    static JSONObject stream(int id, String name, String type, int categoryId, int live, String extension) throws JSONException {
        // Ids, category and live are strings, as the panel sends them. A null extension becomes
        // JSON null, which is how live streams are built here.
        return new JSONObject().put("name", name).put("stream_type", type).put("stream_id", "" + id)
                .put("stream_icon", "").put("category_id", "" + categoryId).put("live", "" + live)
                .put("container_extension", extension == null ? JSONObject.NULL : extension);
    }

    static JSONObject category(int id, String name) throws JSONException {
        return new JSONObject().put("category_id", "" + id).put("category_name", name).put("parent_id", 0);
    }

    /** A panel_api answer: News (101, 102) and Sports (201) live, Action (301 mp4) movies. */
    String panel() throws JSONException {
        // Keys equal the stream ids, as MainActivity expects. 101, 102 and 201 have live 1 and
        // land in the live list; 301 has live 0 and lands among the movies.
        JSONObject channels = new JSONObject()
                .put("101", stream(101, "World News", "live", 1, 1, null))
                .put("102", stream(102, "Business News", "live", 1, 1, null))
                .put("201", stream(201, "Football", "live", 2, 1, null))
                .put("301", stream(301, "The Chase", "movie", 11, 0, "mp4"));
        return new JSONObject()
                .put("user_info", new JSONObject().put("username", "user").put("password", "p&ss").put("auth", 1)
                        .put("allowed_output_formats", new JSONArray().put("m3u8").put("ts")))
                .put("server_info", new JSONObject().put("url", server.getHostName()).put("port", "" + server.getPort()))
                .put("categories", new JSONObject()
                        .put("live", new JSONArray().put(category(1, "News")).put(category(2, "Sports")))
                        .put("movie", new JSONArray().put(category(11, "Action"))))
                .put("available_channels", channels)
                .toString();
    }
}
