/*
 * Turns a schedule-dialog type string into a DefaultAlertDialogFragment.Builder filled with string
 * resource IDs for the title, message and buttons. A first switch maps the string to an integer
 * code, and a second maps that code to resource IDs. Each ID starts at -1, which means "not set",
 * and only IDs that change from -1 reach the builder. The "none" type returns null, while an
 * unknown type returns a builder with nothing set.
 */
package com.pelnenix.util;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.view.DefaultAlertDialogFragment;

public class ScheduleDialogHelper{

    public DefaultAlertDialogFragment.Builder buildDialogFromDialogType(String scheduleDialogType) {
        // Each ID keeps -1 until a case assigns a real resource.
        int title = -1;
        int message = -1;
        int positiveText = -1;
        int negativeText = -1;
        DefaultAlertDialogFragment.Builder returnBuilder = new DefaultAlertDialogFragment.Builder();

        int dialogValue = -1;
        // A String switch throws NullPointerException on a null type, and the keys must match
        // exactly, with case, as written; any other string leaves dialogValue at -1.
        switch (scheduleDialogType) {
            case "sessionScheduleingDialog-none":
                dialogValue = 0;
                break;
            case "sessionSchedulingDialog-general-login-optional":
                dialogValue = 1;
                break;
            case "sessionSchedulingDialog-general-login-required":
                dialogValue = 2;
                break;
            case "sessionSchedulingDialog-session-capacity-register-offline":
                dialogValue = 3;
                break;
            case "sessionSchedulingDialog-session-capacity-unregister-offline":
                dialogValue = 4;
                break;
            case "sessionSchedulingDialog-limited-capacity-login-required":
                dialogValue = 5;
                break;
            case "sessionSchedulingDialog-umlimited-capacity-login-required":
                dialogValue = 6;
                break;
            case "sessionSchedulingDialog-session-capacity-register":
                dialogValue = 7;
                break;
            case "sessionSchedulingDialog-session-capacity-unregister":
                dialogValue = 8;
                break;
        }
        // A code of -1 matches no case, so all four IDs stay -1 and an empty builder is returned.
        switch(dialogValue){
            case 0:
                // Null rather than a builder, so callers have to check for it before showing
                // anything.
                return null;
            case 1:
                // The "true" setting is saved while the builder is being built, before any dialog
                // is shown or answered.
                AppSetting.saveSettingValueForName(Boolean.toString(true), "loginToSyncSchedule");
                title = R.string.optional_login_dialog_title;
                message = R.string.optional_login_dialog_body;
                positiveText = R.string.universal_login_action;
                negativeText = R.string.universal_continue;
                break;
            case 2:
                title = R.string.universal_must_be_logged_in;
                message = R.string.universal_log_in_to_continue;
                positiveText = R.string.universal_login_action;
                negativeText = R.string.universal_cancel;
                break;
            case 3:
                title = R.string.universal_device_offline_header;
                message = R.string.session_capacity_offline_reserve_spot_body;
                positiveText = R.string.universal_ok;
                // The offline dialogs have only a positive button, so the -1 keeps the negative
                // button unset.
                negativeText = -1;
                break;
            case 4:
                title = R.string.universal_device_offline_header;
                message = R.string.session_capacity_offline_unreserve_spot_body;
                positiveText = R.string.universal_ok;
                negativeText = -1;
                break;
            case 5:
                title = R.string.session_capacity_login_modal_header;
                message = R.string.session_capacity_login_modal_body;
                positiveText = R.string.universal_login_action;
                negativeText = R.string.universal_cancel;
                break;
            case 6:
                title = R.string.session_capacity_login_modal_header;
                message = R.string.session_capacity_login_modal_unlimited_capacity_body;
                positiveText = R.string.universal_login_action;
                negativeText = R.string.universal_cancel;
                break;
            case 7:
                title = R.string.session_capacity_reserve_modal_header;
                message = R.string.session_capacity_reserve_modal_body;
                positiveText = R.string.universal_reserve;
                negativeText = R.string.universal_cancel;
                break;
            case 8:
                title = R.string.session_capacity_unreserve_modal_header;
                message = R.string.session_capacity_unreserve_modal_body;
                positiveText = R.string.universal_remove;
                negativeText = R.string.universal_cancel;
                break;
        }
        // For example, "sessionSchedulingDialog-session-capacity-register-offline" gives code 3,
        // so the title, message and OK button are set and the negative button is skipped.
        if(title != -1) {
            returnBuilder.setTitle(title);
        }
        if(message != -1) {
            returnBuilder.setMessage(message);
        }
        if(positiveText != -1) {
            returnBuilder.setPositiveButtonText(positiveText);
        }
        if(negativeText != -1) {
            returnBuilder.setNegativeButtonText(negativeText);
        }
        return returnBuilder;
    }
}
