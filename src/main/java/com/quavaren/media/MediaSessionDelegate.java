/*
 * Default delegate that handles nothing: every method returns false, so a subclass overrides only
 * the play requests it takes over.
 */
package com.quavaren.media;

import android.net.Uri;
import android.os.Bundle;

/**
 * Lets a host (such as the Android Auto browser service) handle the media session's play
 * requests. Each method returns true when it handled the request; false leaves it to the session.
 */
public class MediaSessionDelegate {

    public boolean onPlayFromMediaId(String mediaId, Bundle extras) {
        return false;
    }

    public boolean onPlayFromSearch(String query, Bundle extras) {
        return false;
    }

    public boolean onPlayFromUri(Uri uri, Bundle extras) {
        return false;
    }
}
