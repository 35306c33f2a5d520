package com.quavaren.wallaby.feature;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * How one field of a feed's items is read and shown: the XML tag it comes from ("name", a
 * namespaced "prefix:name", or "name@attribute" for an attribute), whether its text is HTML,
 * whether it shows in the list and in the item's content, and, for dates, the input and output
 * SimpleDateFormat patterns. Config keys: tag, html, inList, inContent, inputFormat, outputFormat.
 */
public class XmlTagSettings implements Parcelable {
    public String tag;
    public boolean isHtml;
    public boolean isInContent;
    public boolean isInList;
    public String inputFormat;
    public String outputFormat;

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
        XmlTagSettings settings = new XmlTagSettings(json.optString("tag", null), json.optBoolean("html"),
                json.optBoolean("inList", true), json.optBoolean("inContent", true));
        settings.inputFormat = json.optString("inputFormat", null);
        settings.outputFormat = json.optString("outputFormat", "MMM d, yyyy");
        return settings;
    }

    protected XmlTagSettings(Parcel in) {
        tag = in.readString();
        isHtml = in.readInt() != 0;
        isInContent = in.readInt() != 0;
        isInList = in.readInt() != 0;
        inputFormat = in.readString();
        outputFormat = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(tag);
        dest.writeInt(isHtml ? 1 : 0);
        dest.writeInt(isInContent ? 1 : 0);
        dest.writeInt(isInList ? 1 : 0);
        dest.writeString(inputFormat);
        dest.writeString(outputFormat);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<XmlTagSettings> CREATOR = new Creator<XmlTagSettings>() {
        @Override
        public XmlTagSettings createFromParcel(Parcel in) {
            return new XmlTagSettings(in);
        }

        @Override
        public XmlTagSettings[] newArray(int size) {
            return new XmlTagSettings[size];
        }
    };
}
