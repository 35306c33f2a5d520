package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import org.robolectric.RuntimeEnvironment;

import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.feature.AudioRssFeed;
import com.quavaren.wallaby.feature.Feature;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DownloadManagerTest {
    private HttpServer _server;
    private DownloadManager _manager;
    private final List<String> _events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        _server.createContext("/", exchange -> {
            byte[] chunk = new byte[40000];
            boolean slow = exchange.getRequestURI().getPath().contains("slow");
            boolean found = !exchange.getRequestURI().getPath().contains("missing");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? chunk.length * (slow ? 50 : 1) : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; found && i < (slow ? 50 : 1); i++) {
                    out.write(chunk);
                    out.flush();
                    if (slow) Thread.sleep(100);
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        _server.start();
        _manager = DownloadManager.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        _manager.close();
        _server.stop(0);
    }

    private FeedItem episode(String path) {
        return new FeedItem("Episode " + path, null, null, null, null,
                "http://127.0.0.1:" + _server.getAddress().getPort() + path, null, null);
    }

    private static AudioRssFeed podcast(int id) throws Exception {
        return (AudioRssFeed) Feature.fromJson(new JSONObject("{id: " + id + ", type: AUDIO_RSS_FEED, url: 'http://127.0.0.1/feed.xml'}"));
    }

    /** Runs the transfer DownloadManager asked for, until the service reports its end. */
    private DownloadService runService(boolean cancelOnProgress) throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        final DownloadService service = Robolectric.buildService(DownloadService.class, intent).create().get();
        service.addDownloadServiceListener(new DownloadService.DownloadServiceListener() {
            public void onFileDownloadStarted(String fileName) { _events.add("started"); }
            public void onFileProgressUpdate(String fileName, int percent) {
                if (cancelOnProgress) service.cancelDownload(fileName);
            }
            public void onFileDownloadComplete(String fileName) { _events.add("complete"); }
            public void onFileDownloadCanceled(String fileName) { _events.add("canceled"); }
        });
        service.onStartCommand(intent, 0, 1);
        for (long end = System.currentTimeMillis() + 10000; _events.size() < 2 && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return service;
    }

    @Test
    public void downloadStoresTheFileAndDeleteRemovesItAndTellsListeners() throws Exception {
        FeedItem item = episode("/ep1.mp3");
        DownloadManager.Download download = _manager.newDownload(podcast(7), item, null);
        assertTrue(download.filePath.endsWith(".mp3"));
        assertEquals("Episode /ep1.mp3", download.episodeName);
        DownloadService service = runService(false);
        assertEquals("[started, complete]", _events.toString());
        assertEquals(40000, new File(download.filePath).length());
        assertTrue(service.getActiveDownloads().isEmpty());
        assertEquals(download.filePath, _manager.getDownload(episode("/ep1.mp3")).filePath);
        assertEquals(item.getTitle(), _manager.getDownloadsForPodcast(podcast(7)).get(0).episode.getTitle());
        assertTrue(_manager.getDownloadsForPodcast(podcast(8)).isEmpty());

        final List<String> deleted = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                deleted.add(intent.getStringExtra(DownloadManager.EXTRA_DOWNLOAD_FILENAME));
            }
        }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_DELETED));
        _manager.deleteDownload(download.fileName);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(download.fileName, deleted.get(0));
        assertFalse(new File(download.filePath).exists());
        assertNull(_manager.getDownload(item));
    }

    @Test
    public void failedOrCanceledTransferLeavesNoFileAndNoDownload() throws Exception {
        DownloadManager.Download missing = _manager.newDownload(podcast(7), episode("/missing.mp3"), null);
        runService(false);
        assertEquals("[started, canceled]", _events.toString());
        assertNull(_manager.getDownload(episode("/missing.mp3")));

        _events.clear();
        DownloadManager.Download slow = _manager.newDownload(podcast(7), episode("/slow.mp3"), null);
        // while it runs, the download is known, but not its file
        assertNotNull(_manager.getDownload(episode("/slow.mp3")));
        runService(true);
        assertEquals("[started, canceled]", _events.toString());
        assertFalse(new File(slow.filePath).exists());
        assertFalse(new File(slow.filePath + ".part").exists());
        assertNull(_manager.getDownload(episode("/slow.mp3")));
        assertFalse(new File(missing.filePath).exists());
        // no media link: nothing to download
        assertNull(_manager.newDownload(podcast(7), new FeedItem("t", null, null, null, null, null, null, null), null));
    }
}
