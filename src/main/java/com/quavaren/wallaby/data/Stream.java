/*
 * Wraps one stream's JSON object. The preroll and Triton values are parsed once in the
 * constructor, while every other getter reads the kept JSON on each call with its own default.
 * isTritonStream tells whether the stream has a "triton" object, and TritonValues carries the
 * station ids and the two ad size flags read from it.
 */
package com.quavaren.wallaby.data;

import org.json.JSONObject;

/**
 * One live stream of an AudioPlayer feature, read from the app config. A "triton" object makes it
 * a Triton stream played from its station values instead of its URLs.
 */
public class Stream {

    /** The Triton station a Triton stream plays, and the sizes of the ads its cue points fill. */
    public static class TritonValues {
        public String broadcasterId;
        public String appId;
        public String stationId;
        public String callSign;
        public String cmodDomain;
        public String tapId;
        /**
         * Set from the "bannerAds" and "rectangleAds" keys; both stay false unless the JSON says
         * true.
         */
        private final boolean _bannerSize;
        private final boolean _rectangleSize;

        TritonValues(JSONObject json) {
            // Absent station keys leave the fields null.
            broadcasterId = json.optString("broadcasterId", null);
            appId = json.optString("appId", null);
            stationId = json.optString("stationId", null);
            callSign = json.optString("callSign", null);
            cmodDomain = json.optString("cmodDomain", null);
            tapId = json.optString("tapId", null);
            _bannerSize = json.optBoolean("bannerAds", false);
            _rectangleSize = json.optBoolean("rectangleAds", false);
        }

        public boolean isBannerSize() {
            return _bannerSize;
        }

        public boolean isRectangleSize() {
            return _rectangleSize;
        }
    }

    /**
     * Kept as given and read lazily, so a change made elsewhere to this JSONObject shows up in
     * later getter results.
     */
    private final JSONObject _json;
    private final Preroll _preroll;
    private final TritonValues _tritonValues;

    public Stream(JSONObject json) {
        _json = json;
        JSONObject preroll = json.optJSONObject("preroll");
        // A "preroll" that is not an object counts as absent, so getPreroll returns null.
        _preroll = preroll == null ? null : new Preroll(preroll);
        JSONObject triton = json.optJSONObject("triton");
        // The same holds for "triton": only an object makes this a Triton stream.
        _tritonValues = triton == null ? null : new TritonValues(triton);
    }

    private String string(String key) {
        // Absent keys give null rather than an empty string.
        return _json.optString(key, null);
    }

    public int getId() {
        // optInt without a default gives 0 when "id" is absent or not a number.
        return _json.optInt("id");
    }

    public String getName() {
        return string("name");
    }

    public String getImageLink() {
        return string("image");
    }

    public String getUrl() {
        return string("url");
    }

    public String getUrlLowBandwidth() {
        return string("urlLowBandwidth");
    }

    public String getAacUrl() {
        return string("aacUrl");
    }

    public String getAacUrlLowBandwidth() {
        return string("aacUrlLowBandwidth");
    }

    /** "*NOMETADATA*" turns metadata capture off. */
    public String getMetadataDelimiter() {
        // When absent, the delimiter is "-".
        return _json.optString("metadataDelimiter", "-");
    }

    public boolean isArtistFirst() {
        // Defaults to true, unlike the other flags here, which default to false.
        return _json.optBoolean("artistFirst", true);
    }

    public String getTuneGenieLink() {
        return string("tuneGenieLink");
    }

    public String getAlternateShareLink() {
        return string("shareLink");
    }

    public boolean isHasAlbumArt() {
        return _json.optBoolean("hasAlbumArt", false);
    }

    public String getPlayingDisplayText() {
        return string("playingText");
    }

    public String getStoppedDisplayText() {
        return string("stoppedText");
    }

    public boolean isImageScaleFill() {
        return _json.optBoolean("imageScaleFill", false);
    }

    public boolean excludeFromAuto() {
        return _json.optBoolean("excludeFromAuto", false);
    }

    public Preroll getPreroll() {
        return _preroll;
    }

    public boolean isTritonStream() {
        return _tritonValues != null;
    }

    public TritonValues getTritonValues() {
        return _tritonValues;
    }
}
