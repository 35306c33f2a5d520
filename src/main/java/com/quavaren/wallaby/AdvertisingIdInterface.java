/*
 * Two calls: one stores an AdvertisingIdClient.Info, and the other reads an id from it, given a
 * respectLimitAdTracking flag.
 */
package com.quavaren.wallaby;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Keeps the advertising id info fetched at start; getAdvertisingId is null while none is known.
 */
public interface AdvertisingIdInterface {

    void setAdvertisingIdInfo(AdvertisingIdClient.Info info);
    String getAdvertisingId(boolean respectLimitAdTracking);

}
