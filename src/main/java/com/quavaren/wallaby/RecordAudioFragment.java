/*
 * Records microphone audio into timestamped M4A files, lists past recordings, plays them or an
 * example clip through a bound MediaService, and hands the latest recording to a send chooser. The
 * record and preview buttons toggle state held in the _isRecording, _isPlaying and _hasRecorded
 * flags, and a handler-driven countdown ends a recording once the feature's duration runs out.
 * Each stop of a recording restarts a background loader that rescans the recording directory,
 * deletes unreadable or sub-second files, sorts newest first and deletes anything past the save
 * count. The view must be inflated and bound before onActivityCreated builds the adapter and
 * starts the loader, and the service binding and playback-stopped receiver live from onStart to
 * onStop. A contextual action mode lets the user check list rows and delete their files.
 */
package com.quavaren.wallaby;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.ButterKnife;

import com.google.android.apps.iosched.ui.MultiSelectionUtil;
import com.google.android.material.snackbar.Snackbar;
import com.quavaren.loader.CompleteAsyncTaskLoader;
import com.quavaren.media.MediaService;
import com.quavaren.wallaby.feature.RecordAudio;
import com.jacobsmedia.view.AlertDialogFragment;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Presents user with ability to record, play, and send audio.
 */
public class RecordAudioFragment extends Fragment 
    implements LoaderManager.LoaderCallbacks<List<RecordAudioFragment.RecordAudioFile>>,
               MultiSelectionUtil.MultiChoiceModeListener {

    /**
     * Dependencies
     */
    private RecordAudio _feature;

    /**
     * Authority handed to FileProvider when sending, built from the package name in onAttach. If
     * no provider with this authority covers the file, getUriForFile throws
     * IllegalArgumentException, which doSendRecording catches and logs.
     */
    private String _contentAuthority;

    /**
     * Constants
     */
    private static final String TAG = RecordAudioFragment.class.getSimpleName();
    /**
     * Recording names come from this pattern and are parsed back with a copy of it by the loader to
     * get each file's date. The name is an eight-digit date, an underscore and a six-digit time. Two
     * recordings started in the same second get the same name.
     */
    private static final SimpleDateFormat FILE_DATE_FORMAT =
            new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
    /**
     * Matched in onRequestPermissionsResult so that only the microphone request resumes recording.
     */
    private static final int PERMISSION_REQUEST_RECORD_AUDIO = 245;

    /**
     * Views
     */
    ListView _listView;
    /**
     * Shows the seconds left while recording and is cleared whenever recording stops.
     */
    TextView _status;
    View     _divider;
    TextView _directions;
    TextView _playExample;
    TextView _disclaimer;
    /**
     * Made visible while the contextual action mode is active; its touch listener swallows touches
     * so the buttons beneath it cannot be used during selection.
     */
    View _contextOverlay;
    TextView _title;
    /**
     * Buttons are record, preview, send.
     */
    List<Button> _buttons;

    /**
     * Files and media
     */
    private RecordAudioFileAdapter _listAdapter;
    /**
     * Null until the first recording starts, and again after onPause, a failed prepare or a failed
     * stop releases it.
     */
    private MediaRecorder _mediaRecorder;
    /**
     * Set only while the service connection is up; playback requests return early while it is
     * null.
     */
    private MediaService _mediaService;
    /**
     * Null once the view is destroyed.
     */
    private MultiSelectionUtil.Controller _multiSelectionController;

    /**
     * State
     */
    private String _recordingDirectoryPath;
    /**
     * Path of the most recent recording started, set before the recorder is prepared; preview and
     * send use it, and the loader skips it while _isRecording is true.
     */
    private String _lastRecordingPath;
    /**
     * Set only after start succeeds and cleared first thing in stopRecording, which makes any
     * further stopRecording call a no-op.
     */
    private boolean _isRecording = false;
    /**
     * Set when playback is requested; cleared by stopPlaying, by startRecording and by the
     * playback-stopped broadcast.
     */
    private boolean _isPlaying  = false;
    /**
     * True only when the last recorder stop succeeded, meaning the file at _lastRecordingPath
     * holds audio; preview and send do nothing while it is false.
     */
    private boolean _hasRecorded = false;
    /**
     * Set when the permission request is refused and consumed in onResume, which then shows the
     * snackbar.
     */
    private boolean _wasPermissionDenied = false;
    /**
     * Seconds remaining, loaded from the feature's duration when recording starts and decremented
     * once per tick of _countdownUpdate.
     */
    private int _countdownTime = 0;
    /**
     * Running count of checked rows for the action mode title; reset to zero when a mode is
     * created and moved by one on each check change.
     */
    private int _checkedFileCount = 0;

    /**
     * UI utility
     */
    private Handler _handler = new Handler();

    /**
     * The feature travels in the arguments bundle so it is available again when the fragment is
     * re-created; onCreateView reads it back under the same key and throws if it is missing.
     */
    public static RecordAudioFragment newInstance(RecordAudio feature) {
        RecordAudioFragment f = new RecordAudioFragment();
        Bundle args = new Bundle(1);
        args.putParcelable("com.quavaren.wallaby.feature", feature);
        f.setArguments(args);
        return f;
    }

    @Override public void onAttach(Context context) {
        super.onAttach(context);
        _contentAuthority = context.getPackageName() + ".fileprovider";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_record_audio, container, false);

        /*
         * Consume events for the whole fragment
         */
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View view, MotionEvent motionEvent) {
                // Clicks are reported on the finger lift to keep accessibility click handling, and
                // returning true for every event stops touches from falling through to views
                // behind the fragment.
                if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
                    view.performClick();
                }
                return true;
            }
        });

        /*
         * Get views
         */
        inject(this, v);

        /*
         * Consume events for contextual action mode overlay
         */
        _contextOverlay.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
                    view.performClick();
                }
                return true;
            }
        });

        /*
         * Get args.
         */
        Bundle args = getArguments();
        // The key must match the one used in newInstance; a missing feature aborts view creation
        // with a RuntimeException.
        _feature = args.getParcelable("com.quavaren.wallaby.feature");
        if (_feature == null) {
            throw new RuntimeException("Missing data");
        }

        int foreground = _feature.getForegroundColor();

        /*
         * Set layout colors
         */
        v.setBackgroundColor(_feature.getBackgroundColor());
        _divider.setBackgroundColor(_feature.getHeaderColor());

        /*
         * Set texts
         */
        _title.setText(_feature.getName());
        _title.setTextColor(foreground);
        // Directions and disclaimer keep their layout text and color when the feature leaves them
        // empty, while the example link is hidden instead when there is no URL.
        if (!TextUtils.isEmpty(_feature.getDirections())) {
            _directions.setText(_feature.getDirections());
            _directions.setTextColor(foreground);
        }
        _status.setTextColor(foreground);
        if (!TextUtils.isEmpty(_feature.getDisclaimer())) {
            _disclaimer.setText(_feature.getDisclaimer());
            _disclaimer.setTextColor(foreground);
        }
        if (TextUtils.isEmpty(_feature.getExampleUrl())) {
            _playExample.setVisibility(View.GONE);
        } else {
            _playExample.setTextColor(foreground);
        }

        // Styles each of the three buttons from the feature; the setter's index follows the order
        // of _buttons, which is record, preview, send.
        ButterKnife.apply(_buttons, BUTTON_SETTER, _feature);

        /*
         * Configure actionbar and multi select of list items.
         */
        _multiSelectionController = MultiSelectionUtil.attachMultiSelectionController(_listView, 
                (AppCompatActivity) getActivity(), this);
        // Called with the saved bundle right after the controller is attached; onSaveInstanceState
        // writes the matching state.
        _multiSelectionController.tryRestoreInstanceState(savedInstanceState);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        /*
         * Configure directories
         */
        File dir;
        // The same storage check and directory names are repeated in the loader's
        // loadInBackground; both must pick the same directory or new recordings would be written
        // where the loader never looks.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            dir = new File(getContext().getExternalFilesDir(null), "RecordAudioFilesExternal");
        } else {
            dir = new File(getContext().getFilesDir(), "RecordAudioFilesInternal");
        }
        // This path is only used to name new files; listing the directory is left to the loader.
        _recordingDirectoryPath = dir.getPath();

        /*
         * Set up listview of past recordings.
         */
        _listAdapter = new RecordAudioFileAdapter();
        // The adapter reads _feature for its text colors, so it is built here, after onCreateView
        // has taken the feature from the arguments. Loader id 0 is reused by every restartLoader
        // call in this class.
        _listView.setAdapter(_listAdapter);

        /*
         * Start loader to populate list.
         */
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onStart() {
        // The binding and receiver set up here are undone in onStop, so playback only works while
        // the fragment is started.
        super.onStart();

        /*
         * Bind to service for playback.
         */
        bindToMediaService();

        /*
         * Register playback finished broadcast
         */
        LocalBroadcastManager.getInstance(getContext())
                .registerReceiver(_playerReceiver, new IntentFilter("com.quavaren.media.STOPPED"));
    }

    @Override
    public void onResume() {
        super.onResume();

        // The refusal is flagged in onRequestPermissionsResult and shown here, once, after the
        // fragment is resumed.
        if (_wasPermissionDenied) {
            _wasPermissionDenied = false;
            showPermissionInfo();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        _handler.removeCallbacks(_countdownUpdate); // Recording always terminates on pause

        stopPlaying();
        stopRecording();

        // The recorder is released on every pause, so the next startRecording builds a fresh one.
        if (_mediaRecorder != null) {
            _mediaRecorder.release();
            _mediaRecorder = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The controller is gone once the view is, e.g. while the fragment is on the back stack.
        if (_multiSelectionController != null) {
            _multiSelectionController.saveInstanceState(outState);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        Context c = getContext();

        /*
         * Unbind from media service, bound in onStart even if the connection has not come yet.
         */
        c.unbindService(_mediaServiceConnection);
        // Cleared by hand because onServiceDisconnected is not called for an unbind, and a stale
        // reference would let playback requests through.
        _mediaService = null;

        /*
         * Unregister playback finished broadcast
         */
        LocalBroadcastManager.getInstance(c).unregisterReceiver(_playerReceiver);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        /*
         * Finish action mode if active
         */
        if (_multiSelectionController != null) {
            // Ends any open action mode and drops the controller before reset nulls the view
            // fields.
            _multiSelectionController.finish();
            _multiSelectionController = null;
        }

        /*
         * Release views
         */
        reset(this);
    }

    @Override public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                                     @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == PERMISSION_REQUEST_RECORD_AUDIO) {
            // An empty result array, which a cancelled request can produce, counts as a refusal;
            // on a grant startRecording runs again and now passes its permission check.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startRecording();
            } else {
                _wasPermissionDenied = true;
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Loader callbacks
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public Loader<List<RecordAudioFile>> onCreateLoader(int id, Bundle args) {
        // The save count is the most recordings kept; the loader deletes older ones beyond it. A
        // recording still being written is not readable yet, so the loader leaves it alone.
        return new RecordAudioFileLoader(getActivity(), _feature.getSaveCount(), _isRecording ? _lastRecordingPath : null);
    }

    @Override
    public void onLoadFinished(Loader<List<RecordAudioFile>> loader, List<RecordAudioFile> data) {
        _listAdapter.setData(data);
    }

    @Override
    public void onLoaderReset(Loader<List<RecordAudioFile>> loader) {
        _listAdapter.clear();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // MultiselectionUtil callbacks
    ////////////////////////////////////////////////////////////////////////////////////////////////
    
    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
        // The checked files are gathered and deleted before the mode ends, then the loader is
        // restarted so the list and the adapter positions match the directory again.
        if (item.getItemId()==R.id.action_record_audio_context_delete) {
            for (RecordAudioFile rec : getCheckedFiles()) {
                //noinspection ResultOfMethodCallIgnored
                rec.filePath.delete();
            }
            actionMode.finish();
            getLoaderManager().restartLoader(0,null,this); // Update the view
            return true;
        }
        return false;
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        // Counting restarts from zero for each mode because the count is only moved by check
        // changes.
        _checkedFileCount = 0;

        _contextOverlay.setVisibility(View.VISIBLE);

        // Inflate the menu for the CAB
        MenuInflater inflater = actionMode.getMenuInflater();
        // The inflated menu carries the delete action handled in onActionItemClicked.
        inflater.inflate(R.menu.record_audio_context, menu);
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        _contextOverlay.setVisibility(View.GONE);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return true; // Only check for invalidate
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        // For example, checking two rows and then unchecking one leaves the title showing one.
        _checkedFileCount += checked ? 1 : -1;
        mode.setTitle(getString(R.string.feature_record_audio_selected_count_format, _checkedFileCount));
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Views
    ////////////////////////////////////////////////////////////////////////////////////////////////

    static final ButterKnife.Setter<Button, RecordAudio> BUTTON_SETTER = new ButterKnife.Setter<Button, RecordAudio>() {
        // Applied by ButterKnife.apply once per button, with that button's index in _buttons.
        @Override
        public void set(final Button button, final RecordAudio feature, int index) {
            button.setTextColor(feature.getButtonTextColor());
            setButtonBackground(button, feature.getButtonBackgroundDrawable());
            /*
             * Only the record button starts enabled.
             */
            button.setEnabled(index==0);
        }
    };


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Actions
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public void playExample() {
        // The example URL goes through the same playback path; a value starting with "http" is
        // parsed as a URI, anything else as a local file path.
        startPlaying(_feature.getExampleUrl());
    }

    public void onRecordingClick(int position) {
        // Positions map straight onto the adapter, whose newest recording sits at position zero.
        // Playing a listed file selects the preview button only if that file is the latest
        // recording.
        RecordAudioFile file = _listAdapter.getItem(position);
        startPlaying(file.filePath.getPath());
    }

    public void doToggleRecording() {
        // Each tap flips between the two states; stopping also ends the countdown and reloads the
        // list.
        if (_isRecording) {
            stopRecording();
        } else {
            startRecording();
        }
    }

    public void doTogglePreview() {
        if (_isPlaying) {
            stopPlaying();
        } else {
            startPlaying();
        }
    }

    public void doSendRecording() {

        // Recording and playback end first so the file is finished before it is attached; if the
        // last stop failed or nothing was recorded, _hasRecorded is false and nothing is sent.
        stopRecording();
        stopPlaying();

        if (!_hasRecorded) {
            return;
        }

        Uri attachmentUri;
        try {
            // getUriForFile throws IllegalArgumentException when no configured provider path
            // covers the file, and the send is then dropped with a warning.
            attachmentUri = FileProvider.getUriForFile(getContext(), _contentAuthority, new File(_lastRecordingPath));
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Unable to get attachment URI: " + e.getMessage(), e);
            return;
        }

        Log.d(TAG, "attachmentUri = " + attachmentUri.toString());

        final Intent sendIntent = new Intent(Intent.ACTION_SEND);
        // Matches the MPEG-4 container with AAC audio that startRecording configures.
        sendIntent.setType("audio/mp4");

        if (!TextUtils.isEmpty(_feature.getEmailMessage())) {
            sendIntent.putExtra(Intent.EXTRA_TEXT, _feature.getEmailMessage());
        }

        if (!TextUtils.isEmpty(_feature.getEmailSubject())) {
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, _feature.getEmailSubject());
        }

        if (!TextUtils.isEmpty(_feature.getEmailAddress())) {
            // A comma-separated setting, such as two addresses joined by one comma, becomes a
            // two-element array, the form EXTRA_EMAIL takes.
            sendIntent.putExtra(Intent.EXTRA_EMAIL, _feature.getEmailAddress().split(","));
        }

        sendIntent.putExtra(Intent.EXTRA_STREAM, attachmentUri);

        // The chooser lets the user pick the sending app; the recording travels as the content URI
        // in EXTRA_STREAM.
        startActivity(Intent.createChooser(sendIntent, getString(R.string.feature_send_email_choose)));
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Permissions
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void showPermissionInfo() {
        final Intent settings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getContext().getPackageName()))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS|
                        Intent.FLAG_ACTIVITY_NO_HISTORY)
                .addCategory(Intent.CATEGORY_DEFAULT);

        // The snackbar and its settings action appear only if some activity can open this app's
        // details screen; otherwise nothing is shown.
        if (settings.resolveActivity(getContext().getPackageManager()) != null) {

            // Anchored on the record button, the first entry of _buttons.
            Snackbar snackbar = Snackbar.make(
                    _buttons.get(0),
                    getString(R.string.feature_record_audio_no_permission_short, getString(R.string.app_name)),
                    Snackbar.LENGTH_LONG);

            snackbar.setAction(R.string.feature_record_audio_permission_settings, new View.OnClickListener() {
                @Override public void onClick(View view) {
                    startActivity(settings);

                }
            });

            snackbar.show();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Recording and playback
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void startRecording() {

        // Acquire permission if necessary
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, a dialog explains it and asks again only on
            // its positive button. Either way this call returns without recording, and
            // onRequestPermissionsResult starts the recording on a grant.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.RECORD_AUDIO)) {
                AlertDialogFragment f = AlertDialogFragment.newInstance(
                        getString(R.string.feature_record_audio_no_permission,
                                getString(R.string.app_name)), true);

                f.setAlertDialogFragmentListener(new AlertDialogFragment.AlertDialogFragmentListener() {
                    @Override public void onAlertDialogPositiveButton(AlertDialogFragment fragment) {
                        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
                                PERMISSION_REQUEST_RECORD_AUDIO);
                    }

                    // Declining leaves everything as it was; the next tap on record runs the check
                    // again.
                    @Override public void onAlertDialogNegativeButton(AlertDialogFragment fragment) {
                        // User doesn't want to grant permission
                    }
                });

                f.show(getChildFragmentManager(), "permission rationale");
            } else {
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
                            PERMISSION_REQUEST_RECORD_AUDIO);
            }
            return;
        }

        /*
         * Stop playing back existing audio
         */
        MediaService.stop(getActivity());
        // Playback is stopped through the service's static helper even if the binding is not up
        // yet, and the flag is cleared to match.
        _isPlaying = false;

        /*
         * Create new file and configure recorder.
         */
        _lastRecordingPath = generateFilePath(_recordingDirectoryPath);

        // The recorder is reused between recordings and rebuilt only after onPause, a failed
        // prepare or a failed stop has released it.
        if (_mediaRecorder == null)
            _mediaRecorder = new MediaRecorder();

        // The calls follow MediaRecorder's required order: the audio source comes before the
        // output format, and the output file and encoder after it, all before prepare. A recorder
        // reused after a successful stop is back in its initial state, so it needs this full
        // configuration again. Settings are AAC at 64 kbit/s and 44.1 kHz.
        _mediaRecorder.setAudioEncodingBitRate(64000);
        _mediaRecorder.setAudioSamplingRate(44100);
        _mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        _mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        _mediaRecorder.setOutputFile(_lastRecordingPath);
        _mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        try {
            _mediaRecorder.prepare();
        } catch (Exception e) {
            // A failed prepare leaves the recorder unusable, so it is released and the user is
            // told; _isRecording stays false and the buttons are unchanged.
            Log.d(TAG, "Exception while preparing MediaRecorder: " + e.getMessage(), e);
            _mediaRecorder.release();
            _mediaRecorder = null;
            AlertDialogFragment.newInstance(R.string.feature_record_audio_error, false)
                    .show(getChildFragmentManager(), "alert");
            return;
        }

        // Preview and send are enabled on the first successful start and not disabled again here;
        // they rely on _hasRecorded to ignore an unfinished file.
        _mediaRecorder.start();
        _isRecording = true;
        _buttons.get(0).setSelected(true);
        _buttons.get(1).setEnabled(true);
        _buttons.get(2).setEnabled(true);
        // The first tick is posted rather than run directly, so the full duration appears on the
        // next pass of the message loop.
        _countdownTime = _feature.getDuration();
        _handler.post(_countdownUpdate);
    }

    private void stopRecording() {
        if (!_isRecording) {
            return;
        }

        // The flag is cleared before restartLoader so that onCreateLoader sees no recording in
        // progress and lists the file just finished.
        _isRecording = false;

        _handler.removeCallbacks(_countdownUpdate);
        try {
            _mediaRecorder.stop();
            _hasRecorded = true;
        } catch (RuntimeException e) {
            // stop throws when no audio was captured yet (record tapped twice quickly). The file is
            // no recording, so preview and send refuse it and the reload deletes it; the recorder
            // is released as after a failed prepare.
            _hasRecorded = false;
            _mediaRecorder.release();
            _mediaRecorder = null;
        }
        // The countdown text is cleared whether the stop succeeded or not.
        _status.setText("");
        _buttons.get(0).setSelected(false);

        getLoaderManager().restartLoader(0, null, this); // Reload the file list
    }

    private void startPlaying() {
        startPlaying(_lastRecordingPath);
    }

    private void startPlaying(String path) {
        stopRecording();
        // Nothing plays while the service is unbound, or when the latest recording is asked for
        // before a successful stop; listed files and the example play whenever the service is
        // bound.
        if (_mediaService == null || (path.equals(_lastRecordingPath) && !_hasRecorded)) {
            return;
        }

        // Local paths become file URIs.
        Uri source = path.startsWith("http") ? Uri.parse(path) : Uri.fromFile(new File(path));
        MediaService.playPodcast(getActivity(), source, "Recorded Audio");
        _isPlaying = true;
        // Only playback of the latest recording marks the preview button as selected.
        _buttons.get(1).setSelected(path.equals(_lastRecordingPath));
    }

    private void stopPlaying() {
        // Requires a bound service; without one the flag and the button are left as they are.
        if (_isPlaying && _mediaService != null) {
            MediaService.stop(getActivity());
            _isPlaying = false;
            _buttons.get(1).setSelected(false);
        }
    }

    private List<RecordAudioFile> getCheckedFiles() {
        List<RecordAudioFile> checked = new ArrayList<>();
        // The array keeps positions that were checked and later unchecked with a false value, so
        // each entry's value is tested before its key is used.
        SparseBooleanArray positions = _listView.getCheckedItemPositions();
        for (int i=0; i<positions.size(); i++) {
            if (positions.valueAt(i)) {
                checked.add(_listAdapter.getItem(positions.keyAt(i)));
            }
        }
        return checked;
    }

    private Runnable _countdownUpdate = new Runnable() {
        @Override
        public void run() {
            // Removing any pending copy first keeps a single tick chain even if the runnable was
            // posted twice.
            _handler.removeCallbacks(this);
            // For a duration of 3 the status shows 3, 2, 1 and 0 one second apart; the tick that
            // shows 0 drops the count to -1 and stops the recording at once, about three seconds
            // after the start. A duration of 0 stops at the first tick.
            _status.setText(String.valueOf(_countdownTime));
            _countdownTime--;
            if (_countdownTime<0) {
                stopRecording();
            } else {
                _handler.postDelayed(this, 1000);
            }
        }
    };

    private ServiceConnection _mediaServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            _mediaService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to MediaService.LocalBinder to reach the service object directly.
            MediaService.LocalBinder binder = (MediaService.LocalBinder) service;
            _mediaService = binder.getService();
        }
    };

    private BroadcastReceiver _playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the playback-stopped action registered in onStart; the preview button is
            // deselected whatever was playing.
            _isPlaying = false;
            _buttons.get(1).setSelected(false);
        }
    };

    private void bindToMediaService() {
        Context c = getActivity();
        Intent i = new Intent(c, MediaService.class);
        // BIND_AUTO_CREATE creates the service if it is not running, and the connection callback
        // fills _mediaService later, asynchronously.
        c.bindService(i, _mediaServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private ColorStateList generateListTextColor() {
        // A ColorStateList uses the first state set that matches, and the empty set matches
        // anything, so the selected entry must come first.
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_selected },   // selected
                new int[] {},                                  // default
        };
        int[] colors = new int[] {
                _feature.getButtonTextColor().getDefaultColor(),
                _feature.getForegroundColor()
        };
        return new ColorStateList(states, colors);
    }

    private StateListDrawable[] generateListBackgroundColors() {

        // getView picks entry position % 2, so even rows use the dark drawable and odd rows the
        // light one.
        StateListDrawable[] drawables = new StateListDrawable[2];

        StateListDrawable dark = new StateListDrawable();
        Context c = getContext();
        // Selected rows take the feature's button color over either stripe; the wildcard state,
        // added last, is the fallback.
        dark.addState(new int[] {android.R.attr.state_selected},
                new ColorDrawable(_feature.getDefaultButtonBackgroundColor()));
        dark.addState(StateSet.WILD_CARD, new ColorDrawable(
                ContextCompat.getColor(c, R.color.list_background_dark)));
        drawables[0] = dark;

        StateListDrawable light = new StateListDrawable();
        light.addState(new int[] {android.R.attr.state_selected},
                new ColorDrawable(_feature.getDefaultButtonBackgroundColor()));
        light.addState(StateSet.WILD_CARD,
                new ColorDrawable(ContextCompat.getColor(c, R.color.list_background_light)));
        drawables[1] = light;

        return drawables;
    }

    /**
     * Generates full file path and creates containing directories if necessary.
     * @param path Base path.
     * @return File path.
     */
    private static String generateFilePath(String path) {
        //noinspection ResultOfMethodCallIgnored -- We don't care if it exists already
        new File(path).mkdirs();
        // Called only from startRecording on the UI thread, which is why it can use the shared
        // FILE_DATE_FORMAT.
        return path + File.separator + FILE_DATE_FORMAT.format(new Date()) + ".m4a";
    }

    @TargetApi(16)
    private static void setButtonBackground(View v, Drawable background) {
        // View.setBackground exists only from API 16, which the annotation records.
        v.setBackground(background);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Loader for list view
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private static class RecordAudioFileLoader extends CompleteAsyncTaskLoader<List<RecordAudioFile>> {

        private static final String TAG = RecordAudioFileLoader.class.getSimpleName();
        private final Context _context;
        /**
         * Largest number of recordings kept after a load.
         */
        private final int _fileLimit;
        /**
         * Path to skip, or null when no recording is in progress.
         */
        private final String _recordingPath;
        // Its own copy: the fragment formats new names with FILE_DATE_FORMAT on the UI thread.
        private final SimpleDateFormat _fileDateFormat = (SimpleDateFormat) FILE_DATE_FORMAT.clone();

        public RecordAudioFileLoader(Context context, int fileLimit, String recordingPath) {
            super(context);
            _context = context;
            _fileLimit = fileLimit;
            _recordingPath = recordingPath;
        }

        @Override
        public List<RecordAudioFile> loadInBackground() {

            /*
             * Get directory
             */
            File dir;
            // Must match the directory chosen in onActivityCreated.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                dir = new File(_context.getExternalFilesDir(null), "RecordAudioFilesExternal");
            } else {
                dir = new File(_context.getFilesDir(), "RecordAudioFilesInternal");
            }

            /*
             * Get all files within directory.
             */
            File[] files = dir.listFiles();
            // listFiles returns null when the directory does not exist yet, for example before the
            // first recording, and that is treated as an empty directory.
            if (files == null) {
                files = new File[0];
            }
            List<RecordAudioFile> recordings = new ArrayList<>(files.length);

            for (File f : files) {
                if (f.getPath().equals(_recordingPath)) {
                    continue; // still being written: neither listed nor deleted
                }

                /*
                 * Parse file name date.
                 */
                String name = f.getName();
                // Everything from the first dot on is cut, so a name built by generateFilePath
                // loses its ".m4a" before parsing.
                int index = name.indexOf(".");
                if (index>=0) {
                    name = name.substring(0,index);
                }

                Date date;
                try {
                    date = _fileDateFormat.parse(name);
                } catch (ParseException e) {
                    Log.w(TAG, "ParseException getting date from file name: " + name, e);
                    // A name that does not fit the pattern falls back to the file's modification
                    // time.
                    date = new Date(f.lastModified());
                }

                int secs = getAudioFileDuration(f);
                // Files that cannot be opened or that last under one whole second are deleted, not
                // listed: 900 ms gives 0 and is removed, while 2,999 ms is listed as 2 seconds.
                if (secs>0) {
                    recordings.add(new RecordAudioFile(f, secs, date));
                } else {
                    //noinspection ResultOfMethodCallIgnored
                    f.delete();
                }
            }

            // compareTo sorts newest first, so the entries removed past the limit below are the
            // oldest: with a limit of 3 and five recordings, index 3 is removed twice and the two
            // oldest files are deleted.
            Collections.sort(recordings);

            /*
             * Delete files in excess of file limit
             */
            while (recordings.size() > _fileLimit) {
                //noinspection ResultOfMethodCallIgnored
                recordings.remove(_fileLimit).filePath.delete();
            }

            return recordings;
        }

        private int getAudioFileDuration(File f) {
            // MediaPlayer.create returns null when the file cannot be prepared, which is reported
            // as a zero duration; a created player is released right after its duration is read.
            MediaPlayer p = MediaPlayer.create(_context, Uri.fromFile(f));
            if (p==null) {
                return 0;
            }
            // getDuration is in milliseconds, and the integer division drops the fraction.
            int d = p.getDuration() / 1000;
            p.release();
            return d;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Item model
    ////////////////////////////////////////////////////////////////////////////////////////////////

    static class RecordAudioFile implements Comparable<RecordAudioFile>  {
        public final File filePath;
        public final int duration;
        public final Date date;

        public RecordAudioFile(File filePath, int duration, Date date) {
            this.filePath = filePath;
            this.duration = duration;
            this.date = date;
        }

        @Override
        public int compareTo(@NonNull RecordAudioFile another) {
            // Negated so later dates sort first.
            return -date.compareTo(another.date);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Adapter for list view
    ////////////////////////////////////////////////////////////////////////////////////////////////

    static class SimpleHolder {

        public static SimpleHolder get(View v, ColorStateList textColor) {
            // A recycled row already carries its holder in the tag, so lookups and text colors are
            // applied once per row view.
            if (v.getTag() instanceof SimpleHolder) {
                return (SimpleHolder) v.getTag();
            }
            return new SimpleHolder(v, textColor);
        }

        public TextView name;
        public TextView duration;
        public TextView date;

        private SimpleHolder(View v, ColorStateList textColor) {
            inject(this,v);
            name.setTextColor(textColor);
            duration.setTextColor(textColor);
            date.setTextColor(textColor);
            v.setTag(this);
        }

        public static void inject(SimpleHolder target, Object source) {
            ButterKnife.Finder finder = ButterKnife.Finder.VIEW;
            // findRequiredView throws if the row layout lacks the view.
            target.date = (TextView) finder.findRequiredView(source, R.id.recordAudioItemDate, "field 'date'");
            target.duration = (TextView) finder.findRequiredView(source, R.id.recordAudioItemDuration, "field 'duration'");
            target.name = (TextView) finder.findRequiredView(source, R.id.recordAudioItemName, "field 'name'");
        }
    }

    private class RecordAudioFileAdapter extends ArrayAdapter<RecordAudioFile> {

        private final LayoutInflater _layoutInflater;
        private final ColorStateList _textColor;
        private final SimpleDateFormat _dateFormat;
        private final String _nameFormat;
        private final String _durationFormat;

        public RecordAudioFileAdapter() {
            // Resource id 0 is never used because getView inflates its own row layout.
            super(getActivity(), 0);

            _layoutInflater = (LayoutInflater) getActivity().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            _textColor = generateListTextColor();

            /*
             * Sets up date format in user's locale.
             */
            char[] formatStructure = DateFormat.getDateFormatOrder(getActivity());
            // getDateFormatOrder gives the locale's order of day, month and year as pattern
            // letters; for the order M, d, y the pattern is "M-d-y", which prints unpadded month
            // and day and the full year.
            String mdyFormat = formatStructure[0] + "-" + formatStructure[1] + "-" + formatStructure[2];
            _dateFormat = new SimpleDateFormat(mdyFormat, Locale.getDefault());

            /*
             * Gets localized format strings once for all items.
             */
            _nameFormat = getString(R.string.feature_record_audio_item_name_format);
            // Both formats are read once here rather than on every row bind.
            _durationFormat = getString(R.string.feature_record_audio_item_duration_format);
        }

        @TargetApi(11)
        public void setData(List<RecordAudioFile> data) {
            // Null data leaves the list empty; addAll needs API 11, as the annotation records.
            clear();
            if (data != null) {
                addAll(data);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;

            if (convertView == null) {
                v = _layoutInflater.inflate(R.layout.record_audio_list_item, parent, false);
            } else {
                v = convertView;
            }

            // New drawables are made for every row bind so that no two rows share one drawable's
            // selection state.
            StateListDrawable[] background = generateListBackgroundColors();
            setButtonBackground(v, background[position % background.length]);

            SimpleHolder holder = SimpleHolder.get(v, _textColor);

            RecordAudioFile file = getItem(position);

            // Names are numbered by list position starting at 1, so after a reload the same file
            // can get a different number.
            holder.name.setText(String.format(Locale.getDefault(), _nameFormat, position + 1));
            // The duration is in whole seconds, as computed by the loader.
            holder.duration.setText(String.format(Locale.getDefault(), _durationFormat, file.duration));

            holder.date.setText(_dateFormat.format(file.date));

            return v;
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    // View binding
    ///////////////////////////////////////////////////////////////////////////////////////

    public static void inject(final RecordAudioFragment target, Object source) {
        ButterKnife.Finder finder = ButterKnife.Finder.VIEW;

        View view;
        // Each findRequiredView throws if the layout lacks the id; the description string names
        // the field or method in that error.
        view = finder.findRequiredView(source, R.id.recordAudioList, "field '_listView' and method 'onRecordingClick'");
        target._listView = (ListView) view;
        ((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(
                    AdapterView<?> parent,
                    View itemView,
                    int position,
                    long id
            ) {
                target.onRecordingClick(position);
            }
        });
        view = finder.findRequiredView(source, R.id.recordAudioStatus, "field '_status'");
        target._status = (TextView) view;
        view = finder.findRequiredView(source, R.id.recordAudioDivider, "field '_divider'");
        target._divider = view;
        view = finder.findRequiredView(source, R.id.recordAudioDirections, "field '_directions'");
        target._directions = (TextView) view;
        view = finder.findRequiredView(source, R.id.recordAudioPlayExampleButton, "field '_playExample' and method 'playExample'");
        target._playExample = (TextView) view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(
                    View clicked
            ) {
                target.playExample();
            }
        });
        view = finder.findRequiredView(source, R.id.recordAudioDisclaimer, "field '_disclaimer'");
        target._disclaimer = (TextView) view;
        view = finder.findRequiredView(source, R.id.recordAudioContextOverlay, "field '_contextOverlay'");
        target._contextOverlay = view;
        view = finder.findRequiredView(source, R.id.recordAudioTitle, "field '_title'");
        target._title = (TextView) view;
        view = finder.findRequiredView(source, R.id.recordAudioSendButton, "method 'doSendRecording'");
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(
                    View clicked
            ) {
                target.doSendRecording();
            }
        });
        view = finder.findRequiredView(source, R.id.recordAudioRecordButton, "method 'doToggleRecording'");
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(
                    View clicked
            ) {
                target.doToggleRecording();
            }
        });
        view = finder.findRequiredView(source, R.id.recordAudioPreviewButton, "method 'doTogglePreview'");
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(
                    View clicked
            ) {
                target.doTogglePreview();
            }
        });

        // The three buttons are looked up again for the list; its order of record, preview and
        // send fixes the indexes 0, 1 and 2 used across the fragment.
        target._buttons = ButterKnife.Finder.listOf(
                ((Button) finder.findRequiredView(source, R.id.recordAudioRecordButton, "_buttons")), 
                ((Button) finder.findRequiredView(source, R.id.recordAudioPreviewButton, "_buttons")), 
                ((Button) finder.findRequiredView(source, R.id.recordAudioSendButton, "_buttons"))
                );
    }

    /** @param target Target fragment for which views will be nulled. */
    public static void reset(RecordAudioFragment target) {
        // Called from onDestroyView so the fragment drops its references to the destroyed view
        // hierarchy.
        target._listView = null;
        target._status = null;
        target._divider = null;
        target._directions = null;
        target._playExample = null;
        target._disclaimer = null;
        target._contextOverlay = null;
        target._title = null;
        target._buttons = null;
    }
}
