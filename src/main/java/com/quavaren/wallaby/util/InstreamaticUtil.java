/*
 * Wraps an Instreamatic Adman instance that preloads an ad, plays it on request and reports
 * through InstreamaticListener whether an ad was played. setSettings builds the Adman from the
 * settings, rebuilding it only when they change, binds the AdmanVoice module and, if allowed, a
 * DefaultAdmanView, registers this object for events and preloads. onAdmanEvent keeps adLoaded and
 * lastEvent current, and playAd reads them to start the ad or report an outcome at once. If no
 * load has finished yet, playAd sets playWhenLoaded and the next finished load calls it again.
 * setSettings must run before playAd, or playAd reports not played straight away.
 */
package com.quavaren.wallaby.util;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.instreamatic.adman.Adman;
import com.instreamatic.adman.AdmanRequest;
import com.instreamatic.adman.Region;
import com.instreamatic.adman.Type;
import com.instreamatic.adman.event.AdmanEvent;
import com.instreamatic.adman.view.generic.DefaultAdmanView;
import com.instreamatic.adman.voice.AdmanVoice;
import com.quavaren.wallaby.data.InstreamaticSettings;

import java.util.Locale;

public class InstreamaticUtil implements AdmanEvent.Listener, AudioManager.OnAudioFocusChangeListener {
    /**
     * Callers get true when an ad completed or when Adman answered NONE, and false when an ad
     * failed to load or play, or when no Adman exists.
     */
    public interface InstreamaticListener {
        void onInstreamaticComplete(boolean played);
    }

    private final static String TAG = InstreamaticUtil.class.getSimpleName();

    /**
     * Null until setSettings succeeds, and again after onDestroy or a failed build; playAd checks
     * for null and reports not played.
     */
    private Adman adman;
    private InstreamaticSettings settings;
    private final Context context;
    private final boolean canShowView;
    private final InstreamaticListener listener;
    private AdmanVoice admanVoice;
    private DefaultAdmanView admanView;

    /**
     * Set by playAd when no load has finished, and consumed by onAdmanEvent as soon as adLoaded
     * turns true.
     */
    private boolean playWhenLoaded;
    /**
     * True once a load has finished with READY, a load FAILED or NONE; cleared on STARTED, when
     * playAd consumes it, and when setSettings drops the Adman.
     */
    private boolean adLoaded;
    /**
     * Previous event type, which playAd switches on to pick its action and which onAdmanEvent uses
     * to tell a playback failure from a load failure.
     */
    private AdmanEvent.Type lastEvent;

    public InstreamaticUtil(Context context, boolean canShowView, InstreamaticListener listener) {
        Log.d(TAG, "created canShowView = " + canShowView);
        this.context = context;
        this.canShowView = canShowView;
        this.listener = listener;
    }

    /* AdmanEvent.Listener */

    @Override
    public void onAdmanEvent(AdmanEvent event) {
        Log.d(TAG, "onAdmanEvent: " + event.getType().name());
        AdmanEvent.Type type = event.getType();
        // A failure right after STARTED ends an ad that was playing, not a load.
        boolean failedWhilePlaying = type == AdmanEvent.Type.FAILED && lastEvent == AdmanEvent.Type.STARTED;
        // This must come after failedWhilePlaying is computed, since that reads the previous
        // event.
        lastEvent = type;
        switch (type) {
            // READY, FAILED (but for an ad failing while it plays) and NONE all count as a finished
            // load, since each gives playAd an outcome to report.
            case READY:
                adLoaded = true;
                break;

            case STARTED:
                adLoaded = false;
                break;

            case COMPLETED:
                if (listener != null) {
                    listener.onInstreamaticComplete(true);
                }
                // A new preload after each finished ad keeps an ad ready for the next playAd.
                adman.preload();
                break;

            case FAILED:
                // An ad that failed while playing ends like COMPLETED, but as not played.
                if (failedWhilePlaying) {
                    if (listener != null) {
                        listener.onInstreamaticComplete(false);
                    }
                    adman.preload();
                    break;
                }
                // A failed load still counts as loaded, so that playAd can report it as not
                // played.
                adLoaded = true;
                break;

            case NONE:
                adLoaded = true;
                break;

        }

        // For example, playAd called mid-load sets playWhenLoaded; READY then sets adLoaded, the
        // flag is cleared and playAd starts the ad, so a pending request runs once.
        if (playWhenLoaded && adLoaded) {
            playWhenLoaded = false;
            playAd();
        }
    }

    /* AudioManager.OnAudioFocusChangeListener */

    @Override
    public void onAudioFocusChange(int focusChange) {
        String focusName;
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                focusName = "AUDIOFOCUS_GAIN";
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                focusName = "AUDIOFOCUS_LOSS";
                // Only a permanent loss of focus ends the ad: it is skipped, Adman reset and a
                // fresh ad preloaded, while transient losses are only logged.
                adman.skip();
                adman.reset();
                adman.preload();
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                focusName = "AUDIOFOCUS_LOSS_TRANSIENT";
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                focusName = "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK";
                break;

            default:
                focusName = "";
        }

        Log.d(TAG, "onAudioFocusChange: " + focusName + " (" + focusChange + ")");
    }

    /**
     * The settings field is kept, so calling setSettings later with equal settings does not build
     * a new Adman.
     */
    public void onDestroy() {
        Log.d(TAG, "onDestroy");

        if (adman != null) {
            adman.skip();
            adman.reset();
            adman.unbindModule(admanVoice);
            if (admanView != null) {
                admanView.close();
                adman.unbindModule(admanView);
                admanView = null;
            }
            adman = null;
            admanVoice = null;
        }
    }

    public void playAd() {
        if (adman == null) {
            Log.d(TAG, "playAd adman = null");
            if (listener != null) {
                listener.onInstreamaticComplete(false);
            }
        }
        else {
            Log.d(TAG, "playAd loaded = " + adLoaded);
            if (adLoaded) {
                adLoaded = false;

                // READY starts the ad and its result arrives later as COMPLETED or FAILED; FAILED
                // reports false and preloads again; NONE reports true with nothing played and
                // preloads again.
                switch (lastEvent) {
                    case READY:
                        adman.sendCanShow();
                        adman.start();
                        break;

                    case FAILED:
                        if (listener != null) {
                            listener.onInstreamaticComplete(false);
                        }
                        adman.preload();
                        break;

                    case NONE:
                        adman.sendCanShow();
                        if (listener != null) {
                            listener.onInstreamaticComplete(true);
                        }
                        adman.preload();
                        break;
                }
            }
            else {
                // No load has finished yet; onAdmanEvent calls playAd again once one does.
                playWhenLoaded = true;
            }
        }
    }

    public void setSettings(InstreamaticSettings settings) {
        // Equal settings keep the current Adman and any ad it has already loaded.
        if (this.settings == null || !this.settings.equals(settings)) {

            Log.d(TAG, "setSettings new settings: " + settings);

            this.settings = settings;

            // adLoaded is reset because the old Adman's loaded ad goes with it; admanVoice and
            // admanView are kept and bound again to the new Adman.
            if (adman != null) {
                adLoaded = false;
                adman.skip();
                adman.reset();
                adman.unbindModule(admanVoice);
                if (admanView != null) {
                    admanView.close();
                    adman.unbindModule(admanView);
                }
                adman = null;
            }

            try {
                AdmanRequest.Builder builder = new AdmanRequest.Builder();
                // A missing id becomes a non-numeric string, so Integer.valueOf throws
                // NumberFormatException, an IllegalArgumentException, which the catch below logs,
                // leaving adman null.
                builder.setSiteId(Integer.valueOf(settings.siteId != null ? settings.siteId : "bad site id"));
                builder.setPlayerId(Integer.valueOf(settings.playerId != null ? settings.playerId : "bad player id"));
                builder.setRegion(Region.valueOf(settings.region != null ? settings.region : "GLOBAL"));
                // Uppercasing with Locale.US turns "voice" into "VOICE" whatever the device
                // locale; missing values fall back to GLOBAL and VOICE.
                builder.setType(Type.valueOf(settings.adType != null ? settings.adType.toUpperCase(Locale.US) : "VOICE"));

                adman = new Adman(context, builder.build());

                if (admanVoice == null) {
                    admanVoice = new AdmanVoice(context);
                }
                adman.bindModule(admanVoice);

                // DefaultAdmanView needs an Activity, so a view is bound only when the context is
                // one.
                if (canShowView && context instanceof Activity) {
                    if (admanView == null) {
                        admanView = new DefaultAdmanView((Activity) context);
                    }
                    adman.bindModule(admanView);
                }

                // Registering before preload lets the load's events reach onAdmanEvent.
                adman.addListener(this);
                adman.preload();
            }
            catch (IllegalArgumentException e) {
                // The old Adman is already gone and the new settings are stored, so the same bad
                // settings are not tried again.
                Log.w(TAG, "Error created adman", e);
            }
        }
        else {
            Log.d(TAG, "setSettings matched existing settings");
        }
    }
}
