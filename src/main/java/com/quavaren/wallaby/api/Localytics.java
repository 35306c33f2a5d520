/*
 * Keeps the config's "push" flag, read once at construction. The two static methods read and write
 * the user's own push choice in SharedPreferences and need no Localytics instance.
 */
package com.quavaren.wallaby.api;

import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * Localytics analytics. JSON: "push" true when Localytics also delivers push messages. Whether the
 * user wants those is kept in the "settings" preferences.
 */
public class Localytics extends Api {
    private static final String PUSH_ENABLED = "com.quavaren.wallaby.LOCALYTICS_PUSH_ENABLED";

    private final boolean _push;

    Localytics(JSONObject json) {
        super(ApiType.LOCALYTICS);
        // When "push" is absent, the flag is false.
        _push = json.optBoolean("push", false);
    }

    public boolean hasPush() {
        return _push;
    }

    public static void setLocalyticsPushEnabled(SharedPreferences sharedPreferences, boolean enabled) {
        // apply() writes to disk in the background, but getBoolean sees the new value at once.
        sharedPreferences.edit().putBoolean(PUSH_ENABLED, enabled).apply();
    }

    /** On until the user turns it off. */
    public static boolean isLocalyticsPushEnabled(SharedPreferences sharedPreferences) {
        return sharedPreferences.getBoolean(PUSH_ENABLED, true);
    }
}
