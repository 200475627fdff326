/*
 * Binds an appointment detail section to an AppointmentDetailMainSectionViewModel. The constructor
 * maps nine views, and executeBindings copies the appointment's name, location, readable date and
 * time, mandatory flag and invitee state into texts, visibilities and the state of the accept and
 * decline buttons. mDirtyFlags records what changed: bit 4 is a full invalidate, bit 2 is a new
 * view model, and bit 1 is a change to the appointment's observable state. Each bit is consumed
 * once per rebind. The state field is re-registered as observer slot 0 on every rebind, so a later
 * change of that field to ACCEPTED or DECLINED refreshes only the two buttons. Button clicks come
 * back through _internalCallbackOnClick, which forwards them to the current view model.
 */
package com.pelnenix.bearing.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ObservableField;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.databinding.generated.callback.OnClickListener;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.detail.appointment.AppointmentDetailMainSectionViewModel;
import com.pelnenix.bearing.client.eventguide.detail.model.Appointment;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.view.BoundedLinearLayout;
import com.pelnenix.view.StyledImageView;
import com.pelnenix.view.StyledMaterialButton;

public class ViewAppointmentDetailMainSectionBinding extends ViewDataBinding implements OnClickListener.Listener {
    /**
     * No included layouts, so mapBindings has none to resolve.
     */
    private static final IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    public final StyledMaterialButton acceptButton;
    public final BoundedLinearLayout appointmentStatusContainer;
    public final StyledMaterialButton declineButton;
    public final TextView viewAppointmentDate;
    public final TextView viewAppointmentLocation;
    public final RelativeLayout viewAppointmentLocationContainer;
    public final StyledImageView viewAppointmentLocationIcon;
    public final TextView viewAppointmentName;
    public final LinearLayout viewPersonDetailMainSection;
    /**
     * These listeners report back with source id 1 for accept and 2 for decline; executeBindings
     * attaches them only on a full invalidate.
     */
    private final View.OnClickListener mCallback11;
    private final View.OnClickListener mCallback12;
    /**
     * Holds the pending-change bits, which executeBindings reads and clears together under the
     * lock; the constructor's invalidateAll replaces this starting value with 4.
     */
    private long mDirtyFlags = -1;
    private AppointmentDetailMainSectionViewModel mViewModel;

    static {
        // The location icon is found by its view id at index 8 rather than by a binding tag, which
        // is why the constructor does not clear its tag.
        sViewsWithIds.put(R.id.view_appointment_location_icon, 8);
    }

    public ViewAppointmentDetailMainSectionBinding(DataBindingComponent bindingComponent, View root) {
        // Reserves one observer slot, slot 0, which executeBindings later points at the
        // appointment's state field.
        super(bindingComponent, root, 1);
        // Collects the tagged views and the id-mapped icon into a nine-element array whose indices
        // match the casts below.
        Object[] bindings = mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds);
        this.acceptButton = (StyledMaterialButton) bindings[6];
        // Clears each binding tag once the view has been mapped, leaving the view's tag free.
        this.acceptButton.setTag(null);
        this.appointmentStatusContainer = (BoundedLinearLayout) bindings[5];
        this.appointmentStatusContainer.setTag(null);
        this.declineButton = (StyledMaterialButton) bindings[7];
        this.declineButton.setTag(null);
        this.viewAppointmentDate = (TextView) bindings[2];
        this.viewAppointmentDate.setTag(null);
        this.viewAppointmentLocation = (TextView) bindings[4];
        this.viewAppointmentLocation.setTag(null);
        this.viewAppointmentLocationContainer = (RelativeLayout) bindings[3];
        this.viewAppointmentLocationContainer.setTag(null);
        this.viewAppointmentLocationIcon = (StyledImageView) bindings[8];
        this.viewAppointmentName = (TextView) bindings[1];
        this.viewAppointmentName.setTag(null);
        this.viewPersonDetailMainSection = (LinearLayout) bindings[0];
        this.viewPersonDetailMainSection.setTag(null);
        // Stores this binding on the root view so it can be looked up from that view later.
        setRootTag(root);
        this.mCallback11 = new OnClickListener(this, 1);
        this.mCallback12 = new OnClickListener(this, 2);
        // Marks everything dirty so that the first rebind also attaches the click listeners.
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized (this) {
            // Uses assignment rather than OR because bit 4 alone is enough: every check in
            // executeBindings uses a mask that contains it (7, 6 or 4).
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
        // Only variable id 47 is accepted and routed to setViewModel; any other id returns false
        // and changes nothing.
        if (47 != variableId) {
            variableSet = false;
        } else {
            setViewModel((AppointmentDetailMainSectionViewModel) variable);
        }
        return variableSet;
    }

    public void setViewModel(AppointmentDetailMainSectionViewModel ViewModel) {
        // The view model itself is not observed; only its appointment's state field is registered,
        // inside executeBindings.
        this.mViewModel = ViewModel;
        synchronized (this) {
            // Bit 2 makes the next rebind re-read every view-model value except the click
            // listeners, which stay attached and look up mViewModel only when clicked.
            this.mDirtyFlags |= 2;
        }
        notifyPropertyChanged(47);
        super.requestRebind();
    }

    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Slot 0 is the only observed field, so any other slot is reported as no change.
        if (localFieldId != 0) {
            return false;
        }
        return onChangeViewModelAppointmentAppointmentState((ObservableField) object, fieldId);
    }

    private boolean onChangeViewModelAppointmentAppointmentState(ObservableField<ScheduleItemInvitee.State> ViewModelAppointmentAppointmentState, int fieldId) {
        // Only field id 0 of the ObservableField counts as a change; setting bit 1 then refreshes
        // just the button texts and enabled states.
        if (fieldId != 0) {
            return false;
        }
        synchronized (this) {
            this.mDirtyFlags |= 1;
        }
        return true;
    }

    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            // Snapshots and clears the flags under the lock, so a change that arrives while views
            // are being written sets fresh bits for another pass instead of being lost.
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }
        boolean viewModelAppointmentAppointmentStateEqualsDECLINED;
        ObservableField<ScheduleItemInvitee.State> viewModelAppointmentAppointmentState;
        ScheduleItemInvitee.State viewModelAppointmentAppointmentStateGet = null;
        boolean viewModelAppointmentAppointmentStateEqualsACCEPTED;
        int mandatoryButtonsVisibility = 0;
        int appointmentStatusContainerVisibility = 0;
        int locationContainerVisibility = 0;
        String viewModelAppointmentName = null;
        String viewModelAppointmentLocation = null;
        String viewModelGetReadableAppointmentDateTime = null;
        String acceptButtonText = null;
        boolean acceptButtonEnabled = false;
        String declineButtonText = null;
        boolean declineButtonEnabled = false;
        AppointmentDetailMainSectionViewModel viewModel = this.mViewModel;
        // This block runs for any pending bit; when only bit 1 is set, the mask-6 work below is
        // skipped and only the state-derived button values are rebuilt.
        if ((7 & dirtyFlags) != 0) {
            Appointment appointment;
            if (viewModel != null) {
                appointment = viewModel.appointment;
            } else {
                appointment = null;
            }
            // A null view model leaves the date null, which clears the date text.
            if ((6 & dirtyFlags) != 0 && viewModel != null) {
                viewModelGetReadableAppointmentDateTime = viewModel.getReadableAppointmentDateTime();
            }
            if ((6 & dirtyFlags) != 0) {
                boolean viewModelAppointmentMandatory = false;
                boolean viewModelAppointmentMandatory1;
                if (appointment != null) {
                    viewModelAppointmentLocation = appointment.getLocation();
                }
                if (appointment != null) {
                    viewModelAppointmentName = appointment.getName();
                }
                if (appointment != null) {
                    viewModelAppointmentMandatory = appointment.isMandatory();
                }
                if (appointment != null) {
                    viewModelAppointmentMandatory1 = appointment.isMandatory();
                } else {
                    viewModelAppointmentMandatory1 = false;
                }
                if ((6 & dirtyFlags) != 0) {
                    if (viewModelAppointmentMandatory) {
                        dirtyFlags = dirtyFlags | 256;
                    } else {
                        dirtyFlags = dirtyFlags | 128;
                    }
                }
                if ((6 & dirtyFlags) != 0) {
                    if (viewModelAppointmentMandatory1) {
                        dirtyFlags = dirtyFlags | 64;
                    } else {
                        dirtyFlags = dirtyFlags | 32;
                    }
                }
                boolean viewModelAppointmentLocationEmpty = TextUtils.isEmpty(viewModelAppointmentLocation);
                // A mandatory appointment hides both the accept and decline buttons, and the
                // status container on the next line uses the same flag, so it is hidden too. A
                // null appointment counts as not mandatory, which leaves all three visible.
                mandatoryButtonsVisibility = viewModelAppointmentMandatory ? View.GONE : View.VISIBLE;
                appointmentStatusContainerVisibility = viewModelAppointmentMandatory1 ? View.GONE : View.VISIBLE;
                if ((6 & dirtyFlags) != 0) {
                    if (viewModelAppointmentLocationEmpty) {
                        dirtyFlags = dirtyFlags | 16384;
                    } else {
                        dirtyFlags = dirtyFlags | 8192;
                    }
                }
                // A null or empty location hides the whole location container; for example, a
                // location of "" gives GONE, and "Hall B" gives VISIBLE.
                locationContainerVisibility = viewModelAppointmentLocationEmpty ? View.GONE : View.VISIBLE;
            }
            if (appointment != null) {
                viewModelAppointmentAppointmentState = appointment.appointmentState;
            } else {
                viewModelAppointmentAppointmentState = null;
            }
            // Points observer slot 0 at the current appointment's state field, so later set()
            // calls on that field reach onFieldChange as field 0 of slot 0; this is redone on each
            // rebind because the appointment can change with the view model.
            updateRegistration(0, viewModelAppointmentAppointmentState);
            if (viewModelAppointmentAppointmentState != null) {
                viewModelAppointmentAppointmentStateGet = viewModelAppointmentAppointmentState.get();
            }
            // A null state matches neither DECLINED nor ACCEPTED, so both buttons stay enabled
            // with their default action labels.
            viewModelAppointmentAppointmentStateEqualsDECLINED = viewModelAppointmentAppointmentStateGet == ScheduleItemInvitee.State.DECLINED;
            viewModelAppointmentAppointmentStateEqualsACCEPTED = viewModelAppointmentAppointmentStateGet == ScheduleItemInvitee.State.ACCEPTED;
            if ((7 & dirtyFlags) != 0) {
                if (viewModelAppointmentAppointmentStateEqualsDECLINED) {
                    dirtyFlags = dirtyFlags | 1024 | 4096;
                } else {
                    dirtyFlags = dirtyFlags | 512 | 2048;
                }
            }
            if ((7 & dirtyFlags) != 0) {
                if (viewModelAppointmentAppointmentStateEqualsACCEPTED) {
                    dirtyFlags = dirtyFlags | 16 | 65536;
                } else {
                    dirtyFlags = dirtyFlags | 8 | 32768;
                }
            }
            // For example, a DECLINED state disables the decline button and labels it
            // universal_declined, while the accept button stays enabled with its accept label.
            declineButtonEnabled = !viewModelAppointmentAppointmentStateEqualsDECLINED;
            int declineButtonTextRes;
            if (viewModelAppointmentAppointmentStateEqualsDECLINED) {
                declineButtonTextRes = R.string.universal_declined;
            } else {
                declineButtonTextRes = R.string.schedule_schedule_item_decline_button;
            }
            // Resolves the label from the button's own resources at bind time.
            declineButtonText = this.declineButton.getResources().getString(declineButtonTextRes);
            acceptButtonEnabled = !viewModelAppointmentAppointmentStateEqualsACCEPTED;
            int acceptButtonTextRes;
            if (viewModelAppointmentAppointmentStateEqualsACCEPTED) {
                acceptButtonTextRes = R.string.universal_accepted;
            } else {
                acceptButtonTextRes = R.string.schedule_schedule_item_accept_button;
            }
            acceptButtonText = this.acceptButton.getResources().getString(acceptButtonTextRes);
        }
        // Button texts and enabled states are written for every pending bit, including a change to
        // the state alone.
        if ((7 & dirtyFlags) != 0) {
            TextViewBindingAdapter.setText(this.acceptButton, acceptButtonText);
            this.acceptButton.setEnabled(acceptButtonEnabled);
            TextViewBindingAdapter.setText(this.declineButton, declineButtonText);
            this.declineButton.setEnabled(declineButtonEnabled);
        }
        // Visibility, date, location and name change only with a new view model or a full
        // invalidate.
        if ((6 & dirtyFlags) != 0) {
            this.acceptButton.setVisibility(mandatoryButtonsVisibility);
            this.appointmentStatusContainer.setVisibility(appointmentStatusContainerVisibility);
            this.declineButton.setVisibility(mandatoryButtonsVisibility);
            TextViewBindingAdapter.setText(this.viewAppointmentDate, viewModelGetReadableAppointmentDateTime);
            TextViewBindingAdapter.setText(this.viewAppointmentLocation, viewModelAppointmentLocation);
            this.viewAppointmentLocationContainer.setVisibility(locationContainerVisibility);
            TextViewBindingAdapter.setText(this.viewAppointmentName, viewModelAppointmentName);
        }
        // Listeners are attached only on a full invalidate; they need no refresh when the view
        // model changes because the callback reads mViewModel at click time.
        if ((4 & dirtyFlags) != 0) {
            this.acceptButton.setOnClickListener(this.mCallback11);
            this.declineButton.setOnClickListener(this.mCallback12);
        }
    }

    /**
     * Source id 1 comes from mCallback11 on the accept button and id 2 from mCallback12 on the
     * decline button; with no view model set, the click is dropped.
     */
    public final void _internalCallbackOnClick(int sourceId, View callbackArg_0) {
        AppointmentDetailMainSectionViewModel viewModel;
        boolean viewModelNotNull = true;
        switch (sourceId) {
            case 1:
                viewModel = this.mViewModel;
                if (viewModel == null) {
                    viewModelNotNull = false;
                }
                if (viewModelNotNull) {
                    viewModel.acceptAppointment(callbackArg_0);
                }
                break;
            case 2:
                viewModel = this.mViewModel;
                if (viewModel == null) {
                    viewModelNotNull = false;
                }
                if (viewModelNotNull) {
                    viewModel.declineAppointment(callbackArg_0);
                }
                break;
            default:
        }
    }

    public static ViewAppointmentDetailMainSectionBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // Uses the default binding component set for the application.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    public static ViewAppointmentDetailMainSectionBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, DataBindingComponent bindingComponent) {
        return (ViewAppointmentDetailMainSectionBinding) DataBindingUtil.inflate(inflater, R.layout.view_appointment_detail_main_section, root, attachToRoot, bindingComponent);
    }

    public static ViewAppointmentDetailMainSectionBinding bind(View view, DataBindingComponent bindingComponent) {
        // Only a view that carries this layout's root tag can be bound; any other tag, including
        // null, throws.
        if ("layout/view_appointment_detail_main_section_0".equals(view.getTag())) {
            return new ViewAppointmentDetailMainSectionBinding(bindingComponent, view);
        }
        throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
    }
}
