/*
 * Holds an ad cue point as a JSON object, together with stream name, stream id and time heard, so
 * it can sit in the play history next to songs. The Bundle constructor copies the cue point's
 * simple values when the ad arrives, and the JSON constructor reads back exactly what toJson
 * writes.
 */
package com.quavaren.media;

import android.os.Bundle;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An ad cue point of a Triton stream, kept in the play history with its cue-point values.
 */
public class TritonAd extends PlaylistItem {

    private final JSONObject _cuePoint;
    private final String _streamName;
    private final int _streamId;
    private final Date _playedAt;

    public TritonAd(Bundle cuePoint, String streamName, int streamId) {
        _cuePoint = new JSONObject();
        for (String key : cuePoint.keySet()) {
            Object value = cuePoint.get(key);
            // Only strings, numbers and booleans are copied. For example, a cue point holding a
            // number and a nested Bundle keeps only the number.
            if (value instanceof String || value instanceof Number || value instanceof Boolean) {
                try {
                    _cuePoint.put(key, value);
                } catch (JSONException e) {
                    // Numbers that JSON cannot hold (NaN) are left out.
                }
            }
        }
        _streamName = streamName;
        _streamId = streamId;
        // The time heard is the moment the ad object is created.
        _playedAt = new Date();
    }

    TritonAd(JSONObject json) throws JSONException {
        // cue_point and played_at are required. The stream name and stream id are optional, with
        // id defaulting to 0.
        _cuePoint = json.getJSONObject("cue_point");
        _streamName = json.optString("stream_name", null);
        _streamId = json.optInt("stream_id", 0);
        _playedAt = new Date(json.getLong("played_at"));
    }

    @Override
    JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("cue_point", _cuePoint)
                .put("stream_name", _streamName)
                .put("stream_id", _streamId)
                .put("played_at", _playedAt.getTime());
    }

    @Override
    int getPlaylistItemType() {
        // Song returns 1, so the two kinds report different numbers.
        return 3;
    }

    @Override
    public Date getPlayedAt() {
        return _playedAt;
    }

}
