/*
 * Lets hosted screens ask their host to share a Shareable, optionally with one extra custom entry,
 * and to get the app's store link.
 */
package com.quavaren.wallaby;

import com.quavaren.wallaby.data.Shareable;
import com.quavaren.wallaby.util.ShareUtil;

/**
 * Shares items for the screens it hosts.
 */
public interface ShareProvider {

    /**
     * Shares item with no custom entry.
     */
    void shareItem(Shareable item);

    /** Adds an entry labelled contentText whose choice calls handler. */
    void shareItem(Shareable item, String contentText, ShareUtil.CustomShareHandler handler);

    /** The app's store page; null when unknown. */
    String getStoreUrl();
}
