/*
 * Holds process-wide state for the app. At startup it reads the stored push preference, sets up
 * Jacapush push and Localytics analytics when their string resources exist, and lazily builds one
 * shared Volley queue and image loader. Push enablement lives under one key in the "settings"
 * preferences, which onCreate, isPushMessagingEnabled and setPushMessagingEnabled all use. It also
 * keeps an advertising id, audio feed items and a one-shot fresh-launch flag.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.multidex.MultiDexApplication;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.quavaren.media.companion.MediaCompanionApplication;
import com.quavaren.push.Jacapush;
import com.quavaren.volley.CacheImageLoader;
import com.quavaren.volley.QuavaRenVolley;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.FeedItem;
import com.localytics.android.Localytics;

import java.util.ArrayList;

public class WallabyApplication extends MultiDexApplication implements PushManagerInterface, AdvertisingIdInterface, VolleyProvider, MediaCompanionApplication {
    /**
     * Stays NONE unless initializeJacapush finds the client resource, and setPushMessagingEnabled
     * checks it before touching Jacapush.
     */
    private PushManagerInterface.PushProvider _pushProvider = PushManagerInterface.PushProvider.NONE;
    private AdvertisingIdClient.Info _advertisingIdInfo;
    private RequestQueue _requestQueue;
    private ImageLoader _imageLoader;
    private ArrayList<FeedItem> _audioRssFeedItems;
    /**
     * Cleared by the first isFreshLaunch call.
     */
    private boolean _freshLaunch = true;

    @Override
    public void onCreate() {
        super.onCreate();

        SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
        boolean enabled = prefs.getBoolean("com.quavaren.wallaby.PUSH_MESSAGING_ENABLED", true);
        // Passes the stored preference, which defaults to true when it was never written, so a new
        // install starts with push on.
        initializeJacapush(enabled);

        // Initialize Localytics for analytics
        int resourceId = getResources().getIdentifier("settings_localytics_app_key", "string", getPackageName());
        // getIdentifier returns 0 when the resource is absent, so analytics is only integrated in
        // builds that define the key.
        if (resourceId != 0) {
            Localytics.integrate(this);
        }
    }

    @Override
    public PushManagerInterface.PushProvider getPushMessagingProvider() {
        return _pushProvider;
    }

    @Override
    public boolean isPushMessagingEnabled() {
        SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
        return prefs.getBoolean("com.quavaren.wallaby.PUSH_MESSAGING_ENABLED", true);
    }

    @Override
    public void setPushMessagingEnabled(boolean enabled) {
        // Jacapush is only called when initializeJacapush set it up, but the preference below is
        // saved either way.
        if (_pushProvider == PushManagerInterface.PushProvider.JACAPUSH) {
            Jacapush.getInstance().setEnabled(enabled);
        }

        SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("com.quavaren.wallaby.PUSH_MESSAGING_ENABLED", enabled).apply();
    }

    @Override
    public void setAdvertisingIdInfo(AdvertisingIdClient.Info info) {
        _advertisingIdInfo = info;
    }

    @Override
    public String getAdvertisingId(boolean respectLimitAdTracking) {
        // Stays null until setAdvertisingIdInfo is called, so callers get null before the id
        // arrives.
        if (_advertisingIdInfo != null) {
            // For example, with respectLimitAdTracking true and the user limiting tracking, this
            // returns null, while with false it returns the id regardless.
            if (respectLimitAdTracking && _advertisingIdInfo.isLimitAdTrackingEnabled()) {
                return null;
            } else {
                return _advertisingIdInfo.getId();
            }
        }
        return null;
    }

    @Override
    public RequestQueue getRequestQueue() {
        // Built on first request and then reused for the life of the process.
        if (_requestQueue == null) {
            _requestQueue = QuavaRenVolley.newOkHttpRequestQueue(this);
        }
        return _requestQueue;
    }

    @Override
    public ImageLoader getImageLoader() {
        if (_imageLoader == null) {
            // Goes through getRequestQueue, so the loader and other callers share one queue.
            _imageLoader = new CacheImageLoader(getRequestQueue(), QuavaRenVolley.getSharedImageCache());
        }
        return _imageLoader;
    }

    @Override
    public Intent getMediaCompanionIntent() {
        return new Intent(this, WallabyMediaCompanionService.class);
    }

    public ArrayList<FeedItem> getAudioRssFeedItems() {
        return _audioRssFeedItems;
    }

    public void setAudioRssFeedItems(ArrayList<FeedItem> audioRssFeedItems) {
        _audioRssFeedItems = audioRssFeedItems;
    }

    /**
     * Returns true only on the first call, then false on every later call.
     */
    boolean isFreshLaunch() {
        if (!_freshLaunch) return false;
        _freshLaunch = false;
        return true;
    }

    private void initializeJacapush(boolean enabled) {
        final String packageName = getPackageName();
        final int resourceId = getResources().getIdentifier("settings_jacapush_client", "string", packageName);
        if (resourceId != 0) {
            int alternateNameId = getResources().getIdentifier("settings_alternate_package_name", "string", packageName);
            // Falls back to the real package name when no alternate-name resource exists, and the
            // chosen name is used both in the builder and as its package name.
            String alternatePackageName = alternateNameId != 0 ? getString(alternateNameId) : packageName;
            Jacapush.Builder builder = new Jacapush.Builder(this, alternatePackageName, getString(resourceId));
            builder.packageName(alternatePackageName);
            Jacapush.initialize(builder);

            Jacapush.getInstance().setEnabled(enabled);

            // Set only after initialize and setEnabled have been called.
            _pushProvider = PushManagerInterface.PushProvider.JACAPUSH;
        }
    }
}
