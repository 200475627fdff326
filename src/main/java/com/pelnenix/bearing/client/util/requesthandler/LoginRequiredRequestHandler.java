/*
 * Gate in a handler chain that passes authenticated users on to the successor. Otherwise it shows
 * a dialog looked up by dialogType, gives that dialog a LoginRequestHandler for its positive
 * button, and fails the request. dialogType is the one field written after the base successor
 * data.
 */
package com.pelnenix.bearing.client.util.requesthandler;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.util.request.Request;
import com.pelnenix.bearing.client.view.DefaultAlertDialogFragment;
import com.pelnenix.util.ScheduleDialogHelper;

public class LoginRequiredRequestHandler extends RequestHandler {
    /**
     * Key handed to ScheduleDialogHelper. It stays null unless setLoginRequiredDialogType is
     * called or a parcel supplies it.
     */
    private String dialogType;

    public LoginRequiredRequestHandler(Parcel in) {
        readFromParcel(in);
    }

    public LoginRequiredRequestHandler() { }

    @Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        dialogType = in.readString();
    }

    public void setLoginRequiredDialogType(String dialogType) {
        this.dialogType = dialogType;
    }

    @Override
    public void executeRequest(Request request) {
        if (AuthenticationHelper.isAuthenticated()) {
            runNextRequestHandler(request);
        } else {
            // If no builder exists for the type, no dialog appears, but the request below still
            // fails.
            DefaultAlertDialogFragment.Builder dialogBuilder = new ScheduleDialogHelper().buildDialogFromDialogType(dialogType);
            if (dialogBuilder != null) {
                dialogBuilder.setPositiveRequestHandler(new LoginRequestHandler());
                if (ApplicationDelegate.getContext() instanceof ApplicationDelegate) {
                    ((ApplicationDelegate) ApplicationDelegate.getContext()).showDialog(dialogBuilder.build(), DefaultAlertDialogFragment.TAG);
                }
            }
            // The request fails right away, without waiting for the user; login happens separately
            // through the dialog's positive handler. A null request is skipped.
            if (request != null) {
                request.onRequestFailed();
            }
        }
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        // Written after the base fields, in the same order readFromParcel reads them.
        out.writeString(dialogType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<LoginRequiredRequestHandler> CREATOR = new Parcelable.Creator<LoginRequiredRequestHandler>() {
        @Override
        public LoginRequiredRequestHandler createFromParcel(Parcel in) {
            return new LoginRequiredRequestHandler(in);
        }

        @Override
        public LoginRequiredRequestHandler[] newArray(int size) {
            return new LoginRequiredRequestHandler[size];
        }
    };
}
