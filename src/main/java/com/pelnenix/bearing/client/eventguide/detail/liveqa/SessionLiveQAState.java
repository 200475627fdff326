package com.pelnenix.bearing.client.eventguide.detail.liveqa;

import org.json.JSONObject;

/**
 * A session's live Q&A state as the live Q&A service reports it: whether Q&A is on for the
 * session, whether questions are taken now, whether the user moderates it, and where questions
 * are posted. Missing fields read as false or null.
 */
public class SessionLiveQAState {

    private final boolean enabled;
    private final boolean active;
    private final boolean moderator;
    private final String postQuestionUrl;

    public SessionLiveQAState(JSONObject json) {
        // optBoolean yields false for a missing key, so an absent flag reads as off.
        enabled = json.optBoolean("is_enabled");
        active = json.optBoolean("is_active");
        moderator = json.optBoolean("is_moderator");
        // optString would turn a JSON null into the text "null". isNull is true for both a missing
        // key and a null value, and both give null here.
        postQuestionUrl = json.isNull("post_question_url") ? null : json.optString("post_question_url");
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isModerator() {
        return moderator;
    }

    public String getPostQuestionUrl() {
        return postQuestionUrl;
    }
}
