// Stand-in for the Triton Digital ads SDK (com.tritondigital.ads), which no registry serves.
// An empty view: it loads nothing and reports "no ad" for every cue point it is given.
package com.tritondigital.ads;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class BannerView extends FrameLayout {
    public static final int ERROR_NO_INVENTORY = 1;

    public interface BannerListener {
        void onBannerLoaded(BannerView bannerView);
        void onBannerCleared(BannerView bannerView);
        void onBannerError(BannerView bannerView, int error);
    }

    private final Handler _handler = new Handler(Looper.getMainLooper());
    private BannerListener _listener;

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(BannerListener listener) {
        _listener = listener;
    }

    /**
     * All four sizes are ignored here, while the SDK's banner uses them for the ad it loads.
     */
    public void setBannerSize(int width, int height, int fallbackWidth, int fallbackHeight) {
    }

    public void loadCuePoint(Bundle cuePoint) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                if (_listener != null) {
                    _listener.onBannerError(BannerView.this, ERROR_NO_INVENTORY);
                }
            }
        });
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void release() {
        _handler.removeCallbacksAndMessages(null);
        _listener = null;
    }

    public static String debugErrorToStr(int error) {
        return error == ERROR_NO_INVENTORY ? "no ad" : "error " + error;
    }
}
