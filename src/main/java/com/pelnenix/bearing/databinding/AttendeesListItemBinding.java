/*
 * Binds one attendee row layout to an AttendeeListItemViewModel and forwards row taps to an
 * AttendeePickerViewModel. Each setter stores its variable, sets a dirty bit and requests a
 * rebind. executeBindings later takes and clears those bits, then reads the attendee's name, job
 * title, organization and avatar URL and pushes text, visibility and image into the four child
 * views. The root RelativeLayout's click listener forwards to _internalCallbackOnClick, which adds
 * the view model's attendee through the click handler. mDirtyFlags is the shared state, and every
 * read or write of it is guarded by synchronized(this).
 */
package com.pelnenix.bearing.databinding;

import android.view.View;

public class AttendeesListItemBinding extends android.databinding.ViewDataBinding  implements android.databinding.generated.callback.OnClickListener.Listener {

    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = null;
    }
    // views
    public final com.pelnenix.view.RoundedLoadableImageView ccMyContactContactAvatar;
    public final android.widget.TextView ccMyContactContactName;
    public final com.pelnenix.view.StyledTextView ccMyContactOrganization;
    public final android.widget.TextView ccMyContactTitle;
    private final android.widget.RelativeLayout mboundView0;
    // variables
    private com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel.AttendeePickerViewModel mClickHandler;
    private com.pelnenix.bearing.client.eventguide.attendees.viewmodel.AttendeeListItemViewModel mViewModel;
    // listeners
    private final android.view.View.OnClickListener mCallback20;
    // dirty flag
    private long mDirtyFlags = 0xffffffffffffffffL;

    public AttendeesListItemBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // Five views are collected by position: 0 is the root, 1 the avatar, 2 the name, 3 the
        // title and 4 the organization, matching the casts below.
        final Object[] bindings = mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds);
        this.ccMyContactContactAvatar = (com.pelnenix.view.RoundedLoadableImageView) bindings[1];
        this.ccMyContactContactAvatar.setTag(null);
        this.ccMyContactContactName = (android.widget.TextView) bindings[2];
        this.ccMyContactContactName.setTag(null);
        this.ccMyContactOrganization = (com.pelnenix.view.StyledTextView) bindings[4];
        this.ccMyContactOrganization.setTag(null);
        this.ccMyContactTitle = (android.widget.TextView) bindings[3];
        this.ccMyContactTitle.setTag(null);
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // listeners
        mCallback20 = new android.databinding.generated.callback.OnClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // This assigns rather than ORs, so any pending 0x1 or 0x2 bits are replaced; 0x4
                // alone still matches the 0x6 text mask and the 0x4 listener mask, so everything
                // rebinds.
                mDirtyFlags = 0x4L;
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
        if (8 == variableId) {
            setClickHandler((com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel.AttendeePickerViewModel) variable);
        }
        else if (47 == variableId) {
            setViewModel((com.pelnenix.bearing.client.eventguide.attendees.viewmodel.AttendeeListItemViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setClickHandler(com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel.AttendeePickerViewModel clickHandler) {
        this.mClickHandler = clickHandler;
        synchronized(this) {
            // executeBindings never tests bit 0x1, so a new handler redraws nothing; it is read
            // only when a click arrives.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(8);
        super.requestRebind();
    }
    public void setViewModel(com.pelnenix.bearing.client.eventguide.attendees.viewmodel.AttendeeListItemViewModel viewModel) {
        this.mViewModel = viewModel;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(47);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // The constructor registers zero observed fields, so no field change ever triggers a
        // rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // The flags are copied and cleared under the lock so that a setter running during this
        // pass sets fresh bits and schedules another pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String jobTitle = null;
        int viewModelTextViewVisibilityViewModelJobTitle = 0;
        com.pelnenix.bearing.client.model.Attendee viewModelAttendee = null;
        int viewModelTextViewVisibilityViewModelAttendeeName = 0;
        java.lang.String orgName = null;
        java.lang.String viewModelAttendeeName = null;
        com.pelnenix.bearing.client.eventguide.attendees.viewmodel.AttendeeListItemViewModel viewModel = mViewModel;
        java.lang.String viewModelAttendeeAvatarUrl = null;
        int viewModelTextViewVisibilityViewModelAttendeeOrg = 0;

        // Mask 0x6 covers a view model change or a full invalidation; for example, flags of 0x2
        // after setViewModel give 0x2 & 0x6 = 2, so text rebinds while 0x2 & 0x4 = 0 skips the
        // listener.
        if ((dirtyFlags & 0x6L) != 0) {



                // With a null view model every string stays null and every visibility stays 0,
                // which is View.VISIBLE, so the views show empty text.
                if (viewModel != null) {
                    // read viewModel.attendee
                    viewModelAttendee = viewModel.attendee;


                    // read viewModel.attendeeName
                    viewModelAttendeeName = viewModel.getAttendeeName();
                }


                // A view model with a null attendee still supplies the name, but job title, avatar
                // URL and organization stay null.
                if (viewModelAttendee != null) {
                    // read viewModel.attendee.jobTitle
                    jobTitle = viewModelAttendee.getJobTitle();
                    // read viewModel.attendee.avatarUrl
                    viewModelAttendeeAvatarUrl = viewModelAttendee.getAvatarUrl();
                    // read viewModel.attendee.organizationName
                    orgName = viewModelAttendee.getOrganizationName();
                }

                if (viewModel != null) {
                    // read viewModel.getTextViewVisibility(viewModel.attendeeName)
                    viewModelTextViewVisibilityViewModelAttendeeName = viewModel.getTextViewVisibility(viewModelAttendeeName);
                    // read viewModel.getTextViewVisibility(viewModel.attendee.jobTitle)
                    viewModelTextViewVisibilityViewModelJobTitle = viewModel.getTextViewVisibility(jobTitle);
                    // read viewModel.getTextViewVisibility(viewModel.attendee.organizationName)
                    viewModelTextViewVisibilityViewModelAttendeeOrg = viewModel.getTextViewVisibility(orgName);
                }
        }
        if ((dirtyFlags & 0x6L) != 0) {
            // The static loader is called even when the URL is null.
            com.pelnenix.bearing.client.eventguide.attendees.viewmodel.AttendeeListItemViewModel.loadAvatarImage(this.ccMyContactContactAvatar, viewModelAttendeeAvatarUrl);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.ccMyContactContactName, viewModelAttendeeName);
            this.ccMyContactContactName.setVisibility(viewModelTextViewVisibilityViewModelAttendeeName);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.ccMyContactOrganization, orgName);
            this.ccMyContactOrganization.setVisibility(viewModelTextViewVisibilityViewModelAttendeeOrg);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.ccMyContactTitle, jobTitle);
            this.ccMyContactTitle.setVisibility(viewModelTextViewVisibilityViewModelJobTitle);
        }
        // The click listener is attached only on a full invalidation, such as the first pass after
        // construction.
        if ((dirtyFlags & 0x4L) != 0) {

            this.mboundView0.setOnClickListener(mCallback20);
        }
    }
    // Listener Stub Implementations
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel.AttendeePickerViewModel clickHandler = mClickHandler;
        // Fields are copied to locals so that a setter running concurrently cannot change them
        // between the null check and the call.
        com.pelnenix.bearing.client.eventguide.attendees.viewmodel.AttendeeListItemViewModel viewModel = mViewModel;

        // A tap before both variables are set does nothing.
        if (clickHandler != null && viewModel != null) {




            clickHandler.addAttendee(viewModel.attendee);
        }
    }
    public static com.pelnenix.bearing.databinding.AttendeesListItemBinding inflate(android.view.LayoutInflater inflater, android.view.ViewGroup root, boolean attachToRoot) {
        // Delegates with the default binding component.
        return inflate(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    public static com.pelnenix.bearing.databinding.AttendeesListItemBinding inflate(android.view.LayoutInflater inflater, android.view.ViewGroup root, boolean attachToRoot, android.databinding.DataBindingComponent bindingComponent) {
        return android.databinding.DataBindingUtil.<AttendeesListItemBinding>inflate(inflater, com.pelnenix.bearing.R.layout.attendees_list_item, root, attachToRoot, bindingComponent);
    }
    public static com.pelnenix.bearing.databinding.AttendeesListItemBinding bind(android.view.View view, android.databinding.DataBindingComponent bindingComponent) {
        // The root view must carry this layout's tag; any other view is rejected with a
        // RuntimeException before the constructor casts its children.
        if (!"layout/attendees_list_item_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new com.pelnenix.bearing.databinding.AttendeesListItemBinding(bindingComponent, view);
    }
}
