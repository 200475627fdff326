/*
 * Binds a photo-picker layout (add-photo box, photo card and selected image) to a
 * SocialPostPhotoFragmentViewModel for visibility and thumbnail, and routes clicks to a
 * SocialPostPhotoFragment handler. Setting the view model, or a change in one of its properties,
 * ORs bits into mDirtyFlags and requests a rebind; setHandlers also sets a bit but changes no
 * view. executeBindings takes a copy of the flags, clears them, reads only the affected getters
 * and applies them. Bit 0x20 from invalidateAll refreshes everything and attaches both click
 * listeners, whose source ids 1 and 2 _internalCallbackOnClick maps to add and remove.
 */
package com.pelnenix.bearing.databinding;

import android.view.View;

public class SocialPostPhotoFragmentBinding extends android.databinding.ViewDataBinding implements android.databinding.generated.callback.OnClickListener.Listener  {

    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * With no id map, all five slots come from tagged views, and each tag is cleared after its
     * view is cast.
     */
    private static final android.util.SparseIntArray sViewsWithIds = null;
    // views
    public final android.widget.LinearLayout addPhotoBox;
    private final android.widget.FrameLayout rootLayout;
    private final android.widget.ImageView addPhotoImage;
    public final android.support.v7.widget.CardView photoContainer;
    public final android.widget.ImageView selectedPhoto;
    // variables
    private com.pelnenix.bearing.client.socialsharing.views.SocialPostPhotoFragment mHandlers;
    private com.pelnenix.bearing.client.socialsharing.views.SocialPostPhotoFragmentViewModel mViewModel;
    // listeners
    private final android.view.View.OnClickListener addPhotoClickListener;
    private final android.view.View.OnClickListener removePhotoClickListener;
    // dirty flag
    private long mDirtyFlags = 0xffffffffffffffffL;

    public SocialPostPhotoFragmentBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 1);
        // Slots are 0 root frame, 1 add-photo box, 2 photo card, 3 selected photo and 4 the image
        // that removes the photo.
        final Object[] bindings = mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds);
        this.addPhotoBox = (android.widget.LinearLayout) bindings[1];
        this.addPhotoBox.setTag(null);
        this.rootLayout = (android.widget.FrameLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.addPhotoImage = (android.widget.ImageView) bindings[4];
        this.addPhotoImage.setTag(null);
        this.photoContainer = (android.support.v7.widget.CardView) bindings[2];
        this.photoContainer.setTag(null);
        this.selectedPhoto = (android.widget.ImageView) bindings[3];
        this.selectedPhoto.setTag(null);
        setRootTag(root);
        // listeners
        addPhotoClickListener = new android.databinding.generated.callback.OnClickListener(this, 1);
        // Ids 1 and 2 select the add or remove branch in _internalCallbackOnClick. The listeners
        // are tied to views only when executeBindings runs with bit 0x20.
        removePhotoClickListener = new android.databinding.generated.callback.OnClickListener(this, 2);
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized(this) {
                // 0x20 is in every mask executeBindings tests (0x20, 0x25, 0x29, 0x31), so this
                // single value refreshes all views and listeners.
                mDirtyFlags = 0x20L;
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

    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
            // 12 is the handlers variable and 47 the view model; any other id returns false.
            if (12 == variableId) {
                setHandlers((com.pelnenix.bearing.client.socialsharing.views.SocialPostPhotoFragment) variable);
            }
            else if (47 == variableId) {
                setViewModel((com.pelnenix.bearing.client.socialsharing.views.SocialPostPhotoFragmentViewModel) variable);
            }
            else {
                variableSet = false;
            }
        return variableSet;
    }

    public void setHandlers(com.pelnenix.bearing.client.socialsharing.views.SocialPostPhotoFragment Handlers) {
        // Handlers are not registered for change events. Their bit 0x2 is in no mask that
        // executeBindings tests, so a new handler updates no view. Clicks read mHandlers at click
        // time, so the new handler is used from the next click onward.
        this.mHandlers = Handlers;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(12);
        super.requestRebind();
    }
    public void setViewModel(com.pelnenix.bearing.client.socialsharing.views.SocialPostPhotoFragmentViewModel ViewModel) {
        // Registers the model as local field 0, the only case onFieldChange handles.
        updateRegistration(0, ViewModel);
        this.mViewModel = ViewModel;
        synchronized(this) {
            // 0x1 is in masks 0x25, 0x29 and 0x31, so a new model refreshes both visibilities and
            // the thumbnail but not the listeners.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(47);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeViewModel((com.pelnenix.bearing.client.socialsharing.views.SocialPostPhotoFragmentViewModel) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModel(com.pelnenix.bearing.client.socialsharing.views.SocialPostPhotoFragmentViewModel ViewModel, int fieldId) {
        if (fieldId == com.pelnenix.bearing.BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        // photoBoxVisibility
        else if (fieldId == 30) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        // imageVisibility
        else if (fieldId == 19) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        // thumbnail
        else if (fieldId == 42) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // With no view model, visibility stays 0, which is View.VISIBLE, so both the add box and
        // the photo card are shown and the bitmap passed is null.
        android.graphics.Bitmap viewModelSelectedPhoto = null;
        int viewModelImageVisibility = 0;
        int viewModelPhotoBoxVisibility = 0;
        com.pelnenix.bearing.client.socialsharing.views.SocialPostPhotoFragment handlers = mHandlers;
        com.pelnenix.bearing.client.socialsharing.views.SocialPostPhotoFragmentViewModel viewModel = mViewModel;

        if ((dirtyFlags & 0x29L) != 0) {

                if (viewModel != null) {
                    // read viewModel.imageVisibility
                    viewModelImageVisibility = viewModel.getImageVisibility();
                }
        }
        if ((dirtyFlags & 0x31L) != 0) {

                if (viewModel != null) {
                    // read viewModel.thumbnail
                    viewModelSelectedPhoto = viewModel.getThumbnail();
                }
        }
        if ((dirtyFlags & 0x25L) != 0) {

                if (viewModel != null) {
                    // read viewModel.photoBoxVisibility
                    viewModelPhotoBoxVisibility = viewModel.getPhotoBoxVisibility();
                }
        }
        if ((dirtyFlags & 0x25L) != 0) {

            this.addPhotoBox.setVisibility(viewModelPhotoBoxVisibility);
        }
        if ((dirtyFlags & 0x20L) != 0) {

            // The add box gets source 1 and the small image gets source 2, the remove action.
            this.addPhotoBox.setOnClickListener(addPhotoClickListener);
            this.addPhotoImage.setOnClickListener(removePhotoClickListener);
        }
        if ((dirtyFlags & 0x29L) != 0) {

            this.photoContainer.setVisibility(viewModelImageVisibility);
        }
        if ((dirtyFlags & 0x31L) != 0) {

            com.pelnenix.bearing.client.util.DataBindingAdapters.setImageBitmap(this.selectedPhoto, viewModelSelectedPhoto);
        }
    }
    // Listener Stub Implementations
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        switch(sourceId) {
            case 1: {
                // handlers != null
                boolean handlersJavaLangObjectNull = false;
                // handlers
                com.pelnenix.bearing.client.socialsharing.views.SocialPostPhotoFragment handlers = mHandlers;

                handlersJavaLangObjectNull = (handlers) != (null);
                if (handlersJavaLangObjectNull) {




                    handlers.onAddPhotoClicked();
                }
                break;
            }
            case 2: {
                // handlers != null
                boolean handlersJavaLangObjectNull1 = false;
                // handlers
                com.pelnenix.bearing.client.socialsharing.views.SocialPostPhotoFragment handlers = mHandlers;
                handlersJavaLangObjectNull1 = (handlers) != (null);
                if (handlersJavaLangObjectNull1) {


                    handlers.onRemovePhotoClicked();
                }
                break;
            }
        }
    }

    public static SocialPostPhotoFragmentBinding bind(android.view.View view, android.databinding.DataBindingComponent bindingComponent) {
        // The view must carry this exact layout tag; any other view throws a RuntimeException that
        // shows the tag it found.
        if (!"layout/social_post_photo_fragment_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new SocialPostPhotoFragmentBinding(bindingComponent, view);
    }
}
