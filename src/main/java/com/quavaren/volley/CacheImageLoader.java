/*
 * Adds no behaviour to ImageLoader; passing QuavaRenVolley.getSharedImageCache() as imageCache
 * makes every such loader read and fill the same bitmaps.
 */
package com.quavaren.volley;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;

/**
 * An ImageLoader over a shared image cache, so that screens and the media notification reuse
 * the same bitmaps.
 */
public class CacheImageLoader extends ImageLoader {

    public CacheImageLoader(RequestQueue queue, ImageCache imageCache) {
        super(queue, imageCache);
    }
}
