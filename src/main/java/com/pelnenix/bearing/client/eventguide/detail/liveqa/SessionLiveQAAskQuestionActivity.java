package com.pelnenix.bearing.client.eventguide.detail.liveqa;

import android.net.Uri;
import android.os.Bundle;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.widget.GuideActivity;

/**
 * The screen of nx://questionSubmission: the session's question form, posting to the url's
 * post_question_url. It finishes with RESULT_OK once the question is taken.
 */
public class SessionLiveQAAskQuestionActivity extends GuideActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.session_detail_live_q_a_submit_question);
        Uri uri = getIntent().getData();
        // On recreation the fragment manager restores the form itself, and adding it again would
        // stack a second one. Without a uri the screen stays empty.
        if (savedInstanceState != null || uri == null) {
            return;
        }
        Bundle arguments = new Bundle();
        // A url without this parameter stores null, which the fragment reads as no question url.
        arguments.putString("post_question_url", uri.getQueryParameter("post_question_url"));
        SessionLiveQAAskQuestionFragment fragment = new SessionLiveQAAskQuestionFragment();
        fragment.setArguments(arguments);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }
}
