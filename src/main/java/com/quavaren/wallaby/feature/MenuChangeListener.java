package com.quavaren.wallaby.feature;

/**
 * Told by the feature host when its menu changes.
 */
public interface MenuChangeListener {
}
