/*
 * FeedItem builds its messages from a title and subtitle, while SimpleShareable uses one text for
 * both messages.
 */
package com.quavaren.wallaby.data;

/**
 * Something the share sheet can hand on: a link and the messages that go with it.
 */
public interface Shareable {

    boolean isBrowsable();
    String getLink();
    String getShortMessage();
    String getFullMessage();
    /** null for the default subject. */
    String getSubject();

}
