/*
 * Binds a pending-contact list row (a grid root plus accept and ignore buttons) to a
 * PendingContactItemViewModel and routes the row's clicks to it. The constructor maps the three
 * views from the root, creates three click callbacks numbered 1 to 3, and marks the binding fully
 * dirty. executeBindings attaches those callbacks only on a full invalidation (bit 0x2). Each
 * click reads the view model current at that moment, so replacing it changes who receives later
 * clicks without re-attaching listeners. While the view model is null, clicks do nothing.
 */
package com.pelnenix.bearing.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.generated.callback.OnClickListener;
import android.view.View;

public class ListItemMyContactPendingContactBinding extends ViewDataBinding implements OnClickListener.Listener {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final android.util.SparseIntArray sViewsWithIds = null;
    // views
    public final com.pelnenix.view.StyledMaterialButton ccMyContactPendingContactAcceptButton;
    public final com.pelnenix.view.StyledMaterialButton ccMyContactPendingContactIgnoreButton;
    private final android.widget.GridLayout mboundView0;
    // variables
    private com.pelnenix.bearing.client.eventguide.contacts.viewmodel.PendingContactItemViewModel mItemViewModel;
    /**
     * Starts with every bit set, so the binding reports pending work from construction on; bit 0x1
     * means the view model was replaced and bit 0x2 means listeners must be attached.
     */
    private long mDirtyFlags = -1L;
    // listeners
    private final View.OnClickListener mCallback32;
    private final View.OnClickListener mCallback33;
    private final View.OnClickListener mCallback34;

    public ListItemMyContactPendingContactBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // mapBindings collects 3 views by index: 0 is the grid root, 1 the accept button, 2 the
        // ignore button; the casts below rely on that order.
        final Object[] bindings = mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds);
        this.ccMyContactPendingContactAcceptButton = (com.pelnenix.view.StyledMaterialButton) bindings[1];
        this.ccMyContactPendingContactAcceptButton.setTag(null);
        this.ccMyContactPendingContactIgnoreButton = (com.pelnenix.view.StyledMaterialButton) bindings[2];
        this.ccMyContactPendingContactIgnoreButton.setTag(null);
        this.mboundView0 = (android.widget.GridLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // listeners
        mCallback32 = new OnClickListener(this, 1);
        mCallback33 = new OnClickListener(this, 2);
        mCallback34 = new OnClickListener(this, 3);
        // Sets bit 0x2 so the first executeBindings attaches the click listeners.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Overwrites rather than ORs, dropping a pending 0x1, which loses nothing because
            // executeBindings acts only on 0x2.
            mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // Any set bit, including the initial all-ones value, counts as pending.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        // Only variable id 23 is accepted; any other id returns false and leaves the view model
        // unchanged.
        if (23 == variableId) {
            // A value of the wrong type throws ClassCastException here; null passes and clears the
            // view model.
            setItemViewModel((com.pelnenix.bearing.client.eventguide.contacts.viewmodel.PendingContactItemViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setItemViewModel(com.pelnenix.bearing.client.eventguide.contacts.viewmodel.PendingContactItemViewModel ItemViewModel) {
        this.mItemViewModel = ItemViewModel;
        synchronized(this) {
            // Bit 0x1 is recorded, but executeBindings reads no view model values; the new model
            // takes effect because each click reads mItemViewModel afresh.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(23);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observables are registered, so a change reported for any slot never marks the binding
        // dirty.
        switch (localFieldId) {
            case 0 :
                return false;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Flags are copied and cleared under the lock so bits set by another thread during
            // this pass stay for the next pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.pelnenix.bearing.client.eventguide.contacts.viewmodel.PendingContactItemViewModel itemViewModel = mItemViewModel;
        // Example: right after invalidateAll the flags are 0x2, so listeners are attached; after
        // only setItemViewModel the flags are 0x1 and this method changes nothing.
        if ((dirtyFlags & 0x2L) != 0) {
            this.ccMyContactPendingContactAcceptButton.setOnClickListener(mCallback33);
            this.ccMyContactPendingContactIgnoreButton.setOnClickListener(mCallback34);
            this.mboundView0.setOnClickListener(mCallback32);
        }
    }
    // callback impls
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        switch(sourceId) {
            case 1: {
                // localize variables for thread safety
                com.pelnenix.bearing.client.eventguide.contacts.viewmodel.PendingContactItemViewModel itemViewModel = mItemViewModel;
                // itemViewModel != null
                boolean itemViewModelJavaLangObjectNull = false;
                // Works on a local copy, so a concurrent setItemViewModel(null) cannot null the
                // reference between the check and the call.
                itemViewModelJavaLangObjectNull = (itemViewModel) != (null);
                if (itemViewModelJavaLangObjectNull) {
                    // Only the row tap passes the clicked view along; accept and ignore call the
                    // model without arguments.
                    itemViewModel.viewContactDetail(callbackArg_0);
                }
                break;
            }
            case 2: {
                // localize variables for thread safety
                com.pelnenix.bearing.client.eventguide.contacts.viewmodel.PendingContactItemViewModel itemViewModel = mItemViewModel;
                // itemViewModel != null
                boolean itemViewModelJavaLangObjectNull = false;
                itemViewModelJavaLangObjectNull = (itemViewModel) != (null);
                if (itemViewModelJavaLangObjectNull) {
                    itemViewModel.acceptContact();
                }
                break;
            }
            case 3: {
                // localize variables for thread safety
                com.pelnenix.bearing.client.eventguide.contacts.viewmodel.PendingContactItemViewModel itemViewModel = mItemViewModel;
                // itemViewModel != null
                boolean itemViewModelJavaLangObjectNull = false;
                itemViewModelJavaLangObjectNull = (itemViewModel) != (null);
                if (itemViewModelJavaLangObjectNull) {
                    itemViewModel.ignoreContact();
                }
                break;
            }
        }
    }
    public static ListItemMyContactPendingContactBinding bind(android.view.View view, DataBindingComponent bindingComponent) {
        // Accepts only a view tagged with this layout's root tag; any other tag, including null,
        // throws with the tag actually found.
        if (!"layout/list_item_my_contact_pending_contact_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new com.pelnenix.bearing.databinding.ListItemMyContactPendingContactBinding(bindingComponent, view);
    }
    /* flag mapping
        flag 0 (0x1L): itemViewModel
        flag 1 (0x2L): null
    flag mapping end*/
}
