/*
 * Fragments reach the activity's queue and loader by casting getActivity() to this interface.
 */
package com.quavaren.volley;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;

/**
 * Gives the app-wide Volley request queue and image loader.
 */
public interface VolleyProvider {

    RequestQueue getRequestQueue();
    ImageLoader getImageLoader();

}
