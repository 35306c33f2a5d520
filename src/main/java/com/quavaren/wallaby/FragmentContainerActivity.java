/*
 * Hosts one fragment, named by class in the launch intent, below a toolbar, and supplies the host
 * services it calls: the application's Volley queue and image loader, sharing, analytics events,
 * feature and api lookups, push settings and Play services resolution. The AppConfig comes from a
 * bundle extra on a fresh start and from saved state on re-creation. onSaveInstanceState writes it
 * back, and startActivityFromFragment passes it on to this package's activities. onCreate sets up
 * the registration session that availableOnly uses to filter feature lookups. onResume binds the
 * media service and onStop unbinds it; while connected, the service tells logEvent whether a live
 * stream is playing.
 */
package com.quavaren.wallaby;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.quavaren.media.MediaService;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.registration.RegistrationFeatureProvider;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.api.Api;
import com.quavaren.wallaby.api.Jacapush;
import com.quavaren.wallaby.api.Localytics;
import com.quavaren.wallaby.api.Twitter;
import com.quavaren.wallaby.data.AppConfig;
import com.quavaren.wallaby.data.Shareable;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.MenuChangeListener;
import com.quavaren.wallaby.feature.Registration;
import com.quavaren.wallaby.util.ActionBarConfigurator;
import com.quavaren.wallaby.util.AnalyticsUtil;
import com.quavaren.wallaby.util.ShareUtil;

import java.util.ArrayList;
import java.util.Iterator;

public class FragmentContainerActivity extends AppCompatActivity implements VolleyProvider, ShareProvider,
        EventTrackerInterface, FeatureSupportInterface, PlayServicesSupportProvider {

    /**
     * Stays null when a fresh start has no config bundle; most readers below check for that and
     * fall back to empty lists, null or false.
     */
    private AppConfig _appConfig;
    /**
     * Created on the first share and keeps the _twitter value held at that moment.
     */
    private ShareUtil _shareUtil;
    private RequestQueue _requestQueue;
    private ImageLoader _imageLoader;
    private Twitter _twitter;
    /**
     * Null only after a fresh start without a config bundle; analytics calls are then skipped.
     */
    private AnalyticsUtil _analyticsUtil;
    private SharedPreferences _sharedPreferences;
    private Toolbar _toolbar;
    private MediaService _mediaService;
    /**
     * Set from the result of bindService in onResume and cleared in onStop, so a failed bind is
     * tried again on the next resume.
     */
    private boolean _mediaServiceBound;
    /**
     * Null when the config has no Registration feature; onBackPressed, onDestroy and availableOnly
     * then skip it.
     */
    private RegistrationClient _registrationClient;
    /**
     * _mediaService is non-null only while connected; isStreaming relies on it. The binding itself,
     * which may not have connected yet, is _mediaServiceBound; onResume and onStop rely on that.
     */
    private ServiceConnection _mediaServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The binding itself survives a disconnect, so _mediaServiceBound stays true until
            // onStop.
            _mediaService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast expects the bound service to return a MediaService.LocalBinder; any other
            // binder throws ClassCastException.
            MediaService.LocalBinder binder = (MediaService.LocalBinder) service;
            _mediaService = binder.getService();
        }
    };

    /**
     * Builds the extras onCreate reads: a fully qualified fragment class name and an optional
     * argument bundle. No config is attached here; startActivityFromFragment adds it for intents
     * sent from a hosted fragment.
     */
    public static Intent createIntent(Context context, String fragmentClassName, Bundle bundle) {
        Intent intent = new Intent(context, FragmentContainerActivity.class);
        intent.putExtra("com.quavaren.wallaby.fragmentClass", fragmentClassName);
        intent.putExtra("com.quavaren.wallaby.fragmentArgs", bundle);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The weather refreshes while it shows; it stops itself on pause.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentResumed(FragmentManager fm, Fragment f) {
                if (f instanceof WeatherFragment) {
                    ((WeatherFragment) f).onOpened();
                }
            }
        }, true);
        setContentView(R.layout.activity_fragment_container);
        _toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(_toolbar);

        // One "settings" file serves the stored api list, the toolbar fallback, analytics and the
        // push flag.
        _sharedPreferences = getSharedPreferences("settings", MODE_PRIVATE);

        // Runs before configureActionBar, which hands _imageLoader to the toolbar setup.
        initializeVolley();

        // Only a fresh start creates the fragment; on re-creation the FragmentManager restores it,
        // and only the services are rebuilt.
        if (savedInstanceState == null) {
            Intent intent = getIntent();

            Bundle bundle = intent.getBundleExtra("com.quavaren.wallaby.APP_CONFIG");
            if (bundle != null) {
                // Without the class loader the parcelled AppConfig could not be unmarshalled from
                // the bundle.
                bundle.setClassLoader(AppConfig.class.getClassLoader());
                _appConfig = bundle.getParcelable("com.quavaren.wallaby.APP_CONFIG");
                _analyticsUtil = new AnalyticsUtil(this, _appConfig);
                _analyticsUtil.initialize(_sharedPreferences, false);
            }
            // These read the _appConfig set just above, and the registration client exists before
            // the fragment is added.
            initializeApis();
            initializeRegistration();
            configureActionBar();

            // A missing class name crashes the launch instead of showing an empty container.
            if (!intent.hasExtra("com.quavaren.wallaby.fragmentClass")) {
                throw new RuntimeException("Missing fragment class name.");
            }

            try {
                // asSubclass throws an uncaught ClassCastException when the class is not a
                // Fragment; newInstance needs a public no-argument constructor.
                Class<? extends Fragment> clazz = Class.forName(intent.getStringExtra("com.quavaren.wallaby.fragmentClass"))
                        .asSubclass(Fragment.class);
                Fragment fragment = clazz.newInstance();

                // Only a non-null argument bundle gets fragmentInContainer set to true; without
                // one the fragment has no arguments at all.
                if (intent.getParcelableExtra("com.quavaren.wallaby.fragmentArgs") != null) {
                    Bundle args = intent.getParcelableExtra("com.quavaren.wallaby.fragmentArgs");
                    args.putBoolean("com.quavaren.wallaby.fragmentInContainer", true);
                    fragment.setArguments(args);
                }
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                // Added without the back stack, so Back on this fragment finishes the activity
                // unless the registration client takes it.
                ft.add(R.id.fragmentContainerContainer, fragment);
                ft.commit();

            } catch (InstantiationException e) {
                throw new RuntimeException("Failed to instantiate fragment", e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Default constructor not public", e);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException("Could not find fragment class: "
                        + getIntent().getStringExtra("com.quavaren.wallaby.fragmentClass"), e);
            }
        } else {
            // The config is the one onSaveInstanceState stored and may be null; unlike a fresh
            // start, AnalyticsUtil is built even then.
            AppConfig config = savedInstanceState.getParcelable("com.quavaren.wallaby.APP_CONFIG");
            _appConfig = config;
            _analyticsUtil = new AnalyticsUtil(this, config);
            _analyticsUtil.initialize(_sharedPreferences, false);
            initializeApis();
            initializeRegistration();
            configureActionBar();
        }
    }

    @Override
    public void onBackPressed() {
        // The registration client sees Back first; only when it returns false does the default
        // handling run.
        if (_registrationClient == null || !_registrationClient.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the session that initializeRegistration started.
        if (_registrationClient != null) {
            _registrationClient.endSession();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (_analyticsUtil != null) {
            _analyticsUtil.onResume(_sharedPreferences);
        }

        if (!_mediaServiceBound) {
            Intent mediaServiceIntent = new Intent(this, MediaService.class);
            // The service is started before binding, so it exists before this activity's
            // connection attaches to it.
            MediaService.safeStart(this);
            _mediaServiceBound = bindService(mediaServiceIntent, _mediaServiceConnection, BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Possibly null; the else branch of onCreate reads it back under the same key.
        outState.putParcelable("com.quavaren.wallaby.APP_CONFIG", _appConfig);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels only requests tagged with this activity; others on the shared queue keep
        // running.
        _requestQueue.cancelAll(this);

        if (_analyticsUtil != null) {
            _analyticsUtil.onStop();
        }

        if (_mediaServiceBound) {
            unbindService(_mediaServiceConnection);
            // Cleared by hand because unbinding does not call onServiceDisconnected, so
            // isStreaming would otherwise see the old service.
            _mediaService = null;
            _mediaServiceBound = false;
        }
    }

    private boolean isStreaming() {
        // True only when connected, playing and the stream type is LIVE_STREAM.
        return _mediaService != null && _mediaService.isPlaying() && _mediaService.getStreamType() == MediaService.StreamType.LIVE_STREAM;
    }

    @Override
    public void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode, Bundle options) {

        // Add bundle of app config
        if (!intent.hasExtra("com.quavaren.wallaby.APP_CONFIG")) {
            ComponentName component = intent.getComponent();
            if (component != null) {
                String packageName = component.getPackageName();
                if (packageName.equals(getPackageName())) {
                    Bundle bundle = new Bundle(1);
                    bundle.putParcelable("com.quavaren.wallaby.APP_CONFIG", _appConfig);
                    intent.putExtra("com.quavaren.wallaby.APP_CONFIG", bundle);
                }
            }
        }

        super.startActivityFromFragment(fragment, intent, requestCode, options);
    }

    @Override
    public RequestQueue getRequestQueue() {
        // Fills the fields on demand, since fragments restored inside super.onCreate can call this
        // before onCreate reaches its own initializeVolley.
        initializeVolley();
        return _requestQueue;
    }

    @Override
    public ImageLoader getImageLoader() {
        initializeVolley();
        return _imageLoader;
    }

    @Override
    public void shareItem(Shareable item) {
        if (_shareUtil == null) {
            _shareUtil = new ShareUtil(this, _twitter);
        }
        _shareUtil.shareItem(item);
    }

    @Override
    public void shareItem(Shareable item, String contentText, ShareUtil.CustomShareHandler handler) {
        if (_shareUtil == null) {
            _shareUtil = new ShareUtil(this, _twitter);
        }
        _shareUtil.shareItem(item, contentText, handler);
    }

    @Override
    public RegistrationClient getRegistrationClient() {
        return _registrationClient;
    }

    @Override
    public String getStoreUrl() {
        if (_appConfig == null) {
            return null;
        } else {
            return _appConfig.getSettings().storeUrl;
        }
    }

    @Override
    public void logEvent(EventType event, String... extras) {
        if (_analyticsUtil != null) {
            // Each event carries whether a live stream is playing at that moment.
            _analyticsUtil.logEvent(event, isStreaming(), extras);
        }
    }

    @Override
    public void showFeatureFragment(Feature feature, Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Unlike the first fragment, feature fragments go on the back stack, so Back removes them;
        // add keeps the previous fragment's view underneath.
        ft.addToBackStack(null);
        ft.add(R.id.fragmentContainerContainer, fragment);
        ft.commit();
    }

    @Override
    public void showFeatureDialogFragment(Feature feature, DialogFragment dialogFragment) {
        // Dialogs bypass the container and the back stack and all share this tag.
        dialogFragment.show(getSupportFragmentManager(), "dialog feature");
    }

    @Override
    public void showFeatureContentFragment(Feature feature, Feature.DetailDisplayType displayType, Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.addToBackStack(null);
        ft.add(R.id.fragmentContainerContainer, fragment);
        ft.commit();
    }

    @Override
    public void registerMenuChangeListener(MenuChangeListener listener) {
    }

    @Override
    public void unregisterMenuChangeListener(MenuChangeListener listener) {
    }

    @Override
    public int getContentAreaHeight() {
        View container = findViewById(R.id.fragmentContainerContainer);
        // Returns 0 until the container has been laid out, because getHeight is 0 before then.
        return container == null ? 0 : container.getHeight();
    }

    @Override
    public ArrayList<Feature> getFeaturesOfType(Feature.FeatureType type) {
        if (_appConfig == null) {
            return new ArrayList<>(0);
        } else {
            // availableOnly removes entries from the list it receives and returns that same list.
            return availableOnly(_appConfig.getFeaturesOfType(type));
        }
    }

    @Override
    public ArrayList<Feature> getFeaturesWithParent(int parentId) {
        if (_appConfig == null) {
            return new ArrayList<>(0);
        } else {
            return availableOnly(_appConfig.getFeaturesWithParent(parentId));
        }
    }

    @Override
    public boolean isDefaultWeatherUnitCelcius() {
        return _appConfig != null && _appConfig.getSettings().celsius;
    }

    @Override
    public Api getApiOfType(Api.ApiType type) {
        // This api type comes from the application, not the config: a new Jacapush is returned
        // only when the application names JACAPUSH as its push provider.
        if (type == Api.ApiType.JACAPUSH) {
            if (getApplication() instanceof PushManagerInterface && ((PushManagerInterface) getApplication()).getPushMessagingProvider() == PushManagerInterface.PushProvider.JACAPUSH) {
                return new Jacapush();
            } else {
                return null;
            }
        } else {
            if (_appConfig == null) {
                return null;
            } else {
                return _appConfig.getApiOfType(type);
            }
        }
    }

    @Override
    public boolean hasPushMessaging() {
        // True when analytics has its own push, or when the application names any provider other
        // than NONE.
        return (_analyticsUtil != null && _analyticsUtil.hasLocalyticsPush()) || (getApplication() instanceof PushManagerInterface && ((PushManagerInterface) getApplication()).getPushMessagingProvider() != PushManagerInterface.PushProvider.NONE);
    }

    @Override
    public boolean isPushMessagingEnabled() {
        return (_analyticsUtil != null && _analyticsUtil.isLocalyticsPushEnabled(_sharedPreferences)) || (getApplication() instanceof PushManagerInterface && ((PushManagerInterface) getApplication()).isPushMessagingEnabled());
    }

    @Override
    public void setPushMessagingEnabled(boolean enable) {
        // When analytics has its own push, only that preference changes and the application's
        // setting is left alone; the application is changed only otherwise.
        if (_analyticsUtil != null && _analyticsUtil.hasLocalyticsPush()) {
            Localytics.setLocalyticsPushEnabled(_sharedPreferences, enable);
        } else if (getApplication() instanceof PushManagerInterface) {
            ((PushManagerInterface) getApplication()).setPushMessagingEnabled(enable);
        }
    }

    @Override
    public boolean isSplashAdComplete(Runnable continueStartupAfterAd) {
        // Reports the ad as complete at once and never runs continueStartupAfterAd.
        return true;
    }

    @Override
    public String getAdvertisingId(boolean respectLimitAdTracking) {
        if (getApplication() instanceof AdvertisingIdInterface) {
            return ((AdvertisingIdInterface) getApplication()).getAdvertisingId(respectLimitAdTracking);
        } else {
            return null;
        }
    }

    @Override
    public void quit() {
        finish();
    }

    /**
     * Without config, _twitter comes from the first Twitter entry in the JSON api list stored
     * under "apis"; with no such key or entry it stays null.
     */
    private void initializeApis() {
        if (_appConfig == null) {
            if (!_sharedPreferences.contains("apis")) {
                return;
            }

            String apiString = _sharedPreferences.getString("apis", "");
            Iterable<Api> apis = Api.fromJsonString(apiString);
            for (Api api : apis) {
                if (api instanceof Twitter) {
                    _twitter = (Twitter) api;
                    break;
                }
            }
        } else {
            _twitter = _appConfig.getTwitterApi();
        }
    }

    /** Features whose user level the registration session does not allow are left out. */
    private ArrayList<Feature> availableOnly(ArrayList<Feature> features) {
        if (_registrationClient != null) {
            // Iterator.remove lets the list shrink during the loop without
            // ConcurrentModificationException; for example, [A, B, C] with B unavailable becomes
            // [A, C].
            for (Iterator<Feature> it = features.iterator(); it.hasNext(); ) {
                if (!_registrationClient.isFeatureAvailable(it.next())) {
                    it.remove();
                }
            }
        }
        return features;
    }

    /**
     * With a Registration feature in the config, a session whose login shows in the content area.
     * The start asks for the login; a change of user level rebuilds this screen.
     */
    private void initializeRegistration() {
        // Only the first Registration feature in the config is used.
        ArrayList<Feature> registrations = _appConfig == null ? new ArrayList<Feature>()
                : _appConfig.getFeaturesOfType(Feature.FeatureType.REGISTRATION);
        if (registrations.isEmpty()) {
            return;
        }
        _registrationClient = ((Registration) registrations.get(0)).createClient(this, new RegistrationFeatureProvider() {
            @Override
            public void onSessionStarted(boolean showLoginPrompt) {
            }

            @Override
            public void loginStarted() {
            }

            @Override
            public void loginFinished(boolean loggedIn) {
            }

            @Override
            public void onUserLevelChanged() {
                // The relaunch reuses the original intent, so the same fragment class and
                // arguments come back, filtered for the new level.
                finish();
                startActivity(getIntent());
            }

            @Override
            public void showWebsite(String url, Integer foregroundColor, Integer backgroundColor) {
                // The url goes to whatever app handles ACTION_VIEW.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });
        // The session uses the same container as the hosted fragment.
        _registrationClient.startSession(R.id.fragmentContainerContainer);
    }

    private void configureActionBar() {
        // With config the toolbar follows its settings; without it, the settings stored in
        // preferences.
        if (_appConfig != null) {
            AppConfig.Settings settings = _appConfig.getSettings();
            ActionBarConfigurator.configureToolbar(this, _toolbar, _imageLoader, settings);
        } else {
            ActionBarConfigurator.configureToolbar(this, _toolbar, _imageLoader, _sharedPreferences);
        }
    }

    private void initializeVolley() {
        if (_requestQueue == null) {
            // The cast requires the Application to implement VolleyProvider, so this activity
            // shares the application's queue and loader.
            _requestQueue = ((VolleyProvider) getApplication()).getRequestQueue();
        }

        if (_imageLoader == null) {
            _imageLoader = ((VolleyProvider) getApplication()).getImageLoader();
        }
    }

    @Override
    public void startResolutionForResult(Fragment fragment, ConnectionResult result, int requestCode) throws IntentSender.SendIntentException {
        // Started through the fragment, so the result goes to that fragment's onActivityResult
        // with requestCode.
        fragment.startIntentSenderForResult(result.getResolution().getIntentSender(), requestCode, null, 0, 0, 0, null);
    }

    @Override
    public void startResolutionForResult(Fragment fragment, Status result, int requestCode) throws IntentSender.SendIntentException {
        // The same as above, for a Status instead of a ConnectionResult.
        fragment.startIntentSenderForResult(result.getResolution().getIntentSender(), requestCode, null, 0, 0, 0, null);
    }
}
