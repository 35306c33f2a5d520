/*
 * Builds Volley request queues, either Volley's default one or one whose network calls go through
 * OkHttp, and holds one process-wide in-memory bitmap cache for ImageLoader. OkHttpStack turns
 * each Volley request into an OkHttp call and turns the reply back into a Volley HttpResponse,
 * which BasicNetwork then parses. getCacheKey rebuilds the key ImageLoader uses, so code outside a
 * loader can look a bitmap up in the shared cache directly.
 */
package com.quavaren.volley;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import androidx.collection.LruCache;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpResponse;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Request queues and the one in-memory image cache that the app shares.
 */
public class QuavaRenVolley {
    /**
     * Created on first use by getSharedImageCache and never replaced, so every caller in the
     * process gets the same cache.
     */
    private static ImageLoader.ImageCache _sharedImageCache;

    public static RequestQueue newRequestQueue(Context context) {
        return Volley.newRequestQueue(context);
    }

    /**
     * Each call builds and starts a new queue with its own dispatcher threads; responses are
     * cached on disk in a "volley" folder under the app's cache directory.
     */
    public static RequestQueue newOkHttpRequestQueue(Context context) {
        RequestQueue queue = new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(), "volley")),
                new BasicNetwork(new OkHttpStack(new OkHttpClient())));
        queue.start();
        return queue;
    }

    /**
     * Synchronized so that two threads calling at once cannot each build a cache and hand out
     * different ones.
     */
    public static synchronized ImageLoader.ImageCache getSharedImageCache() {
        if (_sharedImageCache == null) {
            // The limit counts bytes because sizeOf returns each bitmap's byte count: 8 * 1024 *
            // 1024 is 8 MiB, so two 1000 x 1000 ARGB_8888 bitmaps (4,000,000 bytes each) fit, and
            // putting in a third evicts the least recently used.
            final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };
            _sharedImageCache = new ImageLoader.ImageCache() {
                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            };
        }
        return _sharedImageCache;
    }

    /** The key under which ImageLoader keeps a bitmap in its ImageCache. */
    public static String getCacheKey(String url, int maxWidth, int maxHeight, ImageView.ScaleType scaleType) {
        // This must match ImageLoader's key format exactly or lookups miss: for maxWidth 100,
        // maxHeight 0 and a scale type of ordinal 3, the key is "#W100#H0#S3" followed by the url.
        return "#W" + maxWidth + "#H" + maxHeight + "#S" + scaleType.ordinal() + url;
    }

    private static class OkHttpStack extends BaseHttpStack {
        private final OkHttpClient _client;

        OkHttpStack(OkHttpClient client) {
            _client = client;
        }

        @Override
        public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders) throws IOException, AuthFailureError {
            int timeout = request.getTimeoutMs();
            // newBuilder shares the base client's connection pool, so setting each request's own
            // timeout costs no new connections; Volley's timeout, e.g. 2500 ms, becomes both the
            // connect and the read limit.
            OkHttpClient client = _client.newBuilder().connectTimeout(timeout, TimeUnit.MILLISECONDS)
                    .readTimeout(timeout, TimeUnit.MILLISECONDS).build();
            okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(request.getUrl());
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                builder.header(header.getKey(), header.getValue());
            }
            // header() replaces any earlier value of the same name, so an additional header, such
            // as a cache validator from BasicNetwork, overrides the request's own header of that
            // name.
            for (Map.Entry<String, String> header : additionalHeaders.entrySet()) {
                builder.header(header.getKey(), header.getValue());
            }
            byte[] body = request.getBody();
            // The media type comes from getBodyContentType; a request without a body gets no
            // RequestBody.
            RequestBody requestBody = body == null ? null : RequestBody.create(MediaType.parse(request.getBodyContentType()), body);
            switch (request.getMethod()) {
                case Request.Method.POST:
                    builder.post(requestBody);
                    break;
                case Request.Method.PUT:
                    builder.put(requestBody);
                    break;
                case Request.Method.DELETE:
                    builder.delete(requestBody);
                    break;
                default:
                    builder.get();
            }
            Response response = client.newCall(builder.build()).execute();
            List<Header> headers = new ArrayList<>();
            for (int i = 0; i < response.headers().size(); i++) {
                headers.add(new Header(response.headers().name(i), response.headers().value(i)));
            }
            ResponseBody responseBody = response.body();
            if (responseBody == null) {
                return new HttpResponse(response.code(), headers);
            }
            return new HttpResponse(response.code(), headers, (int) responseBody.contentLength(), responseBody.byteStream());
        }
    }
}
