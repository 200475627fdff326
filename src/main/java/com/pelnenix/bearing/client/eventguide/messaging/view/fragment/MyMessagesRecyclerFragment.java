/*
 * Shows the signed-in user's message list in a recycler view whose adapter and empty-list holder
 * belong to a view model created when the fragment attaches. The view model reaches back into the
 * fragment only through an inner callback object, which forwards login redirects, the visibility
 * check, the loading indicator and the activity. The lifecycle order matters: the view model
 * exists from onAttach, so onCreateView can give its adapter to the recycler view, onViewCreated
 * gives it the view for its empty-list holder, and onStart sets the title, starts the real-time
 * setup and logs metrics.
 */
package com.pelnenix.bearing.client.eventguide.messaging.view.fragment;

import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.messaging.viewmodel.MyMessagesViewModel;
import com.pelnenix.bearing.client.global.controller.RecyclerFragment;
import com.pelnenix.util.CCLogger;

public class MyMessagesRecyclerFragment extends RecyclerFragment {
    private static final String TAG = "MyMessagesRecyclerFragment";

    private MyMessagesViewModel viewModel;
    private IMyMessagesCallback myMessagesCallback;

    public MyMessagesRecyclerFragment() {
        // required empty constructor
    }


    /**
     * The view model's constructor receives this contract in onAttach, and the fragment itself
     * answers each of its methods.
     */
    public interface IMyMessagesCallback {
        void login();
        boolean isFragmentVisible();
        void setLoading(boolean isLoading);
        FragmentActivity getActivity();
    }

    /**
     * Forwards every call to the enclosing fragment, so the view model sees only the interface and
     * not the fragment type.
     */
    private class MyMessagesCallback implements IMyMessagesCallback {

        @Override
        public void login() {
            try {
                // A failed redirect is logged and swallowed, so it never reaches the caller as an
                // exception.
                AuthenticationHelper.redirectToLoginPage(getActivity(), "nx://inbox");
            } catch (Exception e) {
                CCLogger.error(TAG, "login", "Exception occurred while logging in", e);
            }
        }

        @Override
        public boolean isFragmentVisible() {
            return MyMessagesRecyclerFragment.this.isVisible();
        }

        @Override
        public void setLoading(boolean isLoading) {
            MyMessagesRecyclerFragment.this.setLoading(isLoading);
        }

        @Override
        public FragmentActivity getActivity() {
            return MyMessagesRecyclerFragment.this.getActivity();
        }
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // A new view model is built on each attach but reuses the lazily created callback object.
        // It must exist before onCreateView, which reads its adapter.
        viewModel = new MyMessagesViewModel(getMyMessagesCallback());
        viewModel.onAttach(context);
    }

    @Override
    public void onDetach(){
        // The view model is detached before super.onDetach, while getActivity still returns the
        // host.
        viewModel.onDetach(getActivity());
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivity().setTitle(getString(R.string.my_messages_title));
        // The holder is only set in onViewCreated, so it may be null here; when it exists, all of
        // its elements start hidden on every start.
        if(viewModel.getEmptyListViewHolder() != null) {
            viewModel.getEmptyListViewHolder().hideAllElements();
        }

        viewModel.setupPubnub();
        viewModel.logMyMessagesMetrics(getString(R.string.my_messages_title), getArguments());

        // Clear any new message notification
        ((NotificationManager) getActivity()
                .getSystemService(Context.NOTIFICATION_SERVICE))
                .cancel(9999);

    }

    @Override
    protected int getContentId() {
        return R.layout.my_messages_layout;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        getRecyclerView().setAdapter(viewModel.getAdapter());
        DividerItemDecoration decoration = new DividerItemDecoration(getActivity(), 1); // 1 = vertical orientation
        getRecyclerView().addItemDecoration(decoration);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewModel.setEmptyListViewHolder(view);
        // The list starts in the loading state; the view model can clear it through the callback's
        // setLoading.
        setLoading(true);
    }

    @Override
    protected Uri getListUri() {
        // There is no content URI because the list's data comes from the view model's adapter.
        return null;
    }


    /**
     * Creates the callback once and returns the same instance on every later attach.
     */
    private IMyMessagesCallback getMyMessagesCallback(){
        if(myMessagesCallback == null){
            myMessagesCallback = new MyMessagesCallback();
        }
        return myMessagesCallback;
    }


}
