/*
 * Gates Localytics calls on an opt-out flag that starts true, so nothing is sent until initialize
 * is called with optOut false. Once enabled, onResume and onStop open and close a Localytics
 * session, and logEvent tags events. The AppConfig, given at construction or later through
 * setAppConfig, is consulted only to find out whether its Localytics API offers push.
 */
package com.quavaren.wallaby.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.localytics.android.Localytics;
import com.quavaren.wallaby.EventTrackerInterface;
import com.quavaren.wallaby.api.Api;
import com.quavaren.wallaby.data.AppConfig;

import java.util.TreeMap;
import java.util.Map;

/**
 * Sends analytics events to Localytics: an open session while the screen is resumed, and tagged
 * events whose attributes are the event's extras plus whether a live stream is playing.
 */
public class AnalyticsUtil {

    private final Context _context;
    private AppConfig _appConfig;
    /**
     * Starts opted out, so every call made before initialize is dropped.
     */
    private boolean _optedOut = true;

    public AnalyticsUtil(Context context, AppConfig appConfig) {
        // Keeps the application context, so an activity passed in is not held by this object.
        _context = context.getApplicationContext();
        _appConfig = appConfig;
    }

    public AnalyticsUtil(Context context) {
        this(context, null);
    }

    public boolean isAppConfigSet() {
        return _appConfig != null;
    }

    public void setAppConfig(AppConfig appConfig) {
        _appConfig = appConfig;
    }

    /** Events are sent from here on, unless optOut. */
    public void initialize(SharedPreferences sharedPreferences, boolean optOut) {
        _optedOut = optOut;
    }

    public void onResume(SharedPreferences sharedPreferences) {
        if (!_optedOut) {
            Localytics.openSession(_context);
        }
    }

    public void onStop() {
        if (!_optedOut) {
            Localytics.closeSession(_context);
        }
    }

    public void logEvent(EventTrackerInterface.EventType event, boolean isStreaming, String... extras) {
        if (_optedOut) {
            return;
        }
        Map<String, String> attributes = new TreeMap<>();
        attributes.put("Streaming", isStreaming ? "Yes" : "No");
        // Pairs extras with the event's attribute names by position and ignores the surplus on
        // either side; for example, two names and three extras send two attributes plus Streaming.
        for (int i = 0; i < extras.length && i < event.attributeNames.length; i++) {
            attributes.put(event.attributeNames[i], extras[i]);
        }
        Localytics.tagEvent(_context, event.eventName, attributes);
    }

    /** Whether the config has Localytics deliver push messages. */
    public boolean hasLocalyticsPush() {
        if (_appConfig == null) {
            return false;
        }
        Api api = _appConfig.getApiOfType(Api.ApiType.LOCALYTICS);
        // getApiOfType returns the base Api, so the LOCALYTICS entry is cast to the Localytics API
        // class before asking hasPush.
        return api != null && ((com.quavaren.wallaby.api.Localytics) api).hasPush();
    }

    public boolean isLocalyticsPushEnabled(SharedPreferences sharedPreferences) {
        // Push counts as enabled only when the config offers it and the stored preference, read by
        // the Localytics API class, allows it.
        return hasLocalyticsPush() && com.quavaren.wallaby.api.Localytics.isLocalyticsPushEnabled(sharedPreferences);
    }
}
