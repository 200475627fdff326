/*
 * Reads the push token and the selected event's last stored push from PreferencesHelper once, when
 * the view is made, and hands a test push to ShowPushNotificationAsync. The test bundle uses the
 * same keys as a received push, so it is shown through the same path. Without a selected event the
 * show button is disabled, since the test push needs an event oid.
 */
package com.pelnenix.bearing.client.debug.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.notifications.push.PushNotification;
import com.pelnenix.bearing.client.notifications.push.ShowPushNotificationAsync;

/**
 * The push notifications tool (nx://debugPushNotifications): shows this device's push token and
 * the last push kept for the selected event, and shows a test push of that event as a received
 * push would be shown.
 */
public class DebugPushNotificationsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.debug_push_notifications_fragment, container, false);
        // An empty or missing token is shown as the none text rather than a blank.
        String token = PreferencesHelper.getPushToken();
        ((TextView) view.findViewById(R.id.debug_push_token)).setText(getString(R.string.debug_push_token,
                TextUtils.isEmpty(token) ? getString(R.string.debug_none) : token));

        final String eventOid = Event.getSelectedEventOid();
        TextView lastPush = (TextView) view.findViewById(R.id.debug_push_last);
        View showButton = view.findViewById(R.id.debug_push_show_button);
        if (eventOid == null) {
            lastPush.setText(R.string.debug_no_event_selected);
            showButton.setEnabled(false);
            return view;
        }
        PushNotification last = PreferencesHelper.getLastPushNotification(eventOid);
        // This text is set only here, so it changes only when the view is made again, not after a
        // test push.
        lastPush.setText(getString(R.string.debug_push_last, last == null ? getString(R.string.debug_none) : last.getMessage()));

        showButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                // The same data a push of the event carries.
                Bundle push = new Bundle();
                push.putString("event_oid", eventOid);
                // The message is read at click time, so each press sends whatever is typed, an
                // empty string included.
                push.putString("message", ((EditText) view.findViewById(R.id.debug_push_message)).getText().toString());
                // The thread pool lets several test pushes run at once instead of queueing on the
                // serial executor.
                new ShowPushNotificationAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, push);
            }
        });
        return view;
    }
}
