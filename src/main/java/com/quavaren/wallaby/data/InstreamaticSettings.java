/*
 * Holds one Instreamatic ad configuration read from JSON. Equality covers all five fields, and
 * hashCode matches it, so two settings can be compared or used as map keys.
 */
package com.quavaren.wallaby.data;

import org.json.JSONObject;

import java.util.Objects;

/**
 * The Instreamatic voice-ad settings of a preroll or a podcast. limit: 0 = an ad every play,
 * -1 = the first play only, more = at most one ad per that many minutes.
 */
public class InstreamaticSettings {
    public String siteId;
    public String playerId;
    public String region;
    public String adType;
    public int limit;

    public InstreamaticSettings(JSONObject json) {
        siteId = json.optString("siteId", null);
        playerId = json.optString("playerId", null);
        // Absent keys give null, except region, which defaults to "GLOBAL", and limit, which
        // defaults to 0 (an ad every play).
        region = json.optString("region", "GLOBAL");
        adType = json.optString("adType", null);
        limit = json.optInt("limit", 0);
    }

    @Override
    public boolean equals(Object o) {
        // instanceof also rejects null, so equals(null) is false.
        if (!(o instanceof InstreamaticSettings)) return false;
        InstreamaticSettings other = (InstreamaticSettings) o;
        // Objects.equals treats two null ids as equal.
        return Objects.equals(siteId, other.siteId) && Objects.equals(playerId, other.playerId)
                && Objects.equals(region, other.region) && Objects.equals(adType, other.adType) && limit == other.limit;
    }

    @Override
    public int hashCode() {
        return Objects.hash(siteId, playerId, region, adType, limit);
    }

    @Override
    public String toString() {
        return "InstreamaticSettings{siteId=" + siteId + ", playerId=" + playerId + ", region=" + region
                + ", adType=" + adType + ", limit=" + limit + "}";
    }
}
