/*
 * The base DetailFragment reads the attendee on a background thread. buildOtherObjects then
 * computes the contact state and note flag and wraps one main-section binder in a new adapter. On
 * the main thread, onFinishFetchingAllRelatedObjects installs that adapter and swaps out the
 * progress bar. Between onStart and onStop, a content observer on the selected event's contacts
 * reruns loadData so the contact button is recomputed. Taps from the main section arrive in
 * bottomButtonClicked, which sends index 0 to 3 to note editing, messaging, contact sharing and
 * meeting creation.
 */
package com.pelnenix.bearing.client.eventguide.detail.fragment;

import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.contactsharing.ContactSharingHandler;
import com.pelnenix.bearing.client.eventguide.detail.SyncableAction;
import com.pelnenix.bearing.client.eventguide.detail.adapter.ContactablePersonDetailMainCallback;
import com.pelnenix.bearing.client.eventguide.detail.adapter.ContactablePersonMainSectionDataBinder;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingAPI;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingChannel;
import com.pelnenix.bearing.client.eventguide.messaging.view.activity.MyMessagesActivity;
import com.pelnenix.bearing.client.eventguide.myschedule.EditScheduleItemIntentBuilder;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewListBindAdapter;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.ContactablePersonDetailMainSection;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.EventContentProvider;

import java.util.Collections;

/**
 * The detail of an attendee: who the person is, with the buttons to write a note on them, message
 * them, share my contact with them and invite them to a meeting.
 */
public class AttendeeDetailFragment extends DetailFragment<Attendee> implements ContactablePersonDetailMainCallback {

    /**
     * Written on the background thread in buildOtherObjects and read on the main thread after it;
     * each reload replaces it with a new adapter.
     */
    private RecyclerViewListBindAdapter adapter;

    /** Rebuilds the page when my contacts change (a share sent or answered), so the contact button shows it. */
    private final ContentObserver contactsObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        // The handler runs onChange on the main thread, where loadData starts its task.
        @Override
        public void onChange(boolean selfChange) {
            // A change can still be delivered after the fragment has left its activity; reloading
            // then would have nothing to show into.
            if (isAdded()) {
                loadData();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_detail_main_list, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // notifyForDescendants is true, so changes on URIs below the contacts URI also trigger a
        // reload. The URI is built from the event selected when the page starts.
        getActivity().getContentResolver().registerContentObserver(
                EventContentProvider.buildEntityUri(Event.getSelectedEventOid(), "contacts").build(), true, contactsObserver);
    }

    @Override
    public void onStop() {
        getActivity().getContentResolver().unregisterContentObserver(contactsObserver);
        super.onStop();
    }

    @Override
    protected String getTableName() {
        // Also used for the note lookup, the note editor, the metrics and this page's link.
        return "attendees";
    }

    @Override
    Class<Attendee> getDataModelClass() {
        return Attendee.class;
    }

    @Override
    protected String setupTitleBarText() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return null;
        }
        // A missing record sets an empty title rather than keeping the previous one.
        String title = getDataModel() != null ? getDataModel().fullNameWithSuffix() : "";
        activity.setTitle(title);
        return title;
    }

    @Override
    protected String getDetailContentTitle() {
        return getDataModel() != null ? getDataModel().fullNameWithSuffix() : null;
    }

    @Override
    protected void buildOtherObjects(Bundle args) {
        Attendee attendee = getDataModel();
        // Without a record the field keeps what it held before (null on the first load), so the
        // list shows that or nothing.
        if (attendee == null) {
            return;
        }
        // Contact button: 0 hidden (no contact id to share with), 1 can request, 2 pending, 3 connected.
        String contactId = attendee.getContactId();
        Contact contact = TextUtils.isEmpty(contactId) ? null : Contact.findFirstByOid(Contact.class, contactId);
        // No id gives 0; an id with no Contact row gives 1; an accepted contact gives 3; any other
        // status gives 2.
        int contactState = TextUtils.isEmpty(contactId) ? 0 : contact == null ? 1
                : contact.getStatusEnum() == Contact.Status.accepted ? 3 : 2;
        ContactablePersonDetailMainSection mainSection = new ContactablePersonDetailMainSection.Builder()
                .name(attendee.fullNameWithSuffix())
                .jobTitle(attendee.getJobTitle())
                .company(attendee.getOrganizationName())
                .imageUrl(attendee.getAvatarUrl())
                .initials(attendee.getInitials())
                .contactButtonState(contactState)
                .shouldFillNoteButton(CompassItem.NoteFactory.findWithEntityTableNameAndEntityOid(getTableName(), getOid()) != null)
                .shouldAddMessagingIcon(!TextUtils.isEmpty(attendee.getMessagingId()))
                .shouldAddMeetingIcon(Event.isFeatureEnabled(Event.Feature.ATTENDEE_APPOINTMENTS))
                .build();
        // Button taps in the section come back to bottomButtonClicked.
        mainSection.setCallback(this);
        // Built in a local and assigned last, so the field only ever holds a complete adapter.
        RecyclerViewListBindAdapter adapter = new RecyclerViewListBindAdapter();
        adapter.addAllBinder(Collections.singletonList(new ContactablePersonMainSectionDataBinder(adapter, mainSection)));
        this.adapter = adapter;
    }

    @Override
    protected void onFinishFetchingAllRelatedObjects() {
        View view = getView();
        if (view == null) {
            return;
        }
        RecyclerView recyclerView = view.findViewById(R.id.view_detail_main_recyclerview);
        // Set on every reload, along with the newly built adapter.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        recyclerView.setVisibility(View.VISIBLE);
        view.findViewById(R.id.view_detail_main_progressbar).setVisibility(View.GONE);
    }

    @Override
    public void bottomButtonClicked(int index) {
        // Null when the record was not found; no button does anything then.
        final Attendee attendee = getDataModel();
        if (attendee == null) {
            return;
        }
        switch (index) {
            case 0:
                // True when a login dialog was shown instead; for a note, declining that offer
                // opens the editor from the dialog.
                if (actionRedirected(SyncableAction.NOTE)) return;
                showDetailEditNotesFragment();
                break;
            case 1:
                openConversation(attendee.getMessagingId());
                break;
            case 2:
                new ContactSharingHandler().shareContact(attendee);
                break;
            case 3:
                // Starts a new schedule item with this attendee already added as an invitee.
                Intent meeting = EditScheduleItemIntentBuilder.newInstance(Event.getSelectedEvent())
                        .prepopulateAttendee(attendee)
                        .build(getActivity());
                // Null when a dialog (offline) was shown instead.
                if (meeting != null) {
                    startActivity(meeting);
                }
                break;
        }
    }

    /** Asks for the channel between me and the attendee, then opens the send-message screen on it. */
    private void openConversation(final String messagingUser) {
        // The thread-pool executor lets the request run alongside other AsyncTasks instead of
        // queuing behind them.
        new AsyncTask<Void, Void, MessagingChannel>() {
            @Override
            protected MessagingChannel doInBackground(Void... params) {
                // Network request between the signed-in user's oid and the attendee's messaging
                // id, made off the main thread.
                return new MessagingAPI().requestChannel(User.getInstance().getOid(), messagingUser);
            }

            @Override
            protected void onPostExecute(MessagingChannel channel) {
                FragmentActivity activity = getActivity();
                // A null channel means no channel was obtained, so nothing opens. A null activity
                // means the fragment has left its activity.
                if (channel == null || activity == null) {
                    return;
                }
                Bundle bundle = new Bundle();
                bundle.putString("messaging_channel", channel.getName());
                bundle.putString("messaging_user", messagingUser);
                Intent intent = new Intent(activity, MyMessagesActivity.class);
                // The send-message host in the data URI selects the screen inside
                // MyMessagesActivity; the channel and user travel in the nested bundle.
                intent.setData(Uri.parse("nx://" + activity.getString(R.string.cc_data_host_send_message)));
                intent.putExtra("channel_bundle", bundle);
                activity.startActivity(intent);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
