/*
 * Keeps the Polling SDK running for one selected event and restarts it when that event or its
 * allowed survey ids change. The single instance records which event oid the SDK was started for.
 * initializePollingSDK stops and restarts the SDK with a DefaultInitializer only when the SDK is
 * not initialized or the oid differs, then re-registers a local broadcast receiver. That receiver
 * reacts to database migration and survey update broadcasts by forcing a restart when
 * isAllowedSurveysChanged finds the SDK's survey ids differ from those in the Survey table.
 * DefaultInitializer supplies the SDK's context, base URL, survey ids and access token, and opens
 * any intent parked through setSurveyWaitingToOpen once a survey reports READY.
 */
package com.pelnenix.pollingsdk.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Survey;
import com.pelnenix.bearing.client.model.SurveyRespondentAccessToken;
import com.pelnenix.bearing.client.model.SyncObject;
import com.cvent.pollingsdk.PollingSDK;
import com.cvent.pollingsdk.StartOptions;
import com.cvent.pollingsdk.init.SurveyGroup;
import com.cvent.pollingsdk.init.SurveyStateUpdate;
import com.cvent.pollingsdk.init.UserProfile;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Singleton class that keeps track of initializing the Polling SDK.
 */
public class SurveyPollingInitializer {

    private static final String TAG = SurveyPollingInitializer.class.getSimpleName();

    private static SurveyPollingInitializer instance = new SurveyPollingInitializer();

    /**
     * Oid the SDK was last started for; reset to null on stop so the next initialize call cannot
     * skip the restart.
     */
    private String eventOid = null;
    /**
     * Intent parked until the SDK reports a survey ready; DefaultInitializer.updateSurveyState
     * starts it and clears it.
     */
    private Intent surveyWaitingToOpen = null;

    private BroadcastReceiver receiver;

    private SurveyPollingInitializer() {};

    public static SurveyPollingInitializer getInstance() {
        return instance;
    }

    /**
     * Starts the CVENT Polling SDK if it is not already running.
     *
     * @param selectedEventOid the Event OID that will be added to all requests
     */
    public void initializePollingSDK(final String selectedEventOid) {
        // A null or empty oid leaves the SDK in whatever state it is in.
        if (TextUtils.isEmpty(selectedEventOid)) {
            return;
        }

        // if PollingSDK is started and we are in the same event oid, no need to start it
        if (!PollingSDK.initialized() || !selectedEventOid.equals(eventOid)) {
            // always stop PollingSDK first if initializePollingSDK is called
            PollingSDK.stop();

            // start
            eventOid = selectedEventOid;
            // The initializer keeps the oid it was built with, while getRat reads the currently
            // selected event instead.
            final DefaultInitializer initializer = new DefaultInitializer(selectedEventOid);
            PollingSDK.start(initializer);

            // (re)register listener for db migration and survey updates
            initBroadcastReceiver();
        }
    }

    /**
     * Stopping first clears eventOid, so the restart happens even when the oid is unchanged and
     * the SDK is initialized.
     */
    public void forceInitializePollingSDK(String selectedEventOid) {
        stopPollingSDK();
        initializePollingSDK(selectedEventOid);
    }
    /**
     * Stop the CVENT Polling SDK and unregister the update listener.
     */
    public void stopPollingSDK() {
        unregisterBroadcastReceiver();
        PollingSDK.stop();
        eventOid = null;
    }

    /**
     * Unregisters any earlier receiver first, so repeated initializations replace the listener
     * rather than stacking copies that would each force a restart.
     */
    private void initBroadcastReceiver() {
        unregisterBroadcastReceiver();

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // This local variable shadows the eventOid field.
                String eventOid = null;
                switch (intent.getAction()) {
                    // A migration only triggers a restart for the currently selected event;
                    // migrations of other events are ignored.
                    case "com.pelnenix.didMigrateDb":
                        if (intent.getExtras() != null) {
                            eventOid = intent.getExtras().getString("oid");
                        }
                        if (eventOid != null) {
                            if (eventOid.equals(Event.getSelectedEventOid()) && isAllowedSurveysChanged()){
                                forceInitializePollingSDK(eventOid);
                            }
                        }
                        break;
                    // A survey update always restarts for the currently selected event, not for
                    // the event the SDK was started with.
                    case "com.pelnenix.eventSurveyUpdated":
                        if (isAllowedSurveysChanged()) {
                            eventOid = Event.getSelectedEventOid();
                            forceInitializePollingSDK(eventOid);
                        }
                        break;
                    default:
                        break;
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelnenix.didMigrateDb");
        filter.addAction("com.pelnenix.eventSurveyUpdated");

        // Uses the context from ApplicationDelegate, so the registration is not tied to any
        // activity's lifetime.
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
        if (manager != null) {
            manager.registerReceiver(receiver, filter);
        }
    }

    private void unregisterBroadcastReceiver() {
        if (receiver != null) {
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
            manager.unregisterReceiver(receiver);
        }
    }

    /**
     * True when the SDK is not initialized, or when its survey ids differ from the table ids as
     * sets. Order and duplicates are ignored: SDK ids {1,2} against table ids [2,1,1] give false.
     */
    private static boolean isAllowedSurveysChanged() {
        boolean polling_sdk_initialized = PollingSDK.initialized();
        if (polling_sdk_initialized
                && !PollingSDK.getSurveyStates().keySet().equals(new HashSet<Long>(getAllowedSurveysFromTable()))) {
            return true;
        }
        return !polling_sdk_initialized;
    }

    /**
     * Retrieves the allowed surveys and polls cvent Ids for the current Event OID from Database
     */
    public static List<Long> getAllowedSurveysFromTable() {
        // Null criteria reads every Survey row the query returns; rows without a cvent survey id
        // are skipped and duplicate ids are kept.
        List<Survey> surveys = Survey.findByCriteria(Survey.class, null);
        int surveyCount = (surveys != null) ? surveys.size() : 0;
        List<Long> allowedSurveys = new ArrayList<>(surveyCount);
        if (surveys != null) {
            for (Survey survey : surveys) {
                Long cvent_id = survey.getCventSurveyId();
                if (cvent_id != null) {
                    allowedSurveys.add(cvent_id);
                }
            }
        }
        return allowedSurveys;
    }

    public void setSurveyWaitingToOpen(Intent surveyWaitingToOpen) {
        // Passing null only clears the parked intent.
        if (surveyWaitingToOpen != null) {
            // the activity is started from a non-activity context once the survey is ready,
            // so it is opened in a new task
            surveyWaitingToOpen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        this.surveyWaitingToOpen = surveyWaitingToOpen;
    }

    public Intent getSurveyWaitingToOpen() {
        return surveyWaitingToOpen;
    }

    /**
     * This class defines the default endpoints to use for CVENT Polling SDK
     */
    public static class DefaultInitializer extends StartOptions implements SurveyGroup, SurveyStateUpdate {

        final String eventOid;

        public DefaultInitializer(final String eventOid) {
            this.eventOid = eventOid;
            setScheduleSync(false);
        }

        @Override
        public Context getContext() {
            return ApplicationDelegate.getContext();
        }

        @Override
        public URL getBasePath() {
            // Returns null when the builder's string is not a valid URL.
            URL path = null;
            try {
                CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_SURVEY_POLLING);
                path = new URL(builder.toString());
            }
            catch (MalformedURLException e) {
                return null;
            }
            return path;
        }

        @Override
        public UserProfile getUserProfile() {
            // no user profile is supplied
            return null;
        }

        @Override
        public List<Long> getSurveyIds() {
            return getAllowedSurveysFromTable();
        }

        @Override
        public String getRat() {
            // With no selected event there is no token to look up, so null is returned.
            if (Event.getSelectedEventOid() == null) {
                return null;
            }
            return SurveyRespondentAccessToken.getRespondentAccessTokenForEvent(Event.getSelectedEventOid());
        }

        @Override
        public SurveyGroup getSurveyGroup() {
            // The same object serves as the survey group and the state-update callback, so survey
            // ids and state changes come from one place.
            return this;
        }


        @Override
        public SurveyStateUpdate getSurveyStateUpdateCallback() {
            return this;
        }

        @Override
        public void updateSurveyState(Long surveyId, SurveyStateUpdate.SurveyStateEnum state) {
            final Intent surveyWaitingToOpen =  SurveyPollingInitializer.getInstance().getSurveyWaitingToOpen();
            // Only a READY state with a parked intent opens anything. getContext is the
            // application context, which is why setSurveyWaitingToOpen adds the new-task flag.
            if (state == SurveyStateUpdate.SurveyStateEnum.READY && surveyWaitingToOpen != null) {
                this.getContext().startActivity(surveyWaitingToOpen);
                // Clearing after the start makes the parked survey open only once, even if more
                // READY updates follow.
                SurveyPollingInitializer.getInstance().setSurveyWaitingToOpen(null);
            }
        }
    }

}
