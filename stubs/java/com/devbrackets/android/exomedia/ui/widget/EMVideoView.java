/*
 * Stand-in for ExoMedia's EMVideoView, which no registry serves. It draws nothing: after
 * setVideoURI it opens the stream off the main thread (with the RenderBuilder's user agent when
 * one is given) and reports prepared when the stream answers, or an error when it doesn't, on the
 * main thread. start, isPlaying, stopPlayback and release keep the playing state.
 */
package com.devbrackets.android.exomedia.ui.widget;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.devbrackets.android.exomedia.core.builder.RenderBuilder;
import com.devbrackets.android.exomedia.core.video.scale.ScaleType;
import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnErrorListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class EMVideoView extends FrameLayout {

    private OnPreparedListener onPreparedListener;
    private OnErrorListener onErrorListener;
    private boolean playing;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public EMVideoView(Context context) {
        super(context);
    }

    public EMVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVideoURI(Uri uri) {
        setVideoURI(uri, null);
    }

    public void setVideoURI(final Uri uri, final RenderBuilder renderBuilder) {
        playing = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok;
                try {
                    URLConnection connection = new URL(uri.toString()).openConnection();
                    if (renderBuilder != null)
                        connection.setRequestProperty("User-Agent", renderBuilder.getUserAgent());
                    InputStream in = connection.getInputStream();
                    ok = in.read() != -1;
                    in.close();
                } catch (Exception e) {
                    ok = false;
                }
                final boolean prepared = ok;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (prepared) {
                            if (onPreparedListener != null)
                                onPreparedListener.onPrepared();
                        } else if (onErrorListener != null) {
                            onErrorListener.onError();
                        }
                    }
                });
            }
        }).start();
    }

    /** Nothing is drawn, so there is nothing to scale. */
    public void setScaleType(ScaleType scaleType) {
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    /** Nothing is played to its end, so completion is never reported. */
    public void setOnCompletionListener(OnCompletionListener listener) {
    }

    public void start() {
        playing = true;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void stopPlayback() {
        playing = false;
    }

    public void release() {
        playing = false;
    }
}
