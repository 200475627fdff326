/*
 * Binds a login prompt (event logo, welcome heading, message body, login and close buttons) to a
 * LoginPromptViewModel. Setting the view model marks bit 0x1, and executeBindings then reads the
 * icon URL, the message body and a title built from a string resource, and pushes them into the
 * views. Listeners are attached only on full invalidation (bit 0x2). A click fetches an event
 * guide controller from the root view's context and passes it to onLogin or close. inflate builds
 * the binding from the login_prompt layout, while bind wraps a view that is already inflated after
 * checking its tag.
 */
package com.pelnenix.bearing.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.databinding.generated.callback.OnClickListener;
import android.view.View;

import com.pelnenix.bearing.R;

public class LoginPromptBinding extends ViewDataBinding implements OnClickListener.Listener {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final android.util.SparseIntArray sViewsWithIds = null;
    // views
    public final com.pelnenix.view.StyledImageView closeButton;
    public final android.widget.ImageView eventLogoImage;
    public final com.pelnenix.view.StyledMaterialButton loginButton;
    public final android.widget.TextView loginPromptText;
    private final android.widget.FrameLayout mboundView0;
    public final android.widget.TextView welcomeText;
    // variables
    private com.pelnenix.bearing.client.account.LoginPromptViewModel mViewModel;
    /**
     * Starts all-ones so the binding is pending from construction; 0x1 means the view model was
     * replaced and 0x2 means a full rebind including listeners.
     */
    private long mDirtyFlags = -1L;
    // listeners
    private final View.OnClickListener mCallback30;
    private final View.OnClickListener mCallback31;

    public LoginPromptBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // Six views are mapped by index: 0 frame root, 1 logo, 2 welcome text, 3 prompt text, 4
        // login button, 5 close button.
        final Object[] bindings = mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds);
        this.closeButton = (com.pelnenix.view.StyledImageView) bindings[5];
        this.closeButton.setTag(null);
        this.eventLogoImage = (android.widget.ImageView) bindings[1];
        this.eventLogoImage.setTag(null);
        this.loginButton = (com.pelnenix.view.StyledMaterialButton) bindings[4];
        this.loginButton.setTag(null);
        this.loginPromptText = (android.widget.TextView) bindings[3];
        this.loginPromptText.setTag(null);
        this.mboundView0 = (android.widget.FrameLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.welcomeText = (android.widget.TextView) bindings[2];
        this.welcomeText.setTag(null);
        setRootTag(root);
        // listeners
        mCallback30 = new OnClickListener(this, 1);
        mCallback31 = new OnClickListener(this, 2);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 0x2 alone still hits the 0x3 mask in executeBindings, so a full invalidation
            // refreshes text and logo as well as listeners.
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

    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        // Only variable id 47 is accepted; other ids return false without touching the view model.
        if (47 == variableId) {
            setViewModel((com.pelnenix.bearing.client.account.LoginPromptViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewModel(com.pelnenix.bearing.client.account.LoginPromptViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // Notifies observers of this binding that variable 47 changed, then requests a rebind so
        // executeBindings runs with bit 0x1 set.
        notifyPropertyChanged(47);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Nothing is registered for observation, so changes inside the view model reach the views
        // only when setViewModel or invalidateAll is called again.
        switch (localFieldId) {
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Copy-and-clear under the lock keeps bits set concurrently for the next pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.pelnenix.bearing.client.account.LoginPromptViewModel viewModel = mViewModel;
        // These stay null when viewModel is null, so all three views are then bound to null
        // values.
        java.lang.String messageBodyViewModelGetMessageBody = null;
        java.lang.String welcomeTextandroidStringProfile_wizard_login_prompt_welcome_header = null;
        java.lang.String viewModelGetEventIconUrl = null;
        java.lang.String viewModelEventTitleWelcomeTextGetResourcesGetStringProfile_wizard_login_prompt_welcome_header = null;

        if ((dirtyFlags & 0x3L) != 0) {
            if (viewModel != null) {
                // The heading resource is read from welcomeText's resources and handed to
                // eventTitle, whose result becomes the welcome text; this is skipped entirely when
                // no view model is set.
                welcomeTextandroidStringProfile_wizard_login_prompt_welcome_header = welcomeText.getResources().getString(R.string.profile_wizard_login_prompt_welcome_header);
                viewModelEventTitleWelcomeTextGetResourcesGetStringProfile_wizard_login_prompt_welcome_header = viewModel.eventTitle(welcomeTextandroidStringProfile_wizard_login_prompt_welcome_header);
                viewModelGetEventIconUrl = viewModel.getEventIconUrl();
                messageBodyViewModelGetMessageBody = viewModel.getMessageBody();
            }
        }
        // Example: flags 0x1 after setViewModel give 0x1 & 0x3 != 0, so the logo and texts update,
        // while 0x1 & 0x2 == 0 leaves listeners as they are.
        if ((dirtyFlags & 0x3L) != 0) {
            com.pelnenix.bearing.client.eventguide.guide.viewmodel.EventLockupViewModelKt.loadEventIcon(this.eventLogoImage, viewModelGetEventIconUrl);
            TextViewBindingAdapter.setText(this.loginPromptText, messageBodyViewModelGetMessageBody);
            TextViewBindingAdapter.setText(this.welcomeText, viewModelEventTitleWelcomeTextGetResourcesGetStringProfile_wizard_login_prompt_welcome_header);
        }
        // Listeners need no re-attachment when the model changes, because each click reads
        // mViewModel when it happens.
        if ((dirtyFlags & 0x2L) != 0) {
            this.closeButton.setOnClickListener(mCallback31);
            this.loginButton.setOnClickListener(mCallback30);
        }
    }
    // callback impls
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        switch(sourceId) {
            case 1: {
                // localize variables for thread safety
                com.pelnenix.bearing.client.account.LoginPromptViewModel viewModel = mViewModel;
                // viewModel != null
                boolean viewModelJavaLangObjectNull = false;
                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {
                    // The controller is looked up through the view model with the root view's
                    // context at click time and then passed back into onLogin.
                    viewModel.onLogin(viewModel.getEventGuideController(getRoot().getContext()));
                }
                break;
            }
            case 2: {
                // localize variables for thread safety
                com.pelnenix.bearing.client.account.LoginPromptViewModel viewModel = mViewModel;
                // viewModel != null
                boolean viewModelJavaLangObjectNull = false;
                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {
                    // Same lookup as for login, but the controller goes to close.
                    viewModel.close(viewModel.getEventGuideController(getRoot().getContext()));
                }
                break;
            }
        }
    }
    public static LoginPromptBinding inflate(android.view.LayoutInflater inflater, android.view.ViewGroup root, boolean attachToRoot) {
        // Uses the default DataBindingComponent registered with DataBindingUtil.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    public static LoginPromptBinding inflate(android.view.LayoutInflater inflater, android.view.ViewGroup root, boolean attachToRoot, DataBindingComponent bindingComponent) {
        // DataBindingUtil inflates R.layout.login_prompt and returns its binding; the cast expects
        // that layout to map to this class.
        return (com.pelnenix.bearing.databinding.LoginPromptBinding)DataBindingUtil.<ViewDataBinding>inflate(inflater, com.pelnenix.bearing.R.layout.login_prompt, root, attachToRoot, bindingComponent);
    }
    public static LoginPromptBinding bind(android.view.View view, DataBindingComponent bindingComponent) {
        // A view without this layout's root tag, including one with a null tag, is rejected with
        // the tag it actually has.
        if (!"layout/login_prompt_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new com.pelnenix.bearing.databinding.LoginPromptBinding(bindingComponent, view);
    }
    /* flag mapping
        flag 0 (0x1L): viewModel
        flag 1 (0x2L): null
    flag mapping end*/
}
