/*
 * A Volley GET request that searches by a song's artist and title. It turns the JSON answer into
 * one artwork link, which goes to the listener, or into a parse error, which goes to the error
 * listener.
 */
package com.quavaren.media.volley;

import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.quavaren.media.Song;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Looks up a song's album art link in a music search service that answers
 * {"results": [{"artworkUrl100": link}, ...]}. The response is the first result's link, or ""
 * when nothing was found.
 */
public class AlbumArtLinkRequest extends Request<String> {

    /**
     * The search endpoint; the song's "artist title" is added as the term parameter. It points at
     * this machine, where a stand-in search service may listen.
     */
    private static final String SEARCH_URL = "http://localhost:8086/search?media=music&entity=song&limit=1";

    private final Song _song;
    private final Response.Listener<String> _listener;

    public AlbumArtLinkRequest(Song song, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // appendQueryParameter encodes the term, so spaces and symbols in the artist or title stay
        // inside the term parameter.
        super(Method.GET, Uri.parse(SEARCH_URL).buildUpon()
                .appendQueryParameter("term", song.getArtistName() + " " + song.getTitle()).build().toString(), errorListener);
        _song = song;
        _listener = listener;
    }

    /**
     * Lets a caller tell which song a finished request was for.
     */
    public Song getSong() {
        return _song;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        try {
            // A body that is not JSON or has no results array throws JSONException and ends as a
            // ParseError.
            JSONArray results = new org.json.JSONObject(new String(response.data, StandardCharsets.UTF_8)).getJSONArray("results");
            // An empty results array, or a first result without artworkUrl100, yields "".
            String link = results.length() > 0 ? results.getJSONObject(0).optString("artworkUrl100", "") : "";
            // The link is cached according to the response's cache headers.
            return Response.success(link, HttpHeaderParser.parseCacheHeaders(response));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(String response) {
        _listener.onResponse(response);
    }
}
