package com.quavaren.push;

import android.content.Context;

/**
 * Stand-in for the Jacapush push-messaging client, which no registry serves. It keeps whether
 * push is enabled; it registers with no push server.
 */
public class Jacapush {
    private static Jacapush _instance;
    private boolean _enabled = true;

    public static void initialize(Builder builder) {
        _instance = new Jacapush();
    }

    public static Jacapush getInstance() {
        return _instance;
    }

    public void setEnabled(boolean enabled) {
        _enabled = enabled;
    }

    public boolean isEnabled() {
        return _enabled;
    }

    public static class Builder {
        public Builder(Context context, String packageName, String clientId) {
        }

        public Builder packageName(String packageName) {
            return this;
        }
    }
}
