package com.pelnenix.util;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Turns a Parcelable into bytes and back, for places (intent extras of alarms) where the receiving
 * side cannot unmarshal the app's own classes.
 */
public class ParcelableUtility {

    private ParcelableUtility() {
    }

    public static byte[] toByteArray(Parcelable parcelable) {
        Parcel parcel = Parcel.obtain();
        try {
            // Flags 0: the object is written as plain data, not as a return value.
            parcelable.writeToParcel(parcel, 0);
            return parcel.marshall();
        } finally {
            // Recycled in finally, so the pooled parcel is returned even when writeToParcel
            // throws.
            parcel.recycle();
        }
    }

    /** Rebuilds the object from bytes made by toByteArray; null bytes give null. */
    public static <T> T toParcelable(byte[] bytes, Parcelable.Creator<T> creator) {
        if (bytes == null) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            // unmarshall leaves the read position at the end of the data. Reading must start again
            // from 0.
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }
}
