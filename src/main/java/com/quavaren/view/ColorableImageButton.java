/*
 * An ImageButton that takes its tint from a FeatureColors set instead of a fixed drawable colour.
 */
package com.quavaren.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.quavaren.wallaby.feature.FeatureColors;

/**
 * An image button tinted with a feature's button colours: normal, disabled, pressed, and
 * selected (playing, favourite, muted).
 */
public class ColorableImageButton extends ImageButton {

    public ColorableImageButton(Context context) {
        super(context);
    }

    public ColorableImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColors(FeatureColors colors) {
        // One colour state list tints the image for all four states, so the drawable needs no
        // artwork for each state.
        setImageTintList(FeatureColors.createColorStateList(colors.getButtonNormal(), colors.getButtonDisabled(),
                colors.getButtonPressed(), colors.getButtonSelected()));
    }
}
