/*
 * Turns the config's "apis" JSON array into typed Api objects. fromJsonArray walks the array, and
 * fromJson picks a subclass by the "type" string. Entries of an unknown type are dropped rather
 * than failing the array. fromJsonString wraps this for the stored preference text and turns any
 * JSONException into an empty list, so callers reading the preference never see an exception.
 */
package com.quavaren.wallaby.api;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * An outside service the app config names, with its keys. JSON: {"type": an ApiType name, ...}.
 * The config's "apis" array is also kept as text in the "apis" preference.
 */
public class Api {

    public enum ApiType {
        JACAPUSH, TWITTER, LOCALYTICS
    }

    private final ApiType _type;

    protected Api(ApiType type) {
        _type = type;
    }

    public ApiType getType() {
        return _type;
    }

    /** An entry of an unknown type gives null. */
    static Api fromJson(JSONObject json) throws JSONException {
        // getString throws when "type" is absent, so a missing type fails the whole array while an
        // unknown type only skips the entry.
        switch (json.getString("type")) {
            case "TWITTER":
                // The Twitter constructor throws when its required keys are missing, which also
                // fails the whole array.
                return new Twitter(json);
            case "LOCALYTICS":
                return new Localytics(json);
            case "JACAPUSH":
                return new Jacapush();
            default:
                return null;
        }
    }

    /** Throws JSONException when the text is no array of API objects. */
    public static List<Api> fromJsonArray(JSONArray array) throws JSONException {
        List<Api> apis = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            Api api = fromJson(array.getJSONObject(i));
            if (api != null) {
                apis.add(api);
            }
        }
        return apis;
    }

    /** Empty when the text can't be read. */
    public static Iterable<Api> fromJsonString(String json) {
        try {
            return fromJsonArray(new JSONArray(json));
        } catch (JSONException e) {
            Log.w("Api", "Unreadable APIs: " + e.getMessage());
            return new ArrayList<>(0);
        }
    }
}
