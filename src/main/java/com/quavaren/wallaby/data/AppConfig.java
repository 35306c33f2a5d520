package com.quavaren.wallaby.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.quavaren.volley.AuthRequest;
import com.quavaren.volley.VolleyErrorWithCachedResponse;
import com.quavaren.wallaby.api.Api;
import com.quavaren.wallaby.api.Twitter;
import com.quavaren.wallaby.feature.Feature;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The app config the config server gives: {"settings": {...}, "apis": [...], "features": [...]}
 * (see Settings, Api, Feature). Features of a type this app does not know are left out. It is
 * parcelled as its JSON.
 */
public class AppConfig implements Parcelable {

    /**
     * JSON: "storeUrl", "celsius" (default weather unit), "title", "toolbarBackground" and
     * "toolbarForeground" ("#RRGGBB").
     */
    public static class Settings {
        public String storeUrl;
        public boolean celsius;
        public String title;
        public String toolbarBackground;
        public String toolbarForeground;

        Settings(JSONObject json) {
            storeUrl = json.optString("storeUrl", null);
            celsius = json.optBoolean("celsius", false);
            title = json.optString("title", null);
            toolbarBackground = json.optString("toolbarBackground", null);
            toolbarForeground = json.optString("toolbarForeground", null);
        }
    }

    private final String _json;
    private final Settings _settings;
    private final JSONArray _apisJson;
    private final List<Api> _apis;
    private final ArrayList<Feature> _features;

    public AppConfig(String json) throws JSONException {
        _json = json;
        JSONObject object = new JSONObject(json);
        JSONObject settings = object.optJSONObject("settings");
        _settings = new Settings(settings != null ? settings : new JSONObject());
        JSONArray apis = object.optJSONArray("apis");
        _apisJson = apis != null ? apis : new JSONArray();
        _apis = Api.fromJsonArray(_apisJson);
        JSONArray features = object.getJSONArray("features");
        _features = new ArrayList<>(features.length());
        for (int i = 0; i < features.length(); i++) {
            Feature feature = Feature.fromJson(features.getJSONObject(i));
            if (feature != null) {
                _features.add(feature);
            }
        }
        // siblings keep their position order wherever they are listed
        Collections.sort(_features);
    }

    public Settings getSettings() {
        return _settings;
    }

    /** The "apis" array as text, as Api.fromJsonString reads it. */
    public String getApisJson() {
        return _apisJson.toString();
    }

    public ArrayList<Feature> getFeaturesOfType(Feature.FeatureType type) {
        ArrayList<Feature> result = new ArrayList<>();
        for (Feature feature : _features) {
            if (feature.getType() == type) {
                result.add(feature);
            }
        }
        return result;
    }

    /** parentId 0 gives the top-level features. */
    public ArrayList<Feature> getFeaturesWithParent(int parentId) {
        ArrayList<Feature> result = new ArrayList<>();
        for (Feature feature : _features) {
            if (feature.getParentId() == parentId) {
                result.add(feature);
            }
        }
        return result;
    }

    /** The first API of that type; null when there is none. */
    public Api getApiOfType(Api.ApiType type) {
        for (Api api : _apis) {
            if (api.getType() == type) {
                return api;
            }
        }
        return null;
    }

    public Twitter getTwitterApi() {
        return (Twitter) getApiOfType(Api.ApiType.TWITTER);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_json);
    }

    public static final Creator<AppConfig> CREATOR = new Creator<AppConfig>() {
        @Override
        public AppConfig createFromParcel(Parcel source) {
            try {
                return new AppConfig(source.readString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AppConfig[] newArray(int size) {
            return new AppConfig[size];
        }
    };

    /**
     * Loads the config. Cached while the server's cache headers allow; when loading fails and a
     * stale copy is cached, the error is a VolleyErrorWithCachedResponse holding that copy.
     */
    public static class AppConfigRequest extends AuthRequest<AppConfig> {
        private final Response.Listener<AppConfig> _listener;

        public AppConfigRequest(String url, AuthInfo authInfo, Response.Listener<AppConfig> listener,
                                Response.ErrorListener errorListener) {
            super(Method.GET, url, authInfo, errorListener);
            _listener = listener;
        }

        /** The cached config while it is fresh; null otherwise. */
        public AppConfig loadFromCache(Cache cache) {
            Cache.Entry entry = cache.get(getCacheKey());
            return entry == null || entry.isExpired() ? null : parse(entry.data);
        }

        private static AppConfig parse(byte[] data) {
            try {
                return new AppConfig(new String(data, StandardCharsets.UTF_8));
            } catch (JSONException | IllegalArgumentException e) {
                return null;
            }
        }

        @Override
        protected Response<AppConfig> parseNetworkResponse(NetworkResponse response) {
            AppConfig config = parse(response.data);
            if (config == null) {
                return Response.error(new ParseError(response));
            }
            return Response.success(config, HttpHeaderParser.parseCacheHeaders(response));
        }

        @Override
        protected void deliverResponse(AppConfig response) {
            _listener.onResponse(response);
        }

        @Override
        public void deliverError(VolleyError error) {
            // Volley attaches the cache entry to a request it sends because the entry expired.
            Cache.Entry entry = getCacheEntry();
            AppConfig cached = entry == null ? null : parse(entry.data);
            super.deliverError(cached == null ? error : new VolleyErrorWithCachedResponse(error, cached));
        }
    }
}
