package com.nielsen.app.sdk;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

/**
 * Stand-in for Nielsen's App SDK (not served by any registry): it measures nothing and sends
 * nothing, and logs each call it is given, in order, as "call argument".
 */
public class AppSdk {

    private static final String TAG = "AppSdk";

    /**
     * The listener is never called back here, while Nielsen's SDK reports its startup events to
     * it.
     */
    public AppSdk(Context context, JSONObject appInfo, Object listener) {
        record("init " + appInfo);
    }

    public void play(JSONObject channelInfo) {
        record("play " + channelInfo);
    }

    public void loadMetadata(JSONObject metadata) {
        record("loadMetadata " + metadata);
    }

    public void setPlayheadPosition(long seconds) {
        record("setPlayheadPosition " + seconds);
    }

    public void stop() {
        record("stop");
    }

    public void close() {
        record("close");
    }

    private static void record(String call) {
        Log.i(TAG, call);
    }
}
