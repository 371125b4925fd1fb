/*
 * Parses M3U playlist text into Items that hold a name, link, logo path and group. Each
 * constructor turns its source into a string and passes it to parseString, which fills the list
 * that getItems returns. An #EXTINF line is paired with the line after it, which is taken as its
 * link. Only lines whose attributes match the expected pattern become items.
 */
package com.tellavel.free;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class M3UParser {


    private ArrayList<Item> items = new ArrayList<>();

    M3UParser(File f) {
        // A missing file leaves the list empty, and read errors are only logged.
        if (f.exists()) {
            try (FileInputStream in = new FileInputStream(f)) {
                parseString(convertStreamToString(in));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public M3UParser(InputStream is) {
        parseString(convertStreamToString(is));
    }

    public M3UParser(String stream) {
        parseString(stream);
    }

    private void parseString(String stream) {
        if (stream != null) {
            // Removes every #EXTM3U marker before splitting on newlines; trimming each line also
            // drops a trailing carriage return.
            String[] lines = stream.replaceAll(
                    Pattern.quote("#EXTM3U"), "")
                    .trim().split("\n");

            Log.i("mytag", "no. of lines: " + lines.length);
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i].trim();
                if (line.startsWith("#EXTINF")) {
                    // The three attributes must appear in this order, each separated by a single
                    // space, with non-empty values, or the entry is skipped; for example
                    // tvg-name="A" tvg-logo="b.png" group-title="News" gives name A, logo b.png
                    // and category News.
                    final Pattern pattern = Pattern.compile("tvg-name=\"([^\"]+)\" tvg-logo=\"([^\"]+)\" group-title=\"([^\"]+)\"");

                    // an #EXTINF entry without a following link line is skipped
                    if (i + 1 >= lines.length)
                        break;

                    //get link
                    String link = lines[i + 1].trim();

                    Matcher m = pattern.matcher(line);
                    if (m.find()) {
                        String name = m.group(1);
                        String imagePath = m.group(2);
                        String category = m.group(3);

                        Log.i("mytag", "name: " + name + ", image: " + imagePath + " category: " + category);

                        Item item = new Item(name, link, imagePath, category);
                        getItems().add(item);
                    }
                }
            }
        }
    }

    private String convertStreamToString(InputStream is) {
        String s = "";
        try {
            // The \A delimiter makes the Scanner return the whole input as one token; empty input
            // throws NoSuchElementException, so an empty string is returned.
            s = new Scanner(is).useDelimiter("\\A").next();
        } catch (NoSuchElementException e) {
        }
        return s;
    }

    ArrayList<Item> getItems() {
        return items;
    }

    public class Item {
        private String name;
        private String link;
        private String imagePath;
        private String catName;

        public Item(String name, String link, String imagePath, String catName) {
            this.name = name;
            this.link = link;
            this.imagePath = imagePath;
            this.catName = catName;
        }

        public String getName() {
            return name;
        }

        public String getLink() {
            return link;
        }

        public String getImagePath() {
            return imagePath;
        }

        public String getCatName() {
            return catName;
        }
    }
}
