/*
 * An immutable queue item that returns exactly the four values it was built with; nothing is
 * checked, so any of them may be null.
 */
package com.quavaren.media.queue;

public class SimpleQueueItem implements QueueItem {

    private final String _mediaLink;
    private final String _fileUri;
    private final String _name;
    private final String _imageLink;

    public SimpleQueueItem(String mediaLink, String name, String imageLink) {
        // No file URI, so the item streams from its media link.
        this(mediaLink, null, name, imageLink);
    }

    public SimpleQueueItem(String mediaLink, String fileUri, String name, String imageLink) {
        _mediaLink = mediaLink;
        _fileUri = fileUri;
        _name = name;
        _imageLink = imageLink;
    }

    @Override
    public String getMediaLink() {
        return _mediaLink;
    }

    @Override
    public String getFileUri() {
        return _fileUri;
    }

    @Override
    public String getName() {
        return _name;
    }

    @Override
    public String getImageLink() {
        return _imageLink;
    }
}
