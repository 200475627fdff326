package com.pelnenix.bearing.client.eventguide.schedule;

import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.util.request.RequestBuilder;
import com.pelnenix.bearing.client.util.request.SessionSchedulingRequest;
import com.pelnenix.bearing.client.util.requesthandler.LoginRequiredRequestHandler;
import com.pelnenix.bearing.client.util.requesthandler.OnlineRequiredRequestHandler;
import com.pelnenix.bearing.client.util.requesthandler.OptionalLoginRequestHandler;
import com.pelnenix.bearing.client.util.requesthandler.SessionSchedulingConfirmationRequestHandler;
import com.pelnenix.bearing.client.util.requesthandler.SessionSchedulingRequestHandler;
import com.pelnenix.util.analytics.TrackedParameterContext;

/**
 * Runs a session add or remove behind the requirements that apply to it.
 */
public class SessionRequirements {

    /**
     * With session capacity: the device must be online and the user logged in (the dialogs say
     * whether a spot is reserved or the session simply added), and a limited-capacity session asks
     * the user to confirm reserving or giving up the spot. The reservation task then runs.
     */
    public static void handleSessionSchedulingRequest(String eventOid, Session session, boolean isAdd,
                                                      TrackedParameterContext actionContext) {
        // Only the exact value "limited" counts here. Any other capacity type, including null,
        // gets the unlimited login dialog and no confirmation step.
        boolean limitedCapacity = "limited".equals(session.getCapacityType());
        RequestBuilder builder = new RequestBuilder();

        OnlineRequiredRequestHandler onlineRequired = new OnlineRequiredRequestHandler();
        onlineRequired.setOfflineDialogType(isAdd ? "sessionSchedulingDialog-session-capacity-register-offline"
                : "sessionSchedulingDialog-session-capacity-unregister-offline");
        builder.chainRequest(onlineRequired);

        LoginRequiredRequestHandler loginRequired = new LoginRequiredRequestHandler();
        // The login dialog depends only on capacity, while the offline dialog depends only on
        // isAdd.
        loginRequired.setLoginRequiredDialogType(limitedCapacity ? "sessionSchedulingDialog-limited-capacity-login-required"
                : "sessionSchedulingDialog-umlimited-capacity-login-required");
        builder.chainRequest(loginRequired);

        // Only a limited session asks the user to confirm reserving or giving up the spot.
        if (limitedCapacity) {
            builder.chainRequest(new SessionSchedulingConfirmationRequestHandler());
        }
        builder.chainRequest(new SessionSchedulingRequestHandler());

        // actionContext is passed through String.valueOf, so a null context travels as "null".
        builder.build().executeRequest(new SessionSchedulingRequest(session, String.valueOf(actionContext), isAdd, eventOid));
    }

    /**
     * Without session capacity: login is offered once under the "loginToSyncSchedule" app setting,
     * then the session is toggled in the local schedule.
     */
    public static void handleSessionSchedulingRequestLegacy(String eventOid, Session session, boolean isAdd,
                                                            TrackedParameterContext actionContext) {
        // This path has no online step, and login is only offered, not required.
        OptionalLoginRequestHandler optionalLogin = new OptionalLoginRequestHandler();
        optionalLogin.setAppSettingCheckKey("loginToSyncSchedule");

        new RequestBuilder()
                .chainRequest(optionalLogin)
                .chainRequest(new SessionSchedulingRequestHandler())
                .build()
                .executeRequest(new SessionSchedulingRequest(session, String.valueOf(actionContext), isAdd, eventOid));
    }
}
