/*
 * Lists the tracked events as enum constants, each with a display name and attribute names;
 * recording an event is left to implementations of logEvent.
 */
package com.quavaren.wallaby;

/**
 * Logs analytics events. Each event names the attributes its extras fill, in order.
 */
public interface EventTrackerInterface {

    enum EventType {
        PLAYER_INFO_BUTTON("Player Info Button"),
        STREAM_START("Stream Start", "Stream", "Connection"),
        STREAM_STOP("Stream Stop", "Stream", "Connection"),
        ANDROID_AUTO_CREATED("Android Auto Created"),
        ANDROID_AUTO_DESTROYED("Android Auto Destroyed"),
        ANDROID_AUTO_CONNECTED("Android Auto Connected"),
        ANDROID_AUTO_DISCONNECTED("Android Auto Disconnected"),
        ANDROID_AUTO_PLAY_STREAM("Android Auto Play Stream"),
        ANDROID_AUTO_PLAY_AUDIO("Android Auto Play Audio");

        public final String eventName;
        /**
         * Extras pair with these names by position: logEvent(STREAM_START, a, b) gives Stream the
         * value a and Connection the value b; events with no names take no extras.
         */
        public final String[] attributeNames;

        EventType(String eventName, String... attributeNames) {
            this.eventName = eventName;
            this.attributeNames = attributeNames;
        }
    }

    void logEvent(EventType event, String... extras);
}
