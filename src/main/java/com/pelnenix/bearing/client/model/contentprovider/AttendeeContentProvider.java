/*
 * Read-only content provider serving attendee rows left-joined to their contact rows. Callers
 * build the URI with getUri and the projection with getProjection, which prefixes columns with the
 * attendee alias and appends the sort, connection and visibility columns. query takes paging from
 * the URI's limit and offset parameters and registers the cursor for change notification. Insert,
 * update and delete do nothing.
 */
package com.pelnenix.bearing.client.model.contentprovider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.client.util.db.database.SQLiteQueryBuilderHolder;

import java.util.ArrayList;
import java.util.List;

public class AttendeeContentProvider extends ContentProvider{

	
	private static String getBasePath(String eventOid) {
		return "attendee/" + eventOid + "/";
	}
	
	public static Uri getUri(String eventOid){
		return Uri.parse("content://com.pelnenix.app5ccwg0S7O4.attendee.provider/" + getBasePath(eventOid));
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabaseHolder helper = StorageManager.getInstance().getWritableDatabase();
		if (helper == null) {
			return null;
		}

		SQLiteQueryBuilderHolder cupboardQueryBuilder = helper.getSQLiteQueryBuilder();
		
		// The left join keeps attendees with no matching contact, whose c. columns come back null.
		// Projection, selection and sort order must use the a. and c. aliases.
		String tables = String.format("%s a LEFT OUTER JOIN %s c ON a.contact_id = c.oid", "attendees", "contacts");
		cupboardQueryBuilder.setTables(tables);
		
		try {
			//for paged sqls we need to limit the result of this sql query to specific number
			//we mimic this behavior by passing limit and offset
			String limit = uri.getQueryParameter("limit");
			String offset = uri.getQueryParameter("offset");
            // Paging applies only when both parameters are present. For example, limit=20 and
            // offset=40 give "40,20", which skips 40 rows and returns 20. A non-numeric value
            // throws NumberFormatException, which the catch below turns into a null result.
            String limitOffset  = limit != null && offset != null? Long.parseLong(offset.trim()) + "," + Long.parseLong(limit.trim()):null;

            Cursor c = cupboardQueryBuilder.query(projection, selection, selectionArgs, null, null, sortOrder, limitOffset);

			ContentResolver resolver = getContentResolver();
			//ensure resolver is not null.  can be null if provider has not been initialized yet 
			if (c != null && resolver != null) {     
				// Observers of this same URI are told to re-query when a change is signalled for
				// it.
				c.setNotificationUri(resolver, uri);
				
			}
			return c;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	private ContentResolver getContentResolver() {
		// The context is null until the provider is attached, so null means no notification is
		// registered.
		if (getContext() == null) {
			return null;
		}
		
		return getContext().getContentResolver();
	}
	
	/**
	 * Example: {"name"} becomes {"a.name", "a.sort_index", "c.is_linkedin_connection",
	 * "a.visible_on_attendee_list"}. A null array throws.
	 */
	public static String[] getProjection(String[] projection) {
		List<String> projection_list = new ArrayList<String>();
		
		for (int i = 0, l = projection.length; i < l; i++) {
			projection_list.add("a." + projection[i]);
		}
		
		//append sort index, linkedin connection & visibility columns
		projection_list.add("a.sort_index");
		projection_list.add("c.is_linkedin_connection");
		projection_list.add("a.visible_on_attendee_list");
		
		return projection_list.toArray(new String[0]);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		return false;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
