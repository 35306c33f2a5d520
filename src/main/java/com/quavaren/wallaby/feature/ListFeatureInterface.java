/*
 * Lets a list feature's fragment hand its adapter to a scrolling container instead of showing its
 * own list. The container learns of new or reloaded items through the ready listener and passes
 * item clicks back through onListItemClick.
 */
package com.quavaren.wallaby.feature;

import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;

/**
 * A list feature's fragment. In a scrolling container it runs without a view and hands its adapter
 * to the container, which lays out the items itself.
 */
public interface ListFeatureInterface {

    interface OnListFeatureReadyListener {
        /** The adapter holds its items (first load or a reload). */
        void onListFeatureReady(ListFeatureInterface fragment, Feature feature, Adapter adapter);

        /** Comes before the fragment swaps in a new adapter. */
        void onListFeatureWillReload(ListFeatureInterface fragment, Feature feature, Adapter adapter);
    }

    void setOnListFeatureReadyListener(OnListFeatureReadyListener listener);

    /** listView is null when the item was laid out by a container. */
    void onListItemClick(ListView listView, View view, int position, long id);
}
