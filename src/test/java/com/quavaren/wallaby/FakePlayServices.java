/*
 * Robolectric shadows that make Google Play services look present and connectable. Availability
 * always reports SUCCESS. The Builder shadow collects the connection callbacks and failure
 * listeners added to a real GoogleApiClient.Builder and, on build(), hands them to a new Client,
 * which it also stores in lastClient so a test can read its call count. Client.connect posts its
 * answer to the main looper, so nothing happens until the test idles that looper. The static
 * failure, as it stands when the post runs, decides whether listeners get onConnectionFailed or
 * callbacks get onConnected.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BaseImplementation;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Play services as a phone that has them answers: available, and a client that connects on the
 * main looper (or fails with {@link #failure} when that is set). Use with
 * {@code @Config(shadows = {FakePlayServices.Availability.class, FakePlayServices.Builder.class})}.
 */
public class FakePlayServices {
    /**
     * When this is non-null as the posted connect runs, every failure listener receives it and the
     * client stays disconnected. When it is null, the connect succeeds.
     */
    public static ConnectionResult failure;
    /**
     * Overwritten by every build(), so it always refers to the most recently built client.
     */
    public static Client lastClient;

    @Implements(GoogleApiAvailability.class)
    public static class Availability {
        @Implementation
        public int isGooglePlayServicesAvailable(Context context) {
            // Returns success for any context, so code that checks availability first goes on to
            // build a client.
            return ConnectionResult.SUCCESS;
        }
    }

    @Implements(GoogleApiClient.Builder.class)
    public static class Builder {
        /**
         * The builder being shadowed. The add methods return it so that chained builder calls keep
         * working.
         */
        @RealObject
        private GoogleApiClient.Builder _real;
        /**
         * Each builder shadow has its own lists. Client keeps these same list objects rather than
         * copies, so anything added after build() is still notified.
         */
        private final List<GoogleApiClient.ConnectionCallbacks> _callbacks = new ArrayList<>();
        private final List<GoogleApiClient.OnConnectionFailedListener> _failedListeners = new ArrayList<>();

        @Implementation
        public GoogleApiClient.Builder addConnectionCallbacks(GoogleApiClient.ConnectionCallbacks callbacks) {
            // The callback is kept only in this list and is never registered on the real builder.
            _callbacks.add(callbacks);
            return _real;
        }

        @Implementation
        public GoogleApiClient.Builder addOnConnectionFailedListener(GoogleApiClient.OnConnectionFailedListener listener) {
            _failedListeners.add(listener);
            return _real;
        }

        @Implementation
        public GoogleApiClient build() {
            // Nothing else set on the builder, such as the APIs added, is consulted; only the two
            // lists reach the client.
            return lastClient = new Client(_callbacks, _failedListeners);
        }
    }

    /** Location calls reach execute: they are counted and go no further. */
    public static class Client extends GoogleApiClient {
        private final List<ConnectionCallbacks> _callbacks;
        private final List<OnConnectionFailedListener> _failedListeners;
        /**
         * Set only by a successful posted connect and cleared by disconnect(). It gates execute()
         * and answers isConnected and hasConnectedApi.
         */
        private boolean _connected;
        /**
         * Counts only the execute calls made while connected.
         */
        public int calls;

        Client(List<ConnectionCallbacks> callbacks, List<OnConnectionFailedListener> failedListeners) {
            _callbacks = callbacks;
            _failedListeners = failedListeners;
        }

        @Override
        public void connect() {
            // The answer is posted instead of run at once, so callbacks arrive only when the main
            // looper is idled.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (failure != null) {
                    for (OnConnectionFailedListener listener : _failedListeners) listener.onConnectionFailed(failure);
                } else {
                    _connected = true;
                    // onConnected gets a null hint bundle.
                    for (ConnectionCallbacks callbacks : _callbacks) callbacks.onConnected(null);
                }
            });
        }

        @Override
        public <A extends Api.AnyClient, T extends BaseImplementation.ApiMethodImpl<? extends Result, A>> T execute(T call) {
            // A call made before the posted success has run, or after disconnect(), throws instead
            // of being counted.
            if (!_connected) throw new IllegalStateException("GoogleApiClient is not connected yet.");
            calls++;
            // The call is returned without being run, so any result it would produce never
            // arrives.
            return call;
        }

        /**
         * The remaining methods answer minimally. isConnecting is false even while a connect is
         * pending, the blocking connects and results return null, and the register methods ignore
         * their arguments, so only listeners added through the builder are ever notified.
         */
        @Override public Looper getLooper() { return Looper.getMainLooper(); }
        @Override public void disconnect() { _connected = false; }
        @Override public boolean isConnected() { return _connected; }
        @Override public boolean isConnecting() { return false; }
        @Override public boolean hasConnectedApi(Api<?> api) { return _connected; }
        @Override public ConnectionResult getConnectionResult(Api<?> api) { return null; }
        @Override public ConnectionResult blockingConnect() { return null; }
        @Override public ConnectionResult blockingConnect(long time, TimeUnit unit) { return null; }
        @Override public void reconnect() { }
        @Override public PendingResult<Status> clearDefaultAccountAndReconnect() { return null; }
        @Override public void stopAutoManage(FragmentActivity activity) { }
        @Override public void registerConnectionCallbacks(ConnectionCallbacks callbacks) { }
        @Override public boolean isConnectionCallbacksRegistered(ConnectionCallbacks callbacks) { return false; }
        @Override public void unregisterConnectionCallbacks(ConnectionCallbacks callbacks) { }
        @Override public void registerConnectionFailedListener(OnConnectionFailedListener listener) { }
        @Override public boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener listener) { return false; }
        @Override public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) { }
        @Override public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) { }
    }
}
