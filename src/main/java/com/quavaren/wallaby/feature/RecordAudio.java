/*
 * Wraps a record-audio feature's settings. Colours come from FeatureColors with black and white
 * defaults, and the header colour is read once from the raw colours object. Every text and number
 * setting is reread from the JSON on each call, giving an empty string, 5 or 30 when absent.
 */
package com.quavaren.wallaby.feature;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The record-audio feature. Its JSON adds "directions", "disclaimer", "exampleUrl" (a recording
 * to listen to first), "emailAddress" (comma-separated), "emailSubject", "emailMessage",
 * "saveCount" (recordings kept, default 5), "duration" (seconds a recording may last, default 30)
 * and, among the colours, "header" (the divider under the title; default the foreground).
 */
public class RecordAudio extends Feature {

    private final int _headerColor;

    RecordAudio(JSONObject json) throws JSONException {
        super(json);
        // FeatureColors does not read "header", so it is parsed here from the same object; a
        // malformed value makes Color.parseColor throw IllegalArgumentException out of the
        // constructor.
        JSONObject colors = json.optJSONObject("colors");
        String header = colors == null ? "" : colors.optString("header", "");
        // This runs after super, so getColors is ready for the foreground fallback.
        _headerColor = header.isEmpty() ? getForegroundColor() : Color.parseColor(header);
    }

    public int getForegroundColor() {
        return FeatureColors.getColorOrDefault(getColors().getForeground(), Color.BLACK);
    }

    public int getBackgroundColor() {
        return FeatureColors.getColorOrDefault(getColors().getBackground(), Color.WHITE);
    }

    public int getHeaderColor() {
        return _headerColor;
    }

    public int getDefaultButtonBackgroundColor() {
        return getColors().getButtonNormal();
    }

    public ColorStateList getButtonTextColor() {
        return getColors().getButtonText();
    }

    public Drawable getButtonBackgroundDrawable() {
        return getColors().getButtonBackgroundDrawable();
    }

    public String getDirections() {
        return getJson().optString("directions", "");
    }

    public String getDisclaimer() {
        return getJson().optString("disclaimer", "");
    }

    public String getExampleUrl() {
        return getJson().optString("exampleUrl", "");
    }

    public String getEmailAddress() {
        // The whole comma-separated string is returned as it stands; nothing here splits it.
        return getJson().optString("emailAddress", "");
    }

    public String getEmailSubject() {
        return getJson().optString("emailSubject", "");
    }

    public String getEmailMessage() {
        return getJson().optString("emailMessage", "");
    }

    public int getSaveCount() {
        // Nothing here checks the range, so zero or a negative value is returned as given.
        return getJson().optInt("saveCount", 5);
    }

    public int getDuration() {
        return getJson().optInt("duration", 30);
    }
}
