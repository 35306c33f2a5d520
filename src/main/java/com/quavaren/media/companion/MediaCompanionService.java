/*
 * A bound service whose binder returns the service object itself, so a client in the same process
 * can reach the two abstract callbacks that subclasses implement to follow the media service's
 * lifetime.
 */
package com.quavaren.media.companion;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.quavaren.media.MediaService;

/**
 * A service that MediaService binds while it runs (see MediaCompanionApplication), told when it
 * is bound to the media service and when that service goes away.
 */
public abstract class MediaCompanionService extends Service {

    /**
     * One binder per service instance; every bind gets this same object.
     */
    private final MediaCompanionBinder _binder = new MediaCompanionBinder();

    public abstract void onBoundToMediaService(MediaService mediaService);

    public abstract void onMediaServiceDestroyed(MediaService mediaService);

    @Override
    public IBinder onBind(Intent intent) {
        return _binder;
    }

    public class MediaCompanionBinder extends Binder {
        public MediaCompanionService getCompanionService() {
            return MediaCompanionService.this;
        }
    }
}
