package com.tellavel.free;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.MediaController;
import android.widget.VideoView;

import java.util.HashMap;
import java.util.Map;

/**
 * The internal "Vitamio" player: plays the "path" extra with the platform's VideoView, sending the
 * "user-agent" extra as the User-Agent header, under the "title" extra.
 */
public class VitamioActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoView videoView = new VideoView(this);
        setContentView(videoView);
        setTitle(getIntent().getStringExtra("title"));

        Map<String, String> headers = new HashMap<>();
        String userAgent = getIntent().getStringExtra("user-agent");
        if (userAgent != null)
            headers.put("User-Agent", userAgent);
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("path")), headers);
        videoView.start();
    }
}
