/*
 * Binds one quick-link row, an icon and a title inside a clickable LinearLayout, to a
 * MoreListItemViewModel. setViewModel registers the model as an observable and marks it dirty. The
 * model's property notifications arrive in onChangeViewModel, which maps each property id to its
 * own bit. executeBindings reads the icon inputs or the title only when their bits are set, and a
 * click on the row is passed through mCallback8 to the model's onClick.
 */
package com.pelnenix.bearing.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.generated.callback.OnClickListener;
import android.view.View;

import com.pelnenix.bearing.client.eventguide.more.MoreListItemViewModel;

public class QuickLinkItemBinding extends ViewDataBinding implements OnClickListener.Listener {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = null;
    }
    public final com.pelnenix.view.StyledTintableImageView quickLinkIcon;
    public final android.widget.TextView quickLinkTitle;
    private final android.widget.LinearLayout mboundView0;
    private MoreListItemViewModel mViewModel;
    /**
     * Click listener that calls back into _internalCallbackOnClick with source id 1; it is created
     * once and attached to the root on a full rebind.
     */
    private final android.view.View.OnClickListener mCallback8;

    public QuickLinkItemBinding(DataBindingComponent bindingComponent, View root) {
        // One observable slot, 0, for the model itself; the 3 given to mapBindings below is the
        // number of bound views.
        super(bindingComponent, root, 1);
        final Object[] bindings = ViewDataBinding.mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.quickLinkIcon = (com.pelnenix.view.StyledTintableImageView) bindings[1];
        this.quickLinkIcon.setTag(null);
        this.quickLinkTitle = (android.widget.TextView) bindings[2];
        this.quickLinkTitle.setTag(null);
        setRootTag(root);
        // listeners
        mCallback8 = new OnClickListener(this, 1);
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized(this) {
                // 0x10 is the rebind-all bit, and it is the only bit that attaches the click
                // listener.
                mDirtyFlags = 0x10L;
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

    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        if (47 == variableId) {
            setViewModel((MoreListItemViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewModel(MoreListItemViewModel ViewModel) {
        // Registers slot 0 on the new model before storing it so its property notifications reach
        // onFieldChange; flag 0x1 then re-reads every value.
        updateRegistration(0, ViewModel);
        this.mViewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(47);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeViewModel((MoreListItemViewModel) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModel(MoreListItemViewModel ViewModel, int fieldId) {
        // BR._all means the whole model changed and sets the same bit as a model swap. Per the
        // masks in executeBindings, ids 16 and 1 lead to the icon update and 43 to the title
        // update; any other id is ignored.
        if (fieldId == com.pelnenix.bearing.BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == 16) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        else if (fieldId == 1) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        else if (fieldId == 43) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String viewModelAssetUrl = null;
        com.pelnenix.bearing.client.eventguide.more.MoreListItemViewModel viewModel = mViewModel;
        java.lang.String viewModelTitle = null;
        java.lang.String viewModelIconName = null;

        if ((dirtyFlags & 0x1fL) != 0) {


            // 0x17 is bits 0x10, 0x4, 0x2 and 0x1. The asset URL and icon name are read together
            // because loadImage takes both; a null model leaves both null.
            if (((dirtyFlags & 0x17L) != 0) && (viewModel != null)) {
                    // read viewModel.assetUrl
                    viewModelAssetUrl = viewModel.getAssetUrl();
                    // read viewModel.iconName
                    viewModelIconName = viewModel.getIconName();
            }
            // 0x19 is bits 0x10, 0x8 and 0x1. For example, a property-43 notification sets 0x8,
            // which passes this test but fails 0x17, so only the title is re-read and set.
            if (((dirtyFlags & 0x19L) != 0) && (viewModel != null)) {
                    // read viewModel.title
                    viewModelTitle = viewModel.getTitle();
            }
        }
        if ((dirtyFlags & 0x10L) != 0) {

            // Set only on a full rebind because the listener object never changes.
            this.mboundView0.setOnClickListener(mCallback8);
        }
        if ((dirtyFlags & 0x17L) != 0) {

            MoreListItemViewModel.loadImage(this.quickLinkIcon, viewModelIconName, viewModelAssetUrl);
        }
        if ((dirtyFlags & 0x19L) != 0) {

            this.quickLinkTitle.setText(viewModelTitle);
        }
    }
    /**
     * Reads mViewModel at click time into a local and skips the call when no model is bound.
     */
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        // viewModel != null
        boolean viewModelJavaLangObjectNull = false;
        // viewModel
        com.pelnenix.bearing.client.eventguide.more.MoreListItemViewModel viewModel = mViewModel;



        viewModelJavaLangObjectNull = (viewModel) != (null);
        if (viewModelJavaLangObjectNull) {




            viewModel.onClick(callbackArg_0);
        }
    }

    public static QuickLinkItemBinding bind(View view, DataBindingComponent bindingComponent) {
        // Accepts only a root tagged for this layout; any other view throws a RuntimeException.
        if (!"layout/quick_link_item_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new QuickLinkItemBinding(bindingComponent, view);
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): viewModel
        flag 1 (0x2L): viewModel property 16
        flag 2 (0x4L): viewModel property 1
        flag 3 (0x8L): viewModel property 43
        flag 4 (0x10L): null
    flag mapping end*/
}
