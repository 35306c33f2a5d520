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
    private final XmlTagSettings _titleTag;
    private final XmlTagSettings _subtitleTag;
    private final XmlTagSettings _authorTag;
    private final XmlTagSettings _dateTag;
    private final XmlTagSettings _imageTag;

    public AudioRssFeed(JSONObject json) throws JSONException {
        super(json);
        _titleTag = tag(json, "titleTag");
        _subtitleTag = tag(json, "subtitleTag");
        _authorTag = tag(json, "authorTag");
        _dateTag = tag(json, "dateTag");
        _imageTag = tag(json, "imageTag");
    }

    private static XmlTagSettings tag(JSONObject json, String key) {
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

    @Override
    public XmlTagSettings getTitleTag() {
        return _titleTag;
    }

    @Override
    public XmlTagSettings getSubtitleTag() {
        return _subtitleTag;
    }

    @Override
    public XmlTagSettings getAuthorTag() {
        return _authorTag;
    }

    @Override
    public XmlTagSettings getDateTag() {
        return _dateTag;
    }

    @Override
    public XmlTagSettings getImageTag() {
        return _imageTag;
    }
}
