package com.pelnenix.bearing.client.global.controller;

import android.content.res.Configuration;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The screen orientation a controller was last created in, kept across its recreation and
 * brought up to date when the controller is created again.
 */
public class RotationState implements Parcelable {

    private int orientation;
    /** The orientation before the last recreation; equal to orientation when there was none. */
    private int previousOrientation;

    public RotationState(Configuration configuration) {
        orientation = configuration.orientation;
        previousOrientation = orientation;
    }

    /**
     * Only the orientation is in the parcel. The previous one starts equal to it, so hasRotated
     * stays false until onCreateFromParcel brings the new configuration.
     */
    protected RotationState(Parcel in) {
        orientation = in.readInt();
        previousOrientation = orientation;
    }

    /** Called after the state is read back from the saved bundle, with the new configuration. */
    public void onCreateFromParcel(Configuration configuration) {
        // The order matters: the restored orientation becomes the previous one before the new
        // configuration replaces it. For example, saved in portrait and recreated in landscape,
        // hasRotated is true.
        previousOrientation = orientation;
        orientation = configuration.orientation;
    }

    /** True when the controller was recreated in another orientation than it had before. */
    public boolean hasRotated() {
        return previousOrientation != orientation;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // previousOrientation is not written; it is rebuilt on restore.
        dest.writeInt(orientation);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<RotationState> CREATOR = new Creator<RotationState>() {
        @Override
        public RotationState createFromParcel(Parcel in) {
            return new RotationState(in);
        }

        @Override
        public RotationState[] newArray(int size) {
            return new RotationState[size];
        }
    };
}
