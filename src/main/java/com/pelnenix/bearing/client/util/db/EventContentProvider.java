package com.pelnenix.bearing.client.util.db;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.net.Uri.Builder;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.invitations.model.Invitation;
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleCriteriaHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.database.SQLiteQueryBuilderHolder;
import com.pelnenix.util.CCLogger;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventContentProvider extends ContentProvider {

	/**
	 * Static initializers run in textual order, so AUTHORITY is set before the UriMatcher block
	 * below registers every pattern under it.
	 */
	public static final String AUTHORITY = getAuthority();
	private static final String TAG = EventContentProvider.class.getSimpleName();
	private static final UriMatcher uriMatcher;
	/**
	 * List segments whose change also refreshes the activity-tracks list in notifyForUri; only
	 * "group-restrictions" can actually be chosen there, since that is the only type notifyForUri
	 * assigns.
	 */
	public static final String[] activityTracksTypes = new String[]{"group-restrictions", 
																	"schedule-items", 
																	"activities"};
	
	// mapping between tables names and associated list name values.
	private static Map<String, List<String>> tableNameToListNames = new HashMap<String, List<String>>();
	static {
		// only add an entry when both table name and list name are required
		
		List<String> listNames;
		
		// The schedule_items table maps to the my-schedule and activity-tracks lists, so
		// notifyForTableDeletion sends one change for each of them.
		listNames = new ArrayList<String>();
		listNames.add("my-schedule");
		listNames.add("activity-tracks");
		tableNameToListNames.put("schedule_items", listNames);
	}
	
	/**
	 * Match codes returned by uriMatcher. query has branches for only some of them; the rest (for
	 * example ORGANIZATION, PAGE and MAP) fall to the default and yield null. Two patterns share a
	 * code only where both are registered with it below.
	 */
	private static final int ORGANIZATION = 1;
	private static final int ACTIVITY = 3;
	private static final int PEOPLE = 5;
	private static final int PAGE = 7;
	private static final int MAP = 12;
		private static final int MAP_LEVEL = 100;  // custom-lists
		private static final int MAP_LOCATION = 300;  // locations
	private static final int LOCATION = 10;
	private static final int ATTENDEE = 14;
	private static final int SCHEDULE_ITEM = 15;
	private static final int ENTITY_POLICY = 200;  // multi-level-lists
	private static final int ENTITY_POLICY_MEMBERSHIP = 400;  // activity tracks
	private static final int SCHEDULE_DATE = 500;
	private static final int MY_SCHEDULE = 600;
	private static final int MY_SCHEDULE_DATE = 700;
	private static final int NOTIFICATION = 20;
	private static final int SOCIAL_WALL_ITEM = 21;
	private static final int COMPASS_ITEM = 23;

	private static final int CONTACT = 22;
	
	private static final int ROOT = 1000;
	
	// PAGES - individual page
	private static final int PAGE_INSTANCE = 8;
	// ORGANIZATION - individual organization
	private static final int ORGANIZATION_INSTANCE = 2;
	// ACTIVITY - individual activity
	private static final int ACTIVITY_INSTANCE = 4;
	// PEOPLE - individual person
	private static final int PEOPLE_INSTANCE = 6;
	private static final int MAP_INSTANCE = 11;
	private static final int ATTENDEE_INSTANCE = 13;
	private static final int GROUP_RESTRICTIONS_INSTANCE = 16;
	private static final int TRANSLATIONS_INSTANCE =17;
	private static final int ENTITY_POLICY_INSTANCE =18;
	private static final int ENTITY_POLICY_MEMBERSHIP_INSTANCE =19;
	
	private static final int INVITATION = 24;
	
	/**
	 * Notifies the lists that are associated with the given table.
	 * @param tableName - the table name
	 * @param oid - the OID of the event database
	 * @param resolver - the content resolver of the system
	 */
	public static void notifyForTableDeletion(String tableName, String oid, ContentResolver resolver)
	{
		// Tables without an entry send no notification at all.
		if(tableNameToListNames.containsKey(tableName))
		{
			List<String> listNames = tableNameToListNames.get(tableName);
			for(String listName : listNames )
			{
				// With table "schedule_items" and oid X, this notifies <authority>/X/my-schedule
				// and then <authority>/X/activity-tracks; an empty oid gives an empty Builder
				// instead.
				Builder builder = buildBasicList(oid, listName);
				resolver.notifyChange(builder.build(), null);
			}
		}
	}
	
	/**
	 * Yields <oid>/my_schedule_dates?user_ident=…&ignore_state=…, using the DECLINED state value.
	 * handleScheduleDates needs both parameters to limit the dates to the user's items that are
	 * not in that state. A null event gives an empty Builder that still carries the two
	 * parameters.
	 */
	public static Uri buildMyScheduleDatesUri(Event event) {
		Builder builder = buildListUri(event, "my_schedule_dates");
		builder.appendQueryParameter("user_ident", User.getInstance().getIdent());
		builder.appendQueryParameter("ignore_state", ScheduleItemInvitee.State.DECLINED.value());
		return builder.build();
	}
	
	/**
	 * The address of the signed-in user's schedule feed on the hub (the schedule items of the
	 * selected event), or null when there is none to offer: signed out, no event, or nothing on
	 * the schedule. Reads the database: call it off the main thread.
	 */
	public static String getMyScheduleRssUrl() {
		// The checks short-circuit, so the database lookup of schedule items runs only when the
		// user is signed in and an event is selected.
		if (!AuthenticationHelper.isAuthenticated() || Event.getSelectedEvent() == null
				|| ScheduleItem.findAllNonDeclinedScheduleItems().isEmpty()) {
			return null;
		}
		return new CompassUriBuilder(CompassUriBuilder.UrlType.V3_MY_SCHEDULE_LIST_ITEMS_URL).toString();
	}

	static {
		// With NO_MATCH, unregistered paths match as -1, which query sends to its default branch.
		// The leading "*" segment of each pattern matches any oid.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		
		// <oid>/organizations
		uriMatcher.addURI(AUTHORITY, "*/organizations", ORGANIZATION);
		// <oid>/activities
		uriMatcher.addURI(AUTHORITY, "*/activities", ACTIVITY);
		// <oid>/people
		uriMatcher.addURI(AUTHORITY, "*/people", PEOPLE);
		// <oid>/pages
		uriMatcher.addURI(AUTHORITY, "*/pages", PAGE);
		// <oid>/maps
		uriMatcher.addURI(AUTHORITY, "*/maps", MAP);
		// <oid>/attendees
		uriMatcher.addURI(AUTHORITY, "*/attendees", ATTENDEE);
		// <oid>/group-restrictions
		uriMatcher.addURI(AUTHORITY, "*/group-restrictions", GROUP_RESTRICTIONS_INSTANCE);
		// <oid>/translations
		uriMatcher.addURI(AUTHORITY, "*/translations", TRANSLATIONS_INSTANCE);
		// <oid>/entity-policies
		uriMatcher.addURI(AUTHORITY, "*/entity-policies", ENTITY_POLICY_INSTANCE);
		// <oid>/entity-policy-memberships
		uriMatcher.addURI(AUTHORITY, "*/entity-policy-memberships", ENTITY_POLICY_MEMBERSHIP_INSTANCE);
		// <oid>/notifications
		uriMatcher.addURI(AUTHORITY, "*/notifications", NOTIFICATION);
		// <oid>/socialwall_items
		uriMatcher.addURI(AUTHORITY, "*/socialwall_items", SOCIAL_WALL_ITEM);
		// <oid>/contacts
		uriMatcher.addURI(AUTHORITY, "*/contacts", CONTACT);
		// <oid>/compass-items
		uriMatcher.addURI(AUTHORITY, "*/compass-items", COMPASS_ITEM);

		// <oid>/organizations/:type
		uriMatcher.addURI(AUTHORITY, "*/organizations/*", ORGANIZATION_INSTANCE);
		// <oid>/activities/:type
		uriMatcher.addURI(AUTHORITY, "*/activities/*", ACTIVITY_INSTANCE);
		// <oid>/people/:type
		uriMatcher.addURI(AUTHORITY, "*/people/*", PEOPLE_INSTANCE);
		// <oid>/pages/:type
		uriMatcher.addURI(AUTHORITY, "*/pages/*", PAGE_INSTANCE);
		// <oid>/maps/:type
		uriMatcher.addURI(AUTHORITY, "*/maps/*", MAP_INSTANCE);
		
		// <oid>/locations/:type
		uriMatcher.addURI(AUTHORITY, "*/locations/*", LOCATION);
		// <oid>/attendees/:type
		uriMatcher.addURI(AUTHORITY, "*/attendees/*", ATTENDEE_INSTANCE);
		
		// <oid>/multi-level-lists
		uriMatcher.addURI(AUTHORITY, "*/multi-level-lists", ENTITY_POLICY);
		// <oid>/activity-tracks
		uriMatcher.addURI(AUTHORITY, "*/activity-tracks", ENTITY_POLICY_MEMBERSHIP);
		// <oid>/activity-tracks/aid
		uriMatcher.addURI(AUTHORITY, "*/activity-tracks/*", ENTITY_POLICY_MEMBERSHIP);
		// <oid>/schedule_dates
		uriMatcher.addURI(AUTHORITY, "*/schedule_dates", SCHEDULE_DATE);
		// <oid>/schedule-items
		uriMatcher.addURI(AUTHORITY, "*/schedule-items", SCHEDULE_ITEM);
		// <oid>/schedule-items/aid
		uriMatcher.addURI(AUTHORITY, "*/schedule-items/*", SCHEDULE_ITEM);
		
		// <oid>/my-schedule
		uriMatcher.addURI(AUTHORITY, "*/my-schedule", MY_SCHEDULE);
		// <oid>/my-schedule/aid
		uriMatcher.addURI(AUTHORITY, "*/my-schedule/*", MY_SCHEDULE);
		// <oid>/my_schedule_dates
		uriMatcher.addURI(AUTHORITY, "*/my_schedule_dates", MY_SCHEDULE_DATE);
		
		// <oid>/custom-lists
		uriMatcher.addURI(AUTHORITY, "*/custom-lists", MAP_LEVEL);
		// <oid>/multi-level-lists/*
		uriMatcher.addURI(AUTHORITY, "*/multi-level-lists/*", ENTITY_POLICY);
		// <oid>/custom-lists/*
		uriMatcher.addURI(AUTHORITY, "*/custom-lists/*", MAP_LEVEL);
		// <oid>/map*/locations*
		uriMatcher.addURI(AUTHORITY, "*/map*/locations*/", MAP_LOCATION);

		
		// get the root content authority
		uriMatcher.addURI(AUTHORITY, "*/", ROOT);
		
		// Invitations
		// <oid>/invitations
		uriMatcher.addURI(AUTHORITY, "*/invitations", INVITATION);
	}
	
	/**
	 * No setup is needed here or in onCreate: all state is static or is fetched from
	 * StorageManager on each query.
	 */
	public EventContentProvider() {
        super();
        
    }
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// we do not do deletes through this class directly
		return 0;
		
	}

	@Override
	public String getType(Uri uri) {
		// The MIME type depends only on the segment after the oid, plus the fifth segment for
		// maps.
		List<String> pathSegs = uri.getPathSegments();

		// The URI needs at least an oid and a list segment; "<oid>" alone gives null.
		if (pathSegs == null || pathSegs.size() < 2) {
		    return null;
		}

		Object indicator = pathSegs.get(1);
		String authority = getAuthority();
		String type = null;
		// <oid>/maps/a/b/locations gives "locations", while <oid>/maps/a gives "maps". The result
		// is then "vnd.android.cursor.dir/" + authority + ".maps".
		if ("maps".equals(indicator)) {
		    if (pathSegs.size() < 5 || !"locations".equals(pathSegs.get(4))) {
		        type = "maps";
		    } else {
		        type = "locations";
		    }
		} else if ("locations".equals(indicator)) {
		    type = "locations";
		} else if ("custom-lists".equals(indicator)) {
		    type = "custom-lists";

		} else {
		    return null;
		}
		return "vnd.android.cursor.dir/" + authority + "." + type;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// we do not do inserts through this class directly
		return null;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		
		// The oid is the first path segment. A URI with no path makes get(0) throw
		// IndexOutOfBoundsException before any matching.
		String oid = uri.getPathSegments().get(0);
		Cursor cursor = null;
		
		// The result is null for unmatched codes, and for any handler whose oid is not the open
		// event database.
		switch(uriMatcher.match(uri)) {
		
			case SOCIAL_WALL_ITEM:
			{
				cursor = querySocialWallItems(uri, oid, projection, selection, selectionArgs, sortOrder);
			}
			break;

			case CONTACT:
			{
				cursor = queryContacts(uri, oid, projection, selection, selectionArgs, sortOrder);
			}
			break;

			case COMPASS_ITEM:
			{
				cursor = queryCompassItems(uri, oid, projection, selection, selectionArgs, sortOrder);
			}
			break;

			case NOTIFICATION:
			{
				cursor = queryNotifications(uri, oid, projection, selection, selectionArgs, sortOrder);
			}
			break;
			case ACTIVITY:
			{
				cursor = handleActivity(oid, projection, selection, selectionArgs, sortOrder); 
			}
			break;
			case ENTITY_POLICY_MEMBERSHIP: 
			{
				cursor = handleTracks(oid, 
					"a_v_schedule_activity_tracks", projection, selection, selectionArgs, sortOrder);
				// handleTracks groups by "oid", giving one row per oid in the view. The request
				// URI is registered so the activity-tracks change sent by notifyForUri reloads
				// this cursor.
				setNotificationUriForCursor(cursor, uri);
			}
			break;
			case MY_SCHEDULE:
			{
				cursor = handleMySchedule(oid, projection, selection, selectionArgs, sortOrder);
			}
			break;
			case MY_SCHEDULE_DATE:
			{
			    // Both date cases share one handler and differ only in the view. Passing the "my"
			    // outline view is what turns on the external-appointment filter there.
			    cursor = handleScheduleDates("a_v_my_schedule_activity_tracks_outline", uri, oid, selectionArgs);
			}
			break;
			
			case SCHEDULE_ITEM: 
			{
				cursor = handleScheduleItems(oid, projection, selection, selectionArgs, sortOrder);
			}
			break;
			case SCHEDULE_DATE:
			{
			    cursor = handleScheduleDates("a_v_schedule_activity_tracks_outline", uri, oid, selectionArgs);
			}
			break;
			case INVITATION: 
			{
				cursor = queryInvitations(uri, oid, projection, selection, selectionArgs, sortOrder);
			}
			break;
			default:
			{
				// Matched but unhandled codes end up here too, and return null after the warning.
				CCLogger.warn(TAG, "query: ", "implementation not defined and will be ignored.  uri=" + uri);
			}
			break;
		}
		
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// we do not do updates through this class directly
		return 0;
	}
	
	private Cursor handleQuery(String oid, String table, String[] projection, String selection, String[] selectionArgs, 
								String groupBy, String having, String sortOrder, String limit) {
	    // A URI naming another event's oid yields null rather than data, because only the open
	    // event database is queried. The shared builder is reset to this table before each query;
	    // the table is the only setting changed here.
	    boolean isDBOid = oid.equals(StorageManager.getEventDatabaseOid());
		Cursor cursor = null;
		if(isDBOid)
		{
			StorageManager manager = StorageManager.getInstance();
			SQLiteQueryBuilderHolder queryBuilder = manager.getWritableDatabase().getSQLiteQueryBuilder();
			queryBuilder.setTables(table);
			cursor = queryBuilder.query(projection, selection, selectionArgs, groupBy, having, sortOrder, limit);
		}
        return cursor;
	}
	
	private Cursor handleActivity(String oid, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		return handleQuery(oid, "activities", projection, selection, selectionArgs, null, null, sortOrder, null);
	}
	
	private Cursor handleTracks(String oid, String table, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		// Grouping by "oid" collapses view rows sharing an oid into one.
		return handleQuery(oid, table, projection, selection, selectionArgs, "oid", null, sortOrder, null);
	}
	
	private Cursor handleScheduleItems(String oid, String[] projection, String selection, String[] selectionArgs, String sortOrder){
	    // With the feature off, external appointments are dropped while NULL types are kept, and
	    // "external" is bound as the last argument. For example, "a = ?" with {"1"} becomes "a = ?
	    // AND ( … != ? )" with {"1","external"}. toArray allocates a new array because the list is
	    // one longer than selectionArgs.
	    if (!ApplicationSettings.isFeatureEnabled("appt_integ_accept_decline")){
	        selection += " AND ( appointment_type IS NULL OR appointment_type!= ? )";
	        List<String> selectionArgsList = new ArrayList<String>(Arrays.asList(selectionArgs));
	        selectionArgsList.add("external");
	        selectionArgs = selectionArgsList.toArray(selectionArgs);
	    }

	    return handleQuery(oid, "schedule_items", projection, selection, selectionArgs, null, null, sortOrder, null);
	}
	
	/**
	 * Queries the user's schedule; external appointments are excluded unless
	 * accept/decline integration is enabled.
	 */
	private Cursor handleMySchedule(String oid, String[] projection, String selection, String[] selectionArgs, String sortOrder){
	    Cursor cursor = null;
	    // selections starts as the caller's arguments and is replaced only when the external
	    // filter adds one.
	    String[] selections = selectionArgs;
	    String myTracks = "a_v_my_schedule_activity_tracks";
	    boolean isDBOid = oid.equals(StorageManager.getEventDatabaseOid());
	    if (isDBOid){
	        String selectionCriteria = selection;
	        if (!ApplicationSettings.isFeatureEnabled("appt_integ_accept_decline")){
	            // ifnull maps a NULL appointment_type to '' so that rows without a type still pass
	            // the != test.
	            selectionCriteria += " AND ifnull(appointment_type, '') != ? ";
	            if (selectionArgs != null){
	                List<String> selectionArgsList = new ArrayList<String>(Arrays.asList(selectionArgs));
	                selectionArgsList.add("external");
	                selections = selectionArgsList.toArray(selectionArgs);
	            }else{
	                // With no caller arguments, "external" is the only bound value, matching the
	                // one placeholder just appended.
	                selections = new String[]{"external"};
	            }
	        }
	        cursor = handleQuery(oid, myTracks, projection, selectionCriteria, selections, null, null, sortOrder, null);
	    }
	    return cursor;
	}
	
	/**
	 * Formulates the schedule dates used to break up tracks.
	 * selectionArgs must hold the start and end date of the event.
	 */
	private Cursor handleScheduleDates(String tableName, Uri uri, String oid, String[] selectionArgs)
	{
	    boolean isDBOid = oid.equals(StorageManager.getEventDatabaseOid());
	    Cursor cursor = null;
	    // The URI must target the open event database and carry exactly two arguments, the event
	    // start and end; anything else gives null.
	    if (!isDBOid||selectionArgs==null||selectionArgs.length != 2)
	    {
	        return null;
	    }
	    // The appointment-type filter applies only to the user's outline view, and only when
	    // accept/decline integration is off.
	    boolean checkAppointmentType = tableName.equals("a_v_my_schedule_activity_tracks_outline") && !ApplicationSettings.isFeatureEnabled("appt_integ_accept_decline");
	    String tmpStartDate = selectionArgs[0];
	    String tmpEndDate = selectionArgs[1];
	    if(TextUtils.isEmpty(tmpStartDate) || TextUtils.isEmpty(tmpEndDate)) 
	    {
	        return null;
	    }
	    // The dates and resource texts are concatenated into SQL string literals rather than
	    // bound, so single quotes are doubled; "O'Clock" becomes "O''Clock".
	    tmpStartDate = tmpStartDate.replace("'", "''");
	    tmpEndDate = tmpEndDate.replace("'", "''");
	    StorageManager manager = StorageManager.getInstance();
	    SQLiteQueryBuilderHolder queryBuilder = manager.getWritableDatabase().getSQLiteQueryBuilder();
	  
	    Map<String, String> projectionEntries = new HashMap<String, String>();
	    Resources res = ApplicationDelegate.getContext().getResources(); 
	    CharSequence beforeText = res.getString(R.string.schedule_schedule_before_event);
	    beforeText = beforeText.toString().replace("'", "''");
	    CharSequence afterText = res.getString(R.string.schedule_schedule_after_event);
	    afterText = afterText.toString().replace("'", "''");
	    // Items starting before the event start get the "before" text and items starting after the
	    // end get the "after" text. All others get strftime's "year month day weekday" string; its
	    // fields are zero-padded, so string order is chronological.
	    projectionEntries.put("display_text", "CASE " 
	                        + " WHEN start_datetime < '" + tmpStartDate + "' THEN '"
	                        + beforeText
	                        + "' WHEN start_datetime > '" + tmpEndDate + "' THEN '"
	                        + afterText 
	                        + "' ELSE "
	                        + "strftime('%Y %m %d %w', start_datetime) END AS display_text");
	    // Grouping leaves no natural row id, so MIN(rowid) gives each grouped row the _id column
	    // that Android cursor adapters require.
	    projectionEntries.put("_id", "MIN(rowid) AS " + "_id");
	    if (checkAppointmentType){
	    	// appointment_type is exposed only when the selection below filters on it.
	    	projectionEntries.put("appointment_type", "appointment_type AS appointment_type");
	    }
	    queryBuilder.setProjectionMap(projectionEntries);
	    queryBuilder.setTables(tableName);
	    // The "before" row sorts first (0), dated rows next (1) in ascending display_text, and the
	    // "after" row last (2).
	    String sortOrder = "CASE " + "WHEN display_text = '" + beforeText
	    				+ "' THEN 0 " + "WHEN display_text = '" + afterText
	    				+ "' THEN 2 ELSE 1 END, display_text asc";
	    String selectionFilter = null;
    	String[] myTrackFilterArgs = null;
	    // Both parameters come from buildMyScheduleDatesUri; if either is missing, the
	    // user-specific filter is skipped.
	    String myScheduleUserIdent = uri.getQueryParameter("user_ident");		
		String myScheduleStateToIgnore = uri.getQueryParameter("ignore_state");
	    if (!TextUtils.isEmpty(myScheduleUserIdent) && !TextUtils.isEmpty(myScheduleStateToIgnore)){
	    	// Arguments bind in placeholder order: the user ident for the helper's criteria first,
	    	// then the state to ignore, then "external" when it is added below.
	    	myTrackFilterArgs = new String[] {myScheduleUserIdent, myScheduleStateToIgnore};
	    	selectionFilter = "((" + ScheduleCriteriaHelper.getUserFilterCriteria() + ") "
					+ "AND ifnull(my_invitation_state, '') != ?)";
	    	
	    	if (checkAppointmentType){
	    		selectionFilter += " AND (appointment_type IS NULL OR appointment_type!= ?)";
	    		List<String> myTrackFilterArgsList = new ArrayList<String>(Arrays.asList(myTrackFilterArgs));
		        myTrackFilterArgsList.add("external");
		        // The list holds three values and selectionArgs only two, so toArray returns a new
		        // array and the dates array is not overwritten.
		        myTrackFilterArgs = myTrackFilterArgsList.toArray(selectionArgs);
	    	}
				
	    }else if (checkAppointmentType){
	    	// Without user parameters, only external appointments are filtered out of the user's
	    	// outline.
	    	selectionFilter = "appointment_type IS NULL OR appointment_type!= ?";
	    	myTrackFilterArgs = new String[]{"external"};
	    }	   
	    // one row per display day
	    cursor = queryBuilder.query(null, selectionFilter, myTrackFilterArgs, "display_text", null, sortOrder);
	    		
        return cursor;
	}
	
	private Cursor queryNotifications(Uri uri, String oid, String[] projection, String selection, String[] selectionArgs,
	        String sortOrder)
	{
	    // The request URI is registered so notifyChange on it reloads the notifications list.
	    Cursor cursor = handleQuery(oid, "notifications", projection, selection, selectionArgs, null, null, sortOrder, null);
        setNotificationUriForCursor(cursor, uri);
        return cursor;
	}
	
	private Cursor queryInvitations(Uri uri, String oid, String[] projection, String selection, String[] selectionArgs,
			String sortOrder)
	{
		// Invitations use their own projection map instead of raw table columns, so projection
		// names go through Invitation.invitationsProjectionMap.
		boolean isDBOid = oid.equals(StorageManager.getEventDatabaseOid());
		Cursor cursor = null;
		if(isDBOid) {
			// Build query
			StorageManager manager = StorageManager.getInstance();
			SQLiteQueryBuilderHolder queryBuilder = manager.getWritableDatabase().getSQLiteQueryBuilder();
			// set the table to search
			queryBuilder.setTables(Invitation.INVITATIONS_TABLE);
			// set the list of columns to display
			queryBuilder.setProjectionMap(Invitation.invitationsProjectionMap);
			// perform query
			cursor = queryBuilder.query(projection, selection, selectionArgs, null, null, sortOrder);
		}
		// When the oid check fails, the cursor is null and the helper skips registration.
		setNotificationUriForCursor(cursor, uri);
		return cursor;
	}
	
	/**
	 * A null cursor, or a missing ContentResolver, leaves nothing registered.
	 */
	private void setNotificationUriForCursor(Cursor cursor, Uri notificationUri) {
	    if (cursor != null) {
            ContentResolver cr = getContext().getContentResolver();
            if (cr != null) {
                cursor.setNotificationUri(cr, notificationUri);
                
            }
        }
	}

	private Cursor querySocialWallItems(Uri uri, String oid, String[] projection, String selection, String[] selectionArgs,
	        String sortOrder)
	{
	    Cursor cursor = handleQuery(oid, "socialwall_items", projection, selection, selectionArgs, null, null, sortOrder, null);
	    setNotificationUriForCursor(cursor, uri);
	    return cursor;
	}

	private Cursor queryContacts(Uri uri, String oid, String[] projection, String selection, String[] selectionArgs,
	        String sortOrder)
	{
	    Cursor cursor = handleQuery(oid, "contacts", projection, selection, selectionArgs, null, null, sortOrder, null);
	    setNotificationUriForCursor(cursor, uri);
	    return cursor;
	}

	private Cursor queryCompassItems(Uri uri, String oid, String[] projection, String selection, String[] selectionArgs,
	        String sortOrder)
	{
	    Cursor cursor = handleQuery(oid, "compass_items", projection, selection, selectionArgs, null, null, sortOrder, null);
	    setNotificationUriForCursor(cursor, uri);
	    return cursor;
	}

	/**
	 * Builds the base content uri for the given event oid.
	 * @param oid
	 * @return
	 */
	private static Builder getBaseAuthority(String oid) {
		Builder builder = new Builder();
		builder.scheme("content");
		builder.authority(getAuthority());
		builder.appendPath(oid);
		return builder;
	}
	
	private static String getAuthority() {
	    return "com.pelnenix.app5ccwg0S7O4.event.provider";
    }

    /**
	 * Builds a list uri for the given event and table.
	 * @param event
	 * @param tableName
	 * @return
	 */
	public static Builder buildListUri(Event event, String tableName) {
		Builder builder = buildBasicList(event, tableName);

		return builder;
	}
	
	/**
	 * Builds an entity or activity Uri.
     * @param event
     * @param tableName
     * @return
     */
    public static Builder buildEntityUri(Event event, String tableName) {
        // A null event passes a null oid, which buildBasicList turns into an empty Builder.
        return buildEntityUri(event != null ? event.getOid(): null, tableName);
    }
    
    /**
     * Builds an entity or activity Uri.
     * @param oid
     * @param tableName
     * @return
     */
    public static Builder buildEntityUri(String oid, String tableName) {
        Builder builder = buildBasicList(oid, tableName);

        return builder;
    }

	/**
	 * Builds a basic list uri.
	 * @param event to set the base authority
	 */
	private static Builder buildBasicList(Event event, String tableName)
	{
	    // A null event gives an empty Builder, whose build() has no scheme, authority or path.
	    if(event == null) {
            return new Builder();
        }
	    
	    return buildBasicList(event.getOid(), tableName);
	}
	
	/**
	 * Builds a basic list uri.
	 * @param oid to set the base authority
	 */
	private static Builder buildBasicList(String oid, String tableName) {
		Builder builder;

		// A null or empty oid also gives an empty Builder, so no list segment is appended.
		if(TextUtils.isEmpty(oid)) {
			return new Builder();
		}
        builder = getBaseAuthority(oid);
        builder.appendPath(tableName);
  
        return builder;
	}
	
	/**
	 * Notifies a specific Uri which MUST have formed by the @see EventContentProvider.
	 * @param uri
	 * @param event
	 * @param resolver
	 */
	public static void notifyForUri(Uri uri, Event event, ContentResolver resolver)
	{
	    // Only the GROUP_RESTRICTIONS_INSTANCE code assigns a type; every other code leaves type
	    // null.
	    int id = uriMatcher.match(uri);
	    String type = null;
	    switch(id)
	    {
	        case GROUP_RESTRICTIONS_INSTANCE:
	        {
	            type = "group-restrictions";
	        }
	    }
	    
	    // The given URI is always notified, whatever its match code.
	    resolver.notifyChange(uri, null);
	    
	    List<String> types = Lists.newArrayList(activityTracksTypes);
	    // contains(null) is false, so other URIs notify only themselves. <oid>/group-restrictions
	    // also notifies the event's activity-tracks list, which reloads the track cursor
	    // registered in query.
	    if(types.contains(type))
	    {
	        resolver.notifyChange(EventContentProvider.buildListUri(event, "activity-tracks").build(), null);
	        
	    }

	}
}
