/*
 * Robolectric tests drive RecordAudioFragment on its hosting screen: recording with a shadowed
 * MediaRecorder, listing saved files, sending play requests to the media service, sharing by
 * e-mail intent, deleting through a context overlay, saving state and asking for the microphone
 * permission. A screen comes either from the launcher fed a served app config or from host(),
 * which builds a RecordAudio feature from JSON and shows it in FragmentContainerActivity. Any file
 * the fragment should read as a recording must go through recorded(), which registers its length
 * with ShadowMediaPlayer; the list test shows that a file without it is deleted as unreadable.
 * Posted work runs only when a test idles the main looper, so clicks that post are followed by
 * idle() or idleUntil().
 */
package com.quavaren.wallaby;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.quavaren.standin.AppConfigServer;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.RecordAudio;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordAudioFragmentTest {
    private Application _app;
    /**
     * Folder the fragment saves into under Robolectric; the list test seeds files here and the
     * permission test checks that nothing was written to it.
     */
    private File _dir;

    @Before
    public void setUp() {
        _app = RuntimeEnvironment.getApplication();
        // Robolectric has no external storage mounted: recordings go to the internal folder
        _dir = new File(_app.getFilesDir(), "RecordAudioFilesInternal");
        // Sets up MediaService for the app, since playback goes through it; played() reads the
        // intents the fragment sends there.
        TestViews.serveMediaService();
    }

    /** Record up to the feature's duration, play, send and delete the recording, from the home. */
    @Test
    public void recordPlaySendAndDeleteFromHome() throws Exception {
        // Granting up front makes the Record click start at once, without the rationale dialog the
        // permission test covers.
        shadowOf(_app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Port 0 lets the server pick a free port; the config is only needed while the launcher
        // fetches it, so it is stopped in finally even when startHome throws.
        AppConfigServer config = AppConfigServer.start(0, new File("stubs/appconfig.json"));
        FragmentContainerActivity home;
        try {
            home = LauncherActivityTest.startHome(config.getServerUrl());
        } finally {
            config.stop();
        }
        assertEquals("Record a message for the morning show: tap Record and talk.", text(home, R.id.recordAudioDirections));
        assertEquals(0xFF212121, ((TextView) home.findViewById(R.id.recordAudioDirections)).getCurrentTextColor());
        Button record = home.findViewById(R.id.recordAudioRecordButton);
        assertEquals(0xFFFFFFFF, record.getCurrentTextColor());
        // Send stays disabled until a recording exists.
        assertFalse(home.findViewById(R.id.recordAudioSendButton).isEnabled());

        record.performClick();
        shadowOf(getMainLooper()).idle();
        // The status counts down from the feature's duration in the stub config, so it shows 30
        // right after the start.
        assertEquals("30", text(home, R.id.recordAudioStatus));
        assertTrue(record.isSelected());
        RecordAudioFragment fragment = fragment(home.getSupportFragmentManager());
        // The shadow recorder exposes the output path the fragment chose; reading it ties the test
        // to the private field name _mediaRecorder.
        File recording = new File(shadowOf((MediaRecorder) ReflectionHelpers.getField(fragment, "_mediaRecorder")).getOutputPath());
        // Registers 30000 ms for that path so the finished file reads as 30 seconds long.
        recorded(recording, 30000);
        // 29 seconds of looper time leave it recording; the 30th second reaches the duration and
        // the fragment stops on its own, clearing the selected state.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertTrue(record.isSelected());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse("stopped by itself", record.isSelected());

        ListView list = home.findViewById(R.id.recordAudioList);
        // The list loads off the main thread, so the test polls until the one recording appears.
        TestViews.idleUntil(() -> list.getCount() == 1);
        // The shadow creates the rows as child views so getChildAt can reach them.
        shadowOf(list).populateItems();
        assertEquals("Recording 1", text(list.getChildAt(0), R.id.recordAudioItemName));
        // The 30000 ms registered above shows as 30 sec.
        assertEquals("30 sec", text(list.getChildAt(0), R.id.recordAudioItemDuration));

        home.findViewById(R.id.recordAudioPreviewButton).performClick();
        // played() drains the queue, so the second check below sees only the intent sent by the
        // row click.
        assertEquals(Uri.fromFile(recording), played());
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(Uri.fromFile(recording), played());

        home.findViewById(R.id.recordAudioSendButton).performClick();
        // The started activity carries the real send intent in EXTRA_INTENT, as a chooser does.
        Intent send = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("[studio@kbrt.example, news@kbrt.example]", Arrays.toString(send.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        assertEquals("A message for KBRT", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Listen to my message.", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri attachment = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment is a content Uri under the recordings_internal path of the app's file
        // provider, not the file Uri used for playback.
        assertEquals("content://com.quavaren.kbrt.fileprovider/recordings_internal/" + recording.getName(), attachment.toString());

        // The long-click listener is called directly; it opens the context overlay for that row.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        assertEquals(View.VISIBLE, home.findViewById(R.id.recordAudioContextOverlay).getVisibility());
        // The overlay's delete action is clicked only after the looper has run the work the long
        // click posted.
        shadowOf(getMainLooper()).idle();
        home.findViewById(R.id.action_record_audio_context_delete).performClick();
        assertFalse(recording.exists());
        TestViews.idleUntil(() -> list.getCount() == 0);
        assertEquals(View.GONE, home.findViewById(R.id.recordAudioContextOverlay).getVisibility());
    }

    /** The list: newest first, no more than the save count (older ones deleted), unreadable files deleted. */
    @Test
    public void listKeepsNewestUpToSaveCountAndDeletesUnreadable() throws Exception {
        // Three readable recordings of 5, 2 and 3 seconds whose timestamp names order them oldest
        // to newest, an empty file with no media info, and a readable file with another name whose
        // modification time is set near the epoch.
        File oldest = recorded(new File(_dir, "20261201_080000.m4a"), 5000);
        File middle = recorded(new File(_dir, "20261202_080000.m4a"), 2000);
        File newest = recorded(new File(_dir, "20261203_080000.m4a"), 3000);
        File unreadable = new File(_dir, "20261204_080000.m4a");
        new FileOutputStream(unreadable).close();
        File foreign = recorded(new File(_dir, "message.m4a"), 4000);
        foreign.setLastModified(1000L);

        // A save count of 2 keeps only the two newest readable recordings.
        FragmentContainerActivity host = host("{\"saveCount\": 2}").get();
        ListView list = host.findViewById(R.id.recordAudioList);
        TestViews.idleUntil(() -> list.getCount() > 0);
        shadowOf(list).populateItems();
        // Newest first: 3 sec, then 2 sec; the oldest and the odd-named file are deleted as beyond
        // the count, the empty one as unreadable.
        assertEquals("3 sec", text(list.getChildAt(0), R.id.recordAudioItemDuration));
        assertEquals("2 sec", text(list.getChildAt(1), R.id.recordAudioItemDuration));
        assertEquals(2, list.getCount());
        assertTrue(newest.exists() && middle.exists());
        assertFalse(oldest.exists() || foreign.exists() || unreadable.exists());
    }

    /** Rows deleted while recording leave the recording being written; a stop before any audio makes no recording and no crash. */
    @Test
    public void deletingWhileRecordingKeepsTheRecordingAndAnEmptyStopRecordsNothing() throws Exception {
        shadowOf(_app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        recorded(new File(_dir, "20261201_080000.m4a"), 5000);
        FragmentContainerActivity host = host("{}").get();
        ListView list = host.findViewById(R.id.recordAudioList);
        TestViews.idleUntil(() -> list.getCount() == 1);
        shadowOf(list).populateItems();
        Button record = host.findViewById(R.id.recordAudioRecordButton);
        record.performClick();
        RecordAudioFragment fragment = fragment(host.getSupportFragmentManager());
        File recording = new File(shadowOf((MediaRecorder) ReflectionHelpers.getField(fragment, "_mediaRecorder")).getOutputPath());
        // Created so the delete below must leave a file that exists but is not listed.
        new FileOutputStream(recording).close(); // begun, not yet readable
        // Deleting the only listed row empties the list, yet the file being written must survive.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        shadowOf(getMainLooper()).idle();
        host.findViewById(R.id.action_record_audio_context_delete).performClick();
        TestViews.idleUntil(() -> list.getCount() == 0);
        assertTrue(recording.exists());
        // Giving it 3 seconds of media lets the stop below list it as the one recording.
        recorded(recording, 3000);
        record.performClick();
        TestViews.idleUntil(() -> list.getCount() == 1);

        // the device's recorder fails to stop when it has captured nothing yet
        ReflectionHelpers.setField(fragment, "_mediaRecorder", new MediaRecorder() {
            @Override
            public void stop() {
                throw new RuntimeException("stop failed");
            }
        });
        // Start and stop on the failing recorder: the button must end unselected and nothing may
        // crash.
        record.performClick();
        record.performClick();
        assertFalse(record.isSelected());
        host.findViewById(R.id.recordAudioSendButton).performClick();
        // No activity starts, so the failed stop left nothing new to send.
        assertNull(shadowOf(host).getNextStartedActivity());
        record.performClick();
        // A new recording can still start after the failure.
        assertTrue(record.isSelected());
    }

    /** The screen's state is saved while it is on the back stack, its view gone. */
    @Test
    public void savesStateOnTheBackStack() throws Exception {
        ActivityController<FragmentContainerActivity> controller = host("{}");
        RecordAudioFragment fragment = fragment(controller.get().getSupportFragmentManager());
        // Replacing the fragment onto the back stack destroys its view while the fragment instance
        // stays.
        fragment.getFragmentManager().beginTransaction().replace(fragment.getId(), new androidx.fragment.app.Fragment())
                .addToBackStack(null).commit();
        shadowOf(getMainLooper()).idle();
        // Saving state with getView() null must not throw; the last check confirms the view really
        // was gone.
        controller.pause().stop().saveInstanceState(new android.os.Bundle());
        assertNull(fragment.getView());
    }

    /** Without the microphone: the rationale asks first; refused, a snackbar links to the app's settings. */
    @Test
    public void withoutPermissionShowsRationaleAndSettingsLink() throws Exception {
        // Registers an activity that answers the app-details settings intent with a package Uri,
        // so the snackbar action has something to start.
        android.content.ComponentName settingsApp = new android.content.ComponentName("com.android.settings", "AppDetails");
        android.content.IntentFilter filter = new android.content.IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("package");
        shadowOf(_app.getPackageManager()).addActivityIfNotPresent(settingsApp);
        shadowOf(_app.getPackageManager()).addIntentFilterForActivity(settingsApp, filter);
        ActivityController<FragmentContainerActivity> controller = host("{}");
        FragmentContainerActivity host = controller.get();
        // With the rationale flag set, the Record click shows the explaining dialog before any
        // request.
        shadowOf(_app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);

        host.findViewById(R.id.recordAudioRecordButton).performClick();
        shadowOf(getMainLooper()).idle();
        android.app.Dialog rationale = ShadowDialog.getLatestDialog();
        assertEquals(host.getString(R.string.feature_record_audio_no_permission, "KBRT"),
                ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
        // The positive button of the rationale is what sends the permission request.
        rationale.findViewById(android.R.id.button1).performClick();
        shadowOf(getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(host).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);

        // The denial arrives while the screen is paused and it resumes afterwards, as when the
        // system permission dialog covers the activity.
        controller.pause();
        host.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        controller.resume();
        shadowOf(getMainLooper()).idle();
        assertEquals(host.getString(R.string.feature_record_audio_no_permission_short, "KBRT"),
                text(host, com.google.android.material.R.id.snackbar_text));
        host.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(host).getNextStartedActivity().getAction());
        // A refused permission leaves the recordings folder absent or empty.
        assertFalse(_dir.exists() && _dir.list().length > 0);
    }

    /** The feature host showing a RecordAudio feature with these fields. */
    private ActivityController<FragmentContainerActivity> host(String fields) throws Exception {
        JSONObject json = new JSONObject(fields).put("id", 5).put("type", "RECORD_AUDIO").put("name", "Talk to us");
        RecordAudio feature = (RecordAudio) Feature.fromJson(json);
        return Robolectric.buildActivity(FragmentContainerActivity.class, FragmentContainerActivity.createIntent(_app,
                RecordAudioFragment.class.getName(), RecordAudioFragment.newInstance(feature).getArguments())).setup();
    }

    /** Writes the file as the microphone would and lets the media player read it, with this length. */
    private File recorded(File file, int milliseconds) throws Exception {
        // Creates the recordings folder, which does not exist before the first recording.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(_app, Uri.fromFile(file)), new ShadowMediaPlayer.MediaInfo(milliseconds, 0));
        return file;
    }

    /** What was last sent to MediaService to play. */
    private Uri played() {
        // Drains every start-service intent queued since the last call and keeps the data of the
        // last PLAY one, or null if none was sent.
        Uri played = null;
        for (Intent intent; (intent = shadowOf(_app).getNextStartedService()) != null; ) {
            if ("com.quavaren.media.PLAY".equals(intent.getAction())) {
                played = intent.getData();
            }
        }
        return played;
    }

    /**
     * Searches depth first through child fragment managers, because the screen nests the fragment
     * inside a host fragment; null when none is found.
     */
    private static RecordAudioFragment fragment(androidx.fragment.app.FragmentManager manager) {
        for (androidx.fragment.app.Fragment f : manager.getFragments()) {
            RecordAudioFragment found = f instanceof RecordAudioFragment ? (RecordAudioFragment) f : fragment(f.getChildFragmentManager());
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String text(Object parent, int id) {
        // The parent is either a list row or the activity; anything else fails the cast.
        View view = parent instanceof View ? ((View) parent).findViewById(id) : ((android.app.Activity) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }
}
