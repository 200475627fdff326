/*
 * Binds an event view model onto a row with an icon and a title. setViewModel stores the model and
 * sets a dirty bit. executeBindings reads the name and icon URL, passes the URL to loadEventIcon,
 * passes a non-empty flag to setViewVisibility and sets the title. The model is not registered for
 * property changes, so new values appear only after setViewModel is called again or the binding is
 * invalidated.
 */
package com.pelnenix.bearing.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnenix.bearing.client.eventguide.guide.viewmodel.EventLockupViewModel;
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.EventLockupViewModelKt;
import com.pelnenix.bearing.client.util.BindingAdaptersKt;

public class EventLockupLayoutBinding extends ViewDataBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = null;
    }
    public final ImageView eventLockupIcon;
    public final LinearLayout eventLockupLayout;
    public final TextView eventLockupTitle;
    private EventLockupViewModel mViewModel;
    /**
     * 0x1 means a new model and 0x2 a full invalidation; the constructor's invalidateAll
     * overwrites -1 with 0x2.
     */
    private long mDirtyFlags = -1L;

    public EventLockupLayoutBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // Three slots: 0 is the root row, 1 the icon and 2 the title.
        final Object[] bindings = mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds);
        this.eventLockupIcon = (android.widget.ImageView) bindings[1];
        this.eventLockupIcon.setTag(null);
        this.eventLockupLayout = (android.widget.LinearLayout) bindings[0];
        this.eventLockupLayout.setTag(null);
        this.eventLockupTitle = (android.widget.TextView) bindings[2];
        this.eventLockupTitle.setTag(null);
        setRootTag(root);
        invalidateAll();
    }
    @Override
    public void invalidateAll() {
        synchronized(this) {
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
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        // viewModel
        if (47 == variableId) {
            setViewModel((EventLockupViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewModel(EventLockupViewModel ViewModel) {
        // The model is only stored, not passed to updateRegistration, which is why onFieldChange
        // returns false.
        this.mViewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(47);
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
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }

        java.lang.String viewModelEventName = null;
        java.lang.String viewModelEventIconUrl = null;
        boolean viewModelEventIconUrlNotEmpty = false;
        EventLockupViewModel viewModel = mViewModel;

        // Either bit triggers a full reread, because there is only one input.
        if ((dirtyFlags & 0x3L) != 0) {


                // With a null model both strings stay null, so the icon flag below is false and
                // the title is set to null.
                if (viewModel != null) {
                    // read viewModel.eventName
                    viewModelEventName = viewModel.getEventName();
                    // read viewModel.eventIconUrl
                    viewModelEventIconUrl = viewModel.getEventIconUrl();
                }


                // read !TextUtils.isEmpty(viewModel.eventIconUrl)
                viewModelEventIconUrlNotEmpty = !TextUtils.isEmpty(viewModelEventIconUrl);
        }
        if ((dirtyFlags & 0x3L) != 0) {

            // loadEventIcon is called even for a null or empty URL; the visibility flag is passed
            // separately to setViewVisibility.
            EventLockupViewModelKt.loadEventIcon(this.eventLockupIcon, viewModelEventIconUrl);
            BindingAdaptersKt.setViewVisibility(this.eventLockupIcon, viewModelEventIconUrlNotEmpty);
            TextViewBindingAdapter.setText(this.eventLockupTitle, viewModelEventName);
        }
    }
    public static EventLockupLayoutBinding bind(View view, DataBindingComponent bindingComponent) {
        // The view must carry this layout's tag; otherwise a RuntimeException is thrown.
        if (!"layout/event_lockup_layout_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new EventLockupLayoutBinding(bindingComponent, view);
    }
}
