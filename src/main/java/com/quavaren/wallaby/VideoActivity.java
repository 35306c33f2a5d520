/*
 * createMediaModeIntent puts the item's media link in the intent's data and its title and the
 * feature's background colour in extras. onCreate reads them back, builds a frame of that colour
 * around a full-width VideoView, attaches a MediaController and starts playback at once;
 * onCompletion finishes the activity.
 */
package com.quavaren.wallaby;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.RssFeed;

/**
 * Plays an RSS item's video (its media link) over the feature's background, with the player's
 * controls; it closes when the video ends.
 */
public class VideoActivity extends Activity implements MediaPlayer.OnCompletionListener {
    private static final String TITLE_KEY = "com.quavaren.wallaby.videoTitle";
    private static final String BACKGROUND_KEY = "com.quavaren.wallaby.videoBackground";

    private VideoView _videoView;

    public static Intent createMediaModeIntent(Context context, RssFeed feature, FeedItem item) {
        Intent intent = new Intent(context, VideoActivity.class);
        // The media link becomes the intent data, which onCreate hands to the VideoView.
        intent.setData(Uri.parse(item.getMediaLink()));
        intent.putExtra(TITLE_KEY, item.getTitle());
        // Black is the fallback both here and in onCreate, so a missing colour gives a black
        // frame.
        intent.putExtra(BACKGROUND_KEY, FeatureColors.getColorOrDefault(feature.getColors().getBackground(), Color.BLACK));
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String title = intent.getStringExtra(TITLE_KEY);
        // The title is decoded as HTML before it becomes the window title; without one, the
        // default title stays.
        if (title != null) {
            setTitle(Html.fromHtml(title));
        }
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(intent.getIntExtra(BACKGROUND_KEY, Color.BLACK));
        _videoView = new VideoView(this);
        root.addView(_videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);
        _videoView.setMediaController(new MediaController(this));
        _videoView.setOnCompletionListener(this);
        _videoView.setVideoURI(intent.getData());
        // start is called right away; VideoView begins playing once the media is ready.
        _videoView.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        finish();
    }
}
