/*
 * Keeps a MediaService's media notification in step with its media session and turns notification
 * button taps into transport commands. The constructor builds a controller from the service's
 * session token and prepares broadcast PendingIntents. startNotification posts the first
 * notification via startForeground, after which the controller callback rebuilds and reposts it on
 * every playback or metadata change until stopNotification tears it down. The flags _started,
 * _didStop and _forcedForeground decide which calls do work. Every post uses id 1, so each one
 * replaces the last.
 */
package com.quavaren.media;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.widget.ImageView;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.quavaren.newmedialibrary.R;
import com.quavaren.volley.QuavaRenVolley;

public class MediaNotificationManager extends BroadcastReceiver {

    private static final String TAG = MediaNotificationManager.class.getSimpleName();

    private final MediaService _mediaService;
    private final String _channelId;

    /**
     * Cleared after createNotification first creates the channel; createForegroundNotification
     * ignores it and creates the channel on every call.
     */
    private boolean _createChannel = true;
    private NotificationManagerCompat _notificationManager;
    private MediaControllerCompat _mediaController;
    private MediaControllerCompat.TransportControls _transportControls;

    private PlaybackStateCompat _playbackState;
    private MediaMetadataCompat _mediaMetadata;
    private MediaSessionCompat.Token _sessionToken;

    /**
     * True from a startForeground in startNotification until stopNotification; updateSessionToken
     * and setNotificationPlaybackState also read it.
     */
    private boolean _started = false;
    /**
     * Set by stopNotification so the next startNotification call does nothing except clear it.
     */
    private boolean _didStop = false;
    /**
     * True while only the placeholder is shown, letting startNotification retry the real
     * notification although _started is set.
     */
    private boolean _forcedForeground = false;

    private PendingIntent _pauseIntent;
    private PendingIntent _playIntent;
    private PendingIntent _stopIntent;
    private PendingIntent _closeIntent;

    private int _notificationColor;
    private int _smallIconResource;

    /**
     * Pending artwork request from loadImageUrl. It is cancelled before each rebuild and on stop
     * so a late response cannot repost.
     */
    private ImageLoader.ImageContainer _imageContainer;

    public MediaNotificationManager(MediaService service) {
        _mediaService = service;
        _channelId = service.getString(R.string.mediaplayer_notification_channel_id);
        // Runs first so _mediaController and _transportControls exist before startNotification or
        // onReceive use them.
        updateSessionToken();

        _notificationColor = 0xFF444444;
        _notificationManager = NotificationManagerCompat.from(_mediaService);


        String pkg = _mediaService.getPackageName();
        // All intents share request code 112 but differ by action, so each is a distinct
        // PendingIntent. setPackage keeps the broadcasts inside this app, and FLAG_CANCEL_CURRENT
        // replaces any earlier one with the same action.
        _pauseIntent = PendingIntent.getBroadcast(_mediaService,
                112, new Intent("com.quavaren.media.PAUSE").setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        _playIntent = PendingIntent.getBroadcast(_mediaService,
                112, new Intent("com.quavaren.media.PLAY").setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        _stopIntent = PendingIntent.getBroadcast(_mediaService,
                112, new Intent("com.quavaren.media.STOP").setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        _closeIntent = PendingIntent.getBroadcast(_mediaService,
                112, new Intent("com.quavaren.media.CLOSE").setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        PendingIntent.getBroadcast(_mediaService,
                112, new Intent("com.quavaren.media.NEXT").setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        PendingIntent.getBroadcast(_mediaService,
                112, new Intent("com.quavaren.media.PREVIOUS").setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);

        _smallIconResource = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? R.drawable.ic_notification_playing
                : R.drawable.ic_launcher;

        // Clears whatever this app still has posted before the first notification is built.
        _notificationManager.cancelAll();
    }

    /**
     * Works when not started or only the placeholder is up, but not right after a stop. A call
     * right after stopNotification only clears _didStop, so the call after that starts again.
     */
    public void startNotification() {
        if ((!_started || _forcedForeground) && !_didStop) {
            _mediaMetadata = _mediaController.getMetadata();
            _playbackState = _mediaController.getPlaybackState();

            // createNotification gives null until the controller reports both metadata and a
            // playback state. The app-name placeholder then still puts the service in the
            // foreground, and _forcedForeground makes the next call retry.
            Notification notification = createNotification();
            if (notification != null) {
                // The callback and receiver are registered only on this path; the placeholder path
                // registers neither.
                _mediaController.registerCallback(_mediaControllerCallback);
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.quavaren.media.PAUSE");
                filter.addAction("com.quavaren.media.PLAY");
                filter.addAction("com.quavaren.media.STOP");
                filter.addAction("com.quavaren.media.CLOSE");
                filter.addAction("com.quavaren.media.NEXT");
                filter.addAction("com.quavaren.media.PREVIOUS");

                _mediaService.registerReceiver(this, filter);
                Log.d(TAG, "**** START FOREGROUND ****");
                _mediaService.startForeground(1, notification);
                _started = true;
                _forcedForeground = false;
            } else {
                Notification foregroundNotification = createForegroundNotification();
                Log.d(TAG, "**** START FOREGROUND NOT PLAYING ****");
                _mediaService.startForeground(1, foregroundNotification);
                _started = true;
                _forcedForeground = true;
            }
        }
        _didStop = false;
    }

    public void stopNotification() {
        if (_started) {
            _started = false;
            _didStop = true;
            _mediaController.unregisterCallback(_mediaControllerCallback);
            // A pending artwork load would post the notification again.
            if (_imageContainer != null) {
                _imageContainer.cancelRequest();
                _imageContainer = null;
            }
            try {
                _notificationManager.cancel(1);
                _mediaService.unregisterReceiver(this);
            } catch (IllegalArgumentException ex) {
                // ignore if the receiver is not registered.
            }
            Log.d(TAG, "**** STOP FOREGROUND ****");
            // stopForeground(true) also removes the notification.
            _mediaService.stopForeground(true);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, "onReceive: " + action);

        switch (action) {
            case "com.quavaren.media.PAUSE":
                _transportControls.pause();
                break;
            case "com.quavaren.media.PLAY":
                _transportControls.play();
                break;
            case "com.quavaren.media.STOP":
                _transportControls.stop();
                break;
            case "com.quavaren.media.CLOSE":
                _transportControls.stop();
                stopNotification();
                break;
            case "com.quavaren.media.NEXT":
                _transportControls.skipToNext();
                break;
            case "com.quavaren.media.PREVIOUS":
                _transportControls.skipToPrevious();
                break;
            default:
                Log.w(TAG, "Unknown action ignored: " + action);
                break;
        }
    }

    /**
     * Rebuilds the controller only when the service hands out a different token, first detaching
     * the callback from the old controller. The callback is re-registered only while started,
     * because startNotification registers it itself otherwise. Called from the constructor and
     * when the session is destroyed.
     */
    private void updateSessionToken() {
        MediaSessionCompat.Token freshToken = _mediaService.getSessionToken();
        if (_sessionToken == null || !_sessionToken.equals(freshToken)) {
            if (_mediaController != null) {
                _mediaController.unregisterCallback(_mediaControllerCallback);
            }
            _sessionToken = freshToken;
            try {
                _mediaController = new MediaControllerCompat(_mediaService, _sessionToken);
                _transportControls = _mediaController.getTransportControls();
                if (_started) {
                    _mediaController.registerCallback(_mediaControllerCallback);
                }
            } catch (RemoteException e) {
                Log.e(TAG, "Exception getting media controller: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Opens the app's launch activity from the notification body. NEW_TASK is needed because the
     * start comes from outside an activity, and CLEAR_TOP brings back an existing instance by
     * clearing activities above it. It returns null when the package has no launch intent, leaving
     * the notification without a tap action.
     */
    private PendingIntent createContentIntent() {
        Intent openUi = _mediaService.getPackageManager()
                .getLaunchIntentForPackage(_mediaService.getPackageName());
        if (openUi != null) {
            openUi.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            return PendingIntent.getActivity(
                    _mediaService.getApplicationContext(), 112,
                    openUi, PendingIntent.FLAG_CANCEL_CURRENT);
        }
        return null;
    }

    /**
     * Placeholder for when metadata or playback state is not known yet: the app label as title, no
     * artwork and no actions.
     */
    private Notification createForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel();
        }
        String appName = _mediaService.getPackageManager()
                .getApplicationLabel(_mediaService.getApplicationInfo()).toString();
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(_mediaService, _channelId);
        MediaStyle style = new MediaStyle();

        style.setMediaSession(_sessionToken);
        style.setShowActionsInCompactView(0);
        notificationBuilder.setStyle(style);

        notificationBuilder
                .setColor(_notificationColor)
                .setSmallIcon(_smallIconResource)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setUsesChronometer(false)
                .setShowWhen(false)
                .setContentIntent(createContentIntent());


        notificationBuilder.setContentTitle(appName);

        return notificationBuilder.build();
    }

    private Notification createNotification() {
        if (_mediaMetadata == null || _playbackState == null) {
            return null;
        }

        if (_createChannel && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            _createChannel = false; // create the channel only once.
            createChannel();
        }
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(_mediaService, _channelId);
        // The play/pause/stop action goes first so it is index 0, the one the compact view shows;
        // before Lollipop a close action follows at index 1.
        addPlayPauseStopAction(notificationBuilder);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            notificationBuilder.addAction(R.drawable.ic_mediaservice_action_cancel, _mediaService.getString(R.string.mediaplayer_notification_label_close), _closeIntent);
        MediaDescriptionCompat description = _mediaMetadata.getDescription();

        Bitmap bitmap;
        String iconBitmapUrl = null;

        // Drops any load still running for earlier metadata so its response cannot overwrite this
        // notification.
        if (_imageContainer != null) {
            _imageContainer.cancelRequest();
            _imageContainer = null;
        }
        if (description.getIconUri() != null) {
            Uri uri = description.getIconUri();
            String remoteUrl = null;

            // Resource URIs carry the drawable id as their last path segment; a non-numeric
            // segment leads to the launcher-icon fallback below.
            if ("android.resource".equals(uri.getScheme())) {
                try {
                    int drawableId = Integer.parseInt(uri.getLastPathSegment());
                    bitmap = BitmapFactory.decodeResource(_mediaService.getResources(), drawableId);
                } catch (NumberFormatException ex) {
                    bitmap = null;
                    Log.w(TAG, "NumberFormatException with android resource URI: " + uri.toString());
                }
            } else {
                // Other URIs are looked up in the shared Volley cache, so artwork fetched earlier
                // shows at once without a request.
                remoteUrl = uri.toString();
                ImageLoader.ImageCache cache = QuavaRenVolley.getSharedImageCache();
                String cacheKey = QuavaRenVolley.getCacheKey(remoteUrl, 0, 0, ImageView.ScaleType.CENTER_INSIDE);
                bitmap = cache.getBitmap(cacheKey);
            }

            // On a miss the launcher icon shows meanwhile. remoteUrl stays null for resource URIs,
            // so only remote URLs are fetched.
            if (bitmap == null) {
                bitmap = BitmapFactory.decodeResource(_mediaService.getResources(), R.drawable.ic_launcher);
                // load the remote image only when it is not cached yet
                iconBitmapUrl = remoteUrl;
            }
        } else {
            bitmap = BitmapFactory.decodeResource(_mediaService.getResources(), R.drawable.ic_launcher);
        }

        MediaStyle style = new MediaStyle();

        style.setMediaSession(_sessionToken);
        style.setShowActionsInCompactView(0 /* index in notificationBuilder.addAction() call */);
        notificationBuilder.setStyle(style);

        notificationBuilder
                .setColor(_notificationColor)
                .setSmallIcon(_smallIconResource)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setUsesChronometer(false)
                .setShowWhen(false)
                .setContentIntent(createContentIntent());

        notificationBuilder
                .setContentTitle(description.getTitle())
                .setContentText(description.getSubtitle())
                .setLargeIcon(bitmap);

        NotificationCompat.WearableExtender extender = new NotificationCompat.WearableExtender();
        extender.setBackground(bitmap);
        notificationBuilder.extend(extender);

        // Runs before the builder goes to loadImageUrl, so the later repost from that same builder
        // keeps this ongoing flag.
        setNotificationPlaybackState(notificationBuilder);
        if (iconBitmapUrl != null) {
            loadImageUrl(iconBitmapUrl, notificationBuilder);
        }
        // Passes the chosen bitmap, fallback included, to the service.
        _mediaService.newMetadataBitmap(bitmap);

        return notificationBuilder.build();
    }

    /**
     * While playing, the button pauses if the state's actions include ACTION_PAUSE and stops
     * otherwise. For example, an actions mask without that bit yields a stop button. Every other
     * state, buffering included, gets play. It relies on createNotification having checked
     * _playbackState for null.
     */
    private void addPlayPauseStopAction(NotificationCompat.Builder notificationBuilder) {
        String label;
        int icon;
        PendingIntent intent;
        if (_playbackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            if ((_playbackState.getActions() & PlaybackStateCompat.ACTION_PAUSE) != 0) {
                label = _mediaService.getString(R.string.mediaplayer_notification_label_pause);
                icon = R.drawable.ic_mediaservice_action_pause;
                intent = _pauseIntent;
            } else {
                label = _mediaService.getString(R.string.mediaplayer_notification_label_stop);
                icon = R.drawable.ic_mediaservice_action_stop;
                intent = _stopIntent;
            }
        } else {
            label = _mediaService.getString(R.string.mediaplayer_notification_label_play);
            icon = R.drawable.ic_mediaservice_action_play;
            intent = _playIntent;
        }
        notificationBuilder.addAction(icon, label, intent);
    }

    /**
     * On the first startNotification call _started is still false, so this runs
     * stopForeground(true) and leaves the builder unchanged just before startForeground posts the
     * result. Once started, the notification is ongoing only while playing, so a paused one can be
     * swiped away.
     */
    private void setNotificationPlaybackState(NotificationCompat.Builder builder) {
        if (_playbackState == null || !_started) {
            Log.d(TAG, "**** STOP FOREGROUND ****");
            _mediaService.stopForeground(true);
            return;
        }
        builder.setOngoing(_playbackState.getState() == PlaybackStateCompat.STATE_PLAYING);
    }

    /**
     * Volley can answer at once with an empty container, which the bitmap null check skips. A
     * bitmap is applied only if the current metadata still points at imageUrl, so artwork for an
     * earlier track is dropped. On success it updates the same builder and reposts id 1.
     */
    private void loadImageUrl(final String imageUrl, final NotificationCompat.Builder builder) {
        _imageContainer = _mediaService.getImageLoader().get(imageUrl, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                Bitmap bitmap = response.getBitmap();
                if (bitmap != null && _mediaMetadata != null && _mediaMetadata.getDescription() != null && _mediaMetadata.getDescription().getIconUri() != null && imageUrl.equals(_mediaMetadata.getDescription().getIconUri().toString())) {
                    builder.setLargeIcon(bitmap);
                    NotificationCompat.WearableExtender extender = new NotificationCompat.WearableExtender();
                    extender.setBackground(bitmap);
                    builder.extend(extender);
                    _notificationManager.notify(1, builder.build());
                    _mediaService.newMetadataBitmap(bitmap);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Error loading image bitmap for " + imageUrl + ":" + error.getMessage(), error);
            }
        });
    }

    private final MediaControllerCompat.Callback _mediaControllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onSessionDestroyed() {
            super.onSessionDestroyed();
            updateSessionToken();
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            Log.d(TAG, "onPlaybackStateChanged");
            _playbackState = state;
            int stateInt = state != null ? state.getState() : PlaybackStateCompat.STATE_NONE;
            boolean isPlaying = stateInt == PlaybackStateCompat.STATE_PLAYING || stateInt == PlaybackStateCompat.STATE_BUFFERING || stateInt == PlaybackStateCompat.STATE_CONNECTING;

            if (!isPlaying) {
                Log.d(TAG, "**** STOP FOREGROUND ****");
                _mediaService.stopForeground(false);
            }

            Notification notification = createNotification();

            if (notification != null) {
                if (isPlaying) {
                    Log.d(TAG, "**** START FOREGROUND ****");
                    _mediaService.startForeground(1, notification);
                } else {
                    _notificationManager.notify(1, notification);
                }
            }

        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            Log.d(TAG, "onMetadataChanged");
            _mediaMetadata = metadata;
            Notification notification = createNotification();
            if (notification != null) {
                _notificationManager.notify(1, notification);
            }
        }

    };

    /**
     * Requires API 26, which both callers check. Low importance gives a channel without sound,
     * with no badge and with full content on the lock screen.
     */
    private void createChannel() {
        NotificationManager notificationManager = (NotificationManager) _mediaService.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            NotificationChannel notificationChannel = new NotificationChannel(_channelId,
                    _mediaService.getString(R.string.mediaplayer_notification_channel_name),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setDescription(_mediaService.getString(R.string.mediaplayer_notification_channel_description));
            notificationChannel.setShowBadge(false);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

}
