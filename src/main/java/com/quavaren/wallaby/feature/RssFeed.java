/*
 * Holds an article feed's settings and hands out requests for it. The constructor reads the URL,
 * limit and five field settings once, and RssFeedRequest reads those settings back through
 * TagSource while parsing. Loaded items are cached by URL in RssFeedRequest, so getCachedList sees
 * whatever the last request for the same URL brought. The display settings are reread from the
 * JSON on each call.
 */
package com.quavaren.wallaby.feature;

import com.android.volley.Request;
import com.android.volley.Response;
import com.quavaren.wallaby.data.FeedItem;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * A feed of articles. Its JSON adds to Feature's: "url" (the RSS feed), "limit" (most items, 0 =
 * all), the field settings "titleTag", "subtitleTag", "authorTag", "dateTag", "imageTag" (see
 * XmlTagSettings), "nextName" (the next-article label), "mediaType" (0 none, 1 and 2 video, 3
 * audio), "mediaDisplayType" (1 a button, 2 above the item, 3 at its end, 4 before the content),
 * "mediaWatchName" (the watch-video label) and "defaultImage".
 */
public class RssFeed extends Feature implements RssFeedRequest.TagSource {
    private final String _url;
    private final int _limit;
    private final XmlTagSettings _titleTag;
    private final XmlTagSettings _subtitleTag;
    private final XmlTagSettings _authorTag;
    private final XmlTagSettings _dateTag;
    private final XmlTagSettings _imageTag;

    public RssFeed(JSONObject json) throws JSONException {
        super(json);
        _url = json.optString("url", "");
        _limit = json.optInt("limit", 0);
        // tag is called from this constructor, so an override runs before the subclass's own
        // fields are set and must not depend on them.
        _titleTag = tag(json, "titleTag");
        _subtitleTag = tag(json, "subtitleTag");
        _authorTag = tag(json, "authorTag");
        _dateTag = tag(json, "dateTag");
        _imageTag = tag(json, "imageTag");
    }

    /** The title shows in any case; a field the config doesn't name shows nowhere. */
    XmlTagSettings tag(JSONObject json, String key) {
        XmlTagSettings settings = XmlTagSettings.fromJson(json.optJSONObject(key));
        // When fromJson gives null, only "titleTag" is replaced by a built settings object. Any
        // other key stays null, and the parser then reads that field from its usual tags.
        return settings != null || !"titleTag".equals(key) ? settings : new XmlTagSettings(null, false, true, true);
    }

    /** The items of the last load; null when it never loaded (or, with freshOnly, is stale). */
    public List<FeedItem> getCachedList(boolean freshOnly) {
        return RssFeedRequest.getCachedList(_url, freshOnly);
    }

    public Request<?> getFeedRequest(int limit, Response.Listener<List<FeedItem>> listener, Response.ErrorListener errorListener) {
        // The limit passed here, not getLimit, decides how many items the request keeps.
        return new RssFeedRequest(_url, this, limit, listener, errorListener);
    }

    public int getLimit() {
        return _limit;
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

    public String getNextName() {
        // Gives null, not an empty string, when absent.
        return getJson().optString("nextName", null);
    }

    public int getMediaType() {
        return getJson().optInt("mediaType", 0);
    }

    public int getMediaDisplayType() {
        // Defaults to 3, at the item's end.
        return getJson().optInt("mediaDisplayType", 3);
    }

    public String getMediaWatchName() {
        return getJson().optString("mediaWatchName", null);
    }

    public String getDefaultImage() {
        return getJson().optString("defaultImage", null);
    }
}
