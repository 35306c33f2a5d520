/*
 * Parses the live player feature on top of Feature. Size, streams, buttons and album-art colour
 * are read once in the constructor, while the remaining flags are read from the feature JSON
 * through getJson on each call. The static getStreamQuality reads the user's saved quality choice,
 * stored by enum name under PREF_STREAM_QUALITY.
 */
package com.quavaren.wallaby.feature;

import android.content.SharedPreferences;
import android.graphics.Color;

import com.quavaren.wallaby.data.Stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The live radio player feature. JSON adds to Feature's: "playerSize" (a PlayerSize name),
 * "autoplay", "streams" (see Stream), "albumArtBackgroundColor" ("#RRGGBB"), "embedAds",
 * "favorite", "share", "playButtonCentered" and "buttons" ([{"type": 1 select stream | 2 buy |
 * 3 mute | 4 info, "icon": 1-5}]).
 */
public class AudioPlayer extends Feature {

    public enum PlayerSize {
        COMPACT, SMALL_WITH_BUTTONS, SMALL_WITH_ALBUM_ART, MEDIUM_WITH_ALBUM_ART, LARGE_WITH_ALBUM_ART,
        MEDIUM_WITH_ALBUM_ART_ON_TOP, LARGE_WITH_ALBUM_ART_ON_TOP, MEDIUM_NO_ALBUM_ART, LARGE_NO_ALBUM_ART
    }

    /** The user's choice of stream bandwidth; AUTO takes the full rate on a fast unmetered network. */
    public enum StreamQuality {
        AUTO, HIGH, LOW
    }

    public static final String PREF_STREAM_QUALITY = "com.quavaren.wallaby.STREAM_QUALITY";

    /**
     * One configured button; its numbers are used as given, with type 0 when absent and icon 1
     * when absent.
     */
    public static class AudioPlayerButton {
        public int type;
        public int icon;
    }

    private final PlayerSize _playerSize;
    private final List<Stream> _streams = new ArrayList<>();
    private final List<AudioPlayerButton> _buttons = new ArrayList<>();
    private final int _albumArtBackgroundColor;

    AudioPlayer(JSONObject json) throws JSONException {
        super(json);
        PlayerSize size;
        try {
            // A missing "playerSize" gives "", and both that and an unknown name make valueOf
            // throw, so both fall back to COMPACT.
            size = PlayerSize.valueOf(json.optString("playerSize"));
        } catch (IllegalArgumentException e) {
            size = PlayerSize.COMPACT;
        }
        _playerSize = size;
        JSONArray streams = json.optJSONArray("streams");
        // A missing "streams" array leaves the list empty instead of failing.
        for (int i = 0; streams != null && i < streams.length(); i++) {
            // Each stream entry must be a JSON object; anything else throws JSONException and
            // fails the whole feature.
            _streams.add(new Stream(streams.getJSONObject(i)));
        }
        JSONArray buttons = json.optJSONArray("buttons");
        for (int i = 0; buttons != null && i < buttons.length(); i++) {
            AudioPlayerButton button = new AudioPlayerButton();
            button.type = buttons.getJSONObject(i).optInt("type");
            button.icon = buttons.getJSONObject(i).optInt("icon", 1);
            _buttons.add(button);
        }
        String color = json.optString("albumArtBackgroundColor", "");
        // An empty or absent colour gives dark gray. A malformed one makes Color.parseColor throw
        // IllegalArgumentException, which leaves this constructor.
        _albumArtBackgroundColor = color.isEmpty() ? Color.DKGRAY : Color.parseColor(color);
    }

    public static StreamQuality getStreamQuality(SharedPreferences preferences) {
        try {
            // The preference holds the enum name. An absent key gives AUTO's name, and a stored
            // name that matches no constant falls back to AUTO in the catch.
            return StreamQuality.valueOf(preferences.getString(PREF_STREAM_QUALITY, StreamQuality.AUTO.name()));
        } catch (IllegalArgumentException e) {
            return StreamQuality.AUTO;
        }
    }

    public PlayerSize getPlayerSize() {
        return _playerSize;
    }

    public boolean isAutoplay() {
        return getJson().optBoolean("autoplay", false);
    }

    public List<Stream> getStreams() {
        return _streams;
    }

    public int getAlbumArtBackgroundColor() {
        return _albumArtBackgroundColor;
    }

    public boolean embedAds() {
        return getJson().optBoolean("embedAds", false);
    }

    public boolean hasFavorite() {
        // "favorite", "share" and "playButtonCentered" default to true, unlike "autoplay" and
        // "embedAds".
        return getJson().optBoolean("favorite", true);
    }

    public boolean hasShare() {
        return getJson().optBoolean("share", true);
    }

    public List<AudioPlayerButton> getButtons() {
        return _buttons;
    }

    public boolean isPlayButtonCentered() {
        return getJson().optBoolean("playButtonCentered", true);
    }
}
