/*
 * Holds a fixed text and a changeable collapsed flag, and carries both through an Android Parcel
 * so the expanded or collapsed state can be restored. The parcel constructor reads the two fields
 * in the same order that writeToParcel writes them.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A long text of a detail page (a description or a biography) and whether it is shown collapsed;
 * it starts collapsed.
 */
public class ExpandableText implements Parcelable {
    private final String text;
    private boolean isCollapsed = true;

    public ExpandableText(String text) {
        this.text = text;
    }

    protected ExpandableText(Parcel in) {
        text = in.readString();
        // The flag travels as one byte, 1 for collapsed and 0 for expanded; any nonzero byte reads
        // back as collapsed.
        isCollapsed = in.readByte() != 0;
    }

    public String getText() {
        return text;
    }

    public boolean isCollapsed() {
        return isCollapsed;
    }

    public void setIsCollapsed(boolean isCollapsed) {
        this.isCollapsed = isCollapsed;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(text);
        out.writeByte((byte) (isCollapsed ? 1 : 0));
    }

    public static final Parcelable.Creator<ExpandableText> CREATOR = new Parcelable.Creator<ExpandableText>() {
        public ExpandableText createFromParcel(Parcel in) {
            return new ExpandableText(in);
        }

        public ExpandableText[] newArray(int size) {
            return new ExpandableText[size];
        }
    };
}
