/*
 * Records the MediaService handed over when binding and drops it when that same service is
 * destroyed.
 */
package com.quavaren.wallaby;

import android.util.Log;

import com.quavaren.media.MediaService;
import com.quavaren.media.companion.MediaCompanionService;

/**
 * The app's companion to MediaService (WallabyApplication.getMediaCompanionIntent): it lives as
 * long as the media service runs and keeps it at hand.
 */
public class WallabyMediaCompanionService extends MediaCompanionService {

    private static final String TAG = WallabyMediaCompanionService.class.getSimpleName();

    private MediaService _mediaService;

    @Override
    public void onBoundToMediaService(MediaService mediaService) {
        Log.d(TAG, "bound to the media service");
        _mediaService = mediaService;
    }

    @Override
    public void onMediaServiceDestroyed(MediaService mediaService) {
        Log.d(TAG, "media service destroyed");
        // Cleared only when the destroyed service is the one held, so a notice about another
        // instance leaves the current reference in place.
        if (_mediaService == mediaService) {
            _mediaService = null;
        }
    }
}
