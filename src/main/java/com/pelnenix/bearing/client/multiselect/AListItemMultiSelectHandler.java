/*
 * Tracks the Parcelable items selected in a list and saves or restores that selection through an
 * Android Parcel. Callers add, remove or toggle items; the methods that take an item ignore null,
 * and containsItem never reports null as selected. The listener is held through a WeakReference,
 * so getCallback returns null before setCallback is called or once the listener has been
 * garbage-collected. Only the selected items are written to the parcel, not the callback.
 */
package com.pelnenix.bearing.client.multiselect;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

public abstract class AListItemMultiSelectHandler<E extends Parcelable> implements Parcelable {

    private static final String TAG = AListItemMultiSelectHandler.class.getSimpleName();

    private WeakReference<ListSelectionCallback> callback;
    /**
     * A HashSet, so items that are equal by equals and hashCode count once and their order is not
     * kept.
     */
    private final HashSet<E> selectedItems;

    public AListItemMultiSelectHandler() {
        selectedItems = new HashSet<E>();
    }

    public AListItemMultiSelectHandler(Parcel in) {
        selectedItems = new HashSet<E>();
        // Runs after the set is created on the line above, because readFromParcel adds into it.
        readFromParcel(in);
    }

    /**
     * This is the live set, so changes made through the returned collection change the selection.
     */
    public Collection<E> getSelectedItems() {
        return selectedItems;
    }

    public void setCallback(ListSelectionCallback callback) {
        this.callback = new WeakReference<ListSelectionCallback>(callback);
    }

    public ListSelectionCallback getCallback() {
        return callback != null ? callback.get() : null;
    }

    public boolean containsItem(E item) {
        if (item == null) {
            return false;
        }
        return selectedItems.contains(item);
    }

    public void add(E item) {
        if (item == null) {
            return;
        }
        selectedItems.add(item);
    }

    public void remove(E item) {
        if (item == null) {
            return;
        }
        selectedItems.remove(item);
    }

    public void clear() {
        selectedItems.clear();
    }

    public int size() {
        return selectedItems.size();
    }

    public boolean isEmpty() {
        return selectedItems.size() == 0;
    }

    /**
     * Returns the new state of the item: false if this call removed it, true if it added it.
     */
    public boolean toggleSelection(E item) {
        if (containsItem(item)) {
            remove(item);
            return false;
        }
        add(item);
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        // The set is copied into an ArrayList because writeList takes a List. Items are written in
        // the set's iteration order.
        out.writeList(new ArrayList<E>(selectedItems));
    }

    @SuppressWarnings("unchecked")
    void readFromParcel(Parcel in) {
        ArrayList<E> list = new ArrayList<E>();
        // Items are created with this class's class loader. They are added to the current set, not
        // put in its place.
        in.readList(list, AListItemMultiSelectHandler.class.getClassLoader());
        selectedItems.addAll(list);
    }

    public interface ListSelectionCallback {

        public void onToggleSelection();

        public void onConfirmAction();
    }
}
