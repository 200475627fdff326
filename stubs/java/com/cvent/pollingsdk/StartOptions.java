// Stand-in for the maker's polling SDK class com.cvent.pollingsdk.StartOptions: what the app hands
// PollingSDK.start(): where the surveys come from, for whom, and whom to tell of their states.
package com.cvent.pollingsdk;

import android.content.Context;

import com.cvent.pollingsdk.init.SurveyGroup;
import com.cvent.pollingsdk.init.SurveyStateUpdate;
import com.cvent.pollingsdk.init.UserProfile;

import java.net.URL;

public abstract class StartOptions {

    /**
     * Whether the SDK syncs on its own schedule. The stand-in never does: it syncs on start() and
     * requestSync() only.
     */
    public void setScheduleSync(boolean scheduleSync) {
    }

    public abstract Context getContext();

    public abstract URL getBasePath();

    public abstract UserProfile getUserProfile();

    /** The respondent access token. */
    public abstract String getRat();

    public abstract SurveyGroup getSurveyGroup();

    public abstract SurveyStateUpdate getSurveyStateUpdateCallback();
}
