/*
 * Gate in a handler chain that checks NetworkAvailabilityCheck.isOnline(). Online requests go to
 * the successor. Offline requests get a dialog looked up by dialogType and then fail. Unlike the
 * login gate, no button handler is attached to this dialog.
 */
package com.pelnenix.bearing.client.util.requesthandler;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.request.Request;
import com.pelnenix.bearing.client.view.DefaultAlertDialogFragment;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.util.ScheduleDialogHelper;

public class OnlineRequiredRequestHandler extends RequestHandler {
    private String dialogType;

    public OnlineRequiredRequestHandler(Parcel in) {
        readFromParcel(in);
    }

    public OnlineRequiredRequestHandler() { }

    @Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        dialogType = in.readString();
    }

    /**
     * Must be set before executeRequest runs; if it is unset, null is passed to the dialog lookup.
     */
    public void setOfflineDialogType(String dialogType) {
        this.dialogType = dialogType;
    }

    @Override
    public void executeRequest(Request request) {
        if (NetworkAvailabilityCheck.isOnline()) {
            runNextRequestHandler(request);
        } else {
            DefaultAlertDialogFragment.Builder builder = new ScheduleDialogHelper().buildDialogFromDialogType(dialogType);
            // A missing builder or a context that is not an ApplicationDelegate skips the dialog,
            // but the request still fails.
            if (builder != null && ApplicationDelegate.getContext() instanceof ApplicationDelegate) {
                ((ApplicationDelegate) ApplicationDelegate.getContext()).showDialog(builder.build(), DefaultAlertDialogFragment.TAG);
            }
            // No null check is done here, so callers must pass a non-null request when the device
            // may be offline.
            request.onRequestFailed();
        }
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        // Follows the base fields, matching readFromParcel.
        out.writeString(dialogType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<OnlineRequiredRequestHandler> CREATOR = new Parcelable.Creator<OnlineRequiredRequestHandler>() {
        @Override
        public OnlineRequiredRequestHandler createFromParcel(Parcel in) {
            return new OnlineRequiredRequestHandler(in);
        }

        @Override
        public OnlineRequiredRequestHandler[] newArray(int size) {
            return new OnlineRequiredRequestHandler[size];
        }
    };
}
