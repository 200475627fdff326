package com.pelnenix.bearing.client.notifications.push;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.navigation.NavigationType;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.navigation.access.NullIntentException;
import com.pelnenix.pollingsdk.client.SurveyPollingInitializer;
import com.cvent.pollingsdk.PollingSDK;

/**
 * Class to coordinate the action that needs to take place after a user opens a push notification.
 *
 * It is Parcelable so that an intent can carry it as an extra until the action can be performed.
 * PushNotificationSelectedReceiver creates it when a notification is opened.
 */
public class PushNotificationPostAction implements Parcelable {

    private Event pushEvent;
    private String eventOid;
    private String nxUrl;

    /**
     * Create an object representing the post action the app has to take after the user
     * opens the push notification from the Android system.
     *
     * @param pushEvent The event associated to the push
     * @param eventOid  The eventOid for the push notification
     * @param nxUrl     The nxUrl that comes with it
     */
    public PushNotificationPostAction(Event pushEvent, String eventOid, String nxUrl) {
        this.pushEvent = pushEvent;
        this.eventOid = eventOid;
        this.nxUrl = nxUrl;
    }

    /**
     * Opens the URL content from a push notification if it has one, otherwise opens the event home.
     *
     * @param context the context to use for building and starting the intent.
     */
    public void openURLContent(Context context) {

        Bundle extras = new Bundle();
        if (pushEvent != null) {
            extras.putParcelable("com.pelnenix.activeEvent", pushEvent);
        }

        // With no URL the event home opens. pushEvent must be non-null here, because
        // getDefaultHome is called on it.
        if (TextUtils.isEmpty(nxUrl)) {//Open App
            new OpenedEvent(pushEvent).save();
            Event.setSelectedEvent(eventOid);

            boolean isDefaultHomeActivityFeed = "activity_feed".equals(pushEvent.getDefaultHome());

            IntentBuilder builder = new IntentBuilder();
            Intent intent = builder.buildBaseActivityIntentFromNxUrl(context, "nx://home");
            extras.putString("event_oid", eventOid);
            extras.putString("fragment", "notifications");

            // Unless the default home is the activity feed, open the event compass next.
            if (!isDefaultHomeActivityFeed) {
                intent.putExtra("nx_url_to_open_next", "nx://eventCompass");
            }
            // CLEAR_TASK together with NEW_TASK replaces any existing task, so back does not
            // return to older screens.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("eventOid", eventOid);
            intent.putExtra("com.pelnenix.activeEvent", pushEvent);
            intent.putExtra("com.pelnenix.extraData", extras);

            // FLAG_ACTIVITY_NEW_TASK is needed since the context may not be an Activity.
            context.startActivity(intent);
        } else {// Open URL content
            Intent intent = null;
            IntentBuilder intentBuilder = new IntentBuilder();

            //Open external URL in browser
            if (URLUtil.isHttpUrl(nxUrl) || URLUtil.isHttpsUrl(nxUrl)) {
                try {
                    intent = intentBuilder.buildIntentFromUrl(context, nxUrl);
                } catch (NullIntentException e) { }
            } else {//Open URL within app
                Event.setSelectedEvent(eventOid);
                intent = intentBuilder.buildBaseActivityIntentFromNxUrl(context, nxUrl);
                extras.putString("event_oid", eventOid);
                intent.putExtras(extras);
            }

            if (intent != null) {
                // The event is only recorded as opened when there is an intent to start.
                new OpenedEvent(pushEvent).save();
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                try {
                    // A survey cannot open until PollingSDK is initialised. The intent is left
                    // with SurveyPollingInitializer, which is expected to open it once
                    // initialisation for this event finishes.
                    if (NavigationType.typeForUrl(nxUrl) == NavigationType.SURVEY && !PollingSDK.initialized()) {
                        SurveyPollingInitializer.getInstance().setSurveyWaitingToOpen(intent);
                        SurveyPollingInitializer.getInstance().initializePollingSDK(eventOid);
                        return;
                    }

                    context.startActivity(intent);
                } catch (final ActivityNotFoundException e) {// Something went wrong opening the nx url, so just open app
                    Event.setSelectedEvent(eventOid);
                    Intent eventIntent = intentBuilder.buildBaseActivityIntentFromNxUrl(context, "nx://home");
                    extras.putString("event_oid", eventOid);
                    eventIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    eventIntent.putExtra("com.pelnenix.extraData", extras);
                    context.startActivity(eventIntent);
                }
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The read order in the Parcel constructor must match this write order exactly: event,
        // oid, then URL.
        dest.writeParcelable(pushEvent, flags);
        dest.writeString(eventOid);
        dest.writeString(nxUrl);
    }

    protected PushNotificationPostAction(Parcel in) {
        this.pushEvent = in.readParcelable(Event.class.getClassLoader());
        this.eventOid = in.readString();
        this.nxUrl = in.readString();
    }

    public static final Parcelable.Creator<PushNotificationPostAction> CREATOR = new Parcelable.Creator<PushNotificationPostAction>() {
        @Override
        public PushNotificationPostAction createFromParcel(Parcel source) {
            return new PushNotificationPostAction(source);
        }

        @Override
        public PushNotificationPostAction[] newArray(int size) {
            return new PushNotificationPostAction[size];
        }
    };
}
