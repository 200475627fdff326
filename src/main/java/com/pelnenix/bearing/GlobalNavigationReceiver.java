package com.pelnenix.bearing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;

import java.util.List;

/*
 * Receives "cc" view intents for this application and opens the referenced event guide,
 * passing along the matching nx url to open next.
 */
public class GlobalNavigationReceiver extends BroadcastReceiver {
    private static final String TAG = "GlobalNavigationReceiver";
 
	@Override
	public void onReceive(Context context, Intent intent) {
		if (!Intent.ACTION_VIEW.equals(intent.getAction()))
			return;
		if (!"cc".equals(intent.getScheme()))
			return;
		
		// Parse the URL
		CCLogger.log(TAG, "onReceive", "opening nx url " + intent.getDataString());
		// The data string is parsed again rather than taken from getData; path segment 0 must be
		// the application oid and segment 1 the event oid, and a url with fewer segments throws
		// here.
		Uri intentUri = Uri.parse(intent.getDataString());
		List<String> pathSegments = intentUri.getPathSegments();
		
		// Ignore urls meant for another application
		String appOid = pathSegments.get( 0 );
		if( !context.getString(R.string.cc_application_oid).equals( appOid ) )
			return;
		
		String eventOid = pathSegments.get( 1 );
		// Null when the url has no third segment, so only the event guide is opened.
		String nxUrl = globalUrlToNxUrl( intentUri );
		
		// If the event does not exist, do not launch the app
        Event event = SyncObject.findFirstByOid(Event.class, eventOid);
        // An event that exists but has not finished downloading is treated the same as a missing
        // one.
        if( event == null || !event.isDownloaded() )
        {
            CCLogger.warn(TAG, "openEventUrl", "event is not downloaded. Ignoring navigation.");
            return;
        }

        // Set the active event so we can open the target page with no issues
        Event.setSelectedEvent( event );
        Bundle extraData = new Bundle();
        extraData.putParcelable( "com.pelnenix.activeEvent", event );

        // Start the app passing in the event reference and ensure the app is running and populated for the received URL
        Intent eventStart = new Intent(Intent.ACTION_MAIN);
        // The application context is used because the receiver's context is short-lived; that is
        // why FLAG_ACTIVITY_NEW_TASK is required below.
        eventStart.setClass( ApplicationDelegate.getContext(), EventGuideController.class );
        eventStart.setData( intentUri );
        eventStart.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        eventStart.putExtras(extraData);
        eventStart.putExtra("nx_url_to_open_next", nxUrl); // this may be null
        eventStart.putExtra("eventOid", eventOid);
        // The event is also sent directly as an extra and again inside the bundle under
        // "com.pelnenix.extraData", so readers can find it under any of these keys.
        eventStart.putExtra("com.pelnenix.activeEvent", event);
        eventStart.putExtra("com.pelnenix.extraData", extraData);
        ApplicationDelegate.getContext().startActivity( eventStart );
	}
	
	/**
	 * Only the last path segment becomes the nx authority, so any segments between the event oid
	 * and the page are dropped.
	 */
	private String globalUrlToNxUrl( Uri intentUri ) {
		/* turns:
		 *  cc://guide.example/999/830981110/page1?oidtype=dataid
		 * into
		 * 	nx://page1?oidtype=dataid
		 */
		
		if( intentUri.getPathSegments().size() < 3 )
			return null;
		
		Uri.Builder b = new Uri.Builder();
		b.scheme( "nx" );
		b.authority( intentUri.getLastPathSegment() );
		// For a repeated query name, getQueryParameter returns only the first value, so later
		// duplicates become copies of it.
		for( String queryParam : intentUri.getQueryParameterNames() ) {
			b.appendQueryParameter(queryParam, intentUri.getQueryParameter(queryParam));
		}
		return b.build().toString();
	}
	
	
	public static Uri generateGlobalNavigationUri( Uri nxUri, String eventOid ) {
		Uri.Builder b = new Uri.Builder();
		b.scheme( "cc" );
		b.authority( ApplicationDelegate.getContext().getString(R.string.cc_online_event_guide) );				
		b.appendPath( ApplicationDelegate.getContext().getString(R.string.cc_application_oid) );
		b.appendPath( eventOid );
		
		// if the navigationURI is null, don't append anything else to the Uri
		if( nxUri != null ) {
			// Any path of the nx uri is not carried over; only its authority and query survive the
			// round trip.
			b.appendPath( nxUri.getAuthority() );
			for( String queryParam : nxUri.getQueryParameterNames() ) {
				b.appendQueryParameter(queryParam, nxUri.getQueryParameter(queryParam));
			}
		}
		
		return b.build();
	}
}
