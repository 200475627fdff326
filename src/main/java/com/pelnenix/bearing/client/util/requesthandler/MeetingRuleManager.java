package com.pelnenix.bearing.client.util.requesthandler;

import com.pelnenix.bearing.client.util.EntityPolicyHelper;

/**
 * Checks the event's scheduling rules (entity policies) that adding a session must keep.
 */
public class MeetingRuleManager {

    /**
     * Queries the database, so call it off the main thread.
     *
     * @return 0 if every rule allows adding the session, 3 if an associated policy's maximum is
     *         already reached
     */
    public static int checkAllMeetingRulesForSession(String sessionOid) {
        // The helper's code is returned unchanged, so callers compare it against the values listed
        // above.
        return new EntityPolicyHelper().isAddingSessionAllowed(sessionOid);
    }
}
