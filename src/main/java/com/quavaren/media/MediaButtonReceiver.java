/*
 * Forwards media button key events to the MediaService registered through the static setter. It
 * stops an ordered broadcast only once the service reports that it handled the key.
 */
package com.quavaren.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Receives the system's media button broadcasts and hands the key to the running MediaService.
 */
public class MediaButtonReceiver extends BroadcastReceiver {

    /**
     * Static so that the receiver instance the system creates for each broadcast can reach the
     * service. While it is null, keys are ignored.
     */
    private static MediaService _mediaService;

    static void setMediaService(MediaService mediaService) {
        _mediaService = mediaService;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Short-circuit order matters: the action is checked before the cast and the service call,
        // and the abort happens only for ordered broadcasts, which are the only ones that can be
        // aborted.
        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()) && _mediaService != null
                && _mediaService.handleMediaKey((KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT))
                && isOrderedBroadcast()) {
            abortBroadcast();
        }
    }
}
