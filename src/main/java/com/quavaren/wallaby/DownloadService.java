/*
 * Each accepted start intent gets a worker thread that streams the URL into a ".part" file and
 * renames it to the target path only when the transfer is complete. Workers report through post,
 * which moves to the main thread. _running, _listeners and the stop decision are touched only
 * there, while _canceled and the static ACTIVE set are shared with worker threads and
 * DownloadManager and are therefore synchronized. The service stops itself with the latest start
 * id once no transfer is running.
 */
package com.quavaren.wallaby;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Transfers episodes to files, each on its own thread, and tells its bound listeners (on the main
 * thread) when one starts, progresses, completes or is canceled. A file only appears at its path
 * once complete. Started by DownloadManager.newDownload; stops itself when idle.
 */
public class DownloadService extends Service {
    private static final String TAG = DownloadService.class.getSimpleName();
    private static final String EXTRA_URL = "com.quavaren.wallaby.DOWNLOAD_URL";
    private static final String EXTRA_FILENAME = "com.quavaren.wallaby.DOWNLOAD_FILENAME";
    private static final String EXTRA_PATH = "com.quavaren.wallaby.DOWNLOAD_PATH";

    /** File names handed to the service (DownloadManager adds them) and not yet ended. */
    static final Set<String> ACTIVE = Collections.synchronizedSet(new HashSet<String>());

    public interface DownloadServiceListener {
        void onFileDownloadStarted(String fileName);
        void onFileProgressUpdate(String fileName, int percent);
        void onFileDownloadComplete(String fileName);
        void onFileDownloadCanceled(String fileName);
    }

    public class LocalBinder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }

    private final IBinder _binder = new LocalBinder();
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private final List<DownloadServiceListener> _listeners = new ArrayList<>();
    /**
     * Worker threads read this between buffer reads, hence the synchronized set.
     */
    private final Set<String> _canceled = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Names whose transfer thread has started; used only on the main thread, where it blocks a
     * second start for the same name.
     */
    private final Set<String> _running = new HashSet<>();
    /**
     * stopSelf(startId) stops only if no later start has arrived, so a download queued in the
     * meantime keeps the service alive.
     */
    private int _lastStartId;

    static Intent createIntent(Context context, String url, String fileName, String filePath) {
        return new Intent(context, DownloadService.class).putExtra(EXTRA_URL, url)
                .putExtra(EXTRA_FILENAME, fileName).putExtra(EXTRA_PATH, filePath);
    }

    static boolean isActive(String fileName) {
        return ACTIVE.contains(fileName);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return _binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        _lastStartId = startId;
        final String fileName = intent == null ? null : intent.getStringExtra(EXTRA_FILENAME);
        // A null intent, or a name that is already transferring, starts nothing; the service still
        // stops if no transfer is running.
        if (fileName == null || !_running.add(fileName)) {
            stopIfIdle();
            return START_NOT_STICKY;
        }
        final String url = intent.getStringExtra(EXTRA_URL);
        final String path = intent.getStringExtra(EXTRA_PATH);
        // Added here too, so a start intent that DownloadManager did not mark still counts as
        // active.
        ACTIVE.add(fileName);
        // Listeners are iterated over a copy so that one may remove itself from inside its
        // callback.
        for (DownloadServiceListener listener : new ArrayList<>(_listeners)) {
            listener.onFileDownloadStarted(fileName);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                transfer(url, fileName, new File(path));
            }
        }, "download " + fileName).start();
        return START_NOT_STICKY;
    }

    public Collection<String> getActiveDownloads() {
        // Iterating a synchronizedSet requires holding its lock; the copy lets callers read the
        // names freely.
        synchronized (ACTIVE) {
            return new ArrayList<>(ACTIVE);
        }
    }

    public void addDownloadServiceListener(DownloadServiceListener listener) {
        if (!_listeners.contains(listener)) {
            _listeners.add(listener);
        }
    }

    public void removeDownloadServiceListener(DownloadServiceListener listener) {
        _listeners.remove(listener);
    }

    /** Stops the transfer (also one not yet started); its listeners hear onFileDownloadCanceled. */
    public void cancelDownload(String fileName) {
        // Only active names are marked, so cancelling an unknown name leaves nothing behind in
        // _canceled.
        if (ACTIVE.contains(fileName)) {
            _canceled.add(fileName);
        }
    }

    private void transfer(String url, final String fileName, File file) {
        File part = new File(file.getPath() + ".part");
        boolean complete = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // A non-2xx status, e.g. 404 (404 / 100 == 4), is thrown as an IOException and ends as
            // a canceled transfer.
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            long length = connection.getContentLength();
            long done = 0;
            int reported = -1;
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16 * 1024];
                // Cancel is checked after each read, so the buffer just read is dropped and the
                // loop exits within one 16 KiB read.
                for (int read; (read = in.read(buffer)) != -1 && !_canceled.contains(fileName); ) {
                    out.write(buffer, 0, read);
                    done += read;
                    // With a 2,000,000-byte length, 16,384 bytes done is 0% and 1,000,000 bytes is
                    // 50%; an unknown length (-1) posts -1 once. Only changed values are posted,
                    // so there are at most about 101 progress updates.
                    final int percent = length > 0 ? (int) (done * 100 / length) : -1;
                    if (percent != reported) {
                        reported = percent;
                        post(fileName, 0, percent);
                    }
                }
            }
            // A cancel that lands after the last read still counts, and a failed rename leaves the
            // transfer incomplete.
            complete = !_canceled.contains(fileName) && part.renameTo(file);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Download of " + url + " failed", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (!complete) {
                // An incomplete transfer leaves no ".part" file behind.
                part.delete();
            }
        }
        post(fileName, complete ? 1 : 2, 100);
    }

    /** what: 0 progress, 1 complete, 2 canceled (or failed). */
    private void post(final String fileName, final int what, final int percent) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                // The bookkeeping for a finished transfer runs before the listeners are told, so
                // getActiveDownloads called inside a callback no longer lists the name.
                if (what != 0) {
                    ACTIVE.remove(fileName);
                    _running.remove(fileName);
                    _canceled.remove(fileName);
                }
                for (DownloadServiceListener listener : new ArrayList<>(_listeners)) {
                    if (what == 0) {
                        listener.onFileProgressUpdate(fileName, percent);
                    } else if (what == 1) {
                        listener.onFileDownloadComplete(fileName);
                    } else {
                        listener.onFileDownloadCanceled(fileName);
                    }
                }
                if (what != 0) {
                    stopIfIdle();
                }
            }
        });
    }

    private void stopIfIdle() {
        if (_running.isEmpty()) {
            stopSelf(_lastStartId);
        }
    }
}
