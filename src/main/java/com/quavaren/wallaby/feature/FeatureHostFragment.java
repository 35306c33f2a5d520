/*
 * Wraps any feature in a plain fragment: the arguments carry the parcelled feature, and
 * onCreateView rebuilds it and adds its fragment to a FrameLayout with a fixed id.
 */
package com.quavaren.wallaby.feature;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quavaren.wallaby.R;

/**
 * Shows a feature by its fragment (Feature.fragmentForContainer) in a host that opens fragments
 * by class name; the host activity is the FeatureSupportInterface.
 */
public class FeatureHostFragment extends Fragment {

    public static Bundle createArguments(Feature feature) {
        Bundle args = new Bundle(1);
        // The key must match the one read back in onCreateView.
        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        return args;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout content = new FrameLayout(inflater.getContext());
        content.setId(R.id.featureHostContent);
        // On recreation the child fragment manager restores the child itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            Feature feature = getArguments().getParcelable("com.quavaren.wallaby.FEATURE");
            FragmentActivity activity = getActivity();
            getChildFragmentManager().beginTransaction()
                    .add(content.getId(), feature.fragmentForContainer(activity, (FeatureSupportInterface) activity, false))
                    .commit();
        }
        return content;
    }
}
