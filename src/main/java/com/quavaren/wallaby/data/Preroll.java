/*
 * Reads a stream's "preroll" object once into a link, two playback conditions and optional
 * Instreamatic settings; isInstreamatic only tests whether that object was present.
 */
package com.quavaren.wallaby.data;

import org.json.JSONObject;

/**
 * What plays before a stream. link answers PrerollManager with the kind of preroll to play; an
 * "instreamatic" object makes it an Instreamatic voice ad instead.
 */
public class Preroll {
    private final String _link;
    private final boolean _wifiOnly;
    private final boolean _audioOnly;
    private final InstreamaticSettings _instreamaticSettings;

    public Preroll(JSONObject json) {
        // Null when "link" is absent, not an empty string.
        _link = json.optString("link", null);
        // "wifiOnly" and "audioOnly" default to false when absent.
        _wifiOnly = json.optBoolean("wifiOnly", false);
        _audioOnly = json.optBoolean("audioOnly", false);
        JSONObject instreamatic = json.optJSONObject("instreamatic");
        // An "instreamatic" value that is not an object counts as absent, so the preroll is not
        // Instreamatic.
        _instreamaticSettings = instreamatic == null ? null : new InstreamaticSettings(instreamatic);
    }

    public String getLink() {
        return _link;
    }

    public boolean isWifiOnly() {
        return _wifiOnly;
    }

    public boolean isAudioOnly() {
        return _audioOnly;
    }

    public boolean isInstreamatic() {
        return _instreamaticSettings != null;
    }

    public InstreamaticSettings getInstreamaticSettings() {
        return _instreamaticSettings;
    }
}
