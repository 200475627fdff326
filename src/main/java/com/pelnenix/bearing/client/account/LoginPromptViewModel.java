/*
 * Supports the login prompt dialog. It reads the event icon and name from the given bundle, and it
 * picks the message by whether the selected event requires login. Login, close and destroy actions
 * are routed to the hosting EventGuideController. cancelled starts true and only onLogin clears
 * it, so onDestroy logs a dismissal metric only when the prompt closed without a login attempt.
 */
package com.pelnenix.bearing.client.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.util.analytics.TrackedParameterValue;

public class LoginPromptViewModel {
    private final String eventIconUrl;
    private final String eventName;
    private boolean cancelled = true;

    public LoginPromptViewModel(Bundle data) {
        this.eventIconUrl = data.getString("event_thumb_url");
        this.eventName = data.getString("name");
    }

    public String getEventIconUrl() {
        return eventIconUrl;
    }

    public String eventTitle(String template) {
        // The first %s in the template is filled with the event name. A null name prints as
        // "null".
        return String.format(template, eventName);
    }

    public String getMessageBody() {
        if (AuthenticationHelper.isUserRequiredToLogInForSelectedEvent()) {
            return ApplicationDelegate.getContext().getString(R.string.login_required_login_prompt_login_message_body);
        } else {
            return ApplicationDelegate.getContext().getString(R.string.profile_wizard_login_prompt_login_message_body);
        }
    }

    public EventGuideController getEventGuideController(Context context) {
        // The context is a context theme wrapper, hence the loop to get to the right base context.
        while(context instanceof ContextThemeWrapper && !(context instanceof EventGuideController)) {
            context = ((ContextThemeWrapper) context).getBaseContext();
        }
        return (context instanceof EventGuideController) ? (EventGuideController) context : null;
    }

    // Click action handlers specific to the LoginPrompt

    public void onLogin(EventGuideController eventGuideController) {
        cancelled = false;
        if (eventGuideController != null) {
            eventGuideController.logIn();
        }
    }

    public void close(EventGuideController eventGuideController) {
        if (eventGuideController != null) {
            // Looks up the dialog by its tag. The redirect follows only if the dialog was found
            // and dismissed.
            DialogFragment loginPromptDialogFragment = (DialogFragment) eventGuideController.getSupportFragmentManager().findFragmentByTag(LoginPromptFragment.TAG);
            if (loginPromptDialogFragment != null) {
                loginPromptDialogFragment.dismiss();
                maybeRedirectToEventDirectory(eventGuideController);
            }
        }
    }

    private void logDismissMetrics() {
        if (cancelled) {
            TrackedParameterMap analyticsData = new TrackedParameterMap();
            analyticsData.put(TrackedParameterType.ACTION, TrackedParameterValue.PROFILE_DISMISSED_ACTION);
            analyticsData.put(TrackedParameterType.TYPE, TrackedParameterValue.LOGIN_PROMPT);

            AnalyticsEngine.logAction(TrackedActionType.PROFILE_ACTION, analyticsData);
        }
    }

    public void onDestroy(EventGuideController eventGuideController) {
        logDismissMetrics();
        if (eventGuideController != null) {
            // Deferred player actions are dispatched on destroy, whether or not the user logged
            // in.
            eventGuideController.dispatchDeferredPlayerActions();
        }
    }

    public void maybeRedirectToEventDirectory(EventGuideController eventGuideController) {
        if (eventGuideController != null) {
            // Only a required login sends the user away. The event directory is started, and then
            // the current screen is backed out of.
            if (AuthenticationHelper.isUserRequiredToLogInForSelectedEvent()) {
                Intent intent = new IntentBuilder().buildEventDirectoryIntent(eventGuideController);
                eventGuideController.startActivity(intent);
                eventGuideController.onBackPressed();
            }
        }
    }
}
