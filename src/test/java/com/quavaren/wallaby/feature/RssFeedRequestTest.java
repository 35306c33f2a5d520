/*
 * Checks how RssFeedRequest.parse fills FeedItem fields from a fixed RSS document, how per-field
 * tag settings redirect or override that, and how a request keeps a per-URL list of parsed items
 * that later errors carry. Tags is the TagSource handed to the parser. Its fields start null,
 * which leaves the usual RSS tags in force, and the second test sets some of them. The third test
 * drives parseNetworkResponse, deliverResponse and deliverError directly, without a queue or
 * network.
 */
package com.quavaren.wallaby.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.quavaren.volley.VolleyErrorWithCachedResponse;
import com.quavaren.wallaby.data.FeedItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RssFeedRequestTest {
    /**
     * Three items: the first uses itunes and content namespaces and a CDATA title, the second a
     * custom tag, a day/month/year date and media:content, the third only a title. The channel's
     * own title must not become an item.
     */
    static final String FEED = "<?xml version=\"1.0\"?><rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\""
            + " xmlns:content=\"http://purl.org/rss/1.0/modules/content/\"><channel><title>Show</title>"
            + "<item><title><![CDATA[One <b>bold</b>]]></title><description>First</description><itunes:author>Ann</itunes:author>"
            + "<pubDate>Tue, 02 Jan 2018 10:00:00 +0000</pubDate><itunes:image href=\"http://x/1.png\"/>"
            + "<enclosure url=\"http://x/1.mp3\" type=\"audio/mpeg\"/><content:encoded>&lt;p&gt;Body&lt;/p&gt;</content:encoded><link>http://x/1</link></item>"
            + "<item><title>Two</title><description>Second</description><custom>C2</custom><pubDate>02/01/2018</pubDate>"
            + "<media:content xmlns:media=\"http://search.yahoo.com/mrss/\" url=\"http://x/2.mp3\"/></item>"
            + "<item><title>Three</title></item></channel></rss>";

    /**
     * Title and author always return null, so those fields always come from the usual tags.
     */
    static class Tags implements RssFeedRequest.TagSource {
        XmlTagSettings subtitle, date, image;
        public XmlTagSettings getTitleTag() { return null; }
        public XmlTagSettings getSubtitleTag() { return subtitle; }
        public XmlTagSettings getAuthorTag() { return null; }
        public XmlTagSettings getDateTag() { return date; }
        public XmlTagSettings getImageTag() { return image; }
    }

    /**
     * A limit of 0 returns every item, as the first test's count of 3 shows.
     */
    private static List<FeedItem> parse(RssFeedRequest.TagSource tags, int limit) throws Exception {
        return RssFeedRequest.parse(new ByteArrayInputStream(FEED.getBytes(StandardCharsets.UTF_8)), tags, limit);
    }

    @Test
    public void usualRssTagsFillTheItemsAndChannelTagsAreSkipped() throws Exception {
        List<FeedItem> items = parse(new Tags(), 0);
        assertEquals(3, items.size());
        FeedItem one = items.get(0);
        // CDATA markup is kept as literal text in the title.
        assertEquals("One <b>bold</b>", one.getTitle());
        assertEquals("First", one.getSubtitle());
        assertEquals("Ann", one.getAuthor());
        // "Tue, 02 Jan 2018 10:00:00 +0000" is 1514764800 s (1 Jan 2018 UTC) plus 86400 s plus
        // 36000 s, that is 1514887200 s.
        assertEquals(1514887200000L, one.getDate().getTime());
        assertEquals("http://x/1.png", one.getImageLink());
        assertEquals("http://x/1.mp3", one.getMediaLink());
        // The escaped entities in content:encoded come back decoded as HTML.
        assertEquals("<p>Body</p>", one.getContent());
        assertEquals("http://x/1", one.getLink());
        // no content:encoded: the description is the content; a media:content URL is the media
        assertEquals("Second", items.get(1).getContent());
        assertEquals("http://x/2.mp3", items.get(1).getMediaLink());
        // an unreadable date is no date
        assertNull(items.get(1).getDate());
        assertNull(items.get(2).getMediaLink());
    }

    @Test
    public void namedTagsAndInputFormatWinAndLimitKeepsTheTop() throws Exception {
        Tags tags = new Tags();
        tags.subtitle = new XmlTagSettings("custom", false, true, true);
        // The part after "@" picks an attribute of the named element, here enclosure's type.
        tags.image = new XmlTagSettings("enclosure@type", false, true, true);
        // A null tag name keeps the usual date element but still applies the inputFormat set
        // below.
        tags.date = new XmlTagSettings(null, false, true, true);
        tags.date.inputFormat = "dd/MM/yyyy";
        // A limit of 2 keeps the first two items in document order.
        List<FeedItem> items = parse(tags, 2);
        assertEquals(2, items.size());
        // a named tag the item lacks gives null, not the usual tag
        assertNull(items.get(0).getSubtitle());
        assertEquals("C2", items.get(1).getSubtitle());
        // The image field gets the enclosure's type text "audio/mpeg", not a link.
        assertEquals("audio/mpeg", items.get(0).getImageLink());
        // the input format is tried first, then the RSS ones
        assertEquals(1514887200000L, items.get(0).getDate().getTime());
        // "02/01/2018" read as day/month/year is 2 January 2018: getYear counts from 1900 and
        // getMonth 0 is January.
        assertEquals(2018 - 1900, items.get(1).getDate().getYear());
        assertEquals(0, items.get(1).getDate().getMonth());
    }

    @Test
    public void cachedListIsKeptPerUrlAndStaleOnlyWithoutFreshOnly() throws Exception {
        // One-element and two-element arrays let the lambdas store results; errors take slot 0
        // first, then slot 1.
        final List<?>[] delivered = new List<?>[1];
        final VolleyError[] errors = new VolleyError[2];
        // A limit of 1 means only the first item is parsed and stored.
        RssFeedRequest request = new RssFeedRequest("http://127.0.0.1/cached.xml", new Tags(), 1, response -> delivered[0] = response,
                error -> errors[errors[0] == null ? 0 : 1] = error);
        // a failure before any load is a plain error
        request.deliverError(new VolleyError("down"));
        assertFalse(errors[0] instanceof VolleyErrorWithCachedResponse);
        assertNull(RssFeedRequest.getCachedList("http://127.0.0.1/cached.xml", false));
        // Calls parseNetworkResponse directly on the raw bytes, with no network.
        List<FeedItem> parsed = request.parseNetworkResponse(new NetworkResponse(FEED.getBytes(StandardCharsets.UTF_8))).result;
        // Delivering the parsed list is what stores it under the request's URL.
        request.deliverResponse(parsed);
        assertEquals(1, delivered[0].size());
        List<FeedItem> cached = RssFeedRequest.getCachedList("http://127.0.0.1/cached.xml", true);
        assertEquals("http://x/1.mp3", cached.get(0).getMediaLink());
        // callers' lists are their own
        cached.clear();
        assertEquals(1, RssFeedRequest.getCachedList("http://127.0.0.1/cached.xml", true).size());
        assertNull(RssFeedRequest.getCachedList("http://127.0.0.1/other.xml", false));
        // a failure after a load carries the items loaded
        request.deliverError(new VolleyError("down"));
        assertEquals(1, ((List<?>) ((VolleyErrorWithCachedResponse) errors[1]).response).size());
    }
}
