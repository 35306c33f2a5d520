/*
 * Checks that AppConfig turns a JSON config into sorted, typed features and known APIs and
 * survives a Parcel round trip, and that its Volley request caches answers and reports failures. A
 * loopback HttpServer answers every path with whatever body and status the two AtomicReferences
 * hold at that moment, so the second test can change the server's answer between loads. load
 * queues one request built by request and waits until a callback fires. Success and error
 * callbacks both append to the same list, so element 0 is either an AppConfig or an error.
 */
package com.quavaren.wallaby.feature;

import android.os.Parcel;

import org.robolectric.RuntimeEnvironment;

import com.android.volley.Cache;
import com.android.volley.ParseError;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.quavaren.volley.AuthRequest;
import com.quavaren.volley.QuavaRenVolley;
import com.quavaren.volley.VolleyErrorWithCachedResponse;
import com.quavaren.wallaby.TestViews;
import com.quavaren.wallaby.api.Api;
import com.quavaren.wallaby.api.Twitter;
import com.quavaren.wallaby.data.AppConfig;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {
    /**
     * The features are out of order on purpose: under parent 1 they sort by position (id 2 at 1
     * before id 3 at 5), TELETEXT and the FAX API are dropped as unknown, and id 1 has no parent
     * so it sits at level 0.
     */
    private static final String CONFIG = "{\"settings\": {\"title\": \"T\"},"
            + "\"apis\": [{\"type\": \"FAX\"}, {\"type\": \"TWITTER\", \"consumerKey\": \"k\", \"consumerSecret\": \"s\"}],"
            + "\"features\": ["
            + "{\"id\": 3, \"type\": \"WEATHER\", \"parent\": 1, \"position\": 5, \"displayType\": \"TOP_BANNER\"},"
            + "{\"id\": 4, \"type\": \"TELETEXT\", \"parent\": 1, \"position\": 0},"
            + "{\"id\": 2, \"type\": \"RSS_FEED\", \"parent\": 1, \"position\": 1, \"colors\": {\"foreground\": \"#FF0000\"}},"
            + "{\"id\": 1, \"type\": \"SCROLLING_CONTAINER\", \"name\": \"Home\"}]}";

    @Test
    public void parsingRules() throws Exception {
        AppConfig config = new AppConfig(CONFIG);

        // an unknown feature type is left out; siblings come in position order; no parent = top level
        assertEquals("[2, 3]", ids(config.getFeaturesWithParent(1)));
        assertEquals("[1]", ids(config.getFeaturesWithParent(0)));
        assertTrue(config.getFeaturesOfType(Feature.FeatureType.SCROLLING_CONTAINER).get(0) instanceof ScrollingContainer);
        // Element 0 is id 2, whose position 1 sorts before id 3's position 5.
        Feature feed = config.getFeaturesWithParent(1).get(0);
        // Id 2 gives no displayType, so TOP_CONTENT is what a missing value becomes.
        assertEquals(Feature.DisplayType.TOP_CONTENT, feed.getDisplayType());
        assertNull(feed.getColors().getBackground());
        // Only foreground "#FF0000" is given: it shows up as the button color with alpha 0xFF,
        // while the background stays null.
        assertEquals(0xFFFF0000, feed.getColors().getButtonNormal());

        // unknown APIs are left out; the "apis" text reads back as the same APIs
        assertEquals("k", config.getTwitterApi().getConsumerKey());
        Iterator<Api> apis = Api.fromJsonString(config.getApisJson()).iterator();
        assertTrue(apis.next() instanceof Twitter);
        assertFalse(apis.hasNext());
        // Text that is not JSON gives an empty result rather than an exception.
        assertFalse(Api.fromJsonString("not json").iterator().hasNext());

        // a parcelled config comes back with its features' classes
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(config, 0);
        // Rewinds to the start, or readParcelable would read past the data just written.
        parcel.setDataPosition(0);
        AppConfig copy = parcel.readParcelable(AppConfig.class.getClassLoader());
        // Comes back as the ScrollingContainer subclass, not a plain Feature.
        assertTrue(copy.getFeaturesWithParent(0).get(0) instanceof ScrollingContainer);
        assertEquals("T", copy.getSettings().title);
    }

    @Test
    public void requestUsesCacheAndReportsFailures() throws Exception {
        // AtomicReferences let the handler, which runs on the server's thread, see the values set
        // later in the test.
        AtomicReference<String> answer = new AtomicReference<>(CONFIG);
        AtomicReference<Integer> status = new AtomicReference<>(200);
        // Port 0 asks the system for a free port, read back below through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = answer.get().getBytes();
            // Sixty seconds of freshness is what makes the first answer land in Volley's cache.
            exchange.getResponseHeaders().set("Cache-Control", "max-age=60");
            exchange.sendResponseHeaders(status.get(), body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            RequestQueue queue = QuavaRenVolley.newOkHttpRequestQueue(RuntimeEnvironment.getApplication());
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/apps/p/1/config";

            // served and cached while fresh
            List<Object> results = load(queue, url);
            assertTrue(results.get(0) instanceof AppConfig);
            // A new request with the same URL has the same cache key, so it finds the stored entry
            // while it is fresh.
            assertNotNull(request(url, results).loadFromCache(queue.getCache()));

            // stale cache and a failing server: the error carries the cached config
            Cache.Entry entry = queue.getCache().get(request(url, results).getCacheKey());
            // A zero ttl and softTtl make the entry both expired and due for refresh; it must be
            // put back for the cache to hold the change.
            entry.ttl = entry.softTtl = 0;
            queue.getCache().put(request(url, results).getCacheKey(), entry);
            assertNull(request(url, results).loadFromCache(queue.getCache()));
            // With the cache stale the next load goes to the network, which now fails with 500.
            status.set(500);
            results = load(queue, url);
            VolleyErrorWithCachedResponse error = (VolleyErrorWithCachedResponse) results.get(0);
            assertEquals("T", ((AppConfig) error.response).getSettings().title);
            assertNotNull(((VolleyError) error.getCause()).networkResponse);

            // a config that can't be read is a parse error
            queue.getCache().clear();
            status.set(200);
            // "features" is a number where an array is expected, so parsing fails.
            answer.set("{\"features\": 3}");
            assertTrue(load(queue, url).get(0) instanceof ParseError);
        } finally {
            server.stop(0);
        }
    }

    private static AppConfig.AppConfigRequest request(String url, List<Object> results) {
        return new AppConfig.AppConfigRequest(url,
                new AuthRequest.AuthInfo("key", "secret", null, "app", "1", "lib", "1"), results::add, results::add);
    }

    private static List<Object> load(RequestQueue queue, String url) throws InterruptedException {
        List<Object> results = new ArrayList<>();
        queue.add(request(url, results));
        // Blocks until a callback has added something, so the list is never empty on return.
        TestViews.idleUntil(() -> !results.isEmpty());
        return results;
    }

    /**
     * Gives feature ids in list order as text, such as "[2, 3]", so the expected order is compared
     * in one assertion.
     */
    private static String ids(List<Feature> features) {
        List<Integer> ids = new ArrayList<>();
        for (Feature feature : features) {
            ids.add(feature.getId());
        }
        return ids.toString();
    }
}
