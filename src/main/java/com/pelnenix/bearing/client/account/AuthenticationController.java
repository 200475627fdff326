package com.pelnenix.bearing.client.account;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelnenix.bearing.client.model.User;

/**
 * The login page: the hub's authorization (or sign-up) page in a web view. When the page
 * redirects to the app's authentication callback, the code it carries is exchanged for the
 * access token, the signed-in user is fetched, and the activity finishes with RESULT_OK (or
 * RESULT_CANCELED when no token came).
 * Extras: "auth_action" ("login" or "signup"), "event_oid", "inactivityTimeout".
 */
public class AuthenticationController extends Activity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);

        // Without extras an empty bundle is used: the login page, with no event and no inactivity
        // timeout.
        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        final String redirectUrl = AuthenticationHelper.buildRedirectUrl();
        String url = "signup".equals(extras.getString("auth_action"))
                ? AuthenticationHelper.buildSignUpUrl()
                : AuthenticationHelper.buildAuthorizationUrl(null, extras.getString("event_oid"), extras.getBoolean("inactivityTimeout"));

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String loading) {
                // Only the callback redirect is caught; every other url loads in the web view as
                // usual.
                if (loading != null && loading.startsWith(redirectUrl)) {
                    authenticate(Uri.parse(loading));
                    // true keeps the web view from loading the callback url itself.
                    return true;
                }
                return false;
            }
        });
        webView.loadUrl(url);
    }

    private void authenticate(final Uri response) {
        // The code exchange and the synchronous user calls run on the thread pool, off the main
        // thread.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                boolean authenticated = new AuthenticationHelper().authenticateWithHubResponseUri(response);
                if (authenticated) {
                    User.getInstance().updateSynchronously();
                    // A login inside an event ties the event to the user, as its download does.
                    String eventOid = getIntent().getStringExtra("event_oid");
                    // Skipped when the user is already tied to the event, so logging in again does
                    // not repeat the association.
                    if (eventOid != null && !User.getInstance().isAssociatedWithEvent(eventOid)) {
                        User.getInstance().associateEventSynchronously(eventOid);
                    }
                }
                return authenticated;
            }

            @Override
            protected void onPostExecute(Boolean authenticated) {
                if (authenticated) {
                    // Sent on the main thread after the user was fetched, so listeners read the
                    // new user.
                    User.broadcastUserChanged();
                }
                // A failed exchange ends with RESULT_CANCELED.
                setResult(authenticated ? RESULT_OK : RESULT_CANCELED);
                finish();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onDestroy() {
        // The web view is destroyed before super.onDestroy, while the activity still exists.
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
}
