package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quavaren.media.MediaService;
import com.quavaren.media.SongManager;
import com.quavaren.media.Song;
import com.quavaren.standin.AppConfigServer;
import com.quavaren.standin.SongInfoServer;
import com.quavaren.wallaby.feature.AudioPlayer;
import com.android.volley.toolbox.NetworkImageView;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/** The live radio screen against streams and preroll answers served on loopback. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerFragmentTest {
    private static final int FRAME = 417; // MPEG-1 layer III frame, 128 kbit/s, 44.1 kHz

    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();
    private final Application _app = RuntimeEnvironment.getApplication();
    /**
     * Synchronized because the server threads append while the test thread reads and compares the
     * list.
     */
    private final List<String> _requests = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer _server;
    private String _base;
    /**
     * Volatile because the server threads read these flags: _closing ends every open stream, and
     * _textPreroll switches the preroll answer.
     */
    private volatile boolean _closing;
    private volatile boolean _textPreroll;
    private ActivityController<FragmentContainerActivity> _home;
    private ServiceController<MediaService> _service;
    private int _startId;

    @Before
    public void setUp() throws IOException {
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        _server.createContext("/", this::serve);
        // A cached pool lets a stream stay open while other requests are still answered.
        _server.setExecutor(Executors.newCachedThreadPool());
        _server.start();
        // Port 0 takes a free port, so the base URL is built from the address actually bound.
        _base = "http://127.0.0.1:" + _server.getAddress().getPort();
        TestViews.addSilentMp3Decoder(4608); // stereo
        bind(Robolectric.buildService(WallabyMediaCompanionService.class).create().get());
        _service = Robolectric.buildService(MediaService.class).create();
        // The MediaService controller is kept so idleUntil can feed it commands and tearDown can
        // destroy it.
        bind(_service.get());
    }

    private void bind(android.app.Service service) {
        Intent intent = new Intent(_app, service.getClass());
        // Registers the service's binder with the shadow application, so binding to that class
        // connects to this very instance.
        shadowOf(_app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    @After
    public void tearDown() {
        // Set before the server stops so the streaming handlers leave their wait loops.
        _closing = true;
        _service.destroy();
        _server.stop(0);
    }

    /** /live*: an MP3 stream whose ICY metadata names a song; /preroll*: the answer named by the query. */
    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().toString();
        _requests.add(path);
        if (path.startsWith("/preroll")) {
            // The text answer carries no audio link, while the audio answer points back to this
            // server for the ad and its confirmation.
            byte[] body = (_textPreroll ? "{\"type\": \"audio\", \"text\": \"KBRT thanks its sponsors\"}"
                    : "{\"type\": \"audio\", \"link\": \"" + _base + "/ad.mp3\", \"confirmationLink\": \""
                    + _base + "/confirm\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            return;
        }
        if (!path.startsWith("/live")) {
            // A -1 length sends headers with no body; only /confirm succeeds and any other path
            // gets 404.
            exchange.sendResponseHeaders(path.equals("/confirm") ? 200 : 404, -1);
            exchange.close();
            return;
        }
        // 115 frames of FRAME bytes make 47955 bytes; each frame starts with the same four header
        // bytes and is zero after them.
        byte[] frames = new byte[FRAME * 115];
        for (int i = 0; i < frames.length; i += FRAME) {
            frames[i] = (byte) 0xFF;
            frames[i + 1] = (byte) 0xFB;
            frames[i + 2] = (byte) 0x90;
            frames[i + 3] = (byte) 0xC4;
        }
        byte[] meta = "StreamTitle='The Artist-The Title';".getBytes(StandardCharsets.UTF_8);
        // An ICY block is one length byte counting 16-byte units, then the text padded with zeros:
        // the 35-byte title needs (35 + 15) / 16 = 3 units, giving a 49-byte block that starts
        // with 3.
        byte[] block = new byte[1 + (meta.length + 15) / 16 * 16];
        block[0] = (byte) ((meta.length + 15) / 16);
        System.arraycopy(meta, 0, block, 1, meta.length);
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        // The metadata interval equals one run of frames, so the reader expects a block after
        // every 47955 audio bytes.
        exchange.getResponseHeaders().set("icy-metaint", String.valueOf(frames.length));
        // Length 0 sends the body chunked with no declared length, as a live stream has none.
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        try {
            out.write(frames);
            out.write(block);
            out.write(frames);
            // A lone zero byte is an empty metadata block at the second interval, so the title
            // sent earlier stays.
            out.write(0);
            out.flush();
            // The connection stays open until teardown, so the player sees a stream that never
            // ends; a failed write means the player has closed it.
            while (!_closing) {
                Thread.sleep(50);
            }
        } catch (IOException | InterruptedException e) {
            // the player closed the stream
        }
        exchange.close();
    }

    private String config(String playerSize) throws Exception {
        // Stream 11 has a low-bandwidth URL and album art, 12 a link preroll, and 13 an
        // instreamatic preroll and no stopped text; the settings key LAST_STREAM_3 that the tests
        // use ends in this feature's id 3.
        return "{\"id\": 3, \"type\": \"AUDIO_PLAYER\", \"name\": \"KBRT Live\", \"playerSize\": \"" + playerSize + "\","
                + " \"buttons\": [{\"type\": 1}], \"streams\": ["
                + "{\"id\": 11, \"name\": \"KBRT\", \"url\": \"" + _base + "/live\", \"urlLowBandwidth\": \"" + _base + "/live-low\","
                + " \"stoppedText\": \"KBRT 740 AM\","
                + " \"hasAlbumArt\": true, \"image\": \"http://localhost:8086/station.png\"},"
                + "{\"id\": 12, \"name\": \"KBRT Two\", \"url\": \"" + _base + "/live2\", \"stoppedText\": \"Two\","
                + " \"preroll\": {\"link\": \"" + _base + "/preroll\"}},"
                + "{\"id\": 13, \"name\": \"Voice\", \"url\": \"" + _base + "/live3\","
                + " \"preroll\": {\"instreamatic\": {\"siteId\": \"1\", \"playerId\": \"2\"}}}]}";
    }

    /** The app's start with a config whose home is the player: the launcher, then the home it opens. */
    private FragmentActivity start(String playerSize) throws Exception {
        // TemporaryFolder refuses a second file of the same name, so start can run only once per
        // test.
        File file = _folder.newFile("config.json");
        Files.write(file.toPath(), ("{\"features\": [" + config(playerSize) + "]}").getBytes(StandardCharsets.UTF_8));
        AppConfigServer server = AppConfigServer.start(0, file);
        try {
            LauncherActivity launcher = LauncherActivityTest.launch(server.getServerUrl());
            List<Intent> home = new ArrayList<>();
            // The launcher's next started activity is the home; add returns true, so the wait ends
            // as soon as the intent is caught.
            idleUntil(() -> {
                Intent next = shadowOf(launcher).getNextStartedActivity();
                return next != null && home.add(next);
            });
            _home = Robolectric.buildActivity(FragmentContainerActivity.class, home.get(0));
            // a player broadcast (another player stopping) as the player starts, before the service connects and a stream is chosen
            _home.get().getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
                @Override
                public void onFragmentStarted(FragmentManager manager, Fragment fragment) {
                    if (fragment instanceof AudioPlayerFragment) {
                        LocalBroadcastManager.getInstance(_app).sendBroadcastSync(new Intent("com.quavaren.media.STOPPED"));
                    }
                }
            }, true);
            FragmentActivity host = _home.setup().get();
            idleUntil(() -> host.findViewById(R.id.audioPlayerTextView) != null);
            return host;
        } finally {
            server.stop();
        }
    }

    /** Runs the main looper, hands the service the commands sent to it, until the condition holds. */
    private void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // The 20 s limit is wall-clock time, while the looper advances 20 ms of simulated time per
        // round.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            Intent command;
            while ((command = shadowOf(_app).getNextStartedService()) != null) {
                // Intents without an action are taken off the queue but not delivered.
                if (command.getAction() != null) {
                    _service.withIntent(command).startCommand(0, ++_startId);
                }
            }
            // Commands are delivered before the looper runs, so anything they post is handled in
            // the same round.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            // On timeout the message lists every request seen, which shows how far playback got.
            assertTrue("timed out; requests " + _requests, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Picks an entry of the list dialog shown in a fragment manager. */
    private static ListView pick(FragmentManager manager, int index) {
        // The list dialog is found by its tag "list", and the index is passed as both position and
        // id.
        ListView list = ((AlertDialog) ((DialogFragment) manager.findFragmentByTag("list")).getDialog()).getListView();
        list.performItemClick(null, index, index);
        return list;
    }

    private static String text(FragmentActivity host) {
        return ((TextView) host.findViewById(R.id.audioPlayerTextView)).getText().toString();
    }

    /** Stopped text, play to the song by-line, favourite, share, stop, pick another stream. */
    @Test
    public void playsStreamShowsSongAndPicksStream() throws Exception {
        FragmentActivity host = start("SMALL_WITH_BUTTONS");
        // With no remembered stream, the player opens on the first stream and shows its stopped
        // text.
        assertEquals("KBRT 740 AM", text(host));

        host.findViewById(R.id.audioPlayerPlayButton).performClick();
        // The text changes once the title after the first run of frames is read; artist and title
        // are split at the hyphen and shown with spaces around it.
        idleUntil(() -> text(host).equals("The Artist - The Title"));
        assertTrue(_service.get().isPlaying());
        assertEquals("/live-low", _requests.get(0)); // automatic quality on mobile data

        View favorite = host.findViewById(R.id.audioPlayerFavoriteButton);
        favorite.performClick();
        assertTrue(favorite.isSelected());
        // The favourite is stored with the stream's id 11 and name, next to artist and title.
        assertTrue(SongManager.getInstance(_app).isFavorite(new Song("The Artist", "The Title", null, 11, "KBRT")));
        host.findViewById(R.id.audioPlayerShareButton).performClick();
        // One round with an always-true condition lets the share dialog appear before an entry is
        // picked.
        idleUntil(() -> true);
        pick(host.getSupportFragmentManager(), 2); // email
        // The started activity is a chooser, and the email intent sits in its EXTRA_INTENT.
        Intent email = shadowOf(host).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Listening to The Artist - The Title on KBRT"));

        host.findViewById(R.id.audioPlayerPlayButton).performClick();
        idleUntil(() -> !_service.get().isPlaying());
        assertEquals("KBRT 740 AM", text(host));

        ((ViewGroup) host.findViewById(R.id.audioPlayerButton2)).getChildAt(0).performClick();
        idleUntil(() -> true);
        // The stream list is shown two levels down: in the child manager of the first child of the
        // home's first fragment.
        ListView list = pick(host.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager()
                .getFragments().get(0).getChildFragmentManager(), 1);
        assertEquals(3, list.getCount());
        assertEquals("KBRT Two", list.getItemAtPosition(1));
        idleUntil(() -> true);
        assertEquals("Two", text(host));
        // The picked stream is remembered per player, so the next start opens on stream 12.
        assertEquals(12, _app.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getInt("com.quavaren.wallaby.LAST_STREAM_3", 0));
    }

    /** The preroll rules: the remembered stream's audio preroll plays and is confirmed first; a voice-ad preroll without an ad goes on. */
    @Test
    public void prerollsPlayBeforeTheStream() throws Exception {
        // Remembering stream 12 makes the player open on the stream with a link preroll.
        _app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt("com.quavaren.wallaby.LAST_STREAM_3", 12).commit();
        // The shadow player gives the ad 1000 ms and no preparation delay, so the ad ends and the
        // stream can follow.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(_base + "/ad.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        FragmentActivity host = start("LARGE_WITH_ALBUM_ART");
        assertEquals("Two", text(host));

        host.findViewById(R.id.audioPlayerPlayButton).performClick();
        idleUntil(() -> _requests.contains("/live2"));
        // The preroll is fetched, its confirmation link is called, and only then is the stream
        // requested.
        assertEquals(List.of("/preroll", "/confirm", "/live2"), _requests.subList(0, 3));

        host.findViewById(R.id.audioPlayerPlayButton).performClick();
        ((ViewGroup) host.findViewById(R.id.audioPlayerButton2)).getChildAt(0).performClick();
        idleUntil(() -> true);
        pick(host.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager()
                .getFragments().get(0).getChildFragmentManager(), 2);
        host.findViewById(R.id.audioPlayerPlayButton).performClick();
        idleUntil(() -> _requests.contains("/live3"));
        // Four requests mean /live3 came right after the first three: the instreamatic preroll
        // asks this server nothing and, with no ad, the stream starts.
        assertEquals(4, _requests.size());
    }

    /** A text-only preroll's dialog closes itself after 15 s, also while the screen is stopped. */
    @Test
    public void textPrerollDialogClosesWhileTheScreenIsStopped() throws Exception {
        // The preroll answer now has text but no audio link.
        _textPreroll = true;
        _app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt("com.quavaren.wallaby.LAST_STREAM_3", 12).commit();
        FragmentActivity host = start("COMPACT");
        host.findViewById(R.id.audioPlayerPlayButton).performClick();
        FragmentManager player = host.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager()
                .getFragments().get(0).getChildFragmentManager();
        // Both must hold: the dialog is up and the stream has already started behind it.
        idleUntil(() -> player.findFragmentByTag("preroll") != null && _requests.contains("/live2"));
        // With the activity stopped, 15 s of looper time pass; the dialog has to close on its own
        // timer.
        _home.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        // Returning and idling lets any pending dismissal run before the check.
        _home.start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(player.findFragmentByTag("preroll"));
    }

    /** HIGH and LOW hold on any network; automatic quality takes the full rate on Wi-Fi. */
    @Test
    public void streamChoiceByQualityAndNetwork() throws Exception {
        FragmentActivity host = start("COMPACT");
        SharedPreferences settings = _app.getSharedPreferences("settings", Context.MODE_PRIVATE);
        settings.edit().putString(AudioPlayer.PREF_STREAM_QUALITY, "HIGH").commit();
        View play = host.findViewById(R.id.audioPlayerPlayButton);
        play.performClick();
        idleUntil(() -> _requests.contains("/live"));
        // Every second click stops playback, so each play below opens a fresh request.
        play.performClick();
        ConnectivityManager connectivity = (ConnectivityManager) _app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi only changes the AUTO choice; LOW still takes the low-bandwidth URL.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        settings.edit().putString(AudioPlayer.PREF_STREAM_QUALITY, "LOW").commit();
        play.performClick();
        idleUntil(() -> _requests.contains("/live-low"));
        play.performClick();
        settings.edit().putString(AudioPlayer.PREF_STREAM_QUALITY, "AUTO").commit();
        play.performClick();
        // On Wi-Fi, AUTO takes the full-rate /live, whereas the first test saw /live-low on the
        // default network.
        idleUntil(() -> _requests.size() == 3);
        assertEquals(List.of("/live", "/live-low", "/live"), _requests);
    }

    /** Album art: the music search's art for a catalogue song, the stream's image for a song it lacks. */
    @Test
    public void largePlayerShowsAlbumArtFromSearch() throws Exception {
        File catalogue = _folder.newFile("songs.json");
        Files.write(catalogue.toPath(), "[{\"artist\": \"The Artist\", \"title\": \"The Title\", \"artworkUrl100\": \"http://localhost:8086/a.png\"}]".getBytes());
        SongInfoServer search = SongInfoServer.start(8086, catalogue);
        try {
            FragmentActivity host = start("LARGE_WITH_ALBUM_ART");
            NetworkImageView image = host.findViewById(R.id.audioPlayerImage);
            View play = host.findViewById(R.id.audioPlayerPlayButton);
            play.performClick();
            // The image view keeps its URL in the private field mUrl, which is read by reflection
            // to see which art was chosen.
            idleUntil(() -> "http://localhost:8086/a.png".equals(ReflectionHelpers.<String>getField(image, "mUrl")));
            assertEquals("The Artist - The Title", text(host));

            play.performClick();
            idleUntil(() -> !_service.get().isPlaying());
            // With the catalogue emptied, the next lookup finds no song, so the player falls back
            // to the stream's own image.
            Files.write(catalogue.toPath(), "[]".getBytes());
            play.performClick();
            idleUntil(() -> text(host).equals("The Artist - The Title"));
            assertEquals("http://localhost:8086/station.png", ReflectionHelpers.<String>getField(image, "mUrl"));
        } finally {
            // Stopped in finally so that port 8086 is freed even when an assertion fails.
            search.stop();
        }
    }
}
