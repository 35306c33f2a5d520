/*
 * Downloads an RSS or Atom document through Volley, turns each item or entry into a FeedItem and
 * remembers the list per URL. parseNetworkResponse runs parse and stores the result, with its load
 * time, in a static cache. deliverResponse hands the listener a copy, and deliverError attaches
 * the last cached list when there is one. parse flattens each item into a map from tag name (or
 * tag@attribute) to its first value, and toItem picks each field from that map through the
 * feature's settings or a list of usual tags.
 */
package com.quavaren.wallaby.feature;

import android.text.TextUtils;
import android.util.Xml;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.quavaren.volley.VolleyErrorWithCachedResponse;
import com.quavaren.wallaby.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Loads an RSS (or Atom) feed into FeedItems, each field read from the tag its XmlTagSettings
 * name, or from the usual RSS tag when none is named. The items of the last load of each URL are
 * kept for getCachedList. Shared by the audio and the article feeds.
 */
public class RssFeedRequest extends Request<List<FeedItem>> {
    /** The features whose feeds this parses: the settings of each field. */
    public interface TagSource {
        XmlTagSettings getTitleTag();
        XmlTagSettings getSubtitleTag();
        XmlTagSettings getAuthorTag();
        XmlTagSettings getDateTag();
        XmlTagSettings getImageTag();
    }

    /** How long a loaded feed counts as fresh. */
    static final long CACHE_MILLIS = 15 * 60 * 1000L;
    /**
     * Maps a URL to {load time as Long, item list}. It is static, so all requests share it, and it
     * is guarded by its own lock because the network thread writes while other threads read.
     */
    private static final Map<String, Object[]> CACHE = new HashMap<>();
    /**
     * Tried in this order. Longer patterns come first because SimpleDateFormat.parse accepts a
     * matching prefix, so "yyyy-MM-dd" placed earlier would take a full timestamp and drop its
     * time.
     */
    private static final String[] DATE_FORMATS = {"EEE, dd MMM yyyy HH:mm:ss Z", "EEE, dd MMM yyyy HH:mm:ss zzz",
            "dd MMM yyyy HH:mm:ss Z", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd"};

    private final TagSource _tags;
    private final int _limit;
    private final Response.Listener<List<FeedItem>> _listener;

    /** limit: the most items kept, from the top of the feed; 0 or less keeps all. A podcast keeps only its items with a media link. */
    public RssFeedRequest(String url, TagSource tags, int limit, Response.Listener<List<FeedItem>> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        _tags = tags;
        _limit = limit;
        _listener = listener;
    }

    /**
     * The items of the last load of the URL, as a new list; null when it never loaded, or, with
     * freshOnly, when that load is older than CACHE_MILLIS.
     */
    public static List<FeedItem> getCachedList(String url, boolean freshOnly) {
        synchronized (CACHE) {
            Object[] entry = CACHE.get(url);
            // The age check is skipped without freshOnly, so any earlier load, however old, is
            // returned.
            if (entry == null || (freshOnly && System.currentTimeMillis() - (Long) entry[0] > CACHE_MILLIS)) {
                return null;
            }
            //noinspection unchecked
            return new ArrayList<>((List<FeedItem>) entry[1]);
        }
    }

    @Override
    protected Response<List<FeedItem>> parseNetworkResponse(NetworkResponse response) {
        try {
            List<FeedItem> items = parse(new ByteArrayInputStream(response.data), _tags, _limit);
            synchronized (CACHE) {
                // The stored list is the same one passed to Response.success, which is why
                // deliverResponse copies it before the listener sees it.
                CACHE.put(getUrl(), new Object[]{System.currentTimeMillis(), items});
            }
            return Response.success(items, HttpHeaderParser.parseCacheHeaders(response));
        } catch (XmlPullParserException | IOException e) {
            // A parse failure leaves the cache untouched, so the previous list stays available to
            // deliverError.
            return Response.error(new ParseError(e));
        }
    }

    /** With a list from an earlier load, the error carries it (VolleyErrorWithCachedResponse). */
    @Override
    public void deliverError(VolleyError error) {
        // Reads without freshOnly, so an error carries any earlier list, stale or not.
        List<FeedItem> cached = getCachedList(getUrl(), false);
        super.deliverError(cached == null ? error : new VolleyErrorWithCachedResponse(error, cached));
    }

    @Override
    protected void deliverResponse(List<FeedItem> response) {
        // Each listener gets its own list, free to change.
        _listener.onResponse(new ArrayList<>(response));
    }

    public static List<FeedItem> parse(InputStream in, TagSource tags, int limit) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        // names as written ("itunes:image"), as the tag settings give them
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(in, null);
        List<FeedItem> items = new ArrayList<>();
        Map<String, String> fields = null;
        String current = null;
        StringBuilder text = new StringBuilder();
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                // Tags outside an item or entry, such as the channel's own title, are skipped
                // until an item starts; the item tag's own attributes are not recorded.
                if (fields == null) {
                    if ("item".equals(name) || "entry".equals(name)) {
                        fields = new HashMap<>();
                    }
                    continue;
                }
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    // Attributes go in as tag@attribute, for example enclosure@url. putFirst keeps
                    // the first value, so a second enclosure in the same item is ignored.
                    putFirst(fields, name + "@" + parser.getAttributeName(i), parser.getAttributeValue(i));
                }
                // Each start tag resets the text, so with nested tags only the innermost one
                // collects text.
                current = name;
                text.setLength(0);
            } else if (event == XmlPullParser.TEXT && current != null) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_TAG && fields != null) {
                String name = parser.getName();
                if ("item".equals(name) || "entry".equals(name)) {
                    FeedItem item = toItem(fields, tags);
                    // Only an AudioRssFeed drops items without a media link, and skipped items do
                    // not count toward the limit.
                    if (item.hasMediaLink() || !(tags instanceof AudioRssFeed)) {
                        items.add(item);
                    }
                    fields = null;
                    // Example: a limit of 10 stops reading once the tenth kept item closes,
                    // leaving the rest of the document unread.
                    if (limit > 0 && items.size() >= limit) {
                        break;
                    }
                } else if (name.equals(current)) {
                    putFirst(fields, name, text.toString().trim());
                }
                current = null;
            }
        }
        return items;
    }

    private static void putFirst(Map<String, String> fields, String key, String value) {
        if (!fields.containsKey(key)) {
            fields.put(key, value);
        }
    }

    private static FeedItem toItem(Map<String, String> fields, TagSource tags) {
        // The date settings can also carry an input format, which is tried before the built-in
        // ones.
        XmlTagSettings dateTag = tags.getDateTag();
        return new FeedItem(value(fields, tags.getTitleTag(), "title"),
                value(fields, tags.getSubtitleTag(), "itunes:subtitle", "description", "summary"),
                value(fields, tags.getAuthorTag(), "author", "itunes:author", "dc:creator", "name"),
                parseDate(value(fields, dateTag, "pubDate", "dc:date", "published", "updated"), dateTag == null ? null : dateTag.inputFormat),
                value(fields, tags.getImageTag(), "itunes:image@href", "media:thumbnail@url", "image"),
                value(fields, null, "enclosure@url", "media:content@url"),
                value(fields, null, "content:encoded", "description", "content"),
                value(fields, null, "link", "link@href"));
    }

    private static String value(Map<String, String> fields, XmlTagSettings settings, String... defaults) {
        // A named tag is used alone: if the item lacks it, the field is null and no default is
        // tried.
        if (settings != null && !TextUtils.isEmpty(settings.tag)) {
            return fields.get(settings.tag);
        }
        // Otherwise the first default with non-empty text wins. Example: for the subtitle, an
        // empty itunes:subtitle and a description of "Hi" give "Hi".
        for (String tag : defaults) {
            if (!TextUtils.isEmpty(fields.get(tag))) {
                return fields.get(tag);
            }
        }
        return null;
    }

    static Date parseDate(String text, String inputFormat) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        // The index starts at -1 only when an input format is given, so that format is tried
        // first, then the list in order.
        for (int i = TextUtils.isEmpty(inputFormat) ? 0 : -1; i < DATE_FORMATS.length; i++) {
            try {
                // Each try uses a new formatter, since SimpleDateFormat is not thread-safe and
                // this runs on network threads. Locale.US lets English day and month names parse
                // on any device.
                return new SimpleDateFormat(i < 0 ? inputFormat : DATE_FORMATS[i], Locale.US).parse(text);
            } catch (ParseException | IllegalArgumentException e) {
                // try the next format
            }
        }
        return null;
    }
}
