/*
 * Offers unauthenticated users an optional login prompt once for each setting key, then lets them
 * go on. Authenticated users pass straight to the successor. On the first pass it marks the key as
 * true, shows a dialog that holds this handler for both buttons together with the request, and
 * fails the current pass. Later passes look at the stored dialog response to choose between login
 * and continuing.
 */
package com.pelnenix.bearing.client.util.requesthandler;

import android.content.DialogInterface;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.util.request.Request;
import com.pelnenix.bearing.client.view.DefaultAlertDialogFragment;
import com.pelnenix.util.ScheduleDialogHelper;

public class OptionalLoginRequestHandler extends RequestHandler {
    /**
     * Name of the AppSetting flag that records the prompt was already offered. It is set through
     * setAppSettingCheckKey.
     */
    private String appSettingKey;

    /**
     * Reads the base data and then the key, the same order writeToParcel uses.
     */
    public OptionalLoginRequestHandler(Parcel in) {
        super.readFromParcel(in);
        appSettingKey = in.readString();
    }

    public OptionalLoginRequestHandler() { }

    public void setAppSettingCheckKey(String appSettingKey) {
        this.appSettingKey = appSettingKey;
    }

    @Override
    public void executeRequest(Request request) {
        if (AuthenticationHelper.isAuthenticated()) {
            runNextRequestHandler(request);
        } else {
            // Example: the key is not enabled and there is no response, so the prompt is shown.
            // After true is saved, a later run with no response takes the else branch and goes on.
            if (!AppSetting.settingEnabledForKey(appSettingKey) && !request.hasDialogResponded()) {
                // The flag is saved before the dialog is built, so the prompt is not tried again
                // even if no builder comes back.
                AppSetting.saveSettingValueForName(Boolean.TRUE.toString(), appSettingKey);
                DefaultAlertDialogFragment.Builder dialogBuilder = new ScheduleDialogHelper().buildDialogFromDialogType("sessionSchedulingDialog-general-login-optional");
                if (dialogBuilder != null) {
                    dialogBuilder.setPositiveRequestHandler(this);
                    dialogBuilder.setNegativeRequestHandler(this);
                    dialogBuilder.setMainRequest(request);
                    if (ApplicationDelegate.getContext() instanceof ApplicationDelegate) {
                        ((ApplicationDelegate) ApplicationDelegate.getContext()).showDialog(dialogBuilder.build(), DefaultAlertDialogFragment.TAG);
                    }
                }
                request.onRequestFailed();
            } else {
                // A positive answer opens login and fails this pass. A negative answer, or an
                // already-set flag with no answer, continues the chain without login.
                if (request.hasDialogResponded() && DialogInterface.BUTTON_POSITIVE == request.getDialogResponse()) {
                    // A fresh LoginRequestHandler with no successor; it just opens the login page.
                    new LoginRequestHandler().executeRequest(request);
                    request.onRequestFailed();
                } else {
                    runNextRequestHandler(request);
                }
            }
        }
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(appSettingKey);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<OptionalLoginRequestHandler> CREATOR = new Parcelable.Creator<OptionalLoginRequestHandler>() {
        @Override
        public OptionalLoginRequestHandler createFromParcel(Parcel in) {
            return new OptionalLoginRequestHandler(in);
        }

        @Override
        public OptionalLoginRequestHandler[] newArray(int size) {
            return new OptionalLoginRequestHandler[size];
        }
    };
}
