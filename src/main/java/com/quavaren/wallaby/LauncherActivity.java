package com.quavaren.wallaby;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.quavaren.volley.AuthRequest;
import com.quavaren.volley.VolleyErrorWithCachedResponse;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.AppConfig;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureHostFragment;

import java.util.List;

/**
 * The app's start: loads the app config, keeps its APIs in the "apis" preference and opens the
 * home feature (the config's first top-level feature) in FragmentContainerActivity with the
 * config. A failed load says so.
 */
public class LauncherActivity extends AppCompatActivity implements Response.Listener<AppConfig>, Response.ErrorListener {
    private static final String TAG = "LauncherActivity";

    private SharedPreferences _sharedPreferences;
    private RequestQueue _requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
        _sharedPreferences = getSharedPreferences("settings", MODE_PRIVATE);
        _requestQueue = ((VolleyProvider) getApplication()).getRequestQueue();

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
        _requestQueue.cancelAll(this);
    }

    /** As WallabyMediaBrowserService.loadAppConfig. */
    private void loadAppConfig() {
        PackageInfo info;
        try {
            info = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }

        AuthRequest.AuthInfo authInfo = new AuthRequest.AuthInfo(getString(R.string.wallaby_key),
                getString(R.string.wallaby_secret),
                null,
                getString(R.string.app_name),
                info.versionName,
                getString(R.string.wallaby_library_name),
                getString(R.string.wallaby_library_version));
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

    @Override
    public void onErrorResponse(VolleyError error) {
        if (error instanceof VolleyErrorWithCachedResponse) {
            Log.w(TAG, "Config not loaded, using the cached one: " + error.getCause());
            onResponse((AppConfig) ((VolleyErrorWithCachedResponse) error).response);
            return;
        }
        Log.e(TAG, "Config not loaded: " + error, error);
        findViewById(R.id.launcherProgress).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.launcherStatus)).setText(R.string.launcher_config_error);
    }

    @Override
    public void onResponse(AppConfig appConfig) {
        List<Feature> home = appConfig.getFeaturesWithParent(0);
        if (home.isEmpty()) {
            onErrorResponse(new VolleyError("The config has no top-level feature"));
            return;
        }
        _sharedPreferences.edit().putString("apis", appConfig.getApisJson()).apply();

        Bundle config = new Bundle(1);
        config.putParcelable("com.quavaren.wallaby.APP_CONFIG", appConfig);
        startActivity(FragmentContainerActivity.createIntent(this, FeatureHostFragment.class.getName(),
                FeatureHostFragment.createArguments(home.get(0)))
                .putExtra("com.quavaren.wallaby.APP_CONFIG", config));
        finish();
    }
}
