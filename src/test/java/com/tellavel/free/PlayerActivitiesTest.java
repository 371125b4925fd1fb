/*
 * Starts the internal player activities under Robolectric from hand-built intents and checks what
 * they do with the link. ExoPlayerActivity gets a url and userAgent and fetches from the mock
 * server, so its tests wait for playback or for the error dialog. VitamioActivity is checked
 * through the fields it sets on its VideoView.
 */
package com.tellavel.free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.devbrackets.android.exomedia.ui.widget.EMVideoView;

import java.util.Map;

import okhttp3.mockwebserver.MockResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

/** The internal players. */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivitiesTest extends AppTestCase {

    private ActivityController<ExoPlayerActivity> exo(String url, String userAgent) {
        // Only create() runs, so each test drives any later lifecycle steps itself. Either extra
        // may be null.
        Intent intent = new Intent(app, ExoPlayerActivity.class).putExtra("url", url).putExtra("userAgent", userAgent);
        return Robolectric.buildActivity(ExoPlayerActivity.class, intent).create();
    }

    @Test
    public void exoPlayerShowsASpinnerUntilPreparedThenPlays() throws Exception {
        // The 300 ms header delay keeps the player unprepared long enough for the spinner to be
        // seen.
        server.enqueue(new MockResponse().setBody("stream-bytes").setHeadersDelay(300, java.util.concurrent.TimeUnit.MILLISECONDS));
        ActivityController<ExoPlayerActivity> controller = exo(server.url("/live/1.ts").toString(), "TestAgent/1");
        ExoPlayerActivity activity = controller.get();
        final EMVideoView video = activity.findViewById(R.id.fullscreen_content);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressbar).getVisibility());
        waitFor(video::isPlaying);
        assertEquals(View.GONE, activity.findViewById(R.id.progressbar).getVisibility());
        // The stream request must carry the given user agent.
        assertEquals("TestAgent/1", server.takeRequest().getHeader("User-Agent"));

        // Stopping the activity must stop playback.
        controller.start().stop();
        assertFalse(video.isPlaying());
    }

    @Test
    public void exoPlayerReportsALinkThatFails() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404));
        // A 404 ends in the Unable to play link dialog, while the activity stays open.
        ExoPlayerActivity activity = exo(server.url("/live/9.ts").toString(), null).get();
        waitFor(() -> latestDialog() != null && latestDialog().isShowing());
        assertEquals("Unable to play link", ((android.widget.TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
        assertFalse(((EMVideoView) activity.findViewById(R.id.fullscreen_content)).isPlaying());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void exoPlayerWithoutUrlCloses() {
        // Without a url the activity finishes during create.
        assertTrue(exo(null, null).get().isFinishing());
    }

    @Test
    public void vitamioPlaysThePathWithTheUserAgent() {
        Intent intent = new Intent(app, VitamioActivity.class).putExtra("path", "http://host/movie/u/p/5.mp4")
                .putExtra("title", "The Chase").putExtra("user-agent", "TestAgent/1");
        VitamioActivity activity = Robolectric.buildActivity(VitamioActivity.class, intent).setup().get();
        // The VideoView is the first child of the content view.
        VideoView video = (VideoView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // VideoView keeps its uri and headers in private fields, so they are read here by
        // reflection.
        assertEquals(Uri.parse("http://host/movie/u/p/5.mp4"), ReflectionHelpers.getField(video, "mUri"));
        Map<String, String> headers = ReflectionHelpers.getField(video, "mHeaders");
        assertEquals("TestAgent/1", headers.get("User-Agent"));
        // START shows that playback was started.
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        assertEquals("The Chase", activity.getTitle().toString());
    }
}
