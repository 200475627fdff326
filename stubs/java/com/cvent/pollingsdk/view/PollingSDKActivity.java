// Stand-in for the maker's polling SDK screen com.cvent.pollingsdk.view.PollingSDKActivity: shows
// the survey of the last launch (its id and what it was captured for); closing it gives
// RESULT_CANCELED, as no answers are taken here.
package com.cvent.pollingsdk.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.cvent.pollingsdk.PollingSDK;

import java.util.Map;

public class PollingSDKActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Long surveyId = PollingSDK.getLaunchedSurveyId();
        if (surveyId == null) {
            finish();
            return;
        }
        StringBuilder text = new StringBuilder("Survey ").append(surveyId);
        Map<String, Object> captureData = PollingSDK.getLaunchedCaptureData();
        Object capturedName = captureData != null ? captureData.get("capturedName") : null;
        if (capturedName != null) {
            text.append('\n').append(capturedName);
        }
        TextView view = new TextView(this);
        view.setGravity(Gravity.CENTER);
        view.setText(text);
        setContentView(view);
        setResult(RESULT_CANCELED);
    }
}
