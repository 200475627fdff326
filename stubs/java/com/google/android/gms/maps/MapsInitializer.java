// Stand-in for the Google Maps Android API's com.google.android.gms.maps.MapsInitializer: the
// stand-in map needs no set-up, so it always answers success.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {

    /**
     * Always SUCCESS here; the real initialize can return an error code.
     */
    public static synchronized int initialize(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
