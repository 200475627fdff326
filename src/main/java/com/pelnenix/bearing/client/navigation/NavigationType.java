/*
 * Classifies a URL string into the kind of screen or action that should open it. typeForUrl tests
 * in a fixed order: tel:, then http or https (PDF when the URL ends with .pdf or contains .pdf?),
 * then nx URLs. nx URLs are split further using the detail link's tableName and, for locations, a
 * database lookup of the location's map, before UrlMap decides between activity and fragment.
 * mailto: is tested last, and anything else is INVALID. isImageMapDetailUrl also writes the static
 * IntentBuilder.location, clearing it for every nx URL checked and setting it only when a location
 * lies on an image map. typeForUrl never returns CLICK.
 */
package com.pelnenix.bearing.client.navigation;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.pelnenix.bearing.client.model.Location;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.util.StringUtility;

public enum NavigationType
{
    ACTIVITY,       // An Activity to be launched
    FRAGMENT,       // A Fragment to be opened and displayed.
    MAP_DETAIL,     // Map detail page.
    IMAGE_MAP_DETAIL, //Image based map, detail page.
    WEB,
    TEL,            // Phone dialler.
    PDF,
    EMAIL,
    SURVEY,
    CLICK,
    INVALID;

    public static NavigationType typeForUrl( String url )
    {
        // isDialer calls startsWith before any null check, so a null url throws
        // NullPointerException here.
        if ( isDialer( url ) )
        {
            return TEL;
        }
        else if ( isWebUrl( url ) )
        {
            if ( isPDF( url ) )
            {
                return PDF;
            }
            return WEB;
        }
        else if ( isNXUrl( url ) )
        {
            // The image map check runs first. A locations detail whose map is not an image map is
            // not a map or survey detail either, so it falls through to the UrlMap checks.
            if ( isImageMapDetailUrl(url ) )
            {
                return IMAGE_MAP_DETAIL;
            }
            else if ( isMapDetailUrl( url ) )
            {
                return MAP_DETAIL;
            }
            else if ( isSurveyUrl( url ) )
            {
                return SURVEY;
            }
            else if ( UrlMap.getInstance().isController( url ) )
            {
                return ACTIVITY;
            }
            else if ( UrlMap.getInstance().isFragment( url ) )
            {
                return FRAGMENT;
            }
        }

        // An nx URL that matched no branch still reaches this test, but it starts with "nx", so it
        // ends as INVALID.
        if ( isEmail( url ) )
        {
            return EMAIL;
        }

        return INVALID;
    }

    private static boolean isImageMapDetailUrl( String nxUrl )
    {
        // Clear any location left over from an earlier check
        IntentBuilder.location = null;

        if ( nxUrl.startsWith( "nx://detail" ) )
        {
            Uri parsedUrl = Uri.parse( nxUrl );
            String tableName = parsedUrl.getQueryParameter( "tableName" );
            String oid = parsedUrl.getQueryParameter( "oid" );

            // A location that lies on an image map opens the image map detail view
            if ( tableName != null )
            {
                if ( tableName.equals( "locations" ) )
                {
                    Location location = Location.findFirstByOid( Location.class, oid );
                    if ( location != null )
                    {
                        Map map = Map.findFirstByOid( Map.class, location.getMapOid() );
                        // The map type is compared without regard to case against the name of
                        // MapType.IMAGE.
                        if ( map != null
                            && Map.MapType.IMAGE.toString().equalsIgnoreCase( map.getMapType() ))
                        {
                            // make the location available to IntentBuilder
                            IntentBuilder.location = location;
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    private static boolean isMapDetailUrl( String nxUrl )
    {
        boolean isMapDetail = false;

        if( isNXUrl( nxUrl ) )
        {
            if ( nxUrl.startsWith( "nx://detail" ) )
            {
                Uri parsedUrl = Uri.parse( nxUrl );
                String tableName = parsedUrl.getQueryParameter( "tableName" );
                if ( tableName != null )
                {
                    // The match is case-sensitive, so tableName "Maps" is not a map detail.
                    if ( tableName.equals( "maps" ) )
                    {
                        isMapDetail = true;
                    }
                }
            }
        }

        return isMapDetail;
    }

    private static boolean isSurveyUrl( String nxUrl )
    {
        boolean isSurvey = false;

        if ( isNXUrl( nxUrl ) )
        {
            if ( nxUrl.startsWith( "nx://detail" ) )
            {
                Uri parsedUrl = Uri.parse( nxUrl );
                String tableName = parsedUrl.getQueryParameter( "tableName" );
                if ( tableName != null )
                {
                    if ( tableName.equals("surveys" ) )
                    {
                        isSurvey = true;
                    }
                }
            }
        }

        return isSurvey;
    }

    private static boolean isPDF( String url )
    {
        if ( isWebUrl( url ) )
        {
            if ( url.endsWith( ".pdf" ) || url.contains( ".pdf?" ) )
            {
                return true;
            }
        }

        return false;
    }

    private static boolean isDialer( String url )
    {
        return url.startsWith( "tel:" );
    }

    public static boolean isWebUrl( String url )
    {
        if( TextUtils.isEmpty( url ) )
        {
            return false;
        }
        return URLUtil.isHttpUrl( url ) || URLUtil.isHttpsUrl( url );
    }

    private static boolean isEmail( String url )
    {
        return url.startsWith( "mailto:" );
    }

    public static boolean isNXUrl( String url )
    {
        return url.matches( "nx.*:.*" );
    }

    public static boolean isClickUrl( String url )
    {
        return !StringUtility.isNullOrEmpty( url ) && isNXUrl( url ) && url.startsWith( "nx://click" );
    }

    /**
     * Compares two NXURLs using their authority components.
     *
     * @param a the first URL
     * @param b the second URL
     * @return true if a has an authority and b has the same one; false for non-NX URLs.
     */
    public static boolean isSameAuthorityUrl(String a, String b) {
        // Only a must be an nx URL; b is not checked, and only its authority is compared.
        if (!isNXUrl(a)) {
            return false;
        }

        Uri aUri = Uri.parse(a);
        // only a URL with an authority can match
        if (aUri.getAuthority() != null) {
            return aUri.getAuthority().equals(Uri.parse(b).getAuthority());
        }
        return false;
    }
}
