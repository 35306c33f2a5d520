/*
 * Implemented by the host activity and passed to features and their fragments. They use it for
 * navigation, for looking up other features and APIs, for push settings, the splash ad and the
 * advertising id, and to quit.
 */
package com.quavaren.wallaby.feature;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.quavaren.registration.RegistrationClient;
import com.quavaren.wallaby.api.Api;

import java.util.ArrayList;

/**
 * What a feature's fragment may ask of the activity that hosts it.
 */
public interface FeatureSupportInterface {

    /** null when the app has no registration */
    RegistrationClient getRegistrationClient();

    void showFeatureFragment(Feature feature, Fragment fragment);

    void showFeatureDialogFragment(Feature feature, DialogFragment dialogFragment);

    void showFeatureContentFragment(Feature feature, Feature.DetailDisplayType displayType, Fragment fragment);

    void registerMenuChangeListener(MenuChangeListener listener);

    void unregisterMenuChangeListener(MenuChangeListener listener);

    int getContentAreaHeight();

    ArrayList<Feature> getFeaturesOfType(Feature.FeatureType type);

    /**
     * Feature.fragmentForContainer calls this with a container's own id to get the features it
     * holds.
     */
    ArrayList<Feature> getFeaturesWithParent(int parentId);

    /**
     * Feature.fragmentForContainer passes this unchanged to WeatherFragment.
     */
    boolean isDefaultWeatherUnitCelcius();

    Api getApiOfType(Api.ApiType type);

    boolean hasPushMessaging();

    boolean isPushMessagingEnabled();

    void setPushMessagingEnabled(boolean enable);

    /**
     * @return true when no splash ad is showing; false when one is, and continueStartupAfterAd
     * runs once it ends
     */
    boolean isSplashAdComplete(Runnable continueStartupAfterAd);

    /** null when unknown or, with respectLimitAdTracking, when tracking is limited */
    String getAdvertisingId(boolean respectLimitAdTracking);

    void quit();
}
