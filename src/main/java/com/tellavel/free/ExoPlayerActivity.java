/*
 * A full-screen player that takes a stream URL and an optional user agent from its launching
 * intent and plays them in an EMVideoView. A spinner stays visible until the player reports it is
 * prepared, and playback then starts. An error shows a dialog, and completion closes the screen.
 * Playback stops when the activity stops, and the player is released when the activity is
 * destroyed.
 */
package com.tellavel.free;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.devbrackets.android.exomedia.core.builder.RenderBuilder;
import com.devbrackets.android.exomedia.core.video.scale.ScaleType;
import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnErrorListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;
import com.devbrackets.android.exomedia.ui.widget.EMVideoView;

public class ExoPlayerActivity extends AppCompatActivity {

    private EMVideoView mContentView;
    private ProgressBar progressBar;
    private boolean isPrepared = false;
    private AudioManager audioManager;
    private ImageView ivVolume, ivPlayPause;
    private boolean isMute = false;
    /**
     * Volume saved before muting; onDestroy writes it back to the music stream while isMute is
     * set.
     */
    private int prevVolume;
    private CountDownTimer countDownTimer;
    private RelativeLayout rlControls, rlUnlock;
    ImageView ivLock, ivUnlock;
    /**
     * While true, the back button is ignored.
     */
    private boolean isLocked =false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exo_player);

        mContentView = (EMVideoView) findViewById(R.id.fullscreen_content);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        mContentView.setOnErrorListener(new OnErrorListener() {
            @Override
            public boolean onError() {
                new AlertDialog.Builder(ExoPlayerActivity.this)
                        .setTitle("Sorry")
                        .setMessage("Unable to play link")
                        .setPositiveButton("OK", null)
                        .show();
                // The dialog's OK button only dismisses the dialog, leaving the screen open.
                return true;
            }
        });

        mContentView.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion() {
                finish();
            }
        });

        progressBar.setVisibility(View.VISIBLE);
        Intent receivedIntent = getIntent();
        // Both extras may be absent. loadVideo closes the screen for a missing URL and plays
        // without a custom agent for a missing agent.
        final String url = receivedIntent.getStringExtra("url");
        final String userAgent = receivedIntent.getStringExtra("userAgent");
        loadVideo(url, userAgent);
    }

    private void loadVideo(String streamUrl, String userAgent) {
        Log.i("mytag", "load video: " + streamUrl);
        // Without a URL there is nothing to play, so the activity closes at once.
        if (streamUrl == null) {
            finish();
            return;
        }

        // a custom render builder is needed to send the user agent
        if (userAgent != null && !userAgent.toLowerCase().isEmpty() && !userAgent.toLowerCase().equals("null")) {
            Log.i("mytag", "going for ua play: " + userAgent);
            mContentView.setVideoURI(Uri.parse(streamUrl), new RenderBuilder(this, userAgent, streamUrl));
        } else {
            mContentView.setVideoURI(Uri.parse(streamUrl));
        }
        mContentView.setScaleType(ScaleType.FIT_CENTER);

        mContentView.setOnPreparedListener(new OnPreparedListener() {

            @Override
            public void onPrepared() {
                // Playback begins only here, once the stream reports ready; the spinner hides at
                // the same moment.
                isPrepared = true;
                progressBar.setVisibility(View.GONE);
                mContentView.start();
            }
        });
    }

    @Override
    protected void onStop() {
        // Only playback that is running gets stopped; an idle or failed player is left as is.
        if (mContentView != null && mContentView.isPlaying()) {
            mContentView.stopPlayback();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (isMute) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, prevVolume, 0);
            ivVolume.setImageResource(R.drawable.ic_volume_off_black_24dp);
            isMute = false;
        }

        // Frees the underlying player as the activity is destroyed.
        mContentView.release();

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (!isLocked) {
            super.onBackPressed();
        }
    }
}
