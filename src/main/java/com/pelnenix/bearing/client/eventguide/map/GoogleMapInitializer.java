/*
 * Applies the app's standard Google Maps UI settings and checks whether Google Play Services is
 * usable, optionally showing the platform's error dialog.
 */
package com.pelnenix.bearing.client.eventguide.map;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.UiSettings;

public class GoogleMapInitializer {
    private final boolean isFullScreen;

    public GoogleMapInitializer(boolean isFullSceen){
        this.isFullScreen = isFullSceen;
    }

    /**
     * A null map is ignored. The zoom buttons and compass are always hidden, and gestures are
     * enabled only for a full-screen map.
     */
    public void init(GoogleMap map){

        if(map == null)
            return;

        UiSettings settings = map.getUiSettings();
        settings.setZoomControlsEnabled(false);
        settings.setCompassEnabled(false);
        settings.setAllGesturesEnabled(isFullScreen);
    }

    /**
     * When Play Services is not usable, shows Google's error dialog with request code 0 and the
     * given cancel listener and returns false; otherwise returns true.
     */
    public boolean checkAndShowPlayServicesDialog(FragmentActivity activity, DialogInterface.OnCancelListener listener) {
        int isAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if(ConnectionResult.SUCCESS != isAvailable){
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(isAvailable, activity, 0, listener);
            dialog.show();
            return false;
        }

        return true;
    }

    public boolean playServicesAvailable(Context context) {
        int isAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        return ConnectionResult.SUCCESS == isAvailable;
    }
}
