/*
 * Keeps one JSON record per downloaded episode in a private SharedPreferences file, keyed by file
 * name, with the files in a Podcasts folder under the app's files directory. newDownload writes
 * the record and marks the name active in DownloadService before starting the service. That way
 * getDownloads, which drops records whose file is missing and not active, keeps the record while
 * the transfer runs. Instances are shared and counted through getInstance and close.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.Html;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.feature.AudioRssFeed;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Knows the podcast episodes downloaded to the app's storage (one record per file, in the
 * preferences), starts new downloads in DownloadService and deletes them. Each getInstance is
 * matched by a close.
 */
public class DownloadManager {
    private static final String TAG = DownloadManager.class.getSimpleName();
    public static final String ACTION_DOWNLOAD_DELETED = "com.quavaren.wallaby.ACTION_DOWNLOAD_DELETED";
    public static final String EXTRA_DOWNLOAD_FILENAME = "com.quavaren.wallaby.DOWNLOAD_FILENAME";

    private static DownloadManager sInstance;
    /**
     * The number of getInstance calls not yet matched by close, guarded by the class lock.
     */
    private static int sUsers;

    private final Context _context;
    private final SharedPreferences _records;
    private final File _directory;

    /** A downloaded (or downloading) episode. */
    public static class Download {
        public String fileName;
        public String filePath;
        public int percent;
        public String episodeName;
        public FeedItem episode;
        public int featureId;
    }

    public static synchronized DownloadManager getInstance(Context context) {
        if (sInstance == null) {
            // The application context is kept, so the shared instance keeps no activity alive.
            sInstance = new DownloadManager(context.getApplicationContext());
        }
        sUsers++;
        return sInstance;
    }

    private DownloadManager(Context context) {
        _context = context;
        _records = context.getSharedPreferences("com.quavaren.wallaby.DOWNLOADS", Context.MODE_PRIVATE);
        _directory = new File(context.getFilesDir(), "Podcasts");
    }

    /** Ends one getInstance; the last one lets the manager go. */
    public void close() {
        synchronized (DownloadManager.class) {
            // sUsers > 0 keeps extra close calls from pushing the count below zero, and the
            // instance is let go only while it is still the current one; after three getInstance
            // calls, the third close clears it.
            if (sUsers > 0 && --sUsers == 0 && sInstance == this) {
                sInstance = null;
            }
        }
    }

    public boolean isNetworkConnected() {
        ConnectivityManager manager = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public boolean isStorageAvailable() {
        return (_directory.isDirectory() || _directory.mkdirs()) && _directory.getUsableSpace() > 0;
    }

    /** The download of the episode (finished or running), or null. */
    public Download getDownload(FeedItem episode) {
        if (episode == null || !episode.hasMediaLink()) {
            return null;
        }
        for (Download download : getDownloads()) {
            // Downloads match by media link alone, so the same episode from a reloaded feed object
            // is still found.
            if (episode.getMediaLink().equals(download.episode.getMediaLink())) {
                return download;
            }
        }
        return null;
    }

    /** A new list of the podcast's downloads. */
    public List<Download> getDownloadsForPodcast(AudioRssFeed podcast) {
        List<Download> downloads = getDownloads();
        // Walks backwards so that removing an entry does not shift the entries still to be
        // checked; getDownloads returns a new list, so removing from it touches no records.
        for (int i = downloads.size() - 1; i >= 0; i--) {
            if (downloads.get(i).featureId != podcast.getId()) {
                downloads.remove(i);
            }
        }
        return downloads;
    }

    /**
     * Records the download and hands it to DownloadService; null when the episode has no media
     * link or the service can't start.
     */
    public Download newDownload(AudioRssFeed podcast, FeedItem episode, EventTrackerInterface eventTracker) {
        int featureId = podcast.getId();
        if (!episode.hasMediaLink() || !isStorageAvailable()) {
            return null;
        }
        String link = episode.getMediaLink();
        String extension = fileExtension(link);
        Download download = new Download();
        download.featureId = featureId;
        download.episode = episode;
        // The same link always gives the same name: for feature 12 and a link ending in "Ep.MP3",
        // the name is "12_", then the hex of link.hashCode(), then ".mp3", so downloading an
        // episode again reuses its record key.
        download.fileName = featureId + "_" + Integer.toHexString(link.hashCode()) + extension;
        download.filePath = new File(_directory, download.fileName).getAbsolutePath();
        // The name is stored as plain text; an HTML title is rendered and its markup dropped.
        download.episodeName = podcast.getTitleTag().isHtml && episode.getTitle() != null ? Html.fromHtml(episode.getTitle()).toString() : episode.getTitle();
        try {
            JSONObject record = new JSONObject();
            record.put("feature", featureId);
            record.put("path", download.filePath);
            record.put("name", download.episodeName);
            record.put("episode", FavoriteManager.toJson(episode));
            _records.edit().putString(download.fileName, record.toString()).apply();
            // Marked active before startService so getDownloads does not drop the new record as
            // stale in the gap before the service starts writing.
            DownloadService.ACTIVE.add(download.fileName);
            _context.startService(DownloadService.createIntent(_context, link, download.fileName, download.filePath));
        } catch (JSONException | RuntimeException e) {
            Log.w(TAG, "Could not start download of " + link, e);
            DownloadService.ACTIVE.remove(download.fileName);
            _records.edit().remove(download.fileName).apply();
            return null;
        }
        return download;
    }

    /** Removes the file and its record, and tells ACTION_DOWNLOAD_DELETED listeners. */
    public void deleteDownload(String fileName) {
        String path = null;
        try {
            // A missing record reads as "{}" and an unreadable one leaves path null; in either
            // case the file is looked for under its name in the Podcasts folder.
            path = new JSONObject(_records.getString(fileName, "{}")).optString("path", null);
        } catch (JSONException e) {
            Log.w(TAG, "Unreadable download record " + fileName, e);
        }
        File file = path != null ? new File(path) : new File(_directory, fileName);
        if (file.exists() && !file.delete()) {
            Log.w(TAG, "Could not delete " + file);
        }
        _records.edit().remove(fileName).apply();
        Intent intent = new Intent(ACTION_DOWNLOAD_DELETED);
        intent.putExtra(EXTRA_DOWNLOAD_FILENAME, fileName);
        LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
    }

    /**
     * Every record whose file is there or still being written; a record left by a transfer that
     * ended without its file is dropped.
     */
    private List<Download> getDownloads() {
        List<Download> downloads = new ArrayList<>();
        for (Map.Entry<String, ?> entry : _records.getAll().entrySet()) {
            try {
                JSONObject record = new JSONObject((String) entry.getValue());
                Download download = new Download();
                download.fileName = entry.getKey();
                download.featureId = record.getInt("feature");
                download.filePath = record.getString("path");
                download.episodeName = record.optString("name", null);
                download.episode = FavoriteManager.fromJson(record.getJSONObject("episode"));
                // A record survives only if its file exists or DownloadService still lists the
                // name as active, so reading also prunes the records of failed or canceled
                // transfers, whose files never reach their path.
                if (new File(download.filePath).exists() || DownloadService.isActive(download.fileName)) {
                    downloads.add(download);
                } else {
                    _records.edit().remove(download.fileName).apply();
                }
            } catch (JSONException | ClassCastException e) {
                Log.w(TAG, "Unreadable download record " + entry.getKey(), e);
            }
        }
        return downloads;
    }

    /**
     * Keeps a short extension from the last path segment, lower-cased: for ".../Ep.1.M4A?x=1" the
     * segment is "Ep.1.M4A", giving ".m4a". No dot, more than five characters, or other symbols
     * give ".mp3".
     */
    private static String fileExtension(String link) {
        String segment = Uri.parse(link).getLastPathSegment();
        int dot = segment == null ? -1 : segment.lastIndexOf('.');
        String extension = dot < 0 ? "" : segment.substring(dot).toLowerCase();
        return extension.matches("\\.[a-z0-9]{1,5}") ? extension : ".mp3";
    }
}
