/*
 * Carries a stale cached result beside the failure, so an error listener can still show data;
 * AudioRssFeedFragment casts response to its episode list.
 */
package com.quavaren.volley;

import com.android.volley.VolleyError;

/**
 * A failed request that still has an answer from the cache (stale). getCause() is the failure.
 */
public class VolleyErrorWithCachedResponse extends VolleyError {
    public final Object response;

    public VolleyErrorWithCachedResponse(VolleyError cause, Object response) {
        super(cause);
        this.response = response;
    }
}
