/*
 * A Volley request base that adds the same headers to every call: basic credentials built from key
 * and secret, an installation id when one is known, and a User-Agent that names the app and
 * library with their versions.
 */
package com.quavaren.volley;

import android.util.Base64;

import com.android.volley.Request;
import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

/**
 * A request to the app's own servers: it carries the app's key and secret (HTTP basic
 * authentication) and says which installation, app and library asks.
 */
public abstract class AuthRequest<T> extends Request<T> {

    /**
     * Plain values shared by requests; the fields are final and package-private.
     */
    public static class AuthInfo {
        final String key;
        final String secret;
        final String installationId;
        final String appName;
        final String versionName;
        final String libraryName;
        final String libraryVersion;

        public AuthInfo(String key, String secret, String installationId, String appName,
                        String versionName, String libraryName, String libraryVersion) {
            this.key = key;
            this.secret = secret;
            this.installationId = installationId;
            this.appName = appName;
            this.versionName = versionName;
            this.libraryName = libraryName;
            this.libraryVersion = libraryVersion;
        }
    }

    private final AuthInfo _authInfo;

    public AuthRequest(int method, String url, AuthInfo authInfo, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        _authInfo = authInfo;
    }

    @Override
    public Map<String, String> getHeaders() {
        // A new map is built on every call.
        Map<String, String> headers = new HashMap<>();
        String credentials = _authInfo.key + ":" + _authInfo.secret;
        // NO_WRAP keeps the encoded credentials on one line, because a line break would end the
        // header value.
        headers.put("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));
        if (_authInfo.installationId != null) {
            headers.put("X-Installation-Id", _authInfo.installationId);
        }
        // App Foo version 1.2 with library Bar 3.4 gives "Foo/1.2 Bar/3.4".
        headers.put("User-Agent", _authInfo.appName + "/" + _authInfo.versionName + " "
                + _authInfo.libraryName + "/" + _authInfo.libraryVersion);
        return headers;
    }
}
