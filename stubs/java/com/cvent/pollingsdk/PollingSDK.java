// Stand-in for the maker's polling SDK entry point com.cvent.pollingsdk.PollingSDK. There is no
// polling service here: a sync takes the surveys of the start options' survey group as ready,
// and a launch of a ready survey succeeds and is shown by PollingSDKActivity. Callbacks run on
// the main thread.
package com.cvent.pollingsdk;

import android.os.Handler;
import android.os.Looper;

import com.cvent.pollingsdk.init.LaunchStatus;
import com.cvent.pollingsdk.init.SurveyGroup;
import com.cvent.pollingsdk.init.SurveyStateUpdate;
import com.cvent.pollingsdk.init.SurveyStateUpdate.SurveyStateEnum;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PollingSDK {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static StartOptions options;
    private static final Map<Long, SurveyStateEnum> surveyStates = new LinkedHashMap<>();
    private static Long launchedSurveyId;
    private static Map<String, Object> launchedCaptureData;

    public static synchronized boolean initialized() {
        return options != null;
    }

    /**
     * Starts the SDK with the options and syncs their surveys.
     */
    public static void start(StartOptions startOptions) {
        synchronized (PollingSDK.class) {
            options = startOptions;
            surveyStates.clear();
        }
        requestSync();
    }

    public static synchronized void stop() {
        options = null;
        surveyStates.clear();
        launchedSurveyId = null;
        launchedCaptureData = null;
    }

    /**
     * Takes the survey group's surveys as ready, telling the state callback of each that changed,
     * and drops surveys no longer in the group. Does nothing before start().
     */
    public static void requestSync() {
        StartOptions current;
        synchronized (PollingSDK.class) {
            current = options;
        }
        if (current == null) {
            return;
        }
        SurveyGroup group = current.getSurveyGroup();
        List<Long> ids = group != null ? group.getSurveyIds() : null;
        final Map<Long, SurveyStateEnum> changed = new LinkedHashMap<>();
        synchronized (PollingSDK.class) {
            if (options != current) {
                return;
            }
            Map<Long, SurveyStateEnum> synced = new LinkedHashMap<>();
            if (ids != null) {
                for (Long id : ids) {
                    if (id != null) {
                        synced.put(id, SurveyStateEnum.READY);
                        if (surveyStates.get(id) != SurveyStateEnum.READY) {
                            changed.put(id, SurveyStateEnum.READY);
                        }
                    }
                }
            }
            surveyStates.clear();
            surveyStates.putAll(synced);
        }
        final SurveyStateUpdate callback = current.getSurveyStateUpdateCallback();
        if (callback != null && !changed.isEmpty()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Map.Entry<Long, SurveyStateEnum> entry : changed.entrySet()) {
                        callback.updateSurveyState(entry.getKey(), entry.getValue());
                    }
                }
            });
        }
    }

    /** The held surveys and their states. */
    public static synchronized Map<Long, SurveyStateEnum> getSurveyStates() {
        return new HashMap<>(surveyStates);
    }

    /**
     * Prepares the survey for PollingSDKActivity and tells the callback SUCCESS when it is ready,
     * NOT_READY otherwise.
     */
    public static void launch(Long surveyId, UUID contextUuid, Map<String, Object> captureData,
                              final LaunchStatus callback) throws NotInitializedException {
        final LaunchStatus.LaunchStateEnum state;
        synchronized (PollingSDK.class) {
            if (options == null) {
                throw new NotInitializedException("PollingSDK.start() has not been called");
            }
            if (surveyStates.get(surveyId) == SurveyStateEnum.READY) {
                launchedSurveyId = surveyId;
                launchedCaptureData = captureData != null ? new HashMap<>(captureData) : new HashMap<String, Object>();
                state = LaunchStatus.LaunchStateEnum.SUCCESS;
            } else {
                state = LaunchStatus.LaunchStateEnum.NOT_READY;
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.call(state);
            }
        });
    }

    /** The survey of the last successful launch, shown by PollingSDKActivity. */
    public static synchronized Long getLaunchedSurveyId() {
        return launchedSurveyId;
    }

    public static synchronized Map<String, Object> getLaunchedCaptureData() {
        return launchedCaptureData;
    }
}
