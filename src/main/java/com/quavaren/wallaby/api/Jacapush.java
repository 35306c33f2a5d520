/*
 * A marker entry of type JACAPUSH; no other field of its JSON entry is read.
 */
package com.quavaren.wallaby.api;

/** The Jacapush push service; the application holds its client (com.quavaren.push.Jacapush). */
public class Jacapush extends Api {

    public Jacapush() {
        super(ApiType.JACAPUSH);
    }
}
