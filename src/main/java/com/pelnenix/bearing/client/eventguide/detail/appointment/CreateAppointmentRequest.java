/*
 * A request run through a RequestBuilder chain whose only outcome is a local
 * "com.pelnenix.appointment.create" broadcast on success. Cancellation and failure do nothing. It
 * is Parcelable and restores its base state through readFromParcel.
 */
package com.pelnenix.bearing.client.eventguide.detail.appointment;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.request.Request;

public class CreateAppointmentRequest extends Request {

    /**
     * Recreates requests from a Parcel through the Parcel constructor.
     */
    public static final Parcelable.Creator<CreateAppointmentRequest> CREATOR = new Parcelable.Creator<CreateAppointmentRequest>() {

        @Override
        public CreateAppointmentRequest createFromParcel(Parcel in) {
            return new CreateAppointmentRequest(in);
        }

        @Override
        public CreateAppointmentRequest[] newArray(int size) {
            return new CreateAppointmentRequest[size];
        }
    };

    public CreateAppointmentRequest(Parcel in) {
        super.readFromParcel(in);
    }

    //empty constructor
    public CreateAppointmentRequest() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void onRequestCancelled() {
    }

    @Override
    public void onRequestFailed() {
    }

    /**
     * Uses the application context, since the request holds no context of its own.
     */
    @Override
    public void onRequestSucceeded() {
        Intent intent = new Intent("com.pelnenix.appointment.create");
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);
    }
}
