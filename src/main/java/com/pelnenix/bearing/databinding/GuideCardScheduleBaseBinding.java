/*
 * Binds a schedule entry card from a ScheduleViewModel. It fills in day of week, start and end
 * time, name and location, and switches the visibility of the day of week and of the location text
 * and icon. It picks the bottom padding from one of two dimension resources and gives the start
 * time one of two text styles depending on whether the day of week is shown. A click on the whole
 * container calls navigateToDetailPage. Setters mark dirty bits, and executeBindings reads and
 * clears them under a lock, then pushes every value together.
 */
package com.pelnenix.bearing.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Guideline;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.ScheduleViewModel;

public class GuideCardScheduleBaseBinding extends ViewDataBinding implements android.databinding.generated.callback.OnClickListener.Listener {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new SparseIntArray();
        // The guidelines are found by id at indexes 7 and 8 and are never bound to data.
        sViewsWithIds.put(R.id.guidelineMiddle, 7);
        sViewsWithIds.put(R.id.guidelineRight, 8);
    }

    public final TextView dayOfWeek;
    public final TextView endTime;
    public final Guideline guidelineMiddle;
    public final Guideline guidelineRight;
    public final TextView location;
    public final ImageView locationIcon;
    public final TextView name;
    public final TextView startTime;
    private final ConstraintLayout container;
    private ScheduleViewModel mViewModel;
    private final android.view.View.OnClickListener clickCallback;
    private long mDirtyFlags = -1;

    public GuideCardScheduleBaseBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // 9 slots: 0 container, 1 day of week, 2 start time, 3 end time, 4 name, 5 location icon,
        // 6 location, and 7 and 8 the guidelines.
        final Object[] bindings = mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds);
        this.dayOfWeek = (TextView) bindings[1];
        this.dayOfWeek.setTag(null);
        this.endTime = (TextView) bindings[3];
        this.endTime.setTag(null);
        this.guidelineMiddle = (Guideline) bindings[7];
        this.guidelineRight = (Guideline) bindings[8];
        this.location = (TextView) bindings[6];
        this.location.setTag(null);
        this.locationIcon = (ImageView) bindings[5];
        this.locationIcon.setTag(null);
        this.container = (ConstraintLayout) bindings[0];
        this.container.setTag(null);
        this.name = (TextView) bindings[4];
        this.name.setTag(null);
        this.startTime = (TextView) bindings[2];
        this.startTime.setTag(null);
        setRootTag(root);
        // listeners
        clickCallback = new android.databinding.generated.callback.OnClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Only 0x2 is set, which passes the 0x3 data check and the 0x2 listener check.
            mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        // Only id 47 is handled, cast to ScheduleViewModel; other ids return false.
        if (47 == variableId) {
            setViewModel((ScheduleViewModel) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    public void setViewModel(ScheduleViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized (this) {
            // OR keeps a pending full-rebind bit.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(47);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            // The flags are copied and cleared under the lock so updates made during the pass are
            // picked up by another rebind.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        boolean viewModelShowingLocation = false;
        java.lang.String viewModelEndTime = null;
        int viewModelStartTimeStyle = 0;
        ScheduleViewModel viewModel = mViewModel;
        java.lang.String viewModelLocationName = null;
        java.lang.String viewModelName = null;
        boolean viewModelShowDayOfWeek = false;
        boolean viewModelNeedBottomPadding = false;
        float viewModelBottomPadding = 0f;
        java.lang.String viewModelDayOfWeek = null;
        java.lang.String viewModelStartTime = null;

        if ((dirtyFlags & 0x3L) != 0) {


            // With a null model all strings stay null and all flags false, which means no day of
            // week, hidden location, the padding_none dimension and start time style 1.
            if (viewModel != null) {
                // read viewModel.startTime
                viewModelStartTime = viewModel.getStartTime();
                // read viewModel.endTime
                viewModelEndTime = viewModel.getEndTime();
                // read viewModel.locationName
                viewModelLocationName = viewModel.getLocationName();
                // read viewModel.showingLocation
                viewModelShowingLocation = viewModel.isShowingLocation();
                // read viewModel.name
                viewModelName = viewModel.getName();
                // read viewModel.dayOfWeek
                viewModelDayOfWeek = viewModel.getDayOfWeek();
                // read viewModel.needBottomPadding
                viewModelNeedBottomPadding = viewModel.getNeedBottomPadding();
                // read viewModel.showDayOfWeek
                viewModelShowDayOfWeek = viewModel.getShowDayOfWeek();
            }
            if ((dirtyFlags & 0x3L) != 0) {
                if (viewModelNeedBottomPadding) {
                    dirtyFlags |= 0x20L;
                } else {
                    dirtyFlags |= 0x10L;
                }
            }
            if ((dirtyFlags & 0x3L) != 0) {
                if (viewModelShowDayOfWeek) {
                    dirtyFlags |= 0x8L;
                } else {
                    dirtyFlags |= 0x4L;
                }
            }

            // For example, needBottomPadding true gives guide_card_schedule_padding_normal and
            // false gives padding_none; getDimension returns the size in pixels as a float, scaled
            // for the container's display.
            viewModelBottomPadding = viewModelNeedBottomPadding ? container.getResources().getDimension(R.dimen.guide_card_schedule_padding_normal) : container.getResources().getDimension(R.dimen.guide_card_schedule_padding_none);
            // start time gets style 0 when the day of week is shown, style 1 otherwise
            viewModelStartTimeStyle = viewModelShowDayOfWeek ? 0 : 1;
        }
        if ((dirtyFlags & 0x3L) != 0) {

            android.databinding.adapters.TextViewBindingAdapter.setText(this.dayOfWeek, viewModelDayOfWeek);
            // The day of week visibility follows showDayOfWeek, the same flag that chose the start
            // time style.
            com.pelnenix.bearing.client.util.BindingAdaptersKt.setViewVisibility(this.dayOfWeek, viewModelShowDayOfWeek);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.endTime, viewModelEndTime);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.location, viewModelLocationName);
            // The location text and its icon use the same flag, so they show or hide together.
            com.pelnenix.bearing.client.util.BindingAdaptersKt.setViewVisibility(this.location, viewModelShowingLocation);
            com.pelnenix.bearing.client.util.BindingAdaptersKt.setViewVisibility(this.locationIcon, viewModelShowingLocation);
            // The computed padding goes on the root container, below all the other views.
            android.databinding.adapters.ViewBindingAdapter.setPaddingBottom(this.container, viewModelBottomPadding);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.name, viewModelName);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.startTime, viewModelStartTime);
            // The style is applied after the text is set, using 0 or 1 from showDayOfWeek.
            com.pelnenix.bearing.client.util.BindingAdaptersKt.setTextViewStyle(this.startTime, viewModelStartTimeStyle);
        }
        if ((dirtyFlags & 0x2L) != 0) {

            // The whole container is the click target, attached only on a full rebind because the
            // listener never changes.
            this.container.setOnClickListener(clickCallback);
        }
    }

    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // viewModel != null
        boolean ViewModelJavaLangObjectNull = false;
        // viewModel
        com.pelnenix.bearing.client.eventguide.guide.viewmodel.ScheduleViewModel viewModel = mViewModel;


        // The model is read at click time; with no model, the click does nothing.
        ViewModelJavaLangObjectNull = (viewModel) != (null);
        if (ViewModelJavaLangObjectNull) {



            viewModel.navigateToDetailPage(callbackArg_0);
        }
    }

    public static GuideCardScheduleBaseBinding bind(View view, DataBindingComponent bindingComponent) {
        // A root without this layout tag throws a RuntimeException showing the tag found.
        if (!"layout/guide_card_schedule_base_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new GuideCardScheduleBaseBinding(bindingComponent, view);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No fields are observed, so new model values appear only after setViewModel or
        // invalidateAll.
        return false;
    }
}
