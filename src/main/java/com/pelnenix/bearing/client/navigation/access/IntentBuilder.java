/*
 * Turns app and external URLs into Android intents and launches a few screens directly. App URLs
 * are rebuilt on the scheme from the cc_url_scheme resource, keeping only their host and query,
 * and their query parameters are copied into extras. Some app URLs are rewritten first:
 * feature-flagged ones fall back to home, and image map detail URLs use the shared static
 * location. External URLs become ACTION_VIEW intents checked against the package manager, while
 * PDFs are opened asynchronously and reported through NullIntentException instead of an intent.
 * The sharing and email helpers wrap their intents in system choosers.
 */
package com.pelnenix.bearing.client.navigation.access;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.model.Location;
import com.pelnenix.bearing.client.navigation.NavigationType;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.bearing.client.navigation.PdfOpenManager;
import com.pelnenix.bearing.client.navigation.SocialSharingReceiver;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.OfflineDialogBuilder;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.util.analytics.TrackedParameterType;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class IntentBuilder {

    /**
     * Parsing the fixed URL yields host "eventDirectory" and no query, so the data is the resource
     * scheme followed by "://eventDirectory"; setDataAndNormalize lower-cases that scheme.
     * NEW_TASK lets a non-activity context start the intent.
     */
    public Intent buildEventDirectoryIntent(Context context) {
        Intent intent = new Intent();

        intent.setAction(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        String scheme = context.getResources().getString(R.string.cc_url_scheme);
        String authority = Uri.parse("nx://eventDirectory").getHost();

        Uri.Builder dataUriBuilder = new Uri.Builder();
        dataUriBuilder.scheme(scheme).authority(authority).encodedQuery(Uri.parse("nx://eventDirectory").getEncodedQuery());

        intent.setDataAndNormalize(dataUriBuilder.build());
        return intent;
    }
    // Builds an intent that navigates back to the event guide home
    public Intent buildEventGuideReturnIntent(Context context){
        Intent intent = new Intent();

        intent.setAction(Intent.ACTION_VIEW);
        // Only CLEAR_TOP is set here, without FLAG_ACTIVITY_NEW_TASK, so this intent must be
        // started from an activity context; the data becomes the resource scheme plus "://home".
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        String scheme = context.getResources().getString(R.string.cc_url_scheme);
        String authority = Uri.parse("nx://home").getHost();

        Uri.Builder dataUriBuilder = new Uri.Builder();
        dataUriBuilder.scheme(scheme).authority(authority).encodedQuery(Uri.parse("nx://home").getEncodedQuery());

        intent.setDataAndNormalize(dataUriBuilder.build());
        return intent;
    }

    /**
     * queryParameters must not be null, and any of the three tracked keys it lacks is put as a
     * null extra. The chooser gets the IntentSender of a broadcast to SocialSharingReceiver, which
     * the system fires once the user picks a target app.
     */
    public Intent buildAppChooserIntent(String dialogTitle, String textToSend, Map<String, String> queryParameters) {
        //create an sharing intent
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, textToSend);
        sendIntent.setType("text/plain");
        Intent receiverIntent = new Intent(ApplicationDelegate.getContext(), SocialSharingReceiver.class);
        receiverIntent.putExtra(TrackedParameterType.ENTITY_TABLE_NAME.toString(),
            queryParameters.get(TrackedParameterType.ENTITY_TABLE_NAME.toString()));
        receiverIntent.putExtra(TrackedParameterType.ENTITY_RECORD_OID.toString(),
            queryParameters.get(TrackedParameterType.ENTITY_RECORD_OID.toString()));
        receiverIntent.putExtra(TrackedParameterType.ACTION_CONTEXT.toString(),
            queryParameters.get(TrackedParameterType.ACTION_CONTEXT.toString()));


        // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse one PendingIntent and
        // overwrite its extras, so the receiver sees the most recent share's parameters.
        PendingIntent resultIntent = PendingIntent.getBroadcast(ApplicationDelegate.getContext(), 0,
            receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // and finally we display the chooser dialog
        Intent chooperIntent = Intent.createChooser(sendIntent, dialogTitle, resultIntent.getIntentSender());

        return chooperIntent;
    }

    public Intent getEmailShareIntent(String chooserTitle, String emailSubject, String emailBody){
        // ACTION_SENDTO with a mailto URI limits the choice to email handlers, and the empty
        // address leaves the recipient for the user to fill in.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
                Uri.fromParts("mailto", "", null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(emailBody));
        emailIntent = Intent.createChooser(emailIntent, chooserTitle);
        return emailIntent;
    }

    public Intent buildBaseActivityIntentFromNxUrl(Context context, String nxUrl) {
        Intent intent = new Intent();

        // A URL for a disabled feature is replaced by home before anything else reads it, so its
        // own query parameters are dropped as well.
        if (isFlaggedOff(nxUrl)) {
            nxUrl = "nx://home";
        }

        if (context instanceof GuideActivity) {
            // Pass along the active event of the guide activity

            Bundle extras = new Bundle();

            extras.putParcelable("com.pelnenix.activeEvent",
                                 ((GuideActivity)context).getIntent().getParcelableExtra("com.pelnenix.activeEvent"));

            intent.putExtras(extras);
        }

        // Support extras associated with a url with query parameters
        Hashtable<String, String> queryParameters = NavigatorUrl.parseQueryParameters(nxUrl);
        for (String parameter : queryParameters.keySet()) {
            intent.putExtra(parameter, queryParameters.get(parameter));
        }

        if(NavigationType.isClickUrl(nxUrl) )
        {
            // Because the path is dropped from the data, the last path segment travels as an
            // extra; a click URL ending in "/agenda" yields clickShortName "agenda".
            String launchShortName = Uri.parse(nxUrl).getLastPathSegment();

            intent.putExtra("clickShortName", launchShortName);
        }
        // Image map detail urls are rewritten to point at the map of the stored location
        else if(NavigationType.typeForUrl(nxUrl).equals(NavigationType.IMAGE_MAP_DETAIL) && null != location)
        {
            // This rewrite depends on the static location having been set earlier; when it is
            // null, the image map URL passes through unchanged. Extras already copied from the
            // original query stay on the intent.
            nxUrl = NavigatorUrl.detailMapUrlWithTableNameAndOid(location.getMapOid(), location.getOid());
            intent.putExtra("tableName",      "maps" );
            intent.putExtra("oid",            location.getMapOid()  );
            intent.putExtra("locationOids",   location.getOid()      );
        }

        intent.setAction(Intent.ACTION_VIEW);

        String scheme = context.getResources().getString(R.string.cc_url_scheme);
        String authority = Uri.parse(nxUrl).getHost();

        Uri.Builder dataUriBuilder = new Uri.Builder();
        dataUriBuilder.scheme(scheme).authority(authority).encodedQuery(Uri.parse(nxUrl).getEncodedQuery());

        intent.setDataAndNormalize(dataUriBuilder.build());

        return intent;
    }

    /**
     * When ignorePdf is false and the URL is a PDF, this starts the asynchronous open and always
     * throws NullIntentException, so callers must not treat that exception only as a failure.
     * Otherwise it returns an ACTION_VIEW intent when at least one activity matches with
     * MATCH_DEFAULT_ONLY, and throws when none does.
     */
    public Intent buildIntentFromUrl(Context context, String url, boolean ignorePdf) throws	NullIntentException {
        Intent intent = null;
        Boolean resolvedIntentSuccessfully = true;

        // PDFs are opened asynchronously through the PDF manager
        if(!ignorePdf && NavigationType.typeForUrl(url) == NavigationType.PDF){
            new PdfOpenManager(url){

                @Override
                public void onAssetReady(String fileName) {
                    // A ready file is handed to NavigatorUrl together with the captured context,
                    // and a URL that turns out not to be a PDF is launched as an ordinary URL
                    // instead.
                    NavigatorUrl navigatorUrl = new NavigatorUrl();
                    navigatorUrl.onAssetReady(fileName, context);
                }

                @Override
                public void onAssetNotPDF() {
                    NavigatorUrl navigatorUrl = new NavigatorUrl();
                    navigatorUrl.launchURLIntent(context, url);
                }

            }.open(context);

            // No intent is returned for a PDF, it is handled here
            throw new NullIntentException();
        }
        else {
            // Let's build the intent from the url string
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

            //Now, Let's check in the context's package manager if there's any app who handles the intent
            PackageManager packageManager = context.getPackageManager();
            List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            resolvedIntentSuccessfully = activities.size() > 0;

            if (!resolvedIntentSuccessfully) {
                // No activity can handle the intent
                throw new NullIntentException();
            }
        }

        return intent;
    }

    public Intent buildIntentFromUrl(Context context, String url) throws NullIntentException {
        return buildIntentFromUrl(context, url, false);
    }

    public void showProfileSettings(String anchor, String linkTo, FragmentActivity activity) {

        if(!NetworkAvailabilityCheck.isOnline()){
            OfflineDialogBuilder.defaultOfflineAlert(activity.getSupportFragmentManager());
            return;
        }

        String url = String.format(PROFILE_SETTINGS_INTENT_TEMPLATE, "nx://userEdit", QUERY_PARAM_URL, QUERY_PARAM_URL_VALUE_PROFILE);

        if(!TextUtils.isEmpty(anchor)) {
            url = String.format(ANCHOR_INTENT_TEMPLATE, url, QUERY_PARAM_ANCHOR, anchor);
        } else if(!TextUtils.isEmpty(linkTo)){
            url = String.format(ANCHOR_INTENT_TEMPLATE, url, QUERY_PARAM_LINK_TO, linkTo);
        }

        Intent nextIntent = buildBaseActivityIntentFromNxUrl(activity, url);

        Hashtable<String, String> queryParameters = NavigatorUrl.parseQueryParameters(url);

        for (String parameter : queryParameters.keySet()) {
            nextIntent.putExtra(parameter, queryParameters.get(parameter));
        }

        activity.startActivity(nextIntent);
    }

    public static boolean isSupportedURL(String url){
        return !NavigationType.typeForUrl(url).equals(NavigationType.INVALID);
    }

    /**
     * Whether the URL leads to a feature that is flagged off.
     */

    public static boolean isFlaggedOff(String url) {
        // NOTE: Most URLs are not related to flagged features and return false here
        boolean isFlaggedOff = false;

        if (!TextUtils.isEmpty(url) && url.startsWith("nx://sponsors")) {
            isFlaggedOff = !ApplicationSettings.isFeatureEnabled("sponsorship");
        } else if (!TextUtils.isEmpty(url) && url.startsWith("nx://travelData")) {
            isFlaggedOff = !ApplicationSettings.isFeatureEnabled("travel_data");
        }

        return isFlaggedOff;
    }

    /**
     * Shared mutable state read by buildBaseActivityIntentFromNxUrl for image map detail URLs;
     * whatever value is stored at call time applies to every instance.
     */
    public static Location location;
    private static final String PROFILE_SETTINGS_INTENT_TEMPLATE = "%s/?%s=%s";
    private static final String ANCHOR_INTENT_TEMPLATE = "%s&%s=%s";
    private static final String QUERY_PARAM_URL = "url";
    private static final String QUERY_PARAM_URL_VALUE_PROFILE = "profile";
    private static final String QUERY_PARAM_ANCHOR = "anchor";
    private static final String QUERY_PARAM_LINK_TO = "link_to";

}
