// Stand-in for the Triton Digital ads SDK (com.tritondigital.ads), which no registry serves.
// What an ad request would name goes nowhere: there is no ad server to ask.
package com.tritondigital.ads;

import android.content.Context;

public class AdRequestBuilder {
    public AdRequestBuilder(Context context) {
    }

    /**
     * The host is dropped here, unlike the SDK's builder, which uses it for the request.
     */
    public AdRequestBuilder setHost(String host) {
        return this;
    }

    public AdRequestBuilder addQueryParameter(String name, String value) {
        return this;
    }

    public AdRequestBuilder enableLocationTracking(boolean enable) {
        return this;
    }
}
