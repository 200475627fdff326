/*
 * Handles the end of a registration for a limited-capacity session. On success, the schedule item
 * the hub returned is saved as registered and the session is broadcast as added. On failure or
 * expiry, a local item still in pending_registration is deleted and the session is broadcast as
 * removed. The static helpers sessionOid and notifyScheduleChanged are shared with the
 * unregistration handler.
 */
package com.pelnenix.bearing.client.eventguide.schedule.service;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.SessionRegistrationState;
import com.pelnenix.bearing.client.eventguide.schedule.service.model.ReservationResponse;
import com.pelnenix.bearing.client.eventguide.schedule.service.model.SessionReservationRequestContextWrapper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.net.httpclient.HttpRequestDetails;

/**
 * The end of a registration for a session: registered, the hub's schedule item is stored; refused
 * or expired, a schedule item still waiting for it is dropped. Either way the screens are told.
 */
public class SessionRegistrationCompleteHandler implements SessionReservationCallback.SessionReservationCompleteHandler {

    @Override
    public void handleSuccess(HttpRequestDetails details, ReservationResponse reservationResponse) {
        String sessionOid = sessionOid(details, reservationResponse);
        ScheduleItem scheduleItem = reservationResponse.getScheduleActivity();
        // When the response carries no schedule item, nothing is saved or notified, but the
        // session is still broadcast as added.
        if (scheduleItem != null) {
            scheduleItem.setRegistrationStatus(ScheduleItem.RegistrationStatus.registered.name());
            // The stored item is left registered with no status url.
            scheduleItem.setRegistrationStatusUrl(null);
            scheduleItem.save();
            notifyScheduleChanged();
        }
        SessionRegistrationState.sendAddRemoveBroadcast(true, sessionOid);
    }

    @Override
    public void handleFailure(HttpRequestDetails details, ReservationResponse reservationResponse) {
        // The response's session oid is used when it has one; otherwise the oid comes from the
        // request context.
        dropPendingItem(sessionOid(details, reservationResponse));
    }

    @Override
    public void handleExpired(HttpRequestDetails details) {
        // An expiry has no response, so the session oid can only come from the request context.
        dropPendingItem(sessionOid(details, null));
    }

    private void dropPendingItem(String sessionOid) {
        // Only an item still pending_registration is deleted. An item already registered is left
        // alone, so a late failure cannot remove a confirmed registration.
        ScheduleItem scheduleItem = sessionOid != null ? ScheduleItem.findWithRecordOid(sessionOid) : null;
        if (scheduleItem != null
                && ScheduleItem.RegistrationStatus.pending_registration.name().equals(scheduleItem.getRegistrationStatus())) {
            scheduleItem.delete();
            notifyScheduleChanged();
        }
        // The removal is broadcast even when no item was found or the oid is null, so screens
        // waiting on the request stop waiting.
        SessionRegistrationState.sendAddRemoveBroadcast(false, sessionOid);
    }

    /**
     * The response's oid wins. For example, with a response session oid of "s1" and a context oid
     * of "s2", the result is "s1"; with no response, or one without an oid, it is "s2".
     */
    static String sessionOid(HttpRequestDetails details, ReservationResponse reservationResponse) {
        if (reservationResponse != null && reservationResponse.getSessionOid() != null) {
            return reservationResponse.getSessionOid();
        }
        return new SessionReservationRequestContextWrapper(details.context()).getSessionOid();
    }

    static void notifyScheduleChanged() {
        // Observers of the selected event's "my-schedule" list are told to reload. With a null
        // observer argument, every registered observer is told.
        ApplicationDelegate.getContext().getContentResolver().notifyChange(
                EventContentProvider.buildListUri(Event.getSelectedEvent(), "my-schedule").build(), null);
    }
}
