/*
 * Robolectric tests of the share list that FragmentContainerActivity.shareItem shows as a dialog
 * fragment tagged "list". Each case opens the list for a TestItem, clicks an entry by position,
 * and checks either the Intent the activity started or the "alert" dialog shown instead. setUp
 * builds one resumed activity whose intent carries an AppConfig with Twitter keys. Every helper
 * works on that activity and idles the main looper after each step, so fragment transactions and
 * clicks have run before anything is read. Apps for smsto and http links exist only after
 * addHandler registers them, so the steps in sharesAnItemThroughEachEntry must stay in this order.
 */
package com.quavaren.wallaby.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.facebook.FacebookActivity;
import com.facebook.internal.FacebookInitProvider;
import com.jacobsmedia.twitter.TwitterClient;
import com.jacobsmedia.view.TwitterShareActivity;
import com.quavaren.wallaby.FragmentContainerActivity;
import com.quavaren.wallaby.R;
import com.quavaren.wallaby.TestViews;
import com.quavaren.wallaby.data.AppConfig;
import com.quavaren.wallaby.data.Shareable;
import com.quavaren.wallaby.data.SimpleShareable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShareUtilTest {
    /**
     * Every TestItem returns this as its link, so the e-mail body, the SMS text, the tweet and the
     * Facebook extras are each checked for it.
     */
    private static final String LINK = "http://127.0.0.1/story";

    /**
     * Built anew before each test; all helpers read its fragment manager and its queue of started
     * activities.
     */
    private FragmentContainerActivity _activity;

    /** A screen hosted by FragmentContainerActivity, with a config that names Twitter keys. */
    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        // what the platform does at start for the provider the manifest declares
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.quavaren.kbrt.FacebookInitProvider");
        TestViews.serveMediaService();

        // The TWITTER entry's key, secret and callback are the values the Twitter entry's intent
        // is later checked to carry.
        AppConfig config = new AppConfig("{\"features\":[],\"apis\":[{\"type\":\"TWITTER\","
                + "\"consumerKey\":\"key1\",\"consumerSecret\":\"secret1\",\"callbackUrl\":\"cb://x\"}]}");
        Bundle bundle = new Bundle();
        bundle.putParcelable("com.quavaren.wallaby.APP_CONFIG", config);
        // Fragment.class gives the container an empty fragment; the config goes in as its own
        // Bundle under the same key it was put in with.
        Intent intent = FragmentContainerActivity.createIntent(app, Fragment.class.getName(), new Bundle());
        intent.putExtra("com.quavaren.wallaby.APP_CONFIG", bundle);
        // setup() takes the activity through create, start and resume, so shareItem can show its
        // dialog fragment right away.
        _activity = Robolectric.buildActivity(FragmentContainerActivity.class, intent).setup().get();
    }

    @Test
    public void sharesAnItemThroughEachEntry() {
        Shareable item = new TestItem(true);

        // Email: a chooser for a mailto SENDTO with the default subject and the HTML body
        assertEquals(5, openShareList(item).getAdapter().getCount());
        // 4 - 2 is 2, the Email entry.
        Intent chooser = pick(4 - 2);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:", email.getDataString());
        // TestItem's subject is null, so the expected subject is the default one.
        assertEquals("Shared from KBRT", email.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(body, body.contains("The full story") && body.contains(LINK));

        // Text message: nothing handles smsto here, so it says so; with a handler it starts
        openShareList(item);
        // No app has an smsto filter yet, so the click starts nothing and the "alert" dialog is
        // shown instead; assertDialogShows dismisses it so the next list is the one showing.
        assertNotStarted(3);
        assertDialogShows("alert", R.string.share_sms_not_available);
        addHandler(Intent.ACTION_SENDTO, "smsto", "sms");
        openShareList(item);
        Intent sms = pick(3);
        assertEquals("smsto:", sms.getDataString());
        assertEquals("Short - " + LINK, sms.getStringExtra("sms_body"));

        // Browser: opens the link
        addHandler(Intent.ACTION_VIEW, "http", "browser");
        openShareList(item);
        Intent view = pick(4);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(LINK, view.getDataString());

        // Twitter: the formatted message and the config's keys; the screen posts it
        openShareList(item);
        Intent tweet = pick(1);
        assertEquals(TwitterShareActivity.class.getName(), tweet.getComponent().getClassName());
        // The tweet is the short message, the link and " via KBRT", separated by spaces.
        assertEquals("Short " + LINK + " via KBRT", tweet.getStringExtra("message"));
        assertEquals("key1", tweet.getStringExtra("_consumerKey"));
        assertEquals("secret1", tweet.getStringExtra("_consumerSecret"));
        assertEquals("cb://x", tweet.getStringExtra("callbackUrl"));
        TwitterShareActivity twitter = Robolectric.buildActivity(TwitterShareActivity.class, tweet).setup().get();
        EditText message = twitter.findViewById(R.id.twitterShareMessage);
        assertEquals("Short " + LINK + " via KBRT", message.getText().toString());
        // The edited text, not the intent's message, is what must reach TwitterClient, which shows
        // the screen posts what the field holds.
        message.setText("Edited " + LINK);
        twitter.findViewById(R.id.twitterShareSend).performClick();
        // getPosts keeps every post of the process in a static list, so this checks containment
        // rather than equality.
        assertTrue(TwitterClient.getPosts().contains("Edited " + LINK));
        assertTrue(twitter.isFinishing());

        // Facebook: a link share handed to the ShareDialog, which opens Facebook's dialog screen
        openShareList(item);
        Intent facebook = pick(0);
        assertEquals(FacebookActivity.class.getName(), facebook.getComponent().getClassName());
        // The link share is nested inside the extras, so the test searches the Bundle's string
        // form for "link=" followed by the link.
        assertTrue(facebook.getExtras().toString(), facebook.getExtras().toString().contains("link=" + LINK));
    }

    @Test
    public void browserEntryOnlyForBrowsableItemsAndCustomEntryFirst() {
        addHandler(Intent.ACTION_VIEW, "http", "browser");
        List<Shareable> handled = new ArrayList<>();
        // Each item the custom entry passes on is appended to handled, so its size counts the
        // calls.
        ShareUtil.CustomShareHandler handler = handled::add;

        // not browsable: the four entries without the browser
        ListView list = openShareList(new TestItem(false));
        // Without the browser there are four entries; Text message stays at 3, so only the last
        // entry is dropped.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Text message", list.getAdapter().getItem(3));

        // custom entry first; the others move one down, the browser last
        Shareable browsable = new TestItem(true);
        // The three-argument shareItem adds a custom entry with the given label.
        _activity.shareItem(browsable, "Save", handler);
        list = showingList();
        assertEquals(6, list.getAdapter().getCount());
        assertEquals("Save", list.getAdapter().getItem(0));
        assertEquals("Facebook", list.getAdapter().getItem(1));
        // With six entries the browser is the last, at 5.
        assertEquals(LINK, pick(5).getDataString());
        _activity.shareItem(browsable, "Save", handler);
        // Only makes sure the new list is showing; assertNotStarted then clicks the custom entry
        // at 0.
        showingList();
        assertNotStarted(0);
        assertEquals(1, handled.size());
        // The handler must get the very item shared, not a copy, and must be called once.
        assertSame(browsable, handled.get(0));

        // custom entry with an item that is not browsable: five entries, the text message last
        _activity.shareItem(new TestItem(false), "Save", handler);
        list = showingList();
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("Text message", list.getAdapter().getItem(4));
    }

    private ListView openShareList(Shareable item) {
        _activity.shareItem(item);
        return showingList();
    }

    private ListView showingList() {
        // Idling runs the pending fragment transaction; without it findFragmentByTag would give
        // null here and the cast would fail.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment fragment = (DialogFragment) _activity.getSupportFragmentManager().findFragmentByTag("list");
        return ((AlertDialog) fragment.getDialog()).getListView();
    }

    /** Picks entry index of the showing share list and returns the activity that it started. */
    private Intent pick(int index) {
        Intent started = click(index);
        assertNotNull("nothing started for entry " + index, started);
        return started;
    }

    private void assertNotStarted(int index) {
        // A null from click means the entry started no activity.
        assertEquals(null, click(index));
    }

    private Intent click(int index) {
        ListView list = showingList();
        // getChildAt counts laid-out rows, so it matches the position only while all rows are on
        // screen; the id passed is the position too.
        list.performItemClick(list.getChildAt(index), index, index);
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity removes the intent it returns, so each started intent is read
        // once and an unread one would surface in a later call.
        return shadowOf(_activity).getNextStartedActivity();
    }

    private void assertDialogShows(String tag, int messageRes) {
        DialogFragment fragment = (DialogFragment) _activity.getSupportFragmentManager().findFragmentByTag(tag);
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        assertTrue(dialog.isShowing());
        assertEquals(_activity.getString(messageRes),
                ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Dismissing leaves no dialog over the next share list.
        dialog.dismiss();
    }

    private void addHandler(String action, String scheme, String name) {
        // Component names under org.example stand for the apps that would handle the intent; name
        // keeps the sms and browser apps apart.
        ComponentName component = new ComponentName("org.example." + name, "org.example." + name + ".Main");
        IntentFilter filter = new IntentFilter(action);
        filter.addDataScheme(scheme);
        // Implicit intents passed to startActivity only match filters with CATEGORY_DEFAULT, so
        // without it the entry would still find no handler.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The activity must be known to the shadow package manager before a filter can be attached
        // to it.
        shadowOf(_activity.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(_activity.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /**
     * A shareable with fixed texts and the shared link; only browsability varies, which decides
     * whether the browser entry appears.
     */
    private static class TestItem implements Shareable {
        private final boolean _browsable;

        TestItem(boolean browsable) {
            _browsable = browsable;
        }

        @Override public boolean isBrowsable() { return _browsable; }
        @Override public String getLink() { return LINK; }
        @Override public String getShortMessage() { return "Short"; }
        @Override public String getFullMessage() { return "The full story"; }
        @Override public String getSubject() { return null; }
    }
}
