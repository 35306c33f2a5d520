/*
 * Builds its whole view in code: a frame holding a centred video and, when BUTTON_TEXT is given, a
 * button pinned to the bottom. The intent's data link is required. Playback ending sets RESULT_OK
 * and the button sets RESULT_BUTTON. An error or a missing link finishes without setting a result,
 * so callers see RESULT_CANCELED.
 */
package com.jacobsmedia.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the video link of its intent full screen and finishes when it ends or fails. With the
 * extra BUTTON_TEXT a button shows over the video; tapping it finishes with result 1.
 * A DFP ad tag (createDfpVideoIntent) needs an ad player this build does not have, so such an
 * intent finishes at once, as an ad that did not play.
 */
public class VideoPlayerActivity extends Activity {
    public static final String EXTRA_BUTTON_TEXT = "com.jacobsmedia.BUTTON_TEXT";
    public static final String EXTRA_DFP_AD_TAG = "com.jacobsmedia.DFP_AD_TAG";
    public static final int RESULT_BUTTON = 1;

    /**
     * Sets only the ad tag extra and no data link, so onCreate finds no video and finishes at
     * once.
     */
    public static Intent createDfpVideoIntent(Context context, String adTag) {
        return new Intent(context, VideoPlayerActivity.class).putExtra(EXTRA_DFP_AD_TAG, adTag);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri video = getIntent().getData();
        // With no link there is nothing to play, and finishing before setContentView means no
        // screen is ever shown.
        if (video == null) {
            finish();
            return;
        }
        FrameLayout root = new FrameLayout(this);
        VideoView videoView = new VideoView(this);
        // Full width, with CENTER gravity, keeps the video vertically centred in the frame.
        root.addView(videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        String buttonText = getIntent().getStringExtra(EXTRA_BUTTON_TEXT);
        // Null or empty text means no button is added.
        if (!TextUtils.isEmpty(buttonText)) {
            Button button = new Button(this);
            button.setText(buttonText);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(RESULT_BUTTON);
                    finish();
                }
            });
            // The button is added after the video, so FrameLayout draws it on top of the video.
            root.addView(button, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        }
        setContentView(root);
        // MediaController gives the user play, pause and seek controls over the video.
        videoView.setMediaController(new MediaController(this));
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                setResult(RESULT_OK);
                finish();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                finish();
                // Returning true marks the error as handled, so the player does not go on to call
                // the completion listener and RESULT_OK is never set after a failure.
                return true;
            }
        });
        // VideoView prepares the link asynchronously and begins playing once it is ready, so start
        // can follow setVideoURI directly.
        videoView.setVideoURI(video);
        videoView.start();
    }
}
