package com.quavaren.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.quavaren.standin.Auth0Server;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.Registration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class Auth0ClientTest {
    private static final String CONNECTION = "Username-Password-Authentication";

    private Auth0Server _server;
    private FragmentActivity _activity;
    private Registration _registration;

    @Before
    public void setUp() throws Exception {
        _server = new Auth0Server(0, 3600 * 1000L);
        _server.start();
        _activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        _registration = (Registration) Feature.fromJson(new JSONObject().put("id", 9).put("type", "REGISTRATION")
                .put("clientId", "client1").put("domain", _server.getUrl()).put("databaseConnection", CONNECTION));
    }

    @After
    public void tearDown() {
        _server.stop();
    }

    @Test
    public void userLevelsFollowLoginAndTheProfileMetadata() throws Exception {
        Provider provider = new Provider();
        Auth0Client client = _registration.createClient(_activity, provider);
        // Before any login only the empty level and loggedout pass, so an empty userLevel counts
        // as available.
        assertTrue(available(client, ""));
        assertTrue(available(client, "loggedout"));
        assertFalse(available(client, "loggedin"));
        assertFalse(available(client, "has tier"));

        client.createMember("ann@example.com", "secret1");
        // finished collects every loginFinished result, so this waits for a successful one, not
        // just any callback.
        waitFor(() -> provider.finished.contains(true));
        assertTrue(available(client, "loggedin"));
        assertFalse(available(client, "loggedout"));

        // the service gives the user metadata; the next start loads it silently
        _server.getUserMetadata(CONNECTION, "ann@example.com").put("tier", "gold member");
        _server.getUserMetadata(CONNECTION, "ann@example.com").put("points", 2.9);
        _server.getUserMetadata(CONNECTION, "ann@example.com").put("vip", true);
        _server.getUserMetadata(CONNECTION, "ann@example.com").put("beta", false);
        Provider restarted = new Provider();
        client = _registration.createClient(_activity, restarted);
        // The new client loads the stored session without a prompt, and onUserLevelChanged is the
        // only sign that the metadata has arrived; probing earlier would see an empty profile.
        waitFor(() -> restarted.levelChanges > 0);

        assertTrue(available(client, "has tier"));
        // has only checks that the key exists: tier was stored, level never was.
        assertFalse(available(client, "has level"));
        assertTrue(available(client, "true vip"));
        assertFalse(available(client, "true beta"));
        assertTrue(available(client, "false beta"));
        // false needs a stored boolean false, and tier holds a string, so it fails.
        assertFalse(available(client, "false tier"));
        assertTrue(available(client, "equals tier gold member"));
        // equals takes the rest of the level, spaces included, as the value and matches it whole,
        // so "gold" alone fails.
        assertFalse(available(client, "equals tier gold"));
        // numbers compare as whole numbers
        assertTrue(available(client, "compare points = 2"));
        // Points 2.9 is taken as 2, so = 2 and < 3 hold while >= 3 fails; tier is not a number, so
        // no comparison on it passes.
        assertFalse(available(client, "compare points >= 3"));
        assertTrue(available(client, "compare points < 3"));
        assertTrue(available(client, "compare points != 5"));
        assertFalse(available(client, "compare tier > 1"));
        // malformed or unknown levels make the feature unavailable
        assertFalse(available(client, "compare points > many"));
        assertFalse(available(client, "compare points"));
        assertFalse(available(client, "compare points ~ 2"));
        assertFalse(available(client, "admin"));
        // Extra words after has key also make the level unknown.
        assertFalse(available(client, "has tier now"));

        client.logout();
        assertFalse(available(client, "loggedin"));
        // After logout the metadata no longer counts either, not only the login state.
        assertFalse(available(client, "has tier"));
    }

    private static boolean available(Auth0Client client, String userLevel) throws Exception {
        // The WEATHER type only carries the userLevel into isFeatureAvailable.
        return client.isFeatureAvailable(Feature.fromJson(new JSONObject().put("id", 1)
                .put("type", "WEATHER").put("userLevel", userLevel)));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Records the client's callbacks in call order so the test can wait on them.
     */
    static class Provider implements RegistrationFeatureProvider {
        final List<Boolean> started = new ArrayList<>();
        final List<Boolean> finished = new ArrayList<>();
        int levelChanges;

        @Override public void onSessionStarted(boolean showLoginPrompt) { started.add(showLoginPrompt); }
        @Override public void loginStarted() { }
        @Override public void loginFinished(boolean loggedIn) { finished.add(loggedIn); }
        @Override public void onUserLevelChanged() { levelChanges++; }
        @Override public void showWebsite(String url, Integer foreground, Integer background) { }
    }
}
