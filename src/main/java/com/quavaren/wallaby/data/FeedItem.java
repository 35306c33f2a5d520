/*
 * An immutable value for one feed entry, built either from parsed values or from a Parcel. It also
 * serves as a Shareable, so the share sheet uses its title, subtitle and link directly.
 * writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.quavaren.wallaby.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One item of an RSS feed: an article or a podcast episode.
 */
public class FeedItem implements Parcelable, Shareable {
    private final String _title;
    private final String _subtitle;
    private final String _author;
    private final Date _date;
    private final String _imageLink;
    private final String _mediaLink;
    private final String _content;
    private final String _link;

    /**
     * Any argument may be null. getContent and getDateString turn a missing content or date into
     * an empty string; the other getters return null as given.
     */
    public FeedItem(String title, String subtitle, String author, Date date, String imageLink, String mediaLink, String content, String link) {
        _title = title;
        _subtitle = subtitle;
        _author = author;
        _date = date;
        _imageLink = imageLink;
        _mediaLink = mediaLink;
        _content = content;
        _link = link;
    }

    protected FeedItem(Parcel in) {
        _title = in.readString();
        _subtitle = in.readString();
        _author = in.readString();
        long time = in.readLong();
        // Long.MIN_VALUE is what writeToParcel writes for a null date, so it reads back as null.
        _date = time == Long.MIN_VALUE ? null : new Date(time);
        _imageLink = in.readString();
        _mediaLink = in.readString();
        _content = in.readString();
        _link = in.readString();
    }

    public String getTitle() {
        return _title;
    }

    public String getSubtitle() {
        return _subtitle;
    }

    public String getAuthor() {
        return _author;
    }

    public Date getDate() {
        return _date;
    }

    /** The item's date in the given format, or an empty string when it has none. */
    public String getDateString(SimpleDateFormat format) {
        // When there is no date, the result is "" and the format is not used, so a screen can show
        // the result directly.
        return _date == null ? "" : format.format(_date);
    }

    public String getImageLink() {
        return _imageLink;
    }

    public String getMediaLink() {
        return _mediaLink;
    }

    public boolean hasMediaLink() {
        // Null and "" both give false, the same test isBrowsable applies to the link.
        return !TextUtils.isEmpty(_mediaLink);
    }

    public String getContent() {
        return _content == null ? "" : _content;
    }

    @Override
    public String getLink() {
        return _link;
    }

    @Override
    public boolean isBrowsable() {
        return !TextUtils.isEmpty(_link);
    }

    @Override
    public String getShortMessage() {
        return _title;
    }

    @Override
    public String getFullMessage() {
        // Example: title "Episode 4" with subtitle "Live" gives "Episode 4 - Live"; a null or
        // empty subtitle gives just the title.
        return TextUtils.isEmpty(_subtitle) ? _title : _title + " - " + _subtitle;
    }

    @Override
    public String getSubject() {
        return _title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_title);
        dest.writeString(_subtitle);
        dest.writeString(_author);
        // A null date is written as Long.MIN_VALUE, which the Parcel constructor reads back as
        // null; the field order here must match that constructor.
        dest.writeLong(_date == null ? Long.MIN_VALUE : _date.getTime());
        dest.writeString(_imageLink);
        dest.writeString(_mediaLink);
        dest.writeString(_content);
        dest.writeString(_link);
    }

    public static final Creator<FeedItem> CREATOR = new Creator<FeedItem>() {
        @Override
        public FeedItem createFromParcel(Parcel in) {
            return new FeedItem(in);
        }

        @Override
        public FeedItem[] newArray(int size) {
            return new FeedItem[size];
        }
    };
}
