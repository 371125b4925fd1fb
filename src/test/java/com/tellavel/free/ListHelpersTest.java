/*
 * Unit tests for M3UParser, for M3uAdapter's name filter and its drawable helper, and for Utils'
 * trim and first-letter helpers. A single playlist string is parsed from a string, a stream and a
 * file, and the same assertion checks all three results.
 */
package com.tellavel.free;

import static org.junit.Assert.*;

import android.graphics.drawable.BitmapDrawable;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The M3U parser and the list helpers. */
@RunWith(RobolectricTestRunner.class)
public class ListHelpersTest {

    /**
     * Of the four entries, only two must come out: the second has no tvg attributes and the fourth
     * has no link line. The third's link has spaces around it that must be trimmed away.
     */
    private static final String PLAYLIST = "#EXTM3U\n"
            + "#EXTINF:-1 tvg-name=\"World News\" tvg-logo=\"http://h/1.png\" group-title=\"News\",World News\n"
            + "http://h/live/1.ts\n"
            + "#EXTINF:-1 without the attributes\n"
            + "http://h/live/2.ts\n"
            + "#EXTINF:-1 tvg-name=\"Football\" tvg-logo=\"http://h/3.png\" group-title=\"Sports\",Football\n"
            + "  http://h/live/3.ts  \n"
            + "#EXTINF:-1 tvg-name=\"No Link\" tvg-logo=\"http://h/4.png\" group-title=\"Sports\",No Link\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Checks the first item in full; of the second, only the link and category are checked.
     */
    private static void assertPlaylist(List<M3UParser.Item> items) {
        assertEquals(2, items.size());
        M3UParser.Item first = items.get(0);
        assertEquals("World News", first.getName());
        assertEquals("http://h/live/1.ts", first.getLink());
        assertEquals("http://h/1.png", first.getImagePath());
        assertEquals("News", first.getCatName());
        assertEquals("http://h/live/3.ts", items.get(1).getLink());
        assertEquals("Sports", items.get(1).getCatName());
    }

    @Test
    public void parsesAPlaylistFromAStringAStreamAndAFile() throws Exception {
        assertPlaylist(new M3UParser(PLAYLIST).getItems());
        assertPlaylist(new M3UParser(new ByteArrayInputStream(PLAYLIST.getBytes(StandardCharsets.UTF_8))).getItems());
        File file = folder.newFile("list.m3u");
        Files.write(file.toPath(), PLAYLIST.getBytes(StandardCharsets.UTF_8));
        assertPlaylist(new M3UParser(file).getItems());
        // A missing file gives an empty list rather than an exception.
        assertTrue(new M3UParser(new File(folder.getRoot(), "missing.m3u")).getItems().isEmpty());
    }

    @Test
    public void adapterFiltersByNameIgnoringCase() throws Exception {
        final M3uAdapter adapter = new M3uAdapter(RuntimeEnvironment.getApplication(), R.layout.channel_list_item_layout,
                new M3UParser(PLAYLIST).getItems());
        // Filtering runs on a worker thread and publishes its result through the main looper, so
        // the count is polled with waitFor.
        adapter.getFilter().filter("FOOT");
        AppTestCase.waitFor(() -> adapter.getCount() == 1);
        assertEquals("Football", adapter.getItem(0).getName());
        // An empty constraint brings back both items.
        adapter.getFilter().filter("");
        AppTestCase.waitFor(() -> adapter.getCount() == 2);
    }

    @Test
    public void changeDrawableColorDropsTheLastRowAndColumn() {
        BitmapDrawable drawable = (BitmapDrawable) M3uAdapter.changeDrawableColor(RuntimeEnvironment.getApplication(),
                R.drawable.placeholder, R.color.colorAccent, "A");
        // The drawable must come back 47 pixels square and carry a color filter.
        assertEquals(47, drawable.getBitmap().getWidth());
        assertEquals(47, drawable.getBitmap().getHeight());
        assertNotNull(drawable.getColorFilter());
    }

    @Test
    public void trimAndFirstLetter() {
        // Leading dashes and trailing exclamation marks are stripped, a leading parenthesis is
        // kept, and a string of nothing but punctuation comes back unchanged.
        assertEquals("Movie (2019)", Utils.trim("--Movie (2019)!!"));
        assertEquals("(HD) News", Utils.trim("(HD) News"));
        assertEquals("!!", Utils.trim("!!"));
        // Gives the first letter in the string, N for "24 News"; "24/7" has no letter, so the
        // result is a space.
        assertEquals('N', Utils.getFirstLetter("24 News"));
        assertEquals(' ', Utils.getFirstLetter("24/7"));
    }
}
