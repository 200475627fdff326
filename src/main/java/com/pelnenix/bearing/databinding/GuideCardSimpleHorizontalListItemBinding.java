/*
 * Binds one text item of a horizontal list. A plain String given to setText is written into the
 * TextView on the next executeBindings. There is no view model or click handling. setText and
 * invalidateAll mark bits in mDirtyFlags, and executeBindings reads and clears them under a lock
 * before it updates the text.
 */
package com.pelnenix.bearing.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class GuideCardSimpleHorizontalListItemBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;
    private final LinearLayout container;
    private final TextView text;
    /**
     * The bound string; null is passed on to the TextView as it is.
     */
    private String mText;
    private long mDirtyFlags = -1;

    public GuideCardSimpleHorizontalListItemBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // 2 slots: 0 is the root LinearLayout and 1 is the text view.
        final Object[] bindings = mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds);
        this.container = (LinearLayout) bindings[0];
        this.container.setTag(null);
        this.text = (TextView) bindings[1];
        this.text.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Only 0x2 is set, which passes the 0x3 check so the text is written on the next pass.
            mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        // Only id 41 is accepted and cast to String, so a non-String value for it throws
        // ClassCastException; other ids return false.
        if (41 == variableId) {
            setText((String) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    public void setText(String Text) {
        this.mText = Text;
        synchronized (this) {
            // OR keeps any pending 0x2 bit instead of replacing it.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(41);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            // Copying and clearing under the lock means a setText call during the pass sets a new
            // bit and triggers another rebind.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // mText is read on every pass, but it reaches the view only when a change or full rebind
        // is pending.
        java.lang.String textJavaLangObjectNull = mText;
        if ((dirtyFlags & 0x3L) != 0) {

            // A null string is passed to the adapter unchanged.
            android.databinding.adapters.TextViewBindingAdapter.setText(this.text, textJavaLangObjectNull);
        }
    }

    public static GuideCardSimpleHorizontalListItemBinding bind(View view, DataBindingComponent bindingComponent) {
        // A root without this layout tag throws a RuntimeException that names the tag found.
        if (!"layout/guide_card_simple_horizontal_list_item_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new GuideCardSimpleHorizontalListItemBinding(bindingComponent, view);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No fields are observed, so the text changes only through setText or invalidateAll.
        return false;
    }
}
