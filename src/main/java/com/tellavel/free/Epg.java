/*
 * Turns one programme object of an EPG listing into plain fields: title and description are
 * base64-decoded into UTF-8 text, and the start and stop times are kept as Unix seconds. A failure
 * at any step is only logged, so fields from that step on keep their defaults: empty strings and
 * zero times.
 */
package com.tellavel.free;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One programme of a get_simple_data_table listing. The panel sends title and description
 * base64-encoded and the times as Unix seconds.
 */
public class Epg {

    private String title = "", description = "";
    private long startTimestamp, stopTimestamp;

    public Epg(JSONObject data) {
        try {
            // Base64.decode throws IllegalArgumentException on input that is not valid base64, and
            // the catch below takes it.
            title = new String(Base64.decode(data.getString("title"), Base64.DEFAULT), "UTF-8");
            description = new String(Base64.decode(data.getString("description"), Base64.DEFAULT), "UTF-8");
            startTimestamp = data.getLong("start_timestamp");
            stopTimestamp = data.getLong("stop_timestamp");
        } catch (JSONException | UnsupportedEncodingException | IllegalArgumentException e) {
            // Fields read before the failing one keep their values, so a bad description still
            // leaves the decoded title.
            e.printStackTrace();
        }
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public long getStopTimestamp() {
        return stopTimestamp;
    }
}
