/*
 * End-to-end Robolectric tests of the audio podcast feature. setUp starts a local HTTP server that
 * serves an RSS feed of three episodes and 32000-byte audio files. It also gives each episode URL
 * 2-second media info for Robolectric's MediaPlayer shadow, and creates the companion, media and
 * download services, each bound so that binds reach that single instance. start() writes a
 * one-feature config, runs the launcher and builds the home. await() drives everything
 * asynchronous: it delivers queued start commands to the matching service, advances the main
 * looper's clock and polls a condition.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.jacobsmedia.view.AlertDialogFragment;
import com.jacobsmedia.view.ListDialogFragment;
import com.quavaren.standin.AppConfigServer;
import com.quavaren.media.MediaService;
import com.quavaren.wallaby.data.FeedItem;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** A podcast feature lists its episodes and plays, seeks, downloads, deletes, favours and shares them. */
@RunWith(RobolectricTestRunner.class)
public class PodcastTest {
    private final Application _app = RuntimeEnvironment.getApplication();
    private HttpServer _server;
    private String _base;
    /**
     * Kept in creation order: companion, media, download. media() relies on the media service
     * being at index 1.
     */
    private final List<ServiceController<?>> _services = new ArrayList<>();
    /**
     * Set only by start(), and tearDown stops it, so every test must call start().
     */
    private AppConfigServer _configServer;
    /**
     * The controller is kept so that tests can drive the home's lifecycle and rebuild it from its
     * intent.
     */
    private ActivityController<FragmentContainerActivity> _home;

    @Before
    public void setUp() throws IOException {
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        _server.createContext("/", this::serve);
        _server.start();
        _base = "http://127.0.0.1:" + _server.getAddress().getPort();
        // Robolectric's MediaPlayer plays by the clock: each episode lasts 2 s.
        for (int i = 0; i < 3; i++) {
            addMediaInfo(_base + "/ep" + i + ".mp3");
        }
        service(WallabyMediaCompanionService.class);
        service(MediaService.class);
        service(DownloadService.class);
    }

    @After
    public void tearDown() {
        for (ServiceController<?> controller : _services) {
            controller.destroy();
        }
        _server.stop(0);
        _configServer.stop();
    }

    private static void addMediaInfo(String url) {
        // 2000 ms duration and no preparation delay, so an episode ends 2 s of looper clock after
        // it starts.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    /** One instance of the service answers both binds and start commands. */
    private void service(Class<? extends Service> type) {
        // The service is created but not started; its start commands arrive later through await().
        ServiceController<?> controller = Robolectric.buildService(type).create();
        _services.add(controller);
        // Any bind with an intent for this class returns this instance's binder, so binding and
        // start commands reach the same object.
        shadowOf(_app).setComponentNameAndServiceForBindServiceForIntent(new Intent(_app, type), new ComponentName(_app, type),
                controller.get().onBind(new Intent()));
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        if (path.equals("/feed.xml")) {
            StringBuilder feed = new StringBuilder("<rss><channel><title>Pods</title><item><title>Soon</title></item>"); // no enclosure: not listed
            for (int i = 0; i < 3; i++) {
                feed.append("<item><title>Episode ").append(i).append("</title><description>About ").append(i)
                        .append("</description><enclosure url=\"").append(_base).append("/ep").append(i).append(".mp3\"/></item>");
            }
            body = feed.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("/ep")) {
            // An all-zero body with an audio content type; its 32000-byte length is checked after
            // the download.
            body = new byte[32000];
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        } else {
            // A length of -1 sends no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** Runs the main looper, the clock and the start commands sent to the services until the condition holds. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        // Fails through the assertion once 20 s pass without the condition holding.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Drains every queued start command each round and delivers each one to the service
            // whose class name matches the intent's component, with start id 1. Intents for any
            // other component are dropped.
            for (Intent intent; (intent = shadowOf(_app).getNextStartedService()) != null; ) {
                for (ServiceController<?> controller : _services) {
                    if (controller.get().getClass().getName().equals(intent.getComponent().getClassName())) {
                        controller.withIntent(intent).startCommand(0, 1);
                    }
                }
            }
            // idleFor advances the looper clock by 20 ms, which moves the clock-driven MediaPlayer
            // forward; the sleep gives the HTTP and download threads real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    /** Starts the app on a config whose home is the podcast feature, and follows the launcher to it. */
    private FragmentContainerActivity start(String feedUrl) throws Exception {
        File file = File.createTempFile("podcast", ".json");
        // Id 5 is the feature id the favourites check uses later.
        Files.write(file.toPath(), ("{settings: {title: KBRT}, features: [{id: 5, type: RSS_FEED, audio: true, name: Pods, url: '"
                + feedUrl + "'}]}").getBytes(StandardCharsets.UTF_8));
        _configServer = AppConfigServer.start(0, file);
        LauncherActivity launcher = LauncherActivityTest.launch(_configServer.getServerUrl());
        Intent[] home = new Intent[1];
        // A one-element array lets the lambda store the started intent.
        TestViews.idleUntil(() -> (home[0] = shadowOf(launcher).getNextStartedActivity()) != null);
        _home = Robolectric.buildActivity(FragmentContainerActivity.class, home[0]).setup();
        return _home.get();
    }

    private MediaService media() {
        return (MediaService) _services.get(1).get();
    }

    private AudioFeedPlayerFragment player(FragmentContainerActivity host) {
        return find(host.getSupportFragmentManager().getFragments());
    }

    /**
     * Depth-first search through child fragment managers; it returns the first player found, or
     * null.
     */
    private static AudioFeedPlayerFragment find(List<Fragment> fragments) {
        for (Fragment fragment : fragments) {
            AudioFeedPlayerFragment player = fragment instanceof AudioFeedPlayerFragment ? (AudioFeedPlayerFragment) fragment
                    : find(fragment.getChildFragmentManager().getFragments());
            if (player != null) {
                return player;
            }
        }
        return null;
    }

    private boolean playing(FragmentContainerActivity host, String link) {
        View play = host.findViewById(R.id.audioFeedPlayerPlayButton);
        // Requires the selected play button and a matching URL from the media service, so a remote
        // URL and a downloaded file's URI are told apart.
        return play != null && play.isSelected()
                && link.equals(media().getOriginalStreamUrl());
    }

    @Test
    public void podcastListsEpisodesPlaysSeeksPausesSkipsAutoplaysDownloadsFavoursShares() throws Exception {
        FragmentContainerActivity host = start(_base + "/feed.xml");
        ViewGroup list = (ViewGroup) ((ViewGroup) host.findViewById(R.id.audioRssFeedEpisodes)).getChildAt(0);
        // The "Soon" item has no enclosure, so there are three rows, and position n shows Episode
        // n.
        await(() -> list.getChildCount() == 3);
        assertEquals("Episode 1", ((TextView) list.getChildAt(1).findViewById(R.id.audioRssFeedItemTitle)).getText().toString());
        assertEquals(3, ((WallabyApplication) _app).getAudioRssFeedItems().size());

        // choose an episode: it plays, the time and the seek bar move
        list.getChildAt(1).performClick();
        await(() -> playing(host, _base + "/ep1.mp3"));
        SeekBar seekBar = (SeekBar) host.findViewById(R.id.audioFeedPlayerSeekBar);
        TextView time = (TextView) host.findViewById(R.id.audioFeedPlayerTime);
        await(() -> seekBar.getProgress() > 0 && !time.getText().toString().equals("0:00"));
        assertEquals("Episode 1", ((TextView) host.findViewById(R.id.audioFeedPlayerTitle)).getText().toString());

        // pause, seek, resume
        host.findViewById(R.id.audioFeedPlayerPlayButton).performClick();
        await(() -> !host.findViewById(R.id.audioFeedPlayerPlayButton).isSelected());
        // Seeking to progress 500 is expected to put the 2000 ms episode at about 1000 ms, within
        // 300 ms.
        player(host).onProgressChanged(seekBar, 500, true);
        // The looper is idled so the seek reaches the media service before its position is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1000, media().getCurrentPosition(), 300);
        host.findViewById(R.id.audioFeedPlayerPlayButton).performClick();
        await(() -> playing(host, _base + "/ep1.mp3"));

        // next and previous
        player(host).onNextClick();
        await(() -> playing(host, _base + "/ep2.mp3"));
        player(host).onPreviousClick();
        await(() -> playing(host, _base + "/ep1.mp3"));

        // autoplay: at its end, episode 1 goes on to episode 2
        host.findViewById(R.id.audioFeedPlayerAutoplayButton).performClick();
        assertTrue(_app.getSharedPreferences("settings", 0).getBoolean("com.quavaren.wallaby.AUDIO_AUTO_PLAY", false));
        await(() -> playing(host, _base + "/ep2.mp3"));

        // download episode 2, then it plays from its file
        host.findViewById(R.id.audioFeedPlayerDownloadButton).performClick();
        Button download = (Button) host.findViewById(R.id.audioFeedPlayerDownloadButton);
        // The button is checked for being enabled as well as for its text, so the wait ends only
        // when the download has finished.
        await(() -> download.isEnabled() && download.getText().toString().equals(host.getString(R.string.audio_downloaded)));
        DownloadManager downloads = DownloadManager.getInstance(_app);
        // Index 2 is Episode 2, because the item without an enclosure is not stored.
        FeedItem episode2 = ((WallabyApplication) _app).getAudioRssFeedItems().get(2);
        File file = new File(downloads.getDownload(episode2).filePath);
        assertEquals(32000, file.length());
        // Episode 0 is played first so that choosing episode 2 again starts it afresh, now from
        // its downloaded file.
        list.getChildAt(0).performClick();
        await(() -> playing(host, _base + "/ep0.mp3"));
        String fileUri = Uri.fromFile(file).toString();
        // The file URI gets the same 2-second media info as the remote URLs.
        addMediaInfo(fileUri);
        list.getChildAt(2).performClick();
        await(() -> playing(host, fileUri));

        // delete the download, after confirming
        download.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialogFragment confirm = (AlertDialogFragment) player(host).getChildFragmentManager().findFragmentByTag("alert");
        ((AlertDialog) confirm.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> !file.exists() && download.getText().toString().equals(host.getString(R.string.audio_download)));
        // The manager is a shared instance, so it is closed here.
        downloads.close();

        // favourite and share the episode shown
        host.findViewById(R.id.audioFeedPlayerFavoriteButton).performClick();
        // Favourites are kept per feature; 5 is the config's feature id.
        assertTrue(FavoriteManager.getInstance(_app, 5).isFavorite(episode2));
        host.findViewById(R.id.audioFeedPlayerShareButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListDialogFragment share = (ListDialogFragment) host.getSupportFragmentManager().findFragmentByTag("list");
        // The third share entry is expected to start a chooser whose wrapped intent carries "title
        // - description" as its text.
        shadowOf(((AlertDialog) share.getDialog()).getListView()).performItemClick(2);
        Intent email = shadowOf(host).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Episode 2 - About 2"));
    }

    /** A finished episode plays again from its start; the stopped screen stops updating the time; the player comes back after the process dies. */
    @Test
    public void finishedEpisodeReplaysStoppedScreenRestsAndPlayerSurvivesProcessDeath() throws Exception {
        FragmentContainerActivity host = start(_base + "/feed.xml");
        ViewGroup list = (ViewGroup) ((ViewGroup) host.findViewById(R.id.audioRssFeedEpisodes)).getChildAt(0);
        await(() -> list.getChildCount() == 3);
        list.getChildAt(1).performClick();
        await(() -> playing(host, _base + "/ep1.mp3"));
        // Autoplay is off in this test, so the play button deselects once the 2 s episode ends.
        await(() -> !host.findViewById(R.id.audioFeedPlayerPlayButton).isSelected()); // at its end, autoplay off
        host.findViewById(R.id.audioFeedPlayerPlayButton).performClick();
        await(() -> playing(host, _base + "/ep1.mp3"));
        // Replaying starts again from the beginning, under 500 ms in.
        assertTrue(media().getCurrentPosition() < 500);

        // Private fields are read by reflection to see whether the time updater is scheduled.
        Handler handler = ReflectionHelpers.getField(player(host), "_handler");
        Runnable updater = ReflectionHelpers.getField(player(host), "_playerUpdater");
        _home.pause().stop();
        // While the screen is stopped, no update of the time may be pending.
        assertFalse(handler.hasCallbacks(updater));
        _home.start().resume();
        await(() -> handler.hasCallbacks(updater));

        Bundle state = new Bundle();
        // The state is saved and the activity destroyed, then a new one is built from the same
        // intent and state; the services stay alive throughout.
        _home.pause().stop().saveInstanceState(state).destroy();
        FragmentContainerActivity again = Robolectric.buildActivity(FragmentContainerActivity.class, _home.getIntent()).setup(state).get();
        await(() -> again.findViewById(R.id.audioFeedPlayerTitle) != null);
        assertEquals("Episode 1", ((TextView) again.findViewById(R.id.audioFeedPlayerTitle)).getText().toString());
    }

    @Test
    public void feedThatCannotLoadSaysSo() throws Exception {
        // The server answers any unknown path with a 404, so this feed fails to load.
        FragmentContainerActivity host = start(_base + "/missing.xml");
        TextView status = (TextView) host.findViewById(R.id.audioRssFeedStatus);
        await(() -> status.getText().toString().equals(host.getString(R.string.audio_rss_feed_load_error)));
        assertEquals(View.VISIBLE, status.getVisibility());
    }
}
