package com.pelnenix.bearing.client.account;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.databinding.LoginPromptBinding;

/**
 * Asks the user to log in on entering an event (arguments: the event's "name" and
 * "event_thumb_url"). When the event requires a login, leaving the prompt without logging in (back
 * or close) leaves the event for the event directory; once the user is logged in the prompt goes.
 */
public class LoginPromptFragment extends DialogFragment {

    public static final String TAG = LoginPromptFragment.class.getSimpleName();

    LoginPromptBinding binding;
    private LoginPromptViewModel viewModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme 0 keeps the default dialog theme; only the title bar is dropped.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Missing arguments become an empty bundle, so the view model never gets null.
        viewModel = new LoginPromptViewModel(getArguments() != null ? getArguments() : new Bundle());
        binding = LoginPromptBinding.inflate(inflater, container, false);
        binding.setViewModel(viewModel);
        View root = binding.getRoot();
        // Focused, so the back key reaches the listener.
        root.setFocusableInTouchMode(true);
        root.requestFocus();
        // Back from the key listener goes through maybeRedirectToEventDirectory, which applies the
        // event's login rule.
        root.setOnKeyListener(new LoginPromptKeyListener(this));
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null) {
            // Only back and close leave the prompt, both of which check the event's login rule.
            getDialog().setCanceledOnTouchOutside(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back from the login page, logged in.
        if (AuthenticationHelper.isAuthenticated()) {
            // Allowing state loss, so this dismiss never throws when the state has already been
            // saved.
            dismissAllowingStateLoss();
        }
    }

    /**
     * Lets the event guide controller of the current activity decide whether the event must be
     * left.
     */
    void maybeRedirectToEventDirectory() {
        viewModel.maybeRedirectToEventDirectory(viewModel.getEventGuideController(getActivity()));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The view model is null when the fragment is destroyed before onCreateView ran.
        if (viewModel != null) {
            viewModel.onDestroy(viewModel.getEventGuideController(getActivity()));
        }
    }
}
