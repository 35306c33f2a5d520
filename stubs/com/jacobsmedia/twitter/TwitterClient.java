package com.jacobsmedia.twitter;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Twitter client library and the Twitter service it posts to (not rebuilt here).
 * It checks the app's keys and the status the way a post would need them, keeps each accepted
 * status and reports it sent.
 */
public class TwitterClient {
    public interface PostListener {
        void onPosted(String status);
        void onPostFailed(String reason);
    }

    public static final int MAX_LENGTH = 280;

    private static final List<String> POSTS = new ArrayList<>();

    private final String _consumerKey;
    private final String _consumerSecret;

    public TwitterClient(String consumerKey, String consumerSecret, String callbackUrl) {
        _consumerKey = consumerKey;
        _consumerSecret = consumerSecret;
    }

    public void post(String status, PostListener listener) {
        if (TextUtils.isEmpty(_consumerKey) || TextUtils.isEmpty(_consumerSecret)) {
            listener.onPostFailed("Missing consumer key or secret");
        } else if (TextUtils.isEmpty(status) || status.trim().isEmpty()) {
            listener.onPostFailed("Status is empty");
        } else if (status.length() > MAX_LENGTH) {
            listener.onPostFailed("Status is longer than " + MAX_LENGTH + " characters");
        } else {
            synchronized (POSTS) {
                POSTS.add(status);
            }
            listener.onPosted(status);
        }
    }

    /** The statuses posted in this process, oldest first. */
    public static List<String> getPosts() {
        synchronized (POSTS) {
            return Collections.unmodifiableList(new ArrayList<>(POSTS));
        }
    }
}
