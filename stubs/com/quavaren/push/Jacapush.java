package com.quavaren.push;

import android.content.Context;

/**
 * Stand-in for the Jacapush push-messaging client, which no registry serves. It keeps the
 * client's settings and whether push is enabled; it registers with no push server.
 */
public class Jacapush {
    private static Jacapush _instance;
    private final Builder _builder;
    private boolean _enabled = true;

    private Jacapush(Builder builder) {
        _builder = builder;
    }

    public static void initialize(Builder builder) {
        _instance = new Jacapush(builder);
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
        private final Context _context;
        private final String _clientId;
        private String _packageName;

        public Builder(Context context, String packageName, String clientId) {
            _context = context;
            _packageName = packageName;
            _clientId = clientId;
        }

        public Builder packageName(String packageName) {
            _packageName = packageName;
            return this;
        }
    }
}
