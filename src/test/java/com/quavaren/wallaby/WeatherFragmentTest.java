/*
 * Robolectric tests of WeatherFragment. Each test starts a local weather server from a JSON stub,
 * and the App subclass points the weather endpoint at it. Location is faked through
 * FakePlayServices. A test hosts the fragment in FragmentContainerActivity or the full home, lets
 * the first refresh connect and ask for a location, hands a Location straight to
 * onLocationChanged, then waits for the shown text. FakePlayServices' static failure and
 * lastClient are shared across tests, so setUp clears them every time; lastClient.calls counts
 * calls made on the fake client and is used to check refresh timing.
 */
package com.quavaren.wallaby;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.google.android.gms.common.ConnectionResult;
import com.quavaren.standin.AppConfigServer;
import com.quavaren.standin.WeatherServer;
import com.quavaren.wallaby.feature.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The FakePlayServices shadows are installed for every test here, so location comes from them and
 * from their static fields.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WeatherFragmentTest.App.class,
        shadows = {FakePlayServices.Availability.class, FakePlayServices.Builder.class})
public class WeatherFragmentTest {

    /** The app, with the weather API's loopback address (R.string.weather_api_endpoint_format) sent to the test's stand-in. */
    public static class App extends WallabyApplication {
        private RequestQueue _queue;

        @Override
        public RequestQueue getRequestQueue() {
            // The queue is built on first use and then reused, so all requests share it. NoCache
            // means every request reaches the server and is counted in getRequests.
            if (_queue == null) {
                _queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack(
                        url -> url.replace("http://127.0.0.1:8480", _weather.getServerUrl()))));
                _queue.start();
            }
            return _queue;
        }
    }

    // It is static because the App's URL rewriter reads it; each setUp assigns it again.
    private static WeatherServer _weather;
    private Application _app;
    private SharedPreferences _settings;

    @Before
    public void setUp() throws Exception {
        _weather = WeatherServer.start(0, new File("stubs/weather.json"));
        // Resetting the fake's static fields keeps one test's failure or client from leaking into
        // the next.
        FakePlayServices.failure = null;
        FakePlayServices.lastClient = null;
        _app = RuntimeEnvironment.getApplication();
        // Coarse location is granted by default; turnedOffIsRememberedUntilTurnedOn revokes it.
        shadowOf(_app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        _settings = _app.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Hosts bind MediaService, so it must be bindable before any activity is built.
        TestViews.serveMediaService();
    }

    @After
    public void tearDown() {
        _weather.stop();
    }

    /** On the home, a location gives the weather there; switching the unit shows Celsius. */
    @Test
    public void homeShowsWeatherForLocationAndSwitchesUnit() throws Exception {
        AppConfigServer config = AppConfigServer.start(0, new File("stubs/appconfig.json"));
        try {
            FragmentContainerActivity home = LauncherActivityTest.startHome(config.getServerUrl());
            locate(home);
            // The test waits on the text because the weather reply arrives through the request
            // queue's own threads.
            TestViews.idleUntil(() -> "72°F".equals(text(home, R.id.weatherTemperature)));
            assertEquals("SANTA ANA", text(home, R.id.weatherStatus));
            assertEquals(View.INVISIBLE, home.findViewById(R.id.weatherProgress).getVisibility());
            assertEquals(0xFFFFFFFF, ((TextView) home.findViewById(R.id.weatherStatus)).getCurrentTextColor());
            // The first request asks for weather by coordinates, written with six decimals; the
            // stub answers it with 72°F and SANTA ANA.
            assertTrue(_weather.getRequests().get(0).startsWith("/data/2.5/weather?lat=33.680000&lon=-117.870000&"));
            TestViews.idleUntil(() -> ((ImageView) home.findViewById(R.id.weatherImage)).getDrawable() != null);
            // The second request fetches the icon, so the temperature plus the icon make exactly
            // two requests.
            assertEquals("/img/w/01d.png", _weather.getRequests().get(1));

            // Saving the unit alone changes nothing on screen. The broadcast makes the fragment
            // redraw from the weather it already holds, which is why the request count stays at
            // two.
            WeatherFragment.setWeatherUnitCelcius(_settings, true);
            AppSettings.broadcastSettingChange(home, AppSettings.SettingType.WEATHER_UNIT, true);
            shadowOf(getMainLooper()).idle();
            assertEquals("22°C", text(home, R.id.weatherTemperature));
            assertEquals("redrawn, not asked again", 2, _weather.getRequests().size());
            // one refresh is due 15 minutes on (it asks for a location: 2 calls), also when opened twice
            int calls = FakePlayServices.lastClient.calls;
            shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(15));
            assertEquals(calls + 2, FakePlayServices.lastClient.calls);
            // Opening twice must not stack refreshes: after another 15 minutes the count reaches
            // calls + 4, one refresh of 2 calls more, not two.
            find(home.getSupportFragmentManager()).onOpened();
            find(home.getSupportFragmentManager()).onOpened();
            shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(15));
            assertEquals(calls + 4, FakePlayServices.lastClient.calls);
        } finally {
            // The config server is stopped in finally, so a failed assertion still frees it.
            config.stop();
        }
    }

    /** The unit the user chose wins over the config's default; without a choice the default holds. */
    @Test
    public void savedUnitWinsOverConfigDefault() throws Exception {
        // host(true) sets Celsius as the default; with no saved choice that default holds, so 22°C
        // shows.
        FragmentContainerActivity host = host(true).get();
        locate(host);
        TestViews.idleUntil(() -> "22°C".equals(text(host, R.id.weatherTemperature)));

        // Saving Fahrenheit explicitly makes the next host show 72°F, even though its default is
        // still Celsius.
        WeatherFragment.setWeatherUnitCelcius(_settings, false);
        FragmentContainerActivity next = host(true).get();
        locate(next);
        TestViews.idleUntil(() -> "72°F".equals(text(next, R.id.weatherTemperature)));
    }

    /** Refusing the location turns weather off: the turn-on button shows, also on the next start, until it is tapped. */
    @Test
    public void turnedOffIsRememberedUntilTurnedOn() throws Exception {
        shadowOf(_app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<FragmentContainerActivity> controller = host(false);
        FragmentContainerActivity host = controller.get();
        // 100 ms lets the fragment request the permission; the shadow records the request instead
        // of showing a prompt.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        ShadowActivity.PermissionsRequest request = shadowOf(host).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, request.requestedPermissions);
        // The result is delivered between pause and resume, as on a device, where the permission
        // prompt pauses the activity.
        controller.pause();
        host.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        controller.resume();
        assertEquals(View.VISIBLE, host.findViewById(R.id.weatherTurnOnButton).getVisibility());
        assertEquals(View.GONE, host.findViewById(R.id.weatherContent).getVisibility());
        // The refusal is stored in settings, and that stored value is what the next start reads.
        assertFalse(WeatherFragment.isWeatherEnabled(_settings));

        // Cleared so that a null value afterwards shows the second host never built a location
        // client.
        FakePlayServices.lastClient = null;
        FragmentContainerActivity next = host(false).get();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.VISIBLE, next.findViewById(R.id.weatherTurnOnButton).getVisibility());
        assertNull("no location asked", FakePlayServices.lastClient);

        // Granted before the tap, so turning weather on can go straight to connecting.
        shadowOf(_app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        next.findViewById(R.id.weatherTurnOnButton).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(WeatherFragment.isWeatherEnabled(_settings));
        assertEquals(View.VISIBLE, next.findViewById(R.id.weatherContent).getVisibility());
        assertTrue(FakePlayServices.lastClient.isConnected());
    }

    /** A failed weather request keeps the last weather; a failed location request says it is unable to get the location. */
    @Test
    public void failedRequestsKeepWeatherOrSayUnableToGetLocation() throws Exception {
        ActivityController<FragmentContainerActivity> controller = host(false);
        FragmentContainerActivity host = controller.get();
        WeatherFragment fragment = locate(host);
        TestViews.idleUntil(() -> "72°F".equals(text(host, R.id.weatherTemperature)));

        // With the server stopped, the next refresh's weather request fails.
        _weather.stop();
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(15));
        // The refresh first shows the getting-location status. Once a location arrives, the
        // weather request fails, and the test checks that SANTA ANA and 72°F still show.
        assertEquals(host.getString(R.string.weather_getting_location), text(host, R.id.weatherStatus));
        fragment.onLocationChanged(location(33.68, -117.87));
        TestViews.idleUntil(() -> "SANTA ANA".equals(text(host, R.id.weatherStatus)));
        assertEquals("72°F", text(host, R.id.weatherTemperature));

        // With failure set to SERVICE_DISABLED across a stop and start, the refresh 15 minutes
        // later cannot get a location and a dialog reports it.
        controller.pause().stop();
        FakePlayServices.failure = new ConnectionResult(ConnectionResult.SERVICE_DISABLED);
        controller.start().resume();
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(15));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(host.getString(R.string.weather_unable_to_get_location),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    /** The host showing a WeatherFragment with this default unit, as a feature host does. */
    private ActivityController<FragmentContainerActivity> host(boolean celsius) {
        // setup() runs create, start and resume, so the fragment is live when the controller is
        // returned.
        return Robolectric.buildActivity(FragmentContainerActivity.class, FragmentContainerActivity.createIntent(_app,
                WeatherFragment.class.getName(), WeatherFragment.newInstance(0xFF000000, celsius).getArguments())).setup();
    }

    /** Lets the first refresh connect and ask for a location, then delivers one as the fused location provider does. */
    private static WeatherFragment locate(FragmentContainerActivity host) throws InterruptedException {
        return locate(host, 33.68, -117.87);
    }

    static WeatherFragment locate(FragmentContainerActivity host, double latitude, double longitude) throws InterruptedException {
        // 100 ms lets the first refresh start; the wait then holds until the fake client has
        // received a call, so the location arrives while a request is pending.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        TestViews.idleUntil(() -> FakePlayServices.lastClient != null && FakePlayServices.lastClient.calls > 0);
        WeatherFragment fragment = find(host.getSupportFragmentManager());
        // The fragment's listener is called directly; nothing passes through the fake client's own
        // delivery.
        fragment.onLocationChanged(location(latitude, longitude));
        return fragment;
    }

    private static Location location(double latitude, double longitude) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    // A depth-first search through child fragment managers, so a WeatherFragment nested inside
    // another fragment is found too; returns null when there is none.
    static WeatherFragment find(FragmentManager manager) {
        for (Fragment fragment : manager.getFragments()) {
            WeatherFragment found = fragment instanceof WeatherFragment ? (WeatherFragment) fragment
                    : find(fragment.getChildFragmentManager());
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String text(FragmentContainerActivity host, int id) {
        // Throws if the id is missing or the view is not a TextView.
        return ((TextView) host.findViewById(id)).getText().toString();
    }
}
