/*
 * Handles the end of dropping a session registration. On success, the local schedule item is
 * deleted and the session is broadcast as removed. On failure or expiry, the hub still holds the
 * registration, so the item is saved back as registered with no status url and the session is
 * broadcast as added. findItem locates the item in three steps: the response's schedule item oid,
 * then the request context's, then the session's record oid.
 */
package com.pelnenix.bearing.client.eventguide.schedule.service;

import android.text.TextUtils;

import com.pelnenix.bearing.client.SessionRegistrationState;
import com.pelnenix.bearing.client.eventguide.schedule.service.model.ReservationResponse;
import com.pelnenix.bearing.client.eventguide.schedule.service.model.SessionReservationRequestContextWrapper;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.net.httpclient.HttpRequestDetails;

/**
 * The end of dropping a session registration: done, the schedule item goes; refused or expired,
 * the item stays registered. Either way the screens are told.
 */
public class SessionUnregistrationCompleteHandler implements SessionReservationCallback.SessionReservationCompleteHandler {

    @Override
    public void handleSuccess(HttpRequestDetails details, ReservationResponse reservationResponse) {
        String sessionOid = SessionRegistrationCompleteHandler.sessionOid(details, reservationResponse);
        // The item may be absent locally; the removal broadcast still goes out.
        ScheduleItem scheduleItem = findItem(details, reservationResponse, sessionOid);
        if (scheduleItem != null) {
            scheduleItem.delete();
            SessionRegistrationCompleteHandler.notifyScheduleChanged();
        }
        SessionRegistrationState.sendAddRemoveBroadcast(false, sessionOid);
    }

    @Override
    public void handleFailure(HttpRequestDetails details, ReservationResponse reservationResponse) {
        // A refused unregistration is treated the same as an expired one: the user stays
        // registered.
        keepRegistered(details, reservationResponse);
    }

    @Override
    public void handleExpired(HttpRequestDetails details) {
        keepRegistered(details, null);
    }

    private void keepRegistered(HttpRequestDetails details, ReservationResponse reservationResponse) {
        String sessionOid = SessionRegistrationCompleteHandler.sessionOid(details, reservationResponse);
        ScheduleItem scheduleItem = findItem(details, reservationResponse, sessionOid);
        if (scheduleItem != null) {
            // Whatever status the item had locally, it is saved back as registered, matching what
            // the hub kept.
            scheduleItem.setRegistrationStatus(ScheduleItem.RegistrationStatus.registered.name());
            scheduleItem.setRegistrationStatusUrl(null);
            scheduleItem.save();
            SessionRegistrationCompleteHandler.notifyScheduleChanged();
        }
        // Broadcast as added even when no local item was found, so screens waiting on the request
        // stop waiting.
        SessionRegistrationState.sendAddRemoveBroadcast(true, sessionOid);
    }

    private ScheduleItem findItem(HttpRequestDetails details, ReservationResponse reservationResponse, String sessionOid) {
        // A response id that is null or empty falls through to the id stored in the request
        // context when the task dispatched.
        String scheduleItemOid = reservationResponse != null ? reservationResponse.getScheduleItemOid() : null;
        if (TextUtils.isEmpty(scheduleItemOid)) {
            scheduleItemOid = new SessionReservationRequestContextWrapper(details.context()).getScheduleItemOid();
        }
        ScheduleItem scheduleItem = TextUtils.isEmpty(scheduleItemOid) ? null : SyncObject.findFirstByOid(ScheduleItem.class, scheduleItemOid);
        // The record-oid lookup is the last step, used when neither id names a stored item, for
        // example when the item oid was empty in both the response and the context.
        if (scheduleItem == null && !TextUtils.isEmpty(sessionOid)) {
            scheduleItem = ScheduleItem.findWithRecordOid(sessionOid);
        }
        return scheduleItem;
    }
}
