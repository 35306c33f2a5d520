/*
 * Builds HTTP data sources for ExoPlayer that fetch media over OkHttp and, when the server
 * interleaves ICY metadata, strip it out and report it. The factory holds the client, user agent,
 * optional transfer listener, metadata listener and one default request-properties object that
 * each source reads when it opens. A source goes through open, any number of reads, then close.
 * Open builds the request, checks the response, wraps the body in an IcyInputStream when
 * icy-metaint is present and works out how many bytes are left, which read then counts down.
 */
package com.quavaren.media.exo;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Makes OkHttp data sources that ask for ICY metadata ("Icy-MetaData: 1") and, when the server
 * sends an icy-metaint header, read the body through an IcyInputStream whose metadata goes to the
 * listener (on the handler's thread when a handler is given).
 */
public class IcyHttpDataSourceFactory implements HttpDataSource.Factory {

    private final OkHttpClient _okHttpClient;
    private final String _userAgent;
    private final TransferListener _transferListener;
    private final IcyInputStream.IcyMetadataListener _listener;
    /**
     * Shared by reference with every source this factory made, so changes through
     * getDefaultRequestProperties or setDefaultRequestProperties reach sources that open later.
     */
    private final HttpDataSource.RequestProperties _defaultRequestProperties = new HttpDataSource.RequestProperties();

    public IcyHttpDataSourceFactory(OkHttpClient okHttpClient, String userAgent, TransferListener transferListener,
                                    final Handler handler, final IcyInputStream.IcyMetadataListener listener) {
        _okHttpClient = okHttpClient;
        _userAgent = userAgent;
        _transferListener = transferListener;
        // With a handler, each metadata callback is posted to the handler's thread; without one,
        // the listener is called straight from the thread that reads the stream.
        _listener = handler == null ? listener : new IcyInputStream.IcyMetadataListener() {
            @Override
            public void onMetadataReceived(final String metadata, final Map<String, String> metadataMap) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onMetadataReceived(metadata, metadataMap);
                    }
                });
            }
        };
    }

    @Override
    public HttpDataSource createDataSource() {
        // Every call makes a new source with its own request properties and response state; the
        // transfer listener, if any, is attached to each one.
        IcyHttpDataSource dataSource = new IcyHttpDataSource();
        if (_transferListener != null) {
            dataSource.addTransferListener(_transferListener);
        }
        return dataSource;
    }

    @Override
    public HttpDataSource.RequestProperties getDefaultRequestProperties() {
        return _defaultRequestProperties;
    }

    @Override
    public HttpDataSource.Factory setDefaultRequestProperties(Map<String, String> defaultRequestProperties) {
        _defaultRequestProperties.clearAndSet(defaultRequestProperties);
        return this;
    }

    private class IcyHttpDataSource extends BaseDataSource implements HttpDataSource {
        private final RequestProperties _requestProperties = new RequestProperties();
        private DataSpec _dataSpec;
        private Response _response;
        private InputStream _stream;
        private long _bytesRemaining;

        IcyHttpDataSource() {
            // true marks the source as a network source for its transfer listeners.
            super(true);
        }

        @Override
        public long open(DataSpec dataSpec) throws HttpDataSourceException {
            _dataSpec = dataSpec;
            // Listeners hear initializing here, started once the response is usable, and ended
            // from close.
            transferInitializing(dataSpec);
            Request.Builder builder = new Request.Builder().url(dataSpec.uri.toString())
                    .header("User-Agent", _userAgent).header("Icy-MetaData", "1");
            // Later maps win: the factory defaults, then this source's properties, then the
            // DataSpec's headers; since header replaces earlier values, any of them can also
            // replace the User-Agent or Icy-MetaData set above.
            Map<String, String> headers = new HashMap<>(_defaultRequestProperties.getSnapshot());
            headers.putAll(_requestProperties.getSnapshot());
            headers.putAll(dataSpec.httpRequestHeaders);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                builder.header(header.getKey(), header.getValue());
            }
            // A Range header is sent only for a partial request: position 1000 with length 500
            // gives bytes=1000-1499, and position 1000 with no length gives bytes=1000-.
            if (dataSpec.position != 0 || dataSpec.length != C.LENGTH_UNSET) {
                builder.header("Range", "bytes=" + dataSpec.position + "-"
                        + (dataSpec.length != C.LENGTH_UNSET ? String.valueOf(dataSpec.position + dataSpec.length - 1) : ""));
            }
            try {
                _response = _okHttpClient.newCall(builder.build()).execute();
            } catch (IOException e) {
                throw new HttpDataSourceException("Unable to connect to " + dataSpec.uri, e, dataSpec, HttpDataSourceException.TYPE_OPEN);
            }
            // The error is built from the response before closeResponse releases it.
            if (!_response.isSuccessful()) {
                InvalidResponseCodeException error = new InvalidResponseCodeException(_response.code(), _response.message(),
                        _response.headers().toMultimap(), dataSpec);
                closeResponse();
                throw error;
            }
            String metaInt = _response.header("icy-metaint");
            _stream = _response.body().byteStream();
            if (metaInt != null) {
                _stream = new IcyInputStream(_stream, Integer.parseInt(metaInt.trim()), _listener);
            }
            // With ICY metadata the body length also counts the metadata blocks, so the audio
            // length is unknown.
            long contentLength = metaInt == null ? _response.body().contentLength() : C.LENGTH_UNSET;
            // A server that ignored the range sends the whole body: skip to the position asked for.
            long skip = _response.code() == 200 ? dataSpec.position : 0;
            try {
                // When the body is wrapped, skipping goes through IcyInputStream, so the skipped
                // bytes are audio bytes and its metadata counter stays in step.
                if (skip > 0 && _stream.skip(skip) != skip) {
                    throw new IOException("Stream ended before position " + dataSpec.position);
                }
            } catch (IOException e) {
                closeResponse();
                throw new HttpDataSourceException(e, dataSpec, HttpDataSourceException.TYPE_OPEN);
            }
            // A requested length wins; otherwise the body length less what was skipped, e.g. a 200
            // answer of 5000 bytes for position 1000 leaves 4000; otherwise unset, and read then
            // has no limit.
            _bytesRemaining = dataSpec.length != C.LENGTH_UNSET ? dataSpec.length
                    : contentLength >= 0 ? contentLength - skip : C.LENGTH_UNSET;
            transferStarted(dataSpec);
            return _bytesRemaining;
        }

        @Override
        public int read(byte[] buffer, int offset, int readLength) throws HttpDataSourceException {
            // A zero-length read returns 0 even when no data is left.
            if (readLength == 0) {
                return 0;
            }
            if (_bytesRemaining == 0) {
                return C.RESULT_END_OF_INPUT;
            }
            int count;
            try {
                // The cast stays within int range because the minimum is never above readLength.
                count = _stream.read(buffer, offset, _bytesRemaining == C.LENGTH_UNSET ? readLength : (int) Math.min(readLength, _bytesRemaining));
            } catch (IOException e) {
                throw new HttpDataSourceException(e, _dataSpec, HttpDataSourceException.TYPE_READ);
            }
            if (count == -1) {
                return C.RESULT_END_OF_INPUT;
            }
            if (_bytesRemaining != C.LENGTH_UNSET) {
                _bytesRemaining -= count;
            }
            bytesTransferred(count);
            return count;
        }

        @Override
        public void close() {
            // Only a held response is closed, so transferEnded fires once per successful open and
            // never after a failed open, where closeResponse has already cleared the response.
            if (_response != null) {
                closeResponse();
                transferEnded();
            }
        }

        /**
         * Clearing the fields marks the source as closed for close, getUri and the response
         * getters.
         */
        private void closeResponse() {
            _response.close();
            _response = null;
            _stream = null;
        }

        @Override
        public Uri getUri() {
            // The URL of the response's request, so after redirects it is the address that
            // answered.
            return _response != null ? Uri.parse(_response.request().url().toString()) : null;
        }

        @Override
        public void setRequestProperty(String name, String value) {
            _requestProperties.set(name, value);
        }

        @Override
        public void clearRequestProperty(String name) {
            _requestProperties.remove(name);
        }

        @Override
        public void clearAllRequestProperties() {
            _requestProperties.clear();
        }

        @Override
        public int getResponseCode() {
            return _response != null ? _response.code() : -1;
        }

        /**
         * icy-metaint is left out: the metadata is already taken out of the stream here, so
         * ExoPlayer must not look for it again.
         */
        @Override
        public Map<String, List<String>> getResponseHeaders() {
            if (_response == null) {
                return new HashMap<>();
            }
            Map<String, List<String>> headers = new HashMap<>(_response.headers().toMultimap());
            headers.remove("icy-metaint");
            return headers;
        }
    }
}
