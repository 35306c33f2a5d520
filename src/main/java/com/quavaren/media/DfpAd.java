/*
 * Represents one Google Publisher Tag ad slot that aired on a station, either matched out of a
 * feed string or restored from JSON. It is stamped with the time it played and the stream it
 * played on, and it serializes under short keys that mirror the JSON constructor.
 */
package com.quavaren.media;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class DfpAd extends PlaylistItem {

    /**
     * Group 1 is the quoted ad unit and group 2 the two numbers inside the brackets, e.g. "300,
     * 250". The optional group 3 holds the digits from a setTargeting('cart', ['…']) call and is
     * null when that call is absent. Since the pattern has no DOTALL flag, the targeting call only
     * matches if it sits on the same line as defineSlot.
     */
    private static final Pattern FEED_PATTERN = Pattern.compile("googletag\\.defineSlot\\('([^']+)', \\[(\\d+, \\d+)](?:.*setTargeting\\('cart', \\['(\\d+)'])?");

    /**
     * Uses only the first slot definition found in the feed. Returns null for a null feed or when
     * nothing matches.
     */
    static DfpAd parseFeed(String feed, String stationName, int stationId) {
        if (feed != null) {
            Matcher matcher = FEED_PATTERN.matcher(feed);
            if (matcher.find()) {
                String adUnit = matcher.group(1);
                String size = matcher.group(2);
                String cart = matcher.group(3);
                return new DfpAd(adUnit, size, cart, stationName, stationId);
            }
        }
        return null;
    }

    private final String _adUnit;
    private final String _size;
    private final String _cart;
    private final Date _playedAt;
    private final String _streamName;
    private final int _streamId;

    /**
     * Stamps the ad with the current time.
     */
    public DfpAd(String adUnit, String size, String cart, String stationName, int stationId) {
        this(adUnit, size, cart, new Date(), stationName, stationId);
    }

    public DfpAd(String adUnit, String size, String cart, Date playedAt, String streamName, int streamId) {
        _adUnit = adUnit;
        _size = size;
        _cart = cart;
        _playedAt = playedAt;
        _streamName = streamName;
        _streamId = streamId;
    }

    /**
     * The keys mirror toJson(). "d" is optional and defaults to 0; "c" is absent when there is no cart.
     */
    DfpAd(JSONObject json) throws JSONException {
        this(
                json.getString("a"),
                json.getString("s"),
                json.optString("c", null),
                new Date(json.getLong("t")),
                json.getString("p"),
                json.optInt("d", 0)
        );
    }

    public String getAdUnit() {
        return _adUnit;
    }

    public String getSize() {
        return _size;
    }

    public String getCart() {
        return _cart;
    }

    @Override
    public Date getPlayedAt() {
        return _playedAt;
    }

    @Override
    JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("a", _adUnit)
                .put("s", _size)
                .put("c", _cart)
                .put("t", _playedAt.getTime())
                .put("d", _streamId)
                .put("p", _streamName);
    }

    /**
     * Equality and hashCode use only ad unit, size and cart. The same slot aired at another time
     * or on another stream therefore counts as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || DfpAd.class != o.getClass()) return false;

        DfpAd dfpAd = (DfpAd) o;

        if (!_adUnit.equals(dfpAd._adUnit)) return false;
        if (!_size.equals(dfpAd._size)) return false;
        return _cart != null ? _cart.equals(dfpAd._cart) : dfpAd._cart == null;

    }

    @Override
    public int hashCode() {
        int result = _adUnit.hashCode();
        result = 31 * result + _size.hashCode();
        result = 31 * result + (_cart != null ? _cart.hashCode() : 0);
        return result;
    }

    /**
     * Type tag 2, which PlaylistItem.fromJson maps back to DfpAd.
     */
    @Override
    int getPlaylistItemType() {
        return 2;
    }

}
