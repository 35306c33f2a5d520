/*
 * Keeps one in-memory list of favourite feed items per feature id and mirrors it to a private
 * preferences file as a JSON array stored under that id. getInstance hands out one shared manager
 * per id, and its constructor reads the stored array once. addFavorite and removeFavorite edit the
 * list, then save rewrites the whole array and sends a local broadcast so receivers can call
 * getFavorites again. Items are matched by keyOf rather than by equality, so two separate FeedItem
 * objects with the same media link count as one favourite. All list access is synchronized on the
 * manager.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quavaren.wallaby.data.FeedItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The favourite feed items of one feature, newest favourite first, kept in the preferences.
 * Every change is broadcast locally with getIntentActionForId(featureId).
 */
public class FavoriteManager {
    private static final String TAG = FavoriteManager.class.getSimpleName();
    /**
     * One manager per feature id for the whole process, filled lazily by getInstance and never
     * emptied.
     */
    private static final SparseArray<FavoriteManager> INSTANCES = new SparseArray<>();

    private final Context _context;
    private final int _featureId;
    private final SharedPreferences _preferences;
    private final List<FeedItem> _favorites = new ArrayList<>();

    /**
     * Synchronized on the class, so two threads asking for the same id at once still get one
     * manager; only the application context is kept, so the cached manager holds no activity.
     */
    public static synchronized FavoriteManager getInstance(Context context, int featureId) {
        FavoriteManager manager = INSTANCES.get(featureId);
        if (manager == null) {
            manager = new FavoriteManager(context.getApplicationContext(), featureId);
            INSTANCES.put(featureId, manager);
        }
        return manager;
    }

    public static String getIntentActionForId(int featureId) {
        return "com.quavaren.wallaby.FAVORITES_CHANGED_" + featureId;
    }

    private FavoriteManager(Context context, int featureId) {
        _context = context;
        _featureId = featureId;
        _preferences = context.getSharedPreferences("com.quavaren.wallaby.FAVORITES", Context.MODE_PRIVATE);
        try {
            // A missing key reads as "[]", so a feature with no saved favourites starts with an
            // empty list.
            JSONArray array = new JSONArray(_preferences.getString(String.valueOf(featureId), "[]"));
            for (int i = 0; i < array.length(); i++) {
                _favorites.add(fromJson(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            Log.w(TAG, "Unreadable favorites of feature " + featureId, e);
        }
    }

    /** A copy, newest favourite first. */
    public synchronized List<FeedItem> getFavorites() {
        return new ArrayList<>(_favorites);
    }

    public synchronized boolean isFavorite(FeedItem item) {
        return indexOf(item) >= 0;
    }

    public synchronized void addFavorite(FeedItem item) {
        if (indexOf(item) < 0) {
            // Index 0 keeps the newest favourite first; adding an item whose key is already
            // present changes nothing and sends no broadcast.
            _favorites.add(0, item);
            save();
        }
    }

    public synchronized void removeFavorite(FeedItem item) {
        int index = indexOf(item);
        if (index >= 0) {
            _favorites.remove(index);
            save();
        }
    }

    /**
     * Linear search by key; returns the position of the first match, or -1.
     */
    private int indexOf(FeedItem item) {
        String key = keyOf(item);
        for (int i = 0; i < _favorites.size(); i++) {
            if (key.equals(keyOf(_favorites.get(i)))) {
                return i;
            }
        }
        return -1;
    }

    private void save() {
        JSONArray array = new JSONArray();
        try {
            for (FeedItem item : _favorites) {
                array.put(toJson(item));
            }
        } catch (JSONException e) {
            Log.w(TAG, "Could not save favorites", e);
            return;
        }
        // apply writes in the background; the broadcast follows at once, so receivers get the new
        // list from this manager's memory, not from disk.
        _preferences.edit().putString(String.valueOf(_featureId), array.toString()).apply();
        LocalBroadcastManager.getInstance(_context).sendBroadcast(new Intent(getIntentActionForId(_featureId)));
    }

    /** What tells one item from another: its media link, else its link, else its title. */
    static String keyOf(FeedItem item) {
        // Example: an item with a media link is keyed by that link even if its other link differs.
        // With no media link and an empty or null link, the title is used, and String.valueOf
        // turns a null title into "null", so such title-less items share one key.
        if (item.hasMediaLink()) {
            return item.getMediaLink();
        }
        return TextUtils.isEmpty(item.getLink()) ? String.valueOf(item.getTitle()) : item.getLink();
    }

    static JSONObject toJson(FeedItem item) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("title", item.getTitle());
        json.put("subtitle", item.getSubtitle());
        json.put("author", item.getAuthor());
        // A missing date is left out of the object, which lets fromJson tell it apart with
        // has("date").
        if (item.getDate() != null) {
            json.put("date", item.getDate().getTime());
        }
        json.put("image", item.getImageLink());
        json.put("media", item.getMediaLink());
        json.put("content", item.getContent());
        json.put("link", item.getLink());
        return json;
    }

    static FeedItem fromJson(JSONObject json) {
        // optString with a null fallback keeps absent fields null rather than empty; the date
        // comes back from its stored milliseconds since the epoch.
        return new FeedItem(json.optString("title", null), json.optString("subtitle", null), json.optString("author", null),
                json.has("date") ? new Date(json.optLong("date")) : null, json.optString("image", null),
                json.optString("media", null), json.optString("content", null), json.optString("link", null));
    }
}
