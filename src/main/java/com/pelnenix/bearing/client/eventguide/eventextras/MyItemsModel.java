/*
 * Builds the "My Items" navigation section and keeps its badges current. When an event is given,
 * the constructor registers content-URI observers for contacts, invitations, schedule-item
 * invitees and attachments, plus a local broadcast receiver for unread messages. Each change runs
 * a background BadgeUpdateTask for the item with the matching nx URL, except attachments, which
 * reload the whole item list. loadWithMore emits items in a fixed order, with some gated by event
 * features, the user's role or the default home. Expanded state is stored per event under
 * "isMyItemsExpanded".
 */
package com.pelnenix.bearing.client.eventguide.eventextras;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.contacts.viewmodel.ContactsModel;
import com.pelnenix.bearing.client.eventguide.invitations.model.Invitation;
import com.pelnenix.bearing.client.eventguide.messaging.PendingNotificationsCount;
import com.pelnenix.bearing.client.eventguide.traveldata.model.contentprovider.AttachmentsContentProvider;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.access.NavigationHelper;
import com.pelnenix.bearing.client.util.db.EventContentProvider;

/* package */ class MyItemsModel extends BadgeableNavigationItemsModel
{
    private static final String TAG = MyItemsModel.class.getSimpleName();
    private final String eventExtrasSection;

    /* package */ MyItemsModel(Resources resources, Event event,
                               UriChangeObserver uriChangeObserver,
                               LocalBroadcastManager localBroadcastManager)
    {
        super(resources, event, uriChangeObserver, localBroadcastManager);
        eventExtrasSection = getResources().getString(R.string.side_nav_my_items_title);
        // Without an event the title is still set, but no observers or receivers are registered,
        // so badges only change through updateAllBadges.
        if (null == event)
        {
            return;
        }
        Uri uri = EventContentProvider.buildEntityUri(event, "contacts").build();
        addUriObserver(uri, new UriChangeObserver.ChangeObserver()
        {
            @Override
            public void onChange(Uri uri)
            {
                updateContactsBadgeView();
            }
        });

        uri = EventContentProvider.buildListUri(event, "invitations").build();
        UriChangeObserver.ChangeObserver invitationChangeObserver =
        new UriChangeObserver.ChangeObserver()
        {
            @Override
            public void onChange(Uri uri)
            {
                updateInvitationsBadgeView();
            }
        };
        addUriObserver(uri, invitationChangeObserver);

        uri = EventContentProvider.buildEntityUri(event, "schedule-item-invitees").build();
        addUriObserver(uri, invitationChangeObserver);

        addBroadcastReceiver(localBroadcastManager, "com.pelnenix.unreadMessages",
                             new BroadcastReceiver()
                             {
                                 @Override
                                 public void onReceive(Context context, Intent intent)
                                 {
                                     updateMessagesBadgeView();
                                 }
                             });

        // Attachment changes reload the section's items rather than a badge.
        addUriObserver(AttachmentsContentProvider.getUri(event.getOid()).build(),
                       new UriChangeObserver.ChangeObserver()
                       {

                           @Override
                           public void onChange(Uri uri)
                           {
                               asyncLoadWithMore();
                           }
                       });
    }

    @Override
    public void onCollapsed()
    {
        super.onCollapsed();
        if (null != getEvent())
        {
            PreferencesHelper
                .setBooleanPreferenceForEvent(getEvent().getOid(), "isMyItemsExpanded", false);
        }
    }

    @Override
    public void onExpanded()
    {
        super.onExpanded();
        if (null != getEvent())
        {
            PreferencesHelper
                .setBooleanPreferenceForEvent(getEvent().getOid(), "isMyItemsExpanded", true);
        }
    }

    @Override
    public boolean getExpandedState()
    {
        return null == getEvent() || PreferencesHelper
            .getBooleanPreferenceForEvent(getEvent().getOid(), "isMyItemsExpanded");
    }

    @Override
    public String getSectionTitle()
    {
        return eventExtrasSection;
    }

    @Override
    protected Builder loadWithMore()
    {
        Builder builder = new Builder();

        // Items are added in this order: lead scanning, activity feed, schedule, messages,
        // contacts, notes, travel. Schedule, contacts and notes are always present; the others
        // depend on their checks.
        if (showLeadScanning())
        {
            CompassUriBuilder builderForLeadsList = new CompassUriBuilder();
            builderForLeadsList.encodedPath("nx://leadsList");
            builder.buildListItem(getLeadScanningTitle(),
                                  R.drawable.leadretrieval,
                                  builderForLeadsList.toString());
        }

        if (showActivityFeedItem())
        {
            CompassUriBuilder builderForActivityFeed = new CompassUriBuilder();
            builderForActivityFeed.encodedPath("nx://eventCompass");
            builder.buildListItem(getActivityFeedTitle(),
                                  R.drawable.activityfeed,
                                  builderForActivityFeed.toString());
        }

        CompassUriBuilder builderForMySchedule = new CompassUriBuilder();
        builderForMySchedule.encodedPath("nx://mySchedule");
        builder.buildListItem(getMyScheduleTitle(),
                              R.drawable.myschedule,
                              builderForMySchedule.toString());

        if (showMessaging())
        {
            CompassUriBuilder builderForMessaging = new CompassUriBuilder();
            builderForMessaging.encodedPath("nx://inbox");
            builder.buildListItem(getMyMessagesTitle(),
                R.drawable.mymessages,
                builderForMessaging.toString());
        }

        CompassUriBuilder builderForMyContactsPageWithAllContacts = createContactsUriBuilder();
        builder.buildListItem(getMyContactsTitle(),
                              R.drawable.mycontacts,
                              builderForMyContactsPageWithAllContacts.toString());

        CompassUriBuilder builderForMyNotesPage = new CompassUriBuilder();
        builderForMyNotesPage.encodedPath("nx://notes");
        // The localized "My Notes" title travels in the URL as listName, so the target screen gets
        // the list name from the link.
        builderForMyNotesPage.appendQueryParameter("listName",getResources().getString((R.string.side_nav_my_items_my_notes)));
        builder.buildListItem(getMyNotesTitle(),
                              R.drawable.mynotes,
                              builderForMyNotesPage.toString());

        if(NavigationHelper.showMyTravel(getEvent()))
        {
            CompassUriBuilder builderForTravelData = new CompassUriBuilder();
            builderForTravelData.encodedPath("nx://travelData");
            builder.buildListItem(getMyTravelTitle(),
                                  R.drawable.my_travel_icon,
                                  builderForTravelData.toString());
        }

        return builder;
    }

    private boolean showMessaging()
    {
        return ((null != getEvent()) && getEvent().featureEnabled(Event.Feature.MESSAGING));
    }

    private boolean showActivityFeedItem()
    {
        // The feed item is hidden when the feed is already an event guide launch item, or when it
        // is the default home screen, so it never appears twice.
        return (!LaunchItem.isActivityFeedInEventGuide() && !"activity_feed"
            .equals(new OpenedEvent().getDefaultHome()));
    }

    private boolean showLeadScanning()
    {
        // All three must hold: an event exists, that event has lead scanning enabled, and the user
        // gathers leads for the selected event.
        return (null != getEvent()) && getEvent().featureEnabled(Event.Feature.LEAD_SCANNING) &&
                   User.getInstance().isLeadGathererForSelectedEvent();
    }

    private CompassUriBuilder createContactsUriBuilder()
    {
        CompassUriBuilder builderForMyContactsPageWithAllContacts = new CompassUriBuilder();
        builderForMyContactsPageWithAllContacts.encodedPath("nx://contacts");
        builderForMyContactsPageWithAllContacts.appendQueryParameter("listName",getResources().getString(R.string.side_nav_my_items_my_contacts));
        // The contacts link always asks for the accepted-contacts list, and its listName is the
        // localized "My Contacts" title.
        builderForMyContactsPageWithAllContacts.appendQueryParameter("contactsList","acceptedContacts");
        return builderForMyContactsPageWithAllContacts;
    }

    @Override
    protected void updateAllBadges()
    {
        // The parent's badges refresh first, then this section's three badge tasks are started.
        super.updateAllBadges();
        updateContactsBadgeView();
        updateInvitationsBadgeView();
        updateMessagesBadgeView();
    }

    private void updateContactsBadgeView()
    {
        new BadgeableNavigationItemsModel.BadgeUpdateTask(
            "nx://contacts")
        {
            @Override
            protected Integer doInBackground(Void... params)
            {
                if(getEvent() == null)
                {
                    // With no event the contacts badge is set to zero instead of querying.
                    return 0;
                }
                return new ContactsModel().getPendingContactsCount();
            }

        }.execute();
    }

    private void updateMessagesBadgeView()
    {
        new BadgeableNavigationItemsModel.BadgeUpdateTask(
            "nx://inbox")
        {
            @Override
            protected Integer doInBackground(Void... params)
            {
                PendingNotificationsCount pendingNotificationsCount = PendingNotificationsCount
                    .getInstance();
                // The aggregate is narrowed to int, which is the type the badge task returns.
                return (int) pendingNotificationsCount.aggregate();
            }

        }.execute();
    }

    private void updateInvitationsBadgeView()
    {
        // Checks the feature through the static Event helper, not this model's event. When it is
        // off, no task runs and the schedule badge keeps its current value.
        if (!Event.isFeatureEnabled(Event.Feature.ATTENDEE_APPOINTMENTS))
        {
            return;
        }
        new BadgeableNavigationItemsModel.BadgeUpdateTask(
            "nx://mySchedule")
        {
            @Override
            protected Integer doInBackground(Void... params)
            {
                return Invitation.getBadgeCount();
            }

        }.execute();
    }

    /**
     * Falls back to the given English literal when no Resources object is available, so every
     * title getter below still returns text.
     */
    private String getSafeTitle(int resId, String backup)
    {
        Resources resources = getResources();
        return (null != resources) ? resources.getString(resId) : backup;
    }

    private String getLeadScanningTitle()
    {
        return getSafeTitle(R.string.side_nav_my_items_lead_scanning, "Lead Scanning");
    }

    private String getActivityFeedTitle()
    {
        return getSafeTitle(R.string.side_nav_my_items_activity_feed, "Activity Feed");
    }

    private String getMyScheduleTitle()
    {
        return getSafeTitle(R.string.side_nav_my_items_my_schedule, "My Schedule");
    }

    private String getMyMessagesTitle()
    {
        return getSafeTitle(R.string.side_nav_my_items_my_messages, "My Messages");
    }

    private String getMyContactsTitle()
    {
        return getSafeTitle(R.string.side_nav_my_items_my_contacts, "My Contacts");
    }

    private String getMyNotesTitle()
    {
        return getSafeTitle(R.string.side_nav_my_items_my_notes, "My Notes");
    }

    private String getMyTravelTitle()
    {
        return getSafeTitle(R.string.side_nav_my_items_my_travel, "My Travel");
    }
}
