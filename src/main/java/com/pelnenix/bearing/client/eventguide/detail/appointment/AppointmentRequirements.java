package com.pelnenix.bearing.client.eventguide.detail.appointment;

import com.pelnenix.bearing.client.util.request.RequestBuilder;
import com.pelnenix.bearing.client.util.requesthandler.LoginRequiredRequestHandler;
import com.pelnenix.bearing.client.util.requesthandler.OptionalLoginRequestHandler;

public class AppointmentRequirements {

    /**
     * Runs the appointment creation request behind the matching login requirement.
     *
     * External: The user must login before making the appointment.
     *
     * Otherwise: Login is only requested depending on the "loginToSyncSchedule" app setting.
     */
    public static void handleAppointmentCreationRequest(String appointmentType) {
        CreateAppointmentRequest appointmentRequest = new CreateAppointmentRequest();
        RequestBuilder builder = new RequestBuilder();

        // Only the exact string "external" needs login; any other value, including null, goes
        // through the optional path.
        if ("external".equals(appointmentType)) {
            LoginRequiredRequestHandler loginRequiredRequestHandler = new LoginRequiredRequestHandler();
            loginRequiredRequestHandler.setLoginRequiredDialogType("sessionSchedulingDialog-general-login-required");
            builder.chainRequest(loginRequiredRequestHandler);
        } else {
            OptionalLoginRequestHandler optionalLoginRequestHandler = new OptionalLoginRequestHandler();
            optionalLoginRequestHandler.setAppSettingCheckKey("loginToSyncSchedule");
            builder.chainRequest(optionalLoginRequestHandler);
        }
        builder.build().executeRequest(appointmentRequest);
    }
}
