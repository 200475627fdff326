/*
 * Lays out four included quick-link rows and fills them by position from a QuickLinksViewModel:
 * getData(0) through getData(3) go to quickLink1 through quickLink4. executeBindings reads each
 * item, registers it as an observable, hides a row whose item is null and hands each item to its
 * row's setViewModel, then runs the four row bindings in the same pass. Changes to the parent
 * model or to any one item come back through onFieldChange as separate bits in mDirtyFlags, so
 * only the affected rows are refreshed. invalidateAll and hasPendingBindings also reach down to
 * the four rows.
 */
package com.pelnenix.bearing.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;

import com.pelnenix.bearing.client.eventguide.guide.viewmodel.QuickLinksViewModel;
import com.pelnenix.bearing.client.eventguide.more.MoreListItemViewModel;

public class QuickLinksLayoutBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Five bound views in total. Root index 0 includes four quick_link_item layouts at binding
        // indices 1 to 4, each paired with the same layout resource.
        sIncludes = new ViewDataBinding.IncludedLayouts(5);
        sIncludes.setIncludes(0, 
            new String[] {"quick_link_item", "quick_link_item", "quick_link_item", "quick_link_item"},
            new int[] {1, 2, 3, 4},
            new int[] {com.pelnenix.bearing.R.layout.quick_link_item, com.pelnenix.bearing.R.layout.quick_link_item, com.pelnenix.bearing.R.layout.quick_link_item, com.pelnenix.bearing.R.layout.quick_link_item});
        sViewsWithIds = null;
    }
    /**
     * Row bindings built by mapBindings from the included layouts; quickLinkN shows
     * viewModel.getData(N - 1).
     */
    public final com.pelnenix.bearing.databinding.QuickLinkItemBinding quickLink1;
    public final com.pelnenix.bearing.databinding.QuickLinkItemBinding quickLink2;
    public final com.pelnenix.bearing.databinding.QuickLinkItemBinding quickLink3;
    public final com.pelnenix.bearing.databinding.QuickLinkItemBinding quickLink4;
    public final android.widget.LinearLayout quickLinks;
    /**
     * Current parent model; getData is only ever called with positions 0 to 3.
     */
    private QuickLinksViewModel mViewModel;

    public QuickLinksLayoutBinding(DataBindingComponent bindingComponent, View root) {
        // Nine observable slots: 0, 1, 2 and 5 for the rows; 3, 4, 6 and 7 for getData(1), (3),
        // (0) and (2); and 8 for the model, matching onFieldChange.
        super(bindingComponent, root, 9);
        final Object[] bindings = ViewDataBinding.mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds);
        this.quickLink1 = (com.pelnenix.bearing.databinding.QuickLinkItemBinding) bindings[1];
        // Attaches each included row as a contained binding of this one; the same is done for all
        // four rows.
        setContainedBinding(this.quickLink1);
        this.quickLink2 = (com.pelnenix.bearing.databinding.QuickLinkItemBinding) bindings[2];
        setContainedBinding(this.quickLink2);
        this.quickLink3 = (com.pelnenix.bearing.databinding.QuickLinkItemBinding) bindings[3];
        setContainedBinding(this.quickLink3);
        this.quickLink4 = (com.pelnenix.bearing.databinding.QuickLinkItemBinding) bindings[4];
        setContainedBinding(this.quickLink4);
        this.quickLinks = (android.widget.LinearLayout) bindings[0];
        // Only the root LinearLayout's tag is cleared here; each row clears its own views' tags in
        // its own constructor.
        this.quickLinks.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized(this) {
                // 0x200 is the rebind-all bit and is part of every item mask below; the rows are
                // invalidated too so each of them redraws fully.
                mDirtyFlags = 0x200L;
        }
        quickLink1.invalidateAll();
        quickLink2.invalidateAll();
        quickLink3.invalidateAll();
        quickLink4.invalidateAll();
        requestRebind();
    }

    /**
     * Pending work in any of the four rows also counts, since executeBindings runs the rows as
     * part of this binding's pass.
     */
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (quickLink1.hasPendingBindings()) {
            return true;
        }
        if (quickLink2.hasPendingBindings()) {
            return true;
        }
        if (quickLink3.hasPendingBindings()) {
            return true;
        }
        if (quickLink4.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        // Only variable id 47 is accepted, as in the row binding; it sets the parent model.
        if (47 == variableId) {
            setViewModel((QuickLinksViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewModel(QuickLinksViewModel ViewModel) {
        // Observes the parent model in slot 8; a BR._all change on it sets the same 0x100 bit as
        // replacing it.
        updateRegistration(8, ViewModel);
        this.mViewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x100L;
        }
        notifyPropertyChanged(47);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Slot numbers are fixed by the updateRegistration calls and do not follow row order; for
        // example, slot 6 is item 0 and slot 3 is item 1.
        switch (localFieldId) {
            case 0 :
                return onChangeQuickLink4((com.pelnenix.bearing.databinding.QuickLinkItemBinding) object, fieldId);
            case 1 :
                return onChangeQuickLink3((com.pelnenix.bearing.databinding.QuickLinkItemBinding) object, fieldId);
            case 2 :
                return onChangeQuickLink2((com.pelnenix.bearing.databinding.QuickLinkItemBinding) object, fieldId);
            case 3 :
                return onChangeViewModelGetDataInt1((MoreListItemViewModel) object, fieldId);
            case 4 :
                return onChangeViewModelGetDataInt3((MoreListItemViewModel) object, fieldId);
            case 5 :
                return onChangeQuickLink1((com.pelnenix.bearing.databinding.QuickLinkItemBinding) object, fieldId);
            case 6 :
                return onChangeViewModelGetDataInt0((MoreListItemViewModel) object, fieldId);
            case 7 :
                return onChangeViewModelGetDataInt2((MoreListItemViewModel) object, fieldId);
            case 8 :
                return onChangeViewModel((QuickLinksViewModel) object, fieldId);
        }
        return false;
    }
    private boolean onChangeQuickLink4(QuickLinkItemBinding QuickLink4, int fieldId) {
        if (fieldId == com.pelnenix.bearing.BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeQuickLink3(QuickLinkItemBinding QuickLink3, int fieldId) {
        if (fieldId == com.pelnenix.bearing.BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeQuickLink2(QuickLinkItemBinding QuickLink2, int fieldId) {
        if (fieldId == com.pelnenix.bearing.BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    /**
     * Each item's BR._all change marks only that item's bit, here 0x8 for getData(1).
     */
    private boolean onChangeViewModelGetDataInt1(MoreListItemViewModel ViewModelGetDataInt1, int fieldId) {
        if (fieldId == com.pelnenix.bearing.BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelGetDataInt3(MoreListItemViewModel ViewModelGetDataInt3, int fieldId) {
        if (fieldId == com.pelnenix.bearing.BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeQuickLink1(QuickLinkItemBinding QuickLink1, int fieldId) {
        if (fieldId == com.pelnenix.bearing.BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelGetDataInt0(MoreListItemViewModel ViewModelGetDataInt0, int fieldId) {
        if (fieldId == com.pelnenix.bearing.BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelGetDataInt2(MoreListItemViewModel ViewModelGetDataInt2, int fieldId) {
        if (fieldId == com.pelnenix.bearing.BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x80L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModel(QuickLinksViewModel ViewModel, int fieldId) {
        // A BR._all notification from the parent sets 0x100, which is in all four item masks, so
        // all four items are re-read and re-registered.
        if (fieldId == com.pelnenix.bearing.BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x100L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Snapshot and clear under the lock, so changes that arrive during this pass set fresh
        // bits for the next one.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        //   data binding expression: viewModel[0] != null
        boolean viewModelGetDataInt0JavaLangObjectNull = false;
        //   data binding expression: viewModel[2] != null
        boolean viewModelGetDataInt2JavaLangObjectNull = false;
        //   data binding expression: viewModel
        com.pelnenix.bearing.client.eventguide.guide.viewmodel.QuickLinksViewModel viewModel = mViewModel;
        //   data binding expression: viewModel[2]
        com.pelnenix.bearing.client.eventguide.more.MoreListItemViewModel viewModelGetDataInt2 = null;
        //   data binding expression: viewModel[3]
        com.pelnenix.bearing.client.eventguide.more.MoreListItemViewModel viewModelGetDataInt3 = null;
        //   data binding expression: viewModel[0]
        com.pelnenix.bearing.client.eventguide.more.MoreListItemViewModel viewModelGetDataInt0 = null;
        //   data binding expression: viewModel[1] != null
        boolean viewModelGetDataInt1JavaLangObjectNull = false;
        //   data binding expression: viewModel[3] != null
        boolean viewModelGetDataInt3JavaLangObjectNull = false;
        //   data binding expression: viewModel[1]
        com.pelnenix.bearing.client.eventguide.more.MoreListItemViewModel viewModelGetDataInt1 = null;
        //   data binding expression: viewModel[0] != null ?  View.VISIBLE : View.GONE
        int viewModelGetDataInt0JavaLangObjectNullViewVisibleViewGone = 0;
        //   data binding expression: viewModel[1] != null ?  View.VISIBLE : View.GONE
        int viewModelGetDataInt1JavaLangObjectNullViewVisibleViewGone = 0;
        //   data binding expression: viewModel[2] != null ?  View.VISIBLE : View.GONE
        int viewModelGetDataInt2JavaLangObjectNullViewVisibleViewGone = 0;
        //   data binding expression: viewModel[3] != null ?  View.VISIBLE : View.GONE
        int viewModelGetDataInt3JavaLangObjectNullViewVisibleViewGone = 0;

        // 0x3d8 is bits 0x200, 0x100, 0x80, 0x40, 0x10 and 0x8: a full rebind, a new or changed
        // model, or a change to any of the four items.
        if ((dirtyFlags & 0x3d8L) != 0) {


            // Item 0 is re-read on 0x200, 0x100 or its own 0x40. For example, if only getData(0)
            // fires, dirtyFlags is 0x40, which matches 0x340 but not 0x380, 0x310 or 0x308, so
            // only quickLink1 is updated.
            if ((dirtyFlags & 0x340L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.getData(0)
                        viewModelGetDataInt0 = viewModel.getData(0);
                    }
                    // Moves slot 6's listener onto the current item so a change inside it returns
                    // as bit 0x40.
                    updateRegistration(6, viewModelGetDataInt0);


                    // read viewModel[0] != null
                    viewModelGetDataInt0JavaLangObjectNull = (viewModelGetDataInt0) != (null);
                if((dirtyFlags & 0x340L) != 0) {
                    if(viewModelGetDataInt0JavaLangObjectNull) {
                            dirtyFlags |= 0x2000L;
                    }
                    else {
                            dirtyFlags |= 0x1000L;
                    }
                }


                    // read viewModel[0] != null ?  View.VISIBLE : View.GONE
                    viewModelGetDataInt0JavaLangObjectNullViewVisibleViewGone = ((viewModelGetDataInt0JavaLangObjectNull) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
            }
            // Same steps for item 2, with mask 0x380 and slot 7.
            if ((dirtyFlags & 0x380L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.getData(2)
                        viewModelGetDataInt2 = viewModel.getData(2);
                    }
                    updateRegistration(7, viewModelGetDataInt2);


                    // read viewModel[2] != null
                    viewModelGetDataInt2JavaLangObjectNull = (viewModelGetDataInt2) != (null);
                if((dirtyFlags & 0x380L) != 0) {
                    if(viewModelGetDataInt2JavaLangObjectNull) {
                            dirtyFlags |= 0x800L;
                    }
                    else {
                            dirtyFlags |= 0x400L;
                    }
                }


                    // read viewModel[2] != null ?  View.VISIBLE : View.GONE
                    viewModelGetDataInt2JavaLangObjectNullViewVisibleViewGone = ((viewModelGetDataInt2JavaLangObjectNull) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
            }
            // Same steps for item 3, with mask 0x310 and slot 4.
            if ((dirtyFlags & 0x310L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.getData(3)
                        viewModelGetDataInt3 = viewModel.getData(3);
                    }
                    updateRegistration(4, viewModelGetDataInt3);


                    // read viewModel[3] != null
                    viewModelGetDataInt3JavaLangObjectNull = (viewModelGetDataInt3) != (null);
                if((dirtyFlags & 0x310L) != 0) {
                    if(viewModelGetDataInt3JavaLangObjectNull) {
                            dirtyFlags |= 0x20000L;
                    }
                    else {
                            dirtyFlags |= 0x10000L;
                    }
                }


                    // read viewModel[3] != null ?  View.VISIBLE : View.GONE
                    viewModelGetDataInt3JavaLangObjectNullViewVisibleViewGone = ((viewModelGetDataInt3JavaLangObjectNull) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
            }
            // Same steps for item 1, with mask 0x308 and slot 3.
            if ((dirtyFlags & 0x308L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.getData(1)
                        viewModelGetDataInt1 = viewModel.getData(1);
                    }
                    updateRegistration(3, viewModelGetDataInt1);


                    // read viewModel[1] != null
                    viewModelGetDataInt1JavaLangObjectNull = (viewModelGetDataInt1) != (null);
                if((dirtyFlags & 0x308L) != 0) {
                    if(viewModelGetDataInt1JavaLangObjectNull) {
                            dirtyFlags |= 0x8000L;
                    }
                    else {
                            dirtyFlags |= 0x4000L;
                    }
                }


                    // read viewModel[1] != null ?  View.VISIBLE : View.GONE
                    viewModelGetDataInt1JavaLangObjectNullViewVisibleViewGone = ((viewModelGetDataInt1JavaLangObjectNull) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
            }
        }

        if ((dirtyFlags & 0x3d8L) != 0) {

            if ((dirtyFlags & 0x340L) != 0) {

                // A null item maps to View.GONE, which hides the row and frees its space, and a
                // present item maps to View.VISIBLE; with no model bound, every item is null and
                // all four rows are hidden.
                this.quickLink1.getRoot().setVisibility(viewModelGetDataInt0JavaLangObjectNullViewVisibleViewGone);
            }
            if ((dirtyFlags & 0x308L) != 0) {

                this.quickLink2.getRoot().setVisibility(viewModelGetDataInt1JavaLangObjectNullViewVisibleViewGone);
            }
            if ((dirtyFlags & 0x380L) != 0) {

                this.quickLink3.getRoot().setVisibility(viewModelGetDataInt2JavaLangObjectNullViewVisibleViewGone);
            }
            if ((dirtyFlags & 0x310L) != 0) {

                this.quickLink4.getRoot().setVisibility(viewModelGetDataInt3JavaLangObjectNullViewVisibleViewGone);
            }
        }
        // The same per-item masks gate the hand-off, so a row gets a new item only when that item
        // was re-read above.
        if ((dirtyFlags & 0x340L) != 0) {

            // The row receives the item even when it is null, so a hidden row's binding also
            // re-reads its values.
            this.quickLink1.setViewModel(viewModelGetDataInt0);
        }
        if ((dirtyFlags & 0x308L) != 0) {

            this.quickLink2.setViewModel(viewModelGetDataInt1);
        }
        if ((dirtyFlags & 0x380L) != 0) {

            this.quickLink3.setViewModel(viewModelGetDataInt2);
        }
        if ((dirtyFlags & 0x310L) != 0) {

            this.quickLink4.setViewModel(viewModelGetDataInt3);
        }
        // Runs each row's pending bindings now, so the items just passed to setViewModel reach the
        // row views within this pass.
        executeBindingsOn(quickLink1);
        executeBindingsOn(quickLink2);
        executeBindingsOn(quickLink3);
        executeBindingsOn(quickLink4);
    }

    public static QuickLinksLayoutBinding bind(View view, DataBindingComponent bindingComponent) {
        // Accepts only a root tagged for this layout; any other view throws a RuntimeException.
        if (!"layout/quick_links_layout_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new QuickLinksLayoutBinding(bindingComponent, view);
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): quickLink4
        flag 1 (0x2L): quickLink3
        flag 2 (0x4L): quickLink2
        flag 3 (0x8L): viewModel.getData(1)
        flag 4 (0x10L): viewModel.getData(3)
        flag 5 (0x20L): quickLink1
        flag 6 (0x40L): viewModel.getData(0)
        flag 7 (0x80L): viewModel.getData(2)
        flag 8 (0x100L): viewModel
        flag 9 (0x200L): null
        flag 10 (0x400L): viewModel[2] == null
        flag 11 (0x800L): viewModel[2] != null
        flag 12 (0x1000L): viewModel[0] == null
        flag 13 (0x2000L): viewModel[0] != null
        flag 14 (0x4000L): viewModel[1] == null
        flag 15 (0x8000L): viewModel[1] != null
        flag 16 (0x10000L): viewModel[3] == null
        flag 17 (0x20000L): viewModel[3] != null
    flag mapping end*/
}
