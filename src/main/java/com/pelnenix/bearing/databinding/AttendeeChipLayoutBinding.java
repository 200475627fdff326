/*
 * Binds a chip that shows one attendee's name and, when the chip is removable, a remove button.
 * Three setters store the attendee, the removable flag and a picker view model, each ORing a dirty
 * bit (0x1, 0x2, 0x4) and requesting a rebind. executeBindings takes those bits and updates the
 * label, the button's visibility and, on a full rebind, the button's click listener. A tap on the
 * button ends in _internalCallbackOnClick, which asks the view model to remove the attendee.
 */
package com.pelnenix.bearing.databinding;

import android.view.View;

public class AttendeeChipLayoutBinding extends android.databinding.ViewDataBinding  implements android.databinding.generated.callback.OnClickListener.Listener {

    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * All three views carry binding tags, so no id lookup table is needed.
     */
    private static final android.util.SparseIntArray sViewsWithIds = null;
    // views
    public final android.widget.LinearLayout chipContainer;
    public final android.widget.TextView chipLabel;
    public final com.pelnenix.view.StyledImageView removeChipButton;
    // variables
    private com.pelnenix.bearing.client.model.Attendee mAttendee;
    private boolean mIsRemovable;
    private com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel.AttendeePickerViewModel mViewModel;
    // listeners
    private final android.view.View.OnClickListener mCallback27;
    // dirty flag
    private long mDirtyFlags = 0xffffffffffffffffL;

    public AttendeeChipLayoutBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // 0 means no observable fields are watched, which matches onFieldChange always returning
        // false.
        super(bindingComponent, root, 0);
        final Object[] bindings = mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds);
        this.chipContainer = (android.widget.LinearLayout) bindings[0];
        this.chipContainer.setTag(null);
        this.chipLabel = (android.widget.TextView) bindings[1];
        this.chipLabel.setTag(null);
        this.removeChipButton = (com.pelnenix.view.StyledImageView) bindings[2];
        this.removeChipButton.setTag(null);
        setRootTag(root);
        // listeners
        mCallback27 = new android.databinding.generated.callback.OnClickListener(this, 1);
        // Replaces the all-ones initial flags with bit 0x8, and that bit alone attaches the click
        // listener.
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x8L;
        }
        requestRebind();
    }

    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ids 2, 22 and 47 go to setAttendee, setIsRemovable and setViewModel; any other id returns
     * false.
     */
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        if (2 == variableId) {
            setAttendee((com.pelnenix.bearing.client.model.Attendee) variable);
        }
        else if (22 == variableId) {
            setIsRemovable((boolean) variable);
        }
        else if (47 == variableId) {
            setViewModel((com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel.AttendeePickerViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setAttendee(com.pelnenix.bearing.client.model.Attendee Attendee) {
        this.mAttendee = Attendee;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }
    public void setIsRemovable(boolean IsRemovable) {
        this.mIsRemovable = IsRemovable;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(22);
        super.requestRebind();
    }
    /**
     * Marks 0x4, but no mask in executeBindings includes that bit, because the click handler reads
     * mViewModel at tap time.
     */
    public void setViewModel(com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel.AttendeePickerViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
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
        com.pelnenix.bearing.client.model.Attendee attendee = mAttendee;
        boolean isRemovable = mIsRemovable;
        com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel.AttendeePickerViewModel viewModel = mViewModel;
        java.lang.String attendeeGetUserFriendlyReadableName200 = null;
        int isRemovableViewVISIBLEViewGONE = 0;

        // 0x9 is the attendee (0x1) or a full rebind (0x8); a null attendee gives a null label.
        if ((dirtyFlags & 0x9L) != 0) {



                // read attendee.getUserFriendlyReadableName(200)
                attendeeGetUserFriendlyReadableName200 = ((attendee) != (null)) ? attendee.getUserFriendlyReadableName(200) : null;
        }
        // 0xa is the removable flag or a full rebind. A removable chip shows the button; otherwise
        // GONE also frees the button's space in the layout.
        if ((dirtyFlags & 0xaL) != 0) {


            if ((dirtyFlags & 0xaL) != 0) {
                if(isRemovable) {
                        dirtyFlags |= 0x20L;
                }
                else {
                        dirtyFlags |= 0x10L;
                }
            }


                // read isRemovable ? View.VISIBLE : View.GONE
                isRemovableViewVISIBLEViewGONE = ((isRemovable) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
        }
        // batch finished
        if ((dirtyFlags & 0x9L) != 0) {

            android.databinding.adapters.TextViewBindingAdapter.setText(this.chipLabel, attendeeGetUserFriendlyReadableName200);
        }
        if ((dirtyFlags & 0xaL) != 0) {

            this.removeChipButton.setVisibility(isRemovableViewVISIBLEViewGONE);
        }
        // The listener needs attaching only once, so it waits for bit 0x8, which invalidateAll
        // sets from the constructor.
        if ((dirtyFlags & 0x8L) != 0) {

            this.removeChipButton.setOnClickListener(mCallback27);
        }
    }
    // callback impls
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        com.pelnenix.bearing.client.model.Attendee attendee = mAttendee;
        // viewModel != null
        boolean jAVA_OBJECTNull = false;
        // viewModel
        com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel.AttendeePickerViewModel viewModel = mViewModel;

        // The attendee and the view model are both read at tap time. With no view model the tap
        // does nothing, and a null attendee is passed through as it is.
        jAVA_OBJECTNull = (viewModel) != (null);
        if (jAVA_OBJECTNull) {




            // Passes the chip's root view (bindings[0]) together with the attendee.
            viewModel.removeAttendee(chipContainer, attendee);
        }
    }
    public static AttendeeChipLayoutBinding inflate(android.view.LayoutInflater inflater, android.view.ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    public static AttendeeChipLayoutBinding inflate(android.view.LayoutInflater inflater, android.view.ViewGroup root, boolean attachToRoot, android.databinding.DataBindingComponent bindingComponent) {
        return android.databinding.DataBindingUtil.<AttendeeChipLayoutBinding>inflate(inflater, com.pelnenix.bearing.R.layout.attendee_chip_layout, root, attachToRoot, bindingComponent);
    }
    public static AttendeeChipLayoutBinding bind(android.view.View view, android.databinding.DataBindingComponent bindingComponent) {
        // Rejects a view whose root tag doesn't mark it as inflated from attendee_chip_layout; the
        // message shows the tag that was found.
        if (!"layout/attendee_chip_layout_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new AttendeeChipLayoutBinding(bindingComponent, view);
    }
}
