/*
 * Binds one invitation row to an InvitationsListItemViewModel. It shows the requester label, the
 * appointment's name, date and location, and accept and decline buttons whose text and enabled
 * state follow the appointment's observable state. Besides reacting to setViewModel, the binding
 * watches viewModel.appointment.appointmentState in local field slot 0, so a state change alone
 * refreshes the buttons. mDirtyFlags uses 0x1 for a state change, 0x2 for a new model and 0x4 for
 * a full invalidate; each block in executeBindings is gated by its own mask. Three click wrappers
 * send row, accept and decline taps to navigateToDetailPage, acceptAppointment and
 * declineAppointment.
 */
package com.pelnenix.bearing.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.invitations.viewmodel.InvitationsListItemViewModel;

public class InvitationsListItemBinding extends ViewDataBinding implements android.databinding.generated.callback.OnClickListener.Listener {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Views that have no binding expression are found by resource id and placed at indexes 8 and
     * 9, after the eight tagged views.
     */
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.view_appointment_location_icon, 8);
        sViewsWithIds.put(R.id.appointment_status_container, 9);
    }
    // views
    public final com.pelnenix.view.StyledMaterialButton acceptButton;
    /**
     * Comes from sViewsWithIds, so the constructor leaves its tag untouched.
     */
    public final com.pelnenix.view.BoundedLinearLayout appointmentStatusContainer;
    public final com.pelnenix.view.StyledMaterialButton declineButton;
    public final android.widget.TextView viewAppointmentDate;
    public final android.widget.TextView viewAppointmentLocation;
    public final android.widget.RelativeLayout viewAppointmentLocationContainer;
    public final com.pelnenix.view.StyledImageView viewAppointmentLocationIcon;
    public final android.widget.TextView viewAppointmentName;
    public final android.widget.TextView viewAppointmentRequester;
    public final android.widget.LinearLayout viewInvitationsListItem;
    // variables
    private InvitationsListItemViewModel mViewModel;
    // listeners
    private final android.view.View.OnClickListener mCallback16;
    private final android.view.View.OnClickListener mCallback17;
    private final android.view.View.OnClickListener mCallback18;

    /**
     * Every bit starts set; the constructor's invalidateAll then narrows it to 0x4.
     */
    private long mDirtyFlags = -1L;

    public InvitationsListItemBinding(DataBindingComponent bindingComponent, View root) {
        // The 1 reserves one observable slot, the one that updateRegistration(0, ...) fills and
        // onFieldChange receives as localFieldId 0.
        super(bindingComponent, root, 1);
        // Ten slots: 0 to 7 hold the tagged views, and 8 and 9 hold the id-mapped icon and status
        // container.
        final Object[] bindings = mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds);
        this.acceptButton = (com.pelnenix.view.StyledMaterialButton) bindings[6];
        this.acceptButton.setTag(null);
        this.appointmentStatusContainer = (com.pelnenix.view.BoundedLinearLayout) bindings[9];
        this.declineButton = (com.pelnenix.view.StyledMaterialButton) bindings[7];
        this.declineButton.setTag(null);
        this.viewAppointmentDate = (android.widget.TextView) bindings[3];
        this.viewAppointmentDate.setTag(null);
        this.viewAppointmentLocation = (android.widget.TextView) bindings[5];
        this.viewAppointmentLocation.setTag(null);
        this.viewAppointmentLocationContainer = (android.widget.RelativeLayout) bindings[4];
        this.viewAppointmentLocationContainer.setTag(null);
        this.viewAppointmentLocationIcon = (com.pelnenix.view.StyledImageView) bindings[8];
        this.viewAppointmentName = (android.widget.TextView) bindings[2];
        this.viewAppointmentName.setTag(null);
        this.viewAppointmentRequester = (android.widget.TextView) bindings[1];
        this.viewAppointmentRequester.setTag(null);
        this.viewInvitationsListItem = (android.widget.LinearLayout) bindings[0];
        this.viewInvitationsListItem.setTag(null);
        setRootTag(root);
        // listeners
        mCallback16 = new android.databinding.generated.callback.OnClickListener(this, 1);
        mCallback17 = new android.databinding.generated.callback.OnClickListener(this, 2);
        mCallback18 = new android.databinding.generated.callback.OnClickListener(this, 3);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x4 belongs to every mask used in executeBindings (0x7, 0x6 and 0x4), so a full
                // invalidate refreshes all texts, states and listeners.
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
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        if (47 == variableId) {
            setViewModel((InvitationsListItemViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewModel(InvitationsListItemViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // 0x2 enters both the 0x6 block (texts and location) and the 0x7 block (buttons), but
            // the listener block, gated by 0x4 alone, is skipped.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(47);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Slot 0 is the only registered observable; changes from any other slot are ignored.
        switch (localFieldId) {
            case 0 :
                return onChangeViewModelAppointmentAppointmentState((android.databinding.ObservableField<com.pelnenix.bearing.client.model.ScheduleItemInvitee.State>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModelAppointmentAppointmentState(android.databinding.ObservableField<com.pelnenix.bearing.client.model.ScheduleItemInvitee.State> ViewModelAppointmentAppointmentState, int fieldId) {
        // Only whole-object notifications, which an ObservableField sends when its value is set,
        // cause a rebind; returning true lets the base class schedule it.
        if (fieldId == com.pelnenix.bearing.BR._all) {
            synchronized(this) {
                    // Bit 0x1 only enters the 0x7 block, so the buttons are recomputed while the
                    // date, name and location views are left as they were.
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // The snapshot and reset happen under one lock, so a state change arriving mid-pass
            // sets bits for the next pass instead of being cleared.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        boolean appointmentStateDeclined = false;
        com.pelnenix.bearing.client.eventguide.detail.model.Appointment viewModelAppointment = null;
        boolean viewModelAppointmentLocationEmpty = false;
        java.lang.String viewModelReadableAppointmentDateTime = null;
        java.lang.String viewModelAppointmentRequestersName = null;
        java.lang.String requestedByLabel = null;
        java.lang.String declineButtonText = null;
        android.databinding.ObservableField<com.pelnenix.bearing.client.model.ScheduleItemInvitee.State> appointmentAppointmentState = null;
        int locationContainerVisibility = 0;
        java.lang.String viewModelAppointmentName = null;
        java.lang.String viewModelAppointmentLocation = null;
        boolean declineButtonEnabled = false;
        com.pelnenix.bearing.client.model.ScheduleItemInvitee.State appointmentAppointmentStateGetValue = null;
        boolean appointmentStateAccepted = false;
        boolean acceptButtonEnabled = false;
        java.lang.String acceptButtonText = null;
        com.pelnenix.bearing.client.eventguide.invitations.viewmodel.InvitationsListItemViewModel viewModel = mViewModel;

        // All values are derived only if some bit is set; with flags of 0 every view keeps its
        // current content.
        if ((dirtyFlags & 0x7L) != 0) {


            // The date and requester name come only from the model, so they are read on a new
            // model or a full invalidate, not on a state change alone.
            if ((dirtyFlags & 0x6L) != 0) {


                    if (viewModel != null) {
                        // read viewModel.getReadableAppointmentDateTime()
                        viewModelReadableAppointmentDateTime = viewModel.getReadableAppointmentDateTime();
                        // read viewModel.getAppointmentRequestersName()
                        viewModelAppointmentRequestersName = viewModel.getAppointmentRequestersName();
                    }


                    // The requester's name fills the format argument of the
                    // appointment_requested_by_label string resource.
                    requestedByLabel = viewAppointmentRequester.getResources().getString(R.string.appointment_requested_by_label, viewModelAppointmentRequestersName);
            }

                // Read outside the 0x6 guard because a state-only pass (0x1) also needs the
                // appointment to reach its state field.
                if (viewModel != null) {
                    // read viewModel.appointment
                    viewModelAppointment = viewModel.appointment;
                }

            if ((dirtyFlags & 0x6L) != 0) {

                    // A null appointment leaves the name and location null; TextUtils.isEmpty
                    // treats null as empty, so the location row becomes GONE.
                    if (viewModelAppointment != null) {
                        // read viewModel.appointment.getLocation()
                        viewModelAppointmentLocation = viewModelAppointment.getLocation();
                        // read viewModel.appointment.getName()
                        viewModelAppointmentName = viewModelAppointment.getName();
                    }


                    // read android.text.TextUtils.isEmpty(viewModel.appointment.getLocation())
                    viewModelAppointmentLocationEmpty = android.text.TextUtils.isEmpty(viewModelAppointmentLocation);
                if((dirtyFlags & 0x6L) != 0) {
                    if(viewModelAppointmentLocationEmpty) {
                            dirtyFlags |= 0x400L;
                    }
                    else {
                            dirtyFlags |= 0x200L;
                    }
                }


                    // the location row is hidden when there is no location
                    locationContainerVisibility = ((viewModelAppointmentLocationEmpty) ? (android.view.View.GONE) : (android.view.View.VISIBLE));
            }

                if (viewModelAppointment != null) {
                    // read viewModel.appointment.appointmentState
                    appointmentAppointmentState = viewModelAppointment.appointmentState;
                }
            // Points slot 0 at the current appointment's state field, replacing any earlier
            // registration, or dropping it when the field is null. This is what routes later state
            // changes into onFieldChange, and it runs on every pass.
            updateRegistration(0, appointmentAppointmentState);


                if (appointmentAppointmentState != null) {
                    // read viewModel.appointment.appointmentState.get()
                    appointmentAppointmentStateGetValue = appointmentAppointmentState.get();
                }
                // A null field or a null value matches neither DECLINED nor ACCEPTED, so both
                // buttons stay enabled with their action labels.
                appointmentStateDeclined = (appointmentAppointmentStateGetValue) == (com.pelnenix.bearing.client.model.ScheduleItemInvitee.State.DECLINED);
            if((dirtyFlags & 0x7L) != 0) {
                if(appointmentStateDeclined) {
                        dirtyFlags |= 0x40L;
                        dirtyFlags |= 0x100L;
                }
                else {
                        dirtyFlags |= 0x20L;
                        dirtyFlags |= 0x80L;
                }
            }


                appointmentStateAccepted = (appointmentAppointmentStateGetValue) == (com.pelnenix.bearing.client.model.ScheduleItemInvitee.State.ACCEPTED);
            if((dirtyFlags & 0x7L) != 0) {
                if(appointmentStateAccepted) {
                        dirtyFlags |= 0x10L;
                        dirtyFlags |= 0x1000L;
                }
                else {
                        dirtyFlags |= 0x8L;
                        dirtyFlags |= 0x800L;
                }
            }


                // For example, ACCEPTED disables the accept button and labels it with
                // universal_accepted, while decline stays enabled with its decline label; DECLINED
                // is the mirror case; any other state enables both buttons.
                declineButtonEnabled = ((appointmentStateDeclined) ? (false) : (true));
                declineButtonText = ((appointmentStateDeclined) ? (declineButton.getResources().getString(R.string.universal_declined)) : (declineButton.getResources().getString(R.string.schedule_schedule_item_decline_button)));
                acceptButtonEnabled = ((appointmentStateAccepted) ? (false) : (true));
                acceptButtonText = ((appointmentStateAccepted) ? (acceptButton.getResources().getString(R.string.universal_accepted)) : (acceptButton.getResources().getString(R.string.schedule_schedule_item_accept_button)));
        }

        // batch finished
        if ((dirtyFlags & 0x7L) != 0) {

            // Button text and enabled state are applied together whenever any of the three bits is
            // set, so a state change alone refreshes them.
            android.databinding.adapters.TextViewBindingAdapter.setText(this.acceptButton, acceptButtonText);
            this.acceptButton.setEnabled(acceptButtonEnabled);
            this.declineButton.setEnabled(declineButtonEnabled);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.declineButton, declineButtonText);
        }
        // The three callback objects never change and read mViewModel at click time, so they are
        // attached only on a full invalidate.
        if ((dirtyFlags & 0x4L) != 0) {

            this.acceptButton.setOnClickListener(mCallback17);
            this.declineButton.setOnClickListener(mCallback18);
            this.viewInvitationsListItem.setOnClickListener(mCallback16);
        }
        // These views depend only on the model, so a state-only pass (0x1) leaves them untouched.
        if ((dirtyFlags & 0x6L) != 0) {

            android.databinding.adapters.TextViewBindingAdapter.setText(this.viewAppointmentDate, viewModelReadableAppointmentDateTime);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.viewAppointmentLocation, viewModelAppointmentLocation);
            this.viewAppointmentLocationContainer.setVisibility(locationContainerVisibility);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.viewAppointmentName, viewModelAppointmentName);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.viewAppointmentRequester, requestedByLabel);
        }
    }

    public final void _internalCallbackOnClick(int sourceId, android.view.View callbackArg_0) {
        // localize variables for thread safety
        // viewModel != null
        boolean viewModelJavaLangObjectNull = false;
        // viewModel
        com.pelnenix.bearing.client.eventguide.invitations.viewmodel.InvitationsListItemViewModel viewModel = mViewModel;
        // Each case calls the model only if one is bound at click time; a source id other than 1,
        // 2 or 3 does nothing.
        switch(sourceId) {
            case 3: {
                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {
                    viewModel.declineAppointment(callbackArg_0);
                }
                break;
            }
            case 2: {
                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {
                    viewModel.acceptAppointment(callbackArg_0);
                }
                break;
            }
            case 1: {
                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {
                    viewModel.navigateToDetailPage(callbackArg_0);
                }
                break;
            }
        }
    }

    public static InvitationsListItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // Uses the default DataBindingComponent from DataBindingUtil.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    public static InvitationsListItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, DataBindingComponent bindingComponent) {
        // DataBindingUtil inflates invitations_list_item and returns its binding, and the cast
        // expects that layout to map to this class.
        return (InvitationsListItemBinding) DataBindingUtil.inflate(inflater, R.layout.invitations_list_item, root, attachToRoot, bindingComponent);
    }

    public static InvitationsListItemBinding bind(android.view.View view, DataBindingComponent bindingComponent) {
        // Rejects a view whose tag does not mark this layout, throwing a RuntimeException that
        // includes the tag found.
        if (!"layout/invitations_list_item_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new InvitationsListItemBinding(bindingComponent, view);
    }
}
