package com.pelnenix.bearing.client.global.controller;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.pelnenix.util.CameraHandler;

/**
 * Extension of WebChromeClient to handle adding additional user safe functionality to the base
 * web view implementation. Currently, this adds support for allowing input type=”file” elements
 * in web view.
 * @param <T> The Activity that will respond to the input.
 */
public class CompassWebChromeClient<T extends FragmentActivity & CompassWebChromeClient.CompassWebChooserCallback>
        extends WebChromeClient {
    private final T activity;

    public CompassWebChromeClient(final T activity) {
        this.activity = activity;
    }

    @Override
    public boolean onShowFileChooser(final WebView webView,
                                     final ValueCallback<Uri[]> filePathCallback,
                                     final FileChooserParams fileChooserParams) {

        ((CompassWebChooserCallback) activity).setFilePathCallback(filePathCallback);

        // The page's callback is stored before the camera opens so onActivityResult can deliver
        // the chosen files.
        CameraHandler.openCamera(activity, new CameraHandler.CameraIntentListener() {
            @Override
            public void onIntentResolved(final Intent intent) {
                // Open the chooser in response to the Web View callback
                if (intent != null) {
                    // Request code 100 is the one the activity result is expected to carry back to
                    // the camera handler.
                    activity.startActivityForResult(intent, 100);
                }
                else {
                    // The web view needs a value for every chooser it opens; null reports a
                    // cancelled selection.
                    filePathCallback.onReceiveValue(null);
                }
            }
        });

        // True tells the web view the chooser is handled here and a value will arrive through the
        // callback.
        return true;
    }

    /**
     * Activity with the file chooser capability.
     */
    public interface CompassWebChooserCallback {
        void setFilePathCallback(ValueCallback<Uri[]> filePathCallback);
    }
}
