package com.localytics.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Localytics analytics SDK, which no registry serves: it sends nothing. It logs
 * the sessions, and keeps in memory (and logs) the tagged events, with their attributes, it is given.
 */
public class Localytics {
    private static final List<String> _events = Collections.synchronizedList(new ArrayList<String>());

    /**
     * This does nothing here, while the Localytics SDK reads its app key and sets itself up in
     * this call.
     */
    public static void integrate(Context context) {
    }

    public static void openSession(Context context) {
        Log.i("Localytics", "session opened");
    }

    public static void closeSession(Context context) {
        Log.i("Localytics", "session closed");
    }

    public static void tagEvent(Context context, String eventName, Map<String, String> attributes) {
        String event = eventName + " " + attributes;
        Log.i("Localytics", event);
        _events.add(event);
    }

    /** The events tagged so far, as "name {attribute=value, ...}". */
    public static List<String> getTaggedEvents() {
        return new ArrayList<>(_events);
    }
}
