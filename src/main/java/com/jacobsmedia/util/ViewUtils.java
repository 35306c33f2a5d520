/*
 * Thin wrapper that returns the platform's View.generateViewId result.
 */
package com.jacobsmedia.util;

import android.view.View;

public class ViewUtils {

    /** An id for a view made in code that no other view (or aapt's R.id) uses. */
    public static int generateViewId() {
        return View.generateViewId();
    }
}
