/*
 * Hosts an embedded WebView screen whose page each subclass chooses. onCreate builds an argument
 * bundle, sets the title, configures the web view and then passes the bundle to the abstract
 * onStartup, which loads the page. A nested WebViewClient sends each navigation through
 * shouldInterceptUrl. It shows the progress bar when a page starts, hides it when the page first
 * becomes visible and calls actionOnSuccess when the page finishes. CompassWebChromeClient stores
 * a page's file-input callback here through setFilePathCallback, and onActivityResult passes that
 * callback to CameraHandler. Runtime permission results go to a lazily created PermissionManager.
 */
package com.pelnenix.bearing.client.global.controller;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;
import com.pelnenix.bearing.client.util.permissions.PermissionManager;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.OfflineDialogBuilder;
import com.pelnenix.bearing.widget.BaseToolbarActivity;
import com.pelnenix.util.CameraHandler;
import com.pelnenix.view.util.ProgressUtil;

public abstract class BaseWebViewActivity extends BaseToolbarActivity
        implements CompassWebChromeClient.CompassWebChooserCallback, ManagedPermissionActivity {
    /** Tag for logging. */
    protected static final String TAG = MyAccountController.class.getSimpleName();

    /** Web View that displays pages. */
    private WebView webView;

    /**
     * Pending callback from a page's file input. It is set through setFilePathCallback and cleared
     * in onActivityResult once CameraHandler reports it handled the result.
     */
    private ValueCallback<Uri[]> filePathCallback;

    private ProgressBar progressBar;

    /**
     * Created on the first call to getPermissionManager and reused after that.
     */
    private PermissionManager permissionManager;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showUpButton();
        Bundle arguments;

        // On recreation only the "url" string is carried into the new bundle, so extras such as
        // "title", "anchor" or "link_to" do not reach setTitle or onStartup from saved state.
        if (savedInstanceState != null) {
            arguments = new Bundle();
            arguments.putString("url", savedInstanceState.getString("url"));
        } else {
            // On first creation the launch intent's extras are used directly; this is null if the
            // intent carried none, which setTitle tolerates.
            arguments = getIntent().getExtras();
        }
        setTitle(arguments);
        // The web view must be configured before onStartup runs, because subclasses load their
        // page into it there.
        onCreateView();
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        themeProgressBar(progressBar);
        onStartup(arguments);
    }

    /**
     * Hook for subclasses to style the progress bar; by default it applies the event theme.
     */
    protected void themeProgressBar(ProgressBar pb) {
        ProgressUtil.themeIndeterminateProgressBarWithEventTheme(pb);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // Copies every launch-intent extra into the saved state, which is where onCreate reads
            // "url" back on recreation.
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                outState.putAll(extras);
            }
        }
    }

    /**
     * Sets properties of the web view.
     */
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreateView() {
        // With no network the web view is never looked up, so getWebView stays null; the offline
        // alert's positive button leaves through onBackPressed.
        if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
            OfflineDialogBuilder.defaultOfflineAlert(getSupportFragmentManager())
                    .setDelegate(new AlertDialogFragment.DialogOnClickListener() {
                        @Override
                        public void doPositiveClick(AlertDialogFragment alert) {
                            BaseWebViewActivity.this.onBackPressed();
                        }
                    });
        } else {
            webView = (WebView) findViewById(R.id.embedded_web_view);

            if (webView != null) {
                WebSettings webSettings = webView.getSettings();

                // Pages get JavaScript, DOM storage, and file and content access, and nothing is
                // served from the HTTP cache or the app cache.
                webSettings.setJavaScriptEnabled(true);
                webSettings.setDomStorageEnabled(true);
                webSettings.setAllowFileAccess(true);
                webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
                webSettings.setAppCacheEnabled(false);

                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                webView.getSettings().setAllowContentAccess(true);
                // Navigation and page-progress events go to the nested client, and file chooser
                // requests go to CompassWebChromeClient.
                webView.setWebViewClient(new CompassWebViewClient(this));

                webView.setWebChromeClient(new CompassWebChromeClient<>(this));
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // CameraHandler returns true when it consumed this result for the stored callback;
        // clearing the callback then stops a later result from reusing it.
        if (CameraHandler.handleFileChooserActivityResult(this, requestCode, resultCode, intent,
                filePathCallback)) {
            filePathCallback = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {

        // Goes through getPermissionManager so that a result still finds a manager even if none
        // was created before.
        getPermissionManager().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public PermissionManager getPermissionManager() {
        if (permissionManager == null) {
            permissionManager = new PermissionManager(this);
        }
        return permissionManager;
    }

    /**
     * Static nested class that holds the activity explicitly rather than through an implicit outer
     * reference.
     */
    static final class CompassWebViewClient extends WebViewClient {
        private final BaseWebViewActivity activity;

        public CompassWebViewClient(final BaseWebViewActivity activity) {
            this.activity = activity;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Both the String overload and the WebResourceRequest overload defer to
            // shouldInterceptUrl; returning true means the web view does not load the url itself.
            return activity.shouldInterceptUrl(url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            final String url = request.getUrl().toString();
            return activity.shouldInterceptUrl(url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Skips the progress bar once the activity is finishing, for example after a
            // subclass's shouldInterceptUrl has called finish.
            if (!activity.isFinishing()) {
                activity.startProgress();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clears the web view cache, including disk files, after every page, before the
            // finishing check.
            view.clearCache(true);

            if (activity.isFinishing()) {
                return;
            }
            activity.actionOnSuccess();
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            super.onPageCommitVisible(view, url);
            // The bar is hidden when the page first becomes visible, which can happen before
            // onPageFinished.
            activity.finishProgress();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        /**
         * This override and the ones after it only call the WebViewClient defaults.
         */
        @Override
        public void onLoadResource(final WebView view, final String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public boolean shouldOverrideKeyEvent(final WebView view, final KeyEvent event) {
            return super.shouldOverrideKeyEvent(view, event);
        }

        @Override
        public void onUnhandledKeyEvent(final WebView view, final KeyEvent event) {
            super.onUnhandledKeyEvent(view, event);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(final WebView view,
                                                          final WebResourceRequest request){
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public void onFormResubmission(final WebView view, final Message dontResend, final Message resend) {
            super.onFormResubmission(view, dontResend, resend);
        }
    }

    /**
     * Initializes the process that loads the web page, which tasks subclasses perform.
     *
     * @param arguments arguments that specify what web page to load and how to address on the page
     */
    protected abstract void onStartup(Bundle arguments);

    /**
     * Checks whether the specified URL should be intercepted, to do something other than load the page referenced.
     *
     * @param url url being loaded
     * @return true if the url should be intercepted; otherwise false
     */
    public boolean shouldInterceptUrl(String url) {
        // Returns true for every url, so unless a subclass overrides this, the web view loads no
        // url that the client is asked about.
        return true;
    }

    @Override
    protected int specifyContentViewId() {
        // This layout supplies the R.id.embedded_web_view and R.id.progress_bar views that
        // onCreateView and onCreate look up.
        return R.layout.view_external_web_view;
    }

    protected void setTitle(Bundle arguments) {
        // A null bundle leaves the title unchanged; a bundle without "title" passes null to
        // setTitle.
        if (arguments != null) {
            setTitle(arguments.getString("title"));
        }
    }

    @Override
    public void setFilePathCallback(ValueCallback<Uri[]> filePathCallback) {
        this.filePathCallback = filePathCallback;
    }

    protected void startProgress() {
        // progressBar is null if the layout has no R.id.progress_bar or if onCreate has not yet
        // looked it up.
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    protected void finishProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Called after each page finishes while the activity is not finishing; does nothing by
     * default.
     */
    protected void actionOnSuccess() {
    }

    /**
     * Null when the device was offline at creation or when the layout has no web view.
     */
    public WebView getWebView() {
        return webView;
    }
}
