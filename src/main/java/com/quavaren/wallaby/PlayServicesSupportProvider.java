/*
 * Lets a fragment ask its host to start a Play services resolution for a ConnectionResult or a
 * Status under a request code.
 */
package com.quavaren.wallaby;

import android.content.IntentSender;

import androidx.fragment.app.Fragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;

public interface PlayServicesSupportProvider {

    void startResolutionForResult(Fragment fragment, ConnectionResult result, int requestCode) throws IntentSender.SendIntentException;
    void startResolutionForResult(Fragment fragment, Status result, int requestCode) throws IntentSender.SendIntentException;

}
