package com.melvalor.android.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;

import com.melvalor.android.internal.util.Logger;
import com.melvalor.android.internal.util.SafetyUtil;

import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

/**
 * Supports checking of network connectivity state. Does not double check, is less
 * accurate than it could be.
 */
class ConnectivityManager {
    // Defaults
    private static final String TAG = "ConnectivityManager";

    //region Internal Classes
    public interface ConnectivityCallback {
        //region Public Methods
        void onConnectivityChange(final boolean isMelvalorConnected);
        //endregion Public Methods
    }

    //region Private Classes
    /**
     * Holds the manager weakly, so the registered broadcast receiver does not keep it alive.
     */
    public static class Receiver extends BroadcastReceiver {
        private final WeakReference<ConnectivityManager> weakReference;

        //region Constructors
        public Receiver(final WeakReference<ConnectivityManager> weakReference) {
            this.weakReference = weakReference;
        }
        //endregion Constructors

        //region Overrides
        @Override
        public void onReceive(final Context context, final Intent intent) {
            SafetyUtil.assertOnMain();
            final ConnectivityManager manager = weakReference.get();
            if (manager == null) {
                // Should not happen, but if so, unregister
                Logger.log(Logger.WARN, TAG, null, "Unexpected onReceive, will unregisterReceiver");
                // The manager has been collected, so the receiver removes itself instead of firing
                // into nothing.
                context.unregisterReceiver(this);
                return;
            }

            // Only connectivity broadcasts update state. Other actions are ignored.
            if (!android.net.ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                return;
            }
            manager.updateState(manager.androidConnMgr);
        }
        //endregion Overrides
    }
    //endregion Private Classes
    //endregion Internal Classes

    //region Private Variables
    private android.net.ConnectivityManager androidConnMgr;
    private BroadcastReceiver receiver;
    private Context appContext;
    private volatile boolean connected;
    //endregion Private Variables

    //region Public Variables
    public volatile WeakReference<ConnectivityCallback> weakCallback;
    private volatile WeakReference<Runnable> postCallbackHook;
    //endregion Public Variables

    //region Constructors
    public ConnectivityManager() {
        reset();
    }
    //endregion Constructors

    //region Private Methods
    /**
     * Internal state management method. Called for the initial check when monitoring starts or
     * stops, and by the receiver when network state switches.
     *
     * @param connMgr can be null
     */
    private void updateState(@Nullable android.net.ConnectivityManager connMgr) {
        SafetyUtil.assertOnMain();
        final boolean oldState = connected;
        final NetworkInfo activeNetworkInfo;
        // This is always false while not monitoring, whatever the network reports.
        connected = isMonitoring() && connMgr != null && (activeNetworkInfo = connMgr.getActiveNetworkInfo()) != null &&
                activeNetworkInfo.isConnected();
        // Callbacks fire only on an actual change, so repeated broadcasts with the same state are
        // silent.
        if (connected == oldState) {
            // Not-distinct
            return;
        }

        // Conservative: update before the callbacks launched.
        if (weakCallback != null) {
            final ConnectivityCallback callback = weakCallback.get();
            if (callback != null) {
                // connected is already updated, so isConnected() inside the callback sees the new
                // value. The callback runs before the post-callback hook.
                callback.onConnectivityChange(connected);
            }
        }
        if (postCallbackHook != null) {
            final Runnable afterCallback = postCallbackHook.get();
            if (afterCallback != null) {
                afterCallback.run();
            }
        }
    }
    //endregion Private Methods

    //region Public Methods
    public boolean isConnected() {
        return connected;
    }

    public boolean isMonitoring() {
        return receiver != null;
    }

    public void reset() {
        // Unregisters with the old context before it is replaced. postCallbackHook is not cleared
        // here, unlike weakCallback.
        stopMonitoring();
        weakCallback = null;
        appContext = DependencyManager.getAppContext();
        androidConnMgr = appContext == null ? null : (android.net.ConnectivityManager) appContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public void startMonitoring() {
        SafetyUtil.assertOnMain();
        if (appContext == null || isMonitoring()) {
            return;
        }
        final IntentFilter intentFilter = new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
        // receiver is assigned before the seeding check so isMonitoring() is true during it.
        receiver = new Receiver(new WeakReference<>(this));
        appContext.registerReceiver(receiver, intentFilter);
        // Seed the current state
        updateState(androidConnMgr);
    }

    public void stopMonitoring() {
        if (appContext == null || !isMonitoring()) {
            return;
        }
        appContext.unregisterReceiver(receiver);
        // Cleared before updateState so the forced offline state is reported. Since updateState
        // asserts the main thread, stopping an active monitor must happen on main.
        receiver = null;
        // We can't know whether we've been disconnected, so report as offline
        updateState(null);
    }
    //endregion Public Methods
}
