/*
 * Integration tests that drive MediaService through its static play, pause, resume and stop calls
 * and check the local broadcasts, notifications and song history it produces. A JDK HttpServer on
 * loopback serves a PLS playlist, a DFP ad feed and a live MP3 stream with ICY metadata, and every
 * request path is logged so a test can check what the player fetched. Robolectric queues started
 * services instead of running them, so startNext pulls the next MediaService intent and hands it
 * to a single ServiceController. await polls the recorded broadcasts while idling the main looper,
 * where the service's callbacks are posted.
 */
package com.quavaren.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.support.v4.media.session.MediaControllerCompat;
import android.os.Bundle;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import org.robolectric.RuntimeEnvironment;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.quavaren.standin.SongInfoServer;
import com.quavaren.wallaby.TestViews;
import com.quavaren.wallaby.WallabyMediaCompanionService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.tritondigital.player.TritonPlayer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * MediaService driven through its static commands, against streams served on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaServiceTest {

    private static final int FRAME = 417; // MPEG-1 layer III, 128 kbit/s, 44.1 kHz, no padding
    /**
     * 115 frames make one metadata interval: at 417 bytes each that is 47955 bytes, which is sent
     * as icy-metaint.
     */
    private static final int FRAMES = 115;

    private final Application _app = RuntimeEnvironment.getApplication();
    /**
     * Holds every broadcast of the filtered actions in the order received; await and actions
     * synchronize on it while iterating.
     */
    private final List<Intent> _broadcasts = Collections.synchronizedList(new ArrayList<Intent>());
    private final List<String> _requests = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer _server;
    private String _base;
    /**
     * Set in tearDown and read by server threads, hence volatile; it ends the live handler's wait
     * so the connection closes.
     */
    private volatile boolean _closing;
    /**
     * Holds the live stream just before its title block until a test counts it down, so NEW_SONG
     * can be checked to follow PLAYING.
     */
    private final CountDownLatch _sendTitle = new CountDownLatch(1);
    /**
     * Created by the first startNext in a test and destroyed in tearDown.
     */
    private ServiceController<MediaService> _controller;
    /**
     * Started only by the Live365 test and stopped in tearDown.
     */
    private SongInfoServer _feed;
    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    private final BroadcastReceiver _receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            _broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws IOException {
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        _server.createContext("/", this::serve);
        // A cached pool lets a long-held live stream be served alongside other requests; without
        // an executor, the server handles exchanges on its single dispatcher thread.
        _server.setExecutor(Executors.newCachedThreadPool());
        _server.start();
        _base = "http://127.0.0.1:" + _server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"BUFFERING", "PLAYING", "PAUSED", "STOPPED", "NEW_SONG", "DFP_AD"}) {
            filter.addAction("com.quavaren.media." + action);
        }
        LocalBroadcastManager.getInstance(_app).registerReceiver(_receiver, filter);
        TestViews.addSilentMp3Decoder(2304); // mono
        // MediaService binds the app's companion service while it runs.
        shadowOf(_app).setComponentNameAndServiceForBindService(new ComponentName(_app, WallabyMediaCompanionService.class),
                Robolectric.setupService(WallabyMediaCompanionService.class).onBind(null));
    }

    @After
    public void tearDown() {
        // Sets _closing first, so the live handler leaves its wait loop and closes its exchange
        // before the server stops.
        _closing = true;
        if (_controller != null) {
            _controller.destroy();
        }
        if (_feed != null) {
            _feed.stop();
        }
        _server.stop(0);
    }

    /** A live MP3 stream with ICY metadata: 115 frames, the title block, 115 more, then it stays open. */
    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        _requests.add(path);
        byte[] body = null;
        // The playlist has two entries, and the tests expect only the first one to be requested.
        if (path.equals("/list.pls")) {
            body = ("[playlist]\nNumberOfEntries=2\nFile1=" + _base + "/live.mp3\nFile2=" + _base + "/other.mp3\n").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "audio/x-scpls");
        } else if (path.equals("/ad-feed")) {
            body = "googletag.defineSlot('/4321/kxyz', [300, 250], 'div-1').setTargeting('cart', ['77'])".getBytes(StandardCharsets.UTF_8);
        } else if (!path.startsWith("/live")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        if (body != null) {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            return;
        }
        // Checks that the player asks for ICY metadata, which is what the icy-metaint interval
        // below relies on.
        assertEquals("1", exchange.getRequestHeaders().getFirst("Icy-MetaData"));
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-metaint", String.valueOf(FRAME * FRAMES));
        // A length of 0 makes the response chunked with no set end, so it can stay open like a
        // live stream.
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        try {
            out.write(frames());
            out.flush();
            // Waits up to 20 s for the test to release the title; a test that never counts down
            // still gets it after the timeout.
            _sendTitle.await(20, TimeUnit.SECONDS);
            byte[] meta = "StreamTitle='The Artist - The Title';StreamUrl='';".getBytes(StandardCharsets.UTF_8);
            // Uses the same block layout as the stream title: a length byte in 16-byte units, then
            // the text zero-padded.
            byte[] block = new byte[1 + (meta.length + 15) / 16 * 16];
            block[0] = (byte) ((meta.length + 15) / 16);
            System.arraycopy(meta, 0, block, 1, meta.length);
            out.write(block);
            out.write(frames());
            // A zero length byte after the second interval is an empty metadata block, so the
            // stream stays well formed at that point.
            out.write(0);
            out.flush();
            // Keeps the connection open for up to 600 × 50 ms = 30 s, ending early once tearDown
            // sets _closing.
            for (int i = 0; i < 600 && !_closing; i++) {
                sleep(50);
            }
        } catch (IOException | InterruptedException e) {
            // the player closed the stream
        }
        exchange.close();
    }

    /**
     * Builds one interval of audio: FRAMES frames of FRAME bytes each, each starting with the same
     * four header bytes and zero-filled after them.
     */
    private static byte[] frames() {
        byte[] data = new byte[FRAME * FRAMES];
        for (int i = 0; i < FRAMES; i++) {
            data[i * FRAME] = (byte) 0xFF;
            data[i * FRAME + 1] = (byte) 0xFB;
            data[i * FRAME + 2] = (byte) 0x90;
            data[i * FRAME + 3] = (byte) 0xC4;
        }
        return data;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the interruption is not lost.
            Thread.currentThread().interrupt();
        }
    }

    /** Runs the service's next start command (the one the static call asked for). */
    private MediaService startNext() {
        // Skips queued starts for other services and fails if no MediaService start is queued.
        Intent intent;
        do { // (binding the companion service is listed too)
            intent = shadowOf(_app).getNextStartedService();
            assertNotNull(intent);
        } while (!intent.getComponent().getClassName().equals(MediaService.class.getName()));
        // The service is created once per test, from the first intent; later commands go to the
        // same instance, as they would to a running service.
        if (_controller == null) {
            _controller = Robolectric.buildService(MediaService.class, intent).create();
            giveNotificationMetadata(_controller.get(), intent.getStringExtra("com.quavaren.media.STREAM_NAME"));
        }
        _controller.get().onStartCommand(intent, 0, 1);
        return _controller.get();
    }

    private Intent await(String action) {
        // Polls for up to 20 s and returns the first recorded broadcast with this action,
        // including one sent before the call. That is why the podcast test clears the list before
        // it waits for a second PLAYING.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Moves the clock on too, for ExoPlayer's timed work on its own thread.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            synchronized (_broadcasts) {
                for (Intent intent : _broadcasts) {
                    if (intent.getAction().equals("com.quavaren.media." + action)) {
                        return intent;
                    }
                }
            }
            sleep(20);
        }
        // The failure message lists the actions received, with the shared prefix removed.
        throw new AssertionError("no " + action + " broadcast; got " + actions());
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        synchronized (_broadcasts) {
            for (Intent intent : _broadcasts) {
                actions.add(intent.getAction().substring("com.quavaren.media.".length()));
            }
        }
        return actions;
    }

    /**
     * Robolectric has no media session service, so a framework MediaController never sees its
     * session's metadata: the notification's controller is handed the service's station metadata.
     */
    private static void giveNotificationMetadata(MediaService service, String streamName) {
        try {
            // Depends on the private field names _mediaNotificationManager and _mediaController;
            // renaming either makes this throw AssertionError.
            Field manager = MediaService.class.getDeclaredField("_mediaNotificationManager");
            manager.setAccessible(true);
            Field controller = MediaNotificationManager.class.getDeclaredField("_mediaController");
            controller.setAccessible(true);
            MediaController framework = (MediaController) ((MediaControllerCompat) controller.get(manager.get(service))).getMediaController();
            // The display subtitle is the stream name taken from the start intent.
            shadowOf(framework).setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, "KBRT")
                    .putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, streamName).build());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private String notificationAction() {
        // Runs posted work first, so the notification reflects the latest state.
        shadowOf(Looper.getMainLooper()).idle();
        // Reads notification id 1, which the service posts; its first action reads Stop, Pause or
        // Play depending on the state.
        Notification notification = shadowOf((NotificationManager) _app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertNotNull(notification);
        return notification.actions[0].title.toString();
    }

    @Test
    public void livePlsStream_playsFirstEntry_songFromIcyMetadata_notification_stop() {
        // The PLS is fetched first, then its first entry, /live.mp3.
        MediaService.playStream(_app, Uri.parse(_base + "/list.pls"), "KXYZ FM");
        MediaService service = startNext();

        await("PLAYING");
        // Releases the title only after PLAYING, so the order check below can tell the two
        // broadcasts apart.
        _sendTitle.countDown();
        Song song = await("NEW_SONG").getParcelableExtra("com.quavaren.media.SONG");
        assertEquals("The Artist", song.getArtistName());
        assertEquals("The Title", song.getTitle());
        List<String> order = actions();
        assertTrue(order.toString(), order.indexOf("PLAYING") < order.indexOf("NEW_SONG"));
        // The first broadcast carries the URL as requested, which is the playlist and not the
        // entry it resolved to.
        assertEquals(_base + "/list.pls", _broadcasts.get(0).getStringExtra("com.quavaren.media.STREAM_URL"));
        // Index 0 is /list.pls, so index 1 must be the playlist's first entry.
        assertEquals("/live.mp3", _requests.get(1));
        assertFalse(_requests.contains("/other.mp3"));
        assertTrue(service.isPlaying());
        assertEquals("Stop", notificationAction());

        MediaService.stop(_app);
        startNext();
        Intent stopped = await("STOPPED");
        // A default of true makes a missing WAS_ERROR extra fail the check.
        assertFalse(stopped.getBooleanExtra("com.quavaren.media.WAS_ERROR", true));
        assertFalse(service.isPlaying());
    }

    /** A pause that comes while the live stream still buffers holds it once ready; resume plays it. */
    @Test
    public void liveStream_pausedWhileBuffering_staysPausedUntilResumed() throws ReflectiveOperationException {
        MediaService.playStream(_app, Uri.parse(_base + "/live.mp3"), "KXYZ FM");
        MediaService service = startNext();
        // Pause is sent before any await, while the stream is still buffering.
        MediaService.pause(_app);
        startNext();
        await("PAUSED");
        // Reads the private _exoPlayer field by reflection to check playWhenReady directly.
        Field field = MediaService.class.getDeclaredField("_exoPlayer");
        field.setAccessible(true);
        SimpleExoPlayer player = (SimpleExoPlayer) field.get(service);
        // 500 ms of looper time gives the player room to become ready; playWhenReady must still be
        // false, and no PLAYING may have been sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(player.getPlayWhenReady());
        assertFalse(actions().toString(), actions().contains("PLAYING"));

        MediaService.resume(_app);
        startNext();
        await("PLAYING");
        assertTrue(player.getPlayWhenReady());
        assertTrue(service.isPlaying());
    }

    /** From the background a command comes as a foreground start: with nothing playing it still enters the foreground, and leaves it. */
    @Test
    public void stopFromBackground_entersForegroundThenLeaves() {
        // This context's startService throws, as Android does for an app in the background, so
        // stop must fall back to a foreground start.
        MediaService.stop(new ContextWrapper(_app) {
            @Override
            public ComponentName startService(Intent service) {
                throw new IllegalStateException("not allowed to start service: app is in background");
            }
        });
        MediaService service = startNext();
        shadowOf(Looper.getMainLooper()).idle();
        // Foreground id 1, followed by a stopped foreground, shows the service posted its
        // notification after the foreground start and then left the foreground with nothing
        // playing.
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void podcast_seekPauseResume() {
        String url = _base + "/episode.mp3";
        // The shadow media info gives this URL a 600000 ms duration and no preparation delay,
        // which getDuration reports below.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(600000, 0));
        MediaService.playPodcast(_app, Uri.parse(url), "Episode 1");
        MediaService service = startNext();
        await("PLAYING");
        assertEquals(600000, service.getDuration());
        assertEquals("Pause", notificationAction());

        service.seekTo(120000);
        shadowOf(Looper.getMainLooper()).idle();
        MediaService.pause(_app);
        startNext();
        await("PAUSED");
        assertTrue(service.isPaused());
        // Uses >= because the position may have moved on since the seek.
        assertTrue(service.getCurrentPosition() >= 120000);
        assertEquals("Play", notificationAction());

        // Cleared so the await below waits for a new PLAYING broadcast rather than returning the
        // first one.
        _broadcasts.clear();
        MediaService.resume(_app);
        startNext();
        await("PLAYING");
        assertTrue(service.isPlaying());
        assertTrue(service.getCurrentPosition() >= 120000);
    }

    @Test
    public void tritonStream_trackCuePointIsCurrentSong_adsKeptInHistory() {
        MediaService.playTritonStream(_app, "bcast", "KXYZAAC", "android", "KXYZ", 7, "Triton FM", null, null);
        MediaService service = startNext();
        await("PLAYING");
        assertEquals(MediaService.StreamType.TRITON, service.getStreamType());

        Bundle track = new Bundle();
        track.putString("cue_type", "track");
        track.putString("track_artist_name", "Cue Artist");
        track.putString("cue_title", "Cue Title");
        // Cue points are fed in through TritonPlayer under the mount name that was given to
        // playTritonStream.
        TritonPlayer.sendCuePoint("KXYZAAC", track);
        Song song = await("NEW_SONG").getParcelableExtra("com.quavaren.media.SONG");
        assertEquals("Cue Title", song.getTitle());
        assertEquals(song, service.getSong());

        Bundle ad = new Bundle();
        ad.putString("cue_type", "ad");
        // custom_scast_1 points the ad cue at the loopback /ad-feed, whose defineSlot call gives
        // unit /4321/kxyz, size 300, 250 and cart 77.
        ad.putString("custom_scast_1", _base + "/ad-feed");
        TritonPlayer.sendCuePoint("KXYZAAC", ad);
        Intent dfp = await("DFP_AD");
        assertEquals("/4321/kxyz", dfp.getStringExtra("com.quavaren.media.DFP_AD_UNIT"));
        Bundle tritonAd = new Bundle();
        tritonAd.putString("cue_type", "ad");
        tritonAd.putString("ad_type", "preroll");
        TritonPlayer.sendCuePoint("KXYZAAC", tritonAd);
        // Lets the last cue's posted work, including its history write, run before storage is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        // The history is read back from storage, as after a restart.
        List<PlaylistItem> history = SongManager.getInstance(_app).getPlaylist(7);
        // Three items, newest first: the Triton preroll, then the DFP ad, then the track's song.
        assertEquals(3, history.size());
        assertTrue(history.get(0) instanceof TritonAd);
        assertEquals(new DfpAd("/4321/kxyz", "300, 250", "77", "x", 0), history.get(1));
        assertEquals("Cue Artist", ((Song) history.get(2)).getArtistName());
    }

    @Test
    public void live365Stream_songFromStationFeed_stationWithoutFeedPlaysOn() throws IOException, InterruptedException {
        File feeds = _folder.getRoot();
        // SongInfoServer serves this folder on port 8087; the station in the second stream path
        // has a matching kxyz.json, while the station "none" has no file.
        Files.write(new File(feeds, "kxyz.json").toPath(),
                "{\"artist\": \"Feed Artist\", \"title\": \"Feed Title\", \"album_art\": \"http://localhost:8087/a.png\"}".getBytes(StandardCharsets.UTF_8));
        _feed = SongInfoServer.start(8087, feeds);
        MediaService.playStream(_app, Uri.parse(_base + "/live365.com/none"), "None");
        MediaService service = startNext();
        await("PLAYING");
        // Waits until MediaService logs a line containing "custom metadata", then checks that the
        // station with no feed file keeps playing with no song.
        TestViews.idleUntil(() -> ShadowLog.getLogsForTag("MediaService").stream().anyMatch(log -> log.msg.contains("custom metadata")));
        assertTrue(service.isPlaying());
        assertNull(service.getSong());

        // A second playStream goes to the same running service and switches station, after which
        // the song comes from the feed file.
        MediaService.playStream(_app, Uri.parse(_base + "/live365.com/kxyz"), "KXYZ");
        startNext();
        Song song = await("NEW_SONG").getParcelableExtra("com.quavaren.media.SONG");
        assertEquals("Feed Title", song.getTitle());
        assertEquals("http://localhost:8087/a.png", song.getImageLink());
        assertTrue(service.isPlaying());
    }
}
