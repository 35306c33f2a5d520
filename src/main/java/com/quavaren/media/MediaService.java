package com.quavaren.media;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.quavaren.media.companion.MediaCompanionApplication;
import com.quavaren.media.companion.MediaCompanionService;
import com.quavaren.media.exo.IcyHttpDataSourceFactory;
import com.quavaren.media.exo.IcyInputStream;
import com.quavaren.media.exo.PlaylistHttpDataSource;
import com.quavaren.media.exo.PlaylistHttpDataSourceFactory;
import com.quavaren.media.queue.PlayQueue;
import com.quavaren.media.queue.QueueItem;
import com.quavaren.media.volley.AlbumArtLinkRequest;
import com.quavaren.newmedialibrary.R;
import com.quavaren.volley.QuavaRenVolley;
import com.nielsen.app.sdk.AppSdk;
import com.tritondigital.player.TritonPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance owns all playback state. The listener interfaces let ExoPlayer, MediaPlayer,
 * TritonPlayer, the ICY data source and audio focus call straight back into the service. The
 * Volley String listener pair serves the album-art link request that onNewSong starts.
 */
public class MediaService extends Service implements
        // Audio focus and ExoPlayer
        AudioManager.OnAudioFocusChangeListener, Player.EventListener,
        // Android
        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnInfoListener,
        // Other
        IcyInputStream.IcyMetadataListener,
        com.tritondigital.player.MediaPlayer.OnCuePointReceivedListener, com.tritondigital.player.MediaPlayer.OnStateChangedListener,
        // Volley
        Response.Listener<String>, Response.ErrorListener {

    /**
     * Starts the service with no action. A background start on Oreo and later throws
     * IllegalStateException, so it retries with startForegroundService and KEY_FORCE_FOREGROUND.
     * Because this intent has no action, onStartCommand then posts the notification and leaves it
     * up.
     */
    public static void safeStart(Context context) {
        try {
            context.startService(new Intent(context, MediaService.class));
            Log.d(TAG, "safeStart service started normal");
        } catch (IllegalStateException e) {
            // Starting from the background is not allowed on Oreo and later, so start as a foreground service instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                // There should be no reason this should happen on pre-Oreo
                throw e;
            }
            context.startForegroundService(new Intent(context, MediaService.class).putExtra(KEY_FORCE_FOREGROUND, true));
            Log.d(TAG, "safeStart service started as foreground");
        }
    }

    /**
     * Every static helper that starts the service goes through here, so they all share the Oreo
     * fallback.
     */
    public static void safeStart(Context context, Intent intent) {
        // This is so we can pass in intents with more data.
        try {
            context.startService(intent);
            Log.d(TAG, "safeStart service started normal");
        } catch (IllegalStateException e) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                // There should be no reason this should happen on pre-Oreo
                throw e;
            }
            // A copy is sent, so the caller's intent is not modified. Its action is kept and
            // handled as usual, and the force flag brings up the notification whatever the action.
            context.startForegroundService(new Intent(intent).putExtra(KEY_FORCE_FOREGROUND, true));
            Log.d(TAG, "safeStart service started as foreground");
        }
    }

    /**
     * Packs a Triton station into an opaque URI: the four values joined by slashes form the
     * scheme-specific part, and cartId becomes the fragment. For example, broadcaster B, mount M,
     * platform P, call C and cart X give a URI whose getSchemeSpecificPart is B/M/P/C and whose
     * fragment is X. createStationBundle splits that part on slashes, so a value that itself
     * contains a slash yields more than four pieces and the stream does not start.
     */
    public static Uri buildTritonUri(String broadcaster, String mount, String platform, String call, String cartId) {
        return Uri.fromParts("triton", String.format(Locale.getDefault(), "%1$s/%2$s/%3$s/%4$s", broadcaster, mount, platform, call), cartId);
    }

    /**
     * Starts a Triton stream right away with no Nielsen data. createPlayIntent still puts the
     * Nielsen keys with null values, and hasExtra is true for those keys. onStartCommand therefore
     * calls initializeNielsen(null, null), which clears any earlier measurement session.
     */
    public static void playTritonStream(Context context, String broadcaster, String mount, String platform, String call,
                                        int streamId, String streamName, String streamImageLink, String cartId) {
        Uri streamUri = buildTritonUri(broadcaster, mount, platform, call, cartId);
        playStream(context, streamUri, streamId, streamName, streamImageLink, " - ", true, null, null, null);
    }

    /**
     * Builds the intent without starting anything, for callers that start it themselves. This
     * overload passes nulls for the Nielsen arguments.
     */
    public static Intent createTritonPlayIntent(Context context, String broadcaster, String mount, String platform, String call,
                                                int streamId, String streamName, String streamImageLink, String cartId) {
        return createTritonPlayIntent(context, broadcaster, mount, platform, call, streamId, streamName, streamImageLink, cartId, null, null);
    }

    public static Intent createTritonPlayIntent(Context context, String broadcaster, String mount, String platform, String call,
                                                int streamId, String streamName, String streamImageLink, String cartId, String nielsenAppInfo, String nielsenMetadata) {
        Uri streamUri = buildTritonUri(broadcaster, mount, platform, call, cartId);
        return createPlayIntent(context, streamUri, streamId, streamName, streamImageLink, " - ", true, null, nielsenAppInfo, nielsenMetadata);
    }

    /**
     * Shorthand for a live stream with id 0, no image and default metadata parsing. With id 0,
     * addToPlaylist files songs under the stream name instead of an id.
     */
    public static void playStream(Context context, Uri uri, String streamName) {
        playStream(context, uri, 0, streamName, null, " - ", true, null, null, null);
    }

    public static void playStream(Context context, Uri uri, int streamId, String streamName, String streamImageLink,
                                  String metadataDelimiter, boolean isArtistFirst, String[] metaRequireList,
                                  String nielsenAppInfo, String nielsenMetadata) {
        Intent intent = createPlayIntent(context, uri, streamId, streamName, streamImageLink, metadataDelimiter, isArtistFirst, metaRequireList
                , nielsenAppInfo, nielsenMetadata);
        safeStart(context, intent);
    }

    /**
     * Always marks the stream as LIVE_STREAM, with metadata capture and album-art lookup on. For a
     * triton: URI the type extra is never read, because onStartCommand routes on the URI scheme
     * first.
     */
    public static Intent createPlayIntent(Context context, Uri uri, int streamId, String streamName, String streamImageLink,
                                          String metadataDelimiter, boolean isArtistFirst, String[] metaRequireList,
                                          String nielsenAppInfo, String nielsenMetadata) {
        return new Intent(ACTION_PLAY, uri, context, MediaService.class)
                .putExtra(KEY_STREAM_ID, streamId)
                .putExtra(KEY_STREAM_NAME, streamName)
                .putExtra(KEY_STREAM_IMAGE_LINK, streamImageLink)
                .putExtra(KEY_STREAM_TYPE, StreamType.LIVE_STREAM.name())
                .putExtra(KEY_CAPTURE_METADATA, true)
                .putExtra(KEY_LOAD_ALBUM_ART, true)
                .putExtra(KEY_METADATA_DELIMITER, metadataDelimiter)
                .putExtra(KEY_METADATA_ARTIST_FIRST, isArtistFirst)
                .putExtra(KEY_META_REQUIRE_LIST, metaRequireList)
                .putExtra(KEY_NIELSEN_APP_INFO, nielsenAppInfo)
                .putExtra(KEY_NIELSEN_METADATA, nielsenMetadata);
    }

    /**
     * Podcasts play through MediaPlayer with no ICY capture or art lookup. They pause rather than
     * stop on focus loss, noisy audio or media keys.
     */
    public static void playPodcast(Context context, Uri uri, String streamName) {
        playPodcast(context, uri, streamName, null);
    }

    public static void playPodcast(Context context, Uri uri, String streamName, String streamImageLink) {
        safeStart(context, new Intent(ACTION_PLAY, uri, context, MediaService.class)
                .putExtra(KEY_STREAM_NAME, streamName)
                .putExtra(KEY_STREAM_IMAGE_LINK, streamImageLink)
                .putExtra(KEY_STREAM_TYPE, StreamType.PODCAST.name())
                .putExtra(KEY_CAPTURE_METADATA, false)
                .putExtra(KEY_LOAD_ALBUM_ART, false));
    }

    /**
     * Plays a local copy from uri. remoteUri travels as KEY_REMOTE_URI, and onStartCommand keeps
     * it in _originalRemoteUrl.
     */
    public static void playFile(Context context, Uri uri, String remoteUri, String streamName, String streamImageLink) {
        safeStart(context, new Intent(ACTION_PLAY, uri, context, MediaService.class)
                .putExtra(KEY_STREAM_NAME, streamName)
                .putExtra(KEY_STREAM_IMAGE_LINK, streamImageLink)
                .putExtra(KEY_STREAM_TYPE, StreamType.PODCAST.name())
                .putExtra(KEY_REMOTE_URI, remoteUri)
                .putExtra(KEY_CAPTURE_METADATA, false)
                .putExtra(KEY_LOAD_ALBUM_ART, false));
    }

    /**
     * Carries no data URI; the service plays the item at PlayQueue's current position.
     */
    public static void playQueue(Context context) {
        Intent intent = new Intent(context, MediaService.class);
        intent.setAction(ACTION_PLAY_QUEUE);
        safeStart(context, intent);
    }

    /**
     * If this service instance has not played anything yet, _lastStreamUrl is null and the restart
     * does nothing.
     */
    public static void restart(Context context) {
        safeStart(context, new Intent(ACTION_RESTART, null, context, MediaService.class));
    }

    public static void stop(Context context) {
        safeStart(context, new Intent(ACTION_STOP, null, context, MediaService.class));
    }

    public static void pause(Context context) {
        safeStart(context, new Intent(ACTION_PAUSE, null, context, MediaService.class));
    }

    public static void resume(Context context) {
        safeStart(context, new Intent(ACTION_RESUME, null, context, MediaService.class));
    }

    public static void queueAutoplayOn(Context context) {
        safeStart(context, new Intent(ACTION_QUEUE_AUTOPLAY_ON, null, context, MediaService.class));
    }

    /**
     * Routes through the service, so the message reaches the session's error playback state after
     * playback is paused (podcasts) or stopped (everything else).
     */
    public static void error(Context context, String message) {
        safeStart(context, new Intent(ACTION_ERROR, null, context, MediaService.class).putExtra(KEY_ERROR_MESSAGE, message));
    }

    /**
     * Selects the player. initializeMediaPlayer builds ExoPlayer for LIVE_STREAM and MediaPlayer
     * for PODCAST, and playTriton builds TritonPlayer for TRITON. Many paths pause PODCAST but
     * stop the other two types.
     */
    public enum StreamType {
        LIVE_STREAM,
        PODCAST,
        TRITON
    }

    /**
     * Resolves a .pls playlist off the main thread. play and initializeOnly subclass it to feed
     * the result back through onPostExecute, and parsePls returns an empty string on any failure.
     */
    private static class LoadPlsTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            return parsePls(params[0]);
        }
    }

    /**
     * Works like LoadPlsTask, but for .m3u playlists, using parseM3u.
     */
    private static class LoadM3uTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            return parseM3u(params[0]);
        }
    }

    private static final String TAG = MediaService.class.getSimpleName();
    /**
     * Before Lollipop, the legacy media-button receiver is registered with AudioManager when focus
     * is requested and unregistered in cleanup. From Lollipop on, that registration is skipped.
     */
    private static final boolean USE_MEDIA_BUTTONS = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;

    /**
     * One meter is shared by the process. Every ExoPlayer and both data source factories use it,
     * so a single bandwidth estimate serves all streams.
     */
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();
    /**
     * Static, so cookies set by stream servers persist across service instances in the process.
     * ACCEPT_ORIGINAL_SERVER keeps only cookies from the host that was contacted. OkHttp reaches
     * this manager through JavaNetCookieJar in onCreate.
     */
    private static final CookieManager DEFAULT_COOKIE_MANAGER;

    static {
        DEFAULT_COOKIE_MANAGER = new CookieManager();
        DEFAULT_COOKIE_MANAGER.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    // Prefs Keys
    private static final String PREFS_NAME = MediaService.class.getName();
    // Intent extra keys
    private static final String KEY_STREAM_ID = "com.quavaren.media.STREAM_ID";
    private static final String KEY_STREAM_NAME = "com.quavaren.media.STREAM_NAME";
    private static final String KEY_STREAM_IMAGE_LINK = "com.quavaren.media.STREAM_IMAGE_LINK";
    private static final String KEY_STREAM_TYPE = "com.quavaren.media.STREAM_TYPE";
    /**
     * Outgoing broadcasts put _originalStreamUrl under this key. That is the URL as first
     * requested, not the one a playlist resolved to, so receivers can match it to what they asked
     * for.
     */
    private static final String KEY_STREAM_URL = "com.quavaren.media.STREAM_URL";
    /**
     * WAS_COMPLETED and WAS_ERROR tell receivers of ACTION_STOPPED whether the track ran to its
     * end or a player reported an error. A stop requested by a caller sets both false.
     */
    private static final String KEY_WAS_COMPLETED = "com.quavaren.media.WAS_COMPLETED";
    private static final String KEY_WAS_ERROR = "com.quavaren.media.WAS_ERROR";
    private static final String KEY_METADATA_DELIMITER = "com.quavaren.media.METADATA_DELIMITER";
    private static final String KEY_METADATA_ARTIST_FIRST = "com.quavaren.media.METADATA_ARTIST_FIRST";
    private static final String KEY_CAPTURE_METADATA = "com.quavaren.media.CAPTURE_METADATA";
    private static final String KEY_LOAD_ALBUM_ART = "com.quavaren.media.LOAD_ALBUM_ART";
    private static final String KEY_BUFFERING_PERCENT = "com.quavaren.media.BUFFERING_PERCENT";
    private static final String KEY_SONG = "com.quavaren.media.SONG";
    private static final String KEY_TRITON_CUE_POINT = "com.quavaren.media.TRITON_CUE_POINT";
    private static final String KEY_DFP_AD_UNIT = "com.quavaren.media.DFP_AD_UNIT";
    private static final String KEY_DFP_SIZE = "com.quavaren.media.DFP_SIZE";
    private static final String KEY_DFP_CART = "com.quavaren.media.DFP_CART";
    private static final String KEY_REMOTE_URI = "com.quavaren.media.REMOTE_URI";
    private static final String KEY_ERROR_MESSAGE = "com.quavaren.media.ERROR_MESSAGE";
    private static final String KEY_META_REQUIRE_LIST = "com.quavaren.media.META_REQUIRE_LIST";
    private static final String KEY_NIELSEN_APP_INFO = "com.quavaren.media.NIELSEN_APP_INFO";
    private static final String KEY_NIELSEN_METADATA = "com.quavaren.media.NIELSEN_METADATA";
    /**
     * Added to status broadcasts only while a queue is playing.
     */
    private static final String KEY_QUEUE_POSITION = "com.quavaren.media.QUEUE_POSITION";
    private static final String KEY_TUNE_GENIE_LINK = "com.quavaren.media.TUNE_GENIE_LINK";
    /**
     * When this extra is non-empty, onStartCommand plays that URL instead of the intent's data.
     * The data URL is kept in _originalRemoteUrl unless a remote URI was also given.
     */
    private static final String KEY_ADTS_STREAM = "com.quavaren.media.ADTS_STREAM";

    // Start Foreground Support
    private static final String KEY_FORCE_FOREGROUND = "com.quavaren.media.service.FORCE_FOREGROUND";

    // Actions
    private static final String ACTION_PLAY = "com.quavaren.media.PLAY";
    private static final String ACTION_RESTART = "com.quavaren.media.RESTART";
    private static final String ACTION_STOP = "com.quavaren.media.STOP";
    private static final String ACTION_PAUSE = "com.quavaren.media.PAUSE";
    private static final String ACTION_RESUME = "com.quavaren.media.RESUME";
    private static final String ACTION_ERROR = "com.quavaren.media.ERROR";

    // Broadcast Actions
    private static final String ACTION_PLAYING = "com.quavaren.media.PLAYING";
    private static final String ACTION_STOPPED = "com.quavaren.media.STOPPED";
    private static final String ACTION_PAUSED = "com.quavaren.media.PAUSED";
    private static final String ACTION_BUFFERING = "com.quavaren.media.BUFFERING";
    private static final String ACTION_BUFFERING_UPDATE = "com.quavaren.media.BUFFERING_UPDATE";
    private static final String ACTION_NEW_SONG = "com.quavaren.media.NEW_SONG";
    private static final String ACTION_TRITON_AD = "com.quavaren.media.TRITON_AD";
    private static final String ACTION_DFP_AD = "com.quavaren.media.DFP_AD";
    private static final String ACTION_PLAY_QUEUE = "com.quavaren.media.PLAY_QUEUE";
    /**
     * QUEUE_AUTOPLAY_ON and OFF are both commands to the service and the broadcast that reports
     * the stored setting. QUEUE_AUTOPLAY_INFO asks for that broadcast without changing anything.
     */
    private static final String ACTION_QUEUE_AUTOPLAY_OFF = "com.quavaren.media.QUEUE_AUTOPLAY_OFF";
    private static final String ACTION_QUEUE_AUTOPLAY_ON = "com.quavaren.media.QUEUE_AUTOPLAY_ON";
    private static final String ACTION_QUEUE_AUTOPLAY_INFO = "com.quavaren.media.QUEUE_AUTOPLAY_INFO";
    /**
     * Records a stream's settings without starting playback. PlayStreamCommandBuilder.build sends
     * it instead of ACTION_PLAY when its initialize-only flag is set.
     */
    private static final String ACTION_INITIALIZE = "com.quavaren.media.INITIALIZE";

    // Playback state
    private boolean _queueAutoplay;
    /**
     * True only while items come from PlayQueue. It enables the next and previous controls, adds
     * the queue position to broadcasts and lets a finished item advance. ACTION_PLAY,
     * ACTION_INITIALIZE and an empty queue clear it.
     */
    private boolean _isPlayingQueue = false;
    /**
     * Points at MediaButtonReceiver. onCreate sets it before createMediaSession, which hands it to
     * MediaSessionCompat, and the pre-Lollipop focus paths register it with AudioManager.
     */
    private ComponentName _mediaEventReceiver;
    private MediaSessionCompat _mediaSession;
    private WakeLockManager _wakeLockManager;
    private MediaNotificationManager _mediaNotificationManager;
    private RequestQueue _requestQueue;
    private ImageLoader _imageLoader;
    private MediaSessionDelegate _mediaSessionDelegate;
    /**
     * Shared store of songs and ads per stream; addToPlaylist is its only caller here.
     */
    private SongManager _songManager;
    /**
     * Fetched lazily by playQueue. Every other read sits behind _isPlayingQueue, which only
     * playQueue sets true, and playQueue fetches the queue right after setting it. Those reads
     * therefore happen after the fetch.
     */
    private PlayQueue _queue;

    // Media players
    private MediaPlayer _mediaPlayer;
    /**
     * The play paths release the other players before creating one, so normally only one of these
     * three is set. Many methods pick the backend by testing which field is non-null.
     */
    private SimpleExoPlayer _exoPlayer;
    private TritonPlayer _tritonPlayer;

    // Media player type dependent helpers
    private OkHttpClient _okHttpClient;
    private String _userAgent;
    /**
     * Both factories are built in buildDataSourceFactory. buildMediaSource uses the playlist
     * factory when the URL's last path segment looks like a playlist, and the plain ICY-aware
     * factory otherwise.
     */
    private DataSource.Factory _mediaDataSourceFactory;
    private DataSource.Factory _playlistDataSourceFactory;
    /**
     * Receives the ad feed fetched for a Triton ad cue point that carries a custom_scast_1 link.
     */
    private final DfpAdListener _dfpAdListener = new DfpAdListener();

    // Last stream played information
    private int _lastStreamId = 0;
    /**
     * The URL actually handed to the player, after any .pls or .m3u resolution. Restart, focus
     * regain, media keys and the connectivity receiver replay it together with the other _last*
     * settings.
     */
    private String _lastStreamUrl;
    /**
     * The URL as first requested. play sets it only when isOriginalUrl is true, so resolving a
     * playlist changes _lastStreamUrl alone. Example: asking for list.pls, which names stream A,
     * leaves this at list.pls and sets _lastStreamUrl to A.
     */
    private String _originalStreamUrl;
    private String _lastStreamName;
    private String _lastStreamImageLink;
    private String _lastMetadataDelimiter = " - ";
    private boolean _lastMetadataArtistFirst = true;
    private StreamType _lastStreamType;
    private boolean _lastCaptureMetadata = false;
    private boolean _lastLoadAlbumArt = false;
    private boolean _lastIsAdtsStream = false;
    /**
     * Compiled by buildRequireMetaPattern; null means every ICY title is accepted.
     */
    private Pattern _lastRequireMetaPattern;
    /**
     * The latest song recorded by addToPlaylist. It is cleared whenever a new stream starts or
     * playback stops.
     */
    private Song _lastSong;

    // Media player state-tracking
    private boolean _isPreparing = false;
    /**
     * Set by pause while a stream is still preparing. The ready callbacks then hold playback and
     * broadcast paused instead of starting, and resume clears the flag.
     */
    private boolean _pauseWhenPrepared = false;
    /**
     * Set once a pause takes effect, or when a pause is queued during preparation. A paused
     * ExoPlayer stays in STATE_READY, so isPlaying relies on this flag to report false.
     */
    private boolean _isPaused = false;
    /**
     * Set by stopNormal when a stop arrives during preparation. Ready callbacks that see it stop
     * the player instead of starting it, and pending playlist lookups drop their result. play and
     * playTriton clear it.
     */
    private boolean _isCancelled = false;
    /**
     * Requested once and reused across plays. A permanent focus loss clears it, and so does an
     * abandon in cleanup that is reported as granted. A transient loss leaves it set.
     */
    private boolean _hasAudioFocus = false;

    // Broadcast receivers
    private NoisyAudioStreamReceiver _noisyAudioStreamReceiver;
    private ConnectivityActionReceiver _connectivityActionReceiver;
    /**
     * Set when a transient focus loss interrupted playback, so the next focus gain resumes or
     * replays the stream. While it is set, updatePlaybackState keeps offering the stop or pause
     * action.
     */
    private boolean _wasPlayingBeforeAudioFocusLoss = false;
    /**
     * Set when the volume was lowered to the ducking level, so a focus regain can restore full
     * volume.
     */
    private boolean _didDuckForAudioFocusLoss = false;

    // Requests
    private AlbumArtLinkRequest _albumArtLinkRequest;
    /**
     * Only one ad feed request is outstanding at a time. A new ad cue, a new song, a stop or a
     * Triton error cancels the previous one.
     */
    private StringRequest _dfpAdRequest;

    // Custom Metadata Scraper
    private final CustomMetadataListener _customMetadataListener = new CustomMetadataListener();
    /**
     * Created on the thread that builds the service, which for a service is the main thread. It
     * runs the metadata poller, the connectivity restarts and the forced-notification post. It is
     * also passed to the ICY data source factory.
     */
    private final Handler _handler = new Handler();
    private TuneGenieRequest _tuneGenieRequest;
    private String _lastTuneGenieLink;
    /**
     * One poll of the custom metadata feed: cancel any request still in flight, then send a new
     * one if a feed URL is set. CustomMetadataListener reposts this runnable after the refresh
     * interval the feed returns. Clearing _customMetadataUrl ends the loop, because the runnable
     * then sends nothing and responses are ignored.
     */
    private final Runnable _customMetadataHandler = new Runnable() {
        @Override
        public void run() {
            if (_customMetadataRequest != null) {
                _customMetadataRequest.cancel();
            }
            if (_customMetadataUrl != null && _requestQueue != null) {
                _customMetadataRequest =
                        new Live365Metadata.Live365MetadataRequest(_customMetadataUrl, _customMetadataListener, _customMetadataListener);
                _requestQueue.add(_customMetadataRequest);
            }
        }
    };
    private Live365Metadata.Live365MetadataRequest _customMetadataRequest;
    /**
     * Feed URL built by startCustomMetadataHandler, or null while no poll should run. play,
     * playTriton, initializeOnly and stopNormal reset it.
     */
    private String _customMetadataUrl;
    /**
     * Remote link kept for a file played locally, or the data URL of a stream played through its
     * ADTS alternative.
     */
    private String _originalRemoteUrl;
    /**
     * Set while the companion service is connected. onDestroy tells the companion the media
     * service is going away before unbinding.
     */
    private MediaCompanionService _companionService;
    private ServiceConnection _companionServiceConnection;
    /**
     * startNielsen creates an updater only when none is recorded here, and stopNielsen interrupts
     * it and forgets it.
     */
    private PlayerPositionUpdaterThread _playerPositionUpdaterThread;

    // Nielsen
    private AppSdk _nielsen;
    /**
     * Parsed on every initializeNielsen call, and loaded into the SDK each time startNielsen runs.
     */
    private JSONObject _nielsenMetadata;
    /**
     * The app info the current SDK instance was built from. initializeNielsen compares against it,
     * so the SDK is rebuilt only when this string changes.
     */
    private String _nielsenAppInfo;

    // Binder given to clients
    private final LocalBinder _binder = new LocalBinder();

    // ********************** Volley **********************

    @Override
    public void onErrorResponse(VolleyError error) {
        // A failed lookup continues as an empty answer, so the song is still shown. When no Tune
        // Genie link is set, the stream image serves as its art.
        Log.e(TAG, "Error loading album art link: " + error.getMessage(), error);
        onResponse(null);
    }

    @Override
    public void onResponse(String imageLink) {
        // The song comes from the request that answered. onNewSong cancels the previous art
        // request before replacing this field, and Volley delivers nothing for a cancelled
        // request.
        Song song = _albumArtLinkRequest.getSong();
        // With a Tune Genie link, a found art link is kept and the Tune Genie lookup finishes the
        // song. Without a link, an empty answer falls back to the stream image: no art found plus
        // stream image S gives the song image S.
        if (!TextUtils.isEmpty(_lastTuneGenieLink)) {
            if (!TextUtils.isEmpty(imageLink)) {
                song.setImageLink(imageLink);
            }
            getTuneGenieInfo(song);
        } else {
            song.setImageLink(TextUtils.isEmpty(imageLink) ? _lastStreamImageLink : imageLink);
            addToPlaylist(song);
            broadcastMetadata(song);
        }
    }

    // ********************** Service Methods **********************

    @Override
    public void onCreate() {
        // Setup order matters. The OkHttp client and user agent must exist before the data source
        // factories, the request queue before the image loader, and _mediaEventReceiver before the
        // media session that takes it.
        super.onCreate();
        _wakeLockManager = new WakeLockManager();
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.cookieJar(new JavaNetCookieJar(DEFAULT_COOKIE_MANAGER));
        // A resource flag can limit the stream client to HTTP/1.1.
        if (getResources().getBoolean(R.bool.com_quavaren_media_service_only_http_1_1)) {
            builder.protocols(Collections.singletonList(Protocol.HTTP_1_1));
        }
        _okHttpClient = builder.build();
        _userAgent = Util.getUserAgent(this, getString(R.string.app_name));
        buildDataSourceFactory(true);  // Needs _userAgent
        // One Volley queue is shared by the album-art, ad feed, custom metadata and Tune Genie
        // requests.
        _requestQueue = QuavaRenVolley.newRequestQueue(this);
        _imageLoader = new ImageLoader(_requestQueue, QuavaRenVolley.getSharedImageCache());

        _mediaEventReceiver = new ComponentName(getPackageName(), MediaButtonReceiver.class.getName());
        createMediaSession();
        // The launch intent lets the session's UI open the app. A package without a launcher
        // activity gets null here, and then no session activity is set.
        Intent sessionIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if  (sessionIntent != null) {
            sessionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            _mediaSession.setSessionActivity(PendingIntent.getActivity(getApplicationContext(), 0, sessionIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        _mediaNotificationManager = new MediaNotificationManager(this);
        _songManager = SongManager.getInstance(this);

        // Registered here and unregistered in cleanup. The two must stay matched, because
        // unregisterReceiver throws for a receiver that was never registered.
        _noisyAudioStreamReceiver = new NoisyAudioStreamReceiver();
        registerReceiver(_noisyAudioStreamReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        _connectivityActionReceiver = new ConnectivityActionReceiver();
        registerReceiver(_connectivityActionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Queue autoplay defaults to on and is persisted by setQueueAutoplay.
        _queueAutoplay = prefs.getBoolean("queue_autoplay", true);

        // The companion is bound only when the application implements MediaCompanionApplication.
        if (getApplication() instanceof MediaCompanionApplication) {
            initializeCompanionService((MediaCompanionApplication) getApplication());
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Stops when the app's task is swiped away. Once no client is bound either, the service is
        // destroyed and onDestroy releases players, receivers and locks.
        Log.d(TAG, "onTaskRemoved");
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // The companion is told while the reference is still set, before the unbind below.
        if (_companionService != null) {
            _companionService.onMediaServiceDestroyed(this);
            _companionService = null;
        }
        // Bound in onCreate whether or not the companion is connected now.
        if (_companionServiceConnection != null) {
            unbindService(_companionServiceConnection);
        }
        cleanup();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return _binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // A paused stream counts as not playing here, so the notification also comes down when the
        // last client leaves during a pause.
        if (!isPlaying()) {
            _mediaNotificationManager.stopNotification();
        }

        // True to get onRebind callbacks
        return true;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // A null intent does nothing.
        if (intent == null) {
            return START_NOT_STICKY;
        }
        final String action = intent.getAction();
        // Started as a foreground service: whatever the action, it needs a notification. It is
        // posted so it runs after onStartCommand returns. An action that leaves nothing playing or
        // paused (a stop, say) takes it down again once the service has been in the foreground.
        if (intent.getBooleanExtra(KEY_FORCE_FOREGROUND, false)) {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    _mediaNotificationManager.startNotification();
                    if (action != null && !isPlaying() && !isPaused()) {
                        _mediaNotificationManager.stopNotification();
                    }
                }
            });
        }
        // Actions not listed below are ignored.
        if (action != null) {
            switch (action) {
                case ACTION_PLAY_QUEUE:
                    playQueue();
                    break;
                case ACTION_PLAY:
                    // An explicit play leaves queue mode, so completion will not advance the
                    // queue.
                    _isPlayingQueue = false;
                    // hasExtra is true even when the value is null. Intents from createPlayIntent
                    // or the builder therefore always reach initializeNielsen, which clears
                    // Nielsen when either string is null. Only intents without the key go straight
                    // to clearNielsen.
                    if (intent.hasExtra(KEY_NIELSEN_APP_INFO)) {
                        initializeNielsen(intent.getStringExtra(KEY_NIELSEN_APP_INFO), intent.getStringExtra(KEY_NIELSEN_METADATA));
                    } else {
                        clearNielsen();
                    }
                    // A Tune Genie link here sends new songs through the Tune Genie lookup;
                    // without one, the link from an earlier play is dropped.
                    if (intent.hasExtra(KEY_TUNE_GENIE_LINK)) {
                        _lastTuneGenieLink = intent.getStringExtra(KEY_TUNE_GENIE_LINK);
                    } else {
                        _lastTuneGenieLink = null;
                    }
                    _originalRemoteUrl = intent.getStringExtra(KEY_REMOTE_URI);
                    // Triton URIs ignore the stream type extra and go to playTriton. Every other
                    // URI needs KEY_STREAM_TYPE, because StreamType.valueOf rejects a missing or
                    // unknown name with an exception.
                    if (intent.getData() != null && "triton".equals(intent.getData().getScheme())) {
                        playTriton(intent.getData(), intent.getIntExtra(KEY_STREAM_ID, 0),
                                intent.getStringExtra(KEY_STREAM_NAME), intent.getStringExtra(KEY_STREAM_IMAGE_LINK));
                    } else {
                        // Example: with stream A as the data and ADTS URL B, B is played and A is
                        // kept in _originalRemoteUrl, unless KEY_REMOTE_URI already supplied one.
                        // _originalStreamUrl becomes B, because isOriginalUrl is true.
                        boolean adtsStream = false;
                        String adtsUri = intent.getStringExtra(KEY_ADTS_STREAM);
                        if (!TextUtils.isEmpty(adtsUri)) {
                            if (TextUtils.isEmpty(_originalRemoteUrl)) {
                                _originalRemoteUrl = intent.getDataString();
                            }
                            adtsStream = true;
                        }
                        play(adtsStream ? adtsUri : intent.getDataString(),  StreamType.valueOf(intent.getStringExtra(KEY_STREAM_TYPE)), intent.getIntExtra(KEY_STREAM_ID, 0),
                                intent.getStringExtra(KEY_STREAM_NAME), intent.getStringExtra(KEY_STREAM_IMAGE_LINK),
                                intent.getBooleanExtra(KEY_CAPTURE_METADATA, false), intent.getBooleanExtra(KEY_LOAD_ALBUM_ART, false),
                                intent.getStringExtra(KEY_METADATA_DELIMITER), intent.getBooleanExtra(KEY_METADATA_ARTIST_FIRST, true),
                                buildRequireMetaPattern(intent.getStringArrayExtra(KEY_META_REQUIRE_LIST)), adtsStream, true);
                    }
                    break;
                case ACTION_STOP:
                    // Cancels any pending connectivity restart first, so the stream does not come
                    // back on its own after being stopped.
                    _connectivityActionReceiver.reset();
                    stop();
                    break;
                case ACTION_PAUSE:
                    pause();
                    break;
                case ACTION_RESUME:
                    resume();
                    break;
                case ACTION_RESTART:
                    restartLastStream();
                    break;
                case ACTION_QUEUE_AUTOPLAY_OFF:
                    setQueueAutoplay(false);
                    break;
                case ACTION_QUEUE_AUTOPLAY_ON:
                    setQueueAutoplay(true);
                    break;
                case ACTION_QUEUE_AUTOPLAY_INFO:
                    broadcastQueueAutoPlay();
                    break;
                case ACTION_INITIALIZE:
                    // Stops whatever is playing, then repeats the ACTION_PLAY bookkeeping. It
                    // calls initializeOnly, which records the stream without creating a player.
                    stop();
                    _isPlayingQueue = false;
                    if (intent.hasExtra(KEY_NIELSEN_APP_INFO)) {
                        initializeNielsen(intent.getStringExtra(KEY_NIELSEN_APP_INFO), intent.getStringExtra(KEY_NIELSEN_METADATA));
                    } else {
                        clearNielsen();
                    }
                    if (intent.hasExtra(KEY_TUNE_GENIE_LINK)) {
                        _lastTuneGenieLink = intent.getStringExtra(KEY_TUNE_GENIE_LINK);
                    } else {
                        _lastTuneGenieLink = null;
                    }
                    _originalRemoteUrl = intent.getStringExtra(KEY_REMOTE_URI);
                    boolean adtsStream = false;
                    String adtsUri = intent.getStringExtra(KEY_ADTS_STREAM);
                    if (!TextUtils.isEmpty(adtsUri)) {
                        if (TextUtils.isEmpty(_originalRemoteUrl)) {
                            _originalRemoteUrl = intent.getDataString();
                        }
                        adtsStream = true;
                    }
                    initializeOnly(adtsStream ? adtsUri : intent.getDataString(),  StreamType.valueOf(intent.getStringExtra(KEY_STREAM_TYPE)), intent.getIntExtra(KEY_STREAM_ID, 0),
                            intent.getStringExtra(KEY_STREAM_NAME), intent.getStringExtra(KEY_STREAM_IMAGE_LINK),
                            intent.getBooleanExtra(KEY_CAPTURE_METADATA, false), intent.getBooleanExtra(KEY_LOAD_ALBUM_ART, false),
                            intent.getStringExtra(KEY_METADATA_DELIMITER), intent.getBooleanExtra(KEY_METADATA_ARTIST_FIRST, true),
                            buildRequireMetaPattern(intent.getStringArrayExtra(KEY_META_REQUIRE_LIST)), adtsStream, true);
                    break;
                case ACTION_ERROR:
                    error(intent.getStringExtra(KEY_ERROR_MESSAGE));
                    break;
            }
        }

        // Not sticky: after the system kills the service, it is not recreated until the next start
        // request.
        return START_NOT_STICKY;
    }

    // ********************** AudioManager.OnAudioFocusChangeListener **********************

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Focus changes lead to one of three responses: a pause for podcasts, a full stop for live
        // and Triton streams, or ducking to a tenth of full volume.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                Log.d(TAG, "onAudioFocusChange: gain");
                // A transient loss earlier stopped or paused playback. Podcasts resume where they
                // paused. Live and Triton streams were stopped and released, so they are replayed
                // with the stored settings, passing isOriginalUrl false so _originalStreamUrl
                // keeps its value.
                if (_wasPlayingBeforeAudioFocusLoss) {
                    _wasPlayingBeforeAudioFocusLoss = false;
                    if (_lastStreamType == StreamType.PODCAST) {
                        resume();
                    } else if (_lastStreamType == StreamType.TRITON) {
                        playTriton(Uri.parse(_lastStreamUrl), _lastStreamId, _lastStreamName, _lastStreamImageLink);
                    } else {
                        play(_lastStreamUrl, _lastStreamType, _lastStreamId, _lastStreamName, _lastStreamImageLink,
                                _lastCaptureMetadata, _lastLoadAlbumArt, _lastMetadataDelimiter, _lastMetadataArtistFirst, _lastRequireMetaPattern, _lastIsAdtsStream, false);
                    }
                } else if (_didDuckForAudioFocusLoss) {
                    _didDuckForAudioFocusLoss = false;
                    setVolume(1f);
                }
                break;
            // On a permanent loss, both remembered flags are cleared so a later gain does nothing.
            // Volume is restored for the next play, and clearing _hasAudioFocus makes the next
            // play request focus again.
            case AudioManager.AUDIOFOCUS_LOSS:
                Log.d(TAG, "onAudioFocusChange: loss");
                _wasPlayingBeforeAudioFocusLoss = false;
                _didDuckForAudioFocusLoss = false;
                if (_lastStreamType == StreamType.PODCAST) {
                    pause();
                } else {
                    stop();
                }
                setVolume(1f);
                _hasAudioFocus = false;
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                Log.d(TAG, "onAudioFocusChange: transient");
                // Only a stream that was playing is marked for restart on regain; in any other
                // state the flag is cleared.
                if (isPlaying()) {
                    _wasPlayingBeforeAudioFocusLoss = true;
                    if (_lastStreamType == StreamType.PODCAST) {
                        pause();
                    } else {
                        stop();
                    }
                } else {
                    _wasPlayingBeforeAudioFocusLoss = false;
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                Log.d(TAG, "onAudioFocusChange: transient can duck");
                // Ducks to 10% volume only when something is playing; the gain branch restores
                // 100%.
                if (isPlaying()) {
                    _didDuckForAudioFocusLoss = true;
                    setVolume(.1f);
                } else {
                    _didDuckForAudioFocusLoss = false;
                }
                break;
        }
    }

    // ********************** MediaPlayer.OnInfoListener **********************

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        // Maps MediaPlayer buffering start and end to the buffering and playing broadcasts.
        // Returning true marks those two codes as handled.
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                broadcastBuffering();
                return true;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                broadcastPlaying();
                return true;
            default:
                return false;
        }
    }

    // ********************** MediaPlayer.OnBufferingUpdateListener **********************

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        // 100 = fully loaded stream
        broadcastBufferingUpdate(percent);
    }

    // ********************** MediaPlayer.OnSeekCompleteListener **********************

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        // Refreshes the reported position after a seek and reapplies a known duration to the
        // session metadata.
        updatePlaybackState();
        int duration = getDuration();
        if (duration > 0) {
            setMetadataDuration(duration);
        }
    }

    // ********************** MediaPlayer.OnErrorListener **********************

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true tells MediaPlayer the error was handled, so onCompletion does not follow.
        // The player object stays in place until the next play or stop replaces it.
        Log.e(TAG, "MediaPlayer error: " + what + ":" + extra);
        if (_albumArtLinkRequest != null) {
            _albumArtLinkRequest.cancel();
        }
        _isPreparing = false;
        _isPaused = false;
        broadcastStopped(false, true);
        stopNielsen();
        _wakeLockManager.release();
        return true;
    }

    // ********************** MediaPlayer.OnPreparedListener **********************

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Example: a pause during preparation sets _pauseWhenPrepared. Here the player is then
        // left unstarted and a paused broadcast goes out. A later resume finds _isPreparing false
        // and starts the player.
        _isPreparing = false;
        try {
            if (!_isCancelled) {
                int duration = getDuration();
                if (duration > 0) {
                    setMetadataDuration(duration);
                }
                if (_pauseWhenPrepared) {
                    _pauseWhenPrepared = false;
                    broadcastPaused();
                } else {
                    _isPaused = false;
                    mediaPlayer.start();
                    broadcastPlaying();
                    startNielsen();
                }
            } else {
                // A stop came during preparation. The prepared player is stopped and reset, and
                // stopForeground(true) removes the notification.
                _isPaused = false;
                mediaPlayer.stop();
                stopForeground(true);
                broadcastStopped(false, false);
                mediaPlayer.reset();
            }
        } catch (IllegalStateException e) {
            // Sometimes there is an IllegalStateException where the media player is not in the proper state
            Log.e(TAG, "IllegalStateException after on prepared.", e);
            broadcastStopped(false, true);
        }
    }

    // ********************** MediaPlayer.OnCompletionListener **********************

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (_albumArtLinkRequest != null) {
            _albumArtLinkRequest.cancel();
        }
        // While the connectivity receiver is restarting the stream, the end of playback comes from
        // the network drop. The queue is therefore not advanced and no stopped broadcast is sent.
        boolean networkChange = _connectivityActionReceiver.wasPlayingBeforeNetworkAction();
        // With queue autoplay on and another item waiting, the queue advances and plays the next
        // item. Otherwise the stream is reported finished, Nielsen stops and the wake locks are
        // released.
        if (_isPlayingQueue && _queueAutoplay && _queue.hasNext()) {
            if (!networkChange) {
                _queue.moveToNext();
                playQueue();
            }
        } else {
            if (!networkChange) {
                broadcastStopped(true, false);
            }
            stopNielsen();
            _wakeLockManager.release();
        }
    }

    // ********************** Player.EventListener **********************

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
        // Nothing to do here
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        // Nothing to do here
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        // Nothing to do here
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // ExoPlayer carries live streams through these states; STATE_READY plays the role that
        // onPrepared plays for MediaPlayer.
        switch (playbackState) {
            case Player.STATE_READY:
                _isPreparing = false;
                try {
                    if (!_isCancelled) {
                        int duration = getDuration();
                        if (duration > 0) {
                            setMetadataDuration(duration);
                        }
                        // A pause that came while preparing holds the player, which was told to
                        // play when ready. Ready without play-when-ready (reported again just
                        // after that, or after a pause) is paused too.
                        if (_pauseWhenPrepared || !playWhenReady) {
                            _pauseWhenPrepared = false;
                            _exoPlayer.setPlayWhenReady(false);
                            broadcastPaused();
                        } else {
                            _isPaused = false;
                            broadcastPlaying();
                            startNielsen();
                        }
                    } else {
                        // A stop arrived while the stream was preparing, so the now-ready player
                        // is stopped instead of played.
                        _isPaused = false;
                        _exoPlayer.stop();
                        broadcastStopped(false, false);
                    }
                } catch (IllegalStateException e) {
                    // Sometimes there is an IllegalStateException where the media player is not in the proper state
                    Log.e(TAG, "IllegalStateException after on prepared.", e);
                    broadcastStopped(false, true);
                }
                break;
            case Player.STATE_BUFFERING:
                broadcastBuffering();
                break;
            case Player.STATE_ENDED:
                if (_albumArtLinkRequest != null) {
                    _albumArtLinkRequest.cancel();
                }
                // Same completion handling as onCompletion for MediaPlayer.
                boolean networkChange = _connectivityActionReceiver.wasPlayingBeforeNetworkAction();
                if (_isPlayingQueue && _queueAutoplay && _queue.hasNext()) {
                    if (!networkChange) {
                        _queue.moveToNext();
                        playQueue();
                    }
                } else {
                    if (!networkChange) {
                        broadcastStopped(true, false);
                    }
                    stopNielsen();
                    _wakeLockManager.release();
                }
                break;
            case Player.STATE_IDLE:
                // Idle follows a stop or an error, so any pending art lookup is dropped.
                if (_albumArtLinkRequest != null) {
                    _albumArtLinkRequest.cancel();
                }
                break;
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException e) {
        // Same cleanup as MediaPlayer's onError: the art lookup is dropped, the flags are cleared,
        // an error stop is reported, Nielsen stops and the wake locks are released.
        if (_albumArtLinkRequest != null) {
            _albumArtLinkRequest.cancel();
        }
        _isPreparing = false;
        _isPaused = false;
        broadcastStopped(false, true);
        stopNielsen();
        _wakeLockManager.release();
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        // Update the playback state so we use an accurate position.
        updatePlaybackState();
    }

    @Override
    public void onSeekProcessed() {
        // Nothing to do here
    }

    // ********************** IcyInputStream.IcyMetadataListener **********************

    @Override
    public void onMetadataReceived(String metadata, Map<String, String> metadataMap) {
        // Titles may arrive as tilde-separated fields. Example: with the require list [music], the
        // pattern is ~music~, so Artist~Title~music~ matches and becomes Artist - Title. A plain
        // Artist - Title has no tilde, splits into one part and is kept as it is.
        String[] parts = metadata.split("~");
        if (_lastRequireMetaPattern == null || _lastRequireMetaPattern.matcher(metadata).find()) {
            if (parts.length > 1) {
                // Join the first two tilde-separated parts as "artist - title".
                metadata = parts[0] + " - " + parts[1];
            }
        } else {
            // Exclude any metadata that doesn't include one of the desired tags.
            metadata = "";
        }

        String songName = "";
        // Titles carrying these ad-break markers leave songName empty, so the session falls back
        // to the generic stream metadata.
        if (!(metadata.contains("BREAK -")
                || metadata.contains("TARGETED -")
                || metadata.contains("ENDBREAK -")
                || metadata.contains("TARGETSPOT -")
                || metadata.contains("NORMAL -"))) {
            try {
                // Some streams send URL-encoded titles: Artist+-+Title decodes to Artist - Title.
                // A malformed percent escape raises IllegalArgumentException, and the raw text is
                // used instead.
                songName = URLDecoder.decode(metadata, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "UnsupportedEncodingException decoding metadata.", e);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "IllegalArgumentException decoding metadata: " + e.getMessage(), e);
                songName = metadata;
            }
        }

        // A lone delimiter counts as no song. For example, ~~x splits into two empty leading
        // parts, which join to a bare space-dash-space.
        if (songName.length() > 0 && !songName.equals(" - ")) {
            // A real title is shown only while playing, but clearing to no song happens in any
            // state.
            if (isPlaying()) {
                onNewSong(Song.createFromMetadata(songName, _lastStreamId, _lastStreamName, _lastMetadataDelimiter, _lastMetadataArtistFirst));
            }
        } else {
            onNewSong(null);
        }
    }

    // ********************** TritonPlayer.OnCuePointReceivedListener **********************

    @Override
    public void onCuePointReceived(com.tritondigital.player.MediaPlayer mediaPlayer, Bundle cuePoint) {
        if (cuePoint == null) {
            Log.w(TAG, "TritonPlayer sent null cue point.");
            return;
        }
        String type = cuePoint.getString("cue_type");
        // A missing type is mapped to a string, because a switch on a null String throws
        // NullPointerException. The mapped value then takes the default branch.
        if (type == null) { type = "unknown"; }
        switch (type) {
            case "track":
                onNewSong(new Song(cuePoint.getString("track_artist_name"), cuePoint.getString("cue_title"),
                        cuePoint.getString("track_cover_url"), _lastStreamId, _lastStreamName));
                break;
            case "ad":
                String adType = cuePoint.getString("ad_type");
                if (!"endbreak".equals(adType)) {
                    String dfpAdLink = cuePoint.getString("custom_scast_1");
                    if (dfpAdLink != null && !dfpAdLink.isEmpty()) {
                        // A newer ad replaces the previous feed request.
                        if (_dfpAdRequest != null) {
                            _dfpAdRequest.cancel();
                        }
                        _dfpAdRequest = new StringRequest(dfpAdLink, _dfpAdListener, _dfpAdListener);
                        _requestQueue.add(_dfpAdRequest);
                    } else {
                        addToPlaylist(new TritonAd(cuePoint, _lastStreamName, _lastStreamId));
                        broadcastTritonAd(cuePoint);
                    }
                }
                break;
            default:
                broadcastMetadata(null);
                break;
        }
    }

    // ********************** TritonPlayer.OnStateChangedListener **********************

    @Override
    public void onStateChanged(com.tritondigital.player.MediaPlayer mediaPlayer, int state) {
        // Triton reports numeric states; the label beside each case names the state the code
        // treats it as.
        switch (state) {
            case 201: // Buffering
                broadcastBuffering();
                break;
            case 202: // Error
                Log.e(TAG, "TritonPlayer error: " + mediaPlayer.getErrorCode() + " - " + com.tritondigital.player.MediaPlayer.debugErrorToStr(mediaPlayer.getErrorCode()));
                if (_albumArtLinkRequest != null) {
                    _albumArtLinkRequest.cancel();
                }
                if (_dfpAdRequest != null) {
                    _dfpAdRequest.cancel();
                    _dfpAdRequest = null;
                }
                _isPreparing = false;
                _isPaused = false;
                broadcastStopped(false, true);
                stopNielsen();
                break;
            case 203: // Playing
                _isPreparing = false;
                // Triton has no separate prepared step, so the first playing state ends
                // preparation. A pause queued during preparation broadcasts paused and then stops
                // the player; a later resume calls play on it again.
                if (!_isCancelled) {
                    int duration = getDuration();
                    if (duration > 0) {
                        setMetadataDuration(duration);
                    }
                    if (_pauseWhenPrepared) {
                        _pauseWhenPrepared = false;
                        broadcastPaused();
                        mediaPlayer.stop();
                    } else {
                        _isPaused = false;
                        broadcastPlaying();
                        startNielsen();
                    }
                } else {
                    _isPaused = false;
                    mediaPlayer.stop();
                    broadcastStopped(false, false);
                }
                break;
            case 204: // Released
                // The released player is forgotten, so the null checks elsewhere skip it.
                _tritonPlayer = null;
                break;
            case 205: // Stopped
                if (_albumArtLinkRequest != null) {
                    _albumArtLinkRequest.cancel();
                }
                if (_dfpAdRequest != null) {
                    _dfpAdRequest.cancel();
                    _dfpAdRequest = null;
                }
                broadcastStopped(false, false);
                stopNielsen();
                break;
        }
    }

    // ********************** MediaService Methods **********************

    public ImageLoader getImageLoader() {
        return _imageLoader;
    }

    /**
     * Acts only on the first key-down of a press; key-up and auto-repeat events return false.
     * Play/pause and the headset hook toggle: when playing, a podcast pauses and a stream stops;
     * when paused, playback resumes; when idle, the last stream replays if there is one.
     */
    public boolean handleMediaKey(KeyEvent event) {
        if (event != null) {
            Log.d(TAG, "handleMediaKey: " + event.getKeyCode() + (event.getAction() == KeyEvent.ACTION_DOWN ? " down" : " not down"));
        }
        if (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_HEADSETHOOK:
                    if (isPlaying()) {
                        if (_lastStreamType == StreamType.PODCAST) {
                            pause();
                        } else {
                            stop();
                        }
                    } else if (isPaused()) {
                        resume();
                    } else if (_lastStreamUrl != null) {
                        if (_lastStreamType == StreamType.TRITON) {
                            playTriton(Uri.parse(_lastStreamUrl), _lastStreamId, _lastStreamName, _lastStreamImageLink);
                        } else {
                            play(_lastStreamUrl, _lastStreamType, _lastStreamId, _lastStreamName, _lastStreamImageLink,
                                    _lastCaptureMetadata, _lastLoadAlbumArt, _lastMetadataDelimiter, _lastMetadataArtistFirst, _lastRequireMetaPattern, _lastIsAdtsStream, false);
                        }
                    }
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    if (isPaused()) {
                        resume();
                    } else if (_lastStreamUrl != null) {
                        if (_lastStreamType == StreamType.TRITON) {
                            playTriton(Uri.parse(_lastStreamUrl), _lastStreamId, _lastStreamName, _lastStreamImageLink);
                        } else {
                            play(_lastStreamUrl, _lastStreamType, _lastStreamId, _lastStreamName, _lastStreamImageLink,
                                    _lastCaptureMetadata, _lastLoadAlbumArt, _lastMetadataDelimiter, _lastMetadataArtistFirst, _lastRequireMetaPattern, _lastIsAdtsStream, false);
                        }
                    }
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    if (_lastStreamType == StreamType.PODCAST) {
                        pause();
                    } else {
                        stop();
                    }
                    return true;
                // Next and previous act only inside a queue, but the key is consumed either way.
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    if (_isPlayingQueue && _queue.hasNext()) {
                        _queue.moveToNext();
                        playQueue();
                    }
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    if (_isPlayingQueue && _queue.hasPrevious()) {
                        _queue.moveToPrevious();
                        playQueue();
                    }
                    return true;
                default:
                    return false;
            }
        }
        return false;
    }

    public MediaSessionCompat.Token getSessionToken() {
        // Null only before onCreate has created the session.
        return _mediaSession != null ? _mediaSession.getSessionToken() : null;
    }

    public void setMediaSessionDelegate(MediaSessionDelegate mediaSessionDelegate) {
        _mediaSessionDelegate = mediaSessionDelegate;
    }

    /**
     * Returns the resolved URL; getOriginalStreamUrl returns the one first requested.
     */
    public String getStreamUrl() {
        return _lastStreamUrl;
    }

    public String getOriginalStreamUrl() {
        return _originalStreamUrl;
    }

    public StreamType getStreamType() {
        return _lastStreamType;
    }

    public Song getSong() {
        return _lastSong;
    }

    /**
     * True only while preparing, with a player object present and no pause queued. isPlaying is
     * also true in this state.
     */
    public boolean isBuffering() {
        return !_pauseWhenPrepared && !_isPaused && (_exoPlayer != null || _mediaPlayer != null || _tritonPlayer != null) && _isPreparing;
    }

    /**
     * During preparation this returns true even before any player exists, which covers the time
     * spent resolving a .pls or .m3u link.
     */
    public boolean isPlaying() {
        // This will be false if the player was prepared while paused (Ie. for headphone jack cue up).
        if (!_pauseWhenPrepared && !_isPaused && (_isPreparing || _exoPlayer != null || _mediaPlayer != null || _tritonPlayer != null)) {
            if (_isPreparing) {
                // This is to keep the controls enabled while buffering
                return true;
            }
            try {
                // The first non-null player decides, checked in the order MediaPlayer, ExoPlayer,
                // TritonPlayer. For ExoPlayer, both the ready and buffering states count as
                // playing.
                return _mediaPlayer != null ? _mediaPlayer.isPlaying() :
                        _exoPlayer != null ? _exoPlayer.getPlaybackState() == Player.STATE_READY || _exoPlayer.getPlaybackState() == Player.STATE_BUFFERING :
                                _tritonPlayer.getState() == 203;
            } catch (IllegalStateException e) {
                Log.w(TAG, "IllegalStateException while checking if playing.", e);
            }
        }
        return false;
    }

    /**
     * Sets the pre-Lollipop lock-screen artwork. The RemoteControlClient gets an immutable copy of
     * the bitmap, not the caller's instance.
     */
    protected void newMetadataBitmap(Bitmap bitmap) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            RemoteControlClient client = (RemoteControlClient) _mediaSession.getRemoteControlClient();
            if (client != null) {
                Log.d(TAG, "newMetadataBitmap");
                Bitmap copy = bitmap.copy(bitmap.getConfig(), false);
                client.editMetadata(false).putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, copy).apply();
            }
        }
    }

    public boolean isPaused() {
        return _isPaused;
    }

    /**
     * True once any stream URL has been recorded, which is the same condition restartLastStream
     * checks.
     */
    public boolean canRestart() {
        return _lastStreamUrl != null;
    }

    /**
     * Positions are in milliseconds. An ExoPlayer position is reported only for podcasts; live
     * streams give 0.
     */
    public int getCurrentPosition() {
        if (_mediaPlayer != null) {
            return _mediaPlayer.getCurrentPosition();
        }
        if (_exoPlayer != null && _lastStreamType == StreamType.PODCAST) {
            return (int) _exoPlayer.getCurrentPosition();
        }
        return 0;
    }

    /**
     * Duration is 0 while preparing and while unknown (a live stream). Callers apply it to the
     * session only when positive.
     */
    public int getDuration() {
        if (_exoPlayer != null) {
            // ExoPlayer reports C.TIME_UNSET for an unknown length, which is mapped to 0 just like
            // the preparing case. The long millisecond value is cast to int.
            return !_isPreparing && _exoPlayer.getDuration() != C.TIME_UNSET ? (int) _exoPlayer.getDuration() : 0;
        }
        return !_isPreparing && _mediaPlayer != null ? _mediaPlayer.getDuration() : 0;
    }

    /**
     * ExoPlayer seeks directly. A MediaPlayer seek can throw when the player is in the wrong
     * state; that is logged and ignored.
     */
    public void seekTo(int position) {
        if (_exoPlayer != null) {
            _exoPlayer.seekTo(position);
        } else if (_mediaPlayer != null) {
            try {
                _mediaPlayer.seekTo(position);
            } catch (IllegalStateException e) {
                    Log.e(TAG, "IllegalStateException while seeking to position.", e);
            }
        }
    }

    /**
     * Applies the level to every player that exists, so the ducking level of 0.1 and the restore
     * to 1 reach whichever backend is active.
     */
    public void setVolume(float level) {
        if (_mediaPlayer != null) {
            _mediaPlayer.setVolume(level, level);
        }
        if (_exoPlayer != null) {
            _exoPlayer.setVolume(level);
        }
        if (_tritonPlayer != null) {
            _tritonPlayer.setVolume(level);
        }
    }

    /**
     * Stores the setting for later service instances and announces it to listeners.
     */
    private void setQueueAutoplay(boolean isOn) {
        _queueAutoplay = isOn;
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putBoolean("queue_autoplay", isOn).apply();
        broadcastQueueAutoPlay();
    }

    private void broadcastQueueAutoPlay() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(_queueAutoplay ? ACTION_QUEUE_AUTOPLAY_ON : ACTION_QUEUE_AUTOPLAY_OFF));
    }

    /**
     * Called from onDestroy. Pending requests and the metadata poller are cancelled first, then
     * the receivers that onCreate registered are unregistered and the session and players are
     * released.
     */
    private void cleanup() {
        if (_albumArtLinkRequest != null) {
            _albumArtLinkRequest.cancel();
        }
        if (_dfpAdRequest != null) {
            _dfpAdRequest.cancel();
        }
        _handler.removeCallbacks(_customMetadataHandler);
        if (_customMetadataRequest != null) {
            _customMetadataRequest.cancel();
        }
        unregisterReceiver(_noisyAudioStreamReceiver);
        _connectivityActionReceiver.reset();
        unregisterReceiver(_connectivityActionReceiver);
        _mediaSession.release();
        if (_tritonPlayer != null) {
            _tritonPlayer.release();
            _tritonPlayer = null;
        }
        if (_mediaPlayer != null) {
            _mediaPlayer.release();
            _mediaPlayer = null;
        }
        if (_exoPlayer != null) {
            _exoPlayer.release();
            _exoPlayer = null;
        }
        if (_nielsen != null) {
            stopNielsen();
            // AppSdk.close runs on its own thread rather than the calling one.
            new NielsenCloserThread(_nielsen).start();
            _nielsen = null;
        }
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioManager != null) {
            if (USE_MEDIA_BUTTONS) {
                audioManager.unregisterMediaButtonEventReceiver(_mediaEventReceiver);
            }
            // _hasAudioFocus is cleared only when the abandon is reported as granted.
            int ret = audioManager.abandonAudioFocus(this);
            if (ret == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                _hasAudioFocus = false;
            }
        }
        if (_mediaNotificationManager != null) {
            _mediaNotificationManager.stopNotification();
        }
        _wakeLockManager.release();
    }

    /**
     * Measurement covers live and Triton streams only, and needs an SDK from initializeNielsen.
     * Each call reports the channel name and reloads the stored metadata, and it starts the
     * position updater if none is recorded.
     */
    private void startNielsen() {
        if (_lastStreamType != StreamType.LIVE_STREAM && _lastStreamType != StreamType.TRITON) {
            return;
        }
        if (_nielsen != null) {
            Log.d(TAG, "Nielsen - startNielsen");
            try {
                JSONObject channelInfo = new JSONObject();
                channelInfo.put("channelName", _lastStreamName);
                _nielsen.play(channelInfo);
                _nielsen.loadMetadata(_nielsenMetadata);
                if (_playerPositionUpdaterThread == null) {
                    _playerPositionUpdaterThread = new PlayerPositionUpdaterThread();
                    _playerPositionUpdaterThread.start();
                }
            } catch (JSONException jsonException) {
                Log.e(TAG, "JSONException creating channel info object: " + jsonException.getMessage(), jsonException);
            }
        }
    }

    private void stopNielsen() {
        // The position updater stops for every stream type, ahead of the type check that guards
        // the SDK call.
        if (_playerPositionUpdaterThread != null) {
            _playerPositionUpdaterThread.interrupt();
            _playerPositionUpdaterThread = null;
        }
        if (_lastStreamType != StreamType.LIVE_STREAM && _lastStreamType != StreamType.TRITON) {
            return;
        }
        if (_nielsen != null) {
            Log.d(TAG, "Nielsen - stopNielsen");
            _nielsen.stop();
        }
    }

    private void initializeNielsen(String appInfoJSON, String metadataJSON) {
        // Both JSON strings are required; a null in either one clears measurement.
        if (appInfoJSON == null || metadataJSON == null) {
            clearNielsen();
            return;
        }
        try {
            _nielsenMetadata = new JSONObject(metadataJSON);
            // The SDK is reused when the app info string matches, so calling twice with the same
            // app info and new metadata only replaces _nielsenMetadata. A different app info
            // closes the old instance and builds a new one.
            if (_nielsen == null || !appInfoJSON.equals(_nielsenAppInfo)) {
                if (_nielsen != null) {
                    stopNielsen();
                    new NielsenCloserThread(_nielsen).start();
                }
                Log.d(TAG, "Nielsen - initializeNielsen");
                _nielsenAppInfo = appInfoJSON;
                _nielsen = new AppSdk(this, new JSONObject(appInfoJSON), null);
            }
        } catch (JSONException jsonException) {
            // On bad JSON, the current SDK, if there is one, is stopped and closed.
            Log.e(TAG, "JSONException creating Nielsen metadata or app info: " + jsonException.getMessage(), jsonException);
            if (_nielsen != null) {
                stopNielsen();
                new NielsenCloserThread(_nielsen).start();
                _nielsen = null;
            }
        }
    }

    private void clearNielsen() {
        _nielsenAppInfo = null;
        _nielsenMetadata = null;
        if (_nielsen != null) {
            stopNielsen();
            new NielsenCloserThread(_nielsen).start();
            _nielsen = null;
        }
    }

    /**
     * Plays the queue's current item as a podcast with id 0, so songs are filed by the item's name
     * and no metadata or art lookup runs. An empty queue only leaves queue mode; it does not stop
     * what is playing.
     */
    private void playQueue() {
        _isPlayingQueue = true;
        if (_queue == null) {
            _queue = PlayQueue.getInstance();
        }
        QueueItem item = _queue.current();
        if (item != null) {
            String imageLink = item.getImageLink();
            // An item without a local file streams its media link. An item with a file plays the
            // file and keeps the link as the remote URL.
            if (TextUtils.isEmpty(item.getFileUri())) {
                // Stream
                _originalRemoteUrl = null;
                play(item.getMediaLink(), StreamType.PODCAST, 0, item.getName(), imageLink, false, false, null, false, null, false, true);
            } else {
                // Local file, keeping the remote link
                _originalRemoteUrl = item.getMediaLink();
                play(item.getFileUri(), StreamType.PODCAST, 0, item.getName(), imageLink, false, false, null, false, null, false, true);
            }
        } else {
            _isPlayingQueue = false;
        }
    }

    /**
     * The scheme-specific part must have exactly four slash-separated segments, or null is
     * returned. Index 0 becomes the broadcaster, and the second segment supplies the mount. The
     * cart id travels in the URI fragment, so it never reaches these settings.
     */
    private static Bundle createStationBundle(Uri uri) {
        //uri.getSchemeSpecificPart() includes everything after the scheme.
        String[] tritonInfo = uri.getSchemeSpecificPart().split("/");
        if (tritonInfo.length != 4) {
            return null;
        }
        Bundle settings = new Bundle(6);
        settings.putString("station_broadcaster", tritonInfo[0]);
        // Example: mount XYZAAC:HLS loses its suffix and sets transport to hls, leaving mount
        // XYZAAC and station name XYZ. The platform and call segments are only counted, not
        // stored.
        String mount = tritonInfo[1];
        if (mount.endsWith(":HLS")) {
            mount = mount.substring(0, mount.length() - 4);
            settings.putString("transport", "hls");
        }
        settings.putString("station_name", mount.replaceAll("AAC$", ""));
        settings.putString("station_mount", mount);
        // A fixed targeting parameter goes into every station bundle, and equalBundles compares it
        // as a map.
        HashMap<String, String> adParams = new HashMap<>(1);
        adParams.put("dist", "Quavaren");
        settings.putSerializable("targeting_params", adParams);
        return settings;
    }

    /**
     * Releases MediaPlayer and ExoPlayer first. A Triton player built with identical settings that
     * is already buffering or playing is kept, and only its state is rebroadcast. Otherwise the
     * old Triton player is released and a new one built once audio focus is secured.
     */
    private void playTriton(Uri uri, int streamId, String streamName, String streamImageLink) {
        // A direct play cancels any pending connectivity restart.
        _connectivityActionReceiver.reset();
        _customMetadataUrl = null;
        _pauseWhenPrepared = false;
        _isPaused = false;
        if (_mediaPlayer != null) {
            _mediaPlayer.release();
            _mediaPlayer = null;
        }
        if (_exoPlayer != null) {
            _exoPlayer.release();
            _exoPlayer = null;
        }
        Bundle settings = createStationBundle(uri);
        // A URI without exactly four segments plays nothing and sends no broadcast.
        if (settings == null) {
            return;
        }
        if (_tritonPlayer != null) {
            // equalBundles compares against the settings the running player was built with.
            if (equalBundles(settings, _tritonPlayer.getSettings())) {
                int state = _tritonPlayer.getState();
                if (state == 201) {
                    broadcastBuffering();
                    return;
                }
                if (state == 203) {
                    broadcastPlaying();
                    return;
                }
            }
            _tritonPlayer.release();
        }
        _lastSong = null;
        if (!_hasAudioFocus) {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (audioManager != null) {
                if (USE_MEDIA_BUTTONS) {
                    audioManager.registerMediaButtonEventReceiver(_mediaEventReceiver);
                }
                int ret = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                if (ret != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    Toast.makeText(this, R.string.mediaplayer_audiofocus_request_failed, Toast.LENGTH_LONG).show();
                    broadcastStopped(false, true);
                    return;
                }
            }
            _hasAudioFocus = true;
        }
        _tritonPlayer = new TritonPlayer(this, settings);
        _tritonPlayer.setOnCuePointReceivedListener(this);
        _tritonPlayer.setOnStateChangedListener(this);
        // Both URL fields hold the triton: URI string, which restartLastStream and focus regain
        // parse back into a Uri.
        _originalStreamUrl = _lastStreamUrl = uri.toString();
        _lastStreamId = streamId;
        _lastStreamName = streamName;
        _lastStreamImageLink = streamImageLink;
        _lastStreamType = StreamType.TRITON;
        // Preparation lasts until the player reports playing or an error.
        _isPreparing = true;
        _isCancelled = false;
        _mediaSession.setMetadata(buildGenericMetadata());
        if (!_mediaSession.isActive()) {
            _mediaSession.setActive(true);
        }
        _tritonPlayer.play();
        broadcastBuffering();
    }

    /**
     * Starts a MediaPlayer or ExoPlayer stream. A repeated request for the stream that is already
     * preparing or playing only rebroadcasts its state. Otherwise it records the settings, then
     * either resolves .pls and .m3u links for non-live types by calling itself back with the
     * result, or secures audio focus and builds a fresh player.
     */
    private void play(final String streamUrl, final StreamType streamType, final int streamId, final String streamName,
                      final String streamImageLink, final boolean captureMetadata, final boolean loadAlbumArt, final String metadataDelimiter,
                      final boolean metadataArtistFirst, final Pattern metaRequirePattern, final boolean isAdtsStream, final boolean isOriginalUrl) {
        _connectivityActionReceiver.reset();
        _pauseWhenPrepared = false;
        _isPaused = false;

        // The same-stream test accepts either the requested or the resolved URL. Asking again for
        // list.pls while its resolved stream plays therefore counts as the same stream.
        if ((_mediaPlayer != null || _exoPlayer != null) && _lastStreamUrl != null && (_originalStreamUrl.equals(streamUrl) || _lastStreamUrl.equals(streamUrl))) {
            if (streamType == StreamType.LIVE_STREAM && useCustomMetadataHandler(streamUrl)) {
                // We may have called stop but are buffering again.
                startCustomMetadataHandler(streamUrl);
            }
            // Already preparing: a second call for the same URL sends another buffering broadcast
            // and nothing else.
            if (_isPreparing) {
                broadcastBuffering();
                return; // ********************** EARLY RETURN ***********************
            }
            try {
                if ((_mediaPlayer != null && _mediaPlayer.isPlaying()) ||
                        (_exoPlayer != null && _exoPlayer.getPlayWhenReady() && (_exoPlayer.getPlaybackState() == Player.STATE_READY
                                || _exoPlayer.getPlaybackState() == Player.STATE_BUFFERING))) {
                    // Return because it is already playing
                    broadcastPlaying();
                    return; // ********************** EARLY RETURN ***********************
                }
            } catch (IllegalStateException e) {
                Log.w(TAG, "IllegalStateException while checking if stream should play.", e);
            }
        }

        // We should do this even if we are the same stream.
        _customMetadataUrl = null;

        // Cleared before the new stream, so old song data is not reported with it. Nielsen is
        // stopped here and restarted when the player reports ready.
        _lastSong = null;
        stopNielsen();

        // isOriginalUrl is false on the resolved-playlist call and on replays, so those keep the
        // first requested URL.
        if (isOriginalUrl) {
            _originalStreamUrl = streamUrl;
        }
        _lastStreamUrl = streamUrl;
        _lastStreamId = streamId;
        _lastStreamName = streamName;
        _lastStreamImageLink = streamImageLink;
        _lastStreamType = streamType;
        _lastMetadataDelimiter = metadataDelimiter;
        _lastMetadataArtistFirst = metadataArtistFirst;
        _lastRequireMetaPattern = metaRequirePattern;
        _lastCaptureMetadata = captureMetadata;
        _lastLoadAlbumArt = loadAlbumArt;
        _lastIsAdtsStream = isAdtsStream;

        // Set before any lookup, so isPlaying reports the stream while a .pls or .m3u link is
        // being resolved.
        _isPreparing = true;
        _isCancelled = false;
        _mediaSession.setMetadata(buildGenericMetadata());
        if (!_mediaSession.isActive()) {
            _mediaSession.setActive(true);
        }

        // The test is a substring match anywhere in the URL. Live streams skip it, because
        // buildMediaSource reads playlists through the playlist data source. The resolved URL
        // replays through play with isOriginalUrl false, unless a stop marked the request
        // cancelled in the meantime.
        if (streamType != StreamType.LIVE_STREAM && streamUrl.contains(".pls")) {
            new LoadPlsTask() {
                @Override
                protected void onPostExecute(String streamUrl) {
                    if (!_isCancelled) {
                        play(streamUrl, streamType, streamId, streamName, streamImageLink, captureMetadata, loadAlbumArt, metadataDelimiter, metadataArtistFirst, metaRequirePattern, isAdtsStream, false);
                    }
                }
            }.execute(streamUrl);
        } else if (streamType != StreamType.LIVE_STREAM && streamUrl.contains(".m3u")) {
            new LoadM3uTask() {
                @Override
                protected void onPostExecute(String streamUrl) {
                    if (!_isCancelled) {
                        play(streamUrl, streamType, streamId, streamName, streamImageLink, captureMetadata, loadAlbumArt, metadataDelimiter, metadataArtistFirst, metaRequirePattern, isAdtsStream, false);
                    }
                }
            }.execute(streamUrl);
        } else {
            // Focus is requested before any player is created. A refusal shows a toast and reports
            // an error stop.
            if (!_hasAudioFocus) {
                AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                if (audioManager != null) {
                    if (USE_MEDIA_BUTTONS) {
                        audioManager.registerMediaButtonEventReceiver(_mediaEventReceiver);
                    }
                    int ret = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                    if (ret != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                        Toast.makeText(this, R.string.mediaplayer_audiofocus_request_failed, Toast.LENGTH_LONG).show();
                        broadcastStopped(false, true);
                        return;
                    }
                }
                _hasAudioFocus = true;
            }

            // Releases every player and builds the one for this type. It also clears _isPreparing,
            // _isPaused, _isCancelled and _lastSong, which is why the flag is set again below.
            initializeMediaPlayer(streamType);
            _isPreparing = true;  // Must be set after initializeMediaPlayer.
            // Polling runs only for live streams whose URL passes useCustomMetadataHandler, and
            // only when metadata capture is on.
            if (captureMetadata && streamType == StreamType.LIVE_STREAM && useCustomMetadataHandler(streamUrl)) {
                startCustomMetadataHandler(streamUrl);
            }
            if (streamType == StreamType.LIVE_STREAM) {
                // Keep the CPU and wifi awake so song metadata updates even with the screen turned off.
                _wakeLockManager.acquire();
                // Readiness comes back through onPlayerStateChanged. buildMediaSource picks HLS or
                // progressive loading from the URL.
                _exoPlayer.prepare(buildMediaSource(Uri.parse(streamUrl)));
                _exoPlayer.setPlayWhenReady(true);
            } else {
                // ACTION_BUFFERING gets called from onInfo with MEDIA_INFO_BUFFERING_START
                try {
                    // prepareAsync returns at once, and onPrepared or onError follows later. The
                    // wake locks are taken only after preparation has started without an
                    // exception.
                    _mediaPlayer.setDataSource(streamUrl);
                    _mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    _mediaPlayer.setLooping(false);
                    _mediaPlayer.prepareAsync();
                    _wakeLockManager.acquire();
                } catch (IOException e) {
                    Log.e(TAG, "IOException while starting media player: " + e.getMessage(), e);
                    broadcastStopped(false, true);
                    return;
                }
            }
        }
        // Every path that reaches this point, including a pending playlist lookup, reports
        // buffering. Through updatePlaybackState this also starts the notification.
        broadcastBuffering();
    }

    /**
     * Does the same bookkeeping as play, but without the same-stream check, audio focus or a
     * player, so nothing sounds yet. Playlist links for non-live types are still resolved and
     * stored. _isPreparing stays true, so isPlaying reports true until a later play or stop.
     */
    private void initializeOnly(final String streamUrl, final StreamType streamType, final int streamId, final String streamName,
                      final String streamImageLink, final boolean captureMetadata, final boolean loadAlbumArt, final String metadataDelimiter,
                      final boolean metadataArtistFirst, final Pattern metaRequirePattern, final boolean isAdtsStream, final boolean isOriginalUrl) {
        _connectivityActionReceiver.reset();
        _pauseWhenPrepared = false;
        _isPaused = false;

        _customMetadataUrl = null;

        _lastSong = null;
        stopNielsen();

        if (isOriginalUrl) {
            _originalStreamUrl = streamUrl;
        }
        _lastStreamUrl = streamUrl;
        _lastStreamId = streamId;
        _lastStreamName = streamName;
        _lastStreamImageLink = streamImageLink;
        _lastStreamType = streamType;
        _lastMetadataDelimiter = metadataDelimiter;
        _lastMetadataArtistFirst = metadataArtistFirst;
        _lastRequireMetaPattern = metaRequirePattern;
        _lastCaptureMetadata = captureMetadata;
        _lastLoadAlbumArt = loadAlbumArt;
        _lastIsAdtsStream = isAdtsStream;

        // Treat these like buffering until we have them validated
        _isPreparing = true;
        _isCancelled = false;
        _mediaSession.setMetadata(buildGenericMetadata());
        if (!_mediaSession.isActive()) {
            _mediaSession.setActive(true);
        }

        if (streamType != StreamType.LIVE_STREAM) {
            if (streamUrl.contains(".pls")) {
                new LoadPlsTask() {
                    @Override
                    protected void onPostExecute(String streamUrl) {
                        if (!_isCancelled) {
                            initializeOnly(streamUrl, streamType, streamId, streamName, streamImageLink, captureMetadata, loadAlbumArt, metadataDelimiter, metadataArtistFirst, metaRequirePattern, isAdtsStream, false);
                        }
                    }
                }.execute(streamUrl);
            } else if (streamUrl.contains(".m3u")) {
                new LoadM3uTask() {
                    @Override
                    protected void onPostExecute(String streamUrl) {
                        if (!_isCancelled) {
                            initializeOnly(streamUrl, streamType, streamId, streamName, streamImageLink, captureMetadata, loadAlbumArt, metadataDelimiter, metadataArtistFirst, metaRequirePattern, isAdtsStream, false);
                        }
                    }
                }.execute(streamUrl);
            }
        }
    }

    /**
     * stop also releases the wake locks; stopNormal alone leaves them held.
     */
    private void stop() {
        stopNormal(true);
        _wakeLockManager.release();
    }

    /**
     * Handles two cases. During preparation, the preparing player is replaced by a fresh idle one
     * and the request is marked cancelled, so late callbacks and playlist lookups stop instead of
     * playing. Otherwise every player is stopped and released.
     */
    private void stopNormal(boolean shouldBroadcast) {
        _customMetadataUrl = null;
        _isPaused = false;
        if (_albumArtLinkRequest != null) {
            _albumArtLinkRequest.cancel();
        }
        if (_dfpAdRequest != null) {
            _dfpAdRequest.cancel();
            _dfpAdRequest = null;
        }
        if (_isPreparing) {
            initializeMediaPlayer(_lastStreamType);
            // Must come after initializeMediaPlayer, which resets _isCancelled to false.
            _isCancelled = true;
            broadcastStopped(false, false);
        } else {
            try {
                if (_tritonPlayer != null) {
                    _tritonPlayer.stop();
                    _tritonPlayer.release();
                    _tritonPlayer = null;
                }
                if (_mediaPlayer != null) {
                    _mediaPlayer.stop();
                    _mediaPlayer.release();
                    _mediaPlayer = null;
                }
                if (_exoPlayer != null) {
                    _exoPlayer.stop();
                    _exoPlayer.release();
                    _exoPlayer = null;
                }
            } catch (IllegalStateException e) {
                Log.e(TAG, "IllegalStateException while stopping stream.", e);
            }
            _lastSong = null;
            // No stopped broadcast is sent while the connectivity receiver is restarting the
            // stream, so listeners keep seeing buffering.
            if (shouldBroadcast && !_connectivityActionReceiver.wasPlayingBeforeNetworkAction()) {
                broadcastStopped(false, false);
            }
            stopNielsen();
        }
    }

    /**
     * A live stream without an ExoPlayer has nothing to pause. While preparing, only the flags
     * change. Once prepared, Triton is stopped because it has no pause, MediaPlayer is paused, and
     * ExoPlayer is held with playWhenReady set to false.
     */
    private void pause() {
        if (_lastStreamType == StreamType.LIVE_STREAM && _exoPlayer == null) {
            return;
        }
        if (_isPreparing) {
            _pauseWhenPrepared = true;
            _isPaused = true;
        } else {
            try {
                if (_tritonPlayer != null) {
                    _tritonPlayer.stop();
                }
                if (_mediaPlayer != null) {
                    _mediaPlayer.pause();
                }
                if (_exoPlayer != null) {
                    _exoPlayer.setPlayWhenReady(false);
                }
                _isPaused = true;
                broadcastPaused();
            } catch (IllegalStateException e) {
                Log.e(TAG, "IllegalStateException while pausing stream.", e);
                _isPaused = false;
            }
            stopNielsen();
        }
    }

    private void resume() {
        // Focus is requested again if it was lost. A refusal shows a toast and leaves the stream
        // paused.
        if (!_hasAudioFocus) {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (audioManager != null) {
                if (USE_MEDIA_BUTTONS) {
                    audioManager.registerMediaButtonEventReceiver(_mediaEventReceiver);
                }
                int ret = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                if (ret != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    Toast.makeText(this, R.string.mediaplayer_audiofocus_request_failed, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            _hasAudioFocus = true;
        }
        _pauseWhenPrepared = false;
        _isPaused = false;
        // While preparing, clearing _pauseWhenPrepared is enough, because the ready callback then
        // starts playback. Example: a pause followed by a resume before onPrepared ends in normal
        // playback.
        if (_isPreparing) {
            return;
        }
        if (_lastStreamType == StreamType.LIVE_STREAM && _exoPlayer == null) {
            return;
        }
        try {
            if (_tritonPlayer != null) {
                // pause stopped the Triton player, so play starts it again.
                _tritonPlayer.play();
            }
            if (_mediaPlayer != null) {
                _mediaPlayer.start();
            }
            if (_exoPlayer != null) {
                _exoPlayer.setPlayWhenReady(true);
            }
            broadcastPlaying();
            startNielsen();
        } catch (IllegalStateException e) {
            Log.e(TAG, "IllegalStateException while resuming stream.", e);
            broadcastStopped(false, true);
        }
    }

    private void error(String message) {
        if (_lastStreamType == StreamType.PODCAST) {
            pause();
        } else {
            stop();
        }

        setErrorPlaybackState(message);
    }

    /**
     * Replays with isOriginalUrl false, so _originalStreamUrl keeps the first requested URL. For a
     * resolved playlist, _lastStreamUrl is already the resolved stream, so the lookup is not
     * repeated.
     */
    private void restartLastStream() {
        if (_lastStreamUrl != null) {
            if (_lastStreamType == StreamType.TRITON) {
                playTriton(Uri.parse(_lastStreamUrl), _lastStreamId, _lastStreamName, _lastStreamImageLink);
            } else {
                play(_lastStreamUrl, _lastStreamType, _lastStreamId, _lastStreamName, _lastStreamImageLink,
                        _lastCaptureMetadata, _lastLoadAlbumArt, _lastMetadataDelimiter, _lastMetadataArtistFirst, _lastRequireMetaPattern, _lastIsAdtsStream, false);
            }
        }
    }

    /**
     * Songs also become _lastSong; ads are recorded but leave it unchanged. Items are filed under
     * the stream id, or under the stream name when the id is 0.
     */
    private void addToPlaylist(PlaylistItem playlistItem) {
        if (playlistItem instanceof Song) {
            _lastSong = (Song) playlistItem;
            Log.d(TAG, "Adding " + _lastSong.getByLine() + " to play list.");
        } else {
            Log.d(TAG, "Adding " + playlistItem.getClass().getSimpleName() + " to play list.");
        }
        if (_songManager != null) {
            if (_lastStreamId != 0) {
                _songManager.addToPlaylist(_lastStreamId, playlistItem);
            } else {
                // These items are logged using the name
                _songManager.addToPlaylist(_lastStreamName, playlistItem);
            }
        }
    }

    /**
     * A generic version is set at the start of playback so we show the station icon, etc. instead of the last track.
     */
    private MediaMetadataCompat buildGenericMetadata() {
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
        // The title is the app's label and the subtitle is the stream name. The stream image is
        // added only when one is set.
        builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, getPackageManager().getApplicationLabel(getApplicationInfo()).toString());
        builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, _lastStreamName);
        if (!TextUtils.isEmpty(_lastStreamImageLink)) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, _lastStreamImageLink);
        }
        return builder.build();
    }

    // ********************** Private Methods - Broadcasters **********************

    private void broadcastBuffering() {
        Log.d(TAG, "broadcastBuffering");
        // The session state is updated before the broadcast goes out, so a receiver that reads the
        // session sees the new state.
        updatePlaybackState();

        Intent bufferingIntent = new Intent(ACTION_BUFFERING)
                .putExtra(KEY_STREAM_URL, _originalStreamUrl)
                .putExtra(KEY_STREAM_NAME, _lastStreamName)
                .putExtra(KEY_STREAM_TYPE, _lastStreamType != null ? _lastStreamType.name() : null);
        if (_isPlayingQueue) {
            bufferingIntent.putExtra(KEY_QUEUE_POSITION, _queue.getPosition());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(bufferingIntent);
    }

    private void broadcastBufferingUpdate(int percentBuffered) {
        Intent bufferingIntent = new Intent(ACTION_BUFFERING_UPDATE)
                .putExtra(KEY_STREAM_URL, _originalStreamUrl)
                .putExtra(KEY_STREAM_NAME, _lastStreamName)
                .putExtra(KEY_BUFFERING_PERCENT, percentBuffered)
                .putExtra(KEY_STREAM_TYPE, _lastStreamType != null ? _lastStreamType.name() : null);
        if (_isPlayingQueue) {
            bufferingIntent.putExtra(KEY_QUEUE_POSITION, _queue.getPosition());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(bufferingIntent);
    }

    private void broadcastPlaying() {
        Log.d(TAG, "broadcastPlaying");
        updatePlaybackState();

        Intent playingIntent = new Intent(ACTION_PLAYING)
                .putExtra(KEY_STREAM_URL, _originalStreamUrl)
                .putExtra(KEY_STREAM_NAME, _lastStreamName)
                .putExtra(KEY_STREAM_TYPE, _lastStreamType != null ? _lastStreamType.name() : null);
        if (_isPlayingQueue) {
            playingIntent.putExtra(KEY_QUEUE_POSITION, _queue.getPosition());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(playingIntent);
    }

    private void broadcastStopped(boolean wasCompleted, boolean wasError) {
        Log.d(TAG, "broadcastStopped");
        // Stopping also halts the custom metadata poll by removing its pending run.
        _handler.removeCallbacks(_customMetadataHandler);
        updatePlaybackState();

        Intent stoppedIntent = new Intent(ACTION_STOPPED)
                .putExtra(KEY_STREAM_URL, _originalStreamUrl)
                .putExtra(KEY_STREAM_NAME, _lastStreamName)
                .putExtra(KEY_STREAM_TYPE, _lastStreamType != null ? _lastStreamType.name() : null)
                .putExtra(KEY_WAS_COMPLETED, wasCompleted)
                .putExtra(KEY_WAS_ERROR, wasError);
        if (_isPlayingQueue) {
            stoppedIntent.putExtra(KEY_QUEUE_POSITION, _queue.getPosition());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(stoppedIntent);
    }

    private void broadcastPaused() {
        Log.d(TAG, "broadcastPaused");
        updatePlaybackState();

        Intent pausedIntent = new Intent(ACTION_PAUSED)
                .putExtra(KEY_STREAM_URL, _originalStreamUrl)
                .putExtra(KEY_STREAM_NAME, _lastStreamName)
                .putExtra(KEY_STREAM_TYPE, _lastStreamType != null ? _lastStreamType.name() : null);
        if (_isPlayingQueue) {
            pausedIntent.putExtra(KEY_QUEUE_POSITION, _queue.getPosition());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(pausedIntent);
    }

    private void broadcastMetadata(Song song) {
        Log.d(TAG, "broadcastMetadata");

        // A song replaces the session metadata with album, artist, title and art, while null
        // restores the generic version. Either way the duration is dropped, so a known duration is
        // put back before the new-song broadcast.
        if (song != null) {
            MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
            builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, song.getStreamName());
            builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, song.getArtistName());
            builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, song.getTitle());
            if (!TextUtils.isEmpty(song.getImageLink())) {
                builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, song.getImageLink());
            }
            _mediaSession.setMetadata(builder.build());
        } else {
            _mediaSession.setMetadata(buildGenericMetadata());
        }

        int duration = getDuration();
        if (duration > 0) {
            setMetadataDuration(duration);
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_NEW_SONG)
                .putExtra(KEY_STREAM_URL, _originalStreamUrl)
                .putExtra(KEY_STREAM_NAME, _lastStreamName)
                .putExtra(KEY_STREAM_TYPE, _lastStreamType != null ? _lastStreamType.name() : null)
                .putExtra(KEY_SONG, song));
    }

    private void broadcastTritonAd(Bundle cuePoint) {
        Log.d(TAG, "broadcastTritonAd");
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_TRITON_AD)
                .putExtra(KEY_STREAM_URL, _originalStreamUrl)
                .putExtra(KEY_STREAM_NAME, _lastStreamName)
                .putExtra(KEY_STREAM_TYPE, _lastStreamType != null ? _lastStreamType.name() : null)
                .putExtra(KEY_TRITON_CUE_POINT, cuePoint));
    }

    private void broadcastDfpAd(String adUnit, String size, String cart) {
        Log.d(TAG, "broadcastDfpAd");
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_DFP_AD)
                .putExtra(KEY_STREAM_URL, _originalStreamUrl)
                .putExtra(KEY_STREAM_NAME, _lastStreamName)
                .putExtra(KEY_STREAM_TYPE, _lastStreamType != null ? _lastStreamType.name() : null)
                .putExtra(KEY_DFP_AD_UNIT, adUnit)
                .putExtra(KEY_DFP_SIZE, size)
                .putExtra(KEY_DFP_CART, cart));
    }

    // ********************** Private Methods **********************

    private void onNewSong(Song song) {
        // Pending ad and art requests for the previous song are cancelled, so their answers cannot
        // land on the new song.
        if (_dfpAdRequest != null) {
            _dfpAdRequest.cancel();
            _dfpAdRequest = null;
        }
        if (_albumArtLinkRequest != null) {
            _albumArtLinkRequest.cancel();
        }
        if (song != null) {
            // The art lookup runs only when it is enabled and the song has no image; its answer
            // continues in onResponse, which may hand over to Tune Genie. Otherwise the song goes
            // to Tune Genie when a link is set, or straight to the playlist and the session.
            if (_lastLoadAlbumArt && TextUtils.isEmpty(song.getImageLink())) {
                // Look up the album art link first; the response continues in onResponse.
                _albumArtLinkRequest = new AlbumArtLinkRequest(song, this, this);
                _requestQueue.add(_albumArtLinkRequest);
            } else {
                if (!TextUtils.isEmpty(_lastTuneGenieLink)) {
                    getTuneGenieInfo(song);
                } else {
                    addToPlaylist(song);
                    broadcastMetadata(song);
                }
            }
        } else {
            broadcastMetadata(null);
        }
    }

    private void getTuneGenieInfo(Song song) {
        // Only one lookup runs at a time; a newer song cancels the current request of the previous
        // lookup.
        if (_tuneGenieRequest != null) {
            _tuneGenieRequest.cancel();
        }
        _tuneGenieRequest = new TuneGenieRequest(song);
        _tuneGenieRequest.add();
    }

    private void initializeCompanionService(MediaCompanionApplication application) {
        // The connection sets _companionService when bound and clears it on disconnect.
        // BIND_AUTO_CREATE starts the companion if needed, and onDestroy unbinds it.
        _companionServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                _companionService = ((MediaCompanionService.MediaCompanionBinder) binder).getCompanionService();
                _companionService.onBoundToMediaService(MediaService.this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                _companionService = null;
            }
        };
        bindService(application.getMediaCompanionIntent(), _companionServiceConnection, BIND_AUTO_CREATE);
    }

    // ********************** Helper Classes **********************

    private class CustomMetadataListener implements Response.Listener<Live365Metadata>, Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {
            // A failed poll is logged and not rescheduled, so polling ends until
            // startCustomMetadataHandler runs again.
            Log.e(TAG, "Error loading custom metadata: " + error.getMessage(), error);
        }

        @Override
        public void onResponse(Live365Metadata metadataInfo) {
            // Responses that arrive after polling stopped are ignored. Each accepted answer
            // schedules the next poll: a refresh of 30 seconds posts the runnable again after
            // 30000 ms.
            if (metadataInfo != null && _customMetadataUrl != null) {
                onNewSong(new Song(metadataInfo.getArtist(), metadataInfo.getTitle(),
                        metadataInfo.getAlbumArtLink(), _lastStreamId, _lastStreamName));
                _handler.postDelayed(_customMetadataHandler, metadataInfo.getRefresh() * 1000L);
            }
        }
    }

    private static boolean useCustomMetadataHandler(String url) {
        // A case-insensitive substring test on the whole URL.
        return url.toLowerCase(Locale.US).contains("live365.com");
    }

    /**
     * Closes one AppSdk instance on a separate thread. The instance is passed in, so the service
     * field can be replaced at once.
     */
    private class NielsenCloserThread extends Thread {

        private final AppSdk _nielsen;

        NielsenCloserThread(AppSdk nielsen) {
            super("NielsenCloserThread");
            _nielsen = nielsen;
            Log.d(TAG, "NielsenCloserThread created");
        }

        @Override
        public void run() {
            Log.d(TAG, "NielsenCloserThread started");
            _nielsen.close();
            Log.d(TAG, "NielsenCloserThread ended");
        }
    }

    // Reports the playhead position to Nielsen every two seconds.
    private class PlayerPositionUpdaterThread extends Thread {

        PlayerPositionUpdaterThread() {
            super("PlayerPositionUpdater");
        }

        @Override
        public void run() {
            // The loop reads the service's _nielsen field on every pass, so clearing that field
            // ends the thread after at most one more sleep.
            while (!this.isInterrupted() && _nielsen != null) {
                // Reports wall-clock seconds, not the stream position: 12,345 ms since the epoch
                // becomes 12.
                long time = new Date().getTime() / 1000;
                _nielsen.setPlayheadPosition(time);
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    // An interrupt from stopNielsen that lands during the sleep ends the loop
                    // here.
                    break;
                }
            }
        }
    }

    /**
     * When audio becomes noisy, for example when headphones are unplugged, a playing live stream
     * stops and any other playing stream pauses.
     */
    private class NoisyAudioStreamReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                // signal your service to stop playback
                if (isPlaying()) {
                    if (_lastStreamType == StreamType.LIVE_STREAM) {
                        stop();
                    } else {
                        pause();
                    }
                }
            }
        }
    }

    /**
     * The isHeld checks mean one release undoes any number of acquire calls, and a release without
     * a prior acquire does nothing.
     */
    @SuppressLint("WakelockTimeout")
    private class WakeLockManager {

        private final PowerManager.WakeLock _powerLock;
        private final WifiManager.WifiLock _wifiLock;

        WakeLockManager() {
            // Uses the application context. The partial wake lock keeps the CPU running and the
            // wifi lock keeps the radio on while streaming. Neither lock has a timeout.
            Context context = MediaService.this.getApplicationContext();
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            _powerLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            _wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
        }

        void acquire() {
            if (!_powerLock.isHeld()) {
                _powerLock.acquire();
            }
            if (!_wifiLock.isHeld()) {
                _wifiLock.acquire();
            }
        }

        void release() {
            if (_powerLock.isHeld()) {
                _powerLock.release();
            }
            if (_wifiLock.isHeld()) {
                _wifiLock.release();
            }
        }
    }

    /**
     * Restarts non-podcast streams across network changes. A new connected network type stops the
     * stream and restarts it after 250 ms. Losing the connection stops the stream and waits up to
     * 10 seconds for the network to return before reporting it stopped.
     */
    private class ConnectivityActionReceiver extends BroadcastReceiver {
        private ConnectivityManager _connectivityManager;
        /**
         * The type of the last network seen, or -1 when none was connected.
         */
        private int _lastNetworkType = -1;
        /**
         * True from a network-caused stop until the restart or the give-up. Completion handling,
         * stopNormal and updatePlaybackState read it to keep the stream looking active.
         */
        private boolean _wasPlayingBeforeNetworkAction = false;
        private Runnable _clearRestartRunnable = new Runnable() {
            @Override
            public void run() {
                // Gives up after 10 seconds without a connection: the flag is cleared and a
                // stopped state is reported, replacing the buffering shown in the meantime.
                _wasPlayingBeforeNetworkAction = false;
                broadcastStopped(false, false);
            }
        };
        /**
         * Restarts the stream on a new network; an explicit stop or play removes it (reset).
         */
        private Runnable _restartRunnable = new Runnable() {
            @Override
            public void run() {
                restartLastStream();
            }
        };

        public boolean wasPlayingBeforeNetworkAction() {
            return _wasPlayingBeforeNetworkAction;
        }

        /**
         * Called by the explicit play and stop paths, so a pending restart or give-up cannot
         * override that request.
         */
        public void reset() {
            _handler.removeCallbacks(_clearRestartRunnable);
            _handler.removeCallbacks(_restartRunnable);
            _wasPlayingBeforeNetworkAction = false;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (_connectivityManager == null) {
                _connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            }
            NetworkInfo networkInfo = _connectivityManager.getActiveNetworkInfo();
            // Waiting after a drop: the first connected broadcast restarts the stream at once and
            // cancels the give-up.
            if (_wasPlayingBeforeNetworkAction) {
                if (networkInfo != null && networkInfo.isConnected()) {
                    // The connection came back, so restart the stream.
                    _handler.removeCallbacks(_clearRestartRunnable);
                    _wasPlayingBeforeNetworkAction = false;
                    restartLastStream();
                }
            } else if (_lastStreamType != StreamType.PODCAST && isPlaying()) {
                if (networkInfo != null && networkInfo.isConnected()) {
                    if (networkInfo.getType() != _lastNetworkType) {
                        // The network type changed, so restart the stream on the new network.
                        _wasPlayingBeforeNetworkAction = true;
                        stop();
                        broadcastBuffering();
                        _handler.postDelayed(_restartRunnable, 250);
                    }
                } else {
                    // Wait until the connection comes back on, but give up after a while.
                    stop();
                    _wasPlayingBeforeNetworkAction = true;
                    _handler.postDelayed(_clearRestartRunnable, 10 * 1000);
                    broadcastBuffering();
                }
            }
            // Recorded on every broadcast, so the next broadcast can detect a change of network
            // type.
            _lastNetworkType = networkInfo != null ? networkInfo.getType() : -1;
        }
    }

    /**
     * Maps session transport controls onto the same methods used for media keys and intents.
     */
    private class ServiceMediaSessionCallback extends MediaSessionCompat.Callback {
        @Override
        public boolean onMediaButtonEvent(Intent intent) {
            // A missing intent or key event returns false and leaves the button unhandled.
            return intent != null && handleMediaKey((KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT));
        }

        @Override
        public void onPlay() {
            // Podcasts resume. Streams were stopped rather than paused, so they replay from the
            // stored settings, which does nothing when no stream was played.
            if (_lastStreamType == StreamType.PODCAST) {
                resume();
            } else {
                restartLastStream();
            }
        }

        @Override
        public void onPause() {
            Log.d(TAG, "MediaSession onPause");
            if (_lastStreamType == StreamType.PODCAST) {
                pause();
            } else {
                // Cancels any pending network restart before stopping.
                _connectivityActionReceiver.reset();
                stop();
            }
        }

        @Override
        public void onSkipToNext() {
            if (_isPlayingQueue && _queue.hasNext()) {
                _queue.moveToNext();
                playQueue();
            } else {
                super.onSkipToNext();
            }

        }

        @Override
        public void onSkipToPrevious() {
            if (_isPlayingQueue && _queue.hasPrevious()) {
                _queue.moveToPrevious();
                playQueue();
            } else {
                super.onSkipToPrevious();
            }
        }

        @Override
        public void onStop() {
            Log.d(TAG, "MediaSession onStop");
            if (_lastStreamType == StreamType.PODCAST) {
                pause();
            } else {
                _connectivityActionReceiver.reset();
                stop();
            }
        }

        @Override
        public void onSeekTo(long pos) {
            // Session positions are long milliseconds; they are narrowed to int for the players.
            seekTo((int) pos);
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            // The delegate gets the first chance. If it returns false, or none is set, the default
            // callback handles the request.
            if (_mediaSessionDelegate == null || !_mediaSessionDelegate.onPlayFromMediaId(mediaId, extras)) {
                super.onPlayFromMediaId(mediaId, extras);
            }
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            if (_mediaSessionDelegate == null || !_mediaSessionDelegate.onPlayFromSearch(query, extras)) {
                super.onPlayFromSearch(query, extras);
            }
        }

        @Override
        public void onPlayFromUri(Uri uri, Bundle extras) {
            if (_mediaSessionDelegate == null || !_mediaSessionDelegate.onPlayFromUri(uri, extras)) {
                super.onPlayFromUri(uri, extras);
            }
        }
    }

    /**
     * A failed feed request is treated as an empty response, so both paths clear the request and
     * go through DfpAd.parseFeed. Only a parsed ad is recorded and broadcast.
     */
    private class DfpAdListener implements Response.Listener<String>, Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {
            Log.e(TAG, "Error loading DFP ad link: " + error.getMessage(), error);
            onResponse(null);
        }

        @Override
        public void onResponse(String feedContent) {
            _dfpAdRequest = null;
            DfpAd dfpAd = DfpAd.parseFeed(feedContent, _lastStreamName, _lastStreamId);
            if (dfpAd != null) {
                addToPlaylist(dfpAd);
                broadcastDfpAd(dfpAd.getAdUnit(), dfpAd.getSize(), dfpAd.getCart());
            }
        }
    }

    /**
     * Adds Tune Genie data to a song in up to two steps. The configured link finds a best match
     * and an info link; then, when art is wanted and missing, a track request fetches the artwork.
     * Every path that gets an answer ends in finish, which records and publishes the song.
     */
    private class TuneGenieRequest implements Response.Listener<JSONObject>, Response.ErrorListener {
        private final Song _song;
        private JsonObjectRequest _request;
        /**
         * Both requests share this listener, and this flag tells their answers apart.
         */
        private boolean _isFirstRequest = true;

        TuneGenieRequest(Song song) {
            _song = song;
            // Without a link, no request is made and add finishes at once with the song as it is.
            if (TextUtils.isEmpty(_lastTuneGenieLink)) {
                _request = null;
            } else {
                _request = new JsonObjectRequest(Request.Method.GET, _lastTuneGenieLink, null, this, this);
            }
        }

        void add() {
            if (_request == null) {
                finish();
            } else {
                _requestQueue.add(_request);
            }
        }

        /**
         * Cancels whichever request is current, the first one or the artwork one.
         */
        void cancel() {
            if (_request != null) {
                _request.cancel();
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            Log.w(TAG, "Error getting info from Tune Genie: " + error.getMessage(), error);
            finish();
        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                if (_isFirstRequest) {
                    _isFirstRequest = false;
                    // Missing keys or an empty response array throw JSONException. The exception
                    // is logged and the song is finished as it stands.
                    String baseUrl = response.getJSONObject("meta").getString("base_url");
                    JSONObject bestMatch = response.getJSONArray("response").getJSONObject(0);
                    String artist = bestMatch.getString("artist").toLowerCase(Locale.US);
                    String title = bestMatch.getString("song").toLowerCase(Locale.US);
                    // A loose, case-insensitive match. Song artist the band matches a best match
                    // of The Band Live, because the lowercased artist contains it; a title match
                    // alone is also enough.
                    if (artist.contains(_song.getArtistName().toLowerCase(Locale.US)) || title.contains(_song.getTitle().toLowerCase(Locale.US))) {
                        _song.setInfoLink(baseUrl + "/mx" + bestMatch.getString("songlink"));
                        if (_lastLoadAlbumArt && TextUtils.isEmpty(_song.getImageLink())) {
                            // Do a second lookup for the artwork
                            Uri base = Uri.parse("http://api.tunegenie.com/v1/music/track/");
                            Uri uri = base.buildUpon().encodedQuery(Uri.parse(_lastTuneGenieLink).getEncodedQuery())
                                    .appendQueryParameter("sslg", bestMatch.getString("sslg"))
                                    .appendQueryParameter("aslg", bestMatch.getString("aslg"))
                                    .build();
                            _request = new JsonObjectRequest(Request.Method.GET, uri.toString(), null, this, this);
                            _requestQueue.add(_request);
                            // finish is left to the artwork response.
                            return;
                        }
                    }
                } else {
                    // Getting image link
                    String imageLink = response.getJSONObject("response").getString("artwork");
                    // Artwork values that do not start with http are ignored.
                    if (imageLink.startsWith("http")) {
                        _song.setImageLink(imageLink);
                    }
                }
            } catch (JSONException e) {
                Log.w(TAG, "JSONException parsing Tune Genie info response: " + e.getMessage(), e);
            }
            finish();
        }

        private void finish() {
            addToPlaylist(_song);
            broadcastMetadata(_song);
        }
    }

    private void setMetadataDuration(long duration) {
        // Copies the session's current metadata and adds the duration in milliseconds, so the song
        // fields survive. With no metadata yet, the generic version serves as the base.
        MediaMetadataCompat oldMetadata = _mediaSession.getController().getMetadata();
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder(oldMetadata == null ? buildGenericMetadata() : oldMetadata);
        builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);
        _mediaSession.setMetadata(builder.build());
    }

    private long getPlaybackStatePosition() {
        // Positions are reported only for podcasts; streams report an unknown position.
        if (_lastStreamType == StreamType.PODCAST) {
            if (_mediaPlayer != null) {
                return _mediaPlayer.getCurrentPosition();
            } else if (_exoPlayer != null) {
                return _exoPlayer.getCurrentPosition();
            }
        }
        return PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN;
    }

    private void updatePlaybackState() {
        // Builds actions and state from the current flags. Example: a playing live stream offers
        // stop and reports playing, and a paused podcast offers play and reports paused. A stream
        // waiting on the connectivity receiver still offers stop and is not shown as stopped.
        // Playing, buffering and paused states start the notification, and this method never takes
        // it down.
        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();
        long queueCtrls = _isPlayingQueue ? PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS : 0;
        if (isPlaying() || _connectivityActionReceiver.wasPlayingBeforeNetworkAction()) {
            builder.setActions(queueCtrls | (_lastStreamType == StreamType.PODCAST ? PlaybackStateCompat.ACTION_PAUSE : PlaybackStateCompat.ACTION_STOP));
            builder.setState(isBuffering() ? PlaybackStateCompat.STATE_BUFFERING : PlaybackStateCompat.STATE_PLAYING, getPlaybackStatePosition(), 1);
        } else {
            builder.setActions(queueCtrls | PlaybackStateCompat.ACTION_PLAY |
                    (_wasPlayingBeforeAudioFocusLoss ? (_lastStreamType == StreamType.PODCAST ? PlaybackStateCompat.ACTION_PAUSE : PlaybackStateCompat.ACTION_STOP) : 0));
            // Before Lollipop, a stopped stream is reported as paused.
            boolean isPaused = isPaused() || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
            builder.setState(isPaused ? PlaybackStateCompat.STATE_PAUSED : PlaybackStateCompat.STATE_STOPPED, getPlaybackStatePosition(), 1);
        }
        PlaybackStateCompat playbackState = builder.build();
        _mediaSession.setPlaybackState(playbackState);

        int state = playbackState.getState();
        if (state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_BUFFERING || state == PlaybackStateCompat.STATE_PAUSED) {
            _mediaNotificationManager.startNotification();
        }
    }

    private void setErrorPlaybackState(String error) {
        // Offers play, plus queue skips in queue mode, with an error state whose code -1 carries
        // the message.
        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();
        builder.setActions((_isPlayingQueue ? PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS : 0) |
                PlaybackStateCompat.ACTION_PLAY);
        builder.setState(PlaybackStateCompat.STATE_ERROR, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1);
        builder.setErrorMessage(-1, error);
        _mediaSession.setPlaybackState(builder.build());
    }

    private void createMediaSession() {
        // The flags let the session take both media buttons and transport controls.
        // MediaButtonReceiver gets this service through a static setter.
        _mediaSession = new MediaSessionCompat(this, TAG, _mediaEventReceiver, null);
        _mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        _mediaSession.setCallback(new ServiceMediaSessionCallback());
        MediaButtonReceiver.setMediaService(this);
    }

    /**
     * Downloads the whole playlist, turning each byte straight into a char. It returns the text
     * after the first File1= up to the line end, trimmed so a trailing carriage return is dropped
     * too. Example: a body with File1=A on its second line gives A. Any failure, including a
     * missing File1 entry, gives an empty string.
     */
    private static String parsePls(String streamUrl) {
        try {
            URL url = new URL(streamUrl);
            URLConnection urlConn = url.openConnection();
            urlConn.connect();
            InputStream inputStream = urlConn.getInputStream();
            StringBuilder textBuilder = new StringBuilder();

            int byteOfData;
            try {
                while ((byteOfData = inputStream.read()) != -1) {
                    textBuilder.append((char) byteOfData);
                }
            } finally {
                inputStream.close();
            }

            return textBuilder.toString().split("File1=")[1].split("\n")[0].trim();
        } catch (Exception e) {
            Log.e(TAG, "Exception parsing PLS: " + e.getMessage(), e);
            return "";
        }
    }

    /**
     * Drops everything from a # to the end of its line, newline included, and returns the first
     * remaining line, trimmed. Example: #EXTM3U, then #EXTINF:-1,Name, then A gives A. A blank
     * first line gives an empty string. After an exception, whatever text was read so far is still
     * used.
     */
    private static String parseM3u(String streamUrl) {
        StringBuilder m3uText = new StringBuilder();

        try {
            URL url = new URL(streamUrl);
            URLConnection urlConn = url.openConnection();
            urlConn.connect();
            InputStream inputStream = urlConn.getInputStream();

            int byteOfData;
            boolean inComment = false;

            m3uText.delete(0, m3uText.length());

            try {
                while ((byteOfData = inputStream.read()) != -1) {
                    if ((char) byteOfData == '#')
                        inComment = true;

                    if (!inComment)
                        m3uText.append((char) byteOfData);

                    if ((char) byteOfData == '\n')
                        inComment = false;
                }
            } finally {
                inputStream.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception parsing M3U.", e);
        }

        if (m3uText.length() > 0) {
            return m3uText.toString().split("\n")[0].trim();
        }
        return "";
    }

    private void buildDataSourceFactory(boolean useBandwidthMeter) {
        // The ICY factory reports in-stream titles to this service. The media factory wraps it,
        // and the playlist factory wraps a playlist reader that also uses it.
        // DefaultDataSourceFactory serves file, asset and content URIs itself and sends network
        // URIs to the wrapped factory.
        IcyHttpDataSourceFactory okIcyHttpDataSourceFactory =
                new IcyHttpDataSourceFactory(_okHttpClient, _userAgent, useBandwidthMeter ? BANDWIDTH_METER : null, _handler, this);
        _mediaDataSourceFactory = new DefaultDataSourceFactory(this,
                useBandwidthMeter ? BANDWIDTH_METER : null, okIcyHttpDataSourceFactory);
        _playlistDataSourceFactory = new DefaultDataSourceFactory(this,
                useBandwidthMeter ? BANDWIDTH_METER : null, new PlaylistHttpDataSourceFactory(_okHttpClient, _userAgent, okIcyHttpDataSourceFactory));
    }

    private MediaSource buildMediaSource(Uri uri) {
        // The last path segment drives both choices. A segment that looks like a playlist uses the
        // playlist factory, and a segment that Util.inferContentType sees as HLS, such as one
        // ending in .m3u8, builds an HLS source. Anything else, including a URL without a path, is
        // loaded as progressive.
        String path = uri.getLastPathSegment();
        DataSource.Factory dataSourceFactory = PlaylistHttpDataSource.inferIsPlaylist(path) ? _playlistDataSourceFactory : _mediaDataSourceFactory;
        return path != null && Util.inferContentType(path) == C.TYPE_HLS ? new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri)
                : new ProgressiveMediaSource.Factory(dataSourceFactory, new DefaultExtractorsFactory()).createMediaSource(uri);
    }

    private void initializeMediaPlayer(StreamType streamType) {
        if (_tritonPlayer != null) {
            _tritonPlayer.release();
            _tritonPlayer = null;
        }
        if (_mediaPlayer != null) {
            _mediaPlayer.release();
            _mediaPlayer = null;
        }
        if (_exoPlayer != null) {
            _exoPlayer.release();
            _exoPlayer = null;
        }
        // TRITON creates no player here; playTriton builds its own.
        if (streamType == StreamType.LIVE_STREAM) {
            DefaultTrackSelector trackSelector = new DefaultTrackSelector(this, new AdaptiveTrackSelection.Factory());
            // Uses adaptive track selection, the default load control and the shared bandwidth
            // meter; the service listens for state changes and errors.
            _exoPlayer = new SimpleExoPlayer.Builder(this, new DefaultRenderersFactory(this)).setTrackSelector(trackSelector).setLoadControl(new DefaultLoadControl()).setBandwidthMeter(BANDWIDTH_METER).build();
            _exoPlayer.addListener(this);
        } else if (streamType != StreamType.TRITON) {
            _mediaPlayer = new MediaPlayer();
            _mediaPlayer.setOnBufferingUpdateListener(this);
            _mediaPlayer.setOnCompletionListener(this);
            _mediaPlayer.setOnErrorListener(this);
            _mediaPlayer.setOnInfoListener(this);
            _mediaPlayer.setOnPreparedListener(this);
            _mediaPlayer.setOnSeekCompleteListener(this);
            // MediaPlayer holds its own partial wake lock while playing, in addition to the locks
            // in WakeLockManager.
            _mediaPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        }
        _isPaused = false;
        _isCancelled = false;
        _isPreparing = false;
        _lastSong = null;
    }

    private void startCustomMetadataHandler(String streamUrl) {
        // The feed URL is a string resource formatted with the stream URL's last path segment, so
        // a stream ending in /abc polls the feed for abc. The first poll is posted at once. A URL
        // without a path segment starts nothing.
        _handler.removeCallbacks(_customMetadataHandler);
        String callLetters = Uri.parse(streamUrl).getLastPathSegment();
        if (callLetters != null) {
            _customMetadataUrl = getString(R.string.mediaplayer_custom_meta_feed_format, callLetters);
            _handler.post(_customMetadataHandler);
        }
    }

    private static Pattern buildRequireMetaPattern(String[] requireMeta) {
        // Joins the tags into alternatives wrapped in tildes: music and talk give ~music~|~talk~.
        // Tags are not quoted, so regex characters in them keep their regex meaning. A null or
        // empty list gives null, which accepts every title.
        if (requireMeta == null || requireMeta.length == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder("~").append(requireMeta[0]).append("~");
        String delim = "|~";
        for (int i = 1; i < requireMeta.length; ++i) {
            sb.append(delim);
            sb.append(requireMeta[i]).append("~");
        }
        return Pattern.compile(sb.toString());
    }

    private static boolean equalBundles(Bundle one, Bundle two) {
        // Two bundles are equal when they have the same size and equal values key by key, with
        // nested bundles compared recursively. A key missing from the second bundle gives null
        // there and fails the equals test.
        if (one.size() != two.size())
            return false;

        Set<String> setOne = one.keySet();
        Iterator<String> iterator = setOne.iterator();
        while(iterator.hasNext()) {
            String key = iterator.next();
            Object valueOne = one.get(key);
            Object valueTwo = two.get(key);
            if(valueOne instanceof Bundle && valueTwo instanceof Bundle) {
                if(!equalBundles((Bundle)valueOne, (Bundle)valueTwo)) return false;
            }
            else if(valueOne == null) {
                // A null value never counts as equal
                return false;
            }
            else if(!valueOne.equals(valueTwo)) return false;
        }
        return true;
    }

    /**
     * A fluent builder for play intents, with live-stream defaults: metadata capture and art
     * lookup on, a space-dash-space delimiter with the artist first, and id 0.
     */
    public static class PlayStreamCommandBuilder {
        private final Context _context;
        private final Uri _streamUri;
        private final String _streamName;
        private int _streamId = 0;
        private String _imageLink;
        private boolean _captureMetadata = true;
        private boolean _loadAlbumArt = true;
        private String _metadataDelimiter = " - ";
        private boolean _isArtistFirst = true;
        private String[] _metaRequireList;
        private String _nielsenAppInfo;
        private String _nielsenMetadata;
        private StreamType _streamType = StreamType.LIVE_STREAM;
        private boolean _initializeOnly = false;
        private String _tuneGenieLink;
        private String _adtsStream;

        public PlayStreamCommandBuilder(@NonNull Context context, @NonNull Uri streamUri, @SuppressWarnings("SameParameterValue") @NonNull String streamName) {
            _context = context;
            _streamUri = streamUri;
            _streamName = streamName;
        }

        public PlayStreamCommandBuilder setStreamId(int streamId) {
            _streamId = streamId;
            return this;
        }

        public PlayStreamCommandBuilder setImageLink(String imageLink) {
            _imageLink = imageLink;
            return this;
        }

        public PlayStreamCommandBuilder setCaptureMetadata(boolean captureMetadata) {
            _captureMetadata = captureMetadata;
            return this;
        }

        public PlayStreamCommandBuilder setLoadAlbumArt(boolean loadAlbumArt) {
            _loadAlbumArt = loadAlbumArt;
            return this;
        }

        /**
         * The delimiter and order travel together to Song.createFromMetadata, which splits ICY
         * titles with them.
         */
        public PlayStreamCommandBuilder setMetadataDelimiter(String metadataDelimiter, boolean isArtistFirst) {
            _metadataDelimiter = metadataDelimiter;
            _isArtistFirst = isArtistFirst;
            return this;
        }

        public PlayStreamCommandBuilder setTuneGenieLink(String tuneGenieLink) {
            _tuneGenieLink = tuneGenieLink;
            return this;
        }

        /**
         * An ADTS URL replaces the stream URI for playback, and the stream URI is kept as the
         * remote URL.
         */
        public PlayStreamCommandBuilder setAdtsStream(String adtsStream) {
            _adtsStream = adtsStream;
            return this;
        }

        public Intent build() {
            // Every extra is put even when it is null, so the service treats an unset Nielsen info
            // or Tune Genie link as cleared rather than carried over from the previous play.
            return new Intent(_initializeOnly ? ACTION_INITIALIZE : ACTION_PLAY, _streamUri, _context, MediaService.class)
                    .putExtra(KEY_STREAM_ID, _streamId)
                    .putExtra(KEY_STREAM_NAME, _streamName)
                    .putExtra(KEY_STREAM_IMAGE_LINK, _imageLink)
                    .putExtra(KEY_STREAM_TYPE, _streamType.name())
                    .putExtra(KEY_CAPTURE_METADATA, _captureMetadata)
                    .putExtra(KEY_LOAD_ALBUM_ART, _loadAlbumArt)
                    .putExtra(KEY_METADATA_DELIMITER, _metadataDelimiter)
                    .putExtra(KEY_METADATA_ARTIST_FIRST, _isArtistFirst)
                    .putExtra(KEY_META_REQUIRE_LIST, _metaRequireList)
                    .putExtra(KEY_NIELSEN_APP_INFO, _nielsenAppInfo)
                    .putExtra(KEY_NIELSEN_METADATA, _nielsenMetadata)
                    .putExtra(KEY_TUNE_GENIE_LINK, _tuneGenieLink)
                    .putExtra(KEY_ADTS_STREAM, _adtsStream);
        }

        public void execute() {
            // ContextCompat starts it as a foreground service on Oreo and later. No
            // KEY_FORCE_FOREGROUND is added; for ACTION_PLAY, the notification comes from
            // updatePlaybackState when play reports its state.
            Intent intent = build();
            ContextCompat.startForegroundService(_context, intent);
        }
    }

    /**
     * Lets in-process clients call the public methods directly.
     */
    public class LocalBinder extends Binder {
        public MediaService getService() {
            return MediaService.this;
        }
    }

    // ********************** Unused Methods Required by Interfaces **********************

    @Override
    public void onPositionDiscontinuity(int reason) {
        // Nothing to do here
    }
}
