/*
 * Shows the current weather for the device's coarse location inside a fragment, with a button to
 * turn the feature on. A refresh runs from updateLocation, which checks location settings and Play
 * services and connects a GoogleApiClient, through onConnected and continueLocationUpdate, which
 * gets the location permission and asks for one fix, to onLocationChanged, which sends a Volley
 * JSON request whose reply is parsed into Weather and drawn by updateDisplay. updateDisplay also
 * schedules the next refresh 15 minutes later through _handler. The on/off and unit settings live
 * in SharedPreferences and are shared with other screens through AppSettings broadcasts. The host
 * context must implement VolleyProvider and PlayServicesSupportProvider, and view fields exist
 * only between onCreateView and onDestroyView.
 */
package com.quavaren.wallaby;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.ButterKnife;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.snackbar.Snackbar;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.Weather;
import com.quavaren.wallaby.feature.AppSettings;
import com.quavaren.wallaby.feature.FeatureColors;
import com.jacobsmedia.view.AlertDialogFragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the Play services connection callbacks, the location listener and both Volley
 * listeners itself, so each of those APIs is handed `this` as its callback.
 */
public class WeatherFragment extends Fragment implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener,
        Response.Listener<JSONObject>,
        Response.ErrorListener {

    private static final String TAG = WeatherFragment.class.getSimpleName();
    private static final String KEY_TEXT_COLOR = "com.quavaren.wallaby.TEXT_COLOR";
    private static final String KEY_CELSIUS = "com.quavaren.wallaby.APP_SETTING_CELSIUS";
    /**
     * Preference key for the on/off switch; every read in this class defaults to true, so weather
     * counts as on until something stores false.
     */
    private static final String KEY_LOCATION_UPDATE_ENABLED = "com.quavaren.wallaby.WEATHER_ENABLED";
    private static final String KEY_LOCATION_UPDATE_CELSIUS = "com.quavaren.wallaby.WEATHER_CELSIUS";
    /**
     * Saved-state key that carries _isResolvingError across fragment recreation.
     */
    private static final String KEY_IS_RESOLVING_ERROR = "com.quavaren.wallaby.IS_RESOLVING_ERROR";

    /**
     * Request codes that let onActivityResult and onRequestPermissionsResult pick out their own
     * results.
     */
    private static final int REQUEST_RESOLVE_ERROR = 20149;
    private static final int REQUEST_PERMISSIONS = 246;

    /**
     * 15 * 60000 ms = 900000 ms, the 15-minute gap between automatic refreshes.
     */
    private static final long LOCATION_UPDATE_TIMEOUT = 15 * 60000;

    /**
     * Read once when the class loads, so formatting keeps that locale even if the default changes
     * later.
     */
    private static final Locale DEFAULT_LOCALE = Locale.getDefault();
    /**
     * Full weekday name, stand-alone month name and day of month; updateLocation upper-cases the
     * result.
     */
    private static final SimpleDateFormat DATE_FORMAT  = new SimpleDateFormat("EEEE, LLLL d", DEFAULT_LOCALE);

    /**
     * The text colour tints every label and the divider; the celsius flag is only a fallback for
     * when the unit preference was never stored (see onAttach).
     */
    public static WeatherFragment newInstance(int rgb, boolean celsius) {
        WeatherFragment fragment = new WeatherFragment();

        Bundle args = new Bundle(2);
        args.putInt(KEY_TEXT_COLOR, rgb);
        args.putBoolean(KEY_CELSIUS, celsius);
        fragment.setArguments(args);

        return fragment;
    }

    public static boolean isWeatherEnabled(SharedPreferences preferences) {
        return preferences.getBoolean(KEY_LOCATION_UPDATE_ENABLED, true);
    }

    public static void setWeatherEnabled(SharedPreferences preferences, boolean enabled) {
        preferences.edit().putBoolean(KEY_LOCATION_UPDATE_ENABLED, enabled).apply();
    }

    /**
     * Returns defaultValue until setWeatherUnitCelcius has stored a choice.
     */
    public static boolean isWeatherUnitCelcius(SharedPreferences preferences, boolean defaultValue) {
        return preferences.getBoolean(KEY_LOCATION_UPDATE_CELSIUS, defaultValue);
    }

    public static void setWeatherUnitCelcius(SharedPreferences preferences, boolean celsius) {
        preferences.edit().putBoolean(KEY_LOCATION_UPDATE_CELSIUS, celsius).apply();
    }

    /**
     * Both providers are the host context itself, cast in onAttach.
     */
    private VolleyProvider _volleyProvider;
    private PlayServicesSupportProvider _playServicesSupportProvider;

    /**
     * Latest weather request, kept so that a newer request or onClosed can cancel it.
     */
    private JsonObjectRequest _request;

    /**
     * Null when no connection exists, after a failure or suspension, and after
     * disconnectLocationClient.
     */
    private GoogleApiClient _googleApiClient;
    /**
     * Cached result of checkPlayServices; the raw result code is kept for the error dialog in
     * showPlayServicesResolution.
     */
    private boolean _isPlayServicesAvailable = false;
    private int _playServicesResultCode = 0;
    /**
     * True while a Play services resolution is open, so onConnectionFailed does not start a second
     * one; saved and restored across recreation.
     */
    private boolean _isResolvingError = false;
    /**
     * Set when the location permission is refused and consumed by the next onResume, which turns
     * weather off and offers the app settings.
     */
    private boolean _wasPermissionDenied;

    private SharedPreferences _sharedPreferences;
    private String _endpointFormat;
    private String _apiKey;
    private String _imageLinkFormat;
    private String _temperatureFormat;
    private String _temperatureFormatCelsius;
    private boolean _isUnitCelsius;
    /**
     * Zero means no display update yet, which makes onOpened schedule the first refresh after its
     * 100 ms minimum.
     */
    private long _lastLocationUpdate = 0L;
    /**
     * Last successfully parsed weather, redrawn when a request fails or the unit changes.
     */
    private Weather _lastResponse;

    private final Handler _handler = new Handler();
    /**
     * Posted on _handler for delayed refreshes; each poster removes it first so only one run is
     * pending.
     */
    private final Runnable _updateRunnable = new Runnable() {
        @Override
        public void run() {
            updateLocation();
        }
    };
    /**
     * True from this fragment's own setting broadcast until the receiver sees it come back, so
     * that one echo is skipped.
     */
    private boolean _broadcastingSettingChange;

    /**
     * View fields filled by inject and set back to null by reset.
     */
    View _content;
    TextView _turnOnButton;
    TextView _status;
    TextView _temperature;
    View _progress;
    NetworkImageView _image;
    TextView _date;
    ImageView _divider;

    /**
     * The WEATHER value is checked first; only when the intent carries none is it read as a
     * WEATHER_UNIT change, and a unit change just redraws the last response without a new request.
     */
    private BroadcastReceiver _settingChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive: " + intent.getAction() + " " + intent.getType() +
                    (_broadcastingSettingChange ? " (from self)" : ""));
            // Ignores exactly one incoming broadcast after each own broadcast, clearing the flag
            // as it does.
            if (_broadcastingSettingChange) {
                _broadcastingSettingChange = false;
            } else {
                Boolean value = AppSettings.getBooleanBroadcastValueForSetting(AppSettings.SettingType.WEATHER, intent);
                if (value != null) {
                    if (value) {
                        enableWeather();
                    } else {
                        // Turning off from elsewhere only hides the content and stops location
                        // updates; the preference is not written here.
                        showWeather(false);
                    }
                } else {
                    value = AppSettings.getBooleanBroadcastValueForSetting(AppSettings.SettingType.WEATHER_UNIT, intent);
                    if (value != null) {
                        _isUnitCelsius = value;
                        if (_lastResponse != null) {
                            updateDisplay(_lastResponse);
                        }
                    }
                }
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host that does not implement these interfaces fails here with a ClassCastException.
        _volleyProvider = (VolleyProvider) context;
        _playServicesSupportProvider = (PlayServicesSupportProvider) context;

        Resources res = getResources();
        _endpointFormat = res.getString(R.string.weather_api_endpoint_format);
        _apiKey = res.getString(R.string.settings_weather_api_key);
        _imageLinkFormat = res.getString(R.string.weather_image_link_format);
        _temperatureFormat = res.getString(R.string.weather_temperature_format);
        _temperatureFormatCelsius = res.getString(R.string.weather_temperature_celsius_format);

        _sharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // A stored unit preference wins; the newInstance argument only fills in when nothing is
        // stored.
        _isUnitCelsius = isWeatherUnitCelcius(_sharedPreferences, getArguments().getBoolean(KEY_CELSIUS));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Restoring the flag keeps a resolution that was open before recreation from being started
        // again.
        if (savedInstanceState != null) {
            _isResolvingError = savedInstanceState.getBoolean(KEY_IS_RESOLVING_ERROR);
        }

        View rootView = inflater.inflate(R.layout.fragment_weather, container, false);
        // Consumes every touch that reaches the root view and turns a release into performClick.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    v.performClick();
                }
                return true;
            }
        });

        // Must run before the colouring below, since it fills the view fields.
        inject(this, rootView);

        int rgb = getArguments().getInt(KEY_TEXT_COLOR);
        _turnOnButton.setTextColor(rgb);
        _date.setTextColor(rgb);
        _temperature.setTextColor(rgb);
        _status.setTextColor(rgb);

        Resources resources = getResources();
        _divider.setImageDrawable(FeatureColors.createDividerDrawable(resources, rgb, FeatureColors.ImagePosition.NONE));

        return rootView;
    }

    @Override
    public void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
        // Registered here and unregistered in onStop, so setting changes are only heard while the
        // fragment is started.
        AppSettings.registerSettingChangeReceiverForSettings(getContext(), _settingChangedReceiver,
                AppSettings.SettingType.WEATHER, AppSettings.SettingType.WEATHER_UNIT);
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();

        // Handling of a denied permission is deferred from onRequestPermissionsResult to here:
        // weather is switched off, the change is broadcast and a snackbar offers the app settings.
        if (_wasPermissionDenied) {
            _wasPermissionDenied = false;
            disableWeather();
            showPermissionInfo();
        }
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        // Pausing cancels the pending refresh and any weather request; the location client stays
        // connected until onStop.
        onClosed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_IS_RESOLVING_ERROR, _isResolvingError);
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(_settingChangedReceiver);
        // Drops the Play services connection so the next refresh builds a new client.
        disconnectLocationClient();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        reset(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Clears the resolving flag for any result; only a successful resolution starts a fresh
        // update from the top.
        if (requestCode == REQUEST_RESOLVE_ERROR) {
            _isResolvingError = false;
            if (resultCode == Activity.RESULT_OK) {
                updateLocation();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSIONS) {
            // An empty result array, as when the request is interrupted, counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                continueLocationUpdate();
            } else {
                _wasPermissionDenied = true;
            }
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // While a resolution is running, further failures are ignored.
        if (_isResolvingError) {
            return;
        }

        // Clearing the client makes the next updateLocation build a new one instead of reusing the
        // failed client.
        _googleApiClient = null;

        // See whether we can resolve the failure.
        if (connectionResult.hasResolution()) {
            try {
                _isResolvingError = true;
                _playServicesSupportProvider.startResolutionForResult(this, connectionResult, REQUEST_RESOLVE_ERROR);
            } catch (IntentSender.SendIntentException e) {
                // There was an error with the resolution intent.
                Log.e(TAG, "Unable to start play services connection resultion: " + e.getMessage(), e);
            }
        } else {
            // With no resolution available, the user only sees an alert; the turn-on state is left
            // as it is.
            AlertDialogFragment.newInstance(R.string.weather_unable_to_get_location, false)
                    .show(getChildFragmentManager(), "alert");
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Connection is the point where the permission check and the location request can proceed.
        continueLocationUpdate();
    }

    @Override
    public void onConnectionSuspended(int i) {
        _googleApiClient = null;
    }

    /**
     * One fix is enough: updates are removed before the weather request so no further fixes
     * arrive.
     */
    @Override
    public void onLocationChanged(Location location) {
        Log.d(TAG, "Geolocation Result - Accuracy: " + location.getAccuracy() +
                ", Age: " + (System.currentTimeMillis() - location.getTime()));
        LocationServices.FusedLocationApi.removeLocationUpdates(_googleApiClient, this);
        requestWeather(location.getLatitude(), location.getLongitude());
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.e(TAG, "Error loading weather data: " + error.getMessage(), error);
        // Redrawing the last response also reschedules the next refresh, so a failure waits the
        // full 15 minutes; if nothing was loaded yet, only the reschedule happens.
        updateDisplay(_lastResponse);
    }

    @Override
    public void onResponse(JSONObject response) {
        try {
            // Parsing happens in the Weather constructor; malformed JSON falls back to the last
            // response just as a network error does.
            updateDisplay(new Weather(response));
        } catch (JSONException e) {
            Log.e(TAG, "JSONException parsing weather data: " + e.getMessage(), e);
            updateDisplay(_lastResponse);
        }
    }

    /**
     * Stores "on", marks the coming broadcast as its own so the receiver skips it, tells other
     * screens, then starts the checks in enableWeather.
     */
    public void onTurnOnClick() {
        _sharedPreferences.edit().putBoolean(KEY_LOCATION_UPDATE_ENABLED, true).apply();

        _broadcastingSettingChange = true;
        AppSettings.broadcastSettingChange(getActivity(), AppSettings.SettingType.WEATHER, true);

        enableWeather();
    }

    /**
     * Schedules a refresh for when the 15 minutes since the last display update run out: updated
     * 10 minutes ago gives 900000 - 600000 = 300000 ms; never updated gives a large negative
     * value, raised to 100 ms.
     */
    public void onOpened() {
        Log.d(TAG, "onOpened");
        if (_sharedPreferences.getBoolean(KEY_LOCATION_UPDATE_ENABLED, true)) {
            long elapsed = System.currentTimeMillis() - _lastLocationUpdate;
            long timeout = LOCATION_UPDATE_TIMEOUT - elapsed;
            timeout = Math.max(100, timeout);
            // Removing first keeps a second opening from leaving two refreshes pending.
            _handler.removeCallbacks(_updateRunnable);
            _handler.postDelayed(_updateRunnable, timeout);
        } else {
            showWeather(false);
        }
    }

    /**
     * Location updates and the client are not touched here, so a fix that arrives later still
     * sends a weather request.
     */
    public void onClosed() {
        Log.d(TAG, "onClosed");
        _handler.removeCallbacks(_updateRunnable);
        if (_request != null) {
            _request.cancel();
        }
    }

    /**
     * Checks run in order: device location setting, then Play services (queried only if not
     * already cached as available), then the update; each failing check shows its own dialog
     * instead of updating.
     */
    private void enableWeather() {
        if (!isLocationEnabled()) {
            showLocationSettings();
        } else if (!_isPlayServicesAvailable && !checkPlayServices()) {
            showPlayServicesResolution();
        } else {
            updateLocation();
        }
    }

    /**
     * Mirrors onTurnOnClick: stores "off", marks and sends its own broadcast, then shows the
     * turn-on button.
     */
    private void disableWeather() {
        _sharedPreferences.edit().putBoolean(KEY_LOCATION_UPDATE_ENABLED, false).apply();

        _broadcastingSettingChange = true;
        AppSettings.broadcastSettingChange(getActivity(), AppSettings.SettingType.WEATHER, false);

        showWeather(false);
    }

    /**
     * Repeats the enable checks without dialogs; if any fails it only shows the turn-on button and
     * returns false, otherwise it returns true once a location request is on its way.
     */
    private boolean updateLocation() {
        if (_sharedPreferences.getBoolean(KEY_LOCATION_UPDATE_ENABLED, true) && isLocationEnabled() &&
                (_isPlayServicesAvailable || checkPlayServices())) {
            // The date label reflects when the refresh started, not when weather arrived.
            _date.setText(DATE_FORMAT.format(new Date()).toUpperCase(DEFAULT_LOCALE));
            _progress.setVisibility(View.VISIBLE);
            _status.setText(R.string.weather_getting_location);
            showWeather(true);

            // A connected client is reused; otherwise a new one is built and connected, and
            // onConnected continues the flow.
            if (_googleApiClient != null && _googleApiClient.isConnected()) {
                continueLocationUpdate();
            } else {
                // A client still connecting is dropped for the new one.
                disconnectLocationClient();
                GoogleApiClient.Builder builder = new GoogleApiClient.Builder(getActivity());
                builder.addConnectionCallbacks(this);
                builder.addOnConnectionFailedListener(this);
                builder.addApi(LocationServices.API);

                _googleApiClient = builder.build();
                _googleApiClient.connect();
            }

            return true;
        } else {
            showWeather(false);
            return false;
        }
    }

    @SuppressLint("MissingPermission")
    private void continueLocationUpdate() {
        // Without coarse location permission, either a rationale dialog (positive asks, negative
        // turns weather off) or the system prompt is shown; the result returns through
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)) {
                AlertDialogFragment dialog = AlertDialogFragment.newInstance(
                        getString(R.string.weather_needs_permission_format, getString(R.string.app_name)), true);
                dialog.setAlertDialogFragmentListener(new AlertDialogFragment.AlertDialogFragmentListener() {
                    @Override
                    public void onAlertDialogPositiveButton(AlertDialogFragment fragment) {
                        requestPermissions(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_PERMISSIONS);
                    }

                    @Override
                    public void onAlertDialogNegativeButton(AlertDialogFragment fragment) {
                        disableWeather();
                    }
                });
                dialog.show(getChildFragmentManager(), "permission rationale");
            } else {
                requestPermissions(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_PERMISSIONS);
            }
        } else {
            // Removing any earlier request on this client first leaves at most one pending
            // listener; the new request asks for a single balanced-power fix at a 500 ms interval.
            LocationServices.FusedLocationApi.removeLocationUpdates(_googleApiClient, this);
            LocationRequest request = LocationRequest.create();
            request.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            request.setInterval(500);
            request.setFastestInterval(500);
            request.setNumUpdates(1);
            LocationServices.FusedLocationApi.requestLocationUpdates(_googleApiClient, request, this);
        }
    }

    private void disconnectLocationClient() {
        // Safe to call repeatedly; it does nothing once the client is null.
        if (_googleApiClient != null) {
            _googleApiClient.disconnect();
            _googleApiClient = null;
        }
    }

    private void showWeather(boolean weather) {
        if (weather) {
            _turnOnButton.setVisibility(View.GONE);
            _content.setVisibility(View.VISIBLE);
        } else {
            _turnOnButton.setVisibility(View.VISIBLE);
            _content.setVisibility(View.GONE);
            // Hiding stops location updates when a client exists, but does not cancel a weather
            // request already sent.
            if (_googleApiClient != null) {
                LocationServices.FusedLocationApi.removeLocationUpdates(_googleApiClient, this);
            }
        }
    }

    private void requestWeather(double latitude, double longitude) {
        // The endpoint format receives latitude, longitude and the API key in that order.
        String url = String.format(DEFAULT_LOCALE, _endpointFormat, latitude, longitude, _apiKey);
        // Cancelling the older request keeps its reply from overwriting the newer one, since
        // Volley does not deliver responses for cancelled requests.
        if (_request != null) {
            _request.cancel();
        }
        _request = new JsonObjectRequest(url, null, this, this);
        _volleyProvider.getRequestQueue().add(_request);
    }

    private void updateDisplay(Weather data) {
        // The timestamp and the next refresh are set even when data is null, so both failures and
        // successes restart the 15-minute wait.
        _lastLocationUpdate = System.currentTimeMillis();
        _handler.removeCallbacks(_updateRunnable);
        _handler.postDelayed(_updateRunnable, LOCATION_UPDATE_TIMEOUT);

        // With null data the previous display stays, including a visible progress indicator if no
        // weather was ever shown.
        if (data != null) {
            _lastResponse = data;
            _image.setImageUrl(String.format(DEFAULT_LOCALE, _imageLinkFormat, data.icon),
                    _volleyProvider.getImageLoader());
            _image.setContentDescription(data.description);
            // Picks the celsius or the other temperature field of Weather and its matching format
            // string according to the current unit.
            if (_isUnitCelsius) {
                _temperature.setText(String.format(DEFAULT_LOCALE, _temperatureFormatCelsius, data.celsius));
            } else {
                _temperature.setText(String.format(DEFAULT_LOCALE, _temperatureFormat, data.temperature));
            }
            _status.setText(data.city.toUpperCase(DEFAULT_LOCALE));
            _progress.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Refreshes both the cached flag and the result code on every call.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        _playServicesResultCode = apiAvailability.isGooglePlayServicesAvailable(getContext());
        if (_playServicesResultCode == ConnectionResult.SUCCESS) {
            _isPlayServicesAvailable = true;
        } else {
            _isPlayServicesAvailable = false;
        }
        return _isPlayServicesAvailable;
    }

    private boolean isLocationEnabled() {
        // From KitKat the LOCATION_MODE setting decides; if it is missing, or on older versions, a
        // non-empty list of allowed providers counts as enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                int locationMode = Settings.Secure.getInt(getActivity().getContentResolver(), Settings.Secure.LOCATION_MODE);
                return locationMode != Settings.Secure.LOCATION_MODE_OFF;
            } catch (Settings.SettingNotFoundException e) {
                // Fall back to the allowed providers setting.
            }
        }

        String locationProviders = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        return !TextUtils.isEmpty(locationProviders);
    }

    private void showPermissionInfo() {
        // Opens this app's details page in a new task that is kept out of history and recents.
        final Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getContext().getPackageName()))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                .addCategory(Intent.CATEGORY_DEFAULT);

        // The snackbar appears only when some activity can handle the settings intent; otherwise
        // the user sees nothing.
        if (settingsIntent.resolveActivity(getContext().getPackageManager()) != null) {
            Snackbar snackbar = Snackbar.make(_turnOnButton,
                    getString(R.string.weather_needs_permission_format, getString(R.string.app_name)),
                    Snackbar.LENGTH_LONG);
            snackbar.setAction(R.string.weather_change_settings, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(settingsIntent);
                }
            });
            snackbar.show();
        }
    }

    private void showLocationSettings() {
        // The positive button opens the location source settings when available; the negative
        // button does nothing.
        AlertDialogFragment dialog = AlertDialogFragment.newInstance(R.string.weather_location_settings, true);
        dialog.setAlertDialogFragmentListener(new AlertDialogFragment.AlertDialogFragmentListener() {
            @Override
            public void onAlertDialogPositiveButton(AlertDialogFragment dialog) {
                Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                if (settingsIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(settingsIntent);
                }
            }

            @Override
            public void onAlertDialogNegativeButton(AlertDialogFragment dialog) {

            }
        });
        dialog.show(getChildFragmentManager(), "alert");
    }

    private void showPlayServicesResolution() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        // Uses the result code stored by the last checkPlayServices call, which enableWeather runs
        // just before calling this.
        apiAvailability.showErrorDialogFragment(getActivity(), _playServicesResultCode, REQUEST_RESOLVE_ERROR);
    }

    /**
     * Binds the eight view fields by id from the inflated root and wires the turn-on button to
     * onTurnOnClick; the text argument names the field in the error raised when an id is missing.
     */
    public static void inject(final WeatherFragment target, Object source) {
        ButterKnife.Finder finder = ButterKnife.Finder.VIEW;
        target._content = finder.findRequiredView(source, R.id.weatherContent, "field '_content'");
        View turnOnButton = finder.findRequiredView(source, R.id.weatherTurnOnButton,
                "field '_turnOnButton' and method 'onTurnOnClick'");
        target._turnOnButton = (TextView) turnOnButton;
        turnOnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                target.onTurnOnClick();
            }
        });
        target._status = (TextView) finder.findRequiredView(source, R.id.weatherStatus, "field '_status'");
        target._temperature = (TextView) finder.findRequiredView(source, R.id.weatherTemperature, "field '_temperature'");
        target._progress = finder.findRequiredView(source, R.id.weatherProgress, "field '_progress'");
        target._image = (NetworkImageView) finder.findRequiredView(source, R.id.weatherImage, "field '_image'");
        target._date = (TextView) finder.findRequiredView(source, R.id.weatherDate, "field '_date'");
        target._divider = (ImageView) finder.findRequiredView(source, R.id.weatherDivider, "field '_divider'");
    }

    /**
     * Nulls every view field, so code that runs after onDestroyView must not touch the views.
     */
    public static void reset(WeatherFragment target) {
        target._content = null;
        target._turnOnButton = null;
        target._status = null;
        target._temperature = null;
        target._progress = null;
        target._image = null;
        target._date = null;
        target._divider = null;
    }
}
