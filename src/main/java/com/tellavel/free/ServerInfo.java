/*
 * Reads a server's url and port from a JSON object once, in the constructor, and returns them as
 * strings.
 */
package com.tellavel.free;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerInfo {

    private JSONObject data;
    private String url, port;

    public ServerInfo(JSONObject data)
    {
        this.data = data;
        url = getString("url");
        port = getString("port");
    }

    public String getUrl() {
        return url;
    }

    public String getPort() {
        return port;
    }

    /**
     * Gives an empty string for a null name or a missing key, because the JSONException is logged
     * and swallowed.
     */
    private String getString(String name)
    {
        String str = "";
        if(name != null)
        {
            try {
                str = data.getString(name);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if(str == null)
                str = "";
        }

        return str;
    }
}
