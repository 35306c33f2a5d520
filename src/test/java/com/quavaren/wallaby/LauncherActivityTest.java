package com.quavaren.wallaby;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import org.robolectric.RuntimeEnvironment;

import com.localytics.android.Localytics;
import com.quavaren.standin.AppConfigServer;
import com.quavaren.wallaby.data.AppConfig;
import com.quavaren.wallaby.feature.FeatureUnavailableFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    /** J1: the launcher loads the sample config from the stand-in and the home shows, styled by it. */
    @Test
    public void startShowsHomeFromConfigServer() throws Exception {
        AppConfigServer server = AppConfigServer.start(0, new File("stubs/appconfig.json"));
        try {
            FragmentContainerActivity home = startHome(server.getServerUrl());

            Toolbar toolbar = home.findViewById(R.id.toolbar);
            assertEquals("KBRT", toolbar.getTitle().toString());
            assertEquals(0xFFB71C1C, ((ColorDrawable) toolbar.getBackground()).getColor());
            // banner above the scroller; content by display type: top, by position, bottom
            ViewGroup items = home.findViewById(R.id.scrollingContainerItems);
            assertNotNull("the weather banner", items.getChildAt(0).findViewById(R.id.weatherContent));
            // the sample's RSS feed names no feed URL, so its list lays out no items
            assertEquals("[KBRT Live, Talk to us]", TestViews.texts(home.findViewById(R.id.scrollingContainerScrollContainer)).toString());
            assertTrue(home.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("apis", "").contains("TWITTER"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void configServerDownShowsError() throws Exception {
        AppConfigServer server = AppConfigServer.start(0, new File("stubs/appconfig.json"));
        server.stop();
        LauncherActivity launcher = launch(server.getServerUrl());
        TestViews.idleUntil(() -> ((TextView) launcher.findViewById(R.id.launcherStatus)).getText().toString()
                .equals(launcher.getString(R.string.launcher_config_error)));
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    /** J2: the host shows the named fragment, hands the config on, and logs events to analytics. */
    @Test
    public void hostPassesConfigOnAndLogsEvents() throws Exception {
        AppConfig config = new AppConfig("{\"features\": [{\"id\": 7, \"type\": \"WEATHER\", \"name\": \"W\"}]}");
        Bundle configBundle = new Bundle();
        configBundle.putParcelable("com.quavaren.wallaby.APP_CONFIG", config);
        Intent intent = FragmentContainerActivity.createIntent(RuntimeEnvironment.getApplication(),
                FeatureUnavailableFragment.class.getName(), FeatureUnavailableFragment.newInstance(config.getFeaturesWithParent(0).get(0)).getArguments())
                .putExtra("com.quavaren.wallaby.APP_CONFIG", configBundle);
        TestViews.serveMediaService();
        FragmentContainerActivity host = Robolectric.buildActivity(FragmentContainerActivity.class, intent).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        FeatureUnavailableFragment fragment = (FeatureUnavailableFragment) host.getSupportFragmentManager()
                .findFragmentById(R.id.fragmentContainerContainer);
        assertTrue(fragment.getArguments().getBoolean("com.quavaren.wallaby.fragmentInContainer"));
        fragment.startActivity(FullscreenFragmentContainerActivity.createIntent(host, FeatureUnavailableFragment.class.getName(), null));
        Bundle passed = shadowOf(host).getNextStartedActivity().getBundleExtra("com.quavaren.wallaby.APP_CONFIG");
        assertEquals(7, ((AppConfig) passed.getParcelable("com.quavaren.wallaby.APP_CONFIG")).getFeaturesWithParent(0).get(0).getId());

        host.logEvent(EventTrackerInterface.EventType.STREAM_START, "KBRT", "WiFi");
        List<String> events = Localytics.getTaggedEvents();
        assertEquals("Stream Start {Connection=WiFi, Stream=KBRT, Streaming=No}", events.get(events.size() - 1));
    }

    static LauncherActivity launch(String serverUrl) {
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("com.quavaren.wallaby.WALLABY_SERVER", serverUrl).commit();
        return Robolectric.buildActivity(LauncherActivity.class).setup().get();
    }

    /** Launches, follows the launcher to the home and waits until its features are laid out. */
    static FragmentContainerActivity startHome(String serverUrl) throws InterruptedException {
        LauncherActivity launcher = launch(serverUrl);
        List<Intent> started = new ArrayList<>();
        TestViews.idleUntil(() -> {
            Intent next = shadowOf(launcher).getNextStartedActivity();
            return next != null && started.add(next);
        });
        TestViews.serveMediaService();
        FragmentContainerActivity home = Robolectric.buildActivity(FragmentContainerActivity.class, started.get(0)).setup().get();
        TestViews.idleUntil(() -> home.findViewById(R.id.scrollingContainerScrollContainer) != null
                && ((ViewGroup) home.findViewById(R.id.scrollingContainerScrollContainer)).getChildCount() > 0);
        return home;
    }
}
