/*
 * Robolectric tests open an RSS feed as the app's home and check its item screen: the title,
 * subtitle, author, date and image chosen by tag settings, the HTML body, the link to the next
 * article and the inline audio player that plays through MediaService. A local HttpServer on a
 * free port answers every path with the same two-item feed and records each requested path, so a
 * test can wait for the image to be fetched. start() writes a config whose only feature is that
 * feed, follows the launcher to the home activity and waits for both items to be listed. Playback
 * only moves once runServiceCommands() hands the queued start intents to the MediaService
 * controller.
 */
package com.quavaren.wallaby;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quavaren.media.MediaService;
import com.quavaren.standin.AppConfigServer;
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
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RssFeedItemFragmentTest {
    private final Application _app = RuntimeEnvironment.getApplication();
    private HttpServer _server;
    private String _base;
    private ServiceController<MediaService> _media;
    /**
     * Written from the server's threads while the test thread reads it, hence a thread-safe list.
     */
    private final List<String> _requests = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets the feed as the body; only the path is recorded.
        _server.createContext("/", exchange -> {
            _requests.add(exchange.getRequestURI().getPath());
            byte[] body = feed().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        _server.start();
        _base = "http://127.0.0.1:" + _server.getAddress().getPort();
        // bindService reaches the app's own services, as on a device
        _media = TestViews.serveMediaService();
    }

    @After
    public void tearDown() {
        _media.destroy();
        _server.stop(0);
    }

    /**
     * The first item carries every tag, an escaped title, an audio enclosure and a CDATA body; the
     * second has only title, description and link, so it is the last article.
     */
    private String feed() {
        return "<rss><channel><item><title>First &amp; best</title><subtitle>The subtitle</subtitle><author>Ann Writer</author>"
                + "<pubDate>Wed, 01 May 2024 10:00:00 +0000</pubDate><image>" + _base + "/one.png</image>"
                + "<enclosure url=\"" + _base + "/one.mp3\" type=\"audio/mpeg\"/>"
                + "<description><![CDATA[<p>Body <b>one</b></p>]]></description><link>" + _base + "/one</link></item>"
                + "<item><title>Second</title><description>Two</description><link>" + _base + "/two</link></item>"
                + "</channel></rss>";
    }

    /** Runs the start commands the app sent to MediaService. */
    private void runServiceCommands() {
        // Robolectric does not run started services, so each queued intent is passed to
        // onStartCommand with start id 1.
        Intent intent;
        while ((intent = shadowOf(_app).getNextStartedService()) != null) {
            _media.get().onStartCommand(intent, 0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, its clock moving, until the condition holds (30 s at most). */
    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Moves the looper clock 20 ms and sleeps 20 ms of real time each round, letting server
        // and background threads progress; gives up after 30 s of real time and fails with timed
        // out.
        long end = System.currentTimeMillis() + 30000;
        boolean done;
        while (!(done = condition.getAsBoolean()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue("timed out", done);
    }

    /** The app's start on a config whose home is an RssFeed with these tag settings and inline audio; its list has loaded. */
    private ActivityController<FragmentContainerActivity> start(String tags) throws Exception {
        File config = File.createTempFile("appconfig", ".json");
        config.deleteOnExit();
        // Single quotes are turned into double quotes afterwards; the tag settings are spliced in
        // before mediaType, so a non-empty value must end with a comma.
        Files.write(config.toPath(), ("{'settings': {'title': 'KBRT'}, 'features': [{'id': 5, 'type': 'RSS_FEED', 'name': 'News',"
                + "'url': '" + _base + "/feed.xml', 'colors': {'background': '#FFFFFF', 'foreground': '#112233'},"
                + tags + "'mediaType': 3, 'mediaDisplayType': 3}]}").replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        AppConfigServer server = AppConfigServer.start(0, config);
        LauncherActivity launcher = LauncherActivityTest.launch(server.getServerUrl());
        Intent[] home = new Intent[1];
        idleUntil(() -> (home[0] = shadowOf(launcher).getNextStartedActivity()) != null);
        // The launcher has fetched the config once it starts the home, so the server can stop.
        server.stop();
        ActivityController<FragmentContainerActivity> controller = Robolectric.buildActivity(FragmentContainerActivity.class, home[0]).setup();
        // Both feed items must be listed before a test clicks one.
        idleUntil(() -> ((ListView) container(controller.get()).getView().findViewById(R.id.rssFeedList)).getAdapter().getCount() == 2);
        // Gives the enclosure 60 s of media so the player has a position to show.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(_base + "/one.mp3"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        return controller;
    }

    /**
     * Two levels down: the activity's container fragment, then the feature fragment in its child
     * manager.
     */
    private static RssFeedContainerFragment container(FragmentContainerActivity activity) {
        return (RssFeedContainerFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragmentContainerContainer).getChildFragmentManager().findFragmentById(R.id.featureHostContent);
    }

    /** An RSS article from the app's start: the config's home is an RssFeed. */
    @Test
    public void listsTheFeedShowsAnItemGoesToTheNextAndPlaysItsAudioInline() throws Exception {
        // The date tag's output format turns the feed's date into the yyyy-MM-dd form checked
        // below.
        RssFeedContainerFragment container = container(start("'titleTag': {'html': true}, 'subtitleTag': {'tag': 'subtitle'},"
                + " 'authorTag': {}, 'dateTag': {'outputFormat': 'yyyy-MM-dd'}, 'imageTag': {}, ").get());
        ListView list = container.getView().findViewById(R.id.rssFeedList);

        // A null row view is enough; the click position picks the first item.
        list.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        View item = container.getChildFragmentManager().findFragmentById(R.id.rssFeedItem).getView();
        assertEquals("First & best", text(item, R.id.feedItemDetailTitle));
        assertEquals("The subtitle", text(item, R.id.feedItemDetailSubtitle));
        assertEquals("Ann Writer", text(item, R.id.feedItemDetailAuthor));
        assertEquals("2024-05-01", text(item, R.id.feedItemDetailDate));
        // The image tag's URL is fetched from the local server, which records the path.
        idleUntil(() -> _requests.contains("/one.png"));
        // The body's HTML reaches the WebView unchanged from the CDATA section.
        assertTrue(shadowOf((android.webkit.WebView) item.findViewById(R.id.feedItemDetailContent))
                .getLastLoadDataWithBaseURL().data.contains("<p>Body <b>one</b></p>"));
        assertEquals("Second", text(item, R.id.feedItemDetailNextArticleTitle));

        // inline audio: play through MediaService, the time and seek bar move
        runServiceCommands();
        View play = item.findViewById(R.id.feedItemMediaPlayerPlayButton);
        play.performClick();
        runServiceCommands();
        // The button turns selected once the service reports that it plays.
        idleUntil(play::isSelected);
        assertTrue(_media.get().isPlaying());
        // Three seconds of looper time move the seek bar, two more change the time text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(((SeekBar) item.findViewById(R.id.feedItemMediaPlayerSeekBar)).getProgress() > 0);
        String time = text(item, R.id.feedItemMediaPlayerTime);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(time.equals(text(item, R.id.feedItemMediaPlayerTime)));

        item.findViewById(R.id.feedItemDetailNextArticleTitle).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View next = container.getChildFragmentManager().findFragmentById(R.id.rssFeedItem).getView();
        assertEquals("Second", text(next, R.id.feedItemDetailTitle));
        // The second item is the last, so it has no next article.
        assertEquals(View.GONE, next.findViewById(R.id.feedItemDetailNextArticle).getVisibility());
    }

    /** Without a title tag the audio plays too; while the screen is stopped the time is not updated, after it is again. */
    @Test
    public void playsWithoutTitleTagAndUpdatesTimeOnlyWhileStarted() throws Exception {
        // Empty tag settings: no title tag, yet the audio must still play.
        ActivityController<FragmentContainerActivity> home = start("");
        RssFeedContainerFragment container = container(home.get());
        ((ListView) container.getView().findViewById(R.id.rssFeedList)).performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment item = container.getChildFragmentManager().findFragmentById(R.id.rssFeedItem);
        runServiceCommands();
        View play = item.getView().findViewById(R.id.feedItemMediaPlayerPlayButton);
        play.performClick();
        runServiceCommands();
        idleUntil(play::isSelected);

        // Private fields of the item fragment; the test relies on these names.
        Handler handler = ReflectionHelpers.getField(item, "_handler");
        Runnable updater = ReflectionHelpers.getField(item, "_playerUpdater");
        // Stopping the screen must remove the pending updater; starting it again must post it
        // anew.
        home.pause().stop();
        assertFalse(handler.hasCallbacks(updater));
        home.start().resume();
        idleUntil(() -> handler.hasCallbacks(updater));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
