/*
 * Binds a list row (tintable icon, title and a clickable container) to a MoreListItemViewModel
 * that it observes. setViewModel registers the model in observable slot 0 and marks bit 0x1, and
 * onFieldChange maps each reported property to its own dirty bit. executeBindings reads the icon
 * name and asset URL together, reads the title on its own, and updates only the views whose mask
 * meets the flags. Container clicks are forwarded to the model's onClick.
 */
package com.pelnenix.bearing.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.databinding.generated.callback.OnClickListener;
import android.view.View;

public class MoreListItemBinding extends ViewDataBinding implements OnClickListener.Listener {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final android.util.SparseIntArray sViewsWithIds = null;
    // views
    public final android.widget.RelativeLayout listItemComplex;
    public final com.pelnenix.view.StyledTintableImageView listItemIcon;
    public final android.widget.TextView listItemTitle;
    // variables
    private com.pelnenix.bearing.client.eventguide.more.MoreListItemViewModel mViewModel;
    /**
     * Bits: 0x1 model replaced or all properties changed, 0x2 and 0x4 icon inputs, 0x8 title, 0x10
     * full invalidation.
     */
    private long mDirtyFlags = -1L;
    // listeners
    private final View.OnClickListener mCallback22;

    public MoreListItemBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 1);
        // Views by index: 0 container, 1 icon, 2 title.
        final Object[] bindings = mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds);
        this.listItemComplex = (android.widget.RelativeLayout) bindings[0];
        this.listItemComplex.setTag(null);
        this.listItemIcon = (com.pelnenix.view.StyledTintableImageView) bindings[1];
        this.listItemIcon.setTag(null);
        this.listItemTitle = (android.widget.TextView) bindings[2];
        this.listItemTitle.setTag(null);
        setRootTag(root);
        // listeners
        mCallback22 = new OnClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 0x10 is inside both read masks (0x17, 0x19) and the listener check, so a full
            // invalidation refreshes every view.
            mDirtyFlags = 0x10L;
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

    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        if (47 == variableId) {
            setViewModel((com.pelnenix.bearing.client.eventguide.more.MoreListItemViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewModel(com.pelnenix.bearing.client.eventguide.more.MoreListItemViewModel ViewModel) {
        // Moves observable slot 0 to this model, so change notifications come only from the
        // current one.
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
                return onChangeViewModel((com.pelnenix.bearing.client.eventguide.more.MoreListItemViewModel) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModel(com.pelnenix.bearing.client.eventguide.more.MoreListItemViewModel ViewModel, int fieldId) {
        // BR._all is treated like a model replacement, refreshing icon and title.
        if (fieldId == com.pelnenix.bearing.BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == 16) {
            synchronized(this) {
                    // Field id 16 sets 0x2, covered by the icon mask 0x17.
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        else if (fieldId == 1) {
            synchronized(this) {
                    // Field id 1 sets 0x4, also covered by the icon mask 0x17.
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        else if (fieldId == 43) {
            synchronized(this) {
                    // Field id 43 sets 0x8, covered only by the title mask 0x19.
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        // Unknown field ids return false and mark nothing.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String assetUrl = null;
        com.pelnenix.bearing.client.eventguide.more.MoreListItemViewModel viewModel = mViewModel;
        java.lang.String iconName = null;
        java.lang.String title = null;

        if ((dirtyFlags & 0x1fL) != 0) {
                // Both icon inputs are re-read when either changes, because loadImage takes them
                // together; e.g. flags 0x4 read name and URL but skip the title (0x4 & 0x19 == 0).
                if ((dirtyFlags & 0x17L) != 0) {
                    if (viewModel != null) {
                        // read viewModel.assetUrl
                        assetUrl = viewModel.getAssetUrl();
                        // read viewModel.iconName
                        iconName = viewModel.getIconName();
                    }
                }
                if ((dirtyFlags & 0x19L) != 0) {
                    if (viewModel != null) {
                        // read viewModel.title
                        title = viewModel.getTitle();
                    }
                }
        }
        if ((dirtyFlags & 0x10L) != 0) {
            // The listener is set once; the callback reads mViewModel at click time.
            this.listItemComplex.setOnClickListener(mCallback22);
        }
        if ((dirtyFlags & 0x17L) != 0) {
                // With a null view model both name and URL arrive as null.
                com.pelnenix.bearing.client.eventguide.more.MoreListItemViewModel.loadImage(this.listItemIcon, iconName, assetUrl);
        }
        if ((dirtyFlags & 0x19L) != 0) {
            // Title stays null when no view model is set.
            this.listItemTitle.setText(title);
        }
    }
    // callback impls
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        com.pelnenix.bearing.client.eventguide.more.MoreListItemViewModel viewModel = mViewModel;
        // viewModel != null
        boolean viewModelJavaLangObjectNull = false;
        viewModelJavaLangObjectNull = (viewModel) != (null);
        if (viewModelJavaLangObjectNull) {
            // A click with no view model set does nothing.
            viewModel.onClick(callbackArg_0);
        }
    }
    public static MoreListItemBinding inflate(android.view.LayoutInflater inflater, android.view.ViewGroup root, boolean attachToRoot) {
        // Uses the default DataBindingComponent.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    public static MoreListItemBinding inflate(android.view.LayoutInflater inflater, android.view.ViewGroup root, boolean attachToRoot, DataBindingComponent bindingComponent) {
        // DataBindingUtil inflates R.layout.more_list_item; the cast expects that layout to map to
        // this class.
        return (com.pelnenix.bearing.databinding.MoreListItemBinding)DataBindingUtil.<ViewDataBinding>inflate(inflater, com.pelnenix.bearing.R.layout.more_list_item, root, attachToRoot, bindingComponent);
    }
    public static MoreListItemBinding bind(android.view.View view, DataBindingComponent bindingComponent) {
        // Rejects any view lacking this layout's root tag, null included.
        if (!"layout/more_list_item_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new com.pelnenix.bearing.databinding.MoreListItemBinding(bindingComponent, view);
    }
}
