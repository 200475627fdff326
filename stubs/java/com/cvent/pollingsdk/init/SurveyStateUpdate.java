// Stand-in for the maker's polling SDK interface com.cvent.pollingsdk.init.SurveyStateUpdate: told
// when a held survey's state changes.
package com.cvent.pollingsdk.init;

public interface SurveyStateUpdate {

    enum SurveyStateEnum {
        NOT_READY, READY
    }

    void updateSurveyState(Long surveyId, SurveyStateEnum state);
}
