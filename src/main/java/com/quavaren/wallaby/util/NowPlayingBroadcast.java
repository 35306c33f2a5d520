/*
 * Packs what a feature is playing into one local broadcast: the feature, the fragment class name
 * and arguments that can show it again, the now-playing and stopped texts, and an image URL. Each
 * value goes under its own extra key. Receivers register with LocalBroadcastManager for
 * ACTION_NOW_PLAYING and read the extras through these public constants, so renaming a key changes
 * what every receiver must read.
 */
package com.quavaren.wallaby.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quavaren.wallaby.feature.Feature;

/**
 * Tells the app what a feature now plays, with the fragment (class name and arguments) that
 * shows it again.
 */
public class NowPlayingBroadcast {
    public static final String ACTION_NOW_PLAYING = "com.quavaren.wallaby.NOW_PLAYING";
    public static final String FEATURE = "com.quavaren.wallaby.NOW_PLAYING_FEATURE";
    public static final String FRAGMENT_CLASS = "com.quavaren.wallaby.NOW_PLAYING_FRAGMENT_CLASS";
    public static final String FRAGMENT_ARGS = "com.quavaren.wallaby.NOW_PLAYING_FRAGMENT_ARGS";
    public static final String NOW_PLAYING_TEXT = "com.quavaren.wallaby.NOW_PLAYING_TEXT";
    public static final String STOPPED_TEXT = "com.quavaren.wallaby.NOW_PLAYING_STOPPED_TEXT";
    public static final String IMAGE_URL = "com.quavaren.wallaby.NOW_PLAYING_IMAGE_URL";

    public static void sendNowPlayingBroadcast(Context context, Feature feature, String fragmentClassName, Bundle fragmentArgs,
                                               String nowPlayingText, String stoppedText, String imageUrl) {
        Intent intent = new Intent(ACTION_NOW_PLAYING);
        // This putExtra overload only compiles because Feature is Parcelable or Serializable.
        intent.putExtra(FEATURE, feature);
        intent.putExtra(FRAGMENT_CLASS, fragmentClassName);
        intent.putExtra(FRAGMENT_ARGS, fragmentArgs);
        intent.putExtra(NOW_PLAYING_TEXT, nowPlayingText);
        intent.putExtra(STOPPED_TEXT, stoppedText);
        intent.putExtra(IMAGE_URL, imageUrl);
        // The broadcast is delivered only to receivers registered with LocalBroadcastManager in
        // this app's process; other apps never see it.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
