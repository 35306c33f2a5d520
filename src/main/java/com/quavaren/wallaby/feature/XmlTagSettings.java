/*
 * Holds the read and display settings for one feed-item field, built either directly or by
 * fromJson from a JSON config object.
 */
package com.quavaren.wallaby.feature;

import org.json.JSONObject;

/**
 * How one field of a feed's items is read and shown: the XML tag it comes from ("name", a
 * namespaced "prefix:name", or "name@attribute" for an attribute), whether its text is HTML,
 * whether it shows in the list and in the item's content, and, for dates, the input and output
 * SimpleDateFormat patterns. Config keys: tag, html, inList, inContent, inputFormat, outputFormat.
 */
public class XmlTagSettings {
    public String tag;
    public boolean isHtml;
    public boolean isInContent;
    public boolean isInList;
    public String inputFormat;
    public String outputFormat;

    /**
     * Leaves inputFormat and outputFormat null; only fromJson fills them in.
     */
    public XmlTagSettings(String tag, boolean isHtml, boolean isInList, boolean isInContent) {
        this.tag = tag;
        this.isHtml = isHtml;
        this.isInList = isInList;
        this.isInContent = isInContent;
    }

    /** Null when the config names no settings for the field. */
    public static XmlTagSettings fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        // Missing keys take defaults: no tag gives a null tag, html is false, and inList and
        // inContent are true.
        XmlTagSettings settings = new XmlTagSettings(json.optString("tag", null), json.optBoolean("html"),
                json.optBoolean("inList", true), json.optBoolean("inContent", true));
        settings.inputFormat = json.optString("inputFormat", null);
        // Output dates fall back to the pattern "MMM d, yyyy" when the config names none, while a
        // missing inputFormat stays null.
        settings.outputFormat = json.optString("outputFormat", "MMM d, yyyy");
        return settings;
    }
}
