// Stand-in for the Instreamatic Adman SDK (com.instreamatic.adman): what an ad is asked for
// (the stand-in Adman has no ads, so nothing reads it).
package com.instreamatic.adman;

public class AdmanRequest {

    public static class Builder {
        public Builder setSiteId(int siteId) {
            return this;
        }

        public Builder setPlayerId(int playerId) {
            return this;
        }

        public Builder setRegion(Region region) {
            return this;
        }

        public Builder setType(Type type) {
            return this;
        }

        public AdmanRequest build() {
            return new AdmanRequest();
        }
    }
}
