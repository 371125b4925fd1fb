/*
 * Builds a playback URL for a channel from the server and account details cached as JSON under
 * "dataCache" in default shared preferences, and passes it to a FetchCallBack on the calling
 * thread.
 */
package com.tellavel.free;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONObject;

class LinkFetcher {

    private SharedPreferences sharedPreferences;

    LinkFetcher(Context context) {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The callback runs on every call, before fetch returns; if there is no cache, or the JSON
     * lacks any of the fields read below, it receives an empty string.
     */
    void fetch(Channel channel, FetchCallBack listener) {
        String link = "";
        String dataCache = sharedPreferences.getString("dataCache", null);
        if (dataCache != null) {
            try {
                JSONObject jsonResponse = new JSONObject(dataCache);
                JSONObject jsonUserInfo = jsonResponse.getJSONObject("user_info");
                JSONObject jsonServerInfo = jsonResponse.getJSONObject("server_info");

                String host = jsonServerInfo.getString("url");
                String port = jsonServerInfo.getString("port");
                String username = jsonUserInfo.getString("username");
                String password = jsonUserInfo.getString("password");

                String streamType = channel.getStreamType();

                String containerExtension = channel.getContainerExtension();
                int live = channel.getLive();
                int streamId = channel.getStreamId();

                // The path is host:port/streamType/username/password/streamId plus an extension: a
                // live value of 1 always gives ".ts", so stream id 7 ends in "/7.ts", while any
                // other value uses the channel's container extension, for example "/7.mp4" for
                // mp4.
                if (live == 1)
                    link = "http://" + host + ":" + port + "/"+ streamType +"/" + username + "/" + password + "/" + streamId + ".ts";
                else
                    link = "http://" + host + ":" + port + "/"+ streamType +"/" + username + "/" + password + "/" + streamId + "." + containerExtension;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        listener.done(link);
    }

    interface FetchCallBack {
        public void done(String link);
    }
}
