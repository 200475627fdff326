/*
 * Binds a list row (icon, title, badge and a clickable container) to a MeListItemViewModel and
 * observes that model for property changes. setViewModel registers the model in observable slot 0,
 * so later notifications reach onFieldChange, which sets one dirty bit per known property.
 * executeBindings then reads only the properties whose bit, the model bit 0x1 or the
 * full-invalidation bit 0x10 is set, and updates only the matching views. The badge count is read
 * only when the model reports that it is badged. Row clicks go to the model's onClick with the
 * clicked view.
 */
package com.pelnenix.bearing.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.databinding.generated.callback.OnClickListener;
import android.view.View;

public class MeListItemBinding extends ViewDataBinding implements OnClickListener.Listener {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final android.util.SparseIntArray sViewsWithIds = null;
    // views
    public final com.pelnenix.view.StyledTextView listItemBadge;
    public final android.widget.RelativeLayout listItemComplex;
    public final com.pelnenix.view.StyledImageView listItemIcon;
    public final android.widget.TextView listItemTitle;
    // variables
    private com.pelnenix.bearing.client.eventguide.me.viewmodel.MeListItemViewModel mViewModel;
    /**
     * Bits: 0x1 model replaced or all properties changed, 0x2 icon, 0x4 title, 0x8 badge, 0x10
     * full invalidation; 0x20 and 0x40 are set only on executeBindings' local copy.
     */
    private long mDirtyFlags = -1L;
    // listeners
    private final View.OnClickListener mCallback5;

    public MeListItemBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 1);
        // Views by index: 0 container, 1 icon, 2 title, 3 badge.
        final Object[] bindings = mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds);
        this.listItemBadge = (com.pelnenix.view.StyledTextView) bindings[3];
        this.listItemBadge.setTag(null);
        this.listItemComplex = (android.widget.RelativeLayout) bindings[0];
        this.listItemComplex.setTag(null);
        this.listItemIcon = (com.pelnenix.view.StyledImageView) bindings[1];
        this.listItemIcon.setTag(null);
        this.listItemTitle = (android.widget.TextView) bindings[2];
        this.listItemTitle.setTag(null);
        setRootTag(root);
        // listeners
        mCallback5 = new OnClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 0x10 lies in every read mask (0x13, 0x15, 0x19) and the listener check, so a full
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
            setViewModel((com.pelnenix.bearing.client.eventguide.me.viewmodel.MeListItemViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewModel(com.pelnenix.bearing.client.eventguide.me.viewmodel.MeListItemViewModel ViewModel) {
        // Moves observable slot 0 from any previous model to this one, so onFieldChange hears only
        // from the current model.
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
        // Slot 0 is the one setViewModel registers the view model in.
        switch (localFieldId) {
            case 0 :
                return onChangeViewModel((com.pelnenix.bearing.client.eventguide.me.viewmodel.MeListItemViewModel) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModel(com.pelnenix.bearing.client.eventguide.me.viewmodel.MeListItemViewModel ViewModel, int fieldId) {
        // BR._all means any property may have changed, so it is treated like replacing the model
        // (bit 0x1).
        if (fieldId == com.pelnenix.bearing.BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == 15) {
            // Field id 15 sets 0x2, which only the icon mask 0x13 includes, so only the icon
            // reloads.
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        else if (fieldId == 43) {
            // Field id 43 sets 0x4, which only the title mask 0x15 includes.
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        else if (fieldId == 3) {
            // Field id 3 sets 0x8, which only the badge mask 0x19 includes.
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        // Other field ids return false and leave the binding clean.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        int icon = 0;
        java.lang.String title = null;
        boolean badged = false;
        com.pelnenix.bearing.client.eventguide.me.viewmodel.MeListItemViewModel viewModel = mViewModel;
        int badgeCount = 0;

        // 0x1f covers bits 0x1 through 0x10; with none of them set no property is read.
        if ((dirtyFlags & 0x1fL) != 0) {
                // Example: flags 0x4 (title only) give 0x4 & 0x13 == 0 so the icon is skipped, 0x4
                // & 0x15 != 0 so the title is read, and 0x4 & 0x19 == 0 so the badge is skipped.
                if ((dirtyFlags & 0x13L) != 0) {
                    if (viewModel != null) {
                        // read viewModel.icon
                        icon = viewModel.getIcon();
                    }
                }
                if ((dirtyFlags & 0x15L) != 0) {
                    if (viewModel != null) {
                        // read viewModel.title
                        title = viewModel.getTitle();
                    }
                }
                if((dirtyFlags & 0x19L) != 0) {
                    if (viewModel != null) {
                        // read viewModel.badged
                        badged = viewModel.isBadged();
                    }
                    // 0x40 requests the badge count, 0x20 marks no badge
                    if(badged) {
                            dirtyFlags |= 0x40L;
                    }
                    else {
                            dirtyFlags |= 0x20L;
                    }
                }
        }
        // The count is read only when badged was found true, so an unbadged item never queries it.
        if ((dirtyFlags & 0x40L) != 0) {

                if (viewModel != null) {
                    // read viewModel.badgeCount
                    badgeCount = viewModel.getBadgeCount();
                }
        }

        if((dirtyFlags & 0x19L) != 0) {
                // Example: badged with count 5 passes 5; not badged passes 0 whatever the count.
                com.pelnenix.bearing.client.eventguide.me.viewmodel.MeListItemViewModel.loadBadge(this.listItemBadge, ((badged) ? (badgeCount) : 0));
        }
        if ((dirtyFlags & 0x10L) != 0) {
            // Attached only on full invalidation; the callback reads mViewModel at click time, so
            // a new model needs no re-attachment.
            this.listItemComplex.setOnClickListener(mCallback5);
        }
        if ((dirtyFlags & 0x13L) != 0) {
                com.pelnenix.bearing.client.eventguide.me.viewmodel.MeListItemViewModel.loadImage(this.listItemIcon, icon);
        }
        if ((dirtyFlags & 0x15L) != 0) {
            // With a null view model, title stays null and is set as such.
            this.listItemTitle.setText(title);
        }
    }
    // callback impls
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        com.pelnenix.bearing.client.eventguide.me.viewmodel.MeListItemViewModel viewModel = mViewModel;
        // viewModel != null
        boolean viewModelJavaLangObjectNull = false;
        viewModelJavaLangObjectNull = (viewModel) != (null);
        if (viewModelJavaLangObjectNull) {
            // While no view model is set, clicks are ignored.
            viewModel.onClick(callbackArg_0);
        }
    }
    public static MeListItemBinding inflate(android.view.LayoutInflater inflater, android.view.ViewGroup root, boolean attachToRoot) {
        // Uses the default DataBindingComponent.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    public static MeListItemBinding inflate(android.view.LayoutInflater inflater, android.view.ViewGroup root, boolean attachToRoot, DataBindingComponent bindingComponent) {
        // DataBindingUtil inflates R.layout.me_list_item; the cast expects that layout to map to
        // this class.
        return (com.pelnenix.bearing.databinding.MeListItemBinding)DataBindingUtil.<ViewDataBinding>inflate(inflater, com.pelnenix.bearing.R.layout.me_list_item, root, attachToRoot, bindingComponent);
    }
    public static MeListItemBinding bind(android.view.View view, DataBindingComponent bindingComponent) {
        // Rejects any view lacking this layout's root tag, null included.
        if (!"layout/me_list_item_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new com.pelnenix.bearing.databinding.MeListItemBinding(bindingComponent, view);
    }
}
