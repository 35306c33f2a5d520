package com.localytics.android;

import android.content.Context;

/**
 * Stand-in for the Localytics analytics SDK, which no registry serves: it sends nothing.
 */
public class Localytics {
    public static void integrate(Context context) {
    }
}
