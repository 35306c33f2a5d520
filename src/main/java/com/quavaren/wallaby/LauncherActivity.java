/*
 * Drives startup as one chain: onCreate reads the advertising id on a background thread and calls
 * loadAppConfig, which answers from the Volley cache at once or queues a network request. Both
 * routes reach onResponse, which either opens the home screen or hands control to a registration
 * session whose callbacks (onSessionStarted, loginFinished) lead to openHome. Failures, including
 * a config without top-level features, end in onErrorResponse, which shows a status text unless a
 * cached config came with the error. Queued requests carry the activity as their tag, so onStop
 * can drop them.
 */
package com.quavaren.wallaby;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.registration.RegistrationFeatureProvider;
import com.quavaren.volley.AuthRequest;
import com.quavaren.volley.VolleyErrorWithCachedResponse;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.AppConfig;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureHostFragment;
import com.quavaren.wallaby.feature.Registration;
import com.quavaren.wallaby.util.Installation;

import java.util.List;

/**
 * The app's start: loads the app config, keeps its APIs in the "apis" preference and opens the
 * home feature (the config's first top-level feature) in FragmentContainerActivity with the
 * config. A failed load says so. With a Registration feature in the config, its session runs first:
 * the welcome shows when the session asks for it, and the home opens when the login closes.
 */
public class LauncherActivity extends AppCompatActivity implements Response.Listener<AppConfig>, Response.ErrorListener,
        RegistrationFeatureProvider {
    private static final String TAG = "LauncherActivity";

    private SharedPreferences _sharedPreferences;
    private RequestQueue _requestQueue;
    private AppConfig _appConfig;
    private RegistrationClient _registrationClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
        _sharedPreferences = getSharedPreferences("settings", MODE_PRIVATE);
        _requestQueue = ((VolleyProvider) getApplication()).getRequestQueue();

        // The advertising id lookup blocks, so it runs on its own thread; a failure is only
        // logged, and the config load does not wait for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
                    ((AdvertisingIdInterface) getApplication()).setAdvertisingIdInfo(info);
                } catch (Exception e) {
                    Log.w(TAG, "No advertising id: " + e);
                }
            }
        }).start();

        loadAppConfig();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Drops any config request still queued under this activity's tag, so its listener is not
        // called after the activity stops.
        _requestQueue.cancelAll(this);
    }

    /** As WallabyMediaBrowserService.loadAppConfig. */
    private void loadAppConfig() {
        PackageInfo info;
        try {
            info = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The lookup is for the app's own package; a failure is turned into an unchecked
            // exception rather than handled.
            throw new RuntimeException(e);
        }

        AuthRequest.AuthInfo authInfo = new AuthRequest.AuthInfo(getString(R.string.wallaby_key),
                getString(R.string.wallaby_secret),
                Installation.getIdentifier(this),
                getString(R.string.app_name),
                info.versionName,
                getString(R.string.wallaby_library_name),
                getString(R.string.wallaby_library_version));
        // The server comes from the "com.quavaren.wallaby.WALLABY_SERVER" setting when present,
        // else from the built-in resource; the endpoint also carries the API version, the package
        // name and the version code, so each version code asks its own endpoint.
        String endpoint = getString(R.string.wallaby_appconfig_endpoint_format,
                _sharedPreferences.getString("com.quavaren.wallaby.WALLABY_SERVER", getString(R.string.wallaby_server)),
                getString(R.string.wallaby_api_version),
                info.packageName,
                info.versionCode);
        AppConfig.AppConfigRequest request = new AppConfig.AppConfigRequest(endpoint, authInfo, this, this);
        // A cached config answers synchronously through onResponse, and no network request is
        // made; the request is tagged and queued only on a cache miss.
        AppConfig appConfig = request.loadFromCache(_requestQueue.getCache());
        if (appConfig == null) {
            request.setTag(this);
            _requestQueue.add(request);
        } else {
            onResponse(appConfig);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // A failed load that still carries a cached response is treated as a success with the
        // stale config.
        if (error instanceof VolleyErrorWithCachedResponse) {
            Log.w(TAG, "Config not loaded, using the cached one: " + error.getCause());
            onResponse((AppConfig) ((VolleyErrorWithCachedResponse) error).response);
            return;
        }
        Log.e(TAG, "Config not loaded: " + error, error);
        // Only the spinner is hidden and a message shown; the activity stays open, and nothing
        // retries the load.
        findViewById(R.id.launcherProgress).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.launcherStatus)).setText(R.string.launcher_config_error);
    }

    @Override
    public void onResponse(AppConfig appConfig) {
        // Parent 0 selects the top-level features; openHome later uses the first of them as the
        // home screen.
        List<Feature> home = appConfig.getFeaturesWithParent(0);
        if (home.isEmpty()) {
            // An empty config goes through the error path, so the user sees the same message as
            // for a failed load.
            onErrorResponse(new VolleyError("The config has no top-level feature"));
            return;
        }
        // The APIs are stored before any registration step, so they are in place even if the login
        // never finishes.
        _sharedPreferences.edit().putString("apis", appConfig.getApisJson()).apply();
        _appConfig = appConfig;

        List<Feature> registrations = appConfig.getFeaturesOfType(Feature.FeatureType.REGISTRATION);
        if (registrations.isEmpty()) {
            openHome();
        } else {
            // Only the first registration feature is used; this activity serves as both the
            // client's host and its listener, and the session draws into the window's content
            // view.
            _registrationClient = ((Registration) registrations.get(0)).createClient(this, this);
            _registrationClient.startSession(android.R.id.content);
        }
    }

    /** Once: a silent profile load may finish the login after the session started. */
    private void openHome() {
        // finish() below makes isFinishing true, so a second call, such as loginFinished after
        // onSessionStarted already opened the home, does nothing.
        if (isFinishing()) {
            return;
        }
        List<Feature> home = _appConfig.getFeaturesWithParent(0);
        // The config travels as a Bundle extra that holds the parcelable under the same key.
        Bundle config = new Bundle(1);
        config.putParcelable("com.quavaren.wallaby.APP_CONFIG", _appConfig);
        startActivity(FragmentContainerActivity.createIntent(this, FeatureHostFragment.class.getName(),
                FeatureHostFragment.createArguments(home.get(0)))
                .putExtra("com.quavaren.wallaby.APP_CONFIG", config));
        finish();
    }

    @Override
    public void onBackPressed() {
        // The registration screens handle Back first; the activity closes only when there is no
        // client or the client declines.
        if (_registrationClient == null || !_registrationClient.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onSessionStarted(boolean showLoginPrompt) {
        if (showLoginPrompt) {
            // The welcome is drawn over the launcher; the home opens later through loginFinished.
            _registrationClient.showWelcome(android.R.id.content);
        } else {
            openHome();
        }
    }

    @Override
    public void loginStarted() {
    }

    @Override
    public void loginFinished(boolean loggedIn) {
        // The home opens whether or not the login succeeded.
        openHome();
    }

    @Override
    public void onUserLevelChanged() {
    }

    @Override
    public void showWebsite(String url, Integer foregroundColor, Integer backgroundColor) {
        // The colours are ignored; the page opens in whatever app handles a VIEW intent for the
        // URL.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
