/*
 * Parses a feature's colour strings once and derives the button colours by fallback, so each
 * button state has a value even when the config gives only one colour. Background and foreground
 * stay nullable, which lets callers pick their own default; the rest are plain ints. The getters
 * build new state lists and drawables from those ints on each call.
 */
package com.quavaren.wallaby.feature;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;

import org.json.JSONObject;

/**
 * A feature's colours. JSON: "background", "foreground", "buttonNormal", "buttonDisabled",
 * "buttonPressed", "buttonSelected", "buttonText", each "#RRGGBB" or "#AARRGGBB"; all optional.
 */
public class FeatureColors {

    /** Where a divider's image sits; NONE = a plain line. */
    public enum ImagePosition {
        NONE
    }

    private final Integer _background;
    private final Integer _foreground;
    private final int _buttonNormal;
    private final int _buttonDisabled;
    private final int _buttonPressed;
    private final int _buttonSelected;
    private final int _buttonText;

    /**
     * Order matters here: pressed falls back to normal, and selected falls back to pressed.
     * Example: with only a red "foreground", normal, pressed and selected are red, disabled is
     * gray, and text is white because there is no background.
     */
    FeatureColors(JSONObject json) {
        if (json == null) {
            json = new JSONObject();
        }
        _background = parseColor(json, "background");
        _foreground = parseColor(json, "foreground");
        _buttonNormal = getColorOrDefault(parseColor(json, "buttonNormal"), getColorOrDefault(_foreground, Color.BLACK));
        _buttonDisabled = getColorOrDefault(parseColor(json, "buttonDisabled"), Color.GRAY);
        _buttonPressed = getColorOrDefault(parseColor(json, "buttonPressed"), _buttonNormal);
        _buttonSelected = getColorOrDefault(parseColor(json, "buttonSelected"), _buttonPressed);
        _buttonText = getColorOrDefault(parseColor(json, "buttonText"), getColorOrDefault(_background, Color.WHITE));
    }

    private static Integer parseColor(JSONObject json, String key) {
        String value = json.optString(key, "");
        // An absent or empty value gives null; a malformed string makes Color.parseColor throw
        // IllegalArgumentException, which fails the feature's constructor.
        return value.isEmpty() ? null : Color.parseColor(value);
    }

    /** null when the config gives none */
    public Integer getBackground() {
        return _background;
    }

    /** null when the config gives none */
    public Integer getForeground() {
        return _foreground;
    }

    public int getButtonNormal() {
        return _buttonNormal;
    }

    public int getButtonDisabled() {
        return _buttonDisabled;
    }

    public int getButtonPressed() {
        return _buttonPressed;
    }

    public int getButtonSelected() {
        return _buttonSelected;
    }

    /** The button text colour, and the disabled colour when the button is disabled. */
    public ColorStateList getButtonText() {
        // A ColorStateList takes the first state set that matches, so the catch-all empty set must
        // come last.
        return new ColorStateList(new int[][]{{-android.R.attr.state_enabled}, {}},
                new int[]{_buttonDisabled, _buttonText});
    }

    /** A new drawable on each call, as each button needs its own. */
    public Drawable getButtonBackgroundDrawable() {
        // Disabled is checked first, so a disabled button never shows its pressed or selected
        // colour; the empty state set matches anything and comes last as the default.
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{-android.R.attr.state_enabled}, new ColorDrawable(_buttonDisabled));
        drawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(_buttonPressed));
        drawable.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(_buttonSelected));
        drawable.addState(new int[]{}, new ColorDrawable(_buttonNormal));
        return drawable;
    }

    public static int getColorOrDefault(Integer color, int defaultColor) {
        return color != null ? color : defaultColor;
    }

    public static ColorStateList createColorStateList(int normal, int disabled, int pressed, int selected) {
        // Same first-match order as the button drawable: disabled, pressed, selected, then normal
        // for everything else.
        return new ColorStateList(new int[][]{
                {-android.R.attr.state_enabled},
                {android.R.attr.state_pressed},
                {android.R.attr.state_selected},
                {}}, new int[]{disabled, pressed, selected, normal});
    }

    /** A 1dp line of the colour, as wide as its view. */
    public static Drawable createDividerDrawable(Resources resources, int color, ImagePosition position) {
        GradientDrawable line = new GradientDrawable();
        line.setColor(color);
        // The height is 1dp in pixels, rounded: at density 2.625 that is 2.625, so 3 px. The width
        // of 1 is only the intrinsic size.
        line.setSize(1, Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                resources.getDisplayMetrics())));
        return line;
    }
}
