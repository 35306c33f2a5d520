/*
 * Robolectric test walks the Auth0 registration flow end to end: the welcome screen, creating an
 * account, what the home shows while logged in, logout, a refused login, password reset and the
 * remind-later and skip reminders. setUp writes an app config with a home container, two
 * RECORD_AUDIO features (one only for logged-in users) and a REGISTRATION feature aimed at a local
 * Auth0Server, serves it with AppConfigServer, and tearDown stops both servers. Helpers wait for
 * the launcher's login fragment, follow each started activity into a freshly built
 * FragmentContainerActivity, look for shown text by walking the view tree and read then dismiss
 * the tagged alert dialog. The Auth0Prefs preferences are read directly to check what login,
 * logout and reminders store.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.quavaren.registration.Auth0LoginFragment;
import com.quavaren.standin.Auth0Server;
import com.quavaren.standin.AppConfigServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

/** The start runs the Auth0 session against the stand-in service. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationStartTest {
    private Auth0Server _auth0;
    private AppConfigServer _config;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server pick a free port; getUrl() is read afterwards for the config.
        _auth0 = new Auth0Server(0, 3600 * 1000L);
        _auth0.start();
        File file = File.createTempFile("appconfig", ".json");
        file.deleteOnExit();
        // Colors for the home container, appended to its JSON object.
        String colors = ", \"colors\": {\"background\": \"#FFFFFF\", \"foreground\": \"#000000\"}";
        Files.write(file.toPath(), ("{\"features\": ["
                + "{\"id\": 1, \"type\": \"SCROLLING_CONTAINER\", \"name\": \"Home\"" + colors + "},"
                // features that show their name (WEATHER shows the weather, not its name)
                + "{\"id\": 2, \"type\": \"RECORD_AUDIO\", \"name\": \"News\", \"parent\": 1, \"position\": 1},"
                + "{\"id\": 3, \"type\": \"RECORD_AUDIO\", \"name\": \"Members\", \"parent\": 1, \"position\": 2, \"userLevel\": \"loggedin\"},"
                + "{\"id\": 4, \"type\": \"REGISTRATION\", \"name\": \"Account\", \"parent\": 1, \"position\": 3, \"clientId\": \"c1\","
                + " \"domain\": \"" + _auth0.getUrl() + "\", \"databaseConnection\": \"Users\"}]}").getBytes("UTF-8"));
        // Served from a free port; every launch below fetches the config through getServerUrl().
        _config = AppConfigServer.start(0, file);
        TestViews.serveMediaService();
    }

    @After
    public void tearDown() {
        _config.stop();
        _auth0.stop();
    }

    @Test
    public void welcomeLoginLogoutResetAndReminders() throws Exception {
        // the welcome shows; creating an account logs in and goes on to the home
        LauncherActivity launcher = startToWelcome();
        click(launcher, R.id.auth0WelcomeEmailButton);
        type(launcher, "ann@example.com", "secret1");
        click(launcher, R.id.auth0CreateAccountButton);
        // Creating the account logs in and finishes the launcher in favour of the home.
        FragmentContainerActivity home = home(launcher);
        SharedPreferences auth0 = home.getSharedPreferences("Auth0Prefs", Context.MODE_PRIVATE);
        assertEquals("ann@example.com", auth0.getString("EMAIL", null));
        // A new account stores an empty metadata object.
        assertEquals("{}", auth0.getString("METADATA", null));
        // the "loggedin" feature shows; the account shows the e-mail
        TestViews.idleUntil(() -> shows(home, "Members") && shows(home, "Logged in as ann@example.com"));
        assertTrue(shows(home, "News"));

        // logging out clears it and the home is rebuilt without the members' feature
        click(home, R.id.auth0LoyaltyButton);
        // Logout removes both stored keys and starts a fresh home, which next() builds.
        assertFalse(auth0.contains("EMAIL") || auth0.contains("METADATA"));
        FragmentContainerActivity rebuilt = next(home);
        TestViews.idleUntil(() -> shows(rebuilt, "You are not logged in."));
        assertFalse(shows(rebuilt, "Members"));

        // a wrong password shows the service's error
        launcher = startToWelcome();
        click(launcher, R.id.auth0WelcomeEmailButton);
        type(launcher, "ann@example.com", "wrong");
        click(launcher, R.id.auth0LoginButton);
        assertEquals("Wrong email or password.", alertText(launcher));

        // forgot password: empty and invalid addresses are refused, a valid one reaches the service
        resetPassword(launcher, "");
        assertEquals(launcher.getString(R.string.triton_login_invalid_email), alertText(launcher));
        resetPassword(launcher, "ann@");
        assertEquals(launcher.getString(R.string.triton_login_invalid_email), alertText(launcher));
        resetPassword(launcher, "ann@example.com");
        assertEquals(launcher.getString(R.string.triton_recover_sent_message), alertText(launcher));
        assertEquals("[ann@example.com]", _auth0.getResetRequests().toString());

        // remind later: on to the home, not asked again for 30 days; skip: 60 days
        launcher.onBackPressed();
        click(launcher, R.id.auth0RemindLaterButton);
        home(launcher);
        assertReminderIn(auth0, 30);
        // Launching again while the reminder lies ahead goes straight to the home, as home()
        // checks.
        home(LauncherActivityTest.launch(_config.getServerUrl()));
        // Clearing the reminder makes the next launch show the welcome again.
        auth0.edit().putLong("REMINDER", 0).commit();
        launcher = startToWelcome();
        click(launcher, R.id.auth0SkipButton);
        home(launcher);
        assertReminderIn(auth0, 60);
        home(LauncherActivityTest.launch(_config.getServerUrl()));
    }

    /**
     * Waits until the login fragment is resumed, not only added, so its buttons respond to clicks.
     */
    private LauncherActivity startToWelcome() throws InterruptedException {
        LauncherActivity launcher = LauncherActivityTest.launch(_config.getServerUrl());
        TestViews.idleUntil(() -> launcher.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof Auth0LoginFragment && f.isResumed()));
        return launcher;
    }

    private static FragmentContainerActivity home(FragmentActivity launcher) throws InterruptedException {
        FragmentContainerActivity home = next(launcher);
        // The launcher must finish so it is not left behind the home.
        assertTrue(launcher.isFinishing());
        return home;
    }

    private static FragmentContainerActivity next(FragmentActivity activity) throws InterruptedException {
        // One-element array so the lambda can hand the started intent back.
        Intent[] started = new Intent[1];
        TestViews.idleUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(FragmentContainerActivity.class.getName(), started[0].getComponent().getClassName());
        // Robolectric does not start the activity itself, so it is built from the recorded intent
        // and taken through resume.
        return Robolectric.buildActivity(FragmentContainerActivity.class, started[0]).setup().get();
    }

    private static void click(FragmentActivity activity, int id) {
        activity.findViewById(id).performClick();
        // Idles so the work posted by the click runs before the next step.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void type(FragmentActivity activity, String email, String password) {
        ((EditText) activity.findViewById(R.id.auth0Email)).setText(email);
        ((EditText) activity.findViewById(R.id.auth0Password)).setText(password);
    }

    /**
     * Searches the whole window, so texts in any fragment count.
     */
    private static boolean shows(FragmentActivity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    private static boolean find(View view, String text) {
        // Only views shown on screen count, so a hidden feature's name does not match; the search
        // runs depth first.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (find(((android.view.ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String alertText(FragmentActivity activity) throws InterruptedException {
        // Waits until the fragment tagged alert exists and has created its dialog.
        TestViews.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("alert") != null
                && ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("alert")).getDialog() != null);
        DialogFragment alert = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("alert");
        String text = ((TextView) alert.getDialog().findViewById(android.R.id.message)).getText().toString();
        // Dismissing it lets the next call wait for a new alert under the same tag.
        alert.dismiss();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return text;
    }

    private static void resetPassword(FragmentActivity activity, String email) {
        click(activity, R.id.auth0ForgotPasswordButton);
        // The forgot-password dialog is a fragment tagged dialog; its input is the first EditText
        // in its window.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("dialog")).getDialog();
        ((EditText) editText(dialog.getWindow().getDecorView())).setText(email);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Returns the first EditText found depth first, or null when the tree has none.
     */
    private static View editText(View view) {
        if (view instanceof EditText || !(view instanceof android.view.ViewGroup)) {
            return view instanceof EditText ? view : null;
        }
        for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            View found = editText(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Expects noon, local time, of the day the given number of days ahead, exact to the
     * millisecond: called with 30, it is noon thirty days after today.
     */
    private static void assertReminderIn(SharedPreferences auth0, int days) {
        Calendar expected = Calendar.getInstance();
        expected.set(Calendar.HOUR_OF_DAY, 12);
        expected.set(Calendar.MINUTE, 0);
        expected.set(Calendar.SECOND, 0);
        expected.set(Calendar.MILLISECOND, 0);
        expected.add(Calendar.DAY_OF_MONTH, days);
        assertEquals(expected.getTimeInMillis(), auth0.getLong("REMINDER", 0));
    }
}
