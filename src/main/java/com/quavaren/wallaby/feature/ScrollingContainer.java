/*
 * Wraps a feature's JSON config as a Feature subtype; construction only hands the JSON to Feature,
 * which may throw JSONException.
 */
package com.quavaren.wallaby.feature;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A feature that lays out its child features (those whose parent is its id) in one scrolling
 * column, by their display types.
 */
public class ScrollingContainer extends Feature {

    public ScrollingContainer(JSONObject json) throws JSONException {
        super(json);
    }
}
