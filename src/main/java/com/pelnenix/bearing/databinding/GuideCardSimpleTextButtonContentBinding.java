/*
 * Keeps a ConstraintLayout row with a label and a StyledMaterialButton in step with a
 * SimpleTextButtonViewModel. setViewModel stores the model, sets dirty bit 0x1 and schedules a
 * rebind. executeBindings then copies getText() into the label and getActionText() into the
 * button. Only the button gets the click wrapper, and its clicks go to the current model's
 * onClick. mDirtyFlags carries the work between setters and the rebind: 0x1 means the model
 * changed and 0x2 means rebind everything. It is read and cleared under this object's lock.
 */
package com.pelnenix.bearing.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;

import com.pelnenix.bearing.client.eventguide.guide.viewmodel.SimpleTextButtonViewModel;

public class GuideCardSimpleTextButtonContentBinding extends ViewDataBinding implements android.databinding.generated.callback.OnClickListener.Listener {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;
    // views
    public final android.support.constraint.ConstraintLayout layoutSimpleTextButtonContent;
    public final com.pelnenix.view.StyledMaterialButton simpleAction;
    public final android.widget.TextView simpleText;
    // variables
    private SimpleTextButtonViewModel mViewModel;
    // listeners
    private final android.view.View.OnClickListener mCallback6;

    /**
     * All bits start set, so the binding is dirty from construction; invalidateAll then reduces
     * the flags to 0x2.
     */
    private long mDirtyFlags = -1L;

    public GuideCardSimpleTextButtonContentBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // Three slots, in layout order: 0 is the root container, 1 is the label and 2 is the
        // button; nothing is mapped by id.
        final Object[] bindings = mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds);
        this.layoutSimpleTextButtonContent = (android.support.constraint.ConstraintLayout) bindings[0];
        // Clears the layout marker tags once the views are located; the root's tag has already
        // been checked by bind.
        this.layoutSimpleTextButtonContent.setTag(null);
        this.simpleAction = (com.pelnenix.view.StyledMaterialButton) bindings[2];
        this.simpleAction.setTag(null);
        this.simpleText = (android.widget.TextView) bindings[1];
        this.simpleText.setTag(null);
        setRootTag(root);
        // listeners
        mCallback6 = new android.databinding.generated.callback.OnClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assignment replaces any pending 0x1; both texts are still refreshed because the
                // text block's 0x3 mask covers 0x2.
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
        // Id 47 is the view-model variable, the same id passed to notifyPropertyChanged in
        // setViewModel; other ids report false.
        if (47 == variableId) {
            setViewModel((SimpleTextButtonViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewModel(SimpleTextButtonViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(47);
        // Marks the binding for a later executeBindings; the views are not touched here.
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
            // Snapshot and reset happen together under the lock, so flags raised by a concurrent
            // setViewModel are kept for the next pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String simpleButtonText = null;
        java.lang.String simpleTextText = null;
        com.pelnenix.bearing.client.eventguide.guide.viewmodel.SimpleTextButtonViewModel viewModel = mViewModel;

        if ((dirtyFlags & 0x3L) != 0) {



                // Both strings are read from the same model snapshot; if the model is null, both
                // views are set to null text.
                if (viewModel != null) {
                    // read viewModel.getActionText()
                    simpleButtonText = viewModel.getActionText();
                    // read viewModel.getText()
                    simpleTextText = viewModel.getText();
                }
        }
        // batch finished
        if ((dirtyFlags & 0x3L) != 0) {

            // The button's label is set through the TextView adapter, so the button is treated as
            // a TextView here.
            android.databinding.adapters.TextViewBindingAdapter.setText(this.simpleAction, simpleButtonText);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.simpleText, simpleTextText);
        }
        if ((dirtyFlags & 0x2L) != 0) {

            // Only the button is wired; taps on the label or the container do not reach the model
            // through this binding.
            this.simpleAction.setOnClickListener(mCallback6);
        }
    }

    public final void _internalCallbackOnClick(int sourceId, android.view.View callbackArg_0) {
        // localize variables for thread safety
        // viewModel
        com.pelnenix.bearing.client.eventguide.guide.viewmodel.SimpleTextButtonViewModel viewModel = mViewModel;
        // viewModel != null
        boolean viewModelJavaLangObjectNull = false;



        viewModelJavaLangObjectNull = (viewModel) != (null);
        // Clicks made while no model is bound do nothing.
        if (viewModelJavaLangObjectNull) {
            viewModel.onClick(callbackArg_0);
        }
    }

    public static GuideCardSimpleTextButtonContentBinding bind(android.view.View view, DataBindingComponent bindingComponent) {
        // Binding is allowed only on a view carrying this layout's tag; any other tag throws a
        // RuntimeException.
        if (!"layout/guide_card_simple_text_button_content_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new GuideCardSimpleTextButtonContentBinding(bindingComponent, view);
    }
}
