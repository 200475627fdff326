package com.pelnenix.bearing.client.global.controller;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

/**
 * Simple class for storing and restoring the list position
 * of a ListFragment. Commonly used to maintain user place
 * in long lists when navigating back and forth through
 * the UI.
 * <p>
 * Simply create a new instance, and call saveListPosition()
 * on it with the ListFragment you'd like to get an updated
 * position for. Save position values off in Bundle, then
 * in onResume() or onActivityResult(), restore these values
 * to a new ListPosition instance, and call
 * restoreListPosition() to set the listview's position.
 */
public class ListPosition implements Parcelable {
    private static final String TAG = "ListPosition";

    /**
     * Adapter index of the first visible row.
     */
    private int scrollPosition;
    /**
     * Pixel offset of that row's top from the list top; negative when the row is partly scrolled
     * off.
     */
    private int top;
    private boolean saved;

    public ListPosition() {
        // Position (0, 0) by default, meaning the list head if restored without a save.
        saved = false;
    }

    public ListPosition(Parcel in) {
        scrollPosition = in.readInt();
        top = in.readInt();
        // Any instance read from a parcel counts as saved, since the flag itself is not written.
        saved = true;
    }

    /**
     * Writes only the two ints; their order must match the parcel constructor.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(scrollPosition);
        out.writeInt(top);
    }

    @Override
    public String toString() {
        return "ListPosition [top=" + top + ", scrollPosition="
                + scrollPosition + ", saved=" + saved + "]";
    }

    public int describeContents() {
        return 0;
    }

    public boolean saveListPosition(ListFragment fragment) {
        // Without a view, getListView() is not usable, so nothing is recorded and false is
        // returned.
        if (fragment != null && fragment.getView() != null) {
            ListView listView = fragment.getListView();

            if (listView != null) {
                scrollPosition = listView.getFirstVisiblePosition();
                View v = listView.getChildAt(0);
                // An empty list has no child, so the offset falls back to 0.
                top = (v == null) ? 0 : v.getTop();
                saved = true;
                return true;
            }
        }
        return false;
    }

    /**
     * A null fragment is not checked here and throws, unlike in saveListPosition.
     */
    public void restoreListPosition(ListFragment fragment) {
        // Sanity Check
        if (fragment.getView() == null) {
            return;
        }

        final ListView listView = fragment.getListView();

        // Another sanity check
        if (listView != null) {
            // restore position once the list view processes the posted runnable
            listView.post(new Runnable() {
                @Override
                public void run() {
                    listView.setSelectionFromTop(scrollPosition, top);
                }
            });
        }
    }

    public int getScrollPosition() {
        return scrollPosition;
    }

    public int getTop() {
        return top;
    }

    public static final Parcelable.Creator<ListPosition> CREATOR =
        new Parcelable.Creator<ListPosition>() {
            public ListPosition createFromParcel(Parcel in) {
                return new ListPosition(in);
            }

            public ListPosition[] newArray(int size) {
                return new ListPosition[size];
            }
        };
}
