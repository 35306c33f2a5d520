/*
 * The abstract session API the host drives: it forwards activity results and back presses, starts
 * and ends the session, shows the welcome in a container and supplies the loyalty fragment.
 */
package com.quavaren.registration;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.quavaren.wallaby.feature.Feature;

/**
 * A sign-in session that gates features by user level. The feature host hands it to its fragments.
 */
public abstract class RegistrationClient {

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    public abstract boolean isFeatureAvailable(Feature feature);

    public abstract boolean isLoggedIn();

    /**
     * @return true when the back press was consumed
     */
    public abstract boolean onBackPressed();

    /**
     * The id names the container where the login screen is placed.
     */
    public abstract void startSession(int loginFragmentContainerId);

    public abstract void showWelcome(int containerId);

    public abstract Fragment getLoyaltyFragment();

    public abstract void endSession();
}
