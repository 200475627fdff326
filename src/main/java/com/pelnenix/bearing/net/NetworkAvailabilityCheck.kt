package com.pelnenix.bearing.net

import android.content.Context
import android.net.ConnectivityManager

import com.pelnenix.bearing.client.ApplicationDelegate

/**
 * Tells whether the device has a network connection.
 */
object NetworkAvailabilityCheck {

    /**
     * True when the active network is connected.
     */
    @JvmStatic
    fun isNetworkAvailable(): Boolean {
        // If there is no connectivity service, the device counts as offline.
        val manager = ApplicationDelegate.getContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
                ?: return false
        // activeNetworkInfo is null when no network is active.
        val info = manager.activeNetworkInfo
        return info != null && info.isConnected
    }

    /**
     * True when requests can go out now, i.e. the active network is connected.
     */
    @JvmStatic
    val isOnline: Boolean
        get() = isNetworkAvailable()
}
