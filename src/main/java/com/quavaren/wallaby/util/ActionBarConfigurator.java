/*
 * Applies a title and toolbar colours to a screen, taking them either from config settings or from
 * values saved earlier. The settings overload first writes its three strings to the "settings"
 * preferences and then applies them. The preferences overload reads the same keys back. A key that
 * was never saved reads as null, and that part of the toolbar is left as it is. Both overloads end
 * in configure, which is the only code that touches the activity and toolbar.
 */
package com.quavaren.wallaby.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.toolbox.ImageLoader;
import com.quavaren.wallaby.data.AppConfig;

/**
 * Styles a screen's toolbar from the config's settings: title and colours. The look is also kept
 * in the "settings" preferences, for screens opened without a config.
 */
public class ActionBarConfigurator {
    private static final String TITLE = "com.quavaren.wallaby.TOOLBAR_TITLE";
    private static final String BACKGROUND = "com.quavaren.wallaby.TOOLBAR_BACKGROUND";
    private static final String FOREGROUND = "com.quavaren.wallaby.TOOLBAR_FOREGROUND";

    public static void configureToolbar(AppCompatActivity activity, Toolbar toolbar, ImageLoader imageLoader,
                                        AppConfig.Settings settings) {
        // apply() writes to disk in the background, so the styling below does not wait for the
        // save.
        activity.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString(TITLE, settings.title)
                .putString(BACKGROUND, settings.toolbarBackground)
                .putString(FOREGROUND, settings.toolbarForeground)
                .apply();
        configure(activity, toolbar, settings.title, settings.toolbarBackground, settings.toolbarForeground);
    }

    public static void configureToolbar(AppCompatActivity activity, Toolbar toolbar, ImageLoader imageLoader,
                                        SharedPreferences sharedPreferences) {
        configure(activity, toolbar, sharedPreferences.getString(TITLE, null),
                sharedPreferences.getString(BACKGROUND, null), sharedPreferences.getString(FOREGROUND, null));
    }

    /**
     * Applies each of title, background and foreground only when it is non-empty, so a null or
     * blank value keeps what the toolbar already shows.
     */
    private static void configure(AppCompatActivity activity, Toolbar toolbar, String title, String background, String foreground) {
        if (!TextUtils.isEmpty(title)) {
            // the activity's title, which AppCompat puts on the toolbar
            activity.setTitle(title);
        }
        if (!TextUtils.isEmpty(background)) {
            // Colours are strings for Color.parseColor, such as "#RRGGBB" or a colour name; a
            // string it cannot parse throws IllegalArgumentException.
            toolbar.setBackgroundColor(Color.parseColor(background));
        }
        if (!TextUtils.isEmpty(foreground)) {
            toolbar.setTitleTextColor(Color.parseColor(foreground));
        }
    }
}
