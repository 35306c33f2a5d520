/*
 * Signs users in or up against an Auth0 database connection and keeps their email, tokens and
 * profile metadata in private shared preferences. It then answers feature user-level rules from
 * that metadata. The constructor restores a stored login and quietly refreshes the profile.
 * startSession decides whether the provider should prompt for login. A login or sign-up runs
 * through CredentialsListener, then onUserLoggedIn stores the tokens and starts a
 * UserProfileListener. That listener fetches the profile, renews the ID token once if needed, and
 * ends in onUserProfileLoaded or logout. Network results are posted through one Handler, and all
 * requests share one progress dialog; a new request of a kind cancels the previous one.
 */
package com.quavaren.registration;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.widget.EditText;

import androidx.collection.ArrayMap;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.auth0.android.Auth0;
import com.auth0.android.authentication.AuthenticationAPIClient;
import com.auth0.android.authentication.AuthenticationException;
import com.auth0.android.authentication.request.SignUpRequest;
import com.auth0.android.callback.BaseCallback;
import com.auth0.android.result.Credentials;
import com.auth0.android.result.Delegation;
import com.auth0.android.result.UserProfile;
import com.quavaren.wallaby.R;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.Registration;
import com.jacobsmedia.view.AlertDialogFragment;
import com.jacobsmedia.view.ProgressDialogFragment;
import com.jacobsmedia.view.TextDialogFragment;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Auth0Client extends RegistrationClient {
    private static final String TAG = "Auth0Client";

    private final FragmentActivity _activity;
    private final RegistrationFeatureProvider _provider;
    private final Registration _feature;
    /**
     * Built without a Looper argument, so it posts to the looper of the thread that constructs the
     * client; network callbacks route fragment and dialog work through it.
     */
    private final Handler _handler = new Handler();
    /**
     * Holds EMAIL, ID, ACCESS, REFRESH, METADATA and REMINDER; logout removes all six.
     */
    private final SharedPreferences _sharedPreferences;

    private final AuthenticationAPIClient _authenticationClient;
    private final String _databaseConnection;
    private final boolean _shouldShowOnLaunch;

    // True during this instance of the app if startSession was called:
    private boolean _didStartSession = false;
    /**
     * Set by startSession; while it is still 0, showEmailLogin does nothing.
     */
    private int _loginFragmentContainerId;
    private Auth0LoginFragment _loginFragment;
    private Auth0LoyaltyFragment _loyaltyFragment;
    /**
     * At most one login or sign-up is tracked; starting another cancels this one first, and a
     * finished listener clears the field itself.
     */
    private CredentialsListener _credentialsListener;
    /**
     * At most one profile fetch is tracked; loadUserProfile cancels the previous one before
     * starting a new one.
     */
    private UserProfileListener _userProfileListener;
    /**
     * One non-cancelable dialog shared by every request, so each show is guarded by isAdded to
     * avoid adding it twice.
     */
    private ProgressDialogFragment _loading;

    /**
     * A non-null value is the only thing isLoggedIn checks; the tokens may be stale while this is
     * set.
     */
    private String _email;
    /**
     * Metadata from the last loaded or stored profile, or null when none is stored or it failed to
     * parse; every user-level rule reads it.
     */
    private Map<String, Object> _userMetadata;

    public Auth0Client(final FragmentActivity activity,
                       RegistrationFeatureProvider provider,
                       final Registration feature,
                       String clientId,
                       String domain,
                       String databaseConnection,
                       boolean shouldShowOnLaunch) {
        _activity = activity;
        _provider = provider;
        _feature = feature;
        _sharedPreferences = activity.getSharedPreferences("Auth0Prefs", Context.MODE_PRIVATE);

        final Auth0 auth0 = new Auth0(clientId, domain);
        _authenticationClient = new AuthenticationAPIClient(auth0);
        _databaseConnection = databaseConnection;
        _shouldShowOnLaunch = shouldShowOnLaunch;

        // Build progress dialog
        _loading = ProgressDialogFragment.newInstance(R.string.triton_loading);
        _loading.setIndeterminate(true);
        _loading.setCancelable(false);

        // An empty default means no stored login, so nothing is restored and no profile fetch
        // starts.
        final String email = _sharedPreferences.getString("EMAIL", "");
        if (!TextUtils.isEmpty(email)) {
            _email = email;
            if (_sharedPreferences.contains("METADATA")) {
                try {
                    // Values keep their JSON types (numbers, booleans, strings), which is what the
                    // instanceof checks in isFeatureAvailable rely on.
                    final JSONObject json = new JSONObject(_sharedPreferences.getString("METADATA", null));
                    _userMetadata = new ArrayMap<>(json.length());
                    for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                        final String key = it.next();
                        _userMetadata.put(key, json.get(key));
                    }
                } catch (JSONException e) {
                    Log.w(TAG, "Error parsing user metadata: " + e.getMessage(), e);
                    // Only the metadata is dropped on a parse error; the email stays, so the user
                    // still counts as logged in.
                    _userMetadata = null;
                }
            }
            // Silent refresh: no progress dialog and no error alert. If both the token check and
            // the token renewal fail, the user is logged out.
            loadUserProfile(false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * An empty level is always available. Other accepted forms are "equals key value", "loggedin",
     * "loggedout", "has key", "true key", "false key" and "compare key op number"; anything else,
     * including any three-part level, is unavailable.
     */
    @Override
    public boolean isFeatureAvailable(Feature feature) {
        final String availability = feature.getUserLevel();
        if (TextUtils.isEmpty(availability)) {
            return true; // No restrictions
        }

        else if (availability.startsWith("equals ")) {
            // This case is checked before the general split, and the limit of 3 lets the expected
            // value contain spaces. For example, "equals tier gold plus" compares the toString of
            // metadata "tier" with "gold plus", and "equals tier 3" matches a stored 3 because
            // "3".equals("3").
            final String[] parts = availability.split(" ", 3);
            if (parts.length != 3) {
                return false;
            }

            final Object value = _userMetadata != null ? _userMetadata.get(parts[1]) : null;
            return value != null && parts[2].equals(value.toString());
        }

        // For example, "compare points >= 100" splits into 4 parts and "has tier" into 2; runs of
        // spaces produce empty parts that change the count.
        final String[] parts = availability.split(" "); // Format: "loggedin", "loggedout", "has param", "true param", "false param" or "compare param op #"
        switch (parts.length) {
            case 1:
                if ("loggedin".equals(availability)) {
                    return isLoggedIn();
                }
                else if ("loggedout".equals(availability)) {
                    return !isLoggedIn();
                }
                // Any other single word breaks out of the switch and returns false.
                break;

            case 2:
                switch (parts[0]) {
                    case "has":
                        // True even when the stored value is a JSON null, because only the key is
                        // checked.
                        return _userMetadata != null && _userMetadata.containsKey(parts[1]);

                    case "true":
                        Object value = _userMetadata != null ? _userMetadata.get(parts[1]) : null;
                        // The value must be a real Boolean; a string "true" does not count.
                        return value instanceof Boolean && (Boolean) value;

                    case "false":
                        value = _userMetadata != null ? _userMetadata.get(parts[1]) : null;
                        return value instanceof Boolean && !(Boolean) value;
                }
                // Fall through for "compare" check
            case 4:
                // The length test is needed because case 2 falls through into this block.
                if ("compare".equals(parts[0]) && parts.length == 4) { // Format: "compare param op #", where op is one of [ >, <, =, >=, <=, != ]
                    final Object value = _userMetadata != null ? _userMetadata.get(parts[1]) : null;
                    // A missing key or a non-numeric value, such as the string "100", leaves the
                    // level unavailable.
                    if (value instanceof Number) {
                        // Fractions are truncated: 4.9 becomes 4, so "compare points > 4" is false
                        // for 4.9.
                        final int intValue = ((Number) value).intValue();
                        final int check;

                        try {
                            check = Integer.parseInt(parts[3]);
                        } catch (NumberFormatException e) {
                            Log.w(TAG, "Error parsing check value from user level: " + availability, e);
                            return false;
                        }

                        // For example, with points = 150, "compare points >= 100" gives 150 >=
                        // 100, which is true. An unknown operator falls out of the switch and
                        // returns false.
                        switch (parts[2]) {
                            case ">":
                                return intValue > check;

                            case "<":
                                return intValue < check;

                            case ">=":
                                return intValue >= check;

                            case "<=":
                                return intValue <= check;

                            case "=":
                                return intValue == check;

                            case "!=":
                                return intValue != check;
                        }
                    }
                }
        }

        return false;
    }

    @Override
    public boolean isLoggedIn() {
        return _email != null;
    }

    @Override
    public boolean onBackPressed() {
        // The login fragment gets the back press first. If it doesn't use it, a login instance is
        // closed and the press is consumed, while the welcome instance returns false so the
        // activity handles it.
        if (_loginFragment != null) {
            if (!_loginFragment.onBackPressed()) {
                if (!_loginFragment.isWelcomeInstance()) {
                    closeLogin();
                } else {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Only the first call on this instance evaluates the login prompt. Later calls always report
     * no prompt, but they still update the container id used by showEmailLogin.
     */
    @Override
    public void startSession(int loginFragmentContainerId) {
        Log.d(TAG,"startSession " + (_didStartSession ? "already started" : "first time"));

        _loginFragmentContainerId = loginFragmentContainerId;

        if (!_didStartSession) {
            _didStartSession = true;

            initializeSession();
        } else {
            _provider.onSessionStarted(false);
        }
    }

    @Override
    public void showWelcome(int containerId) {
        // Replaces the tracked login fragment reference. commitAllowingStateLoss lets this run
        // even after the activity saved its state.
        _loginFragment = Auth0LoginFragment.newWelcomeInstance();
        _loginFragment.setAuth0Client(this);

        FragmentManager fm = _activity.getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(containerId, _loginFragment);
        transaction.commitAllowingStateLoss();

        _provider.loginStarted();
    }

    @Override
    public Fragment getLoyaltyFragment() {
        // A new fragment is built on every call and tracked, so later login and logout events
        // reach it until onLoyaltyFragmentClosed clears it.
        _loyaltyFragment = new Auth0LoyaltyFragment();
        _loyaltyFragment.setAuth0Client(this);
        return _loyaltyFragment;
    }

    /**
     * Cancels in-flight requests and clears the in-memory email only. The stored keys remain, so a
     * client built later restores the login in its constructor.
     */
    @Override
    public void endSession() {
        if (_credentialsListener != null) {
            _credentialsListener.cancel();
            _credentialsListener = null;
        }

        if (_userProfileListener != null) {
            _userProfileListener.cancel();
            _userProfileListener = null;
        }

        _email = null;
    }

    public Registration getFeature() {
        return _feature;
    }

    public String getEmail() {
        return _email;
    }

    public void remindLater() {
        // Delays the login prompt by 30 days; skipLogin uses 60.
        remindLater(30);
    }

    public void skipLogin() {
        remindLater(60);
    }

    /**
     * Stores noon today plus nDays; initializeSession prompts only once that moment is strictly
     * before today's noon. For example, called at 9:00 with 30, the reminder is noon on day 30; on
     * day 30 the two are equal, so the prompt first returns on day 31. Also closes the login UI.
     */
    public void remindLater(int nDays) {
        final Calendar reminder = noonToday();
        reminder.add(Calendar.DAY_OF_MONTH, nDays);

        _sharedPreferences.edit()
                .putLong("REMINDER", reminder.getTimeInMillis())
                .apply();

        closeLogin();
    }

    /**
     * Asks for an address, prefilled from the login form's email field, and requests a
     * password-reset email for it on the same database connection.
     */
    public void showRecoverPassword(final EditText emailField) {
        TextDialogFragment fragment = TextDialogFragment.newInstance(R.string.auth0_reset_password_title,
                R.string.auth0_reset_password_message,
                R.string.triton_send_password_button,
                android.R.string.cancel);

        fragment.setConfigurator(new TextDialogFragment.TextDialogConfigurator() {
            @Override
            public void onConfigureTextDialog(TextDialogFragment dialog, final EditText input) {
                input.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                input.setText(emailField.getText().toString());
            }
        });

        fragment.setListener(new TextDialogFragment.TextDialogFragmentListener() {
            @Override
            public void onTextDialogComplete(TextDialogFragment dialog, final String email) {
                // An invalid address shows an alert and leaves the form field untouched; a valid
                // one is copied back into the form.
                if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    AlertDialogFragment.newInstance(R.string.triton_login_invalid_email, false).show(_activity.getSupportFragmentManager(), "alert");
                    return;
                } else {
                    emailField.setText(email);
                }

                if (!_loading.isAdded()) {
                    _loading.show(_activity.getSupportFragmentManager(), "auth0 loading");
                }

                // Both outcomes go through ShowDialogFragmentRunnable, which dismisses the
                // progress dialog and shows the result on the handler's thread.
                final BaseCallback<Void, AuthenticationException> callback = new BaseCallback<Void, AuthenticationException>() {
                    @Override
                    public void onSuccess(Void payload) {
                        new ShowDialogFragmentRunnable(AlertDialogFragment.newInstance(R.string.triton_recover_sent_title,
                                R.string.triton_recover_sent_message,
                                false)).post();
                    }

                    @Override
                    public void onFailure(AuthenticationException error) {
                        new ShowDialogFragmentRunnable(AlertDialogFragment.newInstance(
                                _activity.getString(R.string.triton_recover_not_sent),
                                error.getDescription(), false)).post();
                    }
                };

                _authenticationClient.resetPassword(email, _databaseConnection).start(callback);
            }

            @Override
            public void onTextDialogCancelled(TextDialogFragment fragment) {
            }
        });

        fragment.show(_activity.getSupportFragmentManager(), "dialog");
    }

    /**
     * Removes the login fragment if one is shown and always reports loginFinished with the current
     * login state, even when no fragment was present, as after the silent startup refresh.
     */
    public void closeLogin() {
        Log.d(TAG, "closeLogin " + ((_loginFragment != null) ? "had login fragment" : ""));
        if (_loginFragment != null) {
            final FragmentManager fm = _activity.getSupportFragmentManager();
            final FragmentTransaction transaction = fm.beginTransaction();
            transaction.remove(_loginFragment);
            transaction.commitAllowingStateLoss();
            _loginFragment = null;
        }

        _provider.loginFinished(isLoggedIn());
    }

    /**
     * Clears memory and every stored key, including REMINDER. A missing reminder reads as 0, so
     * the next initializeSession prompts again when showing on launch is enabled.
     */
    public void logout() {
        _email = null;
        _userMetadata = null;

        _sharedPreferences.edit()
                .remove("EMAIL")
                .remove("ID")
                .remove("ACCESS")
                .remove("REFRESH")
                .remove("METADATA")
                .remove("REMINDER")
                .apply();

        if (_loyaltyFragment != null) {
            _loyaltyFragment.onUserLoggedOut();
        }

        // Metadata is now null, so every metadata-based level reads as unavailable and loggedout
        // becomes true.
        _provider.onUserLevelChanged();
    }

    public void showWebsite(String url) {
        FeatureColors fc = _feature.getColors();
        _provider.showWebsite(url, fc.getForeground(), fc.getBackground());
    }

    public void onLoyaltyFragmentClosed(Auth0LoyaltyFragment fragment) {
        if (_loyaltyFragment == fragment) {
            _loyaltyFragment = null;
        }
    }

    /**
     * The old attempt is canceled before the new one starts because cancel dismisses the shared
     * progress dialog; in the reverse order it would hide the dialog the new attempt just showed.
     */
    public void verifyMemberCredentials(String email, String password) {
        if (_credentialsListener != null) {
            _credentialsListener.cancel();
        }
        final CredentialsListener listener = new CredentialsListener(email, password);
        listener.verify();
        _credentialsListener = listener;
    }

    /**
     * Same ordering as verifyMemberCredentials, but sends a sign-up request instead of a login.
     */
    public void createMember(String email, String password) {
        if (_credentialsListener != null) {
            _credentialsListener.cancel();
        }
        final CredentialsListener listener = new CredentialsListener(email, password);
        listener.register();
        _credentialsListener = listener;
    }

    void showEmailLogin() {
        // Requires startSession to have set the container and no login fragment to be shown. Plain
        // commit throws IllegalStateException if the activity state was already saved.
        if (_loginFragmentContainerId != 0 && _loginFragment == null) {
            _loginFragment = Auth0LoginFragment.newLoginInstance();
            _loginFragment.setAuth0Client(this);

            final FragmentManager fm = _activity.getSupportFragmentManager();
            final FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(_loginFragmentContainerId, _loginFragment);
            transaction.commit();

            _provider.loginStarted();
        }
    }

    private void onUserLoggedIn(String email, Credentials credentials) {
        // Setting the email first makes isLoggedIn true before the profile arrives.
        _email = email;

        _sharedPreferences.edit()
                .putString("EMAIL", email)
                .putString("ID", credentials.getIdToken())
                .putString("ACCESS", credentials.getAccessToken())
                .putString("REFRESH", credentials.getRefreshToken())
                .apply();

        // apply updates the in-memory preferences at once, so loadUserProfile reads the ID and
        // REFRESH tokens just written. true means the progress dialog and a failure alert are
        // shown.
        loadUserProfile(true);
    }

    private void onUserProfileLoaded(UserProfile userProfile) {
        updateCurrentUserView(_email);

        final Map<String,Object> metadata = userProfile.getUserMetadata();
        // The metadata is saved and the provider notified only when it differs from the current
        // map, so repeated loads don't re-trigger user-level updates.
        if (!metadata.equals(_userMetadata)) {
            // User metadata has changed since last load
            final JSONObject json = new JSONObject(metadata);
            _sharedPreferences.edit()
                    .putString("METADATA", json.toString())
                    .apply();

            _userMetadata = metadata;
            _provider.onUserLevelChanged();
        }

        // The login UI is always closed here, whether the load came from a login or from the
        // startup refresh.
        closeLogin();
    }

    private void finishStartSession(boolean showLoginPrompt) {
        _provider.onSessionStarted(showLoginPrompt);
    }

    private void updateCurrentUserView(String user) {
        if (_loyaltyFragment != null) {
            _loyaltyFragment.onUserLoggedIn(user);
        }
    }

    private static Calendar noonToday() {
        // Uses the default time zone, so "noon" is the device's local noon.
        final Calendar noonToday = Calendar.getInstance();
        noonToday.set(Calendar.HOUR_OF_DAY, 12);
        noonToday.set(Calendar.MINUTE, 0);
        noonToday.set(Calendar.SECOND, 0);
        noonToday.set(Calendar.MILLISECOND, 0);

        return noonToday;
    }

    private static Map<String, Object> buildAuthParams() {
        Map<String, Object> authParams = new HashMap<>(2);
        // offline_access is what yields the refresh token that UserProfileListener later uses for
        // renewal.
        authParams.put("scope", "openid offline_access"); // Returns an ID Token and a Refresh Token
        // Falls back to "Android" when the model string is empty.
        authParams.put("device", TextUtils.isEmpty(Build.MODEL) ? "Android" : Build.MODEL);
        return authParams;
    }

    private void initializeSession() {
        // A restored login never prompts.
        if (_email != null) {
            updateCurrentUserView(_email);
            finishStartSession(false);
        } else {
            final Calendar reminder = Calendar.getInstance();
            // A missing reminder reads as 0 (the epoch), which is always before today's noon, so a
            // first launch prompts whenever showing on launch is enabled.
            reminder.setTimeInMillis(_sharedPreferences.getLong("REMINDER", 0));
            finishStartSession(_shouldShowOnLaunch && reminder.before(noonToday()));
        }
    }

    private void loadUserProfile(boolean isLogin) {
        if (_userProfileListener != null) {
            _userProfileListener.cancel();
        }
        // Missing tokens are passed as empty strings, so the request still runs and fails into the
        // renewal path.
        final UserProfileListener listener = new UserProfileListener(_sharedPreferences.getString("ID", ""), _sharedPreferences.getString("REFRESH", ""), isLogin);
        listener.start();
        _userProfileListener = listener;
    }

    /**
     * Tracks one login or sign-up attempt. _isCanceled makes late results do nothing, and
     * _isComplete makes cancel a no-op once a result has arrived.
     */
    private class CredentialsListener implements BaseCallback<Credentials, AuthenticationException> {
        /**
         * Shadows the client's _email, so inside this class the name means the address of this
         * attempt.
         */
        private final String _email;
        private final String _password;
        private boolean _isCanceled;
        private boolean _isComplete;

        public CredentialsListener(String email, String password) {
            _email = email;
            _password = password;
        }

        /**
         * Returns true only when the attempt was still pending; the shared progress dialog is
         * dismissed in that case.
         */
        public boolean cancel() {
            if (!_isComplete) {
                _loading.dismissAllowingStateLoss();
                _isCanceled = true;
                _isComplete = true;
                return true;
            }
            return false;
        }

        public CredentialsListener register() {
            _isCanceled = _isComplete = false;

            if (!_loading.isAdded()) {
                _loading.show(_activity.getSupportFragmentManager(), "auth0 loading");
            }

            // The sign-up request also yields Credentials, so a successful sign-up takes the same
            // onSuccess path as a login.
            final SignUpRequest request = _authenticationClient.signUp(_email, _password, _databaseConnection);
            request.addAuthenticationParameters(buildAuthParams());
            request.start(this);
            return this;
        }

        public CredentialsListener verify() {
            _isCanceled = _isComplete = false;

            if (!_loading.isAdded()) {
                _loading.show(_activity.getSupportFragmentManager(), "auth0 loading");
            }

            _authenticationClient.login(_email, _password, _databaseConnection)
                    .addAuthenticationParameters(buildAuthParams())
                    .start(this);
            return this;
        }

        @Override
        public void onSuccess(final Credentials payload) {
            Log.d(TAG, "onSuccess from login/registration: TYPE = " + payload.getType());

            if (_isCanceled) {
                Log.d(TAG, "login/registration canceled");
                return;
            }

            _isComplete = true;

            // Superseded listeners were canceled and returned above, so only the current one gets
            // here and clears the client's reference.
            _credentialsListener = null;

            // onUserLoggedIn touches preferences and fragments, so it runs on the handler's
            // thread; the progress dialog stays up for the profile fetch it starts.
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    onUserLoggedIn(_email, payload);
                }
            });
        }

        @Override
        public void onFailure(AuthenticationException error) {
            Log.d(TAG, "onFailure during login/registration: " + error.getDescription() + " (" + error.getCode() + ":" + error.getStatusCode() + ")", error);

            if (_isCanceled) {
                Log.d(TAG, "login/registration canceled");
                return;
            }

            _isComplete = true;

            _credentialsListener = null;

            // The login form stays open; the alert replaces the progress dialog so the user can
            // retry.
            new ShowDialogFragmentRunnable(AlertDialogFragment.newInstance(error.getDescription(), false)).post();
        }
    }

    /**
     * Fetches the profile from the ID token with tokenInfo. After a first failure it renews the ID
     * token with the refresh token, stores it and retries once with this same listener.
     * _delegationCallback also marks that the retry was used.
     */
    private class UserProfileListener implements BaseCallback<UserProfile, AuthenticationException> {
        private final String _idToken;
        private final String _refreshToken;
        private final boolean _showLoading;
        private BaseCallback<Delegation, AuthenticationException> _delegationCallback;
        private boolean _isCanceled;
        private boolean _isComplete;

        public UserProfileListener(String idToken, String refreshToken, boolean showLoading) {
            _idToken = idToken;
            _refreshToken = refreshToken;
            _showLoading = showLoading;
        }

        /**
         * The progress dialog is dismissed only if this listener showed it, which leaves the
         * dialog of a silent fetch alone.
         */
        public boolean cancel() {
            if (!_isComplete) {
                if (_showLoading && _loading.isAdded()) {
                    _loading.dismissAllowingStateLoss();
                }
                _isCanceled = true;
                _isComplete = true;
                return true;
            }
            return false;
        }

        public UserProfileListener start() {
            if (_showLoading && !_loading.isAdded()) {
                _loading.show(_activity.getSupportFragmentManager(), "auth0 loading");
            }
            _authenticationClient.tokenInfo(_idToken).start(this);
            return this;
        }

        @Override
        public void onSuccess(final UserProfile userProfile) {
            Log.d(TAG, "onSuccess from get user profile: " + userProfile.getId());

            if (_isCanceled) {
                Log.d(TAG, "get user profile canceled");
                return;
            }

            _isComplete = true;

            _userProfileListener = null;

            _handler.post(new Runnable() {
                @Override
                public void run() {
                    // The dialog is dismissed just before the profile is applied, so it covers the
                    // whole login-to-profile sequence.
                    if (_showLoading && _loading.isAdded()) {
                        _loading.dismissAllowingStateLoss();
                    }

                    onUserProfileLoaded(userProfile);
                }
            });
        }

        @Override
        public void onFailure(final AuthenticationException error) {
            Log.d(TAG, "onFailure while getting profile: " + error.getDescription() + " (" + error.getCode() + ":" + error.getStatusCode() + ")", error);

            if (_isCanceled) {
                Log.d(TAG, "get user profile canceled");
                return;
            }

            // Trace: the first failure builds the callback and requests renewal. If the retried
            // tokenInfo fails, or the renewal itself fails and forwards here, the callback is
            // already set, so the else branch logs out. _isComplete stays false during the retry,
            // so cancel still works.
            if (_delegationCallback == null) {
                _delegationCallback = new BaseCallback<Delegation, AuthenticationException>() {
                    @Override
                    public void onSuccess(Delegation payload) {
                        Log.d(TAG, "onSuccess from refresh token delegation");
                        // A cancel during renewal stops the retry and leaves the stored ID token
                        // unchanged.
                        if (_isCanceled) {
                            Log.d(TAG, "get user profile canceled");
                            return;
                        }

                        final String newToken = payload.getIdToken();
                        _sharedPreferences.edit()
                                .putString("ID", newToken)
                                .apply();

                        // The renewed token is persisted first, so later fetches start from it.
                        _authenticationClient.tokenInfo(newToken).start(UserProfileListener.this);
                    }

                    @Override
                    public void onFailure(AuthenticationException error) {
                        Log.d(TAG, "onFailure while refresh token delegation");
                        UserProfileListener.this.onFailure(error);
                    }
                };

                _authenticationClient.delegationWithRefreshToken(_refreshToken).start(_delegationCallback);
            } else {
                _isComplete = true;

                _userProfileListener = null;

                // Logout runs on the handler's thread; only a login-triggered fetch shows the
                // error, so a failed startup refresh logs out silently.
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        logout();

                        if (_showLoading && _loading.isAdded()) {
                            _loading.dismissAllowingStateLoss();
                        }

                        if (_showLoading) {
                            AlertDialogFragment.newInstance(error.getDescription(), false).show(_activity.getSupportFragmentManager(), "alert");
                        }
                    }
                });
            }
        }
    }

    /**
     * Swaps the shared progress dialog for an alert on the handler's thread; every use shows it
     * with the tag "alert".
     */
    private class ShowDialogFragmentRunnable implements Runnable {
        private final DialogFragment _dialogFragment;

        public ShowDialogFragmentRunnable(DialogFragment dialogFragment) {
            _dialogFragment = dialogFragment;
        }

        public void post() {
            _handler.post(this);
        }

        @Override
        public void run() {
            _loading.dismissAllowingStateLoss();
            _dialogFragment.show(_activity.getSupportFragmentManager(), "alert");
        }
    }
}
