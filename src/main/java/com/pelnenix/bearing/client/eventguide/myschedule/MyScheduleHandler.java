package com.pelnenix.bearing.client.eventguide.myschedule;

import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.SessionRegistrationState;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.GroupRestriction;
import com.pelnenix.bearing.client.model.Location;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.EntityPolicyHelper;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.analytics.TrackedParameterValue;
import com.cvent.oss.android.util.ThreadUtil;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds, removes and updates schedule items and invitees, and syncs the changes with the server.
 */
public class MyScheduleHandler {

	/**
	 * Stateless apart from constants; the static methods and instance methods share the same table
	 * names.
	 */
	private static final String TAG = "MyScheduleHandler";

	private static final String SCHEDULE_ITEMS_TABLE = "schedule_items";
	private static final String ACTIVITIES_TABLE = "activities";
    private static final String DAY_OF_YEAR_PATTERN = "%Y-%m-%d";

    /*
    * Returns 0 when the item was removed, or a non-zero result code otherwise
    */
	public static int removeFromSchedule(ScheduleItem schedItem)
    {
        return removeFromSchedule(schedItem, true);
    }

	public static int removeFromSchedule(ScheduleItem schedItem, boolean notifyOnFail)
	{
        // Result codes: 0 removed, 4 no item or not found, otherwise the policy code from
        // EntityPolicyHelper.
        int removeScheduleItemResult = 4;

		EntityPolicyHelper epHelper = new EntityPolicyHelper();

		if (schedItem != null) {

            int removingFromScheduleAllowedResult = 0;

            // Only sessions are checked against the removal policy; custom schedule items are unaffected.
            if (ACTIVITIES_TABLE.equals(schedItem.getEntityTableName())) {
                removingFromScheduleAllowedResult = epHelper.isRemovingFromScheduleAllowed(schedItem.getEntityRecordOid());
            }

            // With notifyOnFail false the policy check is ignored and the item is always deleted.
            if (!notifyOnFail || removingFromScheduleAllowedResult == 0){
                try {
                    // A failed local save is only logged; the method still reports 0 and attempts
                    // the server delete.
                    schedItem.saveWithStatus(ScheduleItem.Status.deleted);
                } catch (Exception e) {
                    CCLogger.error(TAG, "removeFromSchedule", String.format("Error - Could not delete scheduled item. scheduleItem = %s. Error message = %s", schedItem, e.getLocalizedMessage()), e);
                }

                if (notifyOnFail) {
                    // An entity table name marks a session item; without one it is logged as an
                    // appointment.
                    if (!TextUtils.isEmpty(schedItem.getEntityTableName())) {
                        // Broadcast to SessionRegistrationState
                        SessionRegistrationState.sendAddRemoveBroadcast(false, schedItem.getEntityRecordOid());

                        AnalyticsEngine.logEventScheduleItem(TrackedParameterContext.ACTION_CONTEXT_DETAIL, TrackedParameterValue.EVENT_SCHEDULE_ITEM_TYPE_ENTITY, TrackedParameterValue.EVENT_SCHEDULE_ITEM_ACTION_CANCELED, 0, schedItem);
                    } else {
                        AnalyticsEngine.logAppointment(schedItem, TrackedParameterContext.ACTION_CONTEXT_DETAIL);
                    }
                }

                removeScheduleItemResult = 0;

                boolean removedFromServer = MyScheduleSyncHelper.deleteFromSchedule(schedItem);
                // The offline toast is posted to the main thread because this may run on a
                // background thread.
                if (!removedFromServer && notifyOnFail) {
                    // The deletion did not reach the server; let the user know
                    ThreadUtil.runOnMainThread(() -> Toast.makeText(ApplicationDelegate.getContext(), R.string.appointment_offline_cancellation_toast, Toast.LENGTH_SHORT).show());
                }
            } else {
                // Return the policy result so custom error messages can be put up.
                removeScheduleItemResult = removingFromScheduleAllowedResult;
            }

		}
        return removeScheduleItemResult;
	}

	// Finds the session backing an entity; only the activities table is backed by sessions
	public Session findSession(String entityTableName, String entityOid) {

		Session session = null;
		// A null table name yields null; a non-null table with null oid returns early.
		if (entityTableName != null) {
			if (entityOid == null) {
				return null;
			}
			if (entityTableName.equalsIgnoreCase(ACTIVITIES_TABLE)) {
				session = SyncObject.findFirstByOid(Session.class, entityOid);
			}
		}
		return session;
	}


	public static int addToSchedule(Session session) {
        return addToSchedule(session, true);
    }


    public static int addToSchedule(Session session, boolean shouldLogAnalytics) {


        // Result codes: 0 added, 4 no selected event or session scheduling off, 3 policy refused
        // the session.
        int result = 0;
        Event currentEvent = Event.getSelectedEvent();
        EntityPolicyHelper epHelper = new EntityPolicyHelper();

        if (currentEvent == null || !currentEvent.isSessionSchedulingEnabled()) {
	        result = 4;
        } else {

        int resultCode = epHelper.isAddingSessionAllowed(session.getOid());

	    if (resultCode != 0) {
		    result = 3;
	    } else {
		    ScheduleItem scheduleItem = new ScheduleItem();
		    scheduleItem.setEntityRecordOid(session.getOid());
		    scheduleItem.setEntityTableName(ACTIVITIES_TABLE);
		    scheduleItem.setName(session.getName());
		    scheduleItem.setLocation(session.getLocationName());
		    Location location = SyncObject.findFirstByOid(Location.class, session.getLocationOid());
		    if (location != null) {
			    if (location.getLongitude() != null) {
				    // Coordinates are stored as strings and each is set only when present.
				    scheduleItem.setLongitude(Double.toString(location.getLongitude()));
			    }
			    if (location.getLatitude() != null) {
				    scheduleItem.setLatitude(Double.toString(location.getLatitude()));
			    }
		    }
		    scheduleItem.copyDateValueFromSyncObject(session, "start_datetime", "start_datetime");
		    scheduleItem.copyDateValueFromSyncObject(session, "end_datetime", "end_datetime");
		    scheduleItem.setStatus(ScheduleItem.Status.added);

		    // Reuse the id and oid of an existing schedule item for the same entity table name and record oid
		    ScheduleItem scheduleItemExisting = SyncObject.findFirstByCriteria(ScheduleItem.class, String.format("%s = ? and %s = ?", "entity_table_name", "entity_record_oid"), scheduleItem.getEntityTableName(), scheduleItem.getEntityRecordOid());
		    // Copying id and oid makes the save overwrite the existing row, including one marked
		    // deleted, instead of adding a duplicate.
		    if (scheduleItemExisting != null) {
			    scheduleItem.setId(scheduleItemExisting.getId());
			    scheduleItem.setOid(scheduleItemExisting.getOid());
		    }
		    scheduleItem.save();

		    // Make the request to create the schedule item on the server.
		    MyScheduleSyncHelper.addToSchedule(scheduleItem);

		    // Broadcast to SessionRegistrationState
		    SessionRegistrationState.sendAddRemoveBroadcast(true, scheduleItem.getEntityRecordOid());

		    if (shouldLogAnalytics) {
			    AnalyticsEngine.logEventScheduleItem(TrackedParameterContext.ACTION_CONTEXT_DETAIL, TrackedParameterValue.EVENT_SCHEDULE_ITEM_TYPE_ENTITY, TrackedParameterValue.EVENT_SCHEDULE_ITEM_ACTION_CREATED, 0, scheduleItem);
		    }

		    result = 0;
	    }
        }

        return result;
    }

	/** 
	 * Saves the schedule item as added and sends it to the server.
	 */
	public void addToSchedule(ScheduleItem scheduleItem, HttpClientResultCallback httpCallback) {

		// Add to datastore
		scheduleItem.saveWithStatus(ScheduleItem.Status.added);
		
		// Make the request to create the schedule item on the server.
		MyScheduleSyncHelper.addToSchedule(scheduleItem, httpCallback);
	}

	/**
	 * Saves the invitee as pending and sends it to the server.
	 */
	public void addInvitee(ScheduleItemInvitee invitee) {
		try {
			invitee.saveWithState(ScheduleItemInvitee.State.PENDING);
			
			MyScheduleSyncHelper.addToInvitees(invitee);
		}
		catch (Exception e) {
			CCLogger.error(TAG, "addInvitee",  "Error - Could not add invitee. invitee = " + invitee, e);
		}
	}
	
	public void addInvitees(List<ScheduleItemInvitee> invitees) {
		if (invitees != null) {
			for (ScheduleItemInvitee invItem : invitees) {
				addInvitee(invItem);
			}
		}
	}
	
	/**
	 * Saves the schedule item as updated and sends the update to the server.
	 */
	public void updateScheduleItem(ScheduleItem scheduleItem) {
		try {
			scheduleItem.saveWithStatus(ScheduleItem.Status.updated);
			
			MyScheduleSyncHelper.updateScheduleItem(scheduleItem);
		}
		catch (Exception e) {
			CCLogger.error(TAG, "updateScheduleItem",  String.format("Error - Could not update scheduled item. scheduleItem = %s. Error message = %s", scheduleItem, e.getLocalizedMessage()), e);
		}
	}
	
	boolean updateInvitee(ScheduleItemInvitee invitee, ScheduleItemInvitee.State newState, TrackedParameterContext context) {
        // Returns whatever the sync helper returns; stays true if saving or syncing throws.
        boolean submittedOnline = true;

		try {
			invitee.saveWithState(newState);

			AnalyticsEngine.logAppointment(invitee, context);

			submittedOnline = MyScheduleSyncHelper.updateInvitee(invitee);
		}
		catch (Exception e) {
			CCLogger.error(TAG, "updateInvitee",  String.format("Error - Could not update invitee. invitee = %s. Error message = %s", invitee, e.getLocalizedMessage()), e);
		}

        return submittedOnline;
	}

	public void updateInviteeAsync(final String email, final String scheduleItemOid, final ScheduleItemInvitee.State newState, final TrackedParameterContext context)
    {
        AsyncTask<Object, Void, Boolean> updateInviteeTask = new AsyncTask<Object, Void, Boolean>()
        {
            @Override
            protected Boolean doInBackground(Object... objects)
            {
                // True when the answer was left queued (updateInvitee returns false); false when it
                // was sent, no invitee is found or the state is unchanged.
                boolean offline = false;

                String email = (String) objects[0];
                String oid = (String) objects[1];
                ScheduleItemInvitee.State newState = (ScheduleItemInvitee.State) objects[2];
                TrackedParameterContext context = (TrackedParameterContext) objects[3];

                ScheduleItemInvitee invitee = ScheduleItemInvitee.findInviteeByEmailAndScheduleItemOid(email, oid);

                if (invitee != null)
                {
                    // Skips the save, analytics and sync when the state would not change.
                    if (newState != invitee.getAttendeeState())
                    {
                        offline = !updateInvitee(invitee, newState, context);
                    }
                }

                return offline;
            }

            @Override
            protected void onPostExecute(Boolean result)
            {
                super.onPostExecute(result);

                // The toast shows only for a decline left queued, using the external sync message
                // in external appointment mode.
                if (result && newState.equals(ScheduleItemInvitee.State.DECLINED)) {

                    Runnable runnable = new Runnable() {
                        @Override
                        public void run()
                        {
                            int message = MyScheduleSyncHelper.isExternalAppointmentMode() ?
                                    R.string.appointment_external_sync_error :
                                    R.string.appointment_offline_decline_toast_message;

                            Toast.makeText(
                                    ApplicationDelegate.getContext(),
                                    message,
                                    Toast.LENGTH_LONG).show();
                        }
                    };

                    ThreadUtil.runOnMainThread(runnable);

                }
            }
        };

        Object[] args = new Object[]{email, scheduleItemOid, newState, context};

		// The task is always an AsyncTask, so execution always goes through
		// AsyncTaskInstrumentation.
		if (!(updateInviteeTask instanceof AsyncTask)) {
			updateInviteeTask.execute(args);
		} else {
			AsyncTaskInstrumentation.execute(updateInviteeTask, args);
		}
    }


	/**
	 * Returns the schedule items that are not deleted, not pending registration and viewable by the user,
	 * ordered by start and end time. If a date (yyyy-mm-dd) is given, only the items starting on that day
	 * are returned; otherwise all of them regardless of when they occur.
	 */
	public List<ScheduleItem> getMySchedule(String date){

		// Filter for seeing results based on the date passed.
		StringBuilder selectionCriteria = new StringBuilder();

		// Non-deleted schedule items that are not pending registration
		selectionCriteria.append(String.format(" ( ifnull(%s, '') != '%s' AND ifnull(%s, '') != '%s')", "status", ScheduleItem.Status.deleted, "registration_status", ScheduleItem.RegistrationStatus.pending_registration));
		// Operates on those schedule items for the given day
		if (!TextUtils.isEmpty(date)) {

			selectionCriteria.append(" and (");
				// strftime reduces start_datetime to yyyy-mm-dd so it matches the given day; e.g.
				// "2020-03-05 14:30" becomes "2020-03-05".
				selectionCriteria.append(" strftime('" + DAY_OF_YEAR_PATTERN + "', ");
				selectionCriteria.append("start_datetime");
				selectionCriteria.append(")");
				selectionCriteria.append(" = ");
				// The date is escaped and quoted here since it is concatenated into the SQL, not
				// bound.
				selectionCriteria.append(DatabaseUtils.sqlEscapeString(date));
				selectionCriteria.append(" ");
			selectionCriteria.append(") ");
		}
		List<ScheduleItem> allSchedule = ScheduleItem.findByCriteria(ScheduleItem.class, selectionCriteria.toString(), String.format("%s ASC, %s ASC", "start_datetime", "end_datetime"));

		List<ScheduleItem> filteredSchedule = new ArrayList<>();

		for (ScheduleItem schedItem : allSchedule) {
			boolean isUserAllowedToViewSchedItem = GroupRestriction.isUserAllowedToViewEntity(schedItem.getEntityTableName(), schedItem.getEntityRecordOid());

			if (isUserAllowedToViewSchedItem) {
				// Only items the user may view are refreshed from their backing activity and
				// returned, keeping the query order.
				schedItem.updateWithBackingActivity();
				filteredSchedule.add(schedItem);
			}
		}

		return filteredSchedule;
	}


	/**
	 * Determines the NX appropriate url for the schedule event.
	 */
	public String getNxUrlForScheduleItem(ScheduleItem scheduleItem) {
		String url = null;
		if ((scheduleItem != null) && scheduleItem.getOid() != null) {
			CompassUriBuilder builder = new CompassUriBuilder();
			builder.encodedPath("nx://detail");
			builder.appendQueryParameter("tableName", SCHEDULE_ITEMS_TABLE);
			builder.appendQueryParameter("oid", scheduleItem.getOid());
			url = builder.toString();
		}
		return url;
	}

	/**
	 * Determine the NX url for the activity associated with the schedule item.
	 */
	public String getNxUrlForActivity(ScheduleItem scheduleItem) {
		String url = null;
		if (scheduleItem != null && scheduleItem.getEntityRecordOid() != null) {
			CompassUriBuilder builder = new CompassUriBuilder();
			builder.encodedPath("nx://detail");
			builder.appendQueryParameter("tableName", ACTIVITIES_TABLE);
			builder.appendQueryParameter("oid", scheduleItem.getEntityRecordOid());
			url = builder.toString();
		}
		return url;
	}

    /*
     * Find the entity by table name and oid and remove it from schedule based on whether it is a schedule item
     * or entity.
     */
    public static int removeFromSchedule(String entityTableName, String oid)
    {
        // Returns 4 when the table name is neither activities nor schedule_items or no item is
        // found.
        int result = 4;
        ScheduleItem scheduleItem = null;

        // Activities match case-insensitively, schedule_items only exactly.
        if (ACTIVITIES_TABLE.equalsIgnoreCase(entityTableName)) {
            scheduleItem = findScheduleItemBySessionOid(oid);

        } else if (SCHEDULE_ITEMS_TABLE.equals(entityTableName)) {
            scheduleItem = ScheduleItem.findFirstByOid(ScheduleItem.class, oid);
        }

        if (scheduleItem != null) {
            // Always uses the notifying overload, so the removal policy applies.
            result = removeFromSchedule(scheduleItem);
        }

        return result;
    }

    /**
     *  Returns the schedule item associated with an entity for a session oid
     *
     * @param oid
     * @return scheduleItem associated with the Entity Session Oid
     */
    public static ScheduleItem findScheduleItemBySessionOid(String oid) {
        // Matches on record oid only, not table name, and includes deleted items.
        return ScheduleItem.findFirstByCriteria(ScheduleItem.class, String.format("%s = ?", "entity_record_oid"), oid);
    }

	/*
	 * getNextAvailableCheckinUserAction()
	 *
	 * Returns the check-in action available to the user for the given item
	 */
	public AvailableAction getNextAvailableCheckinUserAction(String tableName, String oid) {

		AvailableAction result = AvailableAction.NO_AVAILABLE_ACTION;

		Event currentEvent = Event.getSelectedEvent();

		if (currentEvent == null) {
			return result;
		}

		boolean enableSessionCheckins = currentEvent.isCheckinEnabled();

		if (!enableSessionCheckins) {
			return result;
		}

		ScheduleItem siForCurrentSession = getScheduleItem(tableName, oid);
		String entityOid = null;
		// A found schedule item supplies the session oid; otherwise a raw activities oid is used
		// directly.
		if (siForCurrentSession != null) {
			entityOid = siForCurrentSession.getEntityRecordOid();
		} else {
			// tableName must not be null here, or this throws.
			if (tableName.equals(ACTIVITIES_TABLE)) {
				entityOid = oid;
			}
		}
		Session currentSession = findSession(siForCurrentSession != null ? siForCurrentSession.getEntityTableName() : tableName, entityOid);

		// without a session to check in to there is no action
		if (siForCurrentSession == null || currentSession == null) {
			return result;
		}

		boolean currentSessionHasBeenCheckedInTo = currentSession.userHasCheckedIn();

		result = (!currentSessionHasBeenCheckedInTo) ? AvailableAction.CHECKIN : AvailableAction.CHECKED_IN;

		return result;
    }

    /*
    * getScheduleItem()
    *
    * Finds a Schedule Item by using their entity type and entity oid
    */
	private ScheduleItem getScheduleItem(String tableName, String oid) {

		if (tableName == null) {
			return null;
		}
		if (oid == null) {
			return null;
		}

		if (tableName.equals(SCHEDULE_ITEMS_TABLE)) {
			return getScheduleItemByOid(oid);
        } else if (tableName.equals(ACTIVITIES_TABLE)) {
			return getScheduleItemFromSessionOid(oid);
		} else {
			return null;
		}

	}
    /*
     * getScheduleItemFromSessionOid()
     *
     * Finds the non-deleted schedule item associated with this session
     */
	private ScheduleItem getScheduleItemFromSessionOid(String oid) {

		// Match on entity_table_name and entity_record_oid, skipping items flagged as deleted.
		String entityTableNameCriteria = String.format("%s = '%s'", "entity_table_name", ACTIVITIES_TABLE);
		String entityRecordOidCriteria = String.format("%s = ?", "entity_record_oid");
		String statusNotDeleted = String.format("ifnull(%s, '') != '%s'", "status", ScheduleItem.Status.deleted);
		String selectionCriteria = entityTableNameCriteria + " and " + entityRecordOidCriteria + " and " + statusNotDeleted;

		return SyncObject.findFirstByCriteria(ScheduleItem.class, selectionCriteria, oid);
	}


	/*
	 * getScheduleItemByOid()
	 *
	 * Finds the schedule item matched by its schedule item oid
	 */
	private ScheduleItem getScheduleItemByOid(String oid) {

		String oidCritieria = String.format("%s = ?", "oid");
		String statusNotDeleted = String.format("ifnull(%s, '') != '%s'", "status", ScheduleItem.Status.deleted);
		String selectionCriteria = oidCritieria + " and " + statusNotDeleted;

		return SyncObject.findFirstByCriteria(ScheduleItem.class, selectionCriteria, oid);
	}

}
