/*
 * Binds a user header to a MeHeaderViewModel: it loads a rounded image view from the user's icon
 * URL and fills a text view with display text built from the root view's context. The view model
 * is observed in slot 0. Bit 1 marks a new view model or all properties changed, bit 2 marks a
 * change to field id 45, and bit 4 marks a full invalidate. The icon reloads for any of the three
 * bits, while the display text is rewritten only for bits 1 and 4.
 */
package com.pelnenix.bearing.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.RelativeLayout;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.me.viewmodel.MeHeaderViewModel;
import com.pelnenix.view.RoundedLoadableImageView;
import com.pelnenix.view.StyledTextView;
import com.pelnenix.view.StyledToolbar;

public class ViewMeHeaderBinding extends ViewDataBinding {
    private static final IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    public final RelativeLayout ccUserHeader;
    public final RoundedLoadableImageView ccUserIcon;
    public final StyledTextView ccUserInfo;
    public final StyledToolbar ccUserToolbar;
    private long mDirtyFlags = -1;
    private MeHeaderViewModel mViewModel;

    static {
        // The header container is found by its view id at index 3; it has no binding tag, so the
        // constructor does not clear its tag.
        sViewsWithIds.put(R.id.cc_user_header, 3);
    }

    public ViewMeHeaderBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 1);
        Object[] bindings = mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds);
        this.ccUserHeader = (RelativeLayout) bindings[3];
        this.ccUserIcon = (RoundedLoadableImageView) bindings[1];
        this.ccUserIcon.setTag(null);
        this.ccUserInfo = (StyledTextView) bindings[2];
        this.ccUserInfo.setTag(null);
        // The toolbar at index 0 is the layout root.
        this.ccUserToolbar = (StyledToolbar) bindings[0];
        this.ccUserToolbar.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized (this) {
            // Bit 4 is in both masks, so the first rebind loads the icon and sets the text.
            this.mDirtyFlags = 4;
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
            setViewModel((MeHeaderViewModel) variable);
        }
        return variableSet;
    }

    public void setViewModel(MeHeaderViewModel ViewModel) {
        // Registers the view model in slot 0 so that its property notifications reach
        // onChangeViewModel.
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
        return onChangeViewModel((MeHeaderViewModel) object, fieldId);
    }

    private boolean onChangeViewModel(MeHeaderViewModel ViewModel, int fieldId) {
        // _all sets bit 1, which refreshes both the icon and the text; field id 45 sets bit 2,
        // which only the icon mask 7 includes; any other id is ignored.
        if (fieldId == com.pelnenix.bearing.BR._all) {
            synchronized (this) {
                this.mDirtyFlags |= 1;
                return true;
            }
        } else if (fieldId != 45) {
            return false;
        } else {
            synchronized (this) {
                this.mDirtyFlags |= 2;
                return true;
            }
        }
    }

    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }
        String viewModelGetDisplayTextGetRootGetContext;
        String viewModelUserIconUrl;
        MeHeaderViewModel viewModel = this.mViewModel;
        if ((7 & dirtyFlags) != 0) {
            if (viewModel != null) {
                viewModelUserIconUrl = viewModel.getUserIconUrl();
            } else {
                viewModelUserIconUrl = null;
            }
        } else {
            viewModelUserIconUrl = null;
        }
        // For example, with only bit 2 pending, (5 & 2) is 0, so the text keeps its value while
        // the icon reloads.
        if ((5 & dirtyFlags) == 0 || viewModel == null) {
            viewModelGetDisplayTextGetRootGetContext = null;
        } else {
            viewModelGetDisplayTextGetRootGetContext = viewModel.getDisplayText(getRoot().getContext());
        }
        if ((7 & dirtyFlags) != 0) {
            // A null view model passes a null URL to loadIcon.
            MeHeaderViewModel.loadIcon(this.ccUserIcon, viewModelUserIconUrl);
        }
        if ((5 & dirtyFlags) != 0) {
            TextViewBindingAdapter.setText(this.ccUserInfo, viewModelGetDisplayTextGetRootGetContext);
        }
    }

    public static ViewMeHeaderBinding bind(View view, DataBindingComponent bindingComponent) {
        // Throws unless the view carries this layout's root tag.
        if ("layout/view_me_header_0".equals(view.getTag())) {
            return new ViewMeHeaderBinding(bindingComponent, view);
        }
        throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
    }
}
