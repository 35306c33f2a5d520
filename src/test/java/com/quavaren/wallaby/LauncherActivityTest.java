/*
 * Robolectric tests of app start-up and of the fragment hosts. launch() stores a config server URL
 * in the "settings" preferences and starts LauncherActivity, which fetches the app config and
 * starts the home FragmentContainerActivity. startHome() catches that started intent, builds the
 * home from it and waits until its scrolling container has children. The tests check what the home
 * shows for the bundled sample config and for a generated config whose RSS feeds come from a local
 * HTTP server. They also check the error shown when the config server is down, and that the hosts
 * pass the config on and log analytics events. PodcastTest reuses launch().
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import org.robolectric.RuntimeEnvironment;

import com.localytics.android.Localytics;
import com.quavaren.standin.AppConfigServer;
import com.quavaren.wallaby.data.AppConfig;
import com.quavaren.wallaby.feature.FeatureUnavailableFragment;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    /** The launcher loads the sample config from the stand-in and the home shows, styled by it. */
    @Test
    public void startShowsHomeFromConfigServer() throws Exception {
        // Port 0 picks any free port; the sample file path is relative to the working directory.
        AppConfigServer server = AppConfigServer.start(0, new File("stubs/appconfig.json"));
        try {
            FragmentContainerActivity home = startHome(server.getServerUrl());

            Toolbar toolbar = home.findViewById(R.id.toolbar);
            assertEquals("KBRT", toolbar.getTitle().toString());
            assertEquals(0xFFB71C1C, ((ColorDrawable) toolbar.getBackground()).getColor());
            // banner above the scroller; content by display type: top, by position, bottom
            ViewGroup items = home.findViewById(R.id.scrollingContainerItems);
            // The first child of the items is expected to be the weather banner.
            assertNotNull("the weather banner", items.getChildAt(0).findViewById(R.id.weatherContent));
            // the sample's RSS feed names no feed URL, so its list lays out no items
            assertEquals("[KBRT Live, Talk to us]", TestViews.texts(home.findViewById(R.id.scrollingContainerScrollContainer)).toString());
            // The API names are stored under "apis"; the check requires only that TWITTER is among
            // them.
            assertTrue(home.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("apis", "").contains("TWITTER"));
        } finally {
            server.stop();
        }
    }

    /** Another config: its title; date feeds merge though one fails and an item has no date; Back closes a detail. */
    @Test
    public void otherConfigsHomeMergesDateFeedsAndBackClosesDetail() throws Exception {
        HttpServer feeds = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        feeds.createContext("/", exchange -> {
            // /a and /b each serve two items, one of them without a date. For any other path, such
            // as /gone, Map.get returns null, so the body becomes
            // "<rss><channel>null</channel></rss>" and is sent with a 404.
            String items = Map.of("/a", item("A3", 3) + item("A1", 1), "/b", item("B2", 2) + "<item><title>B</title></item>")
                    .get(exchange.getRequestURI().getPath());
            byte[] body = ("<rss><channel>" + items + "</channel></rss>").getBytes();
            // Even on a 404 the body is written with its declared length.
            exchange.sendResponseHeaders(items == null ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        feeds.start();
        // A JSON feature fragment left open after the host and port. Each use below appends a
        // path, an id and a closing brace. Single quotes become double quotes when the file is
        // written.
        String feed = ",{'type': 'RSS_FEED', 'parent': 1, 'displayType': 'INLINE_BY_DATE',"
                + " 'colors': {'background': '#FFFFFF', 'foreground': '#000000'}, 'url': 'http://127.0.0.1:" + feeds.getAddress().getPort();
        File config = File.createTempFile("appconfig", ".json");
        config.deleteOnExit();
        // A scrolling container with id 1 and three children: 2 fetches /a, 3 fetches /b, 4
        // fetches /gone.
        Files.write(config.toPath(), ("{'settings': {'title': 'WKRP 1530'}, 'features': [{'id': 1, 'type': 'SCROLLING_CONTAINER', 'colors': {'background': '#FFFFFF'}}"
                + feed + "/a', 'id': 2}" + feed + "/b', 'id': 3}" + feed + "/gone', 'id': 4}]}").replace('\'', '"').getBytes());
        AppConfigServer server = AppConfigServer.start(0, config);
        try {
            FragmentContainerActivity home = startHome(server.getServerUrl());
            assertEquals("WKRP 1530", ((Toolbar) home.findViewById(R.id.toolbar)).getTitle().toString());
            ViewGroup scroll = home.findViewById(R.id.scrollingContainerScrollContainer);
            // Items from both feeds merge newest first by day: A3 (day 3), B2 (day 2), A1 (day 1).
            // The undated B comes last, and the failed /gone feed adds nothing.
            assertEquals("[A3, B2, A1, B]", TestViews.texts(scroll).toString());
            scroll.getChildAt(0).performClick();
            // The click's fragment transaction runs only once the looper is idled.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertNotNull(home.findViewById(R.id.feedItemDetailTitle));
            // The first Back pops the detail and leaves the activity open; only the second Back
            // finishes it.
            home.onBackPressed();
            assertNull(home.findViewById(R.id.feedItemDetailTitle));
            assertFalse(home.isFinishing());
            home.onBackPressed();
            assertTrue(home.isFinishing());
        } finally {
            server.stop();
            feeds.stop(0);
        }
    }

    private static String item(String title, int day) {
        // A 0 is prefixed to the day, so only days 1 to 9 give the two-digit day the date format
        // needs.
        return "<item><title>" + title + "</title><pubDate>0" + day + " May 2024 10:00:00 +0000</pubDate></item>";
    }

    @Test
    public void configServerDownShowsError() throws Exception {
        AppConfigServer server = AppConfigServer.start(0, new File("stubs/appconfig.json"));
        // The server is stopped before the launch, so the config fetch to its URL fails.
        server.stop();
        LauncherActivity launcher = launch(server.getServerUrl());
        // Waits until the status shows the config error; after that no activity may have been
        // started.
        TestViews.idleUntil(() -> ((TextView) launcher.findViewById(R.id.launcherStatus)).getText().toString()
                .equals(launcher.getString(R.string.launcher_config_error)));
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    /** The host shows the named fragment, hands the config on, and logs events to analytics. */
    @Test
    public void hostPassesConfigOnAndLogsEvents() throws Exception {
        // A minimal config with one WEATHER feature, id 7. It is the only feature with parent 0.
        AppConfig config = new AppConfig("{\"features\": [{\"id\": 7, \"type\": \"WEATHER\", \"name\": \"W\"}]}");
        Bundle configBundle = new Bundle();
        // The config travels as a bundle holding the parcelable, under the same key that the
        // intent extra uses.
        configBundle.putParcelable("com.quavaren.wallaby.APP_CONFIG", config);
        Intent intent = FragmentContainerActivity.createIntent(RuntimeEnvironment.getApplication(),
                FeatureUnavailableFragment.class.getName(), FeatureUnavailableFragment.newInstance(config.getFeaturesWithParent(0).get(0)).getArguments())
                .putExtra("com.quavaren.wallaby.APP_CONFIG", configBundle);
        TestViews.serveMediaService();
        FragmentContainerActivity host = Robolectric.buildActivity(FragmentContainerActivity.class, intent).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        FeatureUnavailableFragment fragment = (FeatureUnavailableFragment) host.getSupportFragmentManager()
                .findFragmentById(R.id.fragmentContainerContainer);
        // The host marks the fragment's arguments to say the fragment is shown in a container.
        assertTrue(fragment.getArguments().getBoolean("com.quavaren.wallaby.fragmentInContainer"));
        // No config is given to this intent, yet the started intent is expected to carry the
        // host's config bundle.
        fragment.startActivity(FullscreenFragmentContainerActivity.createIntent(host, FeatureUnavailableFragment.class.getName(), null));
        Bundle passed = shadowOf(host).getNextStartedActivity().getBundleExtra("com.quavaren.wallaby.APP_CONFIG");
        assertEquals(7, ((AppConfig) passed.getParcelable("com.quavaren.wallaby.APP_CONFIG")).getFeaturesWithParent(0).get(0).getId());

        host.logEvent(EventTrackerInterface.EventType.STREAM_START, "KBRT", "WiFi");
        List<String> events = Localytics.getTaggedEvents();
        // Only the newest tagged event is checked. Streaming=No is added by the host; it is not
        // among the arguments.
        assertEquals("Stream Start {Connection=WiFi, Stream=KBRT, Streaming=No}", events.get(events.size() - 1));
    }

    /** Both hosts show a fragment given with no args bundle. */
    @Test
    public void hostsTakeNoArgsBundle() {
        TestViews.serveMediaService();
        FragmentContainerActivity host = Robolectric.buildActivity(FragmentContainerActivity.class, FragmentContainerActivity
                .createIntent(RuntimeEnvironment.getApplication(), Fragment.class.getName(), null)).setup().get();
        assertNotNull(host.getSupportFragmentManager().findFragmentById(R.id.fragmentContainerContainer));
        FullscreenFragmentContainerActivity full = Robolectric.buildActivity(FullscreenFragmentContainerActivity.class,
                FullscreenFragmentContainerActivity.createIntent(host, Fragment.class.getName(), null)).setup().get();
        // The full-screen host puts the fragment in android.R.id.content, not in the container
        // view.
        assertNotNull(full.getSupportFragmentManager().findFragmentById(android.R.id.content));
    }

    static LauncherActivity launch(String serverUrl) {
        // commit() writes synchronously, so the launcher built next already reads this URL.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("com.quavaren.wallaby.WALLABY_SERVER", serverUrl).commit();
        // setup() takes the launcher through create, start and resume, which begins the config
        // fetch.
        return Robolectric.buildActivity(LauncherActivity.class).setup().get();
    }

    /** Launches, follows the launcher to the home and waits until its features are laid out. */
    static FragmentContainerActivity startHome(String serverUrl) throws InterruptedException {
        LauncherActivity launcher = launch(serverUrl);
        List<Intent> started = new ArrayList<>();
        // Each getNextStartedActivity call consumes an intent, so the first one is stored. add
        // returns true, which ends the wait.
        TestViews.idleUntil(() -> {
            Intent next = shadowOf(launcher).getNextStartedActivity();
            return next != null && started.add(next);
        });
        TestViews.serveMediaService();
        FragmentContainerActivity home = Robolectric.buildActivity(FragmentContainerActivity.class, started.get(0)).setup().get();
        // Waits until the container both exists and has children, because the features are laid
        // out asynchronously after the config is handed on.
        TestViews.idleUntil(() -> home.findViewById(R.id.scrollingContainerScrollContainer) != null
                && ((ViewGroup) home.findViewById(R.id.scrollingContainerScrollContainer)).getChildCount() > 0);
        return home;
    }
}
