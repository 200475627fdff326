/*
 * Binds a schedule-action card from a ScheduleActionViewModel: an icon resource, a heading, a
 * description, and a button with its own text and left icon. The heading and description
 * visibility is driven by whether their text is empty. Only the action button is clickable, and it
 * calls the model's onButtonClick. As with the other cards, setters mark bits in mDirtyFlags and
 * executeBindings reads and clears them under a lock before it updates the views.
 */
package com.pelnenix.bearing.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Guideline;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.ScheduleActionViewModel;
import com.pelnenix.view.StyledImageView;
import com.pelnenix.view.StyledMaterialButton;

public class GuideCardScheduleActionBinding extends ViewDataBinding implements android.databinding.generated.callback.OnClickListener.Listener {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new SparseIntArray();
        // The two guidelines are looked up by id at indexes 5 and 6 and carry no data.
        sViewsWithIds.put(R.id.guidelineMiddle, 5);
        sViewsWithIds.put(R.id.guidelineRight, 6);
    }

    public final StyledMaterialButton action;
    public final TextView description;
    public final Guideline guidelineMiddle;
    public final Guideline guidelineRight;
    public final TextView heading;
    public final StyledImageView icon;
    /**
     * The root ConstraintLayout is kept private; it is only untagged and is not written in
     * executeBindings.
     */
    private final ConstraintLayout container;
    private ScheduleActionViewModel mViewModel;
    private final android.view.View.OnClickListener clickCallback;
    private long mDirtyFlags = -1;

    public GuideCardScheduleActionBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // 7 slots: 0 container, 1 icon, 2 heading, 3 description, 4 action button, and 5 and 6 the
        // guidelines.
        final Object[] bindings = mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds);
        this.action = (StyledMaterialButton) bindings[4];
        this.action.setTag(null);
        this.description = (TextView) bindings[3];
        this.description.setTag(null);
        this.guidelineMiddle = (Guideline) bindings[5];
        this.guidelineRight = (Guideline) bindings[6];
        this.heading = (TextView) bindings[2];
        this.heading.setTag(null);
        this.icon = (StyledImageView) bindings[1];
        this.icon.setTag(null);
        this.container = (ConstraintLayout) bindings[0];
        this.container.setTag(null);
        setRootTag(root);
        // listeners
        clickCallback = new android.databinding.generated.callback.OnClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Only 0x2 is set, so the next pass rebinds all data and also attaches the button
            // listener.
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
        // Only id 47 is accepted, cast to ScheduleActionViewModel; for other ids it returns false.
        if (47 == variableId) {
            setViewModel((ScheduleActionViewModel) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    public void setViewModel(ScheduleActionViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized (this) {
            // OR keeps any full-rebind bit that is still pending.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(47);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            // The flags are copied and cleared under the lock so a change during this pass
            // triggers another rebind.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // These defaults, 0 for resource ids and null for text, are what the views get when no
        // model is set.
        int viewModelIconResId = 0;
        boolean viewModelHeadingIsEmpty = false;
        boolean viewModelHeadingInverseIsEmpty = false;
        com.pelnenix.bearing.client.eventguide.guide.viewmodel.ScheduleActionViewModel viewModel = mViewModel;
        int viewModelActionIcon = 0;
        java.lang.String viewModelActionText = null;
        java.lang.String viewModelDescription = null;
        java.lang.String viewModelHeading = null;
        boolean viewModelDescriptionIsEmpty = false;
        boolean viewModelDescriptionInverseIsEmpty = false;

        if ((dirtyFlags & 0x3L) != 0) {


            // The emptiness checks that follow run even when the model is null, and then treat
            // both texts as empty.
            if (viewModel != null) {
                // read viewModel.iconResId
                viewModelIconResId = viewModel.getIconResId();
                // read viewModel.actionText
                viewModelActionText = viewModel.getActionText();
                // read viewModel.heading
                viewModelHeading = viewModel.getHeading();
                // read viewModel.description
                viewModelDescription = viewModel.getDescription();
                // read viewModel.actionIcon
                viewModelActionIcon = viewModel.getActionIcon();
            }


            // read TextUtils.isEmpty(viewModel.heading)
            viewModelHeadingIsEmpty = android.text.TextUtils.isEmpty(viewModelHeading);
            // read !(TextUtils.isEmpty(viewModel.heading))
            viewModelHeadingInverseIsEmpty = !(viewModelHeadingIsEmpty);
            // read TextUtils.isEmpty(viewModel.description)
            viewModelDescriptionIsEmpty = android.text.TextUtils.isEmpty(viewModelDescription);
            // read !(TextUtils.isEmpty(viewModel.description))
            viewModelDescriptionInverseIsEmpty = !(viewModelDescriptionIsEmpty);
        }
        // setViewVisibility gets true only for non-empty text; for example, a heading of null or
        // "" gives false, and a null model gives false for both heading and description.
        if ((dirtyFlags & 0x3L) != 0) {

            android.databinding.adapters.TextViewBindingAdapter.setText(this.action, viewModelActionText);
            // The left icon id is 0 when there is no model; how 0 is handled is up to
            // setTextViewLeftIcon.
            com.pelnenix.bearing.client.util.BindingAdaptersKt.setTextViewLeftIcon(this.action, viewModelActionIcon);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.description, viewModelDescription);
            com.pelnenix.bearing.client.util.BindingAdaptersKt.setViewVisibility(this.description, viewModelDescriptionInverseIsEmpty);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.heading, viewModelHeading);
            com.pelnenix.bearing.client.util.BindingAdaptersKt.setViewVisibility(this.heading, viewModelHeadingInverseIsEmpty);
            // The card icon likewise gets resource id 0 when the model is null.
            com.pelnenix.bearing.client.util.BindingAdaptersKt.setImageViewResourceId(this.icon, viewModelIconResId);
        }
        if ((dirtyFlags & 0x2L) != 0) {

            // The listener goes on the action button alone, so taps elsewhere on the card are not
            // routed to the model.
            this.action.setOnClickListener(clickCallback);
        }
    }

    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // viewModel != null
        boolean ViewModelJavaLangObjectNull = false;
        // viewModel
        com.pelnenix.bearing.client.eventguide.guide.viewmodel.ScheduleActionViewModel viewModel = mViewModel;


        // mViewModel is read at click time, and with no model the click is ignored.
        ViewModelJavaLangObjectNull = (viewModel) != (null);
        if (ViewModelJavaLangObjectNull) {



            // The clicked button view is passed to onButtonClick.
            viewModel.onButtonClick(callbackArg_0);
        }
    }

    public static GuideCardScheduleActionBinding bind(View view, DataBindingComponent bindingComponent) {
        // A root without this layout tag throws a RuntimeException that shows the tag found.
        if (!"layout/guide_card_schedule_action_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new GuideCardScheduleActionBinding(bindingComponent, view);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No fields are observed, so model changes appear only after setViewModel or
        // invalidateAll.
        return false;
    }
}
