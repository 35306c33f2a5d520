/*
 * Application-side push settings: which provider is in use and whether messaging is on.
 */
package com.quavaren.wallaby;

public interface PushManagerInterface {

    enum PushProvider {
        NONE, URBAN_AIRSHIP, PARSE, JACAPUSH
    }

    boolean isPushMessagingEnabled();
    void setPushMessagingEnabled(boolean enable);
    PushProvider getPushMessagingProvider();

}
