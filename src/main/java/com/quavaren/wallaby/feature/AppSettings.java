/*
 * Passes boolean setting changes between components through LocalBroadcastManager.
 * broadcastSettingChange sends an intent whose action is built from the SettingType, and receivers
 * register for one or more of those actions. getBooleanBroadcastValueForSetting then reads the
 * value back out of the received intent.
 */
package com.quavaren.wallaby.feature;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * App settings that screens change and others follow: a change goes out as a local broadcast
 * whose action names the setting (the sender receives it too). Unregister the receiver on
 * LocalBroadcastManager.
 */
public class AppSettings {

    public enum SettingType {
        WEATHER, WEATHER_UNIT, AUTOPLAY_AUDIO;

        String getAction() {
            // The action comes from the constant's name, so renaming a constant changes the action
            // it sends and listens on.
            return "com.quavaren.wallaby.SETTING_" + name();
        }
    }

    private static final String EXTRA_VALUE = "com.quavaren.wallaby.SETTING_VALUE";

    public static void broadcastSettingChange(Context context, SettingType type, boolean value) {
        Intent intent = new Intent(type.getAction());
        intent.putExtra(EXTRA_VALUE, value);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /** null when the intent is not a change of that setting */
    public static Boolean getBooleanBroadcastValueForSetting(SettingType type, Intent intent) {
        // Checking the action first lets one receiver registered for several settings ask about
        // each type in turn and get null for the others.
        if (!type.getAction().equals(intent.getAction()) || !intent.hasExtra(EXTRA_VALUE)) {
            return null;
        }
        // The false default is never used, since hasExtra was checked just above.
        return intent.getBooleanExtra(EXTRA_VALUE, false);
    }

    public static void registerSettingChangeReceiverForSetting(Context context, SettingType type, BroadcastReceiver receiver) {
        registerSettingChangeReceiverForSettings(context, receiver, type);
    }

    public static void registerSettingChangeReceiverForSettings(Context context, BroadcastReceiver receiver, SettingType... types) {
        // With no types the filter has no actions, so the receiver is registered but gets nothing.
        IntentFilter filter = new IntentFilter();
        for (SettingType type : types) {
            filter.addAction(type.getAction());
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }
}
