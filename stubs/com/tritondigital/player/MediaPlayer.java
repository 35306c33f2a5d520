package com.tritondigital.player;

import android.os.Bundle;

/**
 * Stand-in for the Triton Digital player SDK's MediaPlayer base (not served by any registry):
 * the listener types and error members that the app uses. States: 201 connecting/buffering,
 * 202 error, 203 playing, 204 released, 205 stopped.
 */
public abstract class MediaPlayer {

    public interface OnCuePointReceivedListener {
        void onCuePointReceived(MediaPlayer player, Bundle cuePoint);
    }

    public interface OnStateChangedListener {
        void onStateChanged(MediaPlayer player, int state);
    }

    public static final int ERROR_NONE = 0;
    public static final int ERROR_NO_MOUNT = 1;

    public static String debugErrorToStr(int errorCode) {
        switch (errorCode) {
            case ERROR_NONE:
                return "No error";
            case ERROR_NO_MOUNT:
                return "No station mount in the settings";
            default:
                return "Error " + errorCode;
        }
    }

    public abstract int getErrorCode();

    public abstract void stop();
}
