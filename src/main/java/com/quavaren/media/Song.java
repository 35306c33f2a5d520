/*
 * A song record of artist, title, stream and time heard, with image and info links that can be
 * changed later. It is built from stream metadata text, from history JSON or from a Parcel.
 * Equality uses only artist and title, and SongManager relies on that for favourites and for
 * skipping repeats. toJson with the JSON constructor, and writeToParcel with CREATOR, must keep
 * the same fields in step.
 */
package com.quavaren.media;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A song heard on a stream, from its ICY metadata, a Triton cue point or a metadata feed.
 */
public class Song extends PlaylistItem implements Parcelable {

    /**
     * Splits "Artist - Title" at the first delimiter; with artistFirst false the first part is
     * the title. Metadata without the delimiter becomes the title with no artist.
     */
    public static Song createFromMetadata(String metadata, int streamId, String streamName, String delimiter, boolean artistFirst) {
        // Defaults for the case with no delimiter: the whole trimmed text becomes the title.
        String first = "";
        String second = metadata.trim();
        // An empty delimiter counts as none; otherwise indexOf("") would match at 0 and give an
        // empty first part.
        int index = TextUtils.isEmpty(delimiter) ? -1 : metadata.indexOf(delimiter);
        // Example: "Hello - Adele" with " - " gives first "Hello" and second "Adele", and with
        // artistFirst false the song has title "Hello" and artist "Adele".
        if (index >= 0) {
            first = metadata.substring(0, index).trim();
            second = metadata.substring(index + delimiter.length()).trim();
        }
        // With no delimiter the order flag is ignored, so the text always lands in the title.
        return artistFirst || index < 0 ? new Song(first, second, null, streamId, streamName)
                : new Song(second, first, null, streamId, streamName);
    }

    private final String _artistName;
    private final String _title;
    private String _imageLink;
    private String _infoLink;
    private final int _streamId;
    private final String _streamName;
    private final Date _playedAt;

    public Song(String artistName, String title, String imageLink, int streamId, String streamName) {
        // The time heard is the moment the song is created.
        this(artistName, title, imageLink, null, streamId, streamName, new Date());
    }

    private Song(String artistName, String title, String imageLink, String infoLink, int streamId, String streamName, Date playedAt) {
        // A null artist or title becomes an empty string, so equals, hashCode and getByLine never
        // meet null.
        _artistName = artistName != null ? artistName : "";
        _title = title != null ? title : "";
        _imageLink = imageLink;
        _infoLink = infoLink;
        _streamId = streamId;
        _streamName = streamName;
        _playedAt = playedAt;
    }

    /**
     * Reads what toJson writes; the links and stream name are optional.
     */
    Song(JSONObject json) throws JSONException {
        // artist, title and played_at are required and throw when missing. A missing stream_id
        // reads as 0.
        this(json.getString("artist"), json.getString("title"), json.optString("image", null), json.optString("info", null),
                json.optInt("stream_id", 0), json.optString("stream_name", null), new Date(json.getLong("played_at")));
    }

    @Override
    JSONObject toJson() throws JSONException {
        // Android's JSONObject removes a key whose put value is null, so absent links or an absent
        // stream name come back through the optional reads as null.
        return new JSONObject()
                .put("artist", _artistName)
                .put("title", _title)
                .put("image", _imageLink)
                .put("info", _infoLink)
                .put("stream_id", _streamId)
                .put("stream_name", _streamName)
                .put("played_at", _playedAt.getTime());
    }

    @Override
    int getPlaylistItemType() {
        // TritonAd returns 3, so the two kinds report different numbers.
        return 1;
    }

    @Override
    public Date getPlayedAt() {
        return _playedAt;
    }

    public String getArtistName() {
        return _artistName;
    }

    public String getTitle() {
        return _title;
    }

    public String getImageLink() {
        return _imageLink;
    }

    public void setImageLink(String imageLink) {
        _imageLink = imageLink;
    }

    public String getInfoLink() {
        return _infoLink;
    }

    public void setInfoLink(String infoLink) {
        _infoLink = infoLink;
    }

    public String getStreamName() {
        return _streamName;
    }

    /**
     * "Artist - Title", or the title alone when there is no artist.
     */
    public String getByLine() {
        return getByLine(Locale.US, "%1$s - %2$s");
    }

    /**
     * The format gets the artist as argument 1 and the title as argument 2.
     */
    public String getByLine(Locale locale, String format) {
        // Example: artist "Adele", title "Hello" and format "%2$s by %1$s" give "Hello by Adele".
        // An empty artist returns the title and ignores the format.
        return _artistName.isEmpty() ? _title : String.format(locale, format, _artistName, _title);
    }

    /**
     * Songs are the same song when artist and title match, whenever and wherever they played.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires an exact class match, so an instance of a subclass never equals a Song.
        if (o == null || Song.class != o.getClass()) return false;
        Song song = (Song) o;
        // Links, stream and time are ignored, so the same song heard twice on different streams
        // compares equal.
        return _artistName.equals(song._artistName) && _title.equals(song._title);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal songs always hash alike.
        return 31 * _artistName.hashCode() + _title.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the reads in createFromParcel.
        dest.writeString(_artistName);
        dest.writeString(_title);
        dest.writeString(_imageLink);
        dest.writeString(_infoLink);
        dest.writeInt(_streamId);
        dest.writeString(_streamName);
        dest.writeLong(_playedAt.getTime());
    }

    public static final Creator<Song> CREATOR = new Creator<Song>() {
        @Override
        public Song createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the reads happen in the same order
            // writeToParcel wrote the fields.
            return new Song(in.readString(), in.readString(), in.readString(), in.readString(), in.readInt(), in.readString(), new Date(in.readLong()));
        }

        @Override
        public Song[] newArray(int size) {
            return new Song[size];
        }
    };
}
