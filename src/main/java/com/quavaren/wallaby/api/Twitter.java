/*
 * Reads the Twitter keys from a config entry once and returns them unchanged; consumerKey and
 * consumerSecret are required, and callbackUrl is optional.
 */
package com.quavaren.wallaby.api;

import org.json.JSONException;
import org.json.JSONObject;

/** JSON: "consumerKey", "consumerSecret", "callbackUrl". */
public class Twitter extends Api {
    private final String _consumerKey;
    private final String _consumerSecret;
    private final String _callbackUrl;

    Twitter(JSONObject json) throws JSONException {
        super(ApiType.TWITTER);
        // getString throws JSONException when the key is absent, and Api.fromJsonArray passes that
        // up.
        _consumerKey = json.getString("consumerKey");
        _consumerSecret = json.getString("consumerSecret");
        _callbackUrl = json.optString("callbackUrl", "");
    }

    public String getConsumerKey() {
        return _consumerKey;
    }

    public String getConsumerSecret() {
        return _consumerSecret;
    }

    public String getCallbackUrl() {
        return _callbackUrl;
    }
}
