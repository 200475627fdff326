/*
 * Binds a PersonCarouselViewModel to a horizontal person row: an image, a title and a subtext,
 * with a click on the row forwarded to the view model's onClick. Setters and observable-field
 * callbacks only set bits in mDirtyFlags and request a rebind. executeBindings later takes and
 * clears those bits under the lock and updates only the views whose bits are set. The constructor
 * calls invalidateAll once, so the first pass fills every view and attaches the click listener.
 */
package com.pelnenix.bearing.databinding;

import android.content.Context;
import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.databinding.generated.callback.OnClickListener;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.PersonCarouselViewModel;
import com.pelnenix.view.RoundedLoadableImageView;
import com.pelnenix.view.StyledTextView;

public class ViewPersonCarouselHorizontalBinding extends ViewDataBinding implements OnClickListener.Listener {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    public final RoundedLoadableImageView personImage;
    public final RelativeLayout personLayoutHorizontal;
    public final StyledTextView personSubtext;
    public final LinearLayout personTextLayout;
    public final StyledTextView personTitle;
    /**
     * Bit meanings as used by the masks in executeBindings: 1 view model replaced or all its
     * properties changed, 2 image URL changed, 4 title changed, 8 subtext changed, 16 full
     * invalidation; the initial -1 is overwritten with 16 by the constructor.
     */
    private long mDirtyFlags = -1L;
    private PersonCarouselViewModel mViewModel;
    private final View.OnClickListener mCallback19;

    static {
        sViewsWithIds.put(R.id.person_text_layout, 4);
    }

    public ViewPersonCarouselHorizontalBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 1);
        // Slots 0 to 3 are the tagged views and slot 4 is the text layout listed in sViewsWithIds;
        // only the tagged views have their tags cleared below.
        Object[] bindings = ViewDataBinding.mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds);
        this.personImage = (RoundedLoadableImageView) bindings[1];
        this.personImage.setTag(null);
        this.personLayoutHorizontal = (RelativeLayout) bindings[0];
        this.personLayoutHorizontal.setTag(null);
        this.personSubtext = (StyledTextView) bindings[3];
        this.personSubtext.setTag(null);
        this.personTextLayout = (LinearLayout) bindings[4];
        this.personTitle = (StyledTextView) bindings[2];
        this.personTitle.setTag(null);
        this.setRootTag(root);
        // Source id 1 comes back in _internalCallbackOnClick, which ignores it because this
        // binding has a single callback.
        this.mCallback19 = new OnClickListener(this, 1);
        this.invalidateAll();
    }

    public void invalidateAll() {
        synchronized (this) {
            // Assigns instead of ORing: 16 is part of every mask executeBindings tests (19, 21,
            // 25, 31), so this one bit forces every view update and the click-listener attach.
            this.mDirtyFlags = 16L;
        }

        this.requestRebind();
    }

    public boolean hasPendingBindings() {
        synchronized (this) {
            return this.mDirtyFlags != 0L;
        }
    }

    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        if (47 == variableId) {
            this.setViewModel((PersonCarouselViewModel) variable);
        } else {
            variableSet = false;
        }

        return variableSet;
    }

    public void setViewModel(PersonCarouselViewModel ViewModel) {
        // Moves the change listener from the previous view model to this one, so its property
        // changes arrive in onFieldChange as local field 0.
        this.updateRegistration(0, ViewModel);
        this.mViewModel = ViewModel;
        synchronized (this) {
            this.mDirtyFlags |= 1L;
        }

        this.notifyPropertyChanged(47);
        super.requestRebind();
    }

    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0:
                return this.onChangeViewModel((PersonCarouselViewModel) object, fieldId);
            default:
                return false;
        }
    }

    private boolean onChangeViewModel(PersonCarouselViewModel ViewModel, int fieldId) {
        // The _all id marks the whole view model dirty; each known property id sets only its own
        // bit, and an unknown id returns false so no rebind follows.
        if (fieldId == com.pelnenix.bearing.BR._all) {
            synchronized (this) {
                this.mDirtyFlags |= 1L;
                return true;
            }
        } else {
            switch (fieldId) {
                case 18:
                    synchronized (this) {
                        this.mDirtyFlags |= 2L;
                    }

                    return true;
                case 36:
                    synchronized (this) {
                        this.mDirtyFlags |= 8L;
                    }

                    return true;
                case 43:
                    synchronized (this) {
                        this.mDirtyFlags |= 4L;
                    }

                    return true;
                default:
                    return false;
            }
        }
    }

    protected void executeBindings() {
        long dirtyFlags;
        String viewModelTitle;
        String viewModelImageUrl;
        String viewModelSubText;
        // Taking and clearing the bits under the lock means a change arriving during this pass
        // sets fresh bits for another pass instead of being lost.
        synchronized (this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0L;
        }

        PersonCarouselViewModel viewModel = this.mViewModel;
        viewModelTitle = null;
        viewModelSubText = null;
        viewModelImageUrl = null;
        // Example: after setViewModel only bit 1 is set, so title, subtext and image are all
        // refreshed, but 1 & 16 is zero and the listener is left alone. With a null view model
        // every value stays null, so the texts are cleared and loadImage gets a null URL.
        if ((31L & dirtyFlags) != 0L) {
            if ((dirtyFlags & 21L) != 0L && viewModel != null) {
                viewModelTitle = viewModel.getTitle();
            }

            if ((dirtyFlags & 25L) != 0L && viewModel != null) {
                viewModelSubText = viewModel.getSubText();
            }

            if ((dirtyFlags & 19L) != 0L && viewModel != null) {
                viewModelImageUrl = viewModel.getImageUrl();
            }
        }

        if ((19L & dirtyFlags) != 0L) {
            PersonCarouselViewModel.loadImage(this.personImage, viewModelImageUrl);
        }

        if ((16L & dirtyFlags) != 0L) {
            this.personLayoutHorizontal.setOnClickListener(this.mCallback19);
        }

        if ((25L & dirtyFlags) != 0L) {
            TextViewBindingAdapter.setText(this.personSubtext, viewModelSubText);
        }

        if ((dirtyFlags & 21L) != 0L) {
            TextViewBindingAdapter.setText(this.personTitle, viewModelTitle);
        }
    }

    /**
     * Reads mViewModel at click time, so a view model swapped after binding still gets the click;
     * with none set, the click does nothing.
     */
    public final void _internalCallbackOnClick(int sourceId, View callbackArg_0) {
        PersonCarouselViewModel viewModel = this.mViewModel;
        boolean viewModelNull = viewModel == null;
        if (!viewModelNull) {
            Context context = this.getRoot().getContext();
            viewModel.onClick(context);
        }


    }

    public static ViewPersonCarouselHorizontalBinding bind(View view, DataBindingComponent bindingComponent) {
        Object viewTag = view.getTag();
        // Any other tag, including null, throws before any view is mapped.
        if (!"layout/view_person_carousel_horizontal_0".equals(viewTag)) {
            throw new RuntimeException("view tag isn\'t correct on view:" + viewTag);
        } else {
            return new ViewPersonCarouselHorizontalBinding(bindingComponent, view);
        }
    }
}
