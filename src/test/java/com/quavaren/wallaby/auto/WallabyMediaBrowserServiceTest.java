/*
 * The tests drive WallabyMediaBrowserService the way Auto does. Each test writes a config and
 * stores the config server's URL in settings, then creates the media services and registers their
 * binders by hand. It connects a MediaBrowserCompat, lists children by subscribing, and plays by
 * calling MediaService's session callback directly. waitFor is the only loop that advances the
 * main looper and hands MediaService its start commands, so every wait here goes through it.
 */
package com.quavaren.wallaby.auto;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.session.MediaSession;
import android.os.SystemClock;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.quavaren.media.MediaService;
import com.quavaren.media.queue.PlayQueue;
import com.quavaren.standin.AppConfigServer;
import com.quavaren.wallaby.DownloadService;
import com.quavaren.wallaby.WallabyMediaCompanionService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Android Auto: a MediaBrowserCompat client connected to WallabyMediaBrowserService, which
 * loads its config from the app-config stand-in; the podcast feeds are served on loopback.
 * Commands to the media session are what Auto's controller would send.
 */
@RunWith(RobolectricTestRunner.class)
public class WallabyMediaBrowserServiceTest {

    private final Application _app = RuntimeEnvironment.getApplication();
    /**
     * Holds every service bindable created, in creation order, so tearDown can destroy them newest
     * first.
     */
    private final List<ServiceController<?>> _services = new ArrayList<>();
    @Rule
    public final TemporaryFolder _folder = new TemporaryFolder();
    private HttpServer _server;
    private String _base;
    private AppConfigServer _configServer;
    private MediaService _mediaService;
    private MediaBrowserCompat _browser;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port; _base records the port chosen.
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        _server.createContext("/", this::serve);
        _server.start();
        _base = "http://127.0.0.1:" + _server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        if (_browser != null) {
            // The browser disconnects first, so its binding is released before the services it is
            // bound to are destroyed.
            _browser.disconnect();
        }
        for (int i = _services.size() - 1; i >= 0; i--) {
            _services.get(i).destroy();
        }
        _server.stop(0);
        if (_configServer != null) {
            _configServer.stop();
        }
    }

    /** feed<id>.xml: three episodes of podcast id. */
    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = null;
        // Only /feed<digits>.xml gets an answer; any other path, such as /ep5-1.mp3 or /p.png,
        // gets a 404 with no body.
        if (path.matches("/feed\\d+\\.xml")) {
            // Strips every non-digit, so /feed12.xml gives the id "12".
            String id = path.replaceAll("\\D", "");
            StringBuilder rss = new StringBuilder("<rss><channel><title>t</title>");
            for (int i = 0; i < 3; i++) {
                // Each enclosure is <base>/ep<id>-<i>.mp3, so feed 5 lists /ep5-0.mp3 to
                // /ep5-2.mp3, the URLs the play tests expect.
                rss.append("<item><title>Episode ").append(i).append(" of ").append(id)
                        .append("</title><enclosure url=\"").append(_base).append("/ep").append(id).append('-').append(i)
                        .append(".mp3\" type=\"audio/mpeg\"/></item>");
            }
            body = rss.append("</channel></rss>").toString();
        }
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        // A length of -1 tells HttpServer there is no body; for a 200 the exact byte length is
        // sent.
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static String stream(int id, String name) {
        // Every "URL" in the text is replaced by _base in connect, so stream 7 plays
        // <base>/s7.mp3.
        return "{\"id\": " + id + ", \"name\": \"" + name + "\", \"url\": \"URL/s" + id + ".mp3\"}";
    }

    private static String podcast(int id, String name) {
        // The feed path uses the feature id, which also appears in media ids such as
        // wallaby.podcast.4.
        return "{\"id\": " + id + ", \"type\": \"RSS_FEED\", \"audio\": true, \"name\": \"" + name + "\", \"url\": \"URL/feed" + id + ".xml\", \"defaultImage\": \"URL/p.png\"}";
    }

    /** The config stand-in serves an AudioPlayer of the given streams, the podcasts and "auto"; then connects. */
    private void connect(String auto, String streams, String... podcasts) throws Exception {
        // One AudioPlayer feature with id 1 carries all the streams; each podcast follows as a
        // feature of its own.
        StringBuilder features = new StringBuilder("{\"id\": 1, \"type\": \"AUDIO_PLAYER\", \"name\": \"Live\", \"streams\": [" + streams + "]}");
        for (String podcast : podcasts) {
            features.append(", ").append(podcast);
        }
        File config = _folder.newFile();
        // The replace covers the whole config text, including the auto section.
        Files.write(config.toPath(), ("{\"features\": [" + features + "], \"auto\": " + auto + "}").replace("URL", _base)
                .getBytes(StandardCharsets.UTF_8));
        _configServer = AppConfigServer.start(0, config);
        // commit writes synchronously, so the server setting is in place before any service is
        // created.
        _app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("com.quavaren.wallaby.WALLABY_SERVER", _configServer.getServerUrl()).commit();

        // The companion, MediaService and DownloadService are registered before the browser
        // service is created, so any bind to them finds a binder.
        bindable(WallabyMediaCompanionService.class);
        _mediaService = bindable(MediaService.class);
        bindable(DownloadService.class);
        WallabyMediaBrowserService service = bindable(WallabyMediaBrowserService.class);
        // The browser binds with the MediaBrowserService action, so that binder is registered for
        // this exact intent rather than for the component alone.
        Intent intent = new Intent("android.media.browse.MediaBrowserService").setComponent(new ComponentName(_app, WallabyMediaBrowserService.class));
        shadowOf(_app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));

        // A one-element array lets the anonymous callback set a flag that the wait reads.
        final boolean[] connected = new boolean[1];
        _browser = new MediaBrowserCompat(_app, intent.getComponent(), new MediaBrowserCompat.ConnectionCallback() {
            @Override
            public void onConnected() {
                connected[0] = true;
            }
        }, null);
        _browser.connect();
        // The connection completes on the main looper, so it needs waitFor to pump it.
        waitFor(() -> connected[0]);
    }

    private <T extends android.app.Service> T bindable(Class<T> type) {
        ServiceController<T> controller = Robolectric.buildService(type).create();
        _services.add(controller);
        Intent intent = new Intent(_app, type);
        shadowOf(_app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), controller.get().onBind(intent));
        return controller.get();
    }

    /** Runs the main looper and hands started MediaService commands to it until done. */
    private void waitFor(Callable<Boolean> done) throws Exception {
        // The deadline is ten seconds of uptime. Each round idles again after handing over
        // commands, so work they post runs before the check.
        long end = SystemClock.uptimeMillis() + 10000;
        while (true) {
            shadowOf(getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(_app).getNextStartedService()) != null) {
                // Started intents meant for other services are taken off the queue and ignored.
                if (intent.getComponent().getClassName().equals(MediaService.class.getName())) {
                    _mediaService.onStartCommand(intent, 0, 1);
                }
            }
            shadowOf(getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            // The timeout assertion is reached only after a failed check, so a condition met just
            // at the deadline still passes.
            assertTrue("timed out", SystemClock.uptimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** "id title" of each child of parentId. */
    private List<String> children(String parentId) throws Exception {
        final List<String> items = new ArrayList<>();
        final boolean[] loaded = new boolean[1];
        // Children arrive through the callback; unsubscribing afterwards keeps repeated calls from
        // leaving subscriptions behind.
        _browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String id, List<MediaBrowserCompat.MediaItem> children) {
                for (MediaBrowserCompat.MediaItem child : children) {
                    // Each entry is the media id, a space, then the title, the form the assertions
                    // spell out.
                    items.add(child.getMediaId() + " " + child.getDescription().getTitle());
                }
                loaded[0] = true;
            }
        });
        waitFor(() -> loaded[0]);
        _browser.unsubscribe(parentId);
        return items;
    }

    /** What MediaService's session hears from a controller (Auto). */
    private MediaSession.Callback session() {
        // Fetched by reflection from MediaService's _mediaSession; unwrapping two levels of
        // mCallback reaches the platform callback, so the test calls it directly instead of going
        // through a controller.
        MediaSessionCompat session = ReflectionHelpers.getField(_mediaService, "_mediaSession");
        return ReflectionHelpers.getField(ReflectionHelpers.getField(session.getMediaSession(), "mCallback"), "mCallback");
    }

    /** Episodes play in Android's MediaPlayer: Robolectric's needs to know the file. */
    private void assertPlaying(String url, MediaService.StreamType type) throws Exception {
        // Registered before waiting, so the shadow MediaPlayer can prepare the URL once
        // MediaService opens it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // getOriginalStreamUrl matching the URL shows the command reached MediaService and that it
        // picked this source.
        waitFor(() -> url.equals(_mediaService.getOriginalStreamUrl()));
        assertEquals(type, _mediaService.getStreamType());
    }

    @Test
    public void autoBrowsesStreamsAndPodcastsAndPlaysThem() throws Exception {
        connect("{\"streamMenuName\": \"Stations\", \"podcastMenuName\": \"Shows\"}",
                stream(7, "Rock One") + ", " + stream(8, "Jazz Two"), podcast(4, "Morning"), podcast(5, "Evening"));

        // With two streams and two podcasts, the root holds two menus, named from the auto
        // section.
        assertEquals(List.of("wallaby.stream.MENU Stations", "wallaby.podcast.MENU Shows"), children(_browser.getRoot()));
        // A stream's media id is wallaby.stream.<id>.<url>, for example
        // wallaby.stream.8.<base>/s8.mp3.
        String jazz = "wallaby.stream.8." + _base + "/s8.mp3";
        assertEquals(List.of("wallaby.stream.7." + _base + "/s7.mp3 Rock One", jazz + " Jazz Two"), children("wallaby.stream.MENU"));
        assertEquals(List.of("wallaby.podcast.4 Morning", "wallaby.podcast.5 Evening"), children("wallaby.podcast.MENU"));
        // Episode ids are wallaby.episode.<podcast id>.<index>, with the index counted from 0 in
        // feed order.
        assertEquals(List.of("wallaby.episode.5.0 Episode 0 of 5", "wallaby.episode.5.1 Episode 1 of 5",
                "wallaby.episode.5.2 Episode 2 of 5"), children("wallaby.podcast.5"));

        session().onPlayFromMediaId(jazz, null);
        assertPlaying(_base + "/s8.mp3", MediaService.StreamType.LIVE_STREAM);

        session().onPlayFromMediaId("wallaby.episode.5.1", null);
        assertPlaying(_base + "/ep5-1.mp3", MediaService.StreamType.PODCAST);
        // Playing episode 1 fills the PlayQueue with the podcast's episodes at position 1, so
        // moving next gives episode 2.
        assertEquals(1, PlayQueue.getInstance().getPosition());
        PlayQueue.getInstance().moveToNext();
        assertEquals(_base + "/ep5-2.mp3", PlayQueue.getInstance().current().getMediaLink());
    }

    @Test
    public void voiceSearchPlaysTheMatchOrReportsNoMatchingContent() throws Exception {
        connect("{}", stream(7, "Rock One") + ", " + stream(8, "Jazz Two"), podcast(4, "Morning"));
        // Browsing first loads the streams and podcast 4's episodes, which the searches below
        // depend on.
        children(_browser.getRoot());
        children("wallaby.podcast.4");

        // "jazz" matches the stream named Jazz Two even though the case differs.
        session().onPlayFromSearch("jazz", null);
        assertPlaying(_base + "/s8.mp3", MediaService.StreamType.LIVE_STREAM);
        // the episodes' names are searched too, once loaded
        session().onPlayFromSearch("episode 2", null);
        // "episode 2" matches only Episode 2 of 4, so ep4-2 plays.
        assertPlaying(_base + "/ep4-2.mp3", MediaService.StreamType.PODCAST);

        session().onPlayFromSearch("polka", null);
        MediaControllerCompat controller = new MediaControllerCompat(_app, _browser.getSessionToken());
        // A search with no match puts the session in STATE_ERROR, with a message that suggests the
        // first stream's name.
        waitFor(() -> controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_ERROR);
        assertEquals("No matching content found. Try \"Rock One\".", controller.getPlaybackState().getErrorMessage().toString());
    }

    @Test
    public void aSingleStreamAndPodcastAreListedAtTheRootAndExcludedStreamsLeftOut() throws Exception {
        // excludeFromAuto drops stream 8, leaving one stream and one podcast, and these are listed
        // straight at the root instead of inside menus.
        connect("{}", stream(7, "Rock One") + ", {\"id\": 8, \"name\": \"Hidden\", \"url\": \"URL/h.mp3\", \"excludeFromAuto\": true}",
                podcast(4, "Morning"));

        assertEquals(List.of("wallaby.stream.7." + _base + "/s7.mp3 Rock One", "wallaby.podcast.4 Morning"),
                children(_browser.getRoot()));
    }

    @Test
    public void aCustomPodcastMenuLaysOutTheRootAndItsFolders() throws Exception {
        // showStreams false hides the streams. podcastMenu lays out the root: feature 5 on its
        // own, then a folder named More holding 4, an unknown id 99 and the excluded 6.
        connect("{\"showStreams\": false, \"podcastMenu\": [{\"featureId\": 5},"
                        + " {\"name\": \"More\", \"items\": [{\"featureId\": 4}, {\"featureId\": 99}, {\"featureId\": 6}]}]}",
                stream(7, "Rock One"), podcast(4, "Morning"), podcast(5, "Evening"),
                podcast(6, "Hidden").replace("}", ", \"excludeFromAuto\": true}"));

        // A folder's media id is CUSTOM_MENU.<index in podcastMenu>, so the second entry becomes
        // CUSTOM_MENU.1.
        assertEquals(List.of("wallaby.podcast.5 Evening", "CUSTOM_MENU.1 More"), children(_browser.getRoot()));
        // a podcast the menu names shows even when excluded from Auto; an unknown id is left out
        assertEquals(List.of("wallaby.podcast.4 Morning", "wallaby.podcast.6 Hidden"), children("CUSTOM_MENU.1"));
        // An index beyond the menu gives an empty list rather than an error.
        assertEquals(List.of(), children("CUSTOM_MENU.7"));
        // The excluded podcast can still be browsed: its feed lists three episodes.
        assertEquals(3, children("wallaby.podcast.6").size());
    }
}
