/*
 * Shows a plain String in one TextView. setText stores the value under variable id 41, sets dirty
 * bit 0x1 and schedules a rebind. executeBindings then copies the stored string into the view when
 * bit 0x1 or 0x2 is set. Nothing here is observed and no listeners are attached, so the view
 * changes only through setText or invalidateAll.
 */
package com.pelnenix.bearing.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;

public class GuideCardSimpleTextContentBinding extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;
    // views
    public final android.widget.TextView simpleText;
    // variables
    private String mText;

    /**
     * Starts with every bit set; the constructor's invalidateAll then narrows it to 0x2.
     */
    private long mDirtyFlags = -1L;

    public GuideCardSimpleTextContentBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // One slot, and the root TextView is slot 0, since nothing is mapped by id.
        final Object[] bindings = mapBindings(bindingComponent, root, 1, sIncludes, sViewsWithIds);
        this.simpleText = (android.widget.TextView) bindings[0];
        this.simpleText.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x2 forces a full rebind, so the first pass copies mText even if setText was
                // never called, leaving the view with null text.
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
        // 41 is the text variable's id, matched again in notifyPropertyChanged; any other id is
        // rejected with false.
        if (41 == variableId) {
            setText((String) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Storing a new value, even the same one, always sets 0x1 and requests a rebind.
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
            // The flags are taken and zeroed in one locked step, so a setText racing with the
            // rebind is carried into the next pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String text = mText;

        // batch finished
        if ((dirtyFlags & 0x3L) != 0) {

            // Runs for either bit in 0x3; a null string clears the view.
            android.databinding.adapters.TextViewBindingAdapter.setText(this.simpleText, text);
        }
    }

    public static GuideCardSimpleTextContentBinding bind(android.view.View view, DataBindingComponent bindingComponent) {
        // A view that lacks this layout's tag is rejected with a RuntimeException that shows the
        // tag it had.
        if (!"layout/guide_card_simple_text_content_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new GuideCardSimpleTextContentBinding(bindingComponent, view);
    }
}
