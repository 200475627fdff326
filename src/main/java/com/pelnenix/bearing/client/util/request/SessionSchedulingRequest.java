/*
 * Carries one session, a metric context string, a register-or-unregister flag and an event oid
 * through a chain of request handlers, and can cross Parcel boundaries. readFromParcel and
 * writeToParcel must keep the same order after the base Request fields: session, metricContext,
 * the flag as a byte, then eventOid. On cancel or failure it broadcasts the reverse of the
 * intended add or remove for the session's oid. Success does nothing here.
 */
package com.pelnenix.bearing.client.util.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.SessionRegistrationState;
import com.pelnenix.bearing.client.model.Session;

public class SessionSchedulingRequest extends Request {
    private boolean intendToRegister;
    private Session session;
    private String metricContext;
    private String eventOid;

    /**
     * Rebuilds every field through readFromParcel, which reads the base Request data first.
     */
    public SessionSchedulingRequest(Parcel in) {
        readFromParcel(in);
    }

    public SessionSchedulingRequest(Session session, String metricContext, boolean intendToRegister, String eventOid) {
        this.session = session;
        this.metricContext = metricContext;
        this.intendToRegister = intendToRegister;
        this.eventOid = eventOid;
    }

    @Override
    public void onRequestSucceeded() {

    }

    @Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        session = (Session) in.readParcelable(Session.class.getClassLoader());
        metricContext = in.readString();
        // Any non-zero byte reads as true, which matches the 1 or 0 that writeToParcel writes.
        intendToRegister = in.readByte() != 0;
        eventOid = in.readString();
    }

    public Session getSession() {
        return session;
    }

    public String getMetricContext() {
        return metricContext;
    }

    public boolean isIntendingToRegister() {
        return intendToRegister;
    }

    /**
     * Maps the flag to an operation name: true gives "register", false gives "unregister".
     */
    public String getReservationOperation() {
        if (isIntendingToRegister()) {
            return "register";
        } else {
            return "unregister";
        }
    }

    public String getEventOid() {
        return eventOid;
    }

    @Override
    public void onRequestCancelled() {
        // Sends the negated flag, so a failed or cancelled register request broadcasts false.
        // session must be non-null here because its oid is read.
        SessionRegistrationState.sendAddRemoveBroadcast(!intendToRegister, session.getOid());
    }

    @Override
    public void onRequestFailed() {
        SessionRegistrationState.sendAddRemoveBroadcast(!intendToRegister, session.getOid());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base fields go first; the order below must match readFromParcel field for field.
        super.writeToParcel(dest, flags);
        dest.writeParcelable(session, flags);
        dest.writeString(metricContext);
        dest.writeByte((byte) (intendToRegister ? 1 : 0));
        dest.writeString(eventOid);
    }

    public static final Parcelable.Creator<SessionSchedulingRequest> CREATOR = new Parcelable.Creator<SessionSchedulingRequest>() {
        @Override
        public SessionSchedulingRequest createFromParcel(Parcel in) {
            return new SessionSchedulingRequest(in);
        }

        @Override
        public SessionSchedulingRequest[] newArray(int size) {
            return new SessionSchedulingRequest[size];
        }
    };
}
