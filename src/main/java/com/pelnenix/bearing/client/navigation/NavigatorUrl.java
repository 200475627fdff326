package com.pelnenix.bearing.client.navigation;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Location;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.Hashtable;

public class NavigatorUrl {
    private static final String TAG = NavigatorUrl.class.getSimpleName();

    public static String detailUrlWithTableNameAndOid(String tableName, String oid) {
        if (TextUtils.isEmpty(tableName) || TextUtils.isEmpty(oid))
            return "";

        Class modelClass = new EntityMetadata().getModelClassForTableName(tableName);
        if (modelClass == null || SyncObject.findFirstByOid(modelClass, oid) == null)
            return "";

        CompassUriBuilder builder = new CompassUriBuilder();
        builder.encodedPath("nx://detail");
        builder.appendQueryParameter("tableName", tableName);
        builder.appendQueryParameter("oid", oid);
        return builder.toString();
    }

    /**
     * Builds a map detail link. Returns null if there is nothing to show or if a given map oid is
     * not found. Location oids that are not found are dropped silently, so passing "a", "x", "b"
     * where "x" is unknown yields locationOids=a,b.
     */
    public static String detailMapUrlWithTableNameAndOid(String mapOid, String... locationOids) {
        if (locationOids == null && mapOid == null)
            return null;

        StringBuilder locationOidsList = new StringBuilder();
        if (locationOids != null) {
            for (String locationOid : locationOids) {
                if (Location.findFirstByOid(Location.class, locationOid) != null) {
                    if (locationOidsList.length() > 0)
                        locationOidsList.append(",");
                    locationOidsList.append(locationOid);
                }
            }
        }

        // Every location may have been filtered out, so this second check is needed even when
        // locationOids was non-null.
        if (locationOidsList.length() == 0 && mapOid == null)
            return null;
        if (mapOid != null && Map.findFirstByOid(Map.class, mapOid) == null)
            return null;

        Uri.Builder builder = Uri.parse("nx://detail").buildUpon();
        builder.appendQueryParameter("tableName", "maps");
        if (mapOid != null)
            builder.appendQueryParameter("oid", mapOid);
        // Always appended, even when empty, so a map-only link carries "locationOids=" with no
        // value.
        builder.appendQueryParameter("locationOids", locationOidsList.toString());
        return builder.toString();
    }

    /**
     * Parses the query parameters of a URL.
     * Sanitizes the decoded parameter values.
     *
     * @param urlString The URL string
     * @return The hash of the query parameters
     */
    public static Hashtable<String, String> parseQueryParameters(String urlString) {
        Hashtable<String, String> parameters = new Hashtable<>();

        if (!TextUtils.isEmpty(urlString)) {
            String encodedQuery = Uri.parse(urlString.trim()).getEncodedQuery();
            if (!TextUtils.isEmpty(encodedQuery)) {
                UrlQuerySanitizer.ValueSanitizer sanitizer =
                        UrlQuerySanitizer.getUrlAndSpaceLegal();

                try {
                    // Splitting on "=" keeps only the text before a second "=". For "k=a=b" the
                    // value is "a". A parameter with no "=" maps its key to "". When a key
                    // repeats, the last one wins.
                    String[] queryParameters = encodedQuery.split("&");
                    for (String parameter : queryParameters) {
                        String[] parameterKeyValue = parameter.split("=");
                        // Keys and values are decoded separately after splitting, so an encoded
                        // "&" or "=" inside a value does not break the split.
                        String key = URLDecoder.decode(parameterKeyValue[0], "UTF-8");
                        String unencodedValue = "";
                        if (parameterKeyValue.length > 1)
                            unencodedValue = URLDecoder.decode(parameterKeyValue[1], "UTF-8");
                        // Hashtable rejects null, but the value is always at least "", so put
                        // never sees null here.
                        parameters.put(key, sanitizer.sanitize(unencodedValue));
                    }
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    CCLogger.error(TAG, "parseQueryParameters", String.format("Error parsing urlString.  urlString =%s,", urlString), e);
                }
            }
        }

        return parameters;
    }

    /**
     * This method is responsible for determining whether a URL should be modified so
     * that it navigates to the schedule. Invitations are managed within the schedule
     * when the updated schedule format is enabled. So when receiving direct navigations to the
     * invitations or my schedule URLs they are navigated to the correct schedule tab when in this
     * format.
     *
     * @param url   The URL
     * @param event The event associated to this URL (the feature is required in order
     *              for the URL to be modified)
     * @return the URL pointing to the activities authority with the matching tab, or the
     * unchanged URL
     */
    public static String interceptScheduleRelatedUrl(String url, Event event) {
        if (!shouldModifyUrlToScheduleUrl(url, event))
            return url;

        Uri.Builder builder = Uri.parse(url).buildUpon();
        builder.authority("activities");
        // Uses the view id of the tab as the tab value. Any URL that is not the invitations URL
        // has already been confirmed by the caller to be mySchedule.
        int tabIndex = NavigationType.isSameAuthorityUrl(url, "nx://invitations") ? R.id.invitations_tab : R.id.my_schedule_tab;
        builder.appendQueryParameter("tab", String.valueOf(tabIndex));
        return builder.toString();
    }

    private static boolean shouldModifyUrlToScheduleUrl(String url, Event event) {
        if (event == null)
            return false;

        boolean sameSchedulesAuthority = NavigationType.isSameAuthorityUrl(url, "nx://invitations") ||
                NavigationType.isSameAuthorityUrl(url, "nx://mySchedule");
        // Three conditions must all hold: an event is present, the app-wide setting is on, and the
        // event-level feature is on.
        if (!sameSchedulesAuthority || !ApplicationSettings.isFeatureEnabled("updated_schedule_format"))
            return false;

        return event.featureEnabled(Event.Feature.UPDATED_SCHEDULE_FORMAT);
    }

    /**
     * Each value match stops at the next "&" or the end of the string, so stripping "a" from
     * "?a=1&b=2&c=3" gives "?b=2&c=3". The key is not quoted,
     * so regex characters in it are treated as a pattern. A null url throws.
     */
    public static String strip(String url, String key){
        return url.replaceAll("\\?"+key+"=[^&]*&", "?").replaceAll("\\?"+key+"=[^&]*","")
                .replaceAll("&"+key+"=[^&]*&", "&").replaceAll("&"+key+"=[^&]*","");
    }

    /**
     * The url a launch item's dynamic url stands for: its placeholders filled in with the current
     * user's values (see {@link DynamicLinkHelper#decorateUrl}). Null when there is no dynamic
     * url, it is not a web url, or a placeholder has no value. Reads the user, so not on the main
     * thread.
     */
    public static String inlineDynamicUrl(String dynamicUrl) {
        if (TextUtils.isEmpty(dynamicUrl)) {
            return null;
        }
        return DynamicLinkHelper.decorateUrl(dynamicUrl);
    }

    public void openPdfAsset(final Asset asset, final Context context) {
        if(asset == null)
            return;

        if(context == null) return;
        // The callbacks capture context, so it must be non-null before the manager is built.
        PdfOpenManager manager = new PdfOpenManager(asset) {
            @Override
            public void onAssetReady(String assetPath) {
                NavigatorUrl.this.onAssetReady(assetPath, context);
            }

            @Override
            public void onAssetNotPDF() {
                // Content that is not a PDF is handed to whatever app handles the asset URL.
                NavigatorUrl.this.launchURLIntent(context, asset.getAssetUrl());
            }
        };

        manager.open(context);
    }

    public void onAssetReady(String assetPath, Context context){
        File assetFile = new File(assetPath);
        Intent pdfIntent = null;
        // A local file is shared through the FileProvider authority with read permission granted
        // to the viewer. Otherwise assetPath is treated as an intent URI.
        if (assetFile.exists()) {
            Uri pdfUri  = FileProvider.getUriForFile(context,
                    "com.pelnenix.app5ccwg0S7O4.file.provider", assetFile);
            pdfIntent = new Intent(Intent.ACTION_VIEW);
            pdfIntent.setDataAndType(pdfUri, "application/pdf");
            pdfIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            try {
                pdfIntent = Intent.parseUri(assetPath, Intent.URI_INTENT_SCHEME);
                pdfIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            } catch (URISyntaxException e) {
                CCLogger.warn(TAG, "openPdfUrl",
                        String.format("Error launching online PDF. urlString =%s, theContext = %s. Error message = %s", assetPath, context, e.getLocalizedMessage()));
            }
        }
        // If the URI fails to parse, pdfIntent is still null when it reaches launchPDFIntent.
        launchPDFIntent(context, pdfIntent);
    }

    public void launchURLIntent(Context context, String url){
        Intent pdfIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(url));
        pdfIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launchPDFIntent(context, pdfIntent);
    }

    private void launchPDFIntent(final Context theContext, Intent pdfIntent) {
            try {
                theContext.startActivity(pdfIntent);
            } catch(ActivityNotFoundException e) {
                CCLogger.warn(TAG, "openPdfUrl",
                        String.format("Error launching PDF file. theContext = %s. Error message = %s", theContext, e.getLocalizedMessage()));
                AlertDialog.Builder builder = new AlertDialog.Builder(theContext);
                builder.setTitle(R.string.universal_no_pdf_viewer_alert_title);
                builder.setMessage(R.string.universal_no_pdf_viewer_alert_message);
                builder.setPositiveButton(R.string.universal_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                        marketIntent.setData(Uri.parse("market://search?q=pdf&c=apps"));
                        try {
                            theContext.startActivity(marketIntent);
                        } catch (ActivityNotFoundException anfe) {
                            CCLogger.warn(TAG, "error suggest an pdf app on market due to market not installed");
                        }
                    }
                });
                builder.setNegativeButton(R.string.universal_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
                return;
            }
    }
}
