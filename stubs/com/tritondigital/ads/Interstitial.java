// Stand-in for the Triton Digital ads SDK (com.tritondigital.ads), which no registry serves.
// There is no ad server behind it: every showAd reports "no ad" to the listener on the main thread.
package com.tritondigital.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Interstitial {
    public static final int ERROR_NO_INVENTORY = 1;

    public interface InterstitialListener {
        void onInterstitialClosed(Interstitial interstitial);
        void onInterstitialError(Interstitial interstitial, int error);
        void onInterstitialStarted(Interstitial interstitial);
    }

    private final Handler _handler = new Handler(Looper.getMainLooper());
    private InterstitialListener _listener;

    public Interstitial(Context context) {
    }

    public void setListener(InterstitialListener listener) {
        _listener = listener;
    }

    /**
     * The request is never read, where the SDK fetches and shows an ad for it;
     * onInterstitialStarted and onInterstitialClosed never fire.
     */
    public void showAd(AdRequestBuilder request) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                if (_listener != null) {
                    _listener.onInterstitialError(Interstitial.this, ERROR_NO_INVENTORY);
                }
            }
        });
    }

    public void release() {
        _handler.removeCallbacksAndMessages(null);
        _listener = null;
    }

    public static String debugErrorToStr(int error) {
        return error == ERROR_NO_INVENTORY ? "no ad" : "error " + error;
    }
}
