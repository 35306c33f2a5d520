// Stand-in for the Instreamatic Adman voice-ad SDK (com.instreamatic.adman), which no registry serves.
// An ad service with no ads: each preload ends in NONE, told to the listeners on the main thread.
// setOutcome lets a caller (a test) say what the next loads end in instead, e.g. READY; a started
// ready ad reports STARTED and then COMPLETED.
package com.instreamatic.adman;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.instreamatic.adman.event.AdmanEvent;

import java.util.ArrayList;
import java.util.List;

public class Adman {
    private static AdmanEvent.Type _outcome = AdmanEvent.Type.NONE;

    private final Handler _handler = new Handler(Looper.getMainLooper());
    private final List<AdmanEvent.Listener> _listeners = new ArrayList<>();
    private boolean _ready;

    public static void setOutcome(AdmanEvent.Type outcome) {
        _outcome = outcome;
    }

    /**
     * The context and request are ignored here, while the SDK's Adman uses the request to ask its
     * ad server for an ad.
     */
    public Adman(Context context, AdmanRequest request) {
    }

    public void addListener(AdmanEvent.Listener listener) {
        _listeners.add(listener);
    }

    public void bindModule(AdmanModule module) {
    }

    public void unbindModule(AdmanModule module) {
    }

    public void preload() {
        final AdmanEvent.Type outcome = _outcome;
        _ready = outcome == AdmanEvent.Type.READY;
        send(outcome);
    }

    public void sendCanShow() {
    }

    public void start() {
        if (_ready) {
            _ready = false;
            send(AdmanEvent.Type.STARTED);
            send(AdmanEvent.Type.COMPLETED);
        }
    }

    public void skip() {
        _ready = false;
    }

    public void reset() {
        _ready = false;
        _handler.removeCallbacksAndMessages(null);
    }

    private void send(final AdmanEvent.Type type) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                AdmanEvent event = new AdmanEvent(type);
                for (AdmanEvent.Listener listener : new ArrayList<>(_listeners)) {
                    listener.onAdmanEvent(event);
                }
            }
        });
    }
}
