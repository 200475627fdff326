/*
 * Binds one attendee row of an appointment detail list. It holds the row's views and two
 * variables, a view model and a last-item flag, and it watches the view model's observable
 * appointment state. Each setter or observed change ORs a bit into mDirtyFlags and requests a
 * rebind. executeBindings later takes and clears those bits and updates only the views that depend
 * on them. A tap on the row goes through mCallback3 to _internalCallbackOnClick, which forwards it
 * to the view model's showDetailPage.
 */
package com.pelnenix.bearing.databinding;

import android.view.View;

import com.pelnenix.bearing.R;

public class AppointmentDetailRowAttendeesBinding extends android.databinding.ViewDataBinding  implements android.databinding.generated.callback.OnClickListener.Listener {

    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Views that carry only an id, with no binding expression, are found by id. The values 7, 8
     * and 9 are their slots in the bindings array, after the tagged views in slots 0 to 6.
     */
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();
    static {
        sViewsWithIds.put(R.id.image_view, 7);
        sViewsWithIds.put(R.id.default_person_initials, 8);
        sViewsWithIds.put(R.id.progress_bar, 9);
    }
    // views
    public final android.widget.TextView defaultPersonInitials;
    public final com.pelnenix.view.RoundedLoadableImageView imageView;
    private final android.widget.RelativeLayout mboundView0;
    public final android.widget.ProgressBar progressBar;
    public final com.pelnenix.view.PersonAvatarPendingImageLayout viewAppointmentAttendeeAvatarContainer;
    public final android.widget.TextView viewAppointmentAttendeeName;
    public final android.widget.TextView viewAppointmentAttendeeStatus;
    public final android.widget.TextView viewAppointmentAttendeeTitleAndCompany;
    public final android.widget.ImageView viewDetailActionIcon;
    public final android.view.View viewSessionDetailPresenterDivider;
    // variables
    private boolean mIsLastListItem;
    private com.pelnenix.bearing.client.eventguide.detail.appointment.AppointmentAttendeeViewModel mViewModel;
    // listeners
    private final android.view.View.OnClickListener mCallback3;
    // dirty flag
    private long mDirtyFlags = 0xffffffffffffffffL;

    public AppointmentDetailRowAttendeesBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // The 1 reserves one observable-field slot, used as local id 0 for the attendee's
        // appointmentState.
        super(bindingComponent, root, 1);
        // Walks the layout once and returns 10 views: slots 0 to 6 come from binding tags in the
        // layout, and slots 7 to 9 come from sViewsWithIds.
        final Object[] bindings = mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds);
        this.defaultPersonInitials = (android.widget.TextView) bindings[8];
        this.imageView = (com.pelnenix.view.RoundedLoadableImageView) bindings[7];
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        // Once each bound view is captured, the tag that marked it for mapBindings is reset to
        // null, here and below; the id-only views in slots 7 to 9 get no such call.
        this.mboundView0.setTag(null);
        this.progressBar = (android.widget.ProgressBar) bindings[9];
        this.viewAppointmentAttendeeAvatarContainer = (com.pelnenix.view.PersonAvatarPendingImageLayout) bindings[1];
        this.viewAppointmentAttendeeAvatarContainer.setTag(null);
        this.viewAppointmentAttendeeName = (android.widget.TextView) bindings[3];
        this.viewAppointmentAttendeeName.setTag(null);
        this.viewAppointmentAttendeeStatus = (android.widget.TextView) bindings[5];
        this.viewAppointmentAttendeeStatus.setTag(null);
        this.viewAppointmentAttendeeTitleAndCompany = (android.widget.TextView) bindings[4];
        this.viewAppointmentAttendeeTitleAndCompany.setTag(null);
        this.viewDetailActionIcon = (android.widget.ImageView) bindings[2];
        this.viewDetailActionIcon.setTag(null);
        this.viewSessionDetailPresenterDivider = (android.view.View) bindings[6];
        this.viewSessionDetailPresenterDivider.setTag(null);
        setRootTag(root);
        // listeners
        mCallback3 = new android.databinding.generated.callback.OnClickListener(this, 1);
        // Replaces the all-ones initial flags with only the full-rebind bit.
        invalidateAll();
    }

    /**
     * Sets bit 0x8, which is part of every mask in executeBindings (0xa, 0xc, 0xd), so the next
     * pass refreshes every view; requestRebind schedules that pass.
     */
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x8L;
        }
        requestRebind();
    }

    /**
     * True while any dirty bit is set, that is, between a setter or field change and the next
     * executeBindings.
     */
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Routes a generic variable by its generated id: 21 goes to setIsLastListItem and 47 to
     * setViewModel, while any other id is ignored and reported with false. A null or non-Boolean
     * value for id 21 fails the cast or the unboxing and throws.
     */
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        if (21 == variableId) {
            setIsLastListItem((boolean) variable);
        }
        else if (47 == variableId) {
            setViewModel((com.pelnenix.bearing.client.eventguide.detail.appointment.AppointmentAttendeeViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Marks bit 0x2, which feeds only the divider's visibility.
     */
    public void setIsLastListItem(boolean IsLastListItem) {
        this.mIsLastListItem = IsLastListItem;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(21);
        super.requestRebind();
    }
    /**
     * Marks bit 0x4; on the next pass the new model's attendee fields, clickability and
     * appointment state are all read again.
     */
    public void setViewModel(com.pelnenix.bearing.client.eventguide.detail.appointment.AppointmentAttendeeViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(47);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Only local id 0 is ever registered, through updateRegistration in executeBindings, so
        // any other id causes no rebind.
        switch (localFieldId) {
            case 0 :
                return onChangeViewModelAttendeeAppointmentState((android.databinding.ObservableField<com.pelnenix.bearing.client.model.ScheduleItemInvitee.State>) object, fieldId);
        }
        return false;
    }
    /**
     * Only a whole-field notification marks bit 0x1 and returns true, which tells the base class a
     * rebind is needed; any other field id returns false.
     */
    private boolean onChangeViewModelAttendeeAppointmentState(android.databinding.ObservableField<com.pelnenix.bearing.client.model.ScheduleItemInvitee.State> ViewModelAttendeeAppointmentState, int fieldId) {
        // field id 0 means the observed field as a whole changed
        if (fieldId == com.pelnenix.bearing.BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Takes and clears the flags under the lock, so a setter that runs while the views are
        // being updated sets fresh bits for the next pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        boolean isLastListItem = mIsLastListItem;
        boolean jAVA_OBJECTNull = false;
        com.pelnenix.bearing.client.eventguide.detail.appointment.AppointmentAttendeeViewModel viewModel = mViewModel;
        com.pelnenix.bearing.client.eventguide.detail.model.AppointmentAttendee viewModelAttendee = null;
        java.lang.String viewModelAttendeeInitials = null;
        java.lang.String viewModelAttendeeName = null;
        android.databinding.ObservableField<com.pelnenix.bearing.client.model.ScheduleItemInvitee.State> viewModelAttendeeAppointmentState = null;
        int viewModelGetTextViewVisibilityViewModelAttendeeName = 0;
        java.lang.String viewModelAttendeeDetailUrl = null;
        int textUtilsIsEmptyViewModelAttendeeDetailUrlViewINVISIBLEViewVISIBLE = 0;
        java.lang.String viewModelAttendeeAvatarUrl = null;
        com.pelnenix.bearing.client.model.ScheduleItemInvitee.State viewModelAttendeeAppointmentStateGet = null;
        java.lang.String viewModelAttendeeTitleAndCompany = null;
        int isLastListItemViewViewGONEViewVISIBLE = 0;
        int viewModelGetTextViewVisibilityViewModelAttendeeTitleAndCompany = 0;

        // 0xa is the last-item flag (0x2) or a full rebind (0x8).
        if ((dirtyFlags & 0xaL) != 0) {


            if ((dirtyFlags & 0xaL) != 0) {
                if(isLastListItem) {
                        dirtyFlags |= 0x80L;
                }
                else {
                        dirtyFlags |= 0x40L;
                }
            }


                // read isLastListItem ? View.GONE : View.VISIBLE
                isLastListItemViewViewGONEViewVISIBLE = ((isLastListItem) ? (android.view.View.GONE) : (android.view.View.VISIBLE));
        }
        // 0xd covers appointment state (0x1), view model (0x4) and full rebind (0x8). A state-only
        // change (0x1) reads the attendee and the state again here but skips the 0xc block, so
        // only the status text is updated.
        if ((dirtyFlags & 0xdL) != 0) {


                // read viewModel != null ? viewModel.attendee : null
                viewModelAttendee = ((viewModel) != (null)) ? viewModel.attendee : null;

            // 0xc (view model or full rebind) guards the fields that change only with the model; a
            // null model or attendee leaves every string null.
            if ((dirtyFlags & 0xcL) != 0) {

                    // read viewModel != null
                    jAVA_OBJECTNull = (viewModel) != (null);

                if (viewModelAttendee != null) {
                    // read viewModel.attendee.name
                    viewModelAttendeeName = viewModelAttendee.getName();
                    // read viewModel.attendee.initials
                    viewModelAttendeeInitials = viewModelAttendee.getInitials();
                    // read viewModel.attendee.avatarUrl
                    viewModelAttendeeAvatarUrl = viewModelAttendee.getAvatarUrl();
                    // read viewModel.attendee.detailUrl
                    viewModelAttendeeDetailUrl = viewModelAttendee.getDetailUrl();
                    // read viewModel.attendee.titleAndCompany
                    viewModelAttendeeTitleAndCompany = viewModelAttendee.getTitleAndCompany();
                }


                    // read (viewModel != null) ? (viewModel.getTextViewVisibility(viewModelAttendeeName)) : (0)
                    viewModelGetTextViewVisibilityViewModelAttendeeName = ((jAVA_OBJECTNull) ? (viewModel.getTextViewVisibility(viewModelAttendeeName)) : (0));
                    // read (viewModel != null) ? (viewModel.getTextViewVisibility(viewModelAttendeeTitleAndCompany)) : (0)
                    viewModelGetTextViewVisibilityViewModelAttendeeTitleAndCompany = ((jAVA_OBJECTNull) ? (viewModel.getTextViewVisibility(viewModelAttendeeTitleAndCompany)) : (0));
                    // read TextUtils.isEmpty(viewModelAttendeeDetailUrl)
                    jAVA_OBJECTNull = android.text.TextUtils.isEmpty(viewModelAttendeeDetailUrl);
                    // By here jAVA_OBJECTNull holds TextUtils.isEmpty(detailUrl) rather than the
                    // null check, and it is then inverted to mean "has a detail url". A url of ""
                    // or null gives an INVISIBLE action icon and, through setClickable, a row that
                    // can't be tapped.
                    if((dirtyFlags & 0xcL) != 0) {
                            if(jAVA_OBJECTNull) {
                                dirtyFlags |= 0x20L;
                                    dirtyFlags |= 0x200L;
                            }
                            else {
                                dirtyFlags |= 0x10L;
                                    dirtyFlags |= 0x100L;
                            }
                    }


                    // read TextUtils.isEmpty(viewModelAttendeeDetailUrl) ? View.INVISIBLE : View.VISIBLE
                    textUtilsIsEmptyViewModelAttendeeDetailUrlViewINVISIBLEViewVISIBLE = ((jAVA_OBJECTNull) ? (android.view.View.INVISIBLE) : (android.view.View.VISIBLE));

                // read TextUtils.isEmpty(viewModelAttendeeDetailUrl) ? false : true
                jAVA_OBJECTNull = ((jAVA_OBJECTNull) ? (false) : (true));
            }


                if (viewModelAttendee != null) {
                    // read viewModel.attendee.appointmentState
                    viewModelAttendeeAppointmentState = viewModelAttendee.appointmentState;
                }
            // Registers the current state observable in slot 0 in place of any earlier one, so the
            // row follows the state of whichever attendee it shows now; a null observable leaves
            // nothing watched.
            updateRegistration(0, viewModelAttendeeAppointmentState);


                if (viewModelAttendeeAppointmentState != null) {
                    // read viewModel.attendee.appointmentState.get()
                    viewModelAttendeeAppointmentStateGet = viewModelAttendeeAppointmentState.get();
                }
        }
        // batch finished
        if ((dirtyFlags & 0xcL) != 0) {

            // setOnClickListener makes the view clickable, so setClickable has to come after it
            // for a row without a detail url to end up unclickable.
            this.mboundView0.setOnClickListener(mCallback3);
            this.mboundView0.setClickable(jAVA_OBJECTNull);
            // The avatar url and the initials are passed together; with a null attendee both are
            // null.
            com.pelnenix.bearing.client.eventguide.detail.appointment.AppointmentAttendeeViewModel.loadAvatarImage(this.viewAppointmentAttendeeAvatarContainer, viewModelAttendeeAvatarUrl, viewModelAttendeeInitials);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.viewAppointmentAttendeeName, viewModelAttendeeName);
            // With a null model the visibility stays 0, which is View.VISIBLE.
            this.viewAppointmentAttendeeName.setVisibility(viewModelGetTextViewVisibilityViewModelAttendeeName);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.viewAppointmentAttendeeTitleAndCompany, viewModelAttendeeTitleAndCompany);
            this.viewAppointmentAttendeeTitleAndCompany.setVisibility(viewModelGetTextViewVisibilityViewModelAttendeeTitleAndCompany);
            this.viewDetailActionIcon.setVisibility(textUtilsIsEmptyViewModelAttendeeDetailUrlViewINVISIBLEViewVISIBLE);
        }
        if ((dirtyFlags & 0xdL) != 0) {

            // Runs on state-only changes too; a null attendee or a null observable passes a null
            // state.
            com.pelnenix.bearing.client.eventguide.detail.appointment.AppointmentAttendeeViewModel.loadAppointmentState(this.viewAppointmentAttendeeStatus, viewModelAttendeeAppointmentStateGet);
        }
        if ((dirtyFlags & 0xaL) != 0) {

            // The last row hides its divider with GONE, and the other rows show it.
            this.viewSessionDetailPresenterDivider.setVisibility(isLastListItemViewViewGONEViewVISIBLE);
        }
    }
    // callback impls
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        // viewModel != null
        boolean jAVA_OBJECTNull = false;
        // viewModel
        com.pelnenix.bearing.client.eventguide.detail.appointment.AppointmentAttendeeViewModel viewModel = mViewModel;

        // Reads mViewModel at tap time, so a model set after binding is the one used, and a null
        // model makes the tap do nothing.
        jAVA_OBJECTNull = (viewModel) != (null);
        if (jAVA_OBJECTNull) {



            viewModel.showDetailPage(callbackArg_0);
        }
    }
    /**
     * Uses the default DataBindingComponent from DataBindingUtil.
     */
    public static AppointmentDetailRowAttendeesBinding inflate(android.view.LayoutInflater inflater, android.view.ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    public static AppointmentDetailRowAttendeesBinding inflate(android.view.LayoutInflater inflater, android.view.ViewGroup root, boolean attachToRoot, android.databinding.DataBindingComponent bindingComponent) {
        // Inflates appointment_detail_row_attendees with the given component.
        return android.databinding.DataBindingUtil.<AppointmentDetailRowAttendeesBinding>inflate(inflater, com.pelnenix.bearing.R.layout.appointment_detail_row_attendees, root, attachToRoot, bindingComponent);
    }
    public static AppointmentDetailRowAttendeesBinding bind(android.view.View view, android.databinding.DataBindingComponent bindingComponent) {
        // Rejects a view not inflated from this layout by checking its root tag; the message
        // includes the tag found, which may be null.
        if (!"layout/appointment_detail_row_attendees_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new AppointmentDetailRowAttendeesBinding(bindingComponent, view);
    }
}
