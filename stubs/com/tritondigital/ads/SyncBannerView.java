// Stand-in for the Triton Digital ads SDK (com.tritondigital.ads), which no registry serves.
// The banner that follows the stream's cue points; like BannerView it has no ads to show.
package com.tritondigital.ads;

import android.content.Context;
import android.util.AttributeSet;

public class SyncBannerView extends BannerView {
    public SyncBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
