/*
 * Holds the views of an attendee picker without any bound data: a search icon and field, a flow of
 * chosen attendees, a result list and a progress indicator. The binding has no variables, so
 * executeBindings only clears the dirty flags. Callers reach the views through the public fields,
 * which mapBindings fills in the constructor.
 */
package com.pelnenix.bearing.databinding;

import android.view.View;

import com.pelnenix.bearing.R;

public class AttendeePickerLayoutBinding extends android.databinding.ViewDataBinding {

    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Five views are looked up by id into slots 2 to 6; slots 0 and 1 are the tagged root
     * LinearLayout and the inner RelativeLayout.
     */
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();
    static {
        sViewsWithIds.put(R.id.search_icon, 2);
        sViewsWithIds.put(R.id.attendees_field, 3);
        sViewsWithIds.put(R.id.search_field, 4);
        sViewsWithIds.put(R.id.recycler_list, 5);
        sViewsWithIds.put(R.id.progress_indicator, 6);
    }
    // views
    public final com.pelnenix.bearing.client.view.FlowLayout attendeesField;
    private final android.widget.LinearLayout mboundView0;
    private final android.widget.RelativeLayout mboundView1;
    public final android.widget.ProgressBar progressIndicator;
    public final com.pelnenix.view.EmptyRecyclerView recyclerList;
    public final android.widget.EditText searchField;
    public final com.pelnenix.view.StyledImageView searchIcon;
    // dirty flag
    private long mDirtyFlags = 0xffffffffffffffffL;

    public AttendeePickerLayoutBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        final Object[] bindings = mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds);
        this.attendeesField = (com.pelnenix.bearing.client.view.FlowLayout) bindings[3];
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (android.widget.RelativeLayout) bindings[1];
        this.mboundView1.setTag(null);
        this.progressIndicator = (android.widget.ProgressBar) bindings[6];
        this.recyclerList = (com.pelnenix.view.EmptyRecyclerView) bindings[5];
        this.searchField = (android.widget.EditText) bindings[4];
        this.searchIcon = (com.pelnenix.view.StyledImageView) bindings[2];
        setRootTag(root);
        invalidateAll();
    }

    /**
     * Sets the single bit 0x1; the pass it requests changes no view.
     */
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts any id and returns true without storing anything, because this binding has no
     * variables to set.
     */
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // batch finished
    }
    /**
     * Only bind is offered here. The tag check throws a RuntimeException for a view not inflated
     * from attendee_picker_layout.
     */
    public static AttendeePickerLayoutBinding bind(android.view.View view, android.databinding.DataBindingComponent bindingComponent) {
        if (!"layout/attendee_picker_layout_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new AttendeePickerLayoutBinding(bindingComponent, view);
    }
}
