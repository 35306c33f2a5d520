/*
 * Turns one URL into a list of playable items and opens them in turn through a wrapped
 * HttpDataSource. On the first open, a URL whose last path segment looks like HLS is used as-is.
 * Any other URL is fetched with OkHttp, and its type is decided from the Content-Type header and
 * then from the file extension. PLS or M3U bodies are parsed into _playlistItems, and anything
 * else becomes a single item. Items are then opened from _currentItem onward, skipping each one
 * whose open throws. Request properties are mirrored into the wrapped source, and reads, close and
 * response details are all delegated to it.
 */
package com.quavaren.media.exo;

import android.net.Uri;
import android.util.Log;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.CacheControl;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * An {@link HttpDataSource} that inspects the content type of the url to
 * determine if it is a playlist, and determines the next playlist item when
 * an error occurs. All items specified by the url must ultimately be HTTP or
 * HTTPS URLs.
 * <p>
 * NOTE: PLS and M3U are supported.
 */
public class PlaylistHttpDataSource implements HttpDataSource {

    private static final String TAG = "PlaylistHttpDataSource";

    /**
     * Matches a whole line case-insensitively, and group 1 is everything after the '='. For
     * example, "File2=stream.mp3" yields "stream.mp3", while "Title1=..." lines are ignored.
     */
    private static final Pattern PATTERN_PLS = Pattern.compile("^File\\d+=(.*)$", Pattern.CASE_INSENSITIVE);
    /**
     * Compared by inferType against "type/subtype" with any parameters such as charset left out.
     */
    private static final String[] MIME_TYPE_PLS = {"audio/x-scpls"};
    private static final String[] MIME_TYPE_M3U = {"audio/x-mpegurl", "audio/mpegurl", "application/x-mpegurl", "application/mpegurl"};

    /**
     * Results of inferType, used as the cases of the switch in open.
     */
    private static final int TYPE_PLS = 1;
    private static final int TYPE_M3U = 2;
    private static final int TYPE_UNKNOWN = 3;

    /**
     * Helper method to determine if the url is a playlist.
     * @param url the url to evaluate
     * @return true if the url indicates a playlist, false otherwise
     */
    public static boolean inferIsPlaylist(String url) {
        // Only the literal end of the string is tested, so "a.pls?x=1" and "A.PLS" both give
        // false, and null gives false.
        return url != null && (url.endsWith(".pls") || url.endsWith(".m3u"));
    }

    private final OkHttpClient _okHttpClient;
    private final String _userAgent;
    private final CacheControl _cacheControl;
    /**
     * May be null; makeRequest applies these before the per-instance properties.
     */
    private final RequestProperties _defaultRequestProperties;
    private final RequestProperties _requestProperties;
    private final HttpDataSource _wrappedDataSource;
    /**
     * Filled once by open. _currentItem is -1 until the list is resolved, then indexes the item to
     * try; it equals the list size once every item has failed.
     */
    private final List<String> _playlistItems;
    private DataSpec _dataSpec;
    private int _currentItem = -1;

    /**
     * The client, user agent and wrapped source are required; cacheControl and
     * defaultRequestProperties may be null.
     */
    public PlaylistHttpDataSource(OkHttpClient httpClient, String userAgent, CacheControl cacheControl, HttpDataSource wrappedDataSource, RequestProperties defaultRequestProperties) {
        this._okHttpClient = Assertions.checkNotNull(httpClient);
        this._userAgent = Assertions.checkNotNull(userAgent);
        this._cacheControl = cacheControl;
        this._defaultRequestProperties = defaultRequestProperties;
        this._requestProperties = new RequestProperties();
        this._wrappedDataSource = Assertions.checkNotNull(wrappedDataSource);
        this._playlistItems = new ArrayList<>();
    }

    @Override
    public Uri getUri() {
        return _wrappedDataSource.getUri();
    }

    @Override
    public void setRequestProperty(String name, String value) {
        Assertions.checkNotNull(name);
        Assertions.checkNotNull(value);
        _requestProperties.set(name, value);
        // Mirrored so that the playlist fetch and the item requests carry the same headers.
        _wrappedDataSource.setRequestProperty(name, value);
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        _wrappedDataSource.addTransferListener(transferListener);
    }

    @Override
    public void clearRequestProperty(String name) {
        _requestProperties.remove(name);
        _wrappedDataSource.clearRequestProperty(name);
    }

    @Override
    public void clearAllRequestProperties() {
        _requestProperties.clear();
        _wrappedDataSource.clearAllRequestProperties();
    }

    @Override
    public int getResponseCode() {
        return _wrappedDataSource.getResponseCode();
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return _wrappedDataSource.getResponseHeaders();
    }

    @Override
    public long open(DataSpec dataSpec) throws HttpDataSourceException {
        // Kept so makeDataSpec can copy the position, length, key, flags and body onto each item's
        // URI.
        _dataSpec = dataSpec;

        // The playlist is resolved only once. Later opens reuse the list and resume at the current
        // index without fetching again.
        if (_currentItem == -1) {
            final String lastPath = dataSpec.uri.getLastPathSegment();
            // For example, a last segment of "index.m3u8" is inferred as HLS, so nothing is
            // fetched and the URI itself is the only item.
            if (lastPath != null && Util.inferContentType(lastPath) == C.TYPE_HLS) {
                // HLS content is passed through as a single item
                _playlistItems.add(dataSpec.uri.toString());
                _currentItem = 0;
            }
            else {
                Request request = makeRequest(dataSpec);
                Response response;
                ResponseBody responseBody;
                Reader reader;
                try {
                    // Runs synchronously on the calling thread.
                    response = _okHttpClient.newCall(request).execute();
                    responseBody = response.body();
                    // A missing body is handled like a failed connection and reported as an open
                    // error.
                    if (responseBody == null) {
                        throw new IOException("Empty response body.");
                    }
                    reader = responseBody.charStream();
                } catch (IOException e) {
                    throw new HttpDataSourceException("Unable to connect to " + dataSpec.uri.toString(),
                            e, dataSpec, HttpDataSourceException.TYPE_OPEN);
                }

                int responseCode = response.code();
                // Headers are copied before the body is closed. _currentItem stays -1 here, so a
                // later open fetches the URL again.
                if (!response.isSuccessful()) {
                    Map<String, List<String>> headers = response.headers().toMultimap();
                    responseBody.close();

                    throw new InvalidResponseCodeException(responseCode, headers, dataSpec);
                }

                switch (inferType(dataSpec, responseBody.contentType())) {
                    case TYPE_PLS:
                        try {
                            parsePls(reader);
                            responseBody.close();
                            // The index is set only after parsing succeeds. An empty result leaves
                            // the list empty, so the loop below is skipped and the final exception
                            // is thrown.
                            _currentItem = 0;
                        }
                        catch (IOException e) {
                            responseBody.close();
                            throw new HttpDataSourceException("Error while parsing pls playlist: " + dataSpec.uri.toString(),
                                    e, dataSpec, HttpDataSourceException.TYPE_OPEN);
                        }
                        break;
                    case TYPE_M3U:
                        try {
                            parseM3u(reader);
                            responseBody.close();
                            _currentItem = 0;
                        }
                        catch (IOException e) {
                            responseBody.close();
                            throw new HttpDataSourceException("Error while parsing m3u playlist: " + dataSpec.uri.toString(),
                                    e, dataSpec, HttpDataSourceException.TYPE_OPEN);
                        }
                        break;
                    default:
                        // The body is not reused; the wrapped source opens the same URI again on
                        // its own connection.
                        responseBody.close();
                        // Assume it is a stream
                        Log.d(TAG, "Unknown playlist format at " + dataSpec.uri.toString() + ", will try to open as stream.");
                        _playlistItems.add(dataSpec.uri.toString());
                        _currentItem = 0;
                        break;
                }
            }
        }

        // Returns the wrapped source's result for the first item that opens, leaving _currentItem
        // on it. For example, with items [a, b, c], if a fails and b opens, the result is b's and
        // _currentItem is 1.
        while (_currentItem < _playlistItems.size()) {
            try {
                return _wrappedDataSource.open(makeDataSpec());
            }
            catch (HttpDataSourceException e) {
                Log.i(TAG, "Exception opening playlist item " + _currentItem + ": " + _playlistItems.get(_currentItem), e);
                _currentItem += 1;
            }
        }

        // Reached when the list is empty or every item failed. _currentItem then equals the size,
        // so later opens throw straight away without retrying.
        throw new HttpDataSourceException("Unable to connect to any item in " + dataSpec.uri.toString(), dataSpec, HttpDataSourceException.TYPE_OPEN);

    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws HttpDataSourceException {
        // Reads come from whichever item the last successful open selected.
        return _wrappedDataSource.read(buffer, offset, readLength);
    }

    @Override
    public void close() throws HttpDataSourceException {
        _wrappedDataSource.close();
    }

    /**
     * Builds the request for the playlist fetch. Defaults are set first and then per-instance
     * properties with header(), which replaces an earlier value of the same name, so per-instance
     * values win. Each pair is also pushed into the wrapped source, so the defaults reach the item
     * requests as well.
     */
    private Request makeRequest(DataSpec dataSpec) {
        HttpUrl url = HttpUrl.parse(dataSpec.uri.toString());
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        builder.addHeader("User-Agent", _userAgent);
        if (_cacheControl != null) {
            builder.cacheControl(_cacheControl);
        }
        if (_defaultRequestProperties != null) {
            for (Map.Entry<String, String> entry : _defaultRequestProperties.getSnapshot().entrySet()) {
                builder.header(entry.getKey(), entry.getValue());
                _wrappedDataSource.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
        for (Map.Entry<String, String> entry : _requestProperties.getSnapshot().entrySet()) {
            builder.header(entry.getKey(), entry.getValue());
            _wrappedDataSource.setRequestProperty(entry.getKey(), entry.getValue());
        }
        return builder.build();
    }

    /**
     * Returns null only before resolution; open calls this only after _currentItem has been set.
     */
    private DataSpec makeDataSpec() {
        if (_currentItem == -1) {
            return null;
        }
        return new DataSpec(Uri.parse(_playlistItems.get(_currentItem)), _dataSpec.httpBody, _dataSpec.absoluteStreamPosition,
                _dataSpec.position, _dataSpec.length, _dataSpec.key, _dataSpec.flags);
    }

    /**
     * Keeps only FileN entries in the order they appear in the file, ignoring their numbers, so
     * "File2" listed before "File1" stays first. Values are not trimmed.
     */
    private void parsePls(Reader reader) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(reader);
        String line;
        while ((line = bufferedReader.readLine()) != null) {
            Matcher matcher = PATTERN_PLS.matcher(line);
            if (matcher.matches()) {
                _playlistItems.add(matcher.group(1));
            }
        }
    }

    /**
     * Every non-empty line not starting with '#' becomes an item. A line of only spaces is kept,
     * because only its length is tested.
     */
    private void parseM3u(Reader reader) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(reader);
        String line;
        while ((line = bufferedReader.readLine()) != null) {
            if (line.length() > 0 && !line.startsWith("#")) {
                _playlistItems.add(line);
            }
        }
    }

    /**
     * The Content-Type header is checked first, and the extension is used only when the header is
     * missing or not listed. For example, "text/plain" on a path ending in "radio.pls" gives
     * TYPE_PLS, as does any unlisted type on such a path.
     */
    private static int inferType(DataSpec dataSpec, MediaType contentType) {
        if (contentType != null) {
            String type = contentType.type() + "/" + contentType.subtype();
            for (String mime : MIME_TYPE_PLS) {
                if (mime.equals(type)) {
                    return TYPE_PLS;
                }
            }
            for (String mime : MIME_TYPE_M3U) {
                if (mime.equals(type)) {
                    return TYPE_M3U;
                }
            }
        }

        // The last path segment excludes the query, unlike the plain string test in
        // inferIsPlaylist.
        final String lastPath = dataSpec.uri.getLastPathSegment();
        if (lastPath == null ) {
            return TYPE_UNKNOWN;
        }
        else if (lastPath.endsWith(".pls")) {
            return TYPE_PLS;
        }
        else if (lastPath.endsWith(".m3u")) {
            return TYPE_M3U;
        }
        else {
            return TYPE_UNKNOWN;
        }
    }
}
