// Stand-in for the Triton Digital ads SDK (com.tritondigital.ads), which no registry serves.
// It only gathers what an ad request would name; nothing is ever fetched.
package com.tritondigital.ads;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdRequestBuilder {
    private final Context _context;
    private String _host;
    private final Map<String, String> _query = new LinkedHashMap<>();
    private boolean _locationTracking;

    public AdRequestBuilder(Context context) {
        _context = context;
    }

    public AdRequestBuilder setHost(String host) {
        _host = host;
        return this;
    }

    public AdRequestBuilder addQueryParameter(String name, String value) {
        _query.put(name, value);
        return this;
    }

    public AdRequestBuilder enableLocationTracking(boolean enable) {
        _locationTracking = enable;
        return this;
    }

    @Override
    public String toString() {
        return _host + " " + _query + (_locationTracking ? " +location" : "");
    }
}
