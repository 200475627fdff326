/*
 * Builds the ordered list of profile menu entries for an event and keeps their badge counts
 * current. The constructor fills the list from the event's enabled features and then subscribes to
 * a local broadcast. Each broadcast updates the badges of the messaging, appointments and contacts
 * entries, found through a map from badge key to list position, and then notifies
 * java.util.Observable observers. The receiver is held by the application-wide broadcast manager
 * until unregisterBroadcastReceiver is called, so callers must pair the two.
 */
package com.pelnenix.bearing.client.eventguide.me.viewmodel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.contacts.viewmodel.ContactsModel;
import com.pelnenix.bearing.client.eventguide.invitations.model.Invitation;
import com.pelnenix.bearing.client.eventguide.me.model.MeListItem;
import com.pelnenix.bearing.client.eventguide.messaging.PendingNotificationsCount;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.navigation.access.NavigationHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;

public class MeListViewModel extends Observable {
    private List<MeListItem> data = new ArrayList<>();
    private Event event;
    /**
     * Maps a badge key to the index of its entry in data. Only buildData fills it, so a key is
     * absent when its feature is off or no event was given.
     */
    private HashMap<String, Integer> badgedItemsIndexMap;
    private BroadcastReceiver receiver;

    /**
     * The null check keeps repeated calls down to a single registration. The receiver is
     * registered against the application context rather than a caller's context.
     */
    public void registerBroadcastReceiver() {
        if (receiver != null)
            return;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.pelnenix.profileBadgesUpdate");
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle extras = intent.getExtras();
                // A badge is applied only when the list has that entry and the broadcast carries
                // that key. For example, extras holding only messaging_badge=3 update the
                // messaging row and leave the other rows unchanged.
                if (extras != null && data != null) {
                    if (badgedItemsIndexMap.get("messaging_badge") != null &&
                            extras.containsKey("messaging_badge")) {
                        MeListItem meListItem = data.get(badgedItemsIndexMap.get("messaging_badge"));
                        meListItem.setBadgeCount(extras.getInt("messaging_badge"));
                    }
                    if (badgedItemsIndexMap.get("appointments_badge") != null &&
                            extras.containsKey("appointments_badge")) {
                        MeListItem meListItem = data.get(badgedItemsIndexMap.get("appointments_badge"));
                        meListItem.setBadgeCount(extras.getInt("appointments_badge"));
                    }
                    if (badgedItemsIndexMap.get("contacts_badge") != null &&
                            extras.containsKey("contacts_badge")) {
                        MeListItem meListItem = data.get(badgedItemsIndexMap.get("contacts_badge"));
                        meListItem.setBadgeCount(extras.getInt("contacts_badge"));
                    }
                    // Observers are notified whenever extras are present, even if no key matched.
                    setChanged();
                    notifyObservers();
                }
            }
        };
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(receiver, intentFilter);
    }

    /**
     * Clearing the field lets registerBroadcastReceiver register again later.
     */
    public void unregisterBroadcastReceiver() {
        if (receiver != null) {
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(receiver);
            receiver = null;
        }
    }

    public MeListViewModel(Event event) {
        this.event = event;
        badgedItemsIndexMap = new HashMap<>();

        // The list and index map are complete before the receiver is registered, so a broadcast
        // never looks up a partly built map.
        buildData();
        registerBroadcastReceiver();
    }

    public List<MeListItem> getData() {
        return data;
    }

    private void buildData() {
        // With no event, data stays empty and the map has no keys, so later broadcasts change no
        // badges.
        if (event == null) {
            return;
        }

        if (event.featureEnabled(Event.Feature.MESSAGING)) {
            PendingNotificationsCount notificationsCount = PendingNotificationsCount.getInstance();

            // The aggregate pending count is cast to int. A missing counts instance gives a badge
            // of 0.
            addItem(R.string.profile_nav_messages, R.drawable.ic_nav_messages, "nx://inbox", true,
                    notificationsCount != null ? (int) notificationsCount.aggregate() : 0);
            // Recorded right after the append, so size minus one is the index of this entry.
            badgedItemsIndexMap.put("messaging_badge", data.size() - 1);
        }
        if (event.featureEnabled(Event.Feature.ATTENDEE_APPOINTMENTS)) {
            addItem(R.string.profile_nav_appointments, R.drawable.ic_nav_appointments, "nx://sAppointments", true, Invitation.getBadgeCount());
            badgedItemsIndexMap.put("appointments_badge", data.size() - 1);
        }

        // Contacts is always added and badged, while messaging and appointments depend on event
        // features. Its index therefore shifts with how many of those two come before it.
        addItem(R.string.profile_nav_contacts, R.drawable.ic_nav_contacts, "nx://contacts", true,
                new ContactsModel().getPendingContactsCount());
        badgedItemsIndexMap.put("contacts_badge", data.size() - 1);

        // Unbadged entries pass -1, which addItem ignores because badge is false.
        addItem(R.string.profile_nav_notes, R.drawable.ic_nav_notes, "nx://notes", false,-1);
        if (NavigationHelper.showMyTravel(event)) {
            addItem(R.string.profile_nav_travel, R.drawable.ic_nav_travel, "nx://travelData", false,-1);
        }
        addItem(R.string.profile_nav_switch_event, R.drawable.ic_nav_switch_events, "nx://eventDirectory", false,-1);
        if (NavigationHelper.showSettings(event)) {
            addItem(R.string.settings_menu_settings, R.drawable.ic_nav_settings, "nx://settings", false,-1);
        }
    }

    private void addItem(int titleRes, int iconRes, String nxUrl, boolean badge, int badgeCount) {
        CompassUriBuilder builder = getUriBuilder(nxUrl);
        MeListItem item = new MeListItem(ApplicationDelegate.getContext().getResources().getString(titleRes), iconRes, builder.toString(), badge);
        if (badge) {
            item.setBadgeCount(badgeCount);
        }
        data.add(item);
    }

    private CompassUriBuilder getUriBuilder(String nxUrl) {
        // param1 and value1 hold the pair appended after the switch. The contacts case appends its
        // first pair inside the case and then reuses the variables for a second pair.
        String param1 = null;
        String value1 = null;

        CompassUriBuilder builder = new CompassUriBuilder();
        builder.encodedPath(nxUrl);

        switch (nxUrl) {
            case "nx://contacts":
                param1 = "listName";
                value1 = ApplicationDelegate.getContext().getResources().getString(R.string.side_nav_my_items_my_contacts);


                builder.appendQueryParameter(param1, value1);

                param1 = "contactsList";
                value1 = "acceptedContacts";
                break;
            case "nx://notes":
                param1 = "listName";
                value1 = ApplicationDelegate.getContext().getResources().getString(R.string.side_nav_my_items_my_notes);
                break;
            default:
                return builder;
        }

        builder.appendQueryParameter(param1, value1);
        return builder;
    }


}
