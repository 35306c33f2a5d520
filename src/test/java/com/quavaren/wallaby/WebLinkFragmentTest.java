/*
 * Robolectric tests of WebLinkFragment hosted in FragmentContainerActivity. They cover page
 * loading and the history buttons, sharing, a capture mode that finishes the activity with a
 * result URL, page-URL commands that pause and resume MediaService, and routing links to other
 * apps. The shadow WebView loads nothing, so tests push history entries and fire the WebViewClient
 * callbacks themselves. MediaService is created by hand in bindServices and receives start
 * commands only when runServiceCommands passes on the intents the app started, so tests call it
 * after anything that sends one.
 */
package com.quavaren.wallaby;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import com.jacobsmedia.activity.VideoPlayerActivity;
import com.quavaren.media.MediaService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebLinkFragmentTest {
    /**
     * No request ever reaches this address: the shadow WebView fetches nothing, and the podcast's
     * media info is registered by URL.
     */
    private static final String BASE = "http://127.0.0.1:1";
    private final Application _app = RuntimeEnvironment.getApplication();
    private ServiceController<MediaService> _media;

    @Before
    public void bindServices() {
        // bindService reaches the app's own services, as on a device
        _media = TestViews.serveMediaService();
    }

    @After
    public void tearDown() {
        // Destroys the service each test created, so its playing state does not carry over.
        _media.destroy();
    }

    private WebLinkFragment open(Bundle args) {
        Intent intent = FragmentContainerActivity.createIntent(_app, WebLinkFragment.class.getName(), args);
        FragmentContainerActivity activity = Robolectric.buildActivity(FragmentContainerActivity.class, intent).setup().get();
        // Start commands sent while the fragment starts up are handled before the test inspects
        // it.
        runServiceCommands();
        return (WebLinkFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainerContainer);
    }

    /** Runs the start commands the app sent to MediaService. */
    private void runServiceCommands() {
        // Idling first lets queued work send its start commands. After each command the looper is
        // idled again to run what the command posted, which may start further services; hence the
        // loop.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(_app).getNextStartedService()) != null) {
            // Robolectric records startService calls without running them, so each intent is
            // handed to the service created in bindServices. Every started intent is treated as
            // one for MediaService.
            _media.get().onStartCommand(intent, 0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void pageLoaded(WebLinkFragment fragment, String url) {
        // onPageFinished is fired by hand because the shadow never fires it; the command tests
        // rely on the fragment reading the finished URL.
        shadowOf(fragment._webView).getWebViewClient().onPageFinished(fragment._webView, url);
    }

    @Test
    public void loadsTheUrlMovesThroughHistoryAndSharesThePage() {
        WebLinkFragment fragment = open(WebLinkFragment.createArguments(BASE + "/a.html", "000000", "FFFFFF"));
        ShadowWebView web = shadowOf(fragment._webView);
        assertEquals(BASE + "/a.html", web.getLastLoadedUrl());
        // the shadow WebView fetches nothing: it keeps the history and reports the loads
        web.pushEntryToHistory(BASE + "/a.html");
        // Reports the first load as finished, as a real WebView would.
        web.performSuccessfulPageLoadClientCallbacks();

        // a link on the page is left to the WebView
        assertFalse(web.getWebViewClient().shouldOverrideUrlLoading(fragment._webView, BASE + "/b.html"));
        // Loading b and pushing it as well leaves a two-entry history, so back is enabled and
        // forward is not.
        fragment._webView.loadUrl(BASE + "/b.html");
        web.pushEntryToHistory(BASE + "/b.html");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragment._backButton.isEnabled());
        assertFalse(fragment._forwardButton.isEnabled());

        // Back moves within the shadow's history; forward is checked only after onPageFinished
        // reports that a has loaded.
        fragment._backButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BASE + "/a.html", fragment._webView.getUrl());
        pageLoaded(fragment, BASE + "/a.html");
        assertTrue(fragment._forwardButton.isEnabled());
        fragment._forwardButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BASE + "/b.html", fragment._webView.getUrl());

        // share: the share sheet's email entry carries the page's title and URL
        fragment._shareButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog sheet = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Row 2 is the sheet's third entry. The activity it starts carries the mail intent wrapped
        // in EXTRA_INTENT, which is why that extra is unwrapped next.
        sheet.getListView().performItemClick(null, 2, 2);
        Intent email = shadowOf(fragment.getActivity()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String text = email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(text, text.contains(fragment._webView.getTitle()) && text.contains(BASE + "/b.html"));
    }

    @Test
    public void captureModeEndsTheActivityWithTheCapturedUrl() {
        // The two extra arguments turn on capture mode: a URL to watch for, and "code", the extra
        // name under which the matched URL is returned.
        WebLinkFragment fragment = open(WebLinkFragment.createArguments(BASE + "/login", Color.BLACK, Color.WHITE,
                BASE + "/done", "code"));
        WebViewClient client = shadowOf(fragment._webView).getWebViewClient();
        // A URL other than the capture URL is not overridden, so it loads normally and the
        // activity keeps running.
        assertFalse(client.shouldOverrideUrlLoading(fragment._webView, BASE + "/other"));
        assertFalse(fragment.getActivity().isFinishing());

        // A URL that begins with the capture URL, here with a query added, is consumed: the
        // activity finishes with RESULT_OK and the whole URL in the "code" extra.
        assertTrue(client.shouldOverrideUrlLoading(fragment._webView, BASE + "/done?code=42"));
        ShadowActivity activity = shadowOf(fragment.getActivity());
        assertTrue(fragment.getActivity().isFinishing());
        assertEquals(Activity.RESULT_OK, activity.getResultCode());
        assertEquals(BASE + "/done?code=42", activity.getResultIntent().getStringExtra("code"));
    }

    @Test
    public void pageCommandsPauseAndResumeThePlayingPodcast() {
        // Registers the episode's media info, so the shadow MediaPlayer can prepare it when
        // MediaService opens it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(BASE + "/ep.mp3"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // playPodcast only starts the service; runServiceCommands delivers that command before
        // isPlaying is checked.
        MediaService.playPodcast(_app, Uri.parse(BASE + "/ep.mp3"), "Episode");
        runServiceCommands();
        assertTrue(_media.get().isPlaying());
        WebLinkFragment fragment = open(WebLinkFragment.createArguments(BASE + "/p", "000000", "FFFFFF"));

        // The command sits in the URL fragment after native_command=. pause_stream pauses rather
        // than stops, which is why isPaused holds.
        pageLoaded(fragment, BASE + "/p#native_command=pause_stream");
        runServiceCommands();
        assertFalse(_media.get().isPlaying());
        assertTrue(_media.get().isPaused());

        pageLoaded(fragment, BASE + "/p#native_command=resume_stream");
        runServiceCommands();
        assertTrue(_media.get().isPlaying());
    }

    @Test
    public void linksGoToTheAppsThatHandleThem() throws Exception {
        WebLinkFragment fragment = open(WebLinkFragment.createArguments(BASE + "/", "000000", "FFFFFF"));
        WebView view = fragment._webView;
        WebViewClient client = shadowOf(view).getWebViewClient();
        ShadowActivity activity = shadowOf(fragment.getActivity());

        // nothing handles mail or audio here: the link is consumed and nothing starts
        assertTrue(client.shouldOverrideUrlLoading(view, "mailto:a@example.com?subject=Hi"));
        assertTrue(client.shouldOverrideUrlLoading(view, BASE + "/song.mp3"));
        assertNull(activity.getNextStartedActivity());

        // video goes to the in-app player
        assertTrue(client.shouldOverrideUrlLoading(view, BASE + "/clip.mp4"));
        // A video link starts VideoPlayerActivity with the link as its data, instead of loading it
        // in the WebView.
        Intent video = activity.getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(Uri.parse(BASE + "/clip.mp4"), video.getData());

        // an intent: link may not name a class; with no browsable handler its fallback loads
        assertTrue(client.shouldOverrideUrlLoading(view, "intent://x/#Intent;scheme=zzz;"
                + "component=com.quavaren.kbrt/com.quavaren.wallaby.VideoActivity;S.browser_fallback_url="
                + Uri.encode(BASE + "/fallback") + ";end"));
        // The fallback was passed through Uri.encode, so the loaded URL matching the plain one
        // shows it was decoded before loading.
        assertNull(activity.getNextStartedActivity());
        assertEquals(BASE + "/fallback", shadowOf(view).getLastLoadedUrl());

        // with a mail app, the mail link becomes a message to write
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("message/rfc822");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName mailApp = new ComponentName("org.example.mail", "org.example.mail.Compose");
        shadowOf(_app.getPackageManager()).addActivityIfNotPresent(mailApp);
        shadowOf(_app.getPackageManager()).addIntentFilterForActivity(mailApp, filter);
        // The mailto query is split into extras: the address goes to EXTRA_EMAIL, cc to EXTRA_CC,
        // subject to EXTRA_SUBJECT and body to EXTRA_TEXT.
        assertTrue(client.shouldOverrideUrlLoading(view, "mailto:a@example.com?subject=Hi&body=Text&cc=b@example.com"));
        Intent mail = activity.getNextStartedActivity();
        assertEquals("a@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("b@example.com", mail.getStringArrayExtra(Intent.EXTRA_CC)[0]);
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Text", mail.getStringExtra(Intent.EXTRA_TEXT));
    }
}
