package com.pelnenix.bearing.client.global.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.pelnenix.bearing.client.ApplicationDelegate;

import java.util.UUID;

/**
 * What every web service call says about this device: the User-Agent and the device id (Udid).
 */
public class WebServiceClientHelper {

    private static final String PREFERENCES = "web_service_client";
    private static final String UDID_KEY = "udid";

    private static WebServiceClientHelper instance;

    private String userAgent;
    private String deviceUdid;

    /**
     * Synchronized so that two threads never create two instances.
     */
    public static synchronized WebServiceClientHelper getInstance() {
        if (instance == null) {
            instance = new WebServiceClientHelper();
        }
        return instance;
    }

    /**
     * The app's name and version, then the platform, e.g. "Bearing/1.0 (Android 15; robolectric)".
     */
    public synchronized String userAgent() {
        // Built once per process and then reused.
        if (userAgent == null) {
            Context context = ApplicationDelegate.getContext();
            String version = "0";
            try {
                // On failure the agent reports version "0" rather than failing the call.
                version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                // keeps "0"
            }
            userAgent = "Bearing/" + version + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
        }
        return userAgent;
    }

    /**
     * A random id made once on this device and kept in its preferences.
     */
    public synchronized String getDeviceUdid() {
        if (deviceUdid == null) {
            SharedPreferences preferences = ApplicationDelegate.getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            // A stored id wins, so the same id is sent on every launch for as long as the app's
            // preferences last.
            deviceUdid = preferences.getString(UDID_KEY, null);
            if (deviceUdid == null) {
                deviceUdid = UUID.randomUUID().toString();
                // apply() writes in the background; the id is already held in memory, so this
                // process keeps using the same one.
                preferences.edit().putString(UDID_KEY, deviceUdid).apply();
            }
        }
        return deviceUdid;
    }
}
