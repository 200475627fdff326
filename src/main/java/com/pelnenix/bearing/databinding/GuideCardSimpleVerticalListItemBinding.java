/*
 * Binds a String to the TextView inside a vertical-list LinearLayout. setText stores the value
 * under variable id 41, sets dirty bit 0x1 and schedules a rebind. executeBindings then writes the
 * string into the inner TextView. Both views are private, so callers can change the row only
 * through setText or setVariable.
 */
package com.pelnenix.bearing.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;

public class GuideCardSimpleVerticalListItemBinding extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;
    // views
    private final android.widget.LinearLayout boundView0;
    private final android.widget.TextView boundView1;
    // variables
    private String mText;

    /**
     * Every bit starts set; the constructor's invalidateAll then narrows it to 0x2.
     */
    private long mDirtyFlags = -1L;

    public GuideCardSimpleVerticalListItemBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // Two slots: 0 is the LinearLayout root and 1 is its TextView; no ids or included layouts
        // are mapped.
        final Object[] bindings = mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds);
        this.boundView0 = (android.widget.LinearLayout) bindings[0];
        this.boundView0.setTag(null);
        this.boundView1 = (android.widget.TextView) bindings[1];
        // Clears the layout marker tag once mapBindings has found the view.
        this.boundView1.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Replaces the flags with 0x2; the text block's 0x3 mask still covers it, so mText
                // is rewritten on the next pass.
                mDirtyFlags = 0x2L;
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
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        // Only id 41, the text variable, is accepted; any other id returns false and changes
        // nothing.
        if (41 == variableId) {
            setText((String) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Any call, including one with null, marks 0x1 and requests a rebind; the view updates later
     * in executeBindings.
     */
    public void setText(String Text) {
        this.mText = Text;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(41);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Reads and zeroes the flags in one locked step, so a setText that arrives during the
            // rebind is handled on the following pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String text = mText;

        // batch finished
        if ((dirtyFlags & 0x3L) != 0) {

            // A null mText leaves the TextView empty.
            android.databinding.adapters.TextViewBindingAdapter.setText(this.boundView1, text);
        }
    }

    public static GuideCardSimpleVerticalListItemBinding bind(android.view.View view, DataBindingComponent bindingComponent) {
        // Guards against binding a view from a different layout; a mismatch throws with the tag
        // that was found.
        if (!"layout/guide_card_simple_vertical_list_item_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new GuideCardSimpleVerticalListItemBinding(bindingComponent, view);
    }
}
