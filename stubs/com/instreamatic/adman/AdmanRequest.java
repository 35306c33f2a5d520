// Stand-in for the Instreamatic Adman SDK (com.instreamatic.adman): what an ad is asked for.
package com.instreamatic.adman;

public class AdmanRequest {
    public final int siteId;
    public final int playerId;
    public final Region region;
    public final Type type;

    private AdmanRequest(Builder builder) {
        siteId = builder._siteId;
        playerId = builder._playerId;
        region = builder._region;
        type = builder._type;
    }

    public static class Builder {
        private int _siteId;
        private int _playerId;
        private Region _region = Region.GLOBAL;
        private Type _type = Type.VOICE;

        public Builder setSiteId(int siteId) {
            _siteId = siteId;
            return this;
        }

        public Builder setPlayerId(int playerId) {
            _playerId = playerId;
            return this;
        }

        public Builder setRegion(Region region) {
            _region = region;
            return this;
        }

        public Builder setType(Type type) {
            _type = type;
            return this;
        }

        public AdmanRequest build() {
            return new AdmanRequest(this);
        }
    }
}
