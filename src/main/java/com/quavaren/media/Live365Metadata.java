/*
 * Parses one JSON object of a metadata feed into an immutable value holding artist, title, art
 * link and poll interval. The nested Volley request fetches a link with GET and decodes the body
 * as UTF-8. It builds the value on Volley's network thread and hands it to the listener; any JSON
 * problem becomes a ParseError for the error listener.
 */
package com.quavaren.media;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The now-playing entry of a station's metadata feed (R.string.mediaplayer_custom_meta_feed_format):
 * JSON {"artist", "title", "album_art", "refresh" (seconds until the next poll)}.
 */
public class Live365Metadata {

    private final String _artist;
    private final String _title;
    private final String _albumArtLink;
    private final int _refresh;

    /**
     * artist and title are required, so a missing one throws, and the request turns that into a
     * ParseError. A missing refresh gives 30, while a missing album_art gives null.
     */
    Live365Metadata(JSONObject json) throws JSONException {
        _artist = json.getString("artist");
        _title = json.getString("title");
        _albumArtLink = json.optString("album_art", null);
        _refresh = json.optInt("refresh", 30);
    }

    public String getArtist() {
        return _artist;
    }

    public String getTitle() {
        return _title;
    }

    public String getAlbumArtLink() {
        return _albumArtLink;
    }

    public int getRefresh() {
        return _refresh;
    }

    static class Live365MetadataRequest extends Request<Live365Metadata> {
        private final Response.Listener<Live365Metadata> _listener;

        Live365MetadataRequest(String url, Response.Listener<Live365Metadata> listener, Response.ErrorListener errorListener) {
            super(Method.GET, url, errorListener);
            _listener = listener;
        }

        @Override
        protected Response<Live365Metadata> parseNetworkResponse(NetworkResponse response) {
            try {
                // UTF-8 is used whatever charset the response headers name.
                JSONObject json = new JSONObject(new String(response.data, StandardCharsets.UTF_8));
                // HttpHeaderParser derives Volley's cache entry from the response headers.
                return Response.success(new Live365Metadata(json), HttpHeaderParser.parseCacheHeaders(response));
            } catch (JSONException e) {
                return Response.error(new ParseError(e));
            }
        }

        @Override
        protected void deliverResponse(Live365Metadata response) {
            _listener.onResponse(response);
        }
    }
}
