/*
 * Reads the sign-in settings once and hands them, with this feature, to a new Auth0Client for the
 * given activity.
 */
package com.quavaren.wallaby.feature;

import androidx.fragment.app.FragmentActivity;

import com.quavaren.registration.Auth0Client;
import com.quavaren.registration.RegistrationFeatureProvider;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in through Auth0. JSON adds "clientId", "domain" (host, or URL for a stand-in),
 * "databaseConnection" and "showOnLaunch" (ask at start until reminded later; default true).
 */
public class Registration extends Feature {
    private final String _clientId;
    private final String _domain;
    private final String _databaseConnection;
    private final boolean _showOnLaunch;

    public Registration(JSONObject json) throws JSONException {
        super(json);
        // The three connection keys are required: a missing one throws JSONException, so
        // Feature.fromJson fails for the whole entry.
        _clientId = json.getString("clientId");
        _domain = json.getString("domain");
        _databaseConnection = json.getString("databaseConnection");
        _showOnLaunch = json.optBoolean("showOnLaunch", true);
    }

    /** A client for this feature whose login and dialogs show in activity. */
    public Auth0Client createClient(FragmentActivity activity, RegistrationFeatureProvider provider) {
        // Each call makes a new client; nothing here keeps or reuses it.
        return new Auth0Client(activity, provider, this, _clientId, _domain, _databaseConnection, _showOnLaunch);
    }
}
