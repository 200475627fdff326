package com.pelnenix.bearing.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelnenix.bearing.client.ApplicationDelegate;

/**
 * Tells whether the device has a network connection.
 */
public final class NetworkAvailabilityCheck {

    private NetworkAvailabilityCheck() {
    }

    /**
     * True when the active network is connected.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) ApplicationDelegate.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True when requests can go out now, i.e. the active network is connected.
     */
    public static boolean isOnline() {
        return isNetworkAvailable();
    }
}
