/*
 * Fallback screen for features that cannot be shown. It reads the feature back from its arguments
 * and shows its name centred in the feature's colours, black on white when none are set.
 */
package com.quavaren.wallaby.feature;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

/**
 * Shows a feature whose type has no screen in this build: its name, in its colours.
 */
public class FeatureUnavailableFragment extends Fragment {

    public static FeatureUnavailableFragment newInstance(Feature feature) {
        FeatureUnavailableFragment fragment = new FeatureUnavailableFragment();
        Bundle args = new Bundle(1);
        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        // The feature goes in the arguments rather than a field, since the framework may recreate
        // the fragment through its no-argument constructor and only the arguments survive.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Feature feature = getArguments().getParcelable("com.quavaren.wallaby.FEATURE");
        TextView text = new TextView(inflater.getContext());
        text.setText(feature.getName());
        text.setGravity(Gravity.CENTER);
        // At least 48dp, truncated to whole pixels: at density 2.625 that is 126 px.
        text.setMinHeight((int) (48 * getResources().getDisplayMetrics().density));
        text.setTextColor(FeatureColors.getColorOrDefault(feature.getColors().getForeground(), Color.BLACK));
        text.setBackgroundColor(FeatureColors.getColorOrDefault(feature.getColors().getBackground(), Color.WHITE));
        return text;
    }
}
