/*
 * Chain step that ignores the request it is given and sends the current activity to the login page
 * through AuthenticationHelper. It never calls a successor.
 */
package com.pelnenix.bearing.client.util.requesthandler;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.util.request.Request;

public class LoginRequestHandler extends RequestHandler {
    @Override
    public void executeRequest(Request request) {
        // The context is cast without a check, so it must be an ApplicationDelegate whenever this
        // runs.
        AuthenticationHelper.redirectToLoginPage(((ApplicationDelegate) ApplicationDelegate.getContext()).getCurrentActivity(), false, false);
    }

    public LoginRequestHandler() {}

    public LoginRequestHandler(Parcel in) {
        // Reads only the base successor data, because this handler has no fields of its own and
        // keeps the inherited writeToParcel.
        super.readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<LoginRequestHandler> CREATOR = new Parcelable.Creator<LoginRequestHandler>() {
        @Override
        public LoginRequestHandler createFromParcel(Parcel in) {
            return new LoginRequestHandler(in);
        }

        @Override
        public LoginRequestHandler[] newArray(int size) {
            return new LoginRequestHandler[size];
        }
    };
}
