package com.pelnenix.pollingsdk.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.dialog.SimpleAlertDialogBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Organization;
import com.pelnenix.bearing.client.model.Person;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.Survey;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;
import com.cvent.pollingsdk.NotInitializedException;
import com.cvent.pollingsdk.PollingSDK;
import com.cvent.pollingsdk.init.LaunchStatus;
import com.cvent.pollingsdk.view.PollingSDKActivity;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Utility class that helps to launch a survey.
 *
 */
public class SurveyHelper implements LaunchStatus {

    private final static String TAG = SurveyHelper.class.getSimpleName();
    /**
     * Shared across all instances. Set when a launch starts and cleared in call(), so only one
     * survey can be preparing at a time.
     */
    public static boolean isPreparingToLaunchSurvey = false;
    /**
     * Held weakly so a pending SDK callback does not keep a finished activity alive.
     */
    public final WeakReference<Context> activityContextRef;
    private String surveyType = "unknown";
    public final Survey survey;
    public final SyncObject relatedEntity;

    /**
     *
     * @param survey
     *        target survey object
     * @param entity
     *        entity which this survey is related to
     * @param activityContext
     *        the activity context
     */
    public SurveyHelper(Survey survey, SyncObject entity, Context activityContext) {
        this.survey = survey;
        this.relatedEntity = entity;
        activityContextRef = new WeakReference<>(activityContext);
    }

    private Context getActivityContext() {
        return activityContextRef.get();
    }

    /**
     * Launch the survey {@link #survey} with the related entity {@link #relatedEntity}
     */
    public void launchSurvey() {
        final Event event = Event.getSelectedEvent();
        if (event == null) {
            return;
        }

        // generate the survey context uuid if the survey has a cvent survey id
        UUID uuid = null;
        // A context UUID exists only for surveys that have a cvent id. Otherwise uuid stays null
        // and surveyType keeps "unknown".
        if (survey != null && survey.getCventSurveyId() != null) {
            surveyType = survey.getSurveyType();

            String externalRef = null;
            if(relatedEntity instanceof Session){
                externalRef = ((Session)relatedEntity).getExternalRef();
            }

            uuid = Survey.generateSurveyContext(event.getOid(), survey.getCventSurveyId().toString(),
                    relatedEntity == null? null : relatedEntity.getOid(), survey.getContextUuidGeneratorType(), externalRef);
        }

        // check feature, if polling feature is not enabled, check if survey feature is
        // enabled for selected event. If neither is enabled, display an
        // error dialog
        if (ApplicationSettings.isFeatureEnabled("polling")) {
            // With polling on, each feature gate applies only to its own survey type. An unknown
            // type passes both checks.
            if (!event.featureEnabled(Event.Feature.SURVEY) &&
                    Survey.SurveyType.STANDARD.value().equalsIgnoreCase(surveyType)) {
                showErrorDialog(R.string.survey_not_available_error_message);
                return;
            }
            if (!event.featureEnabled(Event.Feature.POLL) &&
                    Survey.SurveyType.POLLING.value().equalsIgnoreCase(surveyType)) {
                showErrorDialog(R.string.poll_not_available_error_message);
                return;
            }
        } else if (!ApplicationSettings.isFeatureEnabled("polling")
                && !event.featureEnabled(Event.Feature.SURVEY)) {
            showErrorDialog(R.string.survey_not_available_error_message);
            return;
        }

        // additional capture data
        String entityOid = null;
        String entityType = null;
        Map<String, Object> captureData = new HashMap<>();

        if (relatedEntity != null) {
            String capturedName = null;
            if (relatedEntity instanceof Session) {
                final Session session = (Session)relatedEntity;
                entityType = "activities";
                // Fixed US locale and the event's time zone, so the captured name is the same on
                // every device, e.g. "Keynote 2020-01-01 09:00:00 PST".
                SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss zzz", Locale.US);
                dateFormatter.setTimeZone(Event.getSelectedEventTimeZone());
                String dateStr = dateFormatter.format(session.getStartDatetime());

                capturedName = String.format("%s %s", session.getName(), dateStr);

            } else if (relatedEntity instanceof Organization) {
                capturedName = ((Organization)relatedEntity).getOrganizationName();
                entityType = "organizations";
            } else if (relatedEntity instanceof Person) {
                final Person person = (Person)relatedEntity;
                capturedName = person.getDisplayName();
                if(TextUtils.isEmpty(capturedName)) {
                    // Fallback when there is no display name. A missing part prints as "null".
                    capturedName = String.format("%s %s", person.getFirstName(), person.getLastName());
                }
                entityType = "people";
            }

            // Sessions are reported as "Activity", which matches the name ClassUtility maps back
            // to Session.
            captureData.put("entityType", (relatedEntity instanceof Session) ? "Activity" : relatedEntity.getClass().getSimpleName());
            captureData.put("entityOid", relatedEntity.getOid());
            captureData.put("capturedName", capturedName);
            entityOid = relatedEntity.getOid();
        }

        // do start the launching process
        launchSurvey(survey, uuid, captureData, entityOid, entityType, event, this);
    }

    /*
     * LaunchStatus callback, get notified from CVENT polling sdk when a survey is ready (ready to launch) or not (failed)
     */
    @Override
    public void call(LaunchStateEnum surveyState) {

        // make sure the context (most likely the activity instance)
        // is not gone or finishing
        if (getActivityContext() == null ||
                (getActivityContext() instanceof Activity && ((Activity) getActivityContext()).isFinishing())) {
            CCLogger.error(TAG, "context of SurveyHelper is null, or activity context is finishing");
            isPreparingToLaunchSurvey = false;
            return;
        }

        switch (surveyState) {
            case SUCCESS:
                // always launch the quiz/poll screen directly
                final Intent i = new Intent(getActivityContext(), PollingSDKActivity.class);
                ((Activity)getActivityContext()).startActivityForResult(i, 2937);
                break;

            // otherwise, all the other cases we simply presents a dialog indicating
            // this survey is not available at this time
            default:
                CCLogger.warn(TAG, "survey or poll is not launched successfully, launch state: " + surveyState.toString());
                // show survey not available only when it makes sense
                // i.e. a poll is tapped, but server returns that poll is not available
                // in which case an error saying a poll cannot be launched should be displayed
                // instead of a generic dialog saying survey is not available which can be confusing
                // since a poll is not a survey although it uses survey launching technology
                if (ApplicationSettings.isFeatureEnabled("polling")) {
                    if (Survey.SurveyType.STANDARD.value().equals(surveyType)) {
                        showErrorDialog(R.string.survey_not_available_error_message);
                    } else if (Survey.SurveyType.POLLING.value().equals(surveyType)) {
                        showErrorDialog(R.string.poll_not_available_error_message);
                    } else {
                        showErrorDialog(R.string.survey_not_available_error_message);
                    }
                } else {
                    showErrorDialog(R.string.survey_not_available_error_message);
                }
                break;
        }

        // survey launching process is finished (for better or worse),
        // reset the flag to allow preparing next survey launching
        isPreparingToLaunchSurvey = false;
    }

    /**
     * Display an error dialog if there are some issues launching survey. This
     * method will be also called when the survey is in 'not ready' state.
     *
     */
    public void showErrorDialog(int messageResId) {
        SimpleAlertDialogBuilder.showSingleButtonDialogWithoutTitle(getActivityContext(), messageResId, R.string.universal_ok, null);
    }

    /**
     * Logs the analytics event first, even when the survey then cannot launch. Every path ends by
     * calling the callback, through the SDK or directly.
     */
    public static void launchSurvey(Survey survey, UUID contextUuid, Map<String, Object> captureData, String entityOid, String entityType, Event event, LaunchStatus callback) {
        if (survey != null) {
            AnalyticsEngine.logEventSurveyAction(event, survey, entityOid, entityType);
        }

        if (survey != null && survey.isLive() && survey.getCventSurveyId() != null) {
            // A second launch while one is preparing returns without calling callback. The first
            // launch's callback clears the flag.
            if (isPreparingToLaunchSurvey) {
                CCLogger.warn(TAG, "prevent surveyId " + survey.getCventSurveyId() + " from launch because there is other survey during launching state");
                return;
            }

            // set the flag indicating we are starting to launch a survey,
            // this flag will be reset when callback is getting executed
            isPreparingToLaunchSurvey = true;
            try {
                PollingSDK.launch(survey.getCventSurveyId(), contextUuid, captureData, callback);
                return;
            } catch (NotInitializedException e) {
                CCLogger.error(TAG, "launchSurvey", e.getMessage());
                // Sets the flag before the SDK call, so this failure path must go through the
                // callback to clear it.
                callback.call(LaunchStateEnum.SDK_NOT_INITIALIZED);
                return;
            }
        }
        // Reached for a null, non-live or id-less survey.
        callback.call(LaunchStateEnum.NOT_READY);
    }
}
