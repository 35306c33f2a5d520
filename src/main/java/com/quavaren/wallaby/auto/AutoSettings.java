/*
 * Parses the "auto" object once into flags, menu names and an optional tree of podcast menu
 * entries. parseItems builds each level, and each PodcastMenuItem calls it again for its own
 * "items", so folders can nest to any depth. Whether a top-level "podcastMenu" array exists, not
 * whether it has entries, decides custom mode.
 */
package com.quavaren.wallaby.auto;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * What Android Auto shows, from the app config's "auto" object: "showStreams" and "showPodcasts"
 * (default true), "streamMenuName" and "podcastMenuName" (the folders that gather several streams
 * or podcasts) and "podcastMenu", a list of PodcastMenuItems. With a "podcastMenu" the podcasts
 * are laid out as it says (custom mode); without one every podcast not excluded from Auto is
 * listed.
 */
public class AutoSettings {

    /**
     * One entry of the custom podcast menu: {"featureId": id} is the podcast (AudioRssFeed) with
     * that feature id; {"name": text, "items": [...]} is a folder of podcast entries.
     */
    public static class PodcastMenuItem {
        private final int _featureId;
        private final String _name;
        private final List<PodcastMenuItem> _podcastMenuItems;

        PodcastMenuItem(JSONObject json) {
            // A featureId of 0, or none at all, marks the entry as a folder; isPodcast tests
            // exactly this.
            _featureId = json.optInt("featureId", 0);
            _name = json.optString("name", "");
            // This is null when the entry has no "items" array, which holds for a podcast and also
            // for a folder written without one.
            _podcastMenuItems = parseItems(json.optJSONArray("items"));
        }

        public boolean isPodcast() {
            return _featureId != 0;
        }

        public int getFeatureId() {
            return _featureId;
        }

        public CharSequence getName() {
            return _name;
        }

        /** The folder's entries; null for a podcast. */
        public List<PodcastMenuItem> getPodcastMenuItems() {
            return _podcastMenuItems;
        }
    }

    private final boolean _showStreams;
    private final boolean _showPodcasts;
    private final String _streamMenuName;
    private final String _podcastMenuName;
    private final List<PodcastMenuItem> _podcastMenuItems;

    public AutoSettings(JSONObject json) {
        _showStreams = json.optBoolean("showStreams", true);
        _showPodcasts = json.optBoolean("showPodcasts", true);
        _streamMenuName = json.optString("streamMenuName", "Live Streams");
        _podcastMenuName = json.optString("podcastMenuName", "Podcasts");
        // An empty "podcastMenu" array gives an empty list, not null, so custom mode is on with
        // nothing in it.
        _podcastMenuItems = parseItems(json.optJSONArray("podcastMenu"));
    }

    private static List<PodcastMenuItem> parseItems(JSONArray array) {
        if (array == null) {
            // Returning null rather than an empty list keeps "no array" apart from "empty array"
            // for isCustomPodcastMode.
            return null;
        }
        List<PodcastMenuItem> items = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            // Entries that are not JSON objects are skipped, so [5, {"featureId": 12}] yields one
            // item.
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                items.add(new PodcastMenuItem(item));
            }
        }
        return items;
    }

    public boolean showStreams() {
        return _showStreams;
    }

    public boolean showPodcasts() {
        return _showPodcasts;
    }

    public boolean isCustomPodcastMode() {
        return _podcastMenuItems != null;
    }

    /** The custom menu's top level; null when not in custom mode. */
    public List<PodcastMenuItem> getPodcastMenuItems() {
        return _podcastMenuItems;
    }

    public CharSequence getStreamMenuName() {
        return _streamMenuName;
    }

    public CharSequence getPodcastMenuName() {
        return _podcastMenuName;
    }
}
