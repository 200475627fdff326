/*
 * Binds a person card from a SpeakerViewModel. The display name goes to the title, the description
 * to the subtext, and the image URL to loadImage, and a click anywhere on the horizontal layout
 * calls the model's navigateToDetailPage. Changes set bits in mDirtyFlags and request a rebind,
 * and executeBindings reads and clears them under a lock before it touches any view.
 */
package com.pelnenix.bearing.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.SpeakerViewModel;
import com.pelnenix.view.StyledTextView;

public class GuideCardPersonBaseBinding extends ViewDataBinding implements android.databinding.generated.callback.OnClickListener.Listener {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * person_text_layout is registered at index 4 so mapBindings finds it by id instead of by
     * binding tag.
     */
    private static final SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.person_text_layout, 4);
    }

    public final ImageView personImage;
    public final RelativeLayout personLayoutHorizontal;
    public final StyledTextView personSubtext;
    public final LinearLayout personTextLayout;
    public final StyledTextView personTitle;
    private SpeakerViewModel mViewModel;
    private final android.view.View.OnClickListener clickCallback;
    private long mDirtyFlags = -1;

    public GuideCardPersonBaseBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // 5 slots: 0 is the root RelativeLayout, 1 the image, 2 the title, 3 the subtext and 4 the
        // text layout.
        final Object[] bindings = mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds);
        this.personImage = (ImageView) bindings[1];
        this.personImage.setTag(null);
        this.personLayoutHorizontal = (RelativeLayout) bindings[0];
        this.personLayoutHorizontal.setTag(null);
        this.personSubtext = (StyledTextView) bindings[3];
        this.personSubtext.setTag(null);
        // This view is found by id, so it has no binding tag to clear, unlike the others.
        this.personTextLayout = (LinearLayout) bindings[4];
        this.personTitle = (StyledTextView) bindings[2];
        this.personTitle.setTag(null);
        setRootTag(root);
        // listeners
        clickCallback = new android.databinding.generated.callback.OnClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Only 0x2 is set, which passes both the 0x3 data check and the 0x2 listener check in
            // executeBindings.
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
        // Only id 47 is handled, and it is cast to SpeakerViewModel; any other id returns false so
        // the caller can try elsewhere.
        if (47 == variableId) {
            setViewModel((SpeakerViewModel) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    public void setViewModel(SpeakerViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized (this) {
            // OR keeps a pending full-rebind bit instead of replacing it.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(47);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            // Copying and clearing under the lock means updates made during the pass set new bits
            // instead of vanishing.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String viewModelDisplayName = null;
        java.lang.String viewModelDescription = null;
        com.pelnenix.bearing.client.eventguide.guide.viewmodel.SpeakerViewModel viewModel = mViewModel;
        java.lang.String viewModelImageUrl = null;

        if ((dirtyFlags & 0x3L) != 0) {


            // A null model leaves the name, description and URL all null, and those nulls are
            // passed to the views below.
            if (viewModel != null) {
                // read viewModel.displayName
                viewModelDisplayName = viewModel.getDisplayName();
                // read viewModel.description
                viewModelDescription = viewModel.getDescription();
                // read viewModel.imageUrl
                viewModelImageUrl = viewModel.getImageUrl();
            }
        }
        // Views are written only when a model change or full rebind is pending; image first, then
        // the subtext and the title.
        if ((dirtyFlags & 0x3L) != 0) {

            com.pelnenix.bearing.client.util.BindingAdaptersKt.loadImage(this.personImage, viewModelImageUrl);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.personSubtext, viewModelDescription);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.personTitle, viewModelDisplayName);
        }
        if ((dirtyFlags & 0x2L) != 0) {

            // The listener never changes, so it is attached only on a full rebind.
            this.personLayoutHorizontal.setOnClickListener(clickCallback);
        }
    }

    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // viewModel != null
        boolean ViewModelJavaLangObjectNull = false;
        // viewModel
        com.pelnenix.bearing.client.eventguide.guide.viewmodel.SpeakerViewModel viewModel = mViewModel;


        // The model is read at click time; with no model set, the click is ignored.
        ViewModelJavaLangObjectNull = (viewModel) != (null);
        if (ViewModelJavaLangObjectNull) {



            viewModel.navigateToDetailPage(callbackArg_0);
        }
    }

    public static GuideCardPersonBaseBinding bind(View view, DataBindingComponent bindingComponent) {
        // The root must carry this layout tag, or a RuntimeException reports the tag actually
        // found.
        if (!"layout/guide_card_person_base_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new GuideCardPersonBaseBinding(bindingComponent, view);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Nothing is observed, so a change inside the model shows up only after setViewModel or
        // invalidateAll is called again.
        return false;
    }
}
