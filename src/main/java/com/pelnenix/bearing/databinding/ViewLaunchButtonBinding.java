/*
 * Binds a single StyledLaunchButton to a StyledLaunchButtonViewModel, taking its text, hint, tag,
 * click listener and image from the view model. The view model is registered as an observable in
 * slot 0, and onChangeViewModel maps each notified field id to its own dirty bit, so a change to
 * one property rewrites only that view property. executeBindings builds one mask per property from
 * that property's bit plus bit 1 (view model replaced or all properties changed) and bit 64 (full
 * invalidate).
 */
package com.pelnenix.bearing.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.util.SparseIntArray;
import android.view.View;

import com.pelnenix.bearing.client.eventguide.controller.viewmodel.StyledLaunchButtonViewModel;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.view.StyledLaunchButton;
import com.pelnenix.view.util.ImageSource;

public class ViewLaunchButtonBinding extends ViewDataBinding {
    private static final IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;
    public final StyledLaunchButton ccEventGuideLaunchButton;
    private long mDirtyFlags = -1;
    private StyledLaunchButtonViewModel mViewModel;

    public ViewLaunchButtonBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 1);
        // The button is the layout root and the only bound view, at index 0.
        this.ccEventGuideLaunchButton = (StyledLaunchButton) mapBindings(bindingComponent, root, 1, sIncludes, sViewsWithIds)[0];
        this.ccEventGuideLaunchButton.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized (this) {
            // Bit 64 is part of every mask in executeBindings, so a full invalidate rewrites all
            // five properties.
            this.mDirtyFlags = 64;
        }
        requestRebind();
    }

    public boolean hasPendingBindings() {
        synchronized (this) {
            if (this.mDirtyFlags != 0) {
                return true;
            }
            return false;
        }
    }

    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        if (47 != variableId) {
            variableSet = false;
        } else {
            setViewModel((StyledLaunchButtonViewModel) variable);
        }
        return variableSet;
    }

    public void setViewModel(StyledLaunchButtonViewModel ViewModel) {
        // Registering before storing routes the new view model's property notifications to
        // onFieldChange through slot 0.
        updateRegistration(0, ViewModel);
        this.mViewModel = ViewModel;
        synchronized (this) {
            this.mDirtyFlags |= 1;
        }
        notifyPropertyChanged(47);
        super.requestRebind();
    }

    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        if (localFieldId != 0) {
            return false;
        }
        return onChangeViewModel((StyledLaunchButtonViewModel) object, fieldId);
    }

    private boolean onChangeViewModel(StyledLaunchButtonViewModel ViewModel, int fieldId) {
        // _all maps to bit 1, which every property mask contains, so it refreshes everything;
        // field ids 41, 13, 40, 29 and 17 map to bits 2, 4, 8, 16 and 32; any other id returns
        // false and schedules nothing.
        if (fieldId == com.pelnenix.bearing.BR._all) {
            synchronized (this) {
                this.mDirtyFlags |= 1;
            }
        } else if (fieldId == 41) {
            synchronized (this) {
                this.mDirtyFlags |= 2;
            }
        } else if (fieldId == 13) {
            synchronized (this) {
                this.mDirtyFlags |= 4;
            }
        } else if (fieldId == 40) {
            synchronized (this) {
                this.mDirtyFlags |= 8;
            }
        } else if (fieldId == 29) {
            synchronized (this) {
                this.mDirtyFlags |= 16;
            }
        } else if (fieldId != 17) {
            return false;
        } else {
            synchronized (this) {
                this.mDirtyFlags |= 32;
            }
        }
        return true;
    }

    protected void executeBindings() {
        String viewModelHint;
        View.OnClickListener viewModelOnClickListener;
        ImageSource viewModelImageSource;
        ILoadable viewModelGetFallbackLoadableGetRootGetContext;
        Object viewModelTag;
        String viewModelText;
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }
        StyledLaunchButtonViewModel viewModel = this.mViewModel;
        // 127 is the union of all bits. Each value below is fetched only when its own mask is set
        // and a view model exists, and otherwise stays null.
        if ((127 & dirtyFlags) != 0) {
            // For example, a notification for field id 41 sets bit 2 alone, so only mask 67
            // (64+2+1) matches, and only getText is called and written.
            if ((69 & dirtyFlags) == 0 || viewModel == null) {
                viewModelHint = null;
            } else {
                viewModelHint = viewModel.getHint();
            }
            if ((81 & dirtyFlags) == 0 || viewModel == null) {
                viewModelOnClickListener = null;
            } else {
                viewModelOnClickListener = viewModel.getOnClickListener();
            }
            if ((97 & dirtyFlags) == 0 || viewModel == null) {
                viewModelImageSource = null;
                viewModelGetFallbackLoadableGetRootGetContext = null;
            } else {
                viewModelImageSource = viewModel.getImageSource();
                // The fallback loadable is built from the root view's context and is passed to
                // loadImage along with the image source.
                viewModelGetFallbackLoadableGetRootGetContext = viewModel.getFallbackLoadable(getRoot().getContext());
            }
            if ((73 & dirtyFlags) == 0 || viewModel == null) {
                viewModelTag = null;
            } else {
                viewModelTag = viewModel.getTag();
            }
            if ((67 & dirtyFlags) == 0 || viewModel == null) {
                viewModelText = null;
            } else {
                viewModelText = viewModel.getText();
            }
        } else {
            viewModelHint = null;
            viewModelOnClickListener = null;
            viewModelImageSource = null;
            viewModelGetFallbackLoadableGetRootGetContext = null;
            viewModelTag = null;
            viewModelText = null;
        }
        // With a null view model the values stay null and are still written, which clears the
        // text, hint, tag and listener.
        if ((67 & dirtyFlags) != 0) {
            TextViewBindingAdapter.setText(this.ccEventGuideLaunchButton, viewModelText);
        }
        if ((69 & dirtyFlags) != 0) {
            this.ccEventGuideLaunchButton.setHint(viewModelHint);
        }
        if ((73 & dirtyFlags) != 0) {
            // Overwrites the button's tag with the view model's tag; the binding tag was already
            // cleared in the constructor.
            this.ccEventGuideLaunchButton.setTag(viewModelTag);
        }
        if ((81 & dirtyFlags) != 0) {
            this.ccEventGuideLaunchButton.setOnClickListener(viewModelOnClickListener);
        }
        if ((97 & dirtyFlags) != 0) {
            // Delegates image loading to the view model's static loadImage, passing the image
            // source and the fallback loadable.
            StyledLaunchButtonViewModel.loadImage(this.ccEventGuideLaunchButton, viewModelImageSource, viewModelGetFallbackLoadableGetRootGetContext);
        }
    }

    public static ViewLaunchButtonBinding bind(View view, DataBindingComponent bindingComponent) {
        // Throws unless the view carries this layout's root tag.
        if ("layout/view_launch_button_0".equals(view.getTag())) {
            return new ViewLaunchButtonBinding(bindingComponent, view);
        }
        throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
    }
}
