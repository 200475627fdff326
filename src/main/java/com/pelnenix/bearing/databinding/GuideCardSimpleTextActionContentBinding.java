/*
 * Keeps a single TextView in step with a SimpleTextActionViewModel and sends the view's clicks
 * back to that model. setViewModel stores the model, sets dirty bit 0x1 and schedules a rebind.
 * executeBindings later copies getText() into the view, and when bit 0x2 is set it also attaches
 * the click wrapper. A click reaches _internalCallbackOnClick, which calls onTextClick on whatever
 * model is current. mDirtyFlags is the shared state between setters and the rebind, and it is only
 * read or written while holding this object's lock.
 */
package com.pelnenix.bearing.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;

import com.pelnenix.bearing.client.eventguide.guide.viewmodel.SimpleTextActionViewModel;

public class GuideCardSimpleTextActionContentBinding extends ViewDataBinding implements android.databinding.generated.callback.OnClickListener.Listener {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;
    // views
    public final android.widget.TextView simpleText;
    // variables
    private SimpleTextActionViewModel mViewModel;
    // listeners
    private final android.view.View.OnClickListener mCallback7;

    /**
     * Starts at -1 (every bit set), so the binding counts as dirty before the constructor's
     * invalidateAll narrows it to 0x2.
     */
    private long mDirtyFlags = -1L;

    public GuideCardSimpleTextActionContentBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // Asks for one slot, because nothing is mapped by id and no layouts are included; slot 0
        // is the root TextView itself.
        final Object[] bindings = mapBindings(bindingComponent, root, 1, sIncludes, sViewsWithIds);
        this.simpleText = (android.widget.TextView) bindings[0];
        // Clears the layout tag that bind checked, once mapBindings has found the view.
        this.simpleText.setTag(null);
        setRootTag(root);
        // listeners
        mCallback7 = new android.databinding.generated.callback.OnClickListener(this, 1);
        // Sets bit 0x2 so the first executeBindings also installs the click listener.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Plain assignment, so a pending 0x1 is dropped; the text is still rebound because
                // the 0x3 mask includes 0x2.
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
        // 47 is the variable id that setViewModel also reports through notifyPropertyChanged; any
        // other id returns false and nothing is stored.
        if (47 == variableId) {
            setViewModel((SimpleTextActionViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewModel(SimpleTextActionViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(47);
        // Only schedules the work; the TextView changes later, in executeBindings, not here.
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
            // Copying and clearing under the lock means a setter that runs during the rebind lands
            // in the next pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String viewModelText = null;
        com.pelnenix.bearing.client.eventguide.guide.viewmodel.SimpleTextActionViewModel viewModel = mViewModel;

        // Runs on a model change (0x1) or a full invalidate (0x2); with a null model the text
        // stays null and the TextView is cleared.
        if ((dirtyFlags & 0x3L) != 0) {



                if (viewModel != null) {
                    // read viewModel.getText()
                    viewModelText = viewModel.getText();
                }
        }
        // batch finished
        if ((dirtyFlags & 0x3L) != 0) {

            android.databinding.adapters.TextViewBindingAdapter.setText(this.simpleText, viewModelText);
        }
        if ((dirtyFlags & 0x2L) != 0) {

            // The callback object never changes and reads mViewModel only at click time, so it is
            // attached only on full invalidation.
            this.simpleText.setOnClickListener(mCallback7);
        }
    }

    public final void _internalCallbackOnClick(int sourceId, android.view.View callbackArg_0) {
        // localize variables for thread safety
        // viewModel != null
        boolean viewModelJavaLangObjectNull = false;
        // viewModel
        com.pelnenix.bearing.client.eventguide.guide.viewmodel.SimpleTextActionViewModel viewModel = mViewModel;
        viewModelJavaLangObjectNull = (viewModel) != (null);
        // A click that arrives while no model is set is ignored.
        if (viewModelJavaLangObjectNull) {
            viewModel.onTextClick(callbackArg_0);
        }
    }

    public static GuideCardSimpleTextActionContentBinding bind(android.view.View view, DataBindingComponent bindingComponent) {
        // Refuses a view inflated from another layout; a mismatch throws a RuntimeException that
        // includes the tag actually found.
        if (!"layout/guide_card_simple_text_action_content_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new GuideCardSimpleTextActionContentBinding(bindingComponent, view);
    }
}
