/*
 * Runs a one-to-one chat screen. On attach it binds to the messaging service, reads the channel,
 * peer id and blocking flags from saved state or arguments, and shows the conversation through a
 * list adapter backed by a MessagingModel. Control then passes through the service connection:
 * setupPubnub registers the channel, at once or after connecting. SendMessageListener opens the
 * direct channel, requests history, loads it into the model and starts receiving, and each
 * received message is matched to its sender off the main thread before it is added. Channel, peer
 * id and model are static, so every instance of this fragment shares them. Blocking goes through a
 * progress dialog fragment that runs the service request and reports success via onActivityResult.
 */
package com.pelnenix.bearing.client.eventguide.messaging.view.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.eventguide.dialog.ThemedProgressDialogFragment;
import com.pelnenix.bearing.client.eventguide.messaging.MessagingServiceConnection;
import com.pelnenix.bearing.client.eventguide.messaging.model.FilterMessage;
import com.pelnenix.bearing.client.eventguide.messaging.model.HistoryMessage;
import com.pelnenix.bearing.client.eventguide.messaging.model.MessageHistory;
import com.pelnenix.bearing.client.eventguide.messaging.model.MessagingModel;
import com.pelnenix.bearing.client.eventguide.messaging.service.MessagingService;
import com.pelnenix.bearing.client.eventguide.messaging.view.adapter.MessagingAdapter;
import com.pelnenix.bearing.client.eventguide.provider.GuideResourceProvider;
import com.pelnenix.bearing.client.global.controller.ListViewFragment;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.NavigationAccessController;
import com.pelnenix.bearing.client.navigation.access.AccessHandler;
import com.pelnenix.bearing.client.util.ActionBarMenuItemStyler;
import com.pelnenix.bearing.client.util.resource.ResourceProxy;
import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.SizedLoadable;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.net.AppStatus;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.Resource;
import com.pelnenix.bearing.net.ResourceFactory;
import com.pelnenix.bearing.net.ServiceRequest;
import com.pelnenix.bearing.net.ServiceResponse;
import com.pelnenix.bearing.widget.BaseDrawerOrBottomNavActivity;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.util.AndroidUtility;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterType;

import java.io.IOException;
import java.util.concurrent.locks.Lock;

// This fragment displays 1-on-1 chat between a user and an attendee.
public class SendMessageFragment extends ListViewFragment {
    static final String TAG = "SendMessageFragment";

    // The channel of the 1-on-1 chat that is specific to this client and a given peer.
    static String channel;
    // The messaging id read from extraData -- messaging_user
    static String attendeeMessagingId;
    // The MessagingModel instance of the 1-on-1 conversation.
    static MessagingModel model;

    /**
     * Created and bound in onAttach and unbound in onDetach; every send, registration and history
     * call goes through it.
     */
    private MessagingServiceConnection conn;
    // Read from extraData -- messaging_blocking
    private boolean isBlocking;
    // Read from extraData -- messaging_blocked
    boolean isBlocked;
    /**
     * Created on the first block or unblock tap and reused for later requests.
     */
    private BlockIndeterminateProgressDialogFragment blockDialogFragment;
    private EditText messageText;
    /**
     * Holds either the saved state (set in onCreate) or the arguments (set in onStart);
     * setupFromBundle reads its extra-data bundle.
     */
    private Bundle configBundle;

    // Receives the callbacks of the messaging service connection; created once in onCreate().
    private SendMessageListener listener;

    /**
     * Set when the service reports it is not ready, so that handlePubnubStarted knows to repeat
     * setupPubnub.
     */
    private boolean waitingForPubnub;
    // number of messages sent in this session
    private int sentCount = 0;

    /**
     * Needs the view, so it runs from onViewCreated; before that, or without the view, messageText
     * stays null and the click handler does nothing.
     */
    private void initMessageText() {
        View view = getView();
        if (view != null) {
            messageText = (EditText) view.findViewById(R.id.message_content);
        }
    }

    /**
     * Does nothing before the view exists or when the layout has no input row.
     */
    private void setInputVisibility(int visibility) {
        View view = getView();
        if (view == null) {
            return;
        }

        LinearLayout frameLayout = (LinearLayout) view.findViewById(R.id.input);
        if (frameLayout != null) {
            frameLayout.setVisibility(visibility);
        }
    }

    private void dismissKeyboard() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            AndroidUtility.dismissKeyboard(activity);
        }
    }

    /**
     * Hiding the row also closes the soft keyboard, so the keyboard is not left open over a row
     * that is gone.
     */
    private void hideInput() {
        setInputVisibility(View.GONE);
        dismissKeyboard();;
    }

    // Called from onActivityResult once the channel is unblocked.
    final void showInput() {
        // if they're blocked from the channel, then don't show this input
        if (isBlocked) {
            return;
        }
        setInputVisibility(View.VISIBLE);
    }

    // This modifies the way the soft keyboard interacts with the layout.
    // SOFT_INPUT_ADJUST_RESIZE allows the fragment to resize with the keyboard as it appears.
    private void setSoftInputMode(int mode) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        Window window = activity.getWindow();
        if (window != null) {
            window.setSoftInputMode(mode);
        }
    }

    /**
     * When the device is offline as the view is created, the input is hidden and the send button
     * gets no click listener at all.
     */
    private void initSendButton() {
        View view = getView();
        if (view != null) {

        //if there is no internet when opening messaging in guide, hide the input
        if (getActivity() != null && !NetworkAvailabilityCheck.isNetworkAvailable()) { hideInput(); return; }

        ImageButton imageButton = (ImageButton) view.findViewById(R.id.send_button);
            if (imageButton != null) {
                imageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Empty text is ignored. A real send registers the SEND_MESSAGE player
                        // action when the host is a GuideActivity, counts toward the session total
                        // and clears the text box.
                        if (messageText != null) {
                            String message = messageText.getText().toString();
                            if (!message.isEmpty()) {
                                if(getActivity() instanceof GuideActivity){
                                    ((GuideActivity) getActivity()).registerPlayerAction(PlayerAction.TriggerName.SEND_MESSAGE);
                                }
                                sendMessage(message);
                               increaseMessageSentCount();
                                messageText.setText(null);
                            }
                        }
                    }
                });
            }
        }
    }

    /* increase number of sending, call from onClick */
    private void increaseMessageSentCount(){
        sentCount++;
    }

    /* send count to analytics, call when finish messaging */
    private void logEventMessageEnd(){
        // onDestroyView calls this and then resets the count to zero, so each view lifetime is
        // reported once.
        AnalyticsEngine.logEventMessageSent(sentCount);
    }

    protected void sendMessage(String message) {
        // An offline send stops here with a toast and never reaches the service.
        if(getActivity() != null && !NetworkAvailabilityCheck.isNetworkAvailable()) { showToast(R.string.messaging_errors_device_offline); return; }
        // Besides the channel, the message, the sender uid and the peer's messaging id, the
        // service gets the currently selected event oid.
        String eventOid = Event.getSelectedEventOid();
        // Use the real uid of the sender and not the Pubnub messaging / UUID.
        String uid = User.getInstance().getOid();
        // A false return means the connection did not accept the message; the user sees a toast
        // and the text is already cleared by the caller.
        boolean sent = conn.sendMessage(channel, message, uid, attendeeMessagingId, eventOid);
        if (!sent) {
            showSendFailedError();
        }
    }

    private void showSendFailedError() {
        showToast(R.string.messaging_errors_send_failed);
    }

    private void readLocalHistory() {
        // Reads the channel's history from disk off the main thread, then installs it in the
        // static model and refreshes the list in onPostExecute on the main thread.
        new AsyncTask<Void, Void, MessageHistory>(){
            protected MessageHistory doInBackground(Void... voids) {
                return MessageHistory.readFromDisk(channel);
            }

            protected void onPostExecute(MessageHistory history) {
                model.setHistory(history);
                model.loadWithMore(false);
                updateAdapter();
            }
        }.execute();
    }

    // Write the so-far-read chat history to disk.
    private void writeLocalHistory() {
        (new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... voids) {
                // The background task reads the static model and channel when it runs, so it
                // writes whatever conversation they hold at that moment.
                model.writeHistory(channel);
                return null;
            }

        }).execute();
    }

    /**
     * Only the offline case does work here. With valid ids, a user on the attendee list and an
     * attached activity, it falls back to the disk history; when online, history comes through the
     * listener after registration instead.
     */
    final void configureMessagingService() {
        // Both ids come from setupFromBundle; a null here means neither the arguments nor the
        // saved state carried them.
        if (channel == null || attendeeMessagingId == null) {
            CCLogger.error(TAG, "configureMessagingService",
                "Unable to configure messaging service - channel = " + channel +
                " and/or attendeeMessagingId = " + attendeeMessagingId + " is invalid");

            return;
        }

        // Users who are not on the attendee list get no history here, and nothing is logged.
        if (!NavigationAccessController.isUserOnAttendeeList()) {
            return;
        }

        if (getActivity() == null) {
            CCLogger.warn(TAG, "configureMessagingService","Skipping configuration - activity was destroyed.");
            return;
        }

        if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
            readLocalHistory();
            return;
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the channel configuration so it can be restored in onCreate().
        Bundle bundle = new Bundle();
        // These keys match the ones setupFromBundle reads, so onCreate can rebuild the same
        // configuration from this bundle.
        bundle.putString("messaging_channel", channel);
        bundle.putString("messaging_user", attendeeMessagingId);
        bundle.putBoolean("messaging_blocking", isBlocking);
        bundle.putBoolean("messaging_blocked", isBlocked);
        outState.putBundle("com.pelnenix.extraData", bundle);
    }

    protected void setTitle() {
        // The activity is taken now, so the title lookup does not depend on the fragment still
        // being attached when the background work runs or finishes.
        final Activity activity = getActivity();
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                // The peer is looked up by messaging id; when no user or display name is found,
                // the title is left unchanged.
                User user = User.getUser(activity, attendeeMessagingId);
                return (user != null) ? user.getDisplayName(activity) : null;
            }

            @Override
            protected void onPostExecute(String result) {
                if (result != null) {
                    activity.setTitle(result);
                }
            }
        }.execute();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A new connection is made on each attach. BIND_AUTO_CREATE lets the bind create the
        // service, and a failed bind is only logged.
        conn = new MessagingServiceConnection();
        Intent service = new Intent(activity, MessagingService.class);
        if (!activity.bindService(service, conn, Context.BIND_AUTO_CREATE)) {
            CCLogger.warn(TAG, "onAttach", "Unable to bind to messaging service.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        conn.unregisterClient(channel);
        getActivity().unbindService(conn);
    }

    @Override
    public void onStart() {

        // Only read the arguments if no saved configuration was restored in onCreate(Bundle).
        if (this.configBundle == null) {
            this.configBundle = getArguments();
            setupFromBundle(true);
        }
        // A new model replaces the static one on every start, so the list is empty until the disk
        // history or the service history fills it.
        model = new MessagingModel();
        // The list shows the model; received messages carry the peer's avatar.
        Attendee peer = Attendee.findFirstByField(Attendee.class, "messaging_id", attendeeMessagingId);
        // Received messages are drawn with the peer's avatar, or with the bundled round default
        // avatar when no attendee has this messaging id.
        MessagingAdapter adapter = new MessagingAdapter(getActivity(), new SizedLoadable(
                peer != null ? new ListLoadable(peer.getAvatarUrl()) : null,
                new ResLoadable(R.drawable.default_avatar_round), 100, 100));
        adapter.setModel(model);
        setListAdapter(adapter);

        // Runs User.readFromDb off the main thread; the rest of onStart does not wait for it.
        new AsyncTask<Context, Void, Void>() {
            @Override
            protected Void doInBackground(Context... contexts) {
                User.readFromDb(contexts[0]);
                return null;
            }
        }.execute(getActivity());

        AccessHandler handler = getAccessHandler();
        if (handler != null) {
            handler.redirectToLoginPage(false, null, null, null);
        }

        // onStop puts the window back to SOFT_INPUT_ADJUST_PAN.
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // If they've just started, they should probably not have access to the input.
        if (isBlocking || isBlocked) {
            hideInput();
        }
        // The unavailable notice follows the same two flags and is shown whenever either one is
        // set.
        showMessagingUnavailable();

        super.onStart();
        // The title and service configuration need the ids read by setupFromBundle above, and
        // setupPubnub needs the listener from onCreate and the connection from onAttach.
        setTitle();
        configureMessagingService();
        setupPubnub();
		logMetricPageView();
    }

    // Registers the client on the channel, deferring it until the service is connected.
    protected void setupPubnub() {
        // The listener is set before registering, so the register-success callback reaches this
        // fragment.
        conn.setListener(listener);
        Runnable doAfterConnect = new Runnable() {
            @Override
            public void run() {
                conn.registerClient(channel);
            }
        };

        if (!conn.isConnected()) {
            // Do it later!
            conn.setDoAfterConnect(doAfterConnect);
        } else {
            doAfterConnect.run();
        }

    }

	public void logMetricPageView(){
        // Tags the page view with a fixed title and passes it along with the fragment arguments
        // and the metric values.
        getMetricsStringValues().put(TrackedParameterType.VIEW_TITLE, "Message Detail");
        AnalyticsEngine.pageViewed(
                TrackedActionType.EVENT_PAGE_VIEWED,
                TrackedParameterType.VIEW_TYPE_DETAIL,
                null,
                getArguments(),
                getMetricsStringValues());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both steps need the view, which exists only from this point on.
        initMessageText();
        initSendButton();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The bottom navigation is hidden while the chat is in front, and onPause shows it again.
        if(getActivity() instanceof BaseDrawerOrBottomNavActivity) {
            ((BaseDrawerOrBottomNavActivity) getActivity()).showBottomNavigationView(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // History is saved on every pause, so what was read stays available to readLocalHistory
        // when the device is offline.
        writeLocalHistory();
        if(getActivity() instanceof BaseDrawerOrBottomNavActivity) {
            ((BaseDrawerOrBottomNavActivity) getActivity()).showBottomNavigationView(true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // The direct channel is closed and unregistered on stop, and setupPubnub in onStart
        // registers it again, so each visible period has its own registration.
        conn.closeDirectMessage();
        conn.unregisterClient(channel);

        // Restores pan mode on the activity's window, which outlives this fragment.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The instance is retained, so the count is logged and reset together with the view rather
        // than with the fragment.
        logEventMessageEnd();
        sentCount = 0;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The label names the action the next tap performs: unblock while the user is blocking,
        // block otherwise.
        MenuItem item = menu.add(
            isBlocking ? R.string.messaging_unblock : R.string.messaging_block
        );
        TextView view = buildBlockMenuActionView();
        // When no action view can be built because the fragment is detached, the item stays a
        // plain menu entry with its default placement.
        if (view != null) {
            item.setActionView(view);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            ((TextView) item.getActionView()).setText(isBlocking ? R.string.messaging_unblock : R.string.messaging_block);

        }
    }

    protected TextView buildBlockMenuActionView() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return null;
        }
        // getResources needs an attached fragment, so the method returns null before the color
        // lookup.
        if (!isAdded()) { return null; }

        // Use the nav bar text color for the menu title
        int color = ((ResourceProxy)getResources()).getColor(R.color.nav_bar_text);
        
        TextView blockButton = ActionBarMenuItemStyler.getStyledTextActionView(getActivity(), color, android.R.color.holo_blue_light, android.R.color.transparent, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the current flag, where true asks for unblock and false for block.
                blockChannel(isBlocking);
            }
        });

        return blockButton;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With instance retention, fields such as configBundle, listener and the dialog survive
        // configuration changes, and onCreate does not run again for them.
        this.setRetainInstance(true);; // retain instance

        // make sure we capture required bundle information
        // onCreate can be called with a null bundle
        if (savedInstanceState != null) {
            // With saved state present, configBundle is set here, so onStart skips the arguments.
            this.configBundle = savedInstanceState;
            setupFromBundle(false);
        }

        setHasOptionsMenu(true);
        // Made once here; setupPubnub hands the same listener to each new connection.
        listener = new SendMessageListener();
    }

    private void setupFromBundle(boolean recursBundle) {
        // Without the extra-data bundle, the four fields keep their current values.
        if (this.configBundle != null && this.configBundle.containsKey("com.pelnenix.extraData")) {
            Bundle extraData = this.configBundle.getBundle("com.pelnenix.extraData");
            channel             = extraData.getString("messaging_channel");
            attendeeMessagingId = extraData.getString("messaging_user");
            isBlocking          = extraData.getBoolean("messaging_blocking");
            isBlocked           = extraData.getBoolean("messaging_blocked");
        }
    }

    final void showMessagingUnavailable() {
        View view = getView();
        if (view == null) {
            CCLogger.warn(TAG, "showMessagingUnavailable", "Skipping - view is destroyed.");
            return;
        }
        // Example: isBlocked false and isBlocking true gives VISIBLE; both false gives GONE.
        int visibility = isBlocked || isBlocking ? View.VISIBLE : View.GONE;
        view.findViewById(R.id.messaging_unavailable_view).setVisibility(visibility);
    }

    final void updateAdapter() {
        // Before setListAdapter runs in onStart there is no adapter, so nothing is refreshed and
        // nothing scrolls.
        MessagingAdapter adapter = (MessagingAdapter) getListAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            scrollToBottom();
        }
    }

    void blockChannel(boolean unblock) {
        FragmentActivity activity = getActivity();
        // The dialog is made once; each shown request takes the code of this toggle. The result
        // handler treats 300 and 301 alike.
        if (blockDialogFragment == null) {
            blockDialogFragment = new BlockIndeterminateProgressDialogFragment();
        }
        // While the dialog is already showing, and so a request is in progress, further taps are
        // ignored.
        if (!blockDialogFragment.isAdded()) {
            blockDialogFragment.setTargetFragment(this, unblock ? 301 : 300);
            blockDialogFragment.show(activity.getSupportFragmentManager(), "themed_progress_dialog_fragment");
        }
    }

    public static class BlockIndeterminateProgressDialogFragment extends ThemedProgressDialogFragment {
        @Override
        public void onStart() {
            super.onStart();
            // The request starts as soon as the dialog starts, so showing the dialog is what sends
            // it.
            processRequest();
        }

        private void processRequest() {
            (new AsyncTask<Integer, Void, Intent>() {
                @Override
                protected Intent doInBackground(Integer... code) {
                    Intent intent = new Intent();

                    // The request code set by blockChannel picks the server method: 301 unblocks,
                    // and any other code blocks.
                    String method = code[0] == 301 ? "unblock_dm_channel" : "block_dm_channel";
                    // An actual resource is needed to build the request.
                    Resource resource = ResourceFactory.getResource(GuideResourceProvider.TABLE);
                    ServiceRequest request = new ServiceRequest(resource, GuideResourceProvider.TABLE, method);
                    // The ids are read from the outer fragment's static fields, so the request
                    // targets whichever chat they hold when it runs.
                    request.setParam("messaging_user", attendeeMessagingId);
                    request.setParam("messaging_channel", channel);
                    // A cached response is used as is; a fresh response is copied into the intent
                    // only when it came back without a framework error.
                    ServiceResponse response = request.getCachedResponse();
                    if (response != null) {
                        intent.putExtras(response.toBundle());
                    }
                    else {
                        // On a framework error the intent gets no extras, and onPostExecute then
                        // reports nothing to the target.
                        response = request.execute();
                        if (AppStatus.OK == response.getFrameworkError()) {
                            intent.putExtras(response.toBundle());
                        }
                    }

                    return intent;
                }

                @Override
                protected void onPostExecute(Intent result) {
                    // The request is over, so its progress dialog goes.
                    if (isAdded()) {
                        // dismissAllowingStateLoss avoids the exception that a plain dismiss
                        // throws after the host has saved its state.
                        dismissAllowingStateLoss();
                    }
                    if (result.getExtras() != null) {
                        // The data extra is read as an array of arrays. Each row whose first
                        // element is Boolean true calls the target with result code 100. Example:
                        // [[true]] calls onActivityResult once, and [[false]] calls nothing.
                        Object tmp = result.getExtras().get("data");
                        if (tmp != null) {
                            for (Object arr : (Object[]) tmp) {
                                tmp = ((Object[]) arr)[0];
                                Fragment f = getTargetFragment();
                                if (tmp instanceof Boolean && f instanceof SendMessageFragment) {
                                    if ((Boolean)tmp) {
                                        ((SendMessageFragment) f).onActivityResult(getTargetRequestCode(), 100, null);
                                    }
                                }
                            }
                        }
                    }
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getTargetRequestCode());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both request codes share one handler; the direction of the toggle comes from isBlocking,
        // not from the code.
        switch (requestCode) {
            case 301:
            case 300:
                // On success a blocking user gets the input back, unless isBlocked keeps it
                // hidden, and messages resume; otherwise the input is hidden and messages stop.
                // The flag is then inverted, the notice refreshed and the menu rebuilt so that its
                // label changes.
                if (resultCode == 100) {
                    if (isBlocking) {
                        showInput();
                        conn.startReceivingMessages(channel);
                    } else {
                        hideInput();
                        conn.stopReceivingMessages(channel);
                    }

                    isBlocking = !isBlocking;

                    showMessagingUnavailable();
                    if (getActivity() != null) {
                        ActivityCompat.invalidateOptionsMenu(getActivity());
                    }
                } else {
                    // The background request in this file only passes 100, so it never reaches
                    // this toast.
                    showToast(R.string.messaging_errors_request_failed);
                }
                break;
        }
    }

    private void showToast(int messageId) {
        Toast toast = Toast.makeText(getActivity(), messageId, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    @Override
    protected void setupDataSource(Bundle bundle) {
        // messages are provided by the messaging service, not by a data source
    }

    @Override
    public void setupFastScroll() {
        // overriding to prevent the fast scroll from showing up for this fragment
    }

    @Override
    protected int specifyContentViewId() {
        return R.layout.view_send_message_layout;
    }

    class SendMessageListener implements MessagingServiceConnection.MessagingListener {
        @Override
        public void handleReceiveMessage(MessagingServiceConnection conn, Message result) {
            // Only model messages are handled; any other payload is ignored.
            if(result.obj instanceof com.pelnenix.bearing.client.eventguide.messaging.model.Message) {
                final com.pelnenix.bearing.client.eventguide.messaging.model.Message message = (com.pelnenix.bearing.client.eventguide.messaging.model.Message) result.obj;
                (new AsyncTask<com.pelnenix.bearing.client.eventguide.messaging.model.Message, Void, User>() {
                    @Override
                    protected User doInBackground(com.pelnenix.bearing.client.eventguide.messaging.model.Message... messages) {

                        User user = null;
                        // The sender is looked up locally first, then fetched and saved when
                        // missing. Messages whose sender is neither the peer nor the user (whose
                        // own messages come back on the channel) are dropped with a warning.
                        if (messages[0].optString("sender_oid", null) != null) {
                            user = User.getUser(getContext(), messages[0].optString("sender_oid", null));
                        }

                        if (user == null) {
                            try {
                                // This runs when the local lookup found nothing or the message has
                                // no sender oid. A fetch error is logged and leaves user null, so
                                // the message is dropped.
                                user = User.checkAndFetchUser(messages[0].optString("sender_oid", null));
                                if (user != null) {
                                    // Make sure it's addressable by User#getUser
                                    user.save();
                                }
                            } catch (IOException | AccessHandler.TokenRequiredException e) {
                                CCLogger.error(TAG, "handleReceiveMessage", "Exception occurred calling checkAndFetchUser", e);
                            }
                        }
                        return user;
                    }

                    @Override
                    protected void onPostExecute(User user) {
                        // The list's model changes here, on the main thread, as the list is told.
                        if (user != null && attendeeMessagingId != null
                                && (user.oid.equals(attendeeMessagingId) || user == User.getInstance())) {
                            MessageHistory history = model.getHistory();
                            if (history == null) {
                                // The history may not have arrived yet.
                                model.setHistory(MessageHistory.emptyHistory(message.getChannel()));
                                model.loadWithMore(false);
                            }
                            model.addMessage(message, true, user);
                        } else {
                            CCLogger.warn(TAG, "handleReceiveMessage", "oid for message received does not match mobile user's messaging id.");
                        }
                        // The list is refreshed even when the message was dropped.
                        updateAdapter();
                    }
                }).execute(message);
            }
        }

        @Override
        public void handlePubnubNotReady(MessagingServiceConnection conn) {
            // Remembered so that handlePubnubStarted repeats the registration once the service is
            // ready.
            waitingForPubnub = true;
        }

        @Override
        public void handlePubnubStarted(MessagingServiceConnection conn) {
            if (waitingForPubnub) {
                setupPubnub();
            }
        }

        @Override
        public void handleRegisterSuccess(MessagingServiceConnection conn, Message result) {
            // Open the direct message channel and request its history.
            conn.directMessageOpen(channel);
            // History is requested only after registration succeeds, and the reply comes back
            // through handleFetchHistory.
            FilterMessage filterMessage = new FilterMessage();
            filterMessage.channel = channel;
            filterMessage.filterType = 0;
            conn.requestHistory(filterMessage);
        }

        @Override
        public void handleFetchHistory(boolean success, final MessagingServiceConnection conn, Message result) {
            if (success) {
                if (result.obj instanceof HistoryMessage) {
                    MessageHistory history = ((HistoryMessage) result.obj).history;
                    (new AsyncTask<MessageHistory, Void, MessageHistory>() {
                        @Override
                        protected MessageHistory doInBackground(MessageHistory... histories) {
                            // No work is done in the background; the task only moves the model
                            // update onto the main thread through onPostExecute.
                            return histories[0];
                        }

                        @Override
                        protected void onPostExecute(MessageHistory history) {
                            // The list's model changes here, on the main thread, as the list is told.
                            model.setHistory(history);
                            if (history.entries.size() > 0) {
                                // Loading runs while holding the connection's lock, which is
                                // released in finally even if loading throws. An empty history
                                // skips loading and only refreshes the list.
                                Lock lock = conn.getLock();
                                lock.lock();
                                try {
                                    model.loadMessages(getContext(), model.getHistory().entries);
                                } finally {
                                    lock.unlock();
                                }
                            }
                            // Refresh the list and scroll down to the latest message.
                            updateAdapter();
                        }
                    }).execute(history);
                }
            } else {
                CCLogger.error(TAG, "handleFetchHistory", "Unable to retrieve history - msg = " + result);
                // A String payload is passed to emptyHistory, so the model still gets a history
                // after the failure; any other payload leaves the model as it was.
                final String errMsg = result.obj instanceof String ? (String) result.obj : null;
                if (errMsg != null) {
                    model.setHistory(MessageHistory.emptyHistory(errMsg));
                    model.loadWithMore(false);
                }
            }

            // Phew! Now we can get new messages.
            conn.startReceivingMessages(channel);
        }
    }
}
