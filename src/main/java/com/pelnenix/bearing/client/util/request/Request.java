package com.pelnenix.bearing.client.util.request;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user request that runs through a chain of request handlers (login, online, confirmation...)
 * and ends as succeeded, failed or cancelled. A handler that asks the user in a dialog gets the
 * answer back on the request.
 */
public abstract class Request implements Parcelable {

    /**
     * The flag, not the value, tells whether an answer came. After clearDialogResponse both are
     * back to false and 0.
     */
    private boolean dialogResponded;
    private int dialogResponse;

    public abstract void onRequestSucceeded();

    public abstract void onRequestFailed();

    public abstract void onRequestCancelled();

    /** Keeps the button (DialogInterface.BUTTON_*) the user chose in the last dialog. */
    public void setDialogResponse(int dialogResponse) {
        this.dialogResponse = dialogResponse;
        this.dialogResponded = true;
    }

    public boolean hasDialogResponded() {
        return dialogResponded;
    }

    public int getDialogResponse() {
        return dialogResponse;
    }

    public void clearDialogResponse() {
        dialogResponded = false;
        dialogResponse = 0;
    }

    /**
     * Reads the fields in the order writeToParcel writes them: the flag byte, then the button. A
     * subclass adding fields must keep both sides in step.
     */
    protected void readFromParcel(Parcel in) {
        dialogResponded = in.readByte() != 0;
        dialogResponse = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeByte((byte) (dialogResponded ? 1 : 0));
        out.writeInt(dialogResponse);
    }
}
