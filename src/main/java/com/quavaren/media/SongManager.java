/*
 * Keeps each list as a JSON array string under its own preference key and rebuilds the list on
 * every call: each operation reads the whole list, changes it in memory and writes it back.
 * Playlists are checked against their newest entry, sorted and capped at 50 items. Favourites are
 * a plain list of songs matched by Song.equals. A single instance built on the application context
 * serves the whole process.
 */
package com.quavaren.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The play history of each stream (songs and ads, newest first) and the song favourites, kept as
 * JSON in shared preferences so they outlive the process.
 */
public class SongManager {

    private static final String TAG = SongManager.class.getSimpleName();
    /**
     * Using the class's full name as the file name keeps these preferences apart from other
     * preference files.
     */
    private static final String PREFS_NAME = SongManager.class.getName();
    private static final String KEY_FAVORITES = "favorites";
    private static final int MAX_PLAYLIST_ITEMS = 50;

    private static SongManager _instance;

    public static synchronized SongManager getInstance(Context context) {
        if (_instance == null) {
            // Takes the application context so the singleton never holds on to an activity.
            _instance = new SongManager(context.getApplicationContext());
        }
        return _instance;
    }

    private final SharedPreferences _prefs;

    private SongManager(Context context) {
        _prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void addToPlaylist(int streamId, PlaylistItem item) {
        // Id lists and name lists use different key prefixes, such as "playlist.id.7" and
        // "playlist.name.Jazz", so the two never share a list.
        add("playlist.id." + streamId, item);
    }

    public void addToPlaylist(String streamName, PlaylistItem item) {
        add("playlist.name." + streamName, item);
    }

    public List<PlaylistItem> getPlaylist(int streamId) {
        return read("playlist.id." + streamId);
    }

    public boolean isFavorite(Song song) {
        // Uses Song.equals, so a song with the same artist and title counts as a favourite
        // whatever stream or time it came from.
        return song != null && read(KEY_FAVORITES).contains(song);
    }

    public void addFavorite(Song song) {
        if (!isFavorite(song)) {
            List<PlaylistItem> favorites = read(KEY_FAVORITES);
            // New favourites are appended at the end and the list is not sorted.
            favorites.add(song);
            write(KEY_FAVORITES, favorites);
        }
    }

    public void removeFavorite(Song song) {
        List<PlaylistItem> favorites = read(KEY_FAVORITES);
        // Removes the first entry equal to song. Nothing is written when no entry matched.
        if (favorites.remove(song)) {
            write(KEY_FAVORITES, favorites);
        }
    }

    /**
     * An item equal to the newest one (the same song or ad reported again) is not added twice.
     */
    private synchronized void add(String key, PlaylistItem item) {
        List<PlaylistItem> items = read(key);
        // Only the newest entry is checked, so hearing songs A, B and then A again stores all
        // three.
        if (!items.isEmpty() && items.get(0).equals(item)) {
            return;
        }
        // Put first so that, of items played in the same millisecond, the new one stays newest.
        items.add(0, item);
        Collections.sort(items);
        // Example: 50 stored items plus the new one make 51, and subList keeps the first 50 of the
        // sorted list.
        write(key, items.size() > MAX_PLAYLIST_ITEMS ? items.subList(0, MAX_PLAYLIST_ITEMS) : items);
    }

    private List<PlaylistItem> read(String key) {
        List<PlaylistItem> items = new ArrayList<>();
        try {
            // A missing key reads as an empty array, so the first read of any list gives an empty
            // list.
            JSONArray array = new JSONArray(_prefs.getString(key, "[]"));
            for (int i = 0; i < array.length(); i++) {
                PlaylistItem item = PlaylistItem.fromJson(array.getJSONObject(i));
                // Entries that fromJson cannot turn into an item are skipped.
                if (item != null) {
                    items.add(item);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Unreadable list " + key + ": " + e.getMessage(), e);
        }
        return items;
    }

    private void write(String key, List<PlaylistItem> items) {
        JSONArray array = new JSONArray();
        try {
            for (PlaylistItem item : items) {
                array.put(item.toJsonWithType());
            }
        } catch (JSONException e) {
            Log.e(TAG, "Could not store list " + key + ": " + e.getMessage(), e);
            // On failure nothing is stored and the previous value stays.
            return;
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the next read already sees the new list.
        _prefs.edit().putString(key, array.toString()).apply();
    }
}
