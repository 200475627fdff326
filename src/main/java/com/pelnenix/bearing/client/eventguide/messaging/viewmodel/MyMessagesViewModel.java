/*
 * Drives the My Messages inbox list. It binds to the messaging service on attach. Once the user is
 * authenticated and the network is up, it registers for all channels and asks the service
 * connection for each channel's last history. Each history result reaches the InboxListener, is
 * recorded in the channel map and is inserted in order into the data model on a background task;
 * the adapter then gets the rebuilt inbox items and loading ends. The empty view shows either an
 * empty-inbox message or a login prompt, depending on authentication, and openSendMessageFragment
 * opens a single conversation. onAttach must run before setupPubnub and onDetach use the
 * connection it creates.
 */
package com.pelnenix.bearing.client.eventguide.messaging.viewmodel;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.messaging.MessagingServiceConnection;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingChannel;
import com.pelnenix.bearing.client.eventguide.messaging.model.ClientMessageChannelsModel;
import com.pelnenix.bearing.client.eventguide.messaging.model.HistoryMessage;
import com.pelnenix.bearing.client.eventguide.messaging.model.MessageHistory;
import com.pelnenix.bearing.client.eventguide.messaging.model.MyMessagesDataModel;
import com.pelnenix.bearing.client.eventguide.messaging.service.MessagingService;
import com.pelnenix.bearing.client.eventguide.messaging.view.activity.MyMessagesActivity;
import com.pelnenix.bearing.client.eventguide.messaging.view.adapter.MyMessagesRecyclerAdapter;
import com.pelnenix.bearing.client.eventguide.messaging.view.fragment.MyMessagesRecyclerFragment;
import com.pelnenix.bearing.client.navigation.NavigationAccessController;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.view.EmptyListViewHolder;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MyMessagesViewModel {
	private static final String TAG = MyMessagesViewModel.class.getSimpleName();
	/**
	 * Maps a history's channel name to the messaging channel it came from; filled as histories
	 * arrive and emptied by clearModel.
	 */
	Map<String, MessagingChannel> channels = new HashMap<>();
	MyMessagesRecyclerAdapter adapter;
	private EmptyListViewHolder emptyListViewHolder;
	private InboxListener inboxListener;
	MyMessagesRecyclerFragment.IMyMessagesCallback myMessagesCallback;
	private MessagingServiceConnection conn;
	final MyMessagesDataModel model = new MyMessagesDataModel();
	/**
	 * Counts failed history fetches since the last clearModel; compared with the message's total
	 * channel count to tell when the last one is in.
	 */
	int retrievedCount;

	public MyMessagesViewModel(MyMessagesRecyclerFragment.IMyMessagesCallback callback) {
		// The adapter is handed this view model.
		adapter = new MyMessagesRecyclerAdapter(this);
		myMessagesCallback = callback;
	}

	public MyMessagesRecyclerAdapter getAdapter() {
		return adapter;
	}

	public void onAttach(Context context) {
		conn = new MessagingServiceConnection();
		// BIND_AUTO_CREATE creates the service if it is not running; a failed bind is only logged,
		// and conn still holds the unbound connection.
		boolean bound = context.bindService(new Intent(context, MessagingService.class), conn, Context.BIND_AUTO_CREATE);

		if (!bound) {
			CCLogger.warn(TAG,"onAttach", "Unable to bind to messaging service.");
		}
	}

	public void onDetach(FragmentActivity activity) {
		// Unregisters from every channel before unbinding, so the service stops delivering to this
		// client; needs conn from onAttach.
		conn.unregisterClientAllChannels();
		activity.unbindService(conn);
	}

	public EmptyListViewHolder getEmptyListViewHolder() {
		return emptyListViewHolder;
	}

	/**
	 * Must be called before updateEmptyView, which uses the holder without a null check.
	 */
	public void setEmptyListViewHolder(View viewToAttach) {
		emptyListViewHolder = new EmptyListViewHolder(viewToAttach);
	}

	public void updateEmptyView() {
		// The icon is set in both states; authentication decides between the empty-inbox text and
		// the login prompt with its button.
		emptyListViewHolder.setIconDrawableRes(R.drawable.icon_messages);

		if (AuthenticationHelper.isAuthenticated()) {
			setupAuthenticatedEmptyList();
		}
		else {
			setupNotAuthenticatedEmptyList();
		}
	}

	private void setupAuthenticatedEmptyList() {
		// We're logged in and displaying an empty set.
		Context context = ApplicationDelegate.getContext();
		emptyListViewHolder.setTitleText(context.getResources().getString(R.string.my_messages_empty_set_title));
		emptyListViewHolder.title.setVisibility(View.VISIBLE);
		emptyListViewHolder.setDescriptionText(context.getResources().getString(R.string.my_messages_empty_set_body));
		// The action button is only used for the login prompt, so it is hidden here.
		emptyListViewHolder.actionButton.setVisibility(View.GONE);
	}

	private void setupNotAuthenticatedEmptyList() {
		// We are not logged in and need to tell the user that logging in is required to access this list
		Context context = ApplicationDelegate.getContext();
		emptyListViewHolder.title.setVisibility(View.GONE);
		emptyListViewHolder.setDescriptionText(context.getResources().getString(R.string.my_messages_log_in_prompt));

		emptyListViewHolder.setActionButtonText(context.getResources().getString(R.string.universal_login_action));
		emptyListViewHolder.actionButton.setVisibility(View.VISIBLE);
		// A tap on the button asks the fragment callback to start login.
		emptyListViewHolder.setActionButtonOnClickListener(getLoginClickListener());
	}

	private View.OnClickListener getLoginClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				myMessagesCallback.login();
			}
		};
	}

	public void setupPubnub() {
		// Clearing first means every call rebuilds the inbox from freshly fetched histories.
		clearModel();
		if (AuthenticationHelper.isAuthenticated() && NetworkAvailabilityCheck.isNetworkAvailable()) {

			Runnable doAfterConnect = new Runnable() {
				@Override
				public void run() {
					// The listener is set before registering and fetching so that the fetch
					// results reach it.
					conn.setListener(getInboxListener());
					conn.registerClientAllChannels();
					conn.fetchLastMessageHistories();
				}
			};

			// If the service is not connected yet, the work waits until the connection is made;
			// otherwise it runs at once on this thread.
			if (!conn.isConnected()) {
				conn.setDoAfterConnect(doAfterConnect);
			}
			else {
				doAfterConnect.run();
			}
		}
		else {
			// Without authentication or network there is nothing to fetch, so loading ends and the
			// empty view shows at once.
			myMessagesCallback.setLoading(false);
			updateEmptyView();
		}
	}

	private InboxListener getInboxListener() {
		// One listener is kept, so repeated setupPubnub calls reuse it and its waitingForPubnub
		// flag.
		if (inboxListener == null) {
			inboxListener = new InboxListener();
		}

		return inboxListener;
	}

	private void clearModel() {
		channels.clear();
		model.clearData();
		retrievedCount = 0;
		// Notifies the adapter so the list stops showing the old rows.
		adapter.notifyDataSetChanged();
	}

	private void addHistory(final int totalChannels, final MessageHistory ... histories) {
		// Nothing is added while the fragment is not visible.
		if (!myMessagesCallback.isFragmentVisible()) {return;}
		new AsyncTask<MessageHistory, Void, Void>() {
			@Override
			protected Void doInBackground(MessageHistory ... params) {
				for (MessageHistory h : params) {
					int index = 0;
					// Moves past every entry the new history compares less than or equal to; for
					// example, with entries A, B, C where h.compareTo gives -1, 0 and 1, index
					// stops at 2 and h goes in before C.
					while (h.compareTo(model.get(index)) <= 0) {
						++index;
					}

					model.add(index, h);
				}
				// The inbox items (one per history with a message from or to someone) are made anew.
				model.getInboxItems().clear();
				model.loadInboxItems();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// On the main thread (a view touched from this task's thread stops the list's layout),
				// the adapter shows the inbox items, and the list leaves its loading state.
				adapter.swapData(model.getInboxItems());
				myMessagesCallback.setLoading(false);
				updateEmptyView();
			}
		}.execute(histories);
	}

	/**
	 * Takes callbacks from the service connection; only readiness changes and fetch-history
	 * results are acted on, and registration and received messages are ignored.
	 */
	class InboxListener implements MessagingServiceConnection.MessagingListener {

		/**
		 * Set when the service reports it is not ready, so the later start notice triggers a
		 * reload.
		 */
		private boolean waitingForPubnub;

		private InboxListener() {}

		@Override
		public void handlePubnubNotReady(MessagingServiceConnection conn) {
			waitingForPubnub = true;

			// Users not on the attendee list won't get messages, so stop loading and show the empty view.
			if (!NavigationAccessController.isUserOnAttendeeList()) {
				myMessagesCallback.setLoading(false);
				updateEmptyView();
			}
		}

		@Override
		public void handlePubnubStarted(MessagingServiceConnection conn) {
			// A start notice with no earlier not-ready notice is ignored.
			if (waitingForPubnub) {
				setupPubnub();
			}
		}

		@Override
		public void handleRegisterSuccess(MessagingServiceConnection conn, Message msg) {

		}

		@Override
		public void handleReceiveMessage(MessagingServiceConnection conn, Message msg) {

		}

		@Override
		public void handleFetchHistory(boolean success, MessagingServiceConnection conn, final Message msg) {
			// Results are dropped while the fragment is not visible.
			if (!myMessagesCallback.isFragmentVisible()) return;

			if (success) {
				if (msg.obj instanceof HistoryMessage) {

					// Only history messages whose filterType is 2 are added; others are skipped
					// without ending the loading state.
					if (2 == ((HistoryMessage) msg.obj).filterType) {
						HistoryMessage hm = (HistoryMessage) msg.obj;
						MessageHistory history = hm.history;
						// The channel is recorded before the history is added, keyed by the
						// history's channel name.
						channels.put(history.getChannel(), hm.messageChannel);
						addHistory(hm.totalChannels, history);
					}
				}
				else {
					// A successful result that is not a HistoryMessage ends loading and shows the
					// empty view.
					myMessagesCallback.setLoading(false);
					updateEmptyView();
				}
			}
			else {
				//An error has occurred trying to get the user's message history
				new AsyncTask<Void, Void, Boolean>() {
					@Override
					protected Boolean doInBackground(Void ... params) {
						// Each failure adds one; when the count reaches the totalChannels carried
						// by the message, the model is sorted and true is returned. For example,
						// with 3 channels the third failure makes retrievedCount 3 and triggers
						// the refresh.
						retrievedCount++;

						//Go on if this is the last history loaded
						if (retrievedCount == ((HistoryMessage) msg.obj).totalChannels) {
							//sort data in list of historys and put into adapter
							Collections.sort(model);
							return true;
						}
						return false;
					}

					@Override
					protected void onPostExecute(Boolean lastLoaded) {
						// Only the failure that completes the count refreshes the adapter and ends
						// loading; earlier ones do nothing on the main thread.
						if (lastLoaded) {
							final MyMessagesViewModel inboxFragmentLogic = MyMessagesViewModel.this;
							//notify adapter chain of new data
							inboxFragmentLogic.adapter.notifyDataSetChanged();
							//done loading, show the list
							MyMessagesViewModel.this.myMessagesCallback.setLoading(false);
							MyMessagesViewModel.this.updateEmptyView();
						}
					}
				}.execute();
			}
		}
	}

	public void logMyMessagesMetrics(String screenName, Bundle extras) {
		// Logs a list page view with the screen name as the view title.
		TrackedParameterMap parameterMap = new TrackedParameterMap();
		parameterMap.put(TrackedParameterType.VIEW_TITLE, screenName);
		AnalyticsEngine.pageViewed(
				TrackedActionType.EVENT_PAGE_VIEWED,
				TrackedParameterType.VIEW_TYPE_LIST,
				null,
				extras,
				parameterMap);
	}


	/**
	 * Looks up the user's recent message position off the main thread, then opens the messages
	 * screen with the channel, the user and, when found, that position in a bundle.
	 */
	public void openSendMessageFragment(final String userName, String channelName) {
		AsyncTask<Void, Void, Integer> task;
		final Bundle bundle = new Bundle();
		bundle.putString("messaging_channel", channelName);
		bundle.putString("messaging_user", userName);

		myMessagesCallback.getActivity().getContentResolver();

		task = new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void ... params) {
				ContentResolver contentResolver = myMessagesCallback.getActivity().getContentResolver();
				return ClientMessageChannelsModel.getInstance().getRecentMessageIndex(contentResolver, userName);
			}

			@Override
			protected void onPostExecute(Integer recentMessageLocation) {
				// -1 means no recent message was found, so the key is left out of the bundle.
				if (recentMessageLocation != -1) {
					bundle.putInt("messaging_recent_message_location", recentMessageLocation);
				}

				// Opens the conversation in the messages screen, which reads the bundle as the
				// channel's extra data.
				FragmentActivity activity = myMessagesCallback.getActivity();
				// The activity may be gone by the time the lookup finishes, and then nothing is
				// launched.
				if (activity != null) {
					Intent intent = new Intent(activity, MyMessagesActivity.class);
					intent.setData(Uri.parse("nx://" + activity.getString(R.string.cc_data_host_send_message)));
					intent.putExtra("channel_bundle", bundle);
					activity.startActivity(intent);
				}
			}
		};

		// The thread pool executor lets this lookup run alongside other AsyncTasks instead of
		// waiting on the serial default executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
