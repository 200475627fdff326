/*
 * Shows one countdown unit. The setters store a value string and a label string and mark each one
 * in mDirtyFlags. executeBindings then writes only the marked strings to two StyledTextViews. The
 * countdown layout sets both strings through setValue and setLabel and drives the pass.
 */
package com.pelnenix.bearing.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.support.constraint.ConstraintLayout;
import android.util.SparseIntArray;
import android.view.View;

import com.pelnenix.view.StyledTextView;

public class EventCountdownUnitBinding extends ViewDataBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = null;
    }
    public final StyledTextView countdownUnitLabel;
    public final StyledTextView countdownUnitValue;
    private final ConstraintLayout mboundView0;
    private String mLabel;
    private String mValue;
    /**
     * Bits: 0x1 for the value, 0x2 for the label, 0x4 for a full invalidation; the constructor's
     * invalidateAll replaces the initial -1 with 0x4.
     */
    private long mDirtyFlags = -1L;

    public EventCountdownUnitBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // Three slots: 0 is the root, 1 the value text and 2 the label text.
        final Object[] bindings = mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds);
        this.countdownUnitLabel = (com.pelnenix.view.StyledTextView) bindings[2];
        this.countdownUnitLabel.setTag(null);
        this.countdownUnitValue = (com.pelnenix.view.StyledTextView) bindings[1];
        this.countdownUnitValue.setTag(null);
        this.mboundView0 = (ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }
    @Override
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        // value
        if (46 == variableId) {
            // The cast means a non-String throws ClassCastException; id 24 below sets the label
            // the same way.
            setValue((String) variable);
        }
        // label
        else if (24 == variableId) {
            setLabel((String) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setValue(String Value) {
        this.mValue = Value;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(46);
        super.requestRebind();
    }
    public void setLabel(String Label) {
        this.mLabel = Label;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(24);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Returns false for every call, so no field change ever triggers a rebind; updates arrive
        // only through the setters.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String value = mValue;
        java.lang.String label = mLabel;

        // 0x6 means the label or a full invalidation, and 0x5 the value or a full invalidation.
        // Setting only the value therefore leaves the label text untouched.
        if ((dirtyFlags & 0x6L) != 0) {

            TextViewBindingAdapter.setText(this.countdownUnitLabel, label);
        }
        if ((dirtyFlags & 0x5L) != 0) {

            TextViewBindingAdapter.setText(this.countdownUnitValue, value);
        }
    }
    public static EventCountdownUnitBinding bind(View view, DataBindingComponent bindingComponent) {
        // The view must carry this layout's tag; otherwise a RuntimeException is thrown.
        if (!"layout/event_countdown_unit_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new EventCountdownUnitBinding(bindingComponent, view);
    }
}
