/*
 * Holds one stream entry read from a JSON object: the JSON constructor copies each field once
 * through getString and getInt, which fall back to an empty string or 0 when a key can't be read,
 * so later changes to the object don't reach the getters. The empty constructor leaves the fields
 * null or 0 for callers that fill name and stream link through the setters.
 */
package com.tellavel.free;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One live channel or movie of the panel's available_channels, or an M3U item, which carries its
 * own stream link instead.
 */
public class Channel {

    private JSONObject data;
    private String name, streamIcon, streamType, containerExtension, streamLink;
    private int streamId, categoryId, live;

    public Channel() {
        data = new JSONObject();
    }

    public Channel(JSONObject data) {
        this.data = data;
        name = getString("name");
        streamIcon = getString("stream_icon");
        streamType = getString("stream_type");
        containerExtension = getString("container_extension");
        streamId = getInt("stream_id");
        categoryId = getInt("category_id");
        live = getInt("live");
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getStreamId() {
        return streamId;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public String getStreamIcon() {
        return streamIcon;
    }

    public String getStreamType() {
        return streamType;
    }

    public String getContainerExtension() {
        return containerExtension;
    }

    public int getLive() {
        return live;
    }

    /**
     * No constructor fills streamLink from JSON; it stays null until setStreamLink is called.
     */
    public String getStreamLink() {
        return streamLink;
    }

    public void setStreamLink(String streamLink) {
        this.streamLink = streamLink;
    }

    private String getString(String name) {
        // Returned as is when the key is missing; the exception is only printed, never rethrown.
        String str = "";
        try {
            str = data.getString(name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * The panel sends ids as strings ("101"); a missing or non-numeric value gives 0.
     */
    private int getInt(String name) {
        try {
            return data.getInt(name);
        } catch (JSONException e) {
            e.printStackTrace();
            return 0;
        }
    }
}
