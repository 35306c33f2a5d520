/*
 * Base for entries in a play history, each stamped with when it played. Subclasses serialize
 * themselves, toJsonWithType adds a type tag, and fromJson uses that tag to rebuild the right
 * subclass.
 */
package com.quavaren.media;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PlaylistItem implements Comparable<PlaylistItem> {

    public abstract Date getPlayedAt();

    abstract JSONObject toJson() throws JSONException;

    abstract int getPlaylistItemType();

    /**
     * Returns null on malformed JSON or an unknown type number.
     */
    static PlaylistItem fromJson(JSONObject json) {
        try {
            // 1 = song, 2 = DFP ad, 3 = Triton ad; items without a type are songs
            int type = json.has("playlist_item_type")
                    ? json.getInt("playlist_item_type")
                    : 1;
            if (type == 1) {
                return new Song(json);
            } else if (type == 2) {
                return new DfpAd(json);
            } else if (type == 3) {
                return new TritonAd(json);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    final JSONObject toJsonWithType() throws JSONException {
        JSONObject obj = toJson();
        obj.put("playlist_item_type", getPlaylistItemType());
        return obj;
    }

    /**
     * Negated so sorting puts the newest first: an item played at 10:05 sorts before one played at
     * 10:00.
     */
    @Override
    public int compareTo(PlaylistItem another) {
        return -(getPlayedAt().compareTo(another.getPlayedAt()));
    }

}
