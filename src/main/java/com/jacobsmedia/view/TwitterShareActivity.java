/*
 * Builds a TwitterClient from the intent's key extras, fills the edit field with the message extra
 * and posts the field's current text on each Send tap. The activity passes itself as the post
 * listener. Success shows a short toast and finishes; failure shows the reason and leaves the
 * screen open so the text can be sent again.
 */
package com.jacobsmedia.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.jacobsmedia.twitter.TwitterClient;
import com.quavaren.wallaby.R;

/**
 * Shows the message of its extras for editing and posts it to Twitter with the keys of its extras
 * ("message", "_consumerKey", "_consumerSecret", "callbackUrl"). Closes once the post is sent.
 */
public class TwitterShareActivity extends Activity implements TwitterClient.PostListener {
    private EditText _message;
    private TwitterClient _client;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_twitter_share);
        _client = new TwitterClient(getIntent().getStringExtra("_consumerKey"),
                getIntent().getStringExtra("_consumerSecret"),
                getIntent().getStringExtra("callbackUrl"));

        _message = findViewById(R.id.twitterShareMessage);
        // Filled only on first creation, so after recreation the field keeps what the user typed
        // instead of being reset to the extra.
        if (savedInstanceState == null) {
            _message.setText(getIntent().getStringExtra("message"));
        }
        findViewById(R.id.twitterShareSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read at tap time, so the field's edited content is what gets posted.
                _client.post(_message.getText().toString(), TwitterShareActivity.this);
            }
        });
    }

    @Override
    public void onPosted(String status) {
        Toast.makeText(this, R.string.twitter_share_sent, Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void onPostFailed(String reason) {
        Toast.makeText(this, getString(R.string.twitter_share_failed_format, reason), Toast.LENGTH_LONG).show();
    }
}
