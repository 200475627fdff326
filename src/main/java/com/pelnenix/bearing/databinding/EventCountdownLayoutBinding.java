/*
 * Binds a countdown view model onto a ConstraintLayout that holds four included unit layouts for
 * days, hours, minutes and seconds. A model arrives through setViewModel or setVariable and is
 * registered for property changes. Those changes, like a full invalidation, set bits in
 * mDirtyFlags and request a rebind. executeBindings then takes and clears the bits, reads only the
 * model values whose bits are set, and pushes text, visibility and fixed labels into the four
 * child bindings. It ends by running the children's own bindings in the same pass.
 */
package com.pelnenix.bearing.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.util.SparseIntArray;
import android.view.View;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.CountdownViewModel;

public class EventCountdownLayoutBinding extends ViewDataBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    static {
        // Declares that the root, slot 0, includes event_countdown_unit four times, into binding
        // slots 1 to 4; mapBindings uses this to build the child bindings held in the four public
        // fields.
        sIncludes = new ViewDataBinding.IncludedLayouts(5);
        sIncludes.setIncludes(0,
            new String[] {"event_countdown_unit", "event_countdown_unit", "event_countdown_unit", "event_countdown_unit"},
            new int[] {1, 2, 3, 4},
            new int[] {R.layout.event_countdown_unit, R.layout.event_countdown_unit, R.layout.event_countdown_unit, R.layout.event_countdown_unit});
        // No views are looked up by id; every mapped view comes from the root or an include.
        sViewsWithIds = null;
    }
    public final EventCountdownUnitBinding countdownDays;
    public final EventCountdownUnitBinding countdownHours;
    public final EventCountdownUnitBinding countdownMinutes;
    public final EventCountdownUnitBinding countdownSeconds;
    public final ConstraintLayout eventCountdownLayout;
    /**
     * May be null; executeBindings then leaves every value null and hides all four units.
     */
    private CountdownViewModel mViewModel;
    /**
     * Pending-change bits: 0x1, 0x2, 0x4 and 0x8 for the days, seconds, hours and minutes child
     * bindings; 0x10 for a new or wholly changed model; 0x20, 0x40, 0x80 and 0x100 for its days,
     * hours, minutes and seconds properties; 0x200 for a full invalidation. It starts at -1, but
     * the constructor's invalidateAll overwrites that with 0x200.
     */
    private long mDirtyFlags = -1L;

    public EventCountdownLayoutBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 5);
        // Fills five slots: 0 is the root ConstraintLayout, and 1 to 4 are the included unit
        // bindings declared in sIncludes.
        final Object[] bindings = mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds);
        this.countdownDays = (EventCountdownUnitBinding) bindings[1];
        // Marks each unit binding as contained by this one, so a rebind requested by a unit goes
        // through this parent; the same is done for all four units.
        setContainedBinding(this.countdownDays);
        this.countdownHours = (EventCountdownUnitBinding) bindings[2];
        setContainedBinding(this.countdownHours);
        this.countdownMinutes = (EventCountdownUnitBinding) bindings[3];
        setContainedBinding(this.countdownMinutes);
        this.countdownSeconds = (EventCountdownUnitBinding) bindings[4];
        setContainedBinding(this.countdownSeconds);
        this.eventCountdownLayout = (ConstraintLayout) bindings[0];
        // Clears the layout's binding tag now that the view has been mapped.
        this.eventCountdownLayout.setTag(null);
        setRootTag(root);
        // Schedules the first full pass, which is also the pass that sets the four labels.
        invalidateAll();
    }
    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigning instead of OR-ing leaves 0x200 alone. Every mask tested in
                // executeBindings includes 0x200, so the next pass rereads everything.
                mDirtyFlags = 0x200L;
        }
        // The units are invalidated too, because their own dirty bits decide whether
        // executeBindingsOn redraws them.
        countdownDays.invalidateAll();
        countdownHours.invalidateAll();
        countdownMinutes.invalidateAll();
        countdownSeconds.invalidateAll();
        requestRebind();
    }
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Work counts as pending if it is here or in any of the four units; the checks stop at
            // the first one that has some.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (countdownDays.hasPendingBindings()) {
            return true;
        }
        if (countdownHours.hasPendingBindings()) {
            return true;
        }
        if (countdownMinutes.hasPendingBindings()) {
            return true;
        }
        if (countdownSeconds.hasPendingBindings()) {
            return true;
        }
        return false;
    }
    @Override
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        // viewModel
        if (47 == variableId) {
            // A value that is not a CountdownViewModel throws ClassCastException here; null is
            // accepted and clears the model.
            setViewModel((CountdownViewModel) variable);
        }
        else {
            // Any other id is not handled, and the method reports false for it.
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewModel(CountdownViewModel ViewModel) {
        // Registers the new model at local field id 4, replacing any earlier registration at that
        // id. Its property notifications then reach onFieldChange case 4 and onChangeViewModel.
        updateRegistration(4, ViewModel);
        this.mViewModel = ViewModel;
        synchronized(this) {
            // Bit 0x10 makes the next pass reread every value, and the visibilities, from the new
            // model.
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(47);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Local ids 0 to 3 route to the unit handlers in the order days, seconds, hours, minutes;
        // id 4 is the model registered in setViewModel. Unknown ids return false, meaning no
        // rebind is needed.
        switch (localFieldId) {
            case 0 :
                return onChangeCountdownDays((EventCountdownUnitBinding) object, fieldId);
            case 1 :
                return onChangeCountdownSeconds((EventCountdownUnitBinding) object, fieldId);
            case 2 :
                return onChangeCountdownHours((EventCountdownUnitBinding) object, fieldId);
            case 3 :
                return onChangeCountdownMinutes((EventCountdownUnitBinding) object, fieldId);
            case 4 :
                return onChangeViewModel((CountdownViewModel) object, fieldId);
        }
        return false;
    }
    private boolean onChangeCountdownDays(EventCountdownUnitBinding CountdownDays, int fieldId) {
        // Only a whole-object change of a unit is tracked. Returning true asks for a rebind, and
        // the unit itself is refreshed by executeBindingsOn at the end of executeBindings.
        if (fieldId == com.pelnenix.bearing.BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeCountdownSeconds(EventCountdownUnitBinding CountdownSeconds, int fieldId) {
        if (fieldId == com.pelnenix.bearing.BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeCountdownHours(EventCountdownUnitBinding CountdownHours, int fieldId) {
        if (fieldId == com.pelnenix.bearing.BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeCountdownMinutes(EventCountdownUnitBinding CountdownMinutes, int fieldId) {
        if (fieldId == com.pelnenix.bearing.BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModel(CountdownViewModel ViewModel, int fieldId) {
        // A whole-object change sets 0x10, the same bit as a new model, so everything including
        // the visibilities is reread.
        if (fieldId == com.pelnenix.bearing.BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        // days
        else if (fieldId == 9) {
            // Each single property sets only its own bit. For example, fieldId 9 sets 0x20, and
            // the next pass calls only getDays; visibility is not reread for these changes.
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        // hours
        else if (fieldId == 14) {
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        // minutes
        else if (fieldId == 26) {
            synchronized(this) {
                    mDirtyFlags |= 0x80L;
            }
            return true;
        }
        // seconds
        else if (fieldId == 33) {
            synchronized(this) {
                    mDirtyFlags |= 0x100L;
            }
            return true;
        }
        // Any other property of the model is ignored and causes no rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Bits are copied and cleared under the lock. Changes that arrive during the pass set
        // fresh bits for a later pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }

        java.lang.String viewModelDays = null;
        boolean androidxDatabindingViewDataBindingSafeUnboxViewModelVisibility0 = false;
        boolean androidxDatabindingViewDataBindingSafeUnboxViewModelVisibility2 = false;
        java.lang.String viewModelHours = null;
        boolean androidxDatabindingViewDataBindingSafeUnboxViewModelVisibility3 = false;
        int androidxDatabindingViewDataBindingSafeUnboxViewModelVisibility0Int8Int0 = 0;
        boolean androidxDatabindingViewDataBindingSafeUnboxViewModelVisibility1 = false;
        java.lang.String viewModelMinutes = null;
        int androidxDatabindingViewDataBindingSafeUnboxViewModelVisibility1Int8Int0 = 0;
        java.lang.String viewModelSeconds = null;
        int androidxDatabindingViewDataBindingSafeUnboxViewModelVisibility2Int8Int0 = 0;
        int androidxDatabindingViewDataBindingSafeUnboxViewModelVisibility3Int8Int0 = 0;
        // Read once, so the whole pass uses a single model even if setViewModel runs meanwhile.
        CountdownViewModel viewModel = mViewModel;

        // 0x3f0 covers the model bits 0x10 through 0x200; a change that touches only a child
        // binding skips every model read.
        if ((dirtyFlags & 0x3f0L) != 0) {


            // 0x310 means seconds (0x100), a new model (0x10) or a full invalidation (0x200). The
            // later value reads follow the same pattern with 0x20, 0x40 and 0x80.
            if ((dirtyFlags & 0x310L) != 0) {
                    if (viewModel != null) {
                        // read viewModel.seconds
                        viewModelSeconds = viewModel.getSeconds();
                    }
            }
            // Visibility is reread only for a new model or a full invalidation (0x210), not when a
            // single time property changes. Per the setVisibility calls below, index 0 is days, 1
            // minutes, 2 hours and 3 seconds.
            if ((dirtyFlags & 0x210L) != 0) {
                    if (viewModel != null) {
                        // read viewModel.getVisibility(0)
                        androidxDatabindingViewDataBindingSafeUnboxViewModelVisibility0 = viewModel.getVisibility(0);
                        // read viewModel.getVisibility(1)
                        androidxDatabindingViewDataBindingSafeUnboxViewModelVisibility1 = viewModel.getVisibility(1);
                        // read viewModel.getVisibility(2)
                        androidxDatabindingViewDataBindingSafeUnboxViewModelVisibility2 = viewModel.getVisibility(2);
                        // read viewModel.getVisibility(3)
                        androidxDatabindingViewDataBindingSafeUnboxViewModelVisibility3 = viewModel.getVisibility(3);
                    }
                if((dirtyFlags & 0x210L) != 0) {
                    if(androidxDatabindingViewDataBindingSafeUnboxViewModelVisibility0) {
                            dirtyFlags |= 0x8000L;
                    }
                    else {
                            dirtyFlags |= 0x4000L;
                    }
                }
                if((dirtyFlags & 0x210L) != 0) {
                    if(androidxDatabindingViewDataBindingSafeUnboxViewModelVisibility1) {
                            dirtyFlags |= 0x2000L;
                    }
                    else {
                            dirtyFlags |= 0x1000L;
                    }
                }
                if((dirtyFlags & 0x210L) != 0) {
                    if(androidxDatabindingViewDataBindingSafeUnboxViewModelVisibility2) {
                            dirtyFlags |= 0x20000L;
                    }
                    else {
                            dirtyFlags |= 0x10000L;
                    }
                }
                if((dirtyFlags & 0x210L) != 0) {
                    if(androidxDatabindingViewDataBindingSafeUnboxViewModelVisibility3) {
                            dirtyFlags |= 0x800L;
                    }
                    else {
                            dirtyFlags |= 0x400L;
                    }
                }
                    // True becomes 0 (View.VISIBLE) and false becomes 8 (View.GONE). With a null
                    // model every flag stays false, so all four units are removed from layout.
                    androidxDatabindingViewDataBindingSafeUnboxViewModelVisibility0Int8Int0 = ((androidxDatabindingViewDataBindingSafeUnboxViewModelVisibility0) ? (0) : (8));
                    androidxDatabindingViewDataBindingSafeUnboxViewModelVisibility1Int8Int0 = ((androidxDatabindingViewDataBindingSafeUnboxViewModelVisibility1) ? (0) : (8));
                    androidxDatabindingViewDataBindingSafeUnboxViewModelVisibility2Int8Int0 = ((androidxDatabindingViewDataBindingSafeUnboxViewModelVisibility2) ? (0) : (8));
                    androidxDatabindingViewDataBindingSafeUnboxViewModelVisibility3Int8Int0 = ((androidxDatabindingViewDataBindingSafeUnboxViewModelVisibility3) ? (0) : (8));
            }
            if ((dirtyFlags & 0x230L) != 0) {
                    if (viewModel != null) {
                        // read viewModel.days
                        viewModelDays = viewModel.getDays();
                    }
            }
            if ((dirtyFlags & 0x250L) != 0) {
                    if (viewModel != null) {
                        // read viewModel.hours
                        viewModelHours = viewModel.getHours();
                    }
            }
            if ((dirtyFlags & 0x290L) != 0) {
                    if (viewModel != null) {
                        // read viewModel.minutes
                        viewModelMinutes = viewModel.getMinutes();
                    }
            }
        }
        if ((dirtyFlags & 0x210L) != 0) {

            this.countdownDays.getRoot().setVisibility(androidxDatabindingViewDataBindingSafeUnboxViewModelVisibility0Int8Int0);
            this.countdownHours.getRoot().setVisibility(androidxDatabindingViewDataBindingSafeUnboxViewModelVisibility2Int8Int0);
            this.countdownMinutes.getRoot().setVisibility(androidxDatabindingViewDataBindingSafeUnboxViewModelVisibility1Int8Int0);
            this.countdownSeconds.getRoot().setVisibility(androidxDatabindingViewDataBindingSafeUnboxViewModelVisibility3Int8Int0);
        }
        if ((dirtyFlags & 0x230L) != 0) {

            // Setting a unit's value only marks that unit dirty; the text reaches its TextView in
            // executeBindingsOn below.
            this.countdownDays.setValue(viewModelDays);
        }
        // Labels come from string resources and are set only on full invalidation, since they
        // never depend on the model.
        if ((dirtyFlags & 0x200L) != 0) {

            this.countdownDays.setLabel(getRoot().getResources().getString(R.string.universal_timestamp_days));
            this.countdownHours.setLabel(getRoot().getResources().getString(R.string.universal_timestamp_hours));
            this.countdownMinutes.setLabel(getRoot().getResources().getString(R.string.universal_timestamp_minutes));
            this.countdownSeconds.setLabel(getRoot().getResources().getString(R.string.universal_timestamp_seconds));
        }
        if ((dirtyFlags & 0x250L) != 0) {

            this.countdownHours.setValue(viewModelHours);
        }
        if ((dirtyFlags & 0x290L) != 0) {

            this.countdownMinutes.setValue(viewModelMinutes);
        }
        if ((dirtyFlags & 0x310L) != 0) {

            this.countdownSeconds.setValue(viewModelSeconds);
        }
        // Runs each unit's pending bindings now, so the values and labels set above are applied in
        // this same pass.
        executeBindingsOn(countdownDays);
        executeBindingsOn(countdownHours);
        executeBindingsOn(countdownMinutes);
        executeBindingsOn(countdownSeconds);
    }
    public static EventCountdownLayoutBinding bind(View view, DataBindingComponent bindingComponent) {
        // The root must carry this layout's tag. Any other tag, or a null tag, throws
        // RuntimeException.
        if (!"layout/event_countdown_layout_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new EventCountdownLayoutBinding(bindingComponent, view);
    }
}
