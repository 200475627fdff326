package com.pelnenix.bearing.client.eventdirectory.event.download;

import com.pelnenix.bearing.client.util.db.DatabaseHelper;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.bearing.client.util.resource.BucketUtil;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class for event related paths.
 */

public class EventRelatedPathHelper
{
    private static final String TAG = "EventRelatedPathHelper";

    /**
     * Gets the absolute path for the assets archive for a given event.
     *
     * @param eventOid the event's OID.
     *
     * @return a String indicating the path to an event's temporary assets archive
     */
    public static String getAssetArchiveTempPath(final String eventOid)
    {
        // The temp path is used as a prefix with no separator added, so the OID is appended
        // directly to it; with "abc" this gives "<temp>abc-assets.zip".
        return String.format("%s%s-assets.zip", FileManager.getTempAbsolutePath(), eventOid);
    }

    /**
     * Gets the absolute path for the temporary all event themes archive for a given event.
     *
     * @param eventOid the OID to the respective event.
     * @return A string indicating the file path to the temporary all event themes archive.
     */
    public static String getAllEventThemesArchiveTempPath(final String eventOid)
    {
        return String.format("%s%s-all-event-themes.zip", FileManager.getTempAbsolutePath(), eventOid);
    }

    /**
     * Gets the absolute path for the temporary all icon packs archive for a given event.
     *
     * @param eventOid the OID to the respective event.
     * @return A String indicating the file path to the temporary all icon packs archive.
     */
    public static String getAllIconPacksArchiveTempPath(final String eventOid)
    {
        return String.format("%s%s-all-icon-packs.zip", FileManager.getTempAbsolutePath(), eventOid);
    }

    /**
     * Gets the absolute path for the database archive for a given event.
     *
     * @param eventOid the event's OID.
     *
     * @return a String indicating the path to an event's temporary database archive
     */
    public static String getDatabaseArchiveTempPath(final String eventOid)
    {
        // The database archive carries no suffix, so it is just "<temp><oid>.zip".
        return String.format("%s%s.zip", FileManager.getTempAbsolutePath(), eventOid);
    }

    /**
     * Gets the absolute path for the temporary assets archive while downloading, for a given event.
     *
     * @param eventOid the event's OID.
     *
     * @return a String indicating the path to an event's temporary assets archive
     */
    public static String getAssetArchiveTempPathWhileDownloading(final String eventOid)
    {
        // The "-download" suffix goes after ".zip", so "abc-assets.zip" becomes
        // "abc-assets.zip-download".
        return getAssetArchiveTempPath(eventOid) + "-download";
    }

    /**
     * Gets the absolute path for the temporary themes archive while downloading, for a given event.
     *
     * @param eventOid the event's OID.
     * @return a String indicating the path to an event's temporary all themes archive
     */
    public static String getAllEventThemesArchiveTempPathWhileDownloading(final String eventOid)
    {
        return getAllEventThemesArchiveTempPath(eventOid) + "-download";
    }

    /**
     * Gets the absolute path for the temporary icon packs archive while downloading, for a given event.
     *
     * @param eventOid the event's OID.
     * @return a String indicating the path to an event's temporary all icon packs archive
     */
    public static String getAllIconPacksArchiveTempPathWhileDownloading(final String eventOid)
    {
        return getAllIconPacksArchiveTempPath(eventOid) + "-download";
    }

    /**
     * Gets the absolute path for the temporary database archive while downloading, for a given event.
     *
     * @param eventOid the event's OID.
     *
     * @return a String indicating the path to an event's temporary database archive
     */
    public static String getDatabaseArchiveTempPathWhileDownloading(final String eventOid)
    {
        return getDatabaseArchiveTempPath(eventOid) + "-download";
    }

    /**
     * Gets the absolute path for an event's theme graphics.
     *
     * @param eventPropertiesObj The event properties object used to contain and hold the Event's properties and data.
     *
     * @return  a String containing the Absolute path to an event's Themes Graphics, or null if the download URL
     * does not contain the theme assets folder.
     */
    public static String getAllEventThemesAbsolutePath(final JSONObject eventPropertiesObj)
    {
        String eventThemeUrl = getAllEventThemesDownloadUrl(eventPropertiesObj);
        String path = null;
        // Icon packs look for the same folder prefix, so both kinds of asset share one folder
        // naming scheme.
        String themesFolderPrefix = "theme-assets_crowdc";

        // A missing URL gives null, as does a URL whose folder prefix is absent, since path stays
        // null.
        if (eventThemeUrl == null) { return null; }

        int packageFolderStartIndex = eventThemeUrl.indexOf(themesFolderPrefix);
        int packageEndIndex = eventThemeUrl.indexOf(BucketUtil.getServerAssetPostfix());


        if (packageFolderStartIndex >= 0)
        {
            // The theme assets folder was found but the asset postfix wasn't: treat as an error
            if (packageEndIndex < 0)
            {
                return null;
            }

            // Keeps the text from the folder prefix up to but not including the first asset
            // postfix. If the postfix comes before the prefix, substring throws.
            String themeAssetRelativePath = eventThemeUrl.substring(packageFolderStartIndex, packageEndIndex);
            // Puts the relative folder under the app storage path, in "/assets/<bucket dir>/".
            path = FileManager.getAppAbsoluteStoragePath() + "/assets/" + BucketUtil.getResourceBucketDir() + "/" + themeAssetRelativePath;
        }

        return path;

    }

    /**
     * Gets the absolute path for an event's icon packs.
     *
     * @param eventPropertiesObj The event properties object used to contain and hold the Event's properties and data.
     *
     * @return   a String containing the Absolute path to an event's Icon Packs, or null if the download URL
     * does not contain the theme assets folder.
     */
    public static String getAllIconPacksAbsolutePath(final JSONObject eventPropertiesObj)
    {
        String eventIconPacksURL = getAllIconPacksDownloadUrl(eventPropertiesObj);
        String path = null;
        // Uses the same prefix as the theme path lookup.
        String iconPacksFolderPrefix = "theme-assets_crowdc";

        if (eventIconPacksURL == null) { return null; }

        int packageFolderStartIndex = eventIconPacksURL.indexOf(iconPacksFolderPrefix);
        int packageEndIndex = eventIconPacksURL.indexOf(BucketUtil.getServerAssetPostfix());


        if (packageFolderStartIndex >= 0)
        {
            // The theme assets folder was found but the asset postfix wasn't: treat as an error
            if (packageEndIndex < 0)
            {
                return null;
            }

            // Same slicing as the theme path: from the prefix to the first asset postfix.
            String iconPackagesAssetRelativePath = eventIconPacksURL.substring(packageFolderStartIndex, packageEndIndex);
            path = FileManager.getAppAbsoluteStoragePath() + "/assets/" + BucketUtil.getResourceBucketDir() + "/" + iconPackagesAssetRelativePath;
        }

        return path;
    }

    /**
     * Helper method to get Event packages of information.
     *
     * @param eventPropertiesObj The event properties object used to contain and hold the Event's properties and data.
     * @return  a JSONObject of Event package values.
     */
    private static JSONObject getAssetPackages(final JSONObject eventPropertiesObj)
    {
        // Returns null when "asset_packages" is absent or fails to parse; optString then yields an
        // empty string, which does not parse as an object.
        JSONObject assetPackage = null;

        try
        {
            String assetPackagesString = eventPropertiesObj.optString("asset_packages");
            assetPackage = JSONObjectInstrumentation.init(assetPackagesString);
        }

        catch (JSONException e)
        {
            CCLogger.error(TAG, "getAssetPackages", "failed to parse to JSONObject", e);
        }

        return assetPackage;
    }

    /**
     * Gets the URL for all the event's themes.
     *
     * @param eventPropertiesObj The event properties object used to contain and hold the Event's properties and data.
     * @return  a String containing the Event Theme Graphics, null if no graphics data exist.
     */
    public static String getAllEventThemesDownloadUrl(final JSONObject eventPropertiesObj)
    {
        JSONObject assetPackagesJsonObject = getAssetPackages(eventPropertiesObj);
        String eventThemeURL;

        if (assetPackagesJsonObject == null) { return null; }

        try
        {
            // The server asset postfix doubles as the key of the package entry; a missing entry
            // throws and yields null.
            JSONObject graphicsObj = assetPackagesJsonObject.getJSONObject(BucketUtil.getServerAssetPostfix());

            // An explicit JSON null is checked first so that it is returned as null and not as
            // text.
            if (graphicsObj.isNull("all_event_themes_graphics_url"))
            {
                eventThemeURL = null;
            }
            else
            {
                eventThemeURL = graphicsObj.getString("all_event_themes_graphics_url");
            }
        }
        catch (JSONException ex)
        {
            eventThemeURL = null;
        }

        return eventThemeURL;
    }

    /**
     * Gets the URL for all the event's icon packs.
     *
     * @param eventPropertiesObj The event properties object used to contain and hold the Event's properties and data.
     * @return  A String containing the Event Icon Packs Graphics, null if no data exist.
     */
    public static String getAllIconPacksDownloadUrl(final JSONObject eventPropertiesObj)
    {
        JSONObject assetPackages = getAssetPackages(eventPropertiesObj);
        String eventIconPacksDownloadURL = null;

        if (assetPackages == null) { return null; }

        try
        {
            JSONObject graphicsObj = assetPackages.getJSONObject(BucketUtil.getServerAssetPostfix());

            if (graphicsObj.isNull("all_icon_packs_graphics_url"))
            {
                eventIconPacksDownloadURL = null;
            }

            else
            {
                // Uses optString here where the themes lookup uses getString; the isNull check
                // above already rules out a missing key.
                eventIconPacksDownloadURL = graphicsObj.optString("all_icon_packs_graphics_url");
            }
        }

        catch (JSONException ex)
        {
            eventIconPacksDownloadURL = null;
        }

        return eventIconPacksDownloadURL;
    }

    /**
     * Reads asset_packages, then the entry under the server asset postfix, then its "url"; any
     * missing level gives null.
     */
    public static String getAssetDownloadUrl(final JSONObject eventPropertiesObj)
    {
        JSONObject assetPackagesJsonObject = getAssetPackages(eventPropertiesObj);
        String assetDownloadUrl = null;

        if (assetPackagesJsonObject == null)
        {
            return null;
        }

        try
        {
            // asset_packages -> server asset postfix -> url
            JSONObject packageObj = assetPackagesJsonObject.getJSONObject(BucketUtil.getServerAssetPostfix());
            if (packageObj.isNull("url"))
            {
                assetDownloadUrl = null;
            }
            else
            {
                assetDownloadUrl = packageObj.getString("url");
            }
        }
        catch (JSONException ex)
        {
            assetDownloadUrl = null;
        }

        return assetDownloadUrl;
    }

    public static String getEventFolder(final String eventOid)
    {
        // The asset path is used as a prefix with no separator added before "events/".
        return FileManager.getAssetAbsolutePath() + "events/" + eventOid;
    }

    /**
     * Get the relative path to the bundled database
     * databases/eventOid.zip
     */
    public static String getBundledDatabase(final String eventOid)
    {
        // The path is relative, e.g. "databases/abc.zip" for OID "abc".
        return String.format("%s/%s.zip", "databases", eventOid);
    }

    /**
     * Get the relative path to the bundled assets
     * events/eventOid/eventOid-assets-{server asset postfix}.zip
     */
    public static String getBundledAssets(final String eventOid)
    {
        // The OID appears twice, as folder and as file prefix:
        // "events/abc/abc-assets-<postfix>.zip".
        return String.format("events/%s/%s-assets-%s.zip", eventOid, eventOid, BucketUtil.getServerAssetPostfix());
    }

    public static String getDatabaseDestinationFolder(final String eventOid)
    {
        // May return null; callers check for this before building a File.
        return DatabaseHelper.getEventDBDirForOid(eventOid);
    }

    public static String getDatabaseDestinationFilename(final String eventOid)
    {
        return eventOid + ".sqlite3";
    }
}
