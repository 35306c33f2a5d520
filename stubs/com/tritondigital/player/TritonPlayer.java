package com.tritondigital.player;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Triton Digital TritonPlayer (not served by any registry). It connects to
 * nothing and plays no audio: play() reports buffering at once and playing on the next pass of the
 * main looper; stop() and release() report their states at once. The cue points it reports are
 * the ones handed to sendCuePoint for its station mount (what Triton's servers would send along
 * the stream), while it plays.
 */
public class TritonPlayer extends MediaPlayer {

    private static final List<TritonPlayer> PLAYING = new ArrayList<>();

    /**
     * Delivers a cue point to every playing player of the station mount.
     */
    public static void sendCuePoint(String mount, final Bundle cuePoint) {
        // sendCuePoint has no counterpart in the Triton SDK, where cue points come with the
        // stream; here one is posted only to players whose settings name this mount and that have
        // a listener, and it is dropped at delivery if that player has left state 203 by then.
        for (final TritonPlayer player : new ArrayList<>(PLAYING)) {
            if (mount.equals(player._settings.getString("station_mount")) && player._cuePointListener != null) {
                player._handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (player._state == 203) {
                            player._cuePointListener.onCuePointReceived(player, cuePoint);
                        }
                    }
                });
            }
        }
    }

    private final Bundle _settings;
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private OnCuePointReceivedListener _cuePointListener;
    private OnStateChangedListener _stateListener;
    private int _state = 205;
    private int _errorCode = ERROR_NONE;

    public TritonPlayer(Context context, Bundle settings) {
        _settings = settings;
    }

    public void setOnCuePointReceivedListener(OnCuePointReceivedListener listener) {
        _cuePointListener = listener;
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        _stateListener = listener;
    }

    public Bundle getSettings() {
        return _settings;
    }

    public int getState() {
        return _state;
    }

    @Override
    public int getErrorCode() {
        return _errorCode;
    }

    /** There is no audio to make louder or softer. */
    public void setVolume(float volume) {
    }

    public void play() {
        if (_state == 204 || _state == 201 || _state == 203) {
            return;
        }
        if (_settings.getString("station_mount") == null) {
            _errorCode = ERROR_NO_MOUNT;
            setState(202);
            return;
        }
        setState(201);
        _handler.post(new Runnable() {
            @Override
            public void run() {
                if (_state == 201) {
                    PLAYING.add(TritonPlayer.this);
                    setState(203);
                }
            }
        });
    }

    @Override
    public void stop() {
        if (_state == 201 || _state == 203) {
            PLAYING.remove(this);
            setState(205);
        }
    }

    public void release() {
        if (_state != 204) {
            PLAYING.remove(this);
            _handler.removeCallbacksAndMessages(null);
            setState(204);
        }
    }

    private void setState(int state) {
        _state = state;
        if (_stateListener != null) {
            _stateListener.onStateChanged(this, state);
        }
    }
}
