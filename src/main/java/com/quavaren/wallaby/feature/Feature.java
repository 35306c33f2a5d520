/*
 * Turns one config entry into a typed feature object, then into the fragment that shows it.
 * fromJson picks the subclass from "type" (and "audio" for RSS feeds), and fragmentForContainer
 * picks the fragment, asking the host's FeatureSupportInterface for children, the registration
 * client and the weather unit. The constructor reads the common keys once into final fields, while
 * subclasses keep reading their own keys from the stored JSON. Parcelling writes only that JSON,
 * and CREATOR sends it back through fromJson, so the same subclass comes back.
 */
package com.quavaren.wallaby.feature;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quavaren.wallaby.AudioPlayerFragment;
import com.quavaren.wallaby.AudioRssFeedFragment;
import com.quavaren.wallaby.RecordAudioFragment;
import com.quavaren.wallaby.RssFeedContainerFragment;
import com.quavaren.wallaby.ScrollingContainerFragment;
import com.quavaren.wallaby.WeatherFragment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One feature of the app config: a screen or a part of one. Its JSON holds "id", "type" (a
 * FeatureType name), "name", "parent" (id of the containing feature, 0 at the top level),
 * "position" (order among its siblings), "displayType" (a DisplayType name, its place in a
 * scrolling container), "userLevel" (empty = anyone), "colors" (see FeatureColors) and what the
 * type adds. A feature is parcelled as its JSON, so a subclass keeps all it needs in its JSON and
 * is rebuilt by fromJson.
 */
public class Feature implements Parcelable, Comparable<Feature> {

    public enum FeatureType {
        SCROLLING_CONTAINER, AUDIO_PLAYER, RSS_FEED, RECORD_AUDIO, REGISTRATION, WEATHER
    }

    public enum DisplayType {
        TOP_BANNER, BOTTOM_BANNER, TOP_CONTENT, BOTTOM_CONTENT, INLINE_BY_DATE, INLINE_BY_POSITION
    }

    public enum DetailDisplayType {
        FULLSCREEN, NORMAL
    }

    /**
     * Kept whole, because it is both the parcel payload and the source that subclasses read their
     * extra keys from.
     */
    private final JSONObject _json;
    private final int _id;
    private final int _parentId;
    private final int _position;
    private final FeatureType _type;
    private final String _name;
    private final DisplayType _displayType;
    private final String _userLevel;
    private final FeatureColors _colors;

    /**
     * A missing "id" or "type" throws JSONException, and a "displayType" that is not a DisplayType
     * name throws IllegalArgumentException, which fromJson does not catch. Absent optional keys
     * give parent 0, position 0, TOP_CONTENT, an empty name and an empty user level.
     */
    protected Feature(JSONObject json) throws JSONException {
        _json = json;
        _id = json.getInt("id");
        _parentId = json.optInt("parent", 0);
        _position = json.optInt("position", 0);
        _type = FeatureType.valueOf(json.getString("type"));
        _name = json.optString("name", "");
        _displayType = DisplayType.valueOf(json.optString("displayType", DisplayType.TOP_CONTENT.name()));
        _userLevel = json.optString("userLevel", "");
        // A missing "colors" object gives null here, which FeatureColors replaces with an empty
        // object, so every feature has colours.
        _colors = new FeatureColors(json.optJSONObject("colors"));
    }

    /**
     * The one place that turns a feature's JSON into its class, by its type. A type this app does
     * not know gives null.
     */
    public static Feature fromJson(JSONObject json) throws JSONException {
        FeatureType type;
        try {
            // Only an unknown type name turns into null; a missing "type" key still throws
            // JSONException to the caller.
            type = FeatureType.valueOf(json.getString("type"));
        } catch (IllegalArgumentException e) {
            return null;
        }
        switch (type) {
            case SCROLLING_CONTAINER:
                return new ScrollingContainer(json);
            case RSS_FEED:
                // a podcast is an RSS feed whose items are episodes
                return json.optBoolean("audio") ? new AudioRssFeed(json) : new RssFeed(json);
            case REGISTRATION:
                return new Registration(json);
            case AUDIO_PLAYER:
                return new AudioPlayer(json);
            case RECORD_AUDIO:
                return new RecordAudio(json);
            // WEATHER lands here: it needs no extra keys, and fragmentForContainer chooses its
            // fragment from the type, not the class.
            default:
                return new Feature(json);
        }
    }

    /**
     * The one place that turns a feature into its fragment. inScrollingContainer: the fragment is
     * laid out among others in a ScrollingContainerFragment; a list feature then gives a fragment
     * without a view that implements ListFeatureInterface.
     */
    public Fragment fragmentForContainer(FragmentActivity activity, FeatureSupportInterface support,
                                         boolean inScrollingContainer) {
        // The casts below rely on fromJson having built the matching subclass for each type.
        switch (_type) {
            case SCROLLING_CONTAINER:
                // A container gets its children from the host by this feature's id, the same id
                // they name as "parent".
                return ScrollingContainerFragment.newInstance((ScrollingContainer) this,
                        support.getFeaturesWithParent(_id));
            case RSS_FEED:
                // RSS_FEED covers both classes, so the subclass decides; a podcast gets its own
                // fragment and ignores inScrollingContainer.
                if (this instanceof AudioRssFeed) {
                    return AudioRssFeedFragment.newInstance((AudioRssFeed) this);
                }
                return RssFeedContainerFragment.newInstance((RssFeed) this, inScrollingContainer);
            case REGISTRATION:
                // With no registration client the feature still shows, as its name in a
                // FeatureUnavailableFragment.
                if (support.getRegistrationClient() != null) {
                    return support.getRegistrationClient().getLoyaltyFragment();
                }
                return FeatureUnavailableFragment.newInstance(this);
            case AUDIO_PLAYER:
                return AudioPlayerFragment.newInstance((AudioPlayer) this);
            case RECORD_AUDIO:
                return RecordAudioFragment.newInstance((RecordAudio) this);
            case WEATHER:
                // The weather screen takes only a text colour (the foreground, or black) and the
                // host's unit choice.
                return WeatherFragment.newInstance(FeatureColors.getColorOrDefault(_colors.getForeground(), Color.BLACK),
                        support.isDefaultWeatherUnitCelcius());
            default:
                return FeatureUnavailableFragment.newInstance(this);
        }
    }

    public int getId() {
        return _id;
    }

    public int getParentId() {
        return _parentId;
    }

    public int getPosition() {
        return _position;
    }

    public FeatureType getType() {
        return _type;
    }

    public String getName() {
        return _name;
    }

    public DisplayType getDisplayType() {
        return _displayType;
    }

    public String getUserLevel() {
        return _userLevel;
    }

    public FeatureColors getColors() {
        return _colors;
    }

    /** The JSON this feature was read from, for what a subclass reads later. */
    protected JSONObject getJson() {
        return _json;
    }

    /** Siblings go by position, then by id. */
    @Override
    public int compareTo(@NonNull Feature o) {
        // Example: position 2 id 9 sorts before position 3 id 1; two features at position 2 with
        // ids 7 and 3 put id 3 first. Integer.compare avoids the overflow a subtraction could hit.
        return _position != o._position ? Integer.compare(_position, o._position) : Integer.compare(_id, o._id);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the JSON text is written and the fields are rebuilt from it, so nothing else a
        // feature holds survives a parcel.
        dest.writeString(_json.toString());
    }

    public static final Creator<Feature> CREATOR = new Creator<Feature>() {
        @Override
        public Feature createFromParcel(Parcel source) {
            try {
                // Going through fromJson brings back the subclass, for example an AudioRssFeed
                // rather than a plain Feature.
                return fromJson(new JSONObject(source.readString()));
            } catch (JSONException e) {
                // Creator cannot throw checked exceptions, so a JSON failure surfaces unchecked.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Feature[] newArray(int size) {
            return new Feature[size];
        }
    };
}
