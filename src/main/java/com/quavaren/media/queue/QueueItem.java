/*
 * What the player needs to show and play one queued entry, either from its link or from a local
 * file.
 */
package com.quavaren.media.queue;

/**
 * An entry of the play queue: a remote media link, and a local file when it was downloaded.
 */
public interface QueueItem {

    String getMediaLink();

    /**
     * Null or empty when the item streams from its media link.
     */
    String getFileUri();

    String getName();

    String getImageLink();
}
