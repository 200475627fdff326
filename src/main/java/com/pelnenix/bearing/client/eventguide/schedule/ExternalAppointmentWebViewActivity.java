package com.pelnenix.bearing.client.eventguide.schedule;

import android.os.Bundle;
import android.text.TextUtils;

import com.pelnenix.bearing.client.global.controller.BaseWebViewActivity;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ExternalAppointmentWebViewActivity extends BaseWebViewActivity {
    private static final String TAG = ExternalAppointmentWebViewActivity.class.getSimpleName();

    @Override
    protected void onStartup(Bundle argsBundle) {
        // If there is no active event or its oid is empty, onStartup returns before any request,
        // so the web view stays blank.
        Event event = argsBundle.getParcelable("com.pelnenix.activeEvent");

        if (event == null){
            return;
        }

        String eventOid = event.getOid();
        if (TextUtils.isEmpty(eventOid)) {
            return;
        }

        String externalFormOid = argsBundle.getString("oid");

        CompassUriBuilder uriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EXTERNAL_APPOINTMENT);

        // With an oid of "abc" the path gains "abc/external_form"; without an oid it gains only
        // "external_form".
        if (TextUtils.isEmpty(externalFormOid)) {
            uriBuilder.appendPath("external_form");
        } else {
            uriBuilder.appendPath(externalFormOid)
                    .appendPath("external_form");
        }

        uriBuilder.appendQueryParameter("successUrl", "nx://done/succeeded")
                .appendQueryParameter("failureUrl", "nx://done/failed")
                .appendQueryParameter("cancelUrl", "nx://done/cancelled");

        startProgress();
        CompassHttpClient.getInstance().get(uriBuilder.toString(), new HttpClientResultCallback<String>() {
            @Override
            public void didStartRequest() {

            }

            @Override
            public void didFinishRequest(int responseCode, HttpHeaders responseHeaders, String response) {
                finishProgress();
                // Only 200 counts as success; any other code, such as 204, backs out through
                // showError.
                if (responseCode == 200) {
                    // Build the form body and POST it to the returned URL
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String url = jsonObject.getString("url");
                        JSONObject postParams = jsonObject.getJSONObject("body");
                        Iterator<String> keys = postParams.keys();
                        List<String> formParams = new ArrayList<>();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            // Each value is URL-encoded with the platform default charset, while
                            // keys are added as they are; key "a" with value "x y" becomes
                            // "a=x+y".
                            formParams.add(key + "=" + URLEncoder.encode(postParams.getString(key), Charset.defaultCharset().name()));
                        }
                        String postString = TextUtils.join("&", formParams);
                        getWebView().postUrl(url, postString.getBytes());
                    } catch (JSONException | UnsupportedEncodingException e) {
                        CCLogger.error(TAG, "onStartup", "Error forming post body", e);
                        showError();
                    }
                } else {
                    showError();
                }
            }

            @Override
            public void didFinishWithError(HubError error) {
                finishProgress();
                showError();
            }
        });
    }

    /**
     * Errors close the screen through the back action rather than showing a message.
     */
    private void showError(){
        onBackPressed();
    }

    @Override
    public boolean shouldInterceptUrl(String url) {
        if (url.startsWith("nx://done/")) {
            // Handle done
            if (url.endsWith("succeeded")) {
                setResult(RESULT_OK);
            } else if (url.endsWith("cancelled")) {
                setResult(RESULT_CANCELED);
            } else if (url.endsWith("failed")) {
                setResult(RESULT_FIRST_USER);
            } else {
                return false;
            }
            finish();
            return true;
        }
        return false;
    }
}
