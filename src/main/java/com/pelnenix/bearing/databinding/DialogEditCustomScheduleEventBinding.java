/*
 * Binds the edit-custom-schedule-event dialog layout to one EditCustomScheduleItemViewModel,
 * copying its strings, spinner adapter, selection and watchers into the views and sending six tap
 * targets back to view-model methods. Setting the view model or getting one of its property
 * notifications sets bits in a shared dirty mask and asks for a rebind. executeBindings then takes
 * the mask and refreshes only the views whose masks overlap it. Tap handlers read the current view
 * model at click time, so they are attached only once, on a full invalidate, and keep working when
 * the view model is swapped.
 */
package com.pelnenix.bearing.databinding;

import android.databinding.ViewDataBinding;

import com.pelnenix.bearing.R;

/**
 * Also serves as the listener for its own click stubs: each stub calls back into
 * _internalCallbackOnClick with its source id.
 */
public class DialogEditCustomScheduleEventBinding extends ViewDataBinding implements android.databinding.generated.callback.OnClickListener.Listener {

    /**
     * Null because the layout includes no other binding layouts, so mapBindings has no included
     * layouts to resolve.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps view ids to slots 17 through 29 of the bindings array, for views that carry no binding
     * expressions and are found by id; the constructor casts those slots to their fields.
     */
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.dialog_my_schedule_custom_event_body, 17);
        sViewsWithIds.put(R.id.my_schedule_start_date_time, 18);
        sViewsWithIds.put(R.id.my_schedule_start_date_arrow, 19);
        sViewsWithIds.put(R.id.my_schedule_start_time_arrow, 20);
        sViewsWithIds.put(R.id.my_schedule_end_date_time, 21);
        sViewsWithIds.put(R.id.my_schedule_end_date_arrow, 22);
        sViewsWithIds.put(R.id.my_schedule_end_time_arrow, 23);
        sViewsWithIds.put(R.id.my_schedule_event_attendees_icon, 24);
        sViewsWithIds.put(R.id.my_schedule_event_add_invitees_subcontainer, 25);
        sViewsWithIds.put(R.id.my_schedule_event_add_invitees_title, 26);
        sViewsWithIds.put(R.id.my_schedule_event_invitees_list, 27);
        sViewsWithIds.put(R.id.my_schedule_event_alert_icon, 28);
        sViewsWithIds.put(R.id.my_schedule_event_reminder_header, 29);
    }
    // views
    public final android.widget.ScrollView dialogMyScheduleCustomEventBody;
    public final com.pelnenix.view.StyledMaterialButton dialogMyScheduleCustomEventButtonSubmit;
    public final android.support.design.widget.TextInputEditText dialogMyScheduleEventDescription;
    public final android.support.design.widget.TextInputEditText dialogMyScheduleEventLocation;
    public final android.support.design.widget.TextInputEditText dialogMyScheduleEventName;
    public final com.pelnenix.view.StyledLinearLayout layoutDialogEditCustomScheduleItem;
    /**
     * Holds two layouts with no id, reachable only through their slots (5 and 9); they receive the
     * start-time and end-time click stubs.
     */
    private final android.widget.RelativeLayout mboundView5;
    private final android.widget.RelativeLayout mboundView9;
    public final com.pelnenix.view.StyledImageView myScheduleEndDateArrow;
    public final android.widget.LinearLayout myScheduleEndDateTime;
    public final android.widget.RelativeLayout myScheduleEndDateTimeAggregate;
    public final com.pelnenix.view.StyledImageView myScheduleEndTimeArrow;
    public final com.pelnenix.view.StyledImageView myScheduleEventAddInvitees;
    public final android.widget.RelativeLayout myScheduleEventAddInviteesSection;
    public final android.widget.LinearLayout myScheduleEventAddInviteesSubcontainer;
    public final com.pelnenix.view.StyledTextView myScheduleEventAddInviteesTitle;
    public final com.pelnenix.view.StyledImageView myScheduleEventAlertIcon;
    public final com.pelnenix.view.StyledImageView myScheduleEventAttendeesIcon;
    public final com.pelnenix.view.StyledTextView myScheduleEventEndDate;
    public final com.pelnenix.view.StyledTextView myScheduleEventEndTime;
    public final com.pelnenix.view.StyledTextView myScheduleEventInvitees;
    public final android.widget.LinearLayout myScheduleEventInviteesList;
    public final com.pelnenix.view.StyledTextView myScheduleEventReminderHeader;
    public final android.widget.Spinner myScheduleEventReminderTime;
    public final com.pelnenix.view.StyledTextView myScheduleEventStartDate;
    public final android.widget.RelativeLayout myScheduleEventStartDateLayout;
    public final com.pelnenix.view.StyledTextView myScheduleEventStartTime;
    public final com.pelnenix.view.StyledImageView myScheduleStartDateArrow;
    public final android.widget.LinearLayout myScheduleStartDateTime;
    public final com.pelnenix.view.StyledImageView myScheduleStartTimeArrow;
    /**
     * The only observed object, registered as local field 0; null until setViewModel is called,
     * and every read of it in this class checks for null.
     */
    private com.pelnenix.bearing.client.eventguide.myschedule.fragment.EditCustomScheduleItemViewModel mViewModel;
    /**
     * Hold the watchers installed by the previous rebind, so each setTextChangedListener call
     * receives both the outgoing and the incoming watcher.
     */
    private android.text.TextWatcher mOldViewModelDescriptionWatcher;
    private android.text.TextWatcher mOldViewModelLocationWatcher;
    private android.text.TextWatcher mOldViewModelTitleWatcher;
    /**
     * Each stub carries a source id from 1 to 6, and _internalCallbackOnClick switches on that id;
     * the number in the field name differs from the id, for example mCallback27 carries id 4.
     */
    private final android.view.View.OnClickListener mCallback27;
    private final android.view.View.OnClickListener mCallback28;
    private final android.view.View.OnClickListener mCallback25;
    private final android.view.View.OnClickListener mCallback26;
    private final android.view.View.OnClickListener mCallback24;
    private final android.view.View.OnClickListener mCallback29;
    /**
     * Starts with all bits set; the constructor's invalidateAll then narrows it to the full-rebind
     * bit before any binding runs.
     */
    private long mDirtyFlags = -1L;

    public DialogEditCustomScheduleEventBinding(android.databinding.DataBindingComponent bindingComponent, android.view.View root) {
        // The 1 is the count of observable local fields, matching the single registration slot 0
        // used by setViewModel.
        super(bindingComponent, root, 1);
        // Resolves 30 views into one array: slots 0 to 16 come from binding tags in the layout,
        // and 17 to 29 from sViewsWithIds.
        final Object[] bindings = ViewDataBinding.mapBindings(bindingComponent, root, 30, sIncludes, sViewsWithIds);
        this.dialogMyScheduleCustomEventBody = (android.widget.ScrollView) bindings[17];
        this.dialogMyScheduleCustomEventButtonSubmit = (com.pelnenix.view.StyledMaterialButton) bindings[16];
        // Clears the binding tag that mapBindings used to find the view, so the view's tag is left
        // empty.
        this.dialogMyScheduleCustomEventButtonSubmit.setTag(null);
        this.dialogMyScheduleEventDescription = (android.support.design.widget.TextInputEditText) bindings[11];
        this.dialogMyScheduleEventDescription.setTag(null);
        this.dialogMyScheduleEventLocation = (android.support.design.widget.TextInputEditText) bindings[2];
        this.dialogMyScheduleEventLocation.setTag(null);
        this.dialogMyScheduleEventName = (android.support.design.widget.TextInputEditText) bindings[1];
        this.dialogMyScheduleEventName.setTag(null);
        this.layoutDialogEditCustomScheduleItem = (com.pelnenix.view.StyledLinearLayout) bindings[0];
        this.layoutDialogEditCustomScheduleItem.setTag(null);
        this.mboundView5 = (android.widget.RelativeLayout) bindings[5];
        this.mboundView5.setTag(null);
        this.mboundView9 = (android.widget.RelativeLayout) bindings[9];
        this.mboundView9.setTag(null);
        this.myScheduleEndDateArrow = (com.pelnenix.view.StyledImageView) bindings[22];
        this.myScheduleEndDateTime = (android.widget.LinearLayout) bindings[21];
        this.myScheduleEndDateTimeAggregate = (android.widget.RelativeLayout) bindings[7];
        this.myScheduleEndDateTimeAggregate.setTag(null);
        this.myScheduleEndTimeArrow = (com.pelnenix.view.StyledImageView) bindings[23];
        this.myScheduleEventAddInvitees = (com.pelnenix.view.StyledImageView) bindings[14];
        this.myScheduleEventAddInvitees.setTag(null);
        this.myScheduleEventAddInviteesSection = (android.widget.RelativeLayout) bindings[12];
        this.myScheduleEventAddInviteesSection.setTag(null);
        this.myScheduleEventAddInviteesSubcontainer = (android.widget.LinearLayout) bindings[25];
        this.myScheduleEventAddInviteesTitle = (com.pelnenix.view.StyledTextView) bindings[26];
        this.myScheduleEventAlertIcon = (com.pelnenix.view.StyledImageView) bindings[28];
        this.myScheduleEventAttendeesIcon = (com.pelnenix.view.StyledImageView) bindings[24];
        this.myScheduleEventEndDate = (com.pelnenix.view.StyledTextView) bindings[8];
        this.myScheduleEventEndDate.setTag(null);
        this.myScheduleEventEndTime = (com.pelnenix.view.StyledTextView) bindings[10];
        this.myScheduleEventEndTime.setTag(null);
        this.myScheduleEventInvitees = (com.pelnenix.view.StyledTextView) bindings[13];
        this.myScheduleEventInvitees.setTag(null);
        this.myScheduleEventInviteesList = (android.widget.LinearLayout) bindings[27];
        this.myScheduleEventReminderHeader = (com.pelnenix.view.StyledTextView) bindings[29];
        this.myScheduleEventReminderTime = (android.widget.Spinner) bindings[15];
        this.myScheduleEventReminderTime.setTag(null);
        this.myScheduleEventStartDate = (com.pelnenix.view.StyledTextView) bindings[4];
        this.myScheduleEventStartDate.setTag(null);
        this.myScheduleEventStartDateLayout = (android.widget.RelativeLayout) bindings[3];
        this.myScheduleEventStartDateLayout.setTag(null);
        this.myScheduleEventStartTime = (com.pelnenix.view.StyledTextView) bindings[6];
        this.myScheduleEventStartTime.setTag(null);
        this.myScheduleStartDateArrow = (com.pelnenix.view.StyledImageView) bindings[19];
        this.myScheduleStartDateTime = (android.widget.LinearLayout) bindings[18];
        this.myScheduleStartTimeArrow = (com.pelnenix.view.StyledImageView) bindings[20];
        // Tags the root with this binding so the binding can be looked up again from the root
        // view.
        setRootTag(root);
        // listeners
        mCallback27 = new android.databinding.generated.callback.OnClickListener(this, 4);
        mCallback28 = new android.databinding.generated.callback.OnClickListener(this, 5);
        mCallback25 = new android.databinding.generated.callback.OnClickListener(this, 2);
        mCallback26 = new android.databinding.generated.callback.OnClickListener(this, 3);
        mCallback24 = new android.databinding.generated.callback.OnClickListener(this, 1);
        mCallback29 = new android.databinding.generated.callback.OnClickListener(this, 6);
        // Runs last, after every view field and click stub is assigned, because the first rebind
        // attaches those stubs to the views.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Sets only bit 0x800, and every mask tested in executeBindings includes 0x800, so
                // a full invalidate refreshes every value and also reattaches the click stubs,
                // which no other bit does.
                mDirtyFlags = 0x800L;
        }
        // Schedules executeBindings rather than running it inline, so several invalidations before
        // the next frame collapse into one pass.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any remaining bit means a rebind is pending; executeBindings zeroes the mask when it
            // starts.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        // 47 is the variable id this binding uses for its view model, the same id setViewModel
        // reports in notifyPropertyChanged; any other id returns false so the caller learns the
        // variable is not handled here.
        if (47 == variableId) {
            setViewModel((com.pelnenix.bearing.client.eventguide.myschedule.fragment.EditCustomScheduleItemViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewModel(com.pelnenix.bearing.client.eventguide.myschedule.fragment.EditCustomScheduleItemViewModel ViewModel) {
        // Moves observation from any prior view model to this one under local id 0, which
        // onFieldChange routes to onChangeViewModel; a null argument leaves nothing observed.
        updateRegistration(0, ViewModel);
        this.mViewModel = ViewModel;
        synchronized(this) {
            // Bit 0x1 appears in every value mask, so a new view model refreshes all texts,
            // watchers and spinner state but not the click stubs, which need no change because
            // they read mViewModel at click time.
            mDirtyFlags |= 0x1L;
        }
        // Tells observers of this binding that its own view-model variable changed.
        notifyPropertyChanged(47);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                // Local id 0 is the only registered slot, so every other id falls through and
                // returns false.
                return onChangeViewModel((com.pelnenix.bearing.client.eventguide.myschedule.fragment.EditCustomScheduleItemViewModel) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModel(com.pelnenix.bearing.client.eventguide.myschedule.fragment.EditCustomScheduleItemViewModel ViewModel, int fieldId) {
        // A change to every property at once sets bit 0x1, the same refresh as assigning a new
        // view model.
        if (fieldId == com.pelnenix.bearing.BR._all) {
            // viewModel
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            // True reports that the change affects this binding, so the base class schedules a
            // rebind.
            return true;
        }
        else if (fieldId == 43) {
            // viewModel.title
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        else if (fieldId == 25) {
            // viewModel.location
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        else if (fieldId == 34) {
            // viewModel.startDate
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        else if (fieldId == 35) {
            // viewModel.startTime
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        else if (fieldId == 10) {
            // viewModel.endDate
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        else if (fieldId == 11) {
            // viewModel.endTime
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        else if (fieldId == 20) {
            // viewModel.invitees
            synchronized(this) {
                    mDirtyFlags |= 0x80L;
            }
            return true;
        }
        else if (fieldId == 31) {
            // viewModel.reminderAdapter
            synchronized(this) {
                    mDirtyFlags |= 0x100L;
            }
            return true;
        }
        else if (fieldId == 32) {
            // viewModel.reminderSelection
            synchronized(this) {
                    mDirtyFlags |= 0x200L;
            }
            return true;
        }
        else if (fieldId == 27) {
            // viewModel.newScheduleItem
            synchronized(this) {
                    mDirtyFlags |= 0x400L;
            }
            return true;
        }
        // Property ids not listed, such as the description or the watchers, are ignored, so those
        // views change only on a new view model or a full invalidate.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Mask is read and zeroed under the same lock, so a change that lands during this pass
            // sets fresh bits and triggers another pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String viewModelStartDate = null;
        java.lang.String viewModelDescription = null;
        android.text.TextWatcher viewModelLocationWatcher = null;
        int viewModelShowAttendeesSectionViewGONEViewVISIBLE = 0;
        android.widget.AdapterView.OnItemSelectedListener viewModelReminderListener = null;
        android.text.TextWatcher viewModelDescriptionWatcher = null;
        boolean viewModelNewScheduleItem = false;
        java.lang.String viewModelNewScheduleItemButtonText = null;
        android.text.TextWatcher viewModelTitleWatcher = null;
        // Read once into a local, so the whole pass uses one view model even if setViewModel runs
        // on another thread meanwhile.
        com.pelnenix.bearing.client.eventguide.myschedule.fragment.EditCustomScheduleItemViewModel viewModel = mViewModel;
        java.lang.String viewModelTitle = null;
        java.lang.String viewModelLocation = null;
        boolean viewModelShowAttendeesSection = false;
        java.lang.String viewModelEndDate = null;
        java.lang.String viewModelEndTime = null;
        java.lang.String viewModelInvitees = null;
        android.widget.SpinnerAdapter viewModelReminderAdapter = null;
        java.lang.String viewModelStartTime = null;
        int viewModelReminderSelection = 0;

        // 0xfff covers bits 0 to 11, every bit that can require a read from the view model.
        if ((dirtyFlags & 0xfffL) != 0) {

            // Example: a notification for endDate sets 0x20; 0x20 & 0x821 is nonzero, so only
            // getEndDate is read here and only the end-date text is set below, while masks such as
            // 0x841 test zero and their views are left alone.
            if ((dirtyFlags & 0x821L) != 0) {
                if (viewModel != null) {
                    // read viewModel.endDate
                    viewModelEndDate = viewModel.getEndDate();
                }
            }
            if ((dirtyFlags & 0x881L) != 0) {
                if (viewModel != null) {
                    // read viewModel.invitees
                    viewModelInvitees = viewModel.getInvitees();
                }
            }
            // With a null view model the flag stays false, so the button text falls back to the
            // universal_save string rather than universal_create.
            if ((dirtyFlags & 0xc01L) != 0) {

                if (viewModel != null) {
                    // read viewModel.newScheduleItem
                    viewModelNewScheduleItem = viewModel.isNewScheduleItem();
                }
                if((dirtyFlags & 0xc01L) != 0) {
                    if(viewModelNewScheduleItem) {
                            dirtyFlags |= 0x2000L;
                    }
                    else {
                            dirtyFlags |= 0x1000L;
                    }
                }

                // read viewModel.newScheduleItem ? @string/universal_create : @string/universal_save
                viewModelNewScheduleItemButtonText = viewModelNewScheduleItem ? dialogMyScheduleCustomEventButtonSubmit.getResources().getString(R.string.universal_create) : dialogMyScheduleCustomEventButtonSubmit.getResources().getString(R.string.universal_save);
            }
            // Everything in this group has no bit of its own, so these values are read only for a
            // new view model or a full invalidate.
            if ((dirtyFlags & 0x801L) != 0) {

                if (viewModel != null) {
                    // read viewModel.titleWatcher
                    viewModelTitleWatcher = viewModel.getTitleWatcher();
                    // read viewModel.reminderListener
                    viewModelReminderListener = viewModel.getReminderListener();
                    // read viewModel.descriptionWatcher
                    viewModelDescriptionWatcher = viewModel.getDescriptionWatcher();
                    // read viewModel.showAttendeesSection()
                    viewModelShowAttendeesSection = viewModel.showAttendeesSection();
                    // read viewModel.description
                    viewModelDescription = viewModel.getDescription();
                    // read viewModel.locationWatcher
                    viewModelLocationWatcher = viewModel.getLocationWatcher();
                }
                if((dirtyFlags & 0x801L) != 0) {
                    if(viewModelShowAttendeesSection) {
                            dirtyFlags |= 0x8000L;
                    }
                    else {
                            dirtyFlags |= 0x4000L;
                    }
                }

                // read viewModel.showAttendeesSection() ? View.VISIBLE : View.GONE
                viewModelShowAttendeesSectionViewGONEViewVISIBLE = viewModelShowAttendeesSection ? android.view.View.VISIBLE : android.view.View.GONE;
            }
            // Each remaining block pairs one property bit with 0x801; a null view model leaves its
            // local at null or 0, which clears the text or selects position 0.
            if ((dirtyFlags & 0x809L) != 0) {
                if (viewModel != null) {
                    // read viewModel.startDate
                    viewModelStartDate = viewModel.getStartDate();
                }
            }
            if ((dirtyFlags & 0x803L) != 0) {
                if (viewModel != null) {
                    // read viewModel.title
                    viewModelTitle = viewModel.getTitle();
                }
            }
            if ((dirtyFlags & 0x811L) != 0) {
                if (viewModel != null) {
                    // read viewModel.startTime
                    viewModelStartTime = viewModel.getStartTime();
                }
            }
            if ((dirtyFlags & 0x841L) != 0) {
                if (viewModel != null) {
                    // read viewModel.endTime
                    viewModelEndTime = viewModel.getEndTime();
                }
            }
            // The adapter and the selection have separate bits, so a selection change alone does
            // not reset the adapter.
            if ((dirtyFlags & 0x901L) != 0) {
                if (viewModel != null) {
                    // read viewModel.reminderAdapter
                    viewModelReminderAdapter = viewModel.getReminderAdapter();
                }
            }
            if ((dirtyFlags & 0xa01L) != 0) {
                if (viewModel != null) {
                    // read viewModel.reminderSelection
                    viewModelReminderSelection = viewModel.getReminderSelection();
                }
            }
            if ((dirtyFlags & 0x805L) != 0) {
                if (viewModel != null) {
                    // read viewModel.location
                    viewModelLocation = viewModel.getLocation();
                }
            }
        }
        // Only a full invalidate reaches this block, so the stubs are attached once; a new view
        // model does not need them reattached.
        if ((dirtyFlags & 0x800L) != 0) {

            this.dialogMyScheduleCustomEventButtonSubmit.setOnClickListener(mCallback29);
            this.mboundView5.setOnClickListener(mCallback25);
            this.mboundView9.setOnClickListener(mCallback27);
            this.myScheduleEndDateTimeAggregate.setOnClickListener(mCallback26);
            this.myScheduleEventAddInvitees.setOnClickListener(mCallback28);
            this.myScheduleEventStartDateLayout.setOnClickListener(mCallback24);
        }
        // Mapping of taps to source ids: start-date layout 1, start time 2, end-date layout 3, end
        // time 4, add-invitees icon 5, submit button 6.
        if ((dirtyFlags & 0xc01L) != 0) {

            android.databinding.adapters.TextViewBindingAdapter.setText(this.dialogMyScheduleCustomEventButtonSubmit, viewModelNewScheduleItemButtonText);
        }
        // A null view model sets the attendees section to GONE, because showAttendeesSection stays
        // false.
        if ((dirtyFlags & 0x801L) != 0) {

            android.databinding.adapters.TextViewBindingAdapter.setText(this.dialogMyScheduleEventDescription, viewModelDescription);
            // The view model's static helper receives the old and the new watcher for each field;
            // on the first pass the old ones are still null.
            com.pelnenix.bearing.client.eventguide.myschedule.fragment.EditCustomScheduleItemViewModel.setTextChangedListener(this.dialogMyScheduleEventDescription, mOldViewModelDescriptionWatcher, viewModelDescriptionWatcher);
            com.pelnenix.bearing.client.eventguide.myschedule.fragment.EditCustomScheduleItemViewModel.setTextChangedListener(this.dialogMyScheduleEventLocation, mOldViewModelLocationWatcher, viewModelLocationWatcher);
            com.pelnenix.bearing.client.eventguide.myschedule.fragment.EditCustomScheduleItemViewModel.setTextChangedListener(this.dialogMyScheduleEventName, mOldViewModelTitleWatcher, viewModelTitleWatcher);
            this.myScheduleEventAddInviteesSection.setVisibility(viewModelShowAttendeesSectionViewGONEViewVISIBLE);
            // A null view model leaves the spinner with no item-selected listener.
            this.myScheduleEventReminderTime.setOnItemSelectedListener(viewModelReminderListener);
        }
        if ((dirtyFlags & 0x805L) != 0) {

            android.databinding.adapters.TextViewBindingAdapter.setText(this.dialogMyScheduleEventLocation, viewModelLocation);
        }
        if ((dirtyFlags & 0x803L) != 0) {

            android.databinding.adapters.TextViewBindingAdapter.setText(this.dialogMyScheduleEventName, viewModelTitle);
        }
        if ((dirtyFlags & 0x821L) != 0) {

            android.databinding.adapters.TextViewBindingAdapter.setText(this.myScheduleEventEndDate, viewModelEndDate);
        }
        if ((dirtyFlags & 0x841L) != 0) {

            android.databinding.adapters.TextViewBindingAdapter.setText(this.myScheduleEventEndTime, viewModelEndTime);
        }
        if ((dirtyFlags & 0x881L) != 0) {

            android.databinding.adapters.TextViewBindingAdapter.setText(this.myScheduleEventInvitees, viewModelInvitees);
        }
        // The adapter is applied before the selection below, so when both bits are set the index
        // refers to the new adapter's items.
        if ((dirtyFlags & 0x901L) != 0) {

            this.myScheduleEventReminderTime.setAdapter(viewModelReminderAdapter);
        }
        // Example: a new view model sets 0x1; both 0x901 and 0xa01 match, so setAdapter runs first
        // and setSelection second.
        if ((dirtyFlags & 0xa01L) != 0) {

            this.myScheduleEventReminderTime.setSelection(viewModelReminderSelection);
        }
        if ((dirtyFlags & 0x809L) != 0) {

            android.databinding.adapters.TextViewBindingAdapter.setText(this.myScheduleEventStartDate, viewModelStartDate);
        }
        if ((dirtyFlags & 0x811L) != 0) {

            android.databinding.adapters.TextViewBindingAdapter.setText(this.myScheduleEventStartTime, viewModelStartTime);
        }
        // Stored only after the setTextChangedListener calls, so those calls still received the
        // watchers from the previous pass as old values.
        if ((dirtyFlags & 0x801L) != 0) {

            mOldViewModelDescriptionWatcher = viewModelDescriptionWatcher;
            mOldViewModelLocationWatcher = viewModelLocationWatcher;
            mOldViewModelTitleWatcher = viewModelTitleWatcher;
        }
    }
    // Listener Stub Implementations
    @Override
    public final void _internalCallbackOnClick(int sourceId, android.view.View callbackArg_0) {
        // localize variables for thread safety
        // viewModel
        com.pelnenix.bearing.client.eventguide.myschedule.fragment.EditCustomScheduleItemViewModel viewModel = mViewModel;
        // viewModel.startDateTime
        java.util.Date viewModelStartDateTime = null;
        // viewModel != null
        boolean viewModelJavaLangObjectNull = false;
        // viewModel.endDateTime
        java.util.Date viewModelEndDateTime = null;


        // Every case rereads mViewModel and does nothing when it is null, so a tap before
        // setViewModel is ignored.
        switch(sourceId) {
            // End-time tap: passes DATE_END, the current end date-time and the tapped view to
            // showTimePickerDialog.
            case 4: {
                // viewModel
                viewModel = mViewModel;
                // viewModel != null
                viewModelJavaLangObjectNull = (viewModel) != (null);



                // When the view model is null the getter is never called, so no null date reaches
                // the dialog.
                if (viewModelJavaLangObjectNull) {


                    // viewModel.endDateTime
                    viewModelEndDateTime = viewModel.getEndDateTime();

                    viewModel.showTimePickerDialog(com.pelnenix.bearing.client.eventguide.myschedule.fragment.EditCustomScheduleItemViewModel.ScheduleDate.DATE_END, viewModelEndDateTime, callbackArg_0);
                }
                break;
            }
            // Add-invitees icon tap, which takes no view-model state.
            case 5: {
                // viewModel
                viewModel = mViewModel;
                // viewModel != null
                viewModelJavaLangObjectNull = (viewModel) != (null);



                if (viewModelJavaLangObjectNull) {



                    viewModel.onAddInvitees();
                }
                break;
            }
            // Start-time tap: same as case 4 but with DATE_START and getStartDateTime.
            case 2: {
                // viewModel
                viewModel = mViewModel;
                // viewModel != null
                viewModelJavaLangObjectNull = (viewModel) != (null);



                if (viewModelJavaLangObjectNull) {


                    // viewModel.startDateTime
                    viewModelStartDateTime = viewModel.getStartDateTime();

                    viewModel.showTimePickerDialog(com.pelnenix.bearing.client.eventguide.myschedule.fragment.EditCustomScheduleItemViewModel.ScheduleDate.DATE_START, viewModelStartDateTime, callbackArg_0);
                }
                break;
            }
            // End-date layout tap: opens the date picker rather than the time picker, for
            // DATE_END.
            case 3: {
                // viewModel
                viewModel = mViewModel;
                // viewModel != null
                viewModelJavaLangObjectNull = (viewModel) != (null);



                if (viewModelJavaLangObjectNull) {


                    // viewModel.endDateTime
                    viewModelEndDateTime = viewModel.getEndDateTime();

                    viewModel.showDatePickerDialog(com.pelnenix.bearing.client.eventguide.myschedule.fragment.EditCustomScheduleItemViewModel.ScheduleDate.DATE_END, viewModelEndDateTime, callbackArg_0);
                }
                break;
            }
            // Submit button tap; the button's text is create or save, but both go to onSave.
            case 6: {
                // viewModel
                viewModel = mViewModel;
                // viewModel != null
                viewModelJavaLangObjectNull = (viewModel) != (null);



                if (viewModelJavaLangObjectNull) {



                    viewModel.onSave();
                }
                break;
            }
            // Start-date layout tap: opens the date picker for DATE_START with the current start
            // date-time.
            case 1: {
                // viewModel
                viewModel = mViewModel;
                // viewModel != null
                viewModelJavaLangObjectNull = (viewModel) != (null);



                if (viewModelJavaLangObjectNull) {


                    // viewModel.startDateTime
                    viewModelStartDateTime = viewModel.getStartDateTime();

                    viewModel.showDatePickerDialog(com.pelnenix.bearing.client.eventguide.myschedule.fragment.EditCustomScheduleItemViewModel.ScheduleDate.DATE_START, viewModelStartDateTime, callbackArg_0);
                }
                break;
            }
        }
    }
    /**
     * Uses the default binding component; the overload below allows a custom one.
     */
    public static DialogEditCustomScheduleEventBinding inflate(android.view.LayoutInflater inflater, android.view.ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    /**
     * Inflates dialog_edit_custom_schedule_event and returns its binding; when attachToRoot is
     * false the views are not added to root.
     */
    public static DialogEditCustomScheduleEventBinding inflate(android.view.LayoutInflater inflater, android.view.ViewGroup root, boolean attachToRoot, android.databinding.DataBindingComponent bindingComponent) {
        return android.databinding.DataBindingUtil.<DialogEditCustomScheduleEventBinding>inflate(inflater, com.pelnenix.bearing.R.layout.dialog_edit_custom_schedule_event, root, attachToRoot, bindingComponent);
    }
    /**
     * Wraps a view that was already inflated, such as one inflated without data binding.
     */
    public static DialogEditCustomScheduleEventBinding bind(android.view.View view, android.databinding.DataBindingComponent bindingComponent) {
        // Only a root carrying this exact layout tag is accepted; any other view, including one
        // with a null tag, throws before any cast.
        if (!"layout/dialog_edit_custom_schedule_event_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        // The constructor clears the root's layout tag and replaces it with this binding, then
        // schedules the first rebind.
        return new DialogEditCustomScheduleEventBinding(bindingComponent, view);
    }
    /* flag mapping
        flag 0 (0x1L): viewModel
        flag 1 (0x2L): viewModel.title
        flag 2 (0x4L): viewModel.location
        flag 3 (0x8L): viewModel.startDate
        flag 4 (0x10L): viewModel.startTime
        flag 5 (0x20L): viewModel.endDate
        flag 6 (0x40L): viewModel.endTime
        flag 7 (0x80L): viewModel.invitees
        flag 8 (0x100L): viewModel.reminderAdapter
        flag 9 (0x200L): viewModel.reminderSelection
        flag 10 (0x400L): viewModel.newScheduleItem
        flag 11 (0x800L): null
        flag 12 (0x1000L): viewModel.newScheduleItem ? @string/universal_create : @string/universal_save
        flag 13 (0x2000L): viewModel.newScheduleItem ? @string/universal_create : @string/universal_save
        flag 14 (0x4000L): viewModel.showAttendeesSection() ? View.VISIBLE : View.GONE
        flag 15 (0x8000L): viewModel.showAttendeesSection() ? View.VISIBLE : View.GONE
    flag mapping end*/
}
