// Stand-in for the maker's polling SDK interface com.cvent.pollingsdk.init.SurveyGroup: the
// surveys the SDK is to hold.
package com.cvent.pollingsdk.init;

import java.util.List;

public interface SurveyGroup {
    List<Long> getSurveyIds();
}
