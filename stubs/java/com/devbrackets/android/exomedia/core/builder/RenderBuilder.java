/*
 * Stand-in for ExoMedia's RenderBuilder, which no registry serves: it only carries the user agent
 * that EMVideoView sends when it opens the stream.
 */
package com.devbrackets.android.exomedia.core.builder;

import android.content.Context;

public class RenderBuilder {

    private final String userAgent;

    public RenderBuilder(Context context, String userAgent, String uri) {
        this.userAgent = userAgent;
    }

    public String getUserAgent() {
        return userAgent;
    }
}
