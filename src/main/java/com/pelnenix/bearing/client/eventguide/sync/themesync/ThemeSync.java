/*
 * Fetches the event theme from the server with an asynchronous Volley request and applies it
 * locally when images or colors differ. The image diff runs through ThemeImageUpdater, which calls
 * back into enqueueImage and removeImage, so downloads and invalidations happen before the new
 * theme JSON is saved. After a change is saved, the cached theme is refreshed and a local
 * broadcast announces it. sync returns once the request is queued, and the done message is sent
 * later by a listener.
 */
package com.pelnenix.bearing.client.eventguide.sync.themesync;

import android.content.Intent;
import android.os.Messenger;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask;
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncTaskHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Theme;
import com.pelnenix.bearing.client.util.resource.ResourceProxy;
import com.pelnenix.bearing.client.util.resource.loadable.ThemedLoadable;
import com.pelnenix.bearing.client.util.resource.provider.ImageRequestManager;
import com.pelnenix.bearing.net.httpclient.NetworkQueue;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.JSONHelper;
import com.google.common.net.MediaType;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class ThemeSync implements ISyncTask, ThemeImageUpdaterCallback {
    private static final String TAG = ThemeSync.class.getSimpleName();

    private ThemeImageUpdater comparator;
    /**
     * Within this class the flag is checked once, before the request is queued; setting it later
     * does not cancel a request already queued.
     */
    private AtomicBoolean interrupt;

    public ThemeSync(final AtomicBoolean interrupt) {
        this.interrupt = interrupt;
        comparator = new ThemeImageUpdater();
        comparator.setCallback(this);
    }

    @Override
    public void sync(Messenger callback) throws InterruptedException {
        getThemeFromServer(callback);
    }

    @Override
    public void sync() throws InterruptedException {
        sync(null);
    }

    @Override
    public void interrupt() {
        interrupt.set(true);
    }

    /**
     * Requests the image only when loadable.exists() is false, so images already stored are not
     * fetched again.
     */
    @Override
    public void enqueueImage(JSONObject json) {
        ThemedLoadable loadable = new ThemedLoadable(json);

        // only request images that are not already stored
        if (! loadable.exists()) {
            ImageRequestManager.getInstance().requestImage(loadable);
        }
    }

    /**
     * A missing or non-boolean "custom" field is logged and treated as false. Only custom images
     * are invalidated, so for a non-custom changed image only the enqueue step acts.
     */
    @Override
    public void removeImage(JSONObject json) {
        boolean isCustomImage = false;
        try {
            isCustomImage = json.getBoolean("custom");
        } catch (JSONException e) {
            CCLogger.warn(TAG, "removeImage: failed to detect if icon is custom.  assuming not.  json=" + json);
        }

        // only custom images are invalidated
        if (isCustomImage) {
            ThemedLoadable loadable = new ThemedLoadable(json);
            loadable.invalidate();
        }
    }

    public void checkInterrupt() throws InterruptedException {
        if (interrupt.get()) {
            throw new InterruptedException();
        }
    }

    /**
     * An empty theme URL returns before any request, and then no done message is sent. The
     * interrupt check follows and throws InterruptedException out of sync.
     */
    private void getThemeFromServer(final Messenger imageHandlerMessenger) throws InterruptedException {
        CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_THEME);
        if (TextUtils.isEmpty(builder.toString())) {
            return;
        }

        checkInterrupt();
        NetworkQueue.CCJsonObjectRequest request = new NetworkQueue.CCJsonObjectRequest(Request.Method.GET,
                builder.toString(),
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        updateThemes(response);
                        SyncTaskHelper.sendDoneMessage(ThemeSync.this, imageHandlerMessenger);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Volley leaves networkResponse null when no HTTP reply arrived, so the
                        // status code is logged only when it is present.
                        if (error.networkResponse == null) {
                            CCLogger.error(TAG, "onErrorResponse:", "encountered error requesting theme data from server. message=" + error.getMessage());
                        } else {
                            CCLogger.error(TAG, "onErrorResponse:", "encountered error requesting theme data from server. message=" + error.getMessage() + " statusCode=" + error.networkResponse.statusCode);
                        }

                        // Both listeners send the done message, so success and failure each report
                        // completion once.
                        SyncTaskHelper.sendDoneMessage(ThemeSync.this, imageHandlerMessenger);

                    }
                });

        // request a JSON response
        request.addHeader("Accept", MediaType.JSON_UTF_8.withoutParameters().toString());

        NetworkQueue.getInstance().addToRequestQueue(request);
    }

    final void updateThemes(JSONObject themeJson) {
        JSONObject localTheme = Theme.getThemeAsJson();

        // compareAndUpdate already triggers image removals and downloads here, before any decision
        // to save.
        boolean themeVersionHasChanged = comparator.compareAndUpdate(getAllThemedImages(localTheme), getAllThemedImages(themeJson));

        JSONObject localColors = getAllThemedColors(localTheme);
        JSONObject remoteColors = getAllThemedColors(themeJson);

        // A colors object missing on either side counts as a change, so identical images still
        // lead to a save and a broadcast.
        boolean themeColorsHaveChanged = didThemeColorsChange(localColors, remoteColors);

        boolean somethingHasChanged = themeVersionHasChanged || themeColorsHaveChanged;

        if (somethingHasChanged) {
            // A failed save is only logged, so the cache refresh and broadcast below still run.
            saveTheme(themeJson);
            Theme.refreshCachedThemeJson();

            // notify listeners that theme has changed
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(new Intent("com.pelnenix.themeUpdated"));
        }
    }

    private void saveTheme(JSONObject themeJson) {
        Theme theme = Theme.getEventTheme();
        String jsonString = !(themeJson instanceof JSONObject) ? themeJson.toString() : JSONObjectInstrumentation.toString(themeJson);
        theme.setColThemeJson(jsonString);
        try {
            theme.save();
        } catch (Exception e) {
            CCLogger.error(TAG, "saveTheme", "failed to save new theme!");
        }
    }


    /**
     * Returns theme.images, or null when json is null or either level is missing or not an object;
     * the parse failure is logged, not thrown.
     */
    public static JSONObject getAllThemedImages(JSONObject json) {
        JSONObject assetsForKey = null;

        if (json != null) {
            try {
                assetsForKey = json.getJSONObject("theme").getJSONObject("images");
            } catch (JSONException e) {
                CCLogger.error(ResourceProxy.class, "getDrawableAssetJsonForKey", String.format("failed to parse.  %s", e));
            }
        }
        return assetsForKey;
    }


    /**
     * Same as the images lookup, but for theme.colors.
     */
    public static JSONObject getAllThemedColors(JSONObject json) {
        JSONObject assetsForKey = null;
        if (json != null) {
            try {
                assetsForKey = json.getJSONObject("theme").getJSONObject("colors");
            } catch (JSONException e) {
                CCLogger.error(ResourceProxy.class, "getColorJsonForKey", String.format("failed to parse.  %s", e));
            }
        }
        return assetsForKey;
    }
    /******************************************************************************************/
    /************************************ theme comparison ************************************/
    /******************************************************************************************/

    protected boolean didJSONChange(JSONObject previous, JSONObject current) {
        // Both null gives false, exactly one side null gives true, and two present objects give
        // true unless jsonEquals finds them equal.
        if (previous == null && current == null) {
            return false;
        }

        if (previous != null) {
            if (current == null) {
                return true;
            }
            if (JSONHelper.jsonEquals(previous, current)) {
                return false;
            }
        }
        return true;
    }

    protected boolean didThemeColorsChange(JSONObject previousColors, JSONObject currentColors) {
        // Either map null counts as a change, even both, so a theme without colors is saved again
        // on every updateThemes call. Otherwise the first key whose entries differ, including a
        // key present on one side only, returns true.
        if (previousColors == null || currentColors == null)  {
            return true;
        }
        Set<String> aggregatedSet = new HashSet<>();
        for (Iterator<String> iter = previousColors.keys(); iter.hasNext();) {
            String key = iter.next();
            aggregatedSet.add(key);
        }

        for (Iterator<String> iter = currentColors.keys(); iter.hasNext();) {
            String key = iter.next();
            aggregatedSet.add(key);
        }

        for (String key : aggregatedSet) {
            JSONObject lhsJson = previousColors.optJSONObject(key);
            JSONObject rhsJson = currentColors.optJSONObject(key);

            if (didJSONChange(lhsJson, rhsJson)) {
                return true;
            }
        }
        return false;
    }

}
