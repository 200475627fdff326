/*
 * Turns one row of a schedule query cursor into a plain holder of public fields for a list item.
 * buildScheduleListItemViewModel reads each column by name through helpers that turn a missing
 * column into null, false or 0. It then derives the scheduled and pending flags from the schedule
 * item oid and the registration status. getCapacityStatus hands those fields to Session to compute
 * the capacity state.
 */
package com.pelnenix.bearing.client.eventguide.schedule.viewmodel;

import android.database.Cursor;
import android.text.TextUtils;

import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.util.CCLogger;

public class ScheduleListItemViewModel {

    public String oid;
    public String name;
    public String location;
    public String track;
    public String trackColor;
    public String description;
    public String startDateTime;
    public String endDateTime;
    public String iconName;
    public String assetUrl;
    /**
     * Set only while the registration status is pending_registration or pending_unregistration.
     */
    public boolean isProcessingUserAction = false;
    public boolean isReservationPending = false;
    /***
     * Schedule
     *  isScheduled = true (is scheduled to user's schedule)
     *  isScheduled = false (not scheduled to user's schedule)
     */
    public boolean isScheduled;
    public String sessionState;
    public String scheduleItemOid;
    public boolean isEditable;
    public String registrationStatus;
    public String activityOid;
    public String myInvitationState;
    public boolean isOrganizer;
    public int numOfInviteesSent;
    public int numOfNoneDeclinedSent;
    public String capacityType;
    public String sessionExternalSource;

    private static final String TAG = ScheduleListItemViewModel.class.getSimpleName();

    /**
     * Reads from the cursor's current row, so the caller must position the cursor first. Columns
     * absent from the cursor do not fail; they yield the helpers' defaults.
     */
    public static ScheduleListItemViewModel buildScheduleListItemViewModel(Cursor cursor){
        ScheduleListItemViewModel model = new ScheduleListItemViewModel();
        model.oid = getCursorStringValue(cursor, "oid");
        model.name = getCursorStringValue(cursor, "name");
        model.location = getCursorStringValue(cursor, "location_name");
        model.track = getCursorStringValue(cursor, "track_name");
        model.trackColor = getCursorStringValue(cursor, "track_color");
        model.description = getCursorStringValue(cursor, "description");
        model.startDateTime = getCursorStringValue(cursor, "start_datetime");
        model.endDateTime = getCursorStringValue(cursor, "end_datetime");
        model.assetUrl = getCursorStringValue(cursor, "asset_url");
        model.iconName = getCursorStringValue(cursor, "icon_name");
        model.scheduleItemOid = getCursorStringValue(cursor, "schedule_item_oid");
        model.registrationStatus = getCursorStringValue(cursor, "registration_status");
        model.activityOid = getCursorStringValue(cursor, "activity_oid");
        model.myInvitationState = getCursorStringValue(cursor, "my_invitation_state");
        model.isEditable = getCursorBooleanValue(cursor, "is_editable");
        model.isOrganizer = getCursorBooleanValue(cursor, "my_invitation_is_organizer");
        model.numOfInviteesSent = getCursorIntegerValue(cursor, "sent_invitees_count");
        model.numOfNoneDeclinedSent = getCursorIntegerValue(cursor, "non_declined_sent_invitees_count");
        // Scheduled means the row has a non-empty schedule item oid; the pending check below can
        // still turn this off.
        model.isScheduled = !TextUtils.isEmpty(model.scheduleItemOid);

        model.sessionState = getCursorStringValue(cursor, "session_state");
        model.capacityType = getCursorStringValue(cursor, "capacity_type");
        model.sessionExternalSource = getCursorStringValue(cursor, "session_external_source");

        // enable pending states
        if(model.registrationStatus != null &&
                (model.registrationStatus.equals(ScheduleItem.RegistrationStatus.pending_registration.name()) ||
                        model.registrationStatus.equals(ScheduleItem.RegistrationStatus.pending_unregistration.name()))) {
           // Both pending statuses mark the item as busy, but only pending_registration clears
           // isScheduled; pending_unregistration keeps whatever the schedule item oid implied.
           model.isProcessingUserAction = true;
           model.isReservationPending = true;
            // explicitly set scheduled to false while the registration is pending
            if(model.registrationStatus.equals(ScheduleItem.RegistrationStatus.pending_registration.name())){
                model.isScheduled = false;
            }
        }
        return model;
    }

    public int getCapacityStatus(boolean isDemoMode, User currentUser){
        // Relies on buildScheduleListItemViewModel having filled isScheduled, capacityType,
        // sessionState, isReservationPending and sessionExternalSource; a model made by the bare
        // constructor passes nulls and false.
        return Session.getCapacityStatus(isScheduled, capacityType, sessionState, isReservationPending, isDemoMode, sessionExternalSource, currentUser);
    }

    private static String getCursorStringValue(Cursor cursor, String columnName) {

        // getColumnIndex returns -1 for a column the query did not select, which maps to null
        // here.
        int index = cursor.getColumnIndex(columnName);
        if (index >= 0) {
            return cursor.getString(index);
        }
        return null;
    }

    private static boolean getCursorBooleanValue(Cursor cursor, String columnName) {
        String strValue = getCursorStringValue(cursor, columnName);
        // A missing or null column gives false without calling the converter.
        return (strValue != null) && DatabaseQueryHelper.convertStringToBoolean(strValue);
    }

    private static int getCursorIntegerValue(Cursor cursor, String columnName) {
        int intValue = 0;
        String strValue = getCursorStringValue(cursor, columnName);
        // Null or empty values stay 0; a non-numeric value such as 3.5 is logged and also yields
        // 0.
        if (!TextUtils.isEmpty(strValue)) {
            try {
                intValue = Integer.parseInt(strValue);
            } catch (NumberFormatException e) {
                CCLogger.warn(TAG, "parseStringToInt", e.getMessage());
            }
        }
        return intValue;
    }
}
