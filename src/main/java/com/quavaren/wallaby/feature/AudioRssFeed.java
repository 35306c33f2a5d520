/*
 * Reads a podcast's extra settings straight from the feature JSON on each call, on top of what
 * RssFeed parses once in its constructor. Favourite, share and download are on unless the JSON
 * sets them false, while imageScaleFill and excludeFromAuto stay off unless set true.
 * RssFeedRequest.parse checks for this class and keeps only the items that have a media link.
 */
package com.quavaren.wallaby.feature;

import com.quavaren.wallaby.data.InstreamaticSettings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A podcast: an RSS feed (RssFeed's "url", "limit", "defaultImage") of audio episodes. JSON adds
 * "image", "favorite", "share", "download", "imageScaleFill", "excludeFromAuto" (booleans),
 * "instreamatic" (InstreamaticSettings, optional); each XmlTagSettings ("titleTag", "subtitleTag",
 * "authorTag", "dateTag", "imageTag") is optional and never null here.
 */
public class AudioRssFeed extends RssFeed {
    public AudioRssFeed(JSONObject json) throws JSONException {
        super(json);
    }

    /** Every field has its settings: a podcast's player reads them all. */
    @Override
    XmlTagSettings tag(JSONObject json, String key) {
        // Runs from RssFeed's constructor, before this class's own initialisation; a missing key
        // is read as an empty object, so fromJson always gets a non-null input.
        JSONObject settings = json.optJSONObject(key);
        return XmlTagSettings.fromJson(settings != null ? settings : new JSONObject());
    }

    public String getImage() {
        return getJson().optString("image", null);
    }

    public boolean hasFavorite() {
        return getJson().optBoolean("favorite", true);
    }

    public boolean hasShare() {
        return getJson().optBoolean("share", true);
    }

    public boolean hasDownload() {
        return getJson().optBoolean("download", true);
    }

    public boolean isImageScaleFill() {
        return getJson().optBoolean("imageScaleFill", false);
    }

    public boolean excludeFromAuto() {
        return getJson().optBoolean("excludeFromAuto", false);
    }

    /** null when the feed plays no voice ad before its episodes */
    public InstreamaticSettings getInstreamaticSettings() {
        JSONObject settings = getJson().optJSONObject("instreamatic");
        return settings == null ? null : new InstreamaticSettings(settings);
    }
}
