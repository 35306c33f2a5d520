/*
 * Subclasses supply how a detail fragment is shown and how tall the content area is; the base
 * keeps the detail types as a stack with the newest on top.
 */
package com.quavaren.wallaby.feature;

import androidx.fragment.app.Fragment;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A fragment that shows child features and their detail fragments. It keeps a stack of the
 * detail display types shown, one for each detail fragment shown.
 */
public abstract class FeatureContainerFragment extends Fragment {

    private final Deque<Feature.DetailDisplayType> _displayTypes = new ArrayDeque<>();

    public abstract void showFeatureContentFragment(Fragment fragment, Feature.DetailDisplayType type);

    public abstract int getContentAreaHeight();

    /** null when no detail is shown */
    public Feature.DetailDisplayType peekDisplayType() {
        // push adds at the front and peek reads the front, so this is the most recently pushed
        // type.
        return _displayTypes.peek();
    }

    public void pushDisplayType(Feature.DetailDisplayType type) {
        _displayTypes.push(type);
    }
}
