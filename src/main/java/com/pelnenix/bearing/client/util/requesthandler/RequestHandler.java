/*
 * Base of a chain of responsibility. Each handler holds an optional successor, and
 * runNextRequestHandler either passes the request on or, at the end of the chain, reports success.
 * The chain is parcelled as a linked list: a presence byte, the successor's class, then the
 * successor, which writes its own successor the same way.
 */
package com.pelnenix.bearing.client.util.requesthandler;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.util.request.Request;

public abstract class RequestHandler implements Parcelable {
    /**
     * null marks the last handler in the chain.
     */
    protected RequestHandler successorReqeust;

    // Handles the request, passing it on to the successor when this step allows it
    public abstract void executeRequest(Request request);

    // Sets the next handler in the chain
    public void setSuccessorRequest(RequestHandler request) {
        successorReqeust = request;
    }

    protected void readFromParcel(Parcel in) {
        boolean successor = in.readByte() != 0;
        if (successor) {
            // The class is read first so that its class loader can unparcel the concrete subclass.
            Class<?> type = (Class<?>) in.readSerializable();
            ClassLoader loader = type.getClassLoader();
            successorReqeust = in.readParcelable(loader);
        }
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        RequestHandler successor = successorReqeust;
        out.writeByte((byte) (successor != null ? 1:0));
        if (successor != null) {
            out.writeSerializable(successor.getClass());
            out.writeParcelable(successor, flags);
        }
    }

    protected void runNextRequestHandler(Request currentRequest) {
        if (successorReqeust != null) {
            if (currentRequest != null) {
                // Clears the dialog answer before handing on, so the next handler does not treat
                // an earlier dialog's answer as its own.
                currentRequest.clearDialogResponse();
            }
            successorReqeust.executeRequest(currentRequest);
        } else {
            // Reached at the end of the chain, after every step has passed.
            currentRequest.onRequestSucceeded();
        }
    }
}
