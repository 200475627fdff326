/*
 * Checks meeting rules on a background AsyncTask before a session registration goes on. Only
 * SessionSchedulingRequest is accepted; other requests are logged and failed. For a registration,
 * the session oid goes through MeetingRuleManager.checkAllMeetingRulesForSession; an
 * unregistration skips the check. The successor therefore runs on the background thread, not the
 * caller's thread.
 */
package com.pelnenix.bearing.client.util.requesthandler;

import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.util.request.Request;
import com.pelnenix.bearing.client.util.request.SessionSchedulingRequest;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

public class SessionRuleCheckRequestHandler extends RequestHandler {
    @Override
    public void executeRequest(Request request) {
        if (request instanceof SessionSchedulingRequest) {
            final SessionSchedulingRequest sessionRequest = (SessionSchedulingRequest) request;
            // The anonymous task keeps a reference to this handler so it can reach
            // runNextRequestHandler.
            AsyncTask<SessionSchedulingRequest, Void, Void> meetingRuleCheckAndProceedTask = new AsyncTask<SessionSchedulingRequest, Void, Void>() {
                @Override
                protected Void doInBackground(SessionSchedulingRequest... params) {
                    SessionSchedulingRequest sessionSchedulingRequest = params[0];
                    // A null request or null session ends the task with no success or failure
                    // callback.
                    if (sessionSchedulingRequest != null && sessionSchedulingRequest.getSession() != null) {
                        String sessionOid = sessionSchedulingRequest.getSession().getOid();
                        if (sessionSchedulingRequest.isIntendingToRegister()) {
                            // The chain moves on when every rule allows the session (0), else the
                            // request fails.
                            if (MeetingRuleManager.checkAllMeetingRulesForSession(sessionOid) == 0) {
                                // The qualified this is needed because a plain this here would be
                                // the AsyncTask. A result of 0 continues; any other value, such as
                                // 2, fails the request.
                                SessionRuleCheckRequestHandler.this.runNextRequestHandler(sessionSchedulingRequest);
                            } else {
                                sessionSchedulingRequest.onRequestFailed();
                            }
                        } else {
                            // If user is unregistering, do not need to check Rules
                            SessionRuleCheckRequestHandler.this.runNextRequestHandler(sessionSchedulingRequest);
                        }
                    }

                    return null;
                }
            };
            // The request becomes params[0]. executeRequest returns before the rule check
            // finishes.
            AsyncTaskInstrumentation.execute(meetingRuleCheckAndProceedTask, sessionRequest);
        } else {
            // Logs first, then fails the request if it is non-null.
            CCLogger.warn(SessionRuleCheckRequestHandler.class, "executeRequest", "expecting to have a session scheduling request to proceed");
            if (request != null) {
                request.onRequestFailed();
            }
        }
    }

    public SessionRuleCheckRequestHandler() { }

    public SessionRuleCheckRequestHandler(Parcel in) {
        // No fields of its own, so only the base successor data is read.
        super.readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<SessionRuleCheckRequestHandler> CREATOR = new Parcelable.Creator<SessionRuleCheckRequestHandler>() {
        @Override
        public SessionRuleCheckRequestHandler createFromParcel(Parcel in) {
            return new SessionRuleCheckRequestHandler(in);
        }

        @Override
        public SessionRuleCheckRequestHandler[] newArray(int size) {
            return new SessionRuleCheckRequestHandler[size];
        }
    };
}
