package com.nielsen.app.sdk;

import android.content.Context;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Nielsen's App SDK (not served by any registry): it measures nothing and sends
 * nothing, and records each call it is given, in order, as "call argument".
 */
public class AppSdk {

    private final List<String> _calls = new ArrayList<>();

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

    public synchronized List<String> getCalls() {
        return new ArrayList<>(_calls);
    }

    private synchronized void record(String call) {
        _calls.add(call);
    }
}
