package com.quavaren.wallaby.feature;

import com.android.volley.Request;
import com.android.volley.Response;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.data.InstreamaticSettings;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * A podcast: an RSS feed of audio episodes. JSON (besides Feature's): "url" (the feed), "limit"
 * (most episodes; 0 = all; the sign is dropped), "image", "defaultImage" (for episodes without
 * one), "favorite", "share", "download", "imageScaleFill", "excludeFromAuto" (booleans),
 * "instreamatic" (InstreamaticSettings, optional) and the XmlTagSettings "titleTag",
 * "subtitleTag", "authorTag", "dateTag", "imageTag" (each optional).
 */
public class AudioRssFeed extends Feature implements RssFeedRequest.TagSource {
    private final String _url;
    private final XmlTagSettings _titleTag;
    private final XmlTagSettings _subtitleTag;
    private final XmlTagSettings _authorTag;
    private final XmlTagSettings _dateTag;
    private final XmlTagSettings _imageTag;

    public AudioRssFeed(JSONObject json) throws JSONException {
        super(json);
        _url = json.getString("url");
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

    /** Loads the feed, at most limit episodes (0 or less = all); the list delivered is the listener's. */
    public Request<?> getFeedRequest(int limit, Response.Listener<List<FeedItem>> listener, Response.ErrorListener errorListener) {
        return new RssFeedRequest(_url, this, limit, listener, errorListener);
    }

    /** The episodes of the feed's last load; null when none, or, with freshOnly, when it is old. */
    public List<FeedItem> getCachedList(boolean freshOnly) {
        return RssFeedRequest.getCachedList(_url, freshOnly);
    }

    public int getLimit() {
        return getJson().optInt("limit", 0);
    }

    public String getImage() {
        return getJson().optString("image", null);
    }

    public String getDefaultImage() {
        return getJson().optString("defaultImage", null);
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
