/*
 * Asks the user to confirm a register or unregister, then resumes from the answer. On the first
 * pass there is no response yet, so it shows a capacity dialog chosen by the intent flag, wires
 * the dialog to this handler and the request, and returns without any callback. On a pass that has
 * a response, a positive answer continues the chain and any other answer cancels.
 */
package com.pelnenix.bearing.client.util.requesthandler;

import android.content.DialogInterface;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.request.Request;
import com.pelnenix.bearing.client.util.request.SessionSchedulingRequest;
import com.pelnenix.bearing.client.view.DefaultAlertDialogFragment;
import com.pelnenix.util.ScheduleDialogHelper;

public class SessionSchedulingConfirmationRequestHandler extends RequestHandler {
    @Override
    public void executeRequest(Request request) {
        // The response is checked before the type, so any Request that holds an answer is handled,
        // even one that is not a SessionSchedulingRequest.
        if (request.hasDialogResponded()) {
            if (DialogInterface.BUTTON_POSITIVE == request.getDialogResponse()) {
                runNextRequestHandler(request);
            } else {
                // For example, BUTTON_NEGATIVE leads here; a SessionSchedulingRequest then
                // broadcasts the reverse change.
                request.onRequestCancelled();
            }
        } else if (request instanceof SessionSchedulingRequest) {
            SessionSchedulingRequest schedulingRequest = (SessionSchedulingRequest) request;
            // true picks the register variant of the dialog, false the unregister variant.
            String dialogType = schedulingRequest.isIntendingToRegister() ? "sessionSchedulingDialog-session-capacity-register" : "sessionSchedulingDialog-session-capacity-unregister";
            DefaultAlertDialogFragment.Builder dialogBuilder = new ScheduleDialogHelper().buildDialogFromDialogType(dialogType);
            // With no builder, or a context that is not an ApplicationDelegate, nothing is shown
            // and the request gets no callback.
            if (dialogBuilder != null) {
                dialogBuilder.setPositiveRequestHandler(this);
                dialogBuilder.setNegativeRequestHandler(this);
                dialogBuilder.setMainRequest(request);

                // show alert dialog
                if (ApplicationDelegate.getContext() instanceof ApplicationDelegate) {
                    ((ApplicationDelegate) ApplicationDelegate.getContext()).showDialog(dialogBuilder.build(), DefaultAlertDialogFragment.TAG);
                }
            }
        }
    }

    public SessionSchedulingConfirmationRequestHandler() { }

    public SessionSchedulingConfirmationRequestHandler(Parcel in) {
        // Only the base successor data is restored.
        super.readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<SessionSchedulingConfirmationRequestHandler> CREATOR = new Parcelable.Creator<SessionSchedulingConfirmationRequestHandler>() {
        @Override
        public SessionSchedulingConfirmationRequestHandler createFromParcel(Parcel in) {
            return new SessionSchedulingConfirmationRequestHandler(in);
        }

        @Override
        public SessionSchedulingConfirmationRequestHandler[] newArray(int size) {
            return new SessionSchedulingConfirmationRequestHandler[size];
        }
    };
}
