/*
 * Binds a guide screen layout of a progress bar and a recycler list to a GuideViewModel.
 * setViewModel stores the model and marks it dirty. executeBindings then reads the model's loading
 * flag, card list and set of changed card positions, registers listeners on those three
 * observables and pushes their values to the views through BindingAdaptersKt. Observable changes
 * come back through onFieldChange, which sets one bit per field in mDirtyFlags so the base class
 * schedules another executeBindings. Each view update runs only when a bit it depends on is set.
 */
package com.pelnenix.bearing.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;

import com.pelnenix.bearing.client.eventguide.guide.viewmodel.GuideViewModel;
import com.pelnenix.bearing.client.util.BindingAdaptersKt;

public class NaxGuideLayoutBinding extends ViewDataBinding {

    /**
     * Both stay null because the layout has no included layouts and no extra views looked up by
     * id; mapBindings receives them as they are.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = null;
    }
    /**
     * Root RelativeLayout; it is held only so its tag can be cleared, and nothing is bound to it.
     */
    private final android.widget.RelativeLayout mboundView0;
    public final android.widget.ProgressBar loading;
    public final android.support.v7.widget.RecyclerView recyclerView;
    /**
     * Current model; may be null, in which case executeBindings falls back to false and null
     * values for every view.
     */
    private GuideViewModel mViewModel;

    public NaxGuideLayoutBinding(DataBindingComponent bindingComponent, View root) {
        // Three observable slots for updateRegistration: 0 for loading, 1 for cardChangedPositions
        // and 2 for cards, matching the cases in onFieldChange.
        super(bindingComponent, root, 3);
        // Array slots follow the layout's binding order: 0 is the root, 1 the progress bar and 2
        // the recycler view.
        final Object[] bindings = ViewDataBinding.mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds);
        this.loading = (android.widget.ProgressBar) bindings[1];
        this.loading.setTag(null);
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.recyclerView = (android.support.v7.widget.RecyclerView) bindings[2];
        this.recyclerView.setTag(null);
        setRootTag(root);
        // Marks everything dirty so the first pass pushes values to the views, even while no model
        // is set yet.
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized(this) {
                // Flag 0x10 means rebind everything; every mask tested in executeBindings includes
                // it, so all three view updates run.
                mDirtyFlags = 0x10L;
        }
        requestRebind();
    }

    /**
     * Reports pending work while any dirty bit is still set, that is, between a change and the
     * next executeBindings.
     */
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        // 47 is the id this binding accepts for its model variable; any other id is ignored and
        // reported as not set, and setViewModel announces the same id.
        if (47 == variableId) {
            setViewModel((GuideViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewModel(GuideViewModel ViewModel) {
        // The model object itself is not observed here. Only replacing it through this method sets
        // flag 0x8, while its three observable fields are registered later in executeBindings.
        this.mViewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(47);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Dispatches by the slot number given to updateRegistration; an unknown slot returns
        // false, so no rebind is requested.
        switch (localFieldId) {
            case 0 :
                return onChangeViewModelLoading((android.databinding.ObservableBoolean) object, fieldId);
            case 1 :
                return onChangeViewModelCardChangedPositions((android.databinding.ObservableField<java.util.Set<java.lang.Integer>>) object, fieldId);
            case 2 :
                return onChangeViewModelCards((android.databinding.ObservableField<java.util.List<com.pelnenix.bearing.client.eventguide.guide.viewmodel.GuideCard>>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModelLoading(android.databinding.ObservableBoolean ViewModelLoading, int fieldId) {
        // Observable fields report set() as a change of BR._all, so only that id marks the loading
        // bit 0x1; the two handlers below follow the same rule for 0x2 and 0x4.
        if (fieldId == com.pelnenix.bearing.BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelCardChangedPositions(android.databinding.ObservableField<java.util.Set<java.lang.Integer>> ViewModelCardChangedPositions, int fieldId) {
        if (fieldId == com.pelnenix.bearing.BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelCards(android.databinding.ObservableField<java.util.List<com.pelnenix.bearing.client.eventguide.guide.viewmodel.GuideCard>> ViewModelCards, int fieldId) {
        if (fieldId == com.pelnenix.bearing.BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // Copies and clears the flags under the lock, so a change arriving mid-pass sets fresh
        // bits and triggers another pass instead of being lost.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        boolean viewModelLoadingGet = false;
        java.util.Set<java.lang.Integer> viewModelCardChangedPositionsGet = null;
        com.pelnenix.bearing.client.eventguide.guide.viewmodel.GuideViewModel viewModel = mViewModel;
        boolean viewModelLoadingGetNot = false;
        java.util.List<com.pelnenix.bearing.client.eventguide.guide.viewmodel.GuideCard> viewModelCardsGet = null;
        android.databinding.ObservableBoolean viewModelLoading = null;
        android.databinding.ObservableField<java.util.Set<java.lang.Integer>> viewModelCardChangedPositions = null;
        android.databinding.ObservableField<java.util.List<com.pelnenix.bearing.client.eventguide.guide.viewmodel.GuideCard>> viewModelCards = null;

        // 0x1f covers all five bits, so any pending change enters the reading phase.
        if ((dirtyFlags & 0x1fL) != 0) {


            // 0x19 is rebind-all, model replaced or loading changed; only these re-read loading.
            if ((dirtyFlags & 0x19L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.loading
                        viewModelLoading = viewModel.getLoading();
                    }
                    // Moves slot 0's listener to the current loading observable so later set()
                    // calls reach onFieldChange.
                    updateRegistration(0, viewModelLoading);


                    if (viewModelLoading != null) {
                        // read viewModel.loading.get()
                        viewModelLoadingGet = viewModelLoading.get();
                    }


                    // read !viewModel.loading.get()
                    viewModelLoadingGetNot = !viewModelLoadingGet;
            }
            // 0x1a pairs the two shared bits 0x10 and 0x8 with 0x2, so a change to the
            // changed-positions set alone reaches only this block and the last adapter call.
            if ((dirtyFlags & 0x1aL) != 0) {

                    if (viewModel != null) {
                        // read viewModel.cardChangedPositions
                        viewModelCardChangedPositions = viewModel.getCardChangedPositions();
                    }
                    updateRegistration(1, viewModelCardChangedPositions);


                    if (viewModelCardChangedPositions != null) {
                        // read viewModel.cardChangedPositions.get()
                        viewModelCardChangedPositionsGet = viewModelCardChangedPositions.get();
                    }
            }
            // 0x1c pairs them with 0x4. For example, if only cards changes, dirtyFlags is 0x4: 0x4
            // & 0x19 and 0x4 & 0x1a are 0 while 0x4 & 0x1c is 4, so only setRecyclerViewData runs.
            if ((dirtyFlags & 0x1cL) != 0) {

                    if (viewModel != null) {
                        // read viewModel.cards
                        viewModelCards = viewModel.getCards();
                    }
                    updateRegistration(2, viewModelCards);


                    if (viewModelCards != null) {
                        // read viewModel.cards.get()
                        viewModelCardsGet = viewModelCards.get();
                    }
            }
        }
        // The progress bar gets the loading value and the list gets its negation, so the two are
        // driven in opposite directions; with no model, loading reads as false and the list side
        // gets true.
        if ((dirtyFlags & 0x19L) != 0) {

            BindingAdaptersKt.setViewVisibility(this.loading, viewModelLoadingGet);
            BindingAdaptersKt.setViewVisibility(this.recyclerView, viewModelLoadingGetNot);
        }
        if ((dirtyFlags & 0x1cL) != 0) {

            // When both are dirty in one pass, cards are pushed before the changed positions.
            BindingAdaptersKt.setRecyclerViewData(this.recyclerView, viewModelCardsGet);
        }
        if ((dirtyFlags & 0x1aL) != 0) {

            BindingAdaptersKt.setRecyclerViewChangedPositions(this.recyclerView, viewModelCardChangedPositionsGet);
        }
    }

    public static NaxGuideLayoutBinding bind(View view, DataBindingComponent bindingComponent) {
        // Accepts only a root whose tag names this layout; any other view throws a
        // RuntimeException right away.
        if (!"layout/nax_guide_layout_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new NaxGuideLayoutBinding(bindingComponent, view);
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): viewModel.loading
        flag 1 (0x2L): viewModel.cardChangedPositions
        flag 2 (0x4L): viewModel.cards
        flag 3 (0x8L): viewModel
        flag 4 (0x10L): null
    flag mapping end*/
}
