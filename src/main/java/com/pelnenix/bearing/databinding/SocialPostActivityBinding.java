/*
 * Binds the character counter, edit box and share button of a layout to a
 * SocialPostActivityViewModel. Setting the view model, or a change in one of its observed
 * properties, sets bits in mDirtyFlags and requests a rebind. executeBindings then takes a copy of
 * the flags and clears them, calls only the getters whose bits are set, and writes the values into
 * the views. Bit 0x40 from invalidateAll means a full refresh and also attaches the share-button
 * listener, whose clicks come back through _internalCallbackOnClick to the view model.
 */
package com.pelnenix.bearing.databinding;

import android.view.View;

import com.pelnenix.bearing.R;

public class SocialPostActivityBinding extends android.databinding.ViewDataBinding implements android.databinding.generated.callback.OnClickListener.Listener  {

    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps character_count_bar to slot 4 of the array that mapBindings returns; the other four
     * views fill slots 0 to 3 and have their tags cleared once they are cast.
     */
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();
    static {
        sViewsWithIds.put(R.id.character_count_bar, 4);
    }
    // views
    public final android.widget.LinearLayout characterCountBar;
    private final android.widget.LinearLayout root;
    public final android.widget.TextView socialPostCharacterCount;
    public final android.widget.EditText socialPostEditBox;
    public final com.pelnenix.view.StyledMaterialButton socialPostShareButton;
    // variables
    private com.pelnenix.bearing.client.socialsharing.views.SocialPostActivityViewModel mViewModel;
    // listeners
    private final android.view.View.OnClickListener shareButtonClickListener;
    // dirty flag
    private long mDirtyFlags = 0xffffffffffffffffL;

    public SocialPostActivityBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // The 1 is the number of observed fields; the view model is local field 0, which
        // onFieldChange switches on.
        super(bindingComponent, root, 1);
        final Object[] bindings = mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds);
        this.characterCountBar = (android.widget.LinearLayout) bindings[4];
        this.root = (android.widget.LinearLayout) bindings[0];
        this.root.setTag(null);
        this.socialPostCharacterCount = (android.widget.TextView) bindings[1];
        this.socialPostCharacterCount.setTag(null);
        this.socialPostEditBox = (android.widget.EditText) bindings[3];
        this.socialPostEditBox.setTag(null);
        this.socialPostShareButton = (com.pelnenix.view.StyledMaterialButton) bindings[2];
        this.socialPostShareButton.setTag(null);
        setRootTag(root);
        // listeners
        shareButtonClickListener = new android.databinding.generated.callback.OnClickListener(this, 1);
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized(this) {
                // This assigns rather than ORs, because 0x40 alone satisfies every mask in
                // executeBindings. For example, 0x45 & 0x40 is non-zero, so all views and the
                // click listener are refreshed.
                mDirtyFlags = 0x40L;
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

    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
            // 47 is the variable id of the view model, the same id passed to
            // notifyPropertyChanged. Any other id returns false, telling the caller that this
            // layout has no such variable.
            if (47 == variableId) {
                setViewModel((com.pelnenix.bearing.client.socialsharing.views.SocialPostActivityViewModel) variable);
            }
            else {
                variableSet = false;
            }
        return variableSet;
    }

    public void setViewModel(com.pelnenix.bearing.client.socialsharing.views.SocialPostActivityViewModel ViewModel) {
        // Registers the model as local field 0, so its property changes arrive in onFieldChange.
        updateRegistration(0, ViewModel);
        this.mViewModel = ViewModel;
        synchronized(this) {
            // Bit 0x1 appears in every view-model mask (0x41, 0x43, 0x45, 0x49, 0x51, 0x61), so a
            // new model refreshes each bound value. The click listener is not refreshed, since its
            // check tests only 0x40.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(47);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeViewModel((com.pelnenix.bearing.client.socialsharing.views.SocialPostActivityViewModel) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModel(com.pelnenix.bearing.client.socialsharing.views.SocialPostActivityViewModel ViewModel, int fieldId) {
        // _all marks the whole model dirty, the same as setViewModel does. A single property sets
        // only its own bit: charCount (6) sets 0x2, which only the 0x43 mask matches, so only the
        // counter text is rebuilt. The text property has no bit of its own, so the edit box is
        // rewritten only on 0x1 or 0x40. Unknown ids return false.
        if (fieldId == com.pelnenix.bearing.BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        // charCount
        else if (fieldId == 6) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        // charCountTextColor
        else if (fieldId == 7) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        // submitButtonTextColor
        else if (fieldId == 39) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        // submitButtonBackgroundColor
        else if (fieldId == 37) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        // submitButtonEnabled
        else if (fieldId == 38) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Copying and clearing under the lock means a change that lands during this pass sets
            // fresh bits for the next pass instead of being wiped out.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // These defaults apply when viewModel is null: colours 0, count 0, text null and button
        // disabled.
        int viewModelCharCountTextColor = 0;
        int viewModelCharCount = 0;
        java.lang.String charCountStringViewModelCharCountTextViewGetResourcesGetQuantityStringViewModelCharCount = null;
        java.lang.String viewModelText = null;
        boolean viewModelSubmitButtonEnabled = false;
        com.pelnenix.bearing.client.socialsharing.views.SocialPostActivityViewModel viewModel = mViewModel;
        int viewModelSubmitButtonTextColor = 0;
        int viewModelSubmitButtonBackgroundColor = 0;

        if ((dirtyFlags & 0x45L) != 0) {

                if (viewModel != null) {
                    // read viewModel.charCountTextColor
                    viewModelCharCountTextColor = viewModel.getCharCountTextColor();
                }
        }
        if ((dirtyFlags & 0x61L) != 0) {

                if (viewModel != null) {
                    // read viewModel.submitButtonEnabled
                    viewModelSubmitButtonEnabled = viewModel.isSubmitButtonEnabled();
                }
        }
        if ((dirtyFlags & 0x43L) != 0) {

                if (viewModel != null) {
                    // read viewModel.charCount
                    viewModelCharCount = viewModel.getCharCount();
                }


                // This runs even with no view model, and then formats a count of 0. The count is
                // used twice: as the quantity that picks the plural form and as the number
                // substituted into it. For example, 1 picks the resource's singular form and
                // inserts 1.
                charCountStringViewModelCharCountTextViewGetResourcesGetQuantityStringViewModelCharCount = socialPostCharacterCount.getResources().getQuantityString(com.pelnenix.bearing.R.plurals.characters_remaining, viewModelCharCount, viewModelCharCount);
        }
        if ((dirtyFlags & 0x49L) != 0) {

                if (viewModel != null) {
                    // read viewModel.submitButtonTextColor
                    viewModelSubmitButtonTextColor = viewModel.getSubmitButtonTextColor();
                }
        }
        if ((dirtyFlags & 0x51L) != 0) {

                if (viewModel != null) {
                    // read viewModel.submitButtonBackgroundColor
                    viewModelSubmitButtonBackgroundColor = viewModel.getSubmitButtonBackgroundColor();
                }
        }
        if ((dirtyFlags & 0x41L) != 0) {

                if (viewModel != null) {
                    // read viewModel.text
                    viewModelText = viewModel.getText();
                }
        }
        // All values are read above before any view is written; each write is guarded by the same
        // mask as its read.
        if ((dirtyFlags & 0x43L) != 0) {

            android.databinding.adapters.TextViewBindingAdapter.setText(this.socialPostCharacterCount, charCountStringViewModelCharCountTextViewGetResourcesGetQuantityStringViewModelCharCount);
        }
        if ((dirtyFlags & 0x45L) != 0) {

            com.pelnenix.bearing.client.util.DataBindingAdapters.setTextViewTextColor(this.socialPostCharacterCount, viewModelCharCountTextColor);
        }
        if ((dirtyFlags & 0x41L) != 0) {

            android.databinding.adapters.TextViewBindingAdapter.setText(this.socialPostEditBox, viewModelText);
        }
        if ((dirtyFlags & 0x40L) != 0) {

            // The listener is final and never changes, so it is attached only on the full-refresh
            // bit.
            this.socialPostShareButton.setOnClickListener(shareButtonClickListener);
        }
        if ((dirtyFlags & 0x49L) != 0) {

            com.pelnenix.bearing.client.util.DataBindingAdapters.setTextViewTextColor(this.socialPostShareButton, viewModelSubmitButtonTextColor);
        }
        if ((dirtyFlags & 0x51L) != 0) {

            com.pelnenix.bearing.client.util.DataBindingAdapters.setTextViewBackgroundColor(this.socialPostShareButton, viewModelSubmitButtonBackgroundColor);
        }
        if ((dirtyFlags & 0x61L) != 0) {

            com.pelnenix.bearing.client.util.DataBindingAdapters.setButtonEnabled(this.socialPostShareButton, viewModelSubmitButtonEnabled);
        }
    }
    // Listener Stub Implementations
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // mViewModel is read at click time, so a click before any view model is set does nothing.
        // Otherwise the root view's context is passed on.
        final com.pelnenix.bearing.client.socialsharing.views.SocialPostActivityViewModel viewModel = mViewModel;
        // viewModel != null
        boolean viewModelJavaLangObjectNull = false;



        viewModelJavaLangObjectNull = (viewModel) != (null);
        if (viewModelJavaLangObjectNull) {



            viewModel.onShareButtonClicked(getRoot().getContext());
        }
    }

    public static SocialPostActivityBinding bind(android.view.View view, android.databinding.DataBindingComponent bindingComponent) {
        // The root must carry exactly this layout tag; any other view throws a RuntimeException
        // that includes the tag it found.
        if (!"layout/social_post_activity_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new SocialPostActivityBinding(bindingComponent, view);
    }
}
