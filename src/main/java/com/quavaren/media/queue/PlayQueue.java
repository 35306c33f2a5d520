/*
 * Holds one shared list of queue items and a position in it. Every method locks the single
 * instance, so a reader on one thread never sees items and position from different updates.
 */
package com.quavaren.media.queue;

import java.util.ArrayList;
import java.util.List;

/**
 * The process-wide play queue: filled by a browser (Android Auto), played by MediaService.
 */
public class PlayQueue {

    private static final PlayQueue INSTANCE = new PlayQueue();

    public static PlayQueue getInstance() {
        return INSTANCE;
    }

    private final List<QueueItem> _items = new ArrayList<>();
    private int _position;

    private PlayQueue() {
    }

    public synchronized void setItems(int startIndex, List<QueueItem> items) {
        // The given items are copied into the queue's own list. startIndex is not checked, so
        // current may then return null.
        _items.clear();
        _items.addAll(items);
        _position = startIndex;
    }

    /**
     * Null when the queue is empty or the position is outside it.
     */
    public synchronized QueueItem current() {
        return _position >= 0 && _position < _items.size() ? _items.get(_position) : null;
    }

    public synchronized int getPosition() {
        return _position;
    }

    public synchronized boolean hasNext() {
        return _position + 1 < _items.size();
    }

    public synchronized boolean hasPrevious() {
        return _position > 0 && !_items.isEmpty();
    }

    public synchronized void moveToNext() {
        // At the last item, or on an empty queue, the position stays where it is.
        if (hasNext()) {
            _position++;
        }
    }

    public synchronized void moveToPrevious() {
        if (hasPrevious()) {
            _position--;
        }
    }
}
