/*
 * Returns a random UUID for this install, creating it and storing it in the "installation"
 * preferences on the first call; later calls return the stored value. The method is synchronized
 * so that two threads calling it for the first time do not create two different ids.
 */
package com.quavaren.wallaby.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * An id for this installation of the app: made once, kept until the app's data is cleared.
 */
public class Installation {

    private static final String KEY = "com.quavaren.wallaby.INSTALLATION_ID";

    public static synchronized String getIdentifier(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("installation", Context.MODE_PRIVATE);
        String id = preferences.getString(KEY, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString(KEY, id).apply();
        }
        return id;
    }
}
