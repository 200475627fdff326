/*
 * Binds one featured-sponsor tile. A SponsorViewModel supplies an image URL and a name, which
 * executeBindings loads into the ImageView and sets as its content description. A click on the
 * frame layout is passed to the model's navigateToDetailPage. setViewModel and invalidateAll only
 * set bits in mDirtyFlags and request a rebind, and the views change only when executeBindings
 * later reads and clears those bits under the same lock. bind checks the root view's layout tag
 * before it builds the binding.
 */
package com.pelnenix.bearing.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.SponsorViewModel;

public class GuideCardFeaturedSponsorsItemBinding extends ViewDataBinding implements android.databinding.generated.callback.OnClickListener.Listener {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;
    public final FrameLayout featuredSponsor;
    private final ImageView sponsorImage;
    private SponsorViewModel mViewModel;
    private final android.view.View.OnClickListener clickCallback;
    /**
     * Bit 0x1 marks a new view model and 0x2 marks a full rebind; executeBindings pushes data when
     * either bit is set (mask 0x3) and attaches the click listener only for 0x2.
     */
    private long mDirtyFlags = -1;

    public GuideCardFeaturedSponsorsItemBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // mapBindings collects 2 views by index: 0 is the root frame layout and 1 is the sponsor
        // image.
        final Object[] bindings = mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds);
        this.featuredSponsor = (FrameLayout) bindings[0];
        this.featuredSponsor.setTag(null);
        this.sponsorImage = (ImageView) bindings[1];
        this.sponsorImage.setTag(null);
        setRootTag(root);
        // listeners
        clickCallback = new android.databinding.generated.callback.OnClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Setting only 0x2 still passes both the 0x3 data check and the 0x2 listener check on
            // the next pass.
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
        // Only variable id 47 is accepted and cast to SponsorViewModel, so a different object type
        // for that id throws ClassCastException; any other id returns false.
        if (47 == variableId) {
            setViewModel((SponsorViewModel) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    public void setViewModel(SponsorViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized (this) {
            // OR keeps a pending 0x2 bit, so setting a model before the first pass does not drop
            // the listener setup.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(47);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            // The flags are copied and cleared under the lock, so a change made while this pass
            // runs sets new bits and causes another rebind instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String viewModelAssetUrl = null;
        com.pelnenix.bearing.client.eventguide.guide.viewmodel.SponsorViewModel viewModel = mViewModel;
        java.lang.String viewModelName = null;

        if ((dirtyFlags & 0x3L) != 0) {


            // With a null model, both the name and the URL stay null, and the image gets null for
            // its description and its URL.
            if (viewModel != null) {
                // read viewModel.assetUrl
                viewModelAssetUrl = viewModel.getAssetUrl();
                // read viewModel.name
                viewModelName = viewModel.getName();
            }
        }
        if ((dirtyFlags & 0x2L) != 0) {

            // The listener object is fixed at construction, so it needs attaching only on a full
            // rebind.
            this.featuredSponsor.setOnClickListener(clickCallback);
        }
        if ((dirtyFlags & 0x3L) != 0) {

            if (getBuildSdkInt() >= 4) {
                this.sponsorImage.setContentDescription(viewModelName);
            }
            // The placeholder drawable is passed with the URL; what is shown for a null URL is
            // decided inside loadImageWithPlaceHolder.
            com.pelnenix.bearing.client.util.BindingAdaptersKt.loadImageWithPlaceHolder(this.sponsorImage, viewModelAssetUrl, R.drawable.featured_sponsor_place_holder);
        }
    }

    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // viewModel != null
        boolean ViewModelJavaLangObjectNull = false;
        // viewModel
        com.pelnenix.bearing.client.eventguide.guide.viewmodel.SponsorViewModel viewModel = mViewModel;


        // mViewModel is read at click time, so a click after setViewModel(null) does nothing.
        ViewModelJavaLangObjectNull = (viewModel) != (null);
        if (ViewModelJavaLangObjectNull) {



            viewModel.navigateToDetailPage(callbackArg_0);
        }
    }

    public static GuideCardFeaturedSponsorsItemBinding bind(View view, DataBindingComponent bindingComponent) {
        // A root without this exact layout tag throws a RuntimeException that names the tag it
        // found.
        if (!"layout/guide_card_featured_sponsors_item_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new GuideCardFeaturedSponsorsItemBinding(bindingComponent, view);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are tracked, so the model's getters are read again only after
        // setViewModel or invalidateAll.
        return false;
    }
}
