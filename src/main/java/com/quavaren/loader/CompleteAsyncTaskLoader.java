/*
 * Caches the last loaded result in _data so that each start hands it out at once. A load runs only
 * when nothing is cached or the content has changed. Stopping cancels a running load, and reset
 * drops the cache.
 */
package com.quavaren.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

/**
 * An AsyncTaskLoader that loads when started, keeps its last result and hands it again to whoever
 * starts it later. Subclasses only write loadInBackground.
 */
public abstract class CompleteAsyncTaskLoader<T> extends AsyncTaskLoader<T> {

    private T _data;

    public CompleteAsyncTaskLoader(Context context) {
        super(context);
    }

    @Override
    public void deliverResult(T data) {
        // A result that arrives after a reset is dropped and not cached.
        if (isReset()) {
            return;
        }
        _data = data;
        // While the loader is stopped the result only waits in _data and is handed out on the next
        // start.
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (_data != null) {
            deliverResult(_data);
        }
        // A load that produced null leaves the cache empty, so the load runs again on every start.
        if (takeContentChanged() || _data == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        // Any running load is cancelled before the cache is cleared.
        onStopLoading();
        _data = null;
    }
}
