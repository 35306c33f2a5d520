/*
 * Shares one fixed text and a link. Both message methods return the same text, and the subject is
 * always null, so the default subject applies.
 */
package com.quavaren.wallaby.data;

import android.text.TextUtils;

/**
 * A text and a link to share; browsable unless told otherwise (a song's link is not a page).
 */
public class SimpleShareable implements Shareable {
    private final String _text;
    private final String _link;
    private final boolean _browsable;

    public SimpleShareable(String text, String link) {
        this(text, link, true);
    }

    public SimpleShareable(String text, String link, boolean browsable) {
        _text = text;
        _link = link;
        _browsable = browsable;
    }

    @Override
    public boolean isBrowsable() {
        // Even when built as browsable, a null or empty link gives false, so new
        // SimpleShareable("Hi", null) is not browsable.
        return _browsable && !TextUtils.isEmpty(_link);
    }

    @Override
    public String getLink() {
        return _link;
    }

    @Override
    public String getShortMessage() {
        return _text;
    }

    @Override
    public String getFullMessage() {
        return _text;
    }

    @Override
    public String getSubject() {
        return null;
    }
}
