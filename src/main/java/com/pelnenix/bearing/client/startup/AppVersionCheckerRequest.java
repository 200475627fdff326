/*
 * Sends a version check request to the server in the background, and opens a dialog activity when
 * the reply calls for a notice or marks the app unsupported. checkAppVersion builds the request,
 * and the reply arrives at the listener from getOnResponse. That listener parses it into an
 * AppVersionCheckerResponse and chooses whether to show the dialog. An UNSUPPORTED reply is saved
 * to preferences so that showUnsupportedDialog can show the same dialog again later from the
 * stored JSON.
 */
package com.pelnenix.bearing.client.startup;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.dialog.AppVersionCheckerDialogActivity;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.net.httpclient.NetworkQueue;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import org.json.JSONObject;

public class AppVersionCheckerRequest
{
    private static final String TAG = AppVersionCheckerRequest.class.getSimpleName();
    private String _url;

    public void checkAppVersion()
    {
        // The feature flag and the app-unsupported check gate the whole request.
        if (!ApplicationSettings.isFeatureEnabled("version_checker") ||
            ApplicationDelegate.isAppUnsupported())
        {
            return;
        }

        Context context = ApplicationDelegate.getContext();

        if (TextUtils.isEmpty(_url) && TextUtils.isEmpty(context.getString(R.string.cc_version_check_key)))
        {
            // We have no URL to check, and no baked in key to make one. Lets do nothing.
            return;
        }

        // The URL is built once and kept in _url, so later calls on this instance reuse it.
        if (TextUtils.isEmpty(_url))
        {
            _url = (new CompassUriBuilder(CompassUriBuilder.UrlType.V3_APP_VERSION_CHECK)).toString();
        }

        // We have no URL, and can't build one, there's nothing to do
        if (TextUtils.isEmpty(_url))
        {
            return;
        }

        Request<JSONObject> jsonObjectRequest = new NetworkQueue.CCJsonObjectRequest(_url, null, getOnResponse(), getOnError());
        // Volley policy: an initial timeout of 8000 ms, one retry, and a backoff multiplier of 1,
        // so the retry also waits 8000 ms.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(8000, 1, 1.0f));
        NetworkQueue.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    public void showUnsupportedDialog()
    {
        // Rebuilds the response through the String constructor from the JSON saved by the
        // UNSUPPORTED branch below. It shows the dialog without the transparent background.
        String jsonResponse = PreferencesHelper.getAppVersionCheckerUnsupportedResponseJson();
        startDialogActivity(new AppVersionCheckerResponse(jsonResponse), false);
    }

    //region onResponse
    private Response.Listener<JSONObject> getOnResponse()
    {
        return new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject jsonObject)
            {
                // If the app is in the background, the reply is dropped completely: nothing is
                // saved and no dialog is shown.
                if (!ApplicationDelegate.isForegrounded()) return;

                AppVersionCheckerResponse responseObject = new AppVersionCheckerResponse(jsonObject);

                switch (responseObject.getStatus())
                {
                    case SUPPORTED: return;

                    case NOTICE:
                    {
                        // A notice is shown only while this preference flag is false.
                        if (PreferencesHelper.getHasShownAppVersionCheckerNoticeDialog())
                        {
                            return;
                        }
                        break;
                    }
                    case UNSUPPORTED:
                    {
                        String savedResponse = (jsonObject instanceof JSONObject) ? JSONObjectInstrumentation.toString(jsonObject) : jsonObject.toString();
                        // Saved here so that showUnsupportedDialog can show the same message again
                        // without a network call.
                        PreferencesHelper.setAppVersionCheckerUnsupportedResponseJson(savedResponse);
                        break;
                    }
                }

                // Reached only for NOTICE and UNSUPPORTED, because SUPPORTED and an already shown
                // notice return above.
                startDialogActivity(responseObject, true);
            }
        };
    }
    //endregion

    //region onError
    private Response.ErrorListener getOnError()
    {
        return new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // Errors are only logged, so no dialog appears and no retry is made beyond the
                // retry policy.
                CCLogger.error(TAG, "onErrorResponse", "Volley error", error);
            }
        };
    }
    //endregion

    private void startDialogActivity(AppVersionCheckerResponse responseObject, boolean transparentBackground)
    {
        Intent intent = new Intent(ApplicationDelegate.getContext(), AppVersionCheckerDialogActivity.class);
        // The activity is started from the application context rather than an activity, which
        // requires the new-task flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("keyJsonResponse", responseObject);
        intent.putExtra("keyTransparentBackground", transparentBackground);
        ApplicationDelegate.getContext().startActivity(intent);
    }
}
