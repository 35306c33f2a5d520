/*
 * Serves a browsable menu of live streams and podcast episodes to media-browser clients and turns
 * their play and search requests into commands for a separate playback service. On creation it
 * binds the playback and download services, registers broadcast receivers, and loads an app
 * configuration from the HTTP cache or the network. The configuration's streams and podcast feeds
 * become the root menu, and a root request that arrives before the configuration is held and
 * answered once it does. Each podcast feed gets an inner handler that loads its episodes, builds
 * browse items and play-queue items, and swaps remote links for local file URIs as downloads
 * finish or are deleted. A stream can pass through a preroll first: the stream is remembered, the
 * preroll manager calls back, and the stream starts once the preroll ends or is skipped.
 */
package com.quavaren.wallaby.auto;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;

import androidx.annotation.NonNull;
import androidx.collection.SimpleArrayMap;
import androidx.collection.SparseArrayCompat;
import androidx.core.net.ConnectivityManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media.MediaBrowserServiceCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.quavaren.media.MediaService;
import com.quavaren.media.MediaSessionDelegate;
import com.quavaren.media.queue.PlayQueue;
import com.quavaren.media.queue.QueueItem;
import com.quavaren.media.queue.SimpleQueueItem;
import com.quavaren.volley.AuthRequest;
import com.quavaren.volley.VolleyErrorWithCachedResponse;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.AdvertisingIdInterface;
import com.quavaren.wallaby.DownloadManager;
import com.quavaren.wallaby.DownloadService;
import com.quavaren.wallaby.EventTrackerInterface;
import com.quavaren.wallaby.PrerollManager;
import com.quavaren.wallaby.R;
import com.quavaren.wallaby.data.AppConfig;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.data.Preroll;
import com.quavaren.wallaby.data.Stream;
import com.quavaren.wallaby.feature.AudioPlayer;
import com.quavaren.wallaby.feature.AudioRssFeed;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.XmlTagSettings;
import com.quavaren.wallaby.util.AnalyticsUtil;
import com.quavaren.wallaby.util.Installation;
import com.quavaren.wallaby.util.InstreamaticUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * The service itself is the listener for the config request, the download service, the preroll
 * manager and the instreamatic helper, so every one of those callbacks reads and writes the same
 * fields below.
 */
public class WallabyMediaBrowserService extends MediaBrowserServiceCompat implements
        Response.Listener<AppConfig>, Response.ErrorListener, DownloadService.DownloadServiceListener,
        PrerollManager.PrerollListener, InstreamaticUtil.InstreamaticListener {

    private static final String TAG = WallabyMediaBrowserService.class.getSimpleName();
    /**
     * Fixed locale for lower-casing names and queries in title search, so matching gives the same
     * result whatever the device language is.
     */
    private static final Locale LOCALE = Locale.US;

    /**
     * One shared root for every client; its id "wallaby.root" is the string onLoadChildren
     * compares against to serve the top-level menu.
     */
    private final MediaBrowserServiceCompat.BrowserRoot _browserRoot = new BrowserRoot("wallaby.root", null);

    /**
     * Set on each config response; getCustomPodcastMenu reads its auto settings to resolve custom
     * menu folders.
     */
    private AppConfig _appConfig;
    /**
     * Streams not excluded from the car menu, filled by buildRootChildren only when the settings
     * show streams; it stays null until then.
     */
    private List<Stream> _streams;
    /**
     * Handlers in feed order, rebuilt by createPodcastHandlers; search and the default-item logic
     * walk this list in order.
     */
    private List<PodcastRequestHandler> _podcastHandlers;
    /**
     * Same handlers keyed by feature id, used to resolve the numeric podcast id inside podcast and
     * episode media ids.
     */
    private SparseArrayCompat<PodcastRequestHandler> _podcastHandlerMap;
    /**
     * Null means no config has been handled yet; an empty list means the config failed to load or
     * had no auto settings.
     */
    private List<MediaBrowserCompat.MediaItem> _rootChildren;
    /**
     * A detached root result waiting for the config; it is answered and cleared by
     * sendRootResultIfWaiting.
     */
    private Result<List<MediaBrowserCompat.MediaItem>> _rootResult;

    private ConnectivityManager _connectivityManager;
    private SharedPreferences _sharedPreferences;
    private DownloadManager _downloadManager;
    private DownloadService _downloadService;
    /**
     * File names currently downloading; replaced by the download service's snapshot on connect and
     * then kept up by the listener callbacks, so queue items never point at a partly written file.
     */
    private HashSet<String> _activeDownloads = new HashSet<>(0);
    /**
     * Podcast id whose first episode should start once its feed loads; 0 means nothing is pending,
     * and every new play request resets it.
     */
    private int _playPodcastOnLoad = 0;

    private MediaService _mediaService;
    /**
     * Receives session commands from the playback service once it is bound; onServiceConnected
     * installs it.
     */
    private final MediaSessionDelegate _mediaSessionDelegate = new WallabyMediaSessionDelegate();
    private AnalyticsUtil _analyticsUtil;
    private RequestQueue _requestQueue;

    /**
     * Non-null while a preroll is pending or playing for this stream; playing a stream without
     * preroll clears it.
     */
    private Stream _streamAfterPreroll;
    /**
     * URL of the preroll clip now playing, matched against the STOPPED broadcast to know the clip,
     * not some other item, has ended.
     */
    private String _prerollAudioLink;
    /**
     * Sent to the preroll manager after the clip ends, then cleared with the clip link.
     */
    private String _confirmationLink;
    /**
     * Created on the first instreamatic preroll and reused after that; it is null until then.
     */
    private InstreamaticUtil instreamaticUtil;

    /**
     * Setup order matters: the managers, preferences and analytics must exist before
     * loadAppConfig, because a cached config is delivered synchronously through onResponse, which
     * uses all of them.
     */
    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");

        super.onCreate();

        _downloadManager = DownloadManager.getInstance(this);
        _connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        _sharedPreferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
        _analyticsUtil = new AnalyticsUtil(this);

        // The playback service is started and then bound, and the download service is bound; both
        // connections fill their fields later, asynchronously.
        Intent mediaIntent = new Intent(this, MediaService.class);
        MediaService.safeStart(this);
        bindService(mediaIntent, _mediaServiceConnection, BIND_AUTO_CREATE);

        bindService(new Intent(this, DownloadService.class), _downloadServiceConnection, BIND_AUTO_CREATE);

        // Local broadcasts carry download deletions and player stops; the car media status
        // broadcast is system-wide, so it goes through the regular registerReceiver.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.registerReceiver(_downloadDeletedReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_DELETED));
        localBroadcastManager.registerReceiver(_playerReceiver, new IntentFilter("com.quavaren.media.STOPPED"));
        registerReceiver(_autoStatusReceiver, new IntentFilter("com.google.android.gms.car.media.STATUS"));

        // The application object must implement VolleyProvider, or this cast throws and the
        // service fails to start.
        _requestQueue = ((VolleyProvider) getApplication()).getRequestQueue();

        // Runs last because it may call onResponse right away from the cache, which needs the
        // request queue set just above.
        loadAppConfig();
    }

    /**
     * Undoes onCreate: receivers are unregistered, tagged requests cancelled, the session delegate
     * detached, both services unbound, and any instreamatic helper released.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");

        super.onDestroy();

        // Analytics are only initialised once a config has arrived, so no event is logged if the
        // service dies before that.
        if (_analyticsUtil.isAppConfigSet()) {
            _analyticsUtil.logEvent(EventTrackerInterface.EventType.ANDROID_AUTO_DESTROYED, isStreaming());
        }

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.unregisterReceiver(_downloadDeletedReceiver);
        localBroadcastManager.unregisterReceiver(_playerReceiver);
        unregisterReceiver(_autoStatusReceiver);

        // Both the config request and every feed request are tagged with this service, so this one
        // call cancels all of them.
        _requestQueue.cancelAll(this);

        // The delegate is detached before unbinding so the playback service stops calling into
        // this destroyed instance.
        if (_mediaService != null) {
            _mediaService.setMediaSessionDelegate(null);
            _mediaService = null;
        }
        // Both services are bound in onCreate, even if a connection never came or was lost.
        unbindService(_mediaServiceConnection);

        if (_downloadService != null) {
            _downloadService.removeDownloadServiceListener(this);
            _downloadService = null;
        }
        // Listener removal above comes before the unbind so no download callback reaches this
        // service after it is gone.
        unbindService(_downloadServiceConnection);

        // Only exists if some stream's preroll was instreamatic.
        if (instreamaticUtil != null) {
            instreamaticUtil.onDestroy();
        }
    }

    ////////////////////////////////// MediaBrowserService ////////////////////////////////

    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, Bundle rootHints) {
        // Every client gets the same root whatever its package, uid or hints.
        Log.d(TAG, "onGetRoot: " + clientPackageName + " (" + clientUid + ")");
        return _browserRoot;
    }

    /**
     * Dispatches on the parent id. The fixed "wallaby.podcast.MENU" id is tested before the
     * general "wallaby.podcast." prefix; in the other order the menu id would be parsed as a
     * podcast number and fail.
     */
    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        Log.d(TAG, "onLoadChildren: " + parentId);

        if (parentId.equals("wallaby.root")) {
            // Once the config has been handled, the root answer is synchronous.
            if (_rootChildren != null) {
                result.sendResult(_rootChildren);
            } else {
                // No data is loaded yet, detach and wait for it
                result.detach();
                // One pending root result is held at a time; onResponse or onErrorResponse sends
                // it.
                _rootResult = result;
            }
        } else if (parentId.equals("wallaby.stream.MENU")) {
            // The stream folder appears at the root only when there are at least two streams and
            // some podcast items, so _streams has been filled by the time a client opens it.
            List<MediaBrowserCompat.MediaItem> streams = new ArrayList<>(_streams.size());
            for (Stream stream : _streams) {
                streams.add(mediaItemForStream(stream));
            }
            result.sendResult(streams);
        } else if (parentId.equals("wallaby.podcast.MENU")) {
            // The podcast folder appears only in non-custom mode with more than one podcast and
            // some streams, so the handler list has been built.
            List<MediaBrowserCompat.MediaItem> podcasts = new ArrayList<>(_podcastHandlers.size());
            for (PodcastRequestHandler handler : _podcastHandlers) {
                podcasts.add(mediaItemForPodcast(handler.getPodcast()));
            }
            result.sendResult(podcasts);
        } else if (parentId.startsWith("CUSTOM_MENU.")) {
            // Custom folders are answered synchronously from the config and the handler map.
            result.sendResult(getCustomPodcastMenu(parentId));
        } else if (parentId.startsWith("wallaby.podcast.")) {
            // A single podcast's episodes, answered now if its feed is loaded or later once the
            // handler's request finishes.
            loadPodcastEpisodes(parentId, result);
        }
    }

    ///////////////////////////////// Volley Response Listener, Error Listener ///////////////////////////////////

    @Override
    public void onErrorResponse(VolleyError error) {
        // A failed request may still carry an older cached config; in that case it is unwrapped
        // and used as if it were fresh, and the underlying cause is kept for logging.
        AppConfig data = null;

        if (error instanceof VolleyErrorWithCachedResponse) {
            VolleyErrorWithCachedResponse errorWithCachedResponse = (VolleyErrorWithCachedResponse) error;
            data = (AppConfig) errorWithCachedResponse.response;
            error = (VolleyError) errorWithCachedResponse.getCause();
        }

        // -1 stands for "no HTTP status", for example when no response came back at all.
        int statusCode = -1;
        if (error.networkResponse != null) {
            statusCode = error.networkResponse.statusCode;
        }

        if (data != null) {
            Log.w(TAG, "onErrorResponse with cached data " + error.getClass().getSimpleName() + " (" + statusCode + "): " + error.getMessage(), error);
            onResponse(data);
        } else {
            Log.e(TAG, "onErrorResponse with no cached data " + error.getClass().getSimpleName() + " (" + statusCode + "): " + error.getMessage(), error);
            // With no data at all the root becomes an empty list, so a client waiting on the root
            // gets an empty menu instead of waiting forever.
            _rootChildren = Collections.emptyList();
            sendRootResultIfWaiting();
        }
    }

    @Override
    public void onResponse(AppConfig response) {
        // Analytics get the config and log the created event only on the first config seen; later
        // configs just rebuild the menu.
        if (!_analyticsUtil.isAppConfigSet()) {
            _analyticsUtil.setAppConfig(response);
            _analyticsUtil.initialize(_sharedPreferences, false);
            _analyticsUtil.logEvent(EventTrackerInterface.EventType.ANDROID_AUTO_CREATED, isStreaming());
        }
        _appConfig = response;
        // The menu is built before the waiting root result is released, so that result always gets
        // the new children.
        buildRootChildren(response);
        sendRootResultIfWaiting();
    }

    ///////////////////////////////// DownloadServiceListener //////////////////////////////////

    @Override
    public void onFileDownloadStarted(String fileName) {
        // Tracked so a feed rebuilt while the file is still downloading keeps the remote link for
        // that episode.
        _activeDownloads.add(fileName);
    }

    /**
     * Progress is not needed here; only start, completion and cancellation change which file a
     * queue item may use.
     */
    @Override
    public void onFileProgressUpdate(String fileName, int progress) {
        // Ignore
    }

    /**
     * The file is removed from the active set first, then every handler is told so the one owning
     * the file can point its queue item at the local copy.
     */
    @Override
    public void onFileDownloadComplete(String fileName) {
        _activeDownloads.remove(fileName);
        if (_podcastHandlers != null) {
            for (PodcastRequestHandler handler : _podcastHandlers) {
                handler.onFileDownloadComplete(fileName);
            }
        }
    }

    /**
     * A cancelled file leaves the active set; nothing in the queues changes, since they kept
     * remote links while it was active.
     */
    @Override
    public void onFileDownloadCanceled(String fileName) {
        _activeDownloads.remove(fileName);
    }

    ///////////////////////////////// PrerollListener //////////////////////////////////

    @Override
    public void playNoPreroll() {
        // Starts the remembered stream with preroll turned off; does nothing when no stream is
        // waiting. Every preroll kind this service does not play ends here.
        if (_streamAfterPreroll != null) {
            playStream(_streamAfterPreroll, false);
        }
    }

    @Override
    public void playAudioPreroll(String audioLink, String caption, String confirmationLink, boolean isAacStream) {
        if (TextUtils.isEmpty(audioLink)) {
            playNoPreroll();
        } else if (_streamAfterPreroll != null) {
            _prerollAudioLink = audioLink;
            _confirmationLink = confirmationLink;
            MediaService.playPodcast(this, Uri.parse(audioLink), _streamAfterPreroll.getName(),
                    _streamAfterPreroll.getImageLink());
        }
    }

    @Override
    public void playVideoPreroll(String videoLink, String confirmationUrl) {
        // Video prerolls are not played here; the stream starts straight away.
        playNoPreroll();
    }

    @Override
    public void playXappPreroll(String apiKey) {
        // This preroll kind is skipped; the stream starts straight away.
        playNoPreroll();
    }

    @Override
    public void playVideoWithLinkPreroll(String videoLink, String webUrl, String confirmationUrl, boolean linkEnabled) {
        // Video prerolls with links are skipped as well.
        playNoPreroll();
    }

    @Override
    public void playDfpVideoPreroll(String tag) {
        // This video preroll kind is skipped as well.
        playNoPreroll();
    }

    @Override
    public void playTritonInterstitial() {
        // Interstitials are skipped; the stream starts straight away.
        playNoPreroll();
    }

    /**
     * The helper exists only if playStream saw an instreamatic preroll and created it; without one
     * the stream starts without an ad.
     */
    @Override
    public void playInstreamatic() {
        if (instreamaticUtil != null) {
            instreamaticUtil.playAd();
        } else {
            playNoPreroll();
        }
    }

    @Override
    public void onInstreamaticComplete(boolean success) {
        Log.d(TAG, "onInstreamaticComplete success = " + success);
        playNoPreroll();
    }

    /**
     * True only while bound, playing and on a live stream; each analytics event records this state
     * at the moment it is logged.
     */
    private boolean isStreaming() {
        return _mediaService != null &&
                _mediaService.isPlaying() &&
                _mediaService.getStreamType() == MediaService.StreamType.LIVE_STREAM;
    }

    ////////////////////////////////// Private /////////////////////////////////////////////

    private void playStream(String mediaId) {
        // The full media id, stream id plus URL, must match exactly; the first match plays with
        // preroll, and no match does nothing.
        for (Stream stream : _streams) {
            if (mediaId.equals(getStreamMediaId(stream))) {
                playStream(stream, true);
                return;
            }
        }
    }

    /**
     * Two paths. With preroll allowed and an audio-only preroll, the stream is remembered and the
     * preroll manager takes over, calling one of the play methods above. Otherwise the stream
     * starts now and any pending preroll stream is cleared.
     */
    private void playStream(Stream stream, boolean shouldPlayPreroll) {
        Preroll preroll = stream.getPreroll();
        if (shouldPlayPreroll && preroll != null && preroll.isAudioOnly()) {
            if (preroll.isInstreamatic()) {
                if (instreamaticUtil == null) {
                    instreamaticUtil = new InstreamaticUtil(this, false, this);
                }
                // The helper is given this preroll's settings each time, so one instance serves
                // successive streams.
                instreamaticUtil.setSettings(preroll.getInstreamaticSettings());
            }
            _streamAfterPreroll = stream;
            PrerollManager.doPreroll(preroll, _requestQueue, this);
        } else {
            _streamAfterPreroll = null;

            // A metered network counts as paid data and is logged as "Mobile Data"; anything
            // unmetered is logged as "WiFi".
            boolean isPaidData = ConnectivityManagerCompat.isActiveNetworkMetered(_connectivityManager);

            if (_analyticsUtil.isAppConfigSet()) {
                boolean isStreaming = isStreaming();
                _analyticsUtil.logEvent(EventTrackerInterface.EventType.ANDROID_AUTO_PLAY_STREAM, isStreaming);
                _analyticsUtil.logEvent(EventTrackerInterface.EventType.STREAM_START,
                                        isStreaming,
                                        stream.getName(),
                                        isPaidData ? "Mobile Data" : "WiFi");
            }


            // Triton streams are started from their broadcaster values; the URL and quality choice
            // below do not apply to them.
            if (stream.isTritonStream()) {
                Stream.TritonValues t = stream.getTritonValues();
                MediaService.playTritonStream(this, t.broadcasterId, t.appId, t.stationId, t.callSign, stream.getId(),
                        stream.getName(), stream.getImageLink(), null);
            } else {
                String streamUrl;
                String adtsUrl;

                // Fast means unmetered and of a fast network type. Example: with quality HIGH the
                // full-rate URLs are used on any network; with a setting that is neither HIGH nor
                // LOW they are used only on fast unmetered networks; in every other case the
                // low-bandwidth URLs are used.
                boolean isWifiFast = !isPaidData && isNetworkFast();
                AudioPlayer.StreamQuality streamQuality = AudioPlayer.getStreamQuality(_sharedPreferences);

                if (streamQuality == AudioPlayer.StreamQuality.HIGH ||
                        (isWifiFast && streamQuality != AudioPlayer.StreamQuality.LOW)) {
                    streamUrl = stream.getUrl();
                    adtsUrl = stream.getAacUrl();
                } else {
                    // Each low-bandwidth URL falls back to its full-rate one when empty, so a
                    // stream with only one URL still plays.
                    streamUrl = TextUtils.isEmpty(stream.getUrlLowBandwidth()) ?
                            stream.getUrl() :
                            stream.getUrlLowBandwidth();

                    adtsUrl = TextUtils.isEmpty(stream.getAacUrlLowBandwidth()) ?
                            stream.getAacUrl() :
                            stream.getAacUrlLowBandwidth();
                }

                // createStreamUri returns null for an empty URL and may add an advertising query
                // parameter for some hosts.
                MediaService.PlayStreamCommandBuilder builder = new MediaService.PlayStreamCommandBuilder(this,
                        createStreamUri(streamUrl), stream.getName());
                builder.setStreamId(stream.getId());
                builder.setImageLink(stream.getImageLink());
                builder.setMetadataDelimiter(stream.getMetadataDelimiter(), stream.isArtistFirst());
                builder.setTuneGenieLink(stream.getTuneGenieLink());
                // The AAC/ADTS alternative is passed on only when the stream has one.
                if (!TextUtils.isEmpty(adtsUrl)) {
                    builder.setAdtsStream(createStreamUri(adtsUrl).toString());
                }
                // This special delimiter value switches off metadata capture for the stream.
                if ("*NOMETADATA*".equals(stream.getMetadataDelimiter())) {
                    builder.setCaptureMetadata(false);
                }
                builder.execute();
            }
        }
    }

    /**
     * Any earlier pending play is cancelled first, so only the latest request can start when a
     * feed finishes loading.
     */
    private void playPodcastEpisode(String mediaId) {
        _playPodcastOnLoad = 0;

        // Expects "wallaby.episode.<podcastId>.<index>"; for example "wallaby.episode.42.3" splits
        // into "42" and "3", giving podcast 42 and episode 3. Any other shape logs and returns.
        String subString = mediaId.substring("wallaby.episode.".length());
        String[] parts = subString.split("\\.");
        if (parts.length != 2) {
            Log.w(TAG, "Invalid number of parts getting podcast ID and episode index from " + mediaId);
            return;
        }

        int podcastId;
        int episodeIndex;
        try {
            podcastId = Integer.parseInt(parts[0]);
            episodeIndex = Integer.parseInt(parts[1]);
        } catch (NumberFormatException e) {
            Log.w(TAG, "NumberFormatException getting podcast ID and episode index from " + mediaId);
            return;
        }

        // The podcast id must belong to a current handler; ids from an older config log and are
        // ignored.
        PodcastRequestHandler handler = _podcastHandlerMap.get(podcastId);
        if (handler == null) {
            Log.w(TAG, "No matching podcast for " + mediaId);
        } else {
            playPodcastEpisode(handler, episodeIndex);
        }
    }

    /**
     * Plays an episode through the shared play queue when the feed is loaded; otherwise it records
     * the podcast so onResponse starts it, and that deferred start always begins at episode 0, not
     * at the index asked for.
     */
    private void playPodcastEpisode(PodcastRequestHandler handler, int episodeIndex) {
        List<QueueItem> items = handler.getQueueItems();
        if (items == null) {
            // Wait for data to load before playing
            _playPodcastOnLoad = handler.getPodcast().getId();
        } else {
            // An index outside the loaded list, for example 5 in a three-episode feed, is logged
            // and ignored.
            if (episodeIndex >= 0 && episodeIndex < items.size()) {
                if (_analyticsUtil.isAppConfigSet()) {
                    _analyticsUtil.logEvent(EventTrackerInterface.EventType.ANDROID_AUTO_PLAY_AUDIO,
                            isStreaming());
                }
                // The whole feed becomes the queue, starting at the chosen episode, and autoplay
                // lets playback run on through the following episodes.
                PlayQueue.getInstance().setItems(episodeIndex, items);
                MediaService.queueAutoplayOn(this);
                MediaService.playQueue(this);
            } else {
                Log.w(TAG, "Invalid episode index " + episodeIndex + " out of " + items.size());
            }
        }
    }

    /**
     * Prefers continuing what the playback service already has: nothing when playing, resume when
     * paused, restart when possible. Only when the service is unbound or has nothing to continue
     * does it start the first stream with preroll, or the first podcast's first episode if that
     * feed is loaded and not empty.
     */
    private void playDefaultItem() {
        // First check if we can just resume
        if (_mediaService != null) {
            if (_mediaService.isPlaying()) {
                return;
            }
            if (_mediaService.isPaused()) {
                MediaService.resume(this);
                return;
            }
            if (_mediaService.canRestart()) {
                MediaService.restart(this);
                return;
            }
        }

        // Otherwise play the first stream or podcast
        if (_streams != null && _streams.size() > 0) {
            // Streams come before podcasts, in the same order getDefaultItemName uses for its
            // name.
            playStream(_streams.get(0), true);
        } else if (_podcastHandlers != null && _podcastHandlers.size() > 0) {
            List<QueueItem> items = _podcastHandlers.get(0).getQueueItems();
            if (items != null && items.size() > 0) {
                if (_analyticsUtil.isAppConfigSet()) {
                    _analyticsUtil.logEvent(EventTrackerInterface.EventType.ANDROID_AUTO_PLAY_AUDIO,
                            isStreaming());
                }
                PlayQueue.getInstance().setItems(0, items);
                MediaService.queueAutoplayOn(this);
                MediaService.playQueue(this);
            }
        }
    }

    /**
     * Names what playDefaultItem would start; the app name is the fallback when there are no
     * streams or podcasts.
     */
    private String getDefaultItemName() {
        if (_streams != null && _streams.size() > 0) {
            return _streams.get(0).getName();
        }
        if (_podcastHandlers != null && _podcastHandlers.size() > 0) {
            return _podcastHandlers.get(0).getPodcast().getName();
        }
        return getString(R.string.app_name);
    }

    // Tries to find a matching item by name, checking streams, then podcasts, then episodes.
    // Returns the first item whose name contains the given text; failing that, the first
    // item whose name is contained within the given text.
    private String searchForTitle(String title) {
        // An empty or null title never matches.
        if (TextUtils.isEmpty(title)) {
            return null;
        }
        String firstMatch = null;
        // Both sides are lower-cased with the fixed locale before either containment test.
        title = title.toLowerCase(LOCALE);

        // Search streams
        if (_streams != null) {
            for (Stream stream : _streams) {
                String lowerCaseName = stream.getName().toLowerCase(LOCALE);
                // A name that contains the query wins at once. Example: query "jazz" against a
                // stream named "Smooth Jazz FM" returns that stream's id without looking further.
                if (lowerCaseName.contains(title)) {
                    return mediaItemForStream(stream).getMediaId();
                }
                // Only the first reverse match is kept. Example: query "play classic rock" against
                // a stream named "Classic Rock" sets firstMatch, but the search continues in case
                // some name contains the whole query.
                if (firstMatch == null && title.contains(lowerCaseName)) {
                    firstMatch = mediaItemForStream(stream).getMediaId();
                }
            }
        }

        // Search podcasts
        if (_podcastHandlers != null) {
            for (PodcastRequestHandler handler : _podcastHandlers) {
                AudioRssFeed podcast = handler.getPodcast();
                String lowerCaseName = podcast.getName().toLowerCase(LOCALE);
                if (lowerCaseName.contains(title)) {
                    // A podcast match returns the id of its first episode, so the caller plays it
                    // instead of opening a folder.
                    return getEpisodeMediaId(podcast, 0);
                }
                if (firstMatch == null && title.contains(lowerCaseName)) {
                    firstMatch = getEpisodeMediaId(podcast, 0);
                }
            }

            // Search episodes
            for (PodcastRequestHandler handler : _podcastHandlers) {
                // Only feeds whose episodes are loaded can match by episode title.
                List<QueueItem> queueItems = handler.getQueueItems();
                if (queueItems == null) {
                    // Episodes not loaded
                    continue;
                }
                int size = queueItems.size();
                for (int i = 0; i < size; i++) {
                    String lowerCaseName = queueItems.get(i).getName().toLowerCase(LOCALE);
                    if (lowerCaseName.contains(title)) {
                        return getEpisodeMediaId(handler.getPodcast(), i);
                    }
                    if (firstMatch == null && title.contains(lowerCaseName)) {
                        firstMatch = getEpisodeMediaId(handler.getPodcast(), i);
                    }
                }
            }
        }
        return firstMatch;
    }

    private void loadPodcastEpisodes(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Get podcast from mapping by ID
        int podcastId;
        try {
            // Everything after the "wallaby.podcast." prefix must be a number; a bad id gets an
            // empty list so the client is not left waiting.
            podcastId = Integer.parseInt(parentId.substring("wallaby.podcast.".length()));
        } catch (NumberFormatException e) {
            Log.w(TAG, "NumberFormatException getting podcast ID from " + parentId);
            result.sendResult(Collections.emptyList());
            return;
        }

        PodcastRequestHandler handler = _podcastHandlerMap.get(podcastId);
        if (handler == null) {
            Log.w(TAG, "No matching podcast for " + parentId);
            result.sendResult(Collections.emptyList());
        } else {
            handler.loadEpisodes(result);
        }
    }

    /**
     * Builds the contents of a custom folder from the config. The number after "CUSTOM_MENU." is
     * the folder's index in the top-level menu list, as written by getRootForPodcasts. Only
     * podcast children that have a handler are listed; nested folders and unknown feeds are
     * dropped.
     */
    private List<MediaBrowserCompat.MediaItem> getCustomPodcastMenu(String mediaId) {
        // Get settings from app config
        int podcastMenuIndex;
        try {
            podcastMenuIndex = Integer.parseInt(mediaId.substring("CUSTOM_MENU.".length()));
        } catch (NumberFormatException e) {
            Log.w(TAG, "NumberFormatException getting podcast menu index from " + mediaId);
            return Collections.emptyList();
        }

        // An index past the end of the list, or no list at all, gives an empty folder.
        List<AutoSettings.PodcastMenuItem> podcastMenuItems = _appConfig.getAutoSettings().getPodcastMenuItems();
        if (podcastMenuItems == null || podcastMenuIndex >= podcastMenuItems.size()) {
            Log.w(TAG, "Invalid index for podcast menu item: " + podcastMenuIndex + " from " + (podcastMenuItems == null ? "null" : podcastMenuItems.size()));
            return Collections.emptyList();
        }

        // Get childlist
        List<AutoSettings.PodcastMenuItem> childList = podcastMenuItems.get(podcastMenuIndex).getPodcastMenuItems();
        if (childList == null) {
            return Collections.emptyList();
        }

        // Find matching podcasts
        List<MediaBrowserCompat.MediaItem> children = new ArrayList<>(childList.size());
        for (AutoSettings.PodcastMenuItem child : childList) {
            if (child.isPodcast()) {
                PodcastRequestHandler handler = _podcastHandlerMap.get(child.getFeatureId());
                if (handler != null) {
                    children.add(mediaItemForPodcast(handler.getPodcast()));
                }
            }
        }
        return children;
    }

    /**
     * Hands the held root result the current children and forgets it, so each held result is
     * answered exactly once.
     */
    private void sendRootResultIfWaiting() {
        Log.d(TAG, "sendRootResultIfWaiting: " + (_rootResult == null ? "not waiting" : "was waiting"));
        if (_rootResult != null) {
            _rootResult.sendResult(_rootChildren);
            _rootResult = null;
        }
    }

    /**
     * Builds the root menu from the auto settings and records the streams. Examples: no streams
     * gives just the podcast items; one stream, or streams with no podcast items, lists every
     * stream directly before the podcast items; two or more streams alongside podcast items put
     * the streams in one folder ahead of the podcast items.
     */
    private void buildRootChildren(AppConfig response) {
        AutoSettings autoSettings = response.getAutoSettings();
        if (autoSettings == null) {
            _rootChildren = Collections.emptyList();
            return;
        }

        // _streams is assigned only in this branch; with streams hidden it keeps its earlier
        // value.
        if (autoSettings.showStreams()) {
            _streams = getAllStreams(response);
            int numStreams = _streams.size();

            // Podcast items are built first, because whether streams exist decides if several
            // podcasts collapse into one folder.
            List<MediaBrowserCompat.MediaItem> podcastItems = getRootForPodcasts(response, numStreams > 0);

            if (numStreams == 0) {
                _rootChildren = podcastItems;
            } else if (numStreams == 1 || podcastItems.size() == 0) {
                _rootChildren = new ArrayList<>(numStreams + podcastItems.size());
                for (Stream stream : _streams) {
                    _rootChildren.add(mediaItemForStream(stream));
                }
                _rootChildren.addAll(podcastItems);
            } else {
                // Capacity is one folder item plus the podcast items.
                _rootChildren = new ArrayList<>(podcastItems.size() + 1);
                MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
                builder.setMediaId("wallaby.stream.MENU");
                builder.setTitle(autoSettings.getStreamMenuName());
                MediaDescriptionCompat description = builder.build();
                _rootChildren.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
                _rootChildren.addAll(podcastItems);
            }
        } else {
            _rootChildren = getRootForPodcasts(response, false);
        }
    }

    /**
     * Builds the podcast part of the root and, as a side effect, creates the podcast handlers.
     * Returns empty when podcasts are hidden, or in custom mode with no menu items, where no
     * handlers are built at all.
     */
    private List<MediaBrowserCompat.MediaItem> getRootForPodcasts(AppConfig response, boolean hasStreams) {
        AutoSettings autoSettings = response.getAutoSettings();
        if (!autoSettings.showPodcasts()) {
            return Collections.emptyList();
        }

        // Custom mode follows the configured menu order: podcast entries become podcast folders
        // and any other entry becomes a "CUSTOM_MENU.<index>" folder.
        if (autoSettings.isCustomPodcastMode()) {
            List<AutoSettings.PodcastMenuItem> autoMenuItems = autoSettings.getPodcastMenuItems();
            int numItems = autoMenuItems != null ? autoMenuItems.size() : 0;
            if (numItems > 0) {
                // Handlers are built for every feed the menu names, plus every feed not excluded
                // from the car menu.
                SparseBooleanArray podcastIds = getCustomPodcastIds(autoMenuItems);
                createPodcastHandlers(response, podcastIds);

                List<MediaBrowserCompat.MediaItem> rootChildren = new ArrayList<>(autoMenuItems.size());
                for (int i = 0; i < numItems; i++) {
                    AutoSettings.PodcastMenuItem autoItem = autoMenuItems.get(i);
                    if (autoItem.isPodcast()) {
                        PodcastRequestHandler handler = _podcastHandlerMap.get(autoItem.getFeatureId());
                        if (handler != null) {
                            rootChildren.add(mediaItemForPodcast(handler.getPodcast()));
                        }
                    } else {
                        MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
                        // The index is the entry's position in the top-level list, which
                        // getCustomPodcastMenu parses back.
                        builder.setMediaId("CUSTOM_MENU." + i);
                        builder.setTitle(autoItem.getName());
                        MediaDescriptionCompat description = builder.build();
                        rootChildren.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
                    }
                }
                return rootChildren;
            }
        } else {
            // Default mode covers every feed not excluded from the car menu.
            createPodcastHandlers(response, null);

            int numPodcasts = _podcastHandlers.size();
            // One podcast is shown directly; several are shown in one folder next to streams, or
            // listed flat when there are no streams.
            if (numPodcasts == 1) {
                return Collections.singletonList(mediaItemForPodcast(_podcastHandlers.get(0).getPodcast()));
            } else if (numPodcasts > 1) {
                if (hasStreams) {
                    MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
                    builder.setMediaId("wallaby.podcast.MENU");
                    builder.setTitle(autoSettings.getPodcastMenuName());
                    MediaDescriptionCompat description = builder.build();
                    return Collections.singletonList(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
                } else {
                    List<MediaBrowserCompat.MediaItem> rootChildren = new ArrayList<>(numPodcasts);
                    for (PodcastRequestHandler handler : _podcastHandlers) {
                        rootChildren.add(mediaItemForPodcast(handler.getPodcast()));
                    }
                    return rootChildren;
                }
            }
        }
        return Collections.emptyList();
    }

    /**
     * Loads the app config, cache first. A cached copy is delivered synchronously through
     * onResponse and no network request is made; otherwise a request tagged with this service goes
     * on the queue, so onDestroy can cancel it.
     */
    private void loadAppConfig() {
        PackageInfo info;
        try {
            // Lookup of this app's own package; failure is turned into an unchecked exception.
            info = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }

        AuthRequest.AuthInfo authInfo = new AuthRequest.AuthInfo(getString(R.string.wallaby_key),
                getString(R.string.wallaby_secret),
                Installation.getIdentifier(this),
                getString(R.string.app_name),
                info.versionName,
                getString(R.string.wallaby_library_name),
                getString(R.string.wallaby_library_version));
        // A server stored in shared preferences overrides the server string resource; the endpoint
        // also carries the API version, package name and version code.
        String endpoint = getString(R.string.wallaby_appconfig_endpoint_format,
                _sharedPreferences.getString("com.quavaren.wallaby.WALLABY_SERVER", getString(R.string.wallaby_server)),
                getString(R.string.wallaby_api_version),
                info.packageName,
                info.versionCode);
        AppConfig.AppConfigRequest request = new AppConfig.AppConfigRequest(endpoint, authInfo, this, this);
        AppConfig appConfig = request.loadFromCache(_requestQueue.getCache());
        if (appConfig == null) {
            request.setTag(this);
            _requestQueue.add(request);
        } else {
            onResponse(appConfig);
        }
    }

    /**
     * Replaces both the handler list and the handler map. Each new handler either builds from its
     * feed's cached list or starts a feed request. A feed is included when the given id set names
     * it, or when it is not excluded from the car menu; with a null set only the second test
     * applies.
     */
    private void createPodcastHandlers(AppConfig appConfig, SparseBooleanArray podcastIds) {
        List<Feature> features = appConfig.getFeaturesOfType(Feature.FeatureType.RSS_FEED);
        _podcastHandlers = new ArrayList<>(podcastIds != null ? podcastIds.size() : features.size());
        _podcastHandlerMap = new SparseArrayCompat<>(podcastIds != null ? podcastIds.size() : features.size());
        for (Feature feature : features) {
            if (feature instanceof AudioRssFeed) {
                // Example: a feed excluded from the car menu but listed in a custom menu still
                // gets a handler, because either test is enough.
                if ((podcastIds != null && podcastIds.get(feature.getId()))
                        || !((AudioRssFeed) feature).excludeFromAuto()) {
                    PodcastRequestHandler handler = new PodcastRequestHandler((AudioRssFeed) feature);
                    _podcastHandlers.add(handler);
                    _podcastHandlerMap.put(feature.getId(), handler);
                }
            }
        }
    }

    /**
     * Returns null for an empty URL. For hosts containing "abacast.net", when the application
     * supplies an advertising id, that id is added as an L_ID query parameter.
     */
    private Uri createStreamUri(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Uri uri = Uri.parse(url);
        if (uri.getHost() != null && uri.getHost().contains("abacast.net") &&
                getApplication() instanceof AdvertisingIdInterface) {

            String advId = ((AdvertisingIdInterface) getApplication()).getAdvertisingId(true);
            if (advId != null) {
                // When no id is available the URL is left as it is.
                uri = uri.buildUpon().appendQueryParameter("L_ID", "GAID:" + advId).build();
            }
        }
        return uri;
    }

    /**
     * Decides from the active network's type whether full-rate streams are worth using; no active
     * or connected network counts as slow.
     */
    private boolean isNetworkFast() {
        NetworkInfo info = _connectivityManager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return false;
        }
        // Wi-Fi, WiMAX and Ethernet count as fast; any other type besides mobile counts as slow.
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
            case ConnectivityManager.TYPE_WIMAX:
            case ConnectivityManager.TYPE_ETHERNET:
                return true;
            case ConnectivityManager.TYPE_MOBILE:
                // Mobile counts as fast for the 3G-and-later subtypes listed; 2G-era and unknown
                // subtypes count as slow.
                switch (info.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_LTE: // 4G
                    case TelephonyManager.NETWORK_TYPE_HSPAP: // 3.75G
                    case TelephonyManager.NETWORK_TYPE_HSPA: // 3.5G
                    case TelephonyManager.NETWORK_TYPE_HSDPA: // 3.5G
                    case TelephonyManager.NETWORK_TYPE_HSUPA: // 3.5G
                    case TelephonyManager.NETWORK_TYPE_UMTS: // 3G
                    case TelephonyManager.NETWORK_TYPE_EVDO_0: // 3G
                    case TelephonyManager.NETWORK_TYPE_EVDO_A: // 3G
                    case TelephonyManager.NETWORK_TYPE_EVDO_B: // 3G
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        return true;
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                    case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                    default:
                        return false;
                }
            default:
                return false;
        }
    }

    /**
     * Playable item whose id is built by getStreamMediaId, the same id playStream(String) searches
     * for.
     */
    private static MediaBrowserCompat.MediaItem mediaItemForStream(Stream stream) {
        MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
        builder.setMediaId(getStreamMediaId(stream));
        builder.setTitle(stream.getName());
        MediaDescriptionCompat description = builder.build();
        return new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
    }

    /**
     * Browsable item whose id ends in the numeric podcast id that loadPodcastEpisodes parses.
     */
    private static MediaBrowserCompat.MediaItem mediaItemForPodcast(AudioRssFeed podcast) {
        MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
        builder.setMediaId("wallaby.podcast." + podcast.getId());
        builder.setTitle(podcast.getName());
        MediaDescriptionCompat description = builder.build();
        return new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
    }

    /**
     * Playable item for one episode, whose id carries its position in the handler's lists. The
     * subtitle comes from the feed's subtitle tag when that is shown in lists, else from the date
     * when a date format exists; the icon is shown only when the image tag is in lists, falling
     * back to the podcast's default image.
     */
    private static MediaBrowserCompat.MediaItem mediaItemForEpisode(AudioRssFeed podcast, int position,
                                                                    FeedItem episode, SimpleDateFormat dateFormat) {
        MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
        builder.setMediaId(getEpisodeMediaId(podcast, position));
        // Titles flagged as HTML are converted to plain text before display.
        builder.setTitle(podcast.getTitleTag().isHtml ? Html.fromHtml(episode.getTitle()).toString() : episode.getTitle());

        XmlTagSettings subtitleTag = podcast.getSubtitleTag();
        if (subtitleTag != null && subtitleTag.isInList) {
            builder.setSubtitle(subtitleTag.isHtml ? Html.fromHtml(episode.getSubtitle()).toString() : episode.getSubtitle());
        } else if (dateFormat != null) {
            builder.setSubtitle(episode.getDateString(dateFormat));
        }

        XmlTagSettings imageTag = podcast.getImageTag();
        if (imageTag != null && imageTag.isInList) {
            String image = TextUtils.isEmpty(episode.getImageLink()) ? podcast.getDefaultImage() : episode.getImageLink();
            builder.setIconUri(Uri.parse(image));
        }
        MediaDescriptionCompat description = builder.build();
        return new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
    }

    /**
     * Collects the streams of every audio-player feature, in order, leaving out those excluded
     * from the car menu. Each such feature is cast to AudioPlayer.
     */
    private static List<Stream> getAllStreams(AppConfig appConfig) {
        List<Stream> streams = new ArrayList<>();
        List<Feature> features = appConfig.getFeaturesOfType(Feature.FeatureType.AUDIO_PLAYER);
        for (Feature feature : features) {
            AudioPlayer player = (AudioPlayer) feature;
            for (Stream stream : player.getStreams()) {
                if (!stream.excludeFromAuto()) {
                    streams.add(stream);
                }
            }
        }
        return streams;
    }

    private static String getStreamMediaId(Stream stream) {
        // Both the stream id and its URL go into the media id, so a changed URL gives a different
        // id.
        return "wallaby.stream." + stream.getId() + '.' + stream.getUrl();
    }

    private static String getEpisodeMediaId(AudioRssFeed audioRssFeed, int position) {
        // Example: podcast 42 at position 3 gives "wallaby.episode.42.3", the form
        // playPodcastEpisode parses back.
        return "wallaby.episode." + audioRssFeed.getId() + "." + position;
    }

    /**
     * Gathers the feature ids of podcast entries at the top level and one level down inside
     * folders; deeper entries are not looked at.
     */
    private static SparseBooleanArray getCustomPodcastIds(List<AutoSettings.PodcastMenuItem> podcastMenuItems) {
        SparseBooleanArray ids = new SparseBooleanArray();
        if (podcastMenuItems == null) {
            return ids;
        }
        for (AutoSettings.PodcastMenuItem item : podcastMenuItems) {
            if (item.isPodcast()) {
                ids.put(item.getFeatureId(), true);
            } else {
                List<AutoSettings.PodcastMenuItem> children = item.getPodcastMenuItems();
                if (children != null) {
                    for (AutoSettings.PodcastMenuItem child : children) {
                        if (child.isPodcast()) {
                            ids.put(child.getFeatureId(), true);
                        }
                    }
                }
            }
        }

        return ids;
    }

    /**
     * Connects the playback service: installs the session delegate and gives this browser service
     * the playback session's token, so clients can control playback.
     */
    private final ServiceConnection _mediaServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "onServiceConnected");
            _mediaService = ((MediaService.LocalBinder) service).getService();
            _mediaService.setMediaSessionDelegate(_mediaSessionDelegate);
            setSessionToken(_mediaService.getSessionToken());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected");
            if (_mediaService != null) {
                _mediaService.setMediaSessionDelegate(null);
                _mediaService = null;
            }
        }
    };

    /**
     * Reacts to the playback service's STOPPED broadcast. Only a stop whose URL is the current
     * preroll clip counts; it confirms the preroll, clears both links so a repeat broadcast is
     * ignored, and starts the waiting stream with preroll turned off.
     */
    private final BroadcastReceiver _playerReceiver =  new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (_streamAfterPreroll != null && _prerollAudioLink != null &&
                    _prerollAudioLink.equals(intent.getStringExtra("com.quavaren.media.STREAM_URL"))) {
                PrerollManager.confirm(_confirmationLink, _requestQueue);
                _confirmationLink = null;
                _prerollAudioLink = null;
                playStream(_streamAfterPreroll, false);
            }
        }
    };

    /**
     * Snapshots the download service's active files before adding the listener, so the set starts
     * correct and later changes arrive through the callbacks.
     */
    private final ServiceConnection _downloadServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            _downloadService = ((DownloadService.LocalBinder) iBinder).getService();
            _activeDownloads = new HashSet<>(_downloadService.getActiveDownloads());
            _downloadService.addDownloadServiceListener(WallabyMediaBrowserService.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            _downloadService = null;
        }
    };

    /**
     * Passes a deleted download's file name to every handler, so the owning one goes back to the
     * remote link; intents without the file name are ignored.
     */
    private final BroadcastReceiver _downloadDeletedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra(DownloadManager.EXTRA_DOWNLOAD_FILENAME) && _podcastHandlers != null) {
                String fileName = intent.getStringExtra(DownloadManager.EXTRA_DOWNLOAD_FILENAME);
                for (PodcastRequestHandler handler : _podcastHandlers) {
                    handler.onDownloadDeleted(fileName);
                }
            }
        }
    };

    /**
     * Logs car connect and disconnect, read from the "media_connection_status" extra, once
     * analytics have a config.
     */
    private final BroadcastReceiver _autoStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isConnected = "media_connected".equals(intent.getStringExtra("media_connection_status"));
            Log.d(TAG, "onReceive Auto Status Change: " + (isConnected ? "connected" : "disconnected"));
            if (_analyticsUtil.isAppConfigSet()) {
                _analyticsUtil.logEvent(isConnected ?
                                EventTrackerInterface.EventType.ANDROID_AUTO_CONNECTED :
                                EventTrackerInterface.EventType.ANDROID_AUTO_DISCONNECTED,
                        isStreaming());
            }
        }
    };

    /**
     * Turns session commands from the playback service into actions on this service's streams and
     * podcasts.
     */
    private class WallabyMediaSessionDelegate extends MediaSessionDelegate {

        /**
         * Always reports the command as handled, even when the id matches no known prefix and
         * nothing plays.
         */
        @Override
        public boolean onPlayFromMediaId(String mediaId, Bundle extras) {
            Log.d(TAG, "onPlayFromMediaId: " + mediaId);

            _playPodcastOnLoad = 0;
            if (mediaId != null) {
                if (mediaId.startsWith("wallaby.stream.")) {
                    playStream(mediaId);
                } else if (mediaId.startsWith("wallaby.episode.")) {
                    playPodcastEpisode(mediaId);
                }
            }
            return true;
        }

        /**
         * Search is tried in order: an "any" request plays the default item; then a title match on
         * streams, podcasts and loaded episodes; then a match against the app name; otherwise the
         * playback service is given an error naming the default item. Every path reports the
         * command as handled.
         */
        @Override
        public boolean onPlayFromSearch(String query, Bundle extras) {
            _playPodcastOnLoad = 0;
            VoiceSearchParams params = new VoiceSearchParams(query, extras);
            Log.d(TAG, "onPlayFromSearch: " + params);

            if (params.isAny) {
                playDefaultItem();
                return true;
            }

            String mediaId = searchForTitle(params.query);
            if (mediaId != null) {
                onPlayFromMediaId(mediaId, null);
                return true;
            }

            // Check if the query matches the name of this app
            // If so, play the default item
            if (!TextUtils.isEmpty(params.query)) {
                // Containment runs both ways, so a query that is part of the app name, or that
                // holds the whole app name, plays the default item.
                String appName = getString(R.string.app_name).toLowerCase(LOCALE);
                String queryLower = params.query.toLowerCase(LOCALE);
                if (appName.contains(queryLower) || queryLower.contains(appName)) {
                    playDefaultItem();
                    return true;
                }
            }

            // No match, post an error
            Log.d(TAG, "onPlayFromSearch no matches");
            MediaService.error(WallabyMediaBrowserService.this,
                    getString(R.string.auto_no_matching_content_format, getDefaultItemName()));
            return true;
        }
    }

    /**
     * Owns one podcast feed. _episodes, _mediaItems and _queueItems are parallel lists indexed by
     * episode position, and _positionsByFilename maps each downloaded file to its position, so
     * download events can update the right queue entry.
     */
    private class PodcastRequestHandler implements Response.Listener<List<FeedItem>>, Response.ErrorListener {

        /**
         * Filled only for episodes whose queue item now points at a local file; cleared on every
         * new feed response.
         */
        private final SimpleArrayMap<String, Integer> _positionsByFilename = new SimpleArrayMap<>();
        private final AudioRssFeed _podcast;
        private final SimpleDateFormat _dateFormat;

        /**
         * Feed episodes followed by downloaded episodes that are no longer in the feed.
         */
        private List<FeedItem> _episodes;
        private List<MediaBrowserCompat.MediaItem> _mediaItems;
        private List<QueueItem> _queueItems;

        /**
         * A detached browse result waiting for the feed; answered once by sendResultIfWaiting.
         */
        private MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> _result;
        /**
         * The feed request in flight, if any; cleared when a response or error arrives.
         */
        private Request<?> _request;

        /**
         * An invalid date pattern is logged and leaves the date format null, which turns off date
         * subtitles for this feed.
         */
        public PodcastRequestHandler(AudioRssFeed podcast) {
            _podcast = podcast;
            XmlTagSettings dateSettings = podcast.getDateTag();
            if (dateSettings != null && dateSettings.isInList) {
                SimpleDateFormat dateFormat = null;
                try {
                    dateFormat = new SimpleDateFormat(dateSettings.outputFormat, Locale.getDefault());
                } catch (IllegalArgumentException e) {
                    Log.w(TAG, "Invalid date pattern: " + dateSettings.outputFormat, e);
                }
                _dateFormat = dateFormat;
            } else {
                _dateFormat = null;
            }

            // A cached list builds the items at once with no network request; with no cached list,
            // a feed request is started.
            _episodes = podcast.getCachedList(true);
            if (_episodes == null) {
                reload();
            } else {
                buildMediaAndQueueItems();
            }
        }

        public AudioRssFeed getPodcast() {
            return _podcast;
        }

        public List<QueueItem> getQueueItems() {
            return _queueItems;
        }

        /**
         * Returns true when the items were sent right away, false when the result was detached to
         * wait for the feed.
         */
        public boolean loadEpisodes(Result<List<MediaBrowserCompat.MediaItem>> result) {
            if (_mediaItems != null) {
                result.sendResult(_mediaItems);
                return true;
            }

            result.detach();
            _result = result;
            return false;
        }

        /**
         * When a file finishes, the episode whose download uses that file gets a queue item
         * pointing at the local file; the browse items stay the same. It does nothing before the
         * feed has loaded.
         */
        public void onFileDownloadComplete(String fileName) {
            if (_queueItems != null) {
                int size = _episodes.size();
                for (int i = 0; i < size; i++) {
                    FeedItem episode = _episodes.get(i);
                    DownloadManager.Download download = _downloadManager.getDownload(episode);
                    // The first episode whose download file name matches is updated, and the
                    // search stops there.
                    if (download != null && download.fileName.equals(fileName)) {
                        _positionsByFilename.put(fileName, i);
                        _queueItems.set(i, new SimpleQueueItem(episode.getMediaLink(),
                                        Uri.fromFile(new File(download.filePath)).toString(),
                                        _podcast.getTitleTag().isHtml ?
                                                Html.fromHtml(episode.getTitle()).toString() :
                                                episode.getTitle(),
                                        TextUtils.isEmpty(episode.getImageLink()) ?
                                                _podcast.getDefaultImage() :
                                                episode.getImageLink())

                        );
                        break;
                    }
                }
            }
        }

        public void onDownloadDeleted(String fileName) {
            // Only files recorded in the position map are restored; removing the entry means a
            // repeated delete does nothing.
            Integer position = _positionsByFilename.remove(fileName);
            if (position != null) {
                FeedItem episode = _episodes.get(position);
                _queueItems.set(position, new SimpleQueueItem(
                        episode.getMediaLink(),
                        _podcast.getTitleTag().isHtml ?
                                Html.fromHtml(episode.getTitle()).toString() :
                                episode.getTitle(),
                        TextUtils.isEmpty(episode.getImageLink()) ?
                                _podcast.getDefaultImage() :
                                episode.getImageLink())
                );
            }
        }

        ///////////////////////////// Volley Error / Response Listener ///////////////////////

        @Override
        public void onErrorResponse(VolleyError error) {
            // Falls back to a cached feed when the error carries one of the right type; otherwise
            // an empty list is delivered, so a waiting browse result still gets an answer.
            _request = null;
            if (error instanceof VolleyErrorWithCachedResponse) {
                VolleyErrorWithCachedResponse errorWithCachedResponse = (VolleyErrorWithCachedResponse) error;
                try {
                    //noinspection unchecked
                    onResponse((List<FeedItem>) errorWithCachedResponse.response);
                    return;
                } catch (ClassCastException e) {
                    Log.w(TAG, "cached data was not of correct type: " + e.getMessage(), e);
                    // On a type mismatch the underlying cause is the one logged below.
                    error = (VolleyError) errorWithCachedResponse.getCause();
                }
            }
            Log.w(TAG, "Error loading feed: " + error.getMessage(), error);
            onResponse(new ArrayList<FeedItem>(0));
        }

        /**
         * Rebuilds everything from the new feed. The position map is cleared before the rebuild so
         * stale file positions do not survive. Downloaded episodes missing from the feed are
         * appended, any waiting result is answered, and a pending play for this podcast starts at
         * episode 0.
         */
        @Override
        public void onResponse(List<FeedItem> response) {
            _request = null;
            _episodes = response;
            _positionsByFilename.clear();
            buildMediaAndQueueItems();
            addDownloadedItems();
            sendResultIfWaiting();
            if (_playPodcastOnLoad == _podcast.getId()) {
                _playPodcastOnLoad = 0;
                playPodcastEpisode(this, 0);
            }
        }

        /**
         * Any earlier request is cancelled so only one is in flight. The feed limit is used as an
         * absolute value, and the request carries the service's tag so onDestroy cancels it.
         */
        private void reload() {
            if (_request != null) {
                _request.cancel();
            }
            _request = _podcast.getFeedRequest(Math.abs(_podcast.getLimit()), this, this);
            _request.setTag(WallabyMediaBrowserService.this);
            _requestQueue.add(_request);
        }

        /**
         * Rebuilds browse and queue items for every episode. An episode with a finished download,
         * one whose file is not still active, queues the local file and is recorded in the
         * position map; every other episode queues its remote link. The queue image falls back to
         * the podcast's default image, then to its feed image.
         */
        private void buildMediaAndQueueItems() {
            int numEpisodes = _episodes.size();

            _mediaItems = new ArrayList<>(numEpisodes);
            _queueItems = new ArrayList<>(numEpisodes);

            boolean isTitleHtml = _podcast.getTitleTag().isHtml;
            String podcastImage = _podcast.getDefaultImage();
            if (TextUtils.isEmpty(podcastImage)) {
                podcastImage = _podcast.getImage();
            }

            for (int pos = 0; pos < numEpisodes; pos++) {
                FeedItem episode = _episodes.get(pos);

                _mediaItems.add(mediaItemForEpisode(_podcast, pos, episode, _dateFormat));

                DownloadManager.Download download = _downloadManager.getDownload(episode);
                if (download != null && !_activeDownloads.contains(download.fileName)) {
                    _positionsByFilename.put(download.fileName, pos);

                    _queueItems.add(new SimpleQueueItem(
                                    episode.getMediaLink(),
                                    Uri.fromFile(new File(download.filePath)).toString(),
                                    isTitleHtml ? Html.fromHtml(episode.getTitle()).toString() : episode.getTitle(),
                                    TextUtils.isEmpty(episode.getImageLink()) ? podcastImage : episode.getImageLink())
                    );
                } else {
                    _queueItems.add(new SimpleQueueItem(
                                    episode.getMediaLink(),
                                    isTitleHtml ? Html.fromHtml(episode.getTitle()).toString() : episode.getTitle(),
                                    TextUtils.isEmpty(episode.getImageLink()) ? podcastImage : episode.getImageLink())
                    );
                }
            }
        }

        /**
         * Appends finished downloads of this podcast that match no feed episode. Example: a feed
         * of 10 episodes with two such downloads adds them at positions 10 and 11, in all three
         * lists and in the position map.
         */
        private void addDownloadedItems() {
            List<DownloadManager.Download> downloads = _downloadManager.getDownloadsForPodcast(_podcast);
            // Remove any downloads still in progress or already matched to feed items
            Iterator<DownloadManager.Download> iterator = downloads.iterator();
            while (iterator.hasNext()) {
                DownloadManager.Download download = iterator.next();
                // Files still downloading, or already matched to a feed episode, are dropped here
                // so they are not added twice.
                if (_activeDownloads.contains(download.fileName) || _positionsByFilename.containsKey(download.fileName)) {
                    iterator.remove();
                }
            }

            boolean isTitleHtml = _podcast.getTitleTag().isHtml;
            String podcastImage = _podcast.getDefaultImage();
            int position = _episodes.size();
            for (DownloadManager.Download download : downloads) {
                FeedItem episode = download.episode;
                _episodes.add(episode);
                _mediaItems.add(mediaItemForEpisode(_podcast, position, episode, _dateFormat));
                _positionsByFilename.put(download.fileName, position);

                _queueItems.add(new SimpleQueueItem(episode.getMediaLink(),
                        Uri.fromFile(new File(download.filePath)).toString(),
                        isTitleHtml ? Html.fromHtml(episode.getTitle()).toString() : episode.getTitle(),
                        TextUtils.isEmpty(episode.getImageLink()) ? podcastImage : episode.getImageLink())
                );
                position++;
            }
        }

        /**
         * Answers the detached browse result with the current items and forgets it, so it is sent
         * only once.
         */
        private void sendResultIfWaiting() {
            if (_result != null) {
                _result.sendResult(_mediaItems);
                _result = null;
            }
        }
    }
}
