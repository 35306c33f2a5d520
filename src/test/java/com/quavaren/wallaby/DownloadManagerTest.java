/*
 * Tests DownloadManager end to end against a local HTTP server. Asking the manager for a download
 * leaves a start command on the shadow application. transfer() hands that command to a freshly
 * built DownloadService and pumps the main looper until two listener events have arrived. The
 * single test checks three things: a finished file is kept and listed only under its podcast;
 * deleting it removes the file and broadcasts its name locally; cancelling a slow transfer on its
 * first progress update leaves no partial file and no record. _base must be set before episode()
 * is called.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.feature.AudioRssFeed;
import com.quavaren.wallaby.feature.Feature;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** The download bookkeeping: per podcast, deletions told, a canceled transfer leaves nothing. */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    /**
     * The application that both DownloadManager.getInstance and the services use, so its shadow
     * records the start commands the manager issues.
     */
    private final Application _app = RuntimeEnvironment.getApplication();
    /**
     * Holds one transfer's listener events in arrival order, for example "[started, complete]".
     * Progress updates are never recorded, so the list holds exactly two entries once a transfer
     * has ended.
     */
    private final List<String> _events = new ArrayList<>();
    /**
     * Server root including its ephemeral port. It stays null until the test has started the
     * server, so episode() must not be called before that.
     */
    private String _base;

    /**
     * Only id, type, audio flag and url are given. Each call builds a new object, and the test
     * expects a lookup with a fresh object of the same id to find earlier downloads.
     */
    private static AudioRssFeed podcast(int id) throws Exception {
        return (AudioRssFeed) Feature.fromJson(new JSONObject("{id: " + id + ", type: RSS_FEED, audio: true, url: 'http://127.0.0.1/feed.xml'}"));
    }

    /**
     * Only the title and the sixth argument, the media URL _base + path, are set. The test expects
     * a second episode() with the same path to find the same download.
     */
    private FeedItem episode(String path) {
        return new FeedItem("Episode " + path, null, null, null, null, _base + path, null, null);
    }

    /** Runs the transfer DownloadManager asked for until the service ends it. */
    private void transfer(boolean cancelOnProgress) throws Exception {
        _events.clear();
        // The manager does not transfer anything itself; it starts DownloadService, and the intent
        // it used is taken from the shadow here.
        Intent intent = shadowOf(_app).getNextStartedService();
        // Only create() runs here; onStartCommand is called by hand below, after the listener is
        // attached, so the "started" event cannot be missed.
        DownloadService service = Robolectric.buildService(DownloadService.class, intent).create().get();
        service.addDownloadServiceListener(new DownloadService.DownloadServiceListener() {
            public void onFileDownloadStarted(String fileName) { _events.add("started"); }
            public void onFileProgressUpdate(String fileName, int percent) {
                // Cancelling from inside the first progress callback stops the slow transfer after
                // its first chunk.
                if (cancelOnProgress) service.cancelDownload(fileName);
            }
            public void onFileDownloadComplete(String fileName) { _events.add("complete"); }
            public void onFileDownloadCanceled(String fileName) { _events.add("canceled"); }
        });
        service.onStartCommand(intent, 0, 1);
        // The transfer runs off the main thread while callbacks may be posted to the main looper.
        // So the loop sleeps 20 ms and idles the looper until two events have arrived or 10 s have
        // passed. On timeout it just ends, and the caller's assertion on _events fails.
        for (long end = System.currentTimeMillis() + 10000; _events.size() < 2 && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void downloadsArePerPodcastDeletionsToldAndCanceledOnesLeaveNothing() throws Exception {
        // Port 0 picks any free port; a backlog of 0 leaves the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Paths containing "slow" get 50 chunks of 40000 bytes with 100 ms between them, about
            // 5 s in all, which leaves time to cancel. Any other path gets a single 40000-byte
            // chunk at once.
            int chunks = exchange.getRequestURI().getPath().contains("slow") ? 50 : 1;
            // The length is declared up front: 2,000,000 bytes for the slow path, 40000 otherwise.
            exchange.sendResponseHeaders(200, 40000 * chunks);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < chunks; i++) {
                    out.write(new byte[40000]);
                    out.flush();
                    Thread.sleep(chunks > 1 ? 100 : 0);
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
        _base = "http://127.0.0.1:" + server.getAddress().getPort();
        DownloadManager manager = DownloadManager.getInstance(_app);
        try {
            DownloadManager.Download download = manager.newDownload(podcast(7), episode("/ep1.mp3"), null);
            transfer(false);
            assertEquals("[started, complete]", _events.toString());
            assertEquals(40000, new File(download.filePath).length());
            // Downloads are listed per podcast: a fresh podcast 7 finds the episode, podcast 8
            // finds nothing.
            assertEquals("Episode /ep1.mp3", manager.getDownloadsForPodcast(podcast(7)).get(0).episode.getTitle());
            assertEquals(0, manager.getDownloadsForPodcast(podcast(8)).size());

            List<String> deleted = new ArrayList<>();
            // Registered only after the first transfer, so the one name captured comes from the
            // deletion.
            LocalBroadcastManager.getInstance(_app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    deleted.add(intent.getStringExtra(DownloadManager.EXTRA_DOWNLOAD_FILENAME));
                }
            }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_DELETED));
            manager.deleteDownload(download.fileName);
            // The local broadcast is delivered through the main looper, so the looper is idled
            // before the list is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(download.fileName, deleted.get(0));
            assertFalse(new File(download.filePath).exists());

            DownloadManager.Download slow = manager.newDownload(podcast(7), episode("/slow.mp3"), null);
            // known while it runs, before the service has started it
            assertEquals(slow.filePath, manager.getDownload(episode("/slow.mp3")).filePath);
            transfer(true);
            assertEquals("[started, canceled]", _events.toString());
            // Only the ".part" file is checked; the cancelled transfer must leave no partial file
            // behind.
            assertFalse(new File(slow.filePath + ".part").exists());
            assertNull(manager.getDownload(episode("/slow.mp3")));
            // Podcast 7 now has nothing: the first download was deleted and the second was
            // cancelled.
            assertEquals(0, manager.getDownloadsForPodcast(podcast(7)).size());
        } finally {
            // The manager is a shared instance, so it is closed even when an assertion fails; the
            // server stops without delay.
            manager.close();
            server.stop(0);
        }
    }
}
