/*
 * Performs the actual schedule change for a SessionSchedulingRequest; any other request type gets
 * no callback. On the capacity path it picks a task subclass by the intent flag, hands it the
 * request, and runs it on the shared thread pool. This handler does not call
 * runNextRequestHandler, so a successor set on it is not reached from here.
 */
package com.pelnenix.bearing.client.util.requesthandler;

import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.schedule.service.SessionRegistrationTask;
import com.pelnenix.bearing.client.eventguide.schedule.service.SessionReservationTask;
import com.pelnenix.bearing.client.eventguide.schedule.service.SessionUnregistrationTask;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.util.request.Request;
import com.pelnenix.bearing.client.util.request.SessionSchedulingRequest;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

/**
 * SessionSchedulingRequestHandler depends on whether the "session_capacity" feature is enabled.
 * 1. If "session_capacity" is enabled, it runs a registration or unregistration task for the session.
 * 2. If "session_capacity" is not enabled, it toggles the session in the schedule directly.
 */
public class SessionSchedulingRequestHandler extends RequestHandler {
    @Override
    public void executeRequest(Request request) {
        if (request instanceof SessionSchedulingRequest) {
            SessionSchedulingRequest sessionRequest = (SessionSchedulingRequest) request;
            // The feature flag is read again each time a request runs, not cached.
            if (ApplicationSettings.isFeatureEnabled("session_capacity")) {
                SessionReservationTask reservationTask;
                if (sessionRequest.isIntendingToRegister()) {
                    reservationTask = new SessionRegistrationTask(sessionRequest);
                } else {
                    reservationTask = new SessionUnregistrationTask(sessionRequest);
                }
                // THREAD_POOL_EXECUTOR lets tasks run in parallel instead of on the serial
                // default. The array is empty because the input comes in through the constructor.
                AsyncTaskInstrumentation.executeOnExecutor(reservationTask, AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            } else {
                // The intent flag is passed on unchanged with the session.
                Session.toggleScheduleSingleAsync(sessionRequest.getSession(), sessionRequest.isIntendingToRegister(), null);
            }
        }
    }

    public SessionSchedulingRequestHandler() { }

    /**
     * Reachable only through CREATOR; readFromParcel restores just the base successor data.
     */
    private SessionSchedulingRequestHandler(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<SessionSchedulingRequestHandler> CREATOR = new Parcelable.Creator<SessionSchedulingRequestHandler>() {
        @Override
        public SessionSchedulingRequestHandler createFromParcel(Parcel in) {
            return new SessionSchedulingRequestHandler(in);
        }

        @Override
        public SessionSchedulingRequestHandler[] newArray(int size) {
            return new SessionSchedulingRequestHandler[size];
        }
    };
}
