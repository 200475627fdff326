package com.pelnenix.bearing.client.navigation;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;

/**
 * Which pages the nx urls name. An nx url opens a screen (controller) of this app when one of the
 * app's activities takes the app-scheme url with the same host, as
 * {@link com.pelnenix.bearing.client.navigation.access.IntentBuilder#buildBaseActivityIntentFromNxUrl}
 * builds it (the manifest's intent filters say which). A few pages are fragments shown inside the
 * guide's own screen instead.
 */
public class UrlMap {

    /** Hosts of the pages the guide shows as fragments in its container (its search). */
    private static final String[] FRAGMENT_HOSTS = {"fullTextSearch"};

    private static UrlMap instance;

    /**
     * Synchronized so that concurrent first calls create a single instance.
     */
    public static synchronized UrlMap getInstance() {
        if (instance == null) {
            instance = new UrlMap();
        }
        return instance;
    }

    /** True when an activity of this app opens the url's page. */
    public boolean isController(String url) {
        String host = host(url);
        if (host == null) {
            return false;
        }
        Context context = ApplicationDelegate.getContext();
        Intent intent = new Intent(Intent.ACTION_VIEW,
                new Uri.Builder().scheme(context.getString(R.string.cc_url_scheme)).authority(host).build());
        // Limits the match to this app's activities, so another app taking the same url does not
        // make it a controller.
        intent.setPackage(context.getPackageName());
        return !context.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    /** True when the url's page is a fragment shown inside the guide's screen. */
    public boolean isFragment(String url) {
        String host = host(url);
        if (host == null) {
            return false;
        }
        for (String fragmentHost : FRAGMENT_HOSTS) {
            if (fragmentHost.equals(host)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null for an empty url or one without a host; both checks then answer false.
     */
    private static String host(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        String host = Uri.parse(url).getHost();
        return TextUtils.isEmpty(host) ? null : host;
    }
}
