package com.pelnenix.bearing.client.navigation;

import android.content.Context;

import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.util.CCLogger;

import java.util.HashMap;
import java.util.Map;

public class NavigationAccessController {
    private static final String TAG = NavigationAccessController.class.getSimpleName();
    /**
     * Filled once by the static initializer. Lookups rely on AccessMask equality, so all
     * combinations missing from the table fall back to PROCEED_TO_CONTENT.
     */
    private static Map<AccessMask, AuthenticationAction> accessConditionMap = new HashMap<AccessMask, AuthenticationAction>();
    private AuthenticationFactors authenticationFactors = new AuthenticationFactors();

    static {
        initAccessConditions();
    }

    /**
     * Calculates what type of <code>AuthenticationAction</code> needs to be performed.
     *
     * @param callerUrl  the NXUrl of the content to be opened
     * @param context    the context asking for authentication
     * @param launchItem the LaunchItem of the destination view, or null to look it up by url
     * @return the final AuthenticationAction needed before proceeding to the item at destination url
     */
    public final AuthenticationAction getAuthenticationAction(String callerUrl, Context context, LaunchItem launchItem) {
        AuthenticationAction action = AuthenticationAction.PROCEED_TO_CONTENT;

        // Without an active event no rules apply and PROCEED_TO_CONTENT is returned.
        Event currentEvent = ActiveEventHelper.getActiveEvent(context);

        // Access is only restricted while an event is active
        if (currentEvent != null)  {
            // Calculate the AuthenticationAction to be taken
            boolean isInviteOnly = isEventInviteOnly();
            boolean isLocked = false;

            // If the launchItem is null, then we have not been provided a LaunchItem and thus must search for one.
            if (launchItem == null) // if they gave us a launchItem we don't need to do anything else
            {
                // The "context" parameter is removed before the lookup so the same content matches
                // however it was reached.
                String strippedUrl =  NavigatorUrl.strip(callerUrl, "context");

                // The verifier answer is used only when it succeeds. On InitializationError, the
                // database LaunchItem takes over.
                if (context instanceof LockedContentService.LockedContentVerifier) {
                    // if we have an object that implements LockedContentVerifier, use it
                    try {
                        isLocked = ((LockedContentService.LockedContentVerifier) context).isLocked(strippedUrl);
                    } catch (LockedContentService.InitializationError e) {
                        CCLogger.warn(TAG, "getAuthenticationAction", "Unable to verify locked content from the LockedContentService, falling back to database access - " + e.getMessage());
                        launchItem = getLaunchItem(strippedUrl);
                    }
                }
                else
                {
                    // if we don't have that option we fallback to the pre-content database lookup procedure
                    launchItem = getLaunchItem(strippedUrl);
                }
            }

            // A found LaunchItem overrides any verifier result, including the one passed in by the
            // caller.
            if (launchItem != null) {
                isLocked = launchItem.isLocked();
            }

            boolean isAuthenticated = AuthenticationHelper.isAuthenticated();

            boolean isAttendee = isUserOnAttendeeList();
            boolean isOrganizer = false; // this will always be false for now
            // Read before the table lookup, but it only matters when the result is
            // MUST_REGISTER_TO_PROCEED.
            boolean isRemovedFromEvent = User.getInstance().isBlockedFromEvent(Event.getSelectedEventOid());

            // The table is keyed with the original callerUrl, not the stripped one, when deciding
            // whether this is the attendee list.
            action = authenticationFactors.getAuthenticationAction(isInviteOnly, isLocked, isAuthenticated, isAttendee, isOrganizer, callerUrl);

            switch(action){
                case MUST_REGISTER_TO_PROCEED:
                    if(isRemovedFromEvent){
                        // Special case where an attendee has been removed from an event, but still has a valid access token
                        // In this case we no longer want to allow them to login again and give them a message explaining what happened
                        action = AuthenticationAction.REMOVED_FROM_EVENT;
                    }
                    return action;
                default:
                    return action;
            }
        }
        return action;
    }

    private LaunchItem getLaunchItem(String callerUrl) {
        return LaunchItem.findFirstByField(LaunchItem.class, "url", callerUrl);
    }

    /**
     * Convenience method to determine if the current event is invite only
     *
     * @return true if the current event is invite only
     */
    public static boolean isEventInviteOnly()
    {
        Event currentEvent = Event.getSelectedEvent();

        // Check against the Event objects status of isInviteOnly
        if (currentEvent == null)
        {
            return false;
        }

        return currentEvent.isInviteOnly();
    }

    /**
     * Calculates if the user is able to join the current attendee list
     *
     * @return true if the current user is able to join
     */
    public static boolean canUserJoinAttendeeList() {
        Event currentEvent = Event.getSelectedEvent();

        if (currentEvent == null)
        {
            return false;
        }

        // Check if logged in, if not event must not be invite only
        if (!AuthenticationHelper.isAuthenticated() && Event.getSelectedEvent().isInviteOnly()) {
            return false;
        }

        return !isUserOnAttendeeList() && !Event.getSelectedEvent().isInviteOnly();
    }

    /**
     * Calculates if the current user is on the attendee list for the current event
     *
     * @return true if the current user is on the attendee list for the current event.
     */
    public static boolean isUserOnAttendeeList() {
        Event currentEvent = Event.getSelectedEvent();
        if (currentEvent == null)
        {
            return false;
        }

        User user = User.getInstance();

        // Requires authentication as well as association, so a cached user who is logged out
        // counts as not on the list.
        return user != null && AuthenticationHelper.isAuthenticated() && user.isAssociatedWithEvent(currentEvent.getOid());
    }

    /**
     * Init the bitmask mapping of access conditions to authentication actions
     */
    public static void initAccessConditions() {

        initAuthenticated();
        initUnauthenticated();
    }

    private static void initAuthenticated() {
        // Argument order: isLoggedIn, isInviteOnly, isLocked, isAttendee, isOrganizer,
        // isAttendeeList. This differs from the order taken by AuthenticationFactors.
        AccessMask mask;

        // Event Public, not Locked, not Attendee, Not Organizer, Not in Attendee list (CASE 1)
        //  ->  PROCEED_TO_CONTENT
        mask = new AccessMask(true, false, false, false, false, false);
        accessConditionMap.put(mask, AuthenticationAction.PROCEED_TO_CONTENT);

        // Event Public, not Locked, not Attendee, Not Organizer, in Attendee list (CASE 2)
        //  ->  OPTIONALLY_REGISTER_TO_PROCEED
        mask = new AccessMask(true, false, false, false, false, true);
        accessConditionMap.put(mask, AuthenticationAction.OPTIONALLY_REGISTER_TO_PROCEED);

        // Event Public, not Locked, Attendee, Not Organizer, Not in Attendee list (CASE 3)
        //  ->  PROCEED_TO_CONTENT
        mask = new AccessMask(true, false, false, true, false, false);
        accessConditionMap.put(mask, AuthenticationAction.PROCEED_TO_CONTENT);

        // Event Public, not Locked, Attendee, Not Organizer, in Attendee list (CASE 4)
        //  ->  PROCEED_TO_CONTENT
        mask = new AccessMask(true, false, false, true, false, true);
        accessConditionMap.put(mask, AuthenticationAction.PROCEED_TO_CONTENT);

        // Event Public, Locked, not Attendee, Not Organizer, not in Attendee list (CASE 5)
        //  ->  MUST_REGISTER_TO_PROCEED
        mask = new AccessMask(true, false, true, false, false, false);
        accessConditionMap.put(mask, AuthenticationAction.MUST_REGISTER_TO_PROCEED);

        // Event Public, Locked, not Attendee, Not Organizer, in Attendee list (CASE 6)
        //  ->  MUST_REGISTER_TO_PROCEED
        mask = new AccessMask(true, false, true, false, false, true);
        accessConditionMap.put(mask, AuthenticationAction.MUST_REGISTER_TO_PROCEED);

        // Event Private, not Locked, not Attendee, Not Organizer, not in Attendee list (CASE 7)
        //  ->  PROCEED_TO_CONTENT
        mask = new AccessMask(true, true, false, false, false, false);
        accessConditionMap.put(mask, AuthenticationAction.PROCEED_TO_CONTENT);

        // Event Private, not Locked, not Attendee, Not Organizer, in Attendee list (CASE 8)
        //  ->  PROCEED_TO_CONTENT
        mask = new AccessMask(true, true, false, false, false, true);
        accessConditionMap.put(mask, AuthenticationAction.PROCEED_TO_CONTENT);

        // Event Private, Locked, not Attendee, Not Organizer, not in Attendee list (CASE 9)
        //  ->  MUST_BE_INVITED_TO_PROCEED
        mask = new AccessMask(true, true, true, false, false, false);
        accessConditionMap.put(mask, AuthenticationAction.MUST_BE_INVITED_TO_PROCEED);

        // Event Private, Locked, not Attendee, Not Organizer, in Attendee list (CASE 10)
        //  ->  MUST_BE_INVITED_TO_PROCEED
        mask = new AccessMask(true, true, true, false, false, true);
        accessConditionMap.put(mask, AuthenticationAction.MUST_BE_INVITED_TO_PROCEED);
    }

    private static void initUnauthenticated() {
        AccessMask mask;

        //  isLoggedIn, isInviteOnly, isLocked, isAttendee, isOrganizer, isAttendeeList
        // Event public, not locked, not on at attendee list CASE 1
        // not a mistake, it's not on a list and hence -> PROCEED TO CONTENT
        mask = new AccessMask(false, false, false, false, false, false);
        accessConditionMap.put(mask, AuthenticationAction.PROCEED_TO_CONTENT);

        // Event public, not locked, on attendee list CASE 2
        mask = new AccessMask(false, false, false, false, false, true);
        accessConditionMap.put(mask, AuthenticationAction.OPTIONALLY_REGISTER_TO_PROCEED);

        // Event public, locked, not attendee, on or not on attendee list CASE 3 and 4
        mask = new AccessMask(false, false, true, false, false, false);
        accessConditionMap.put(mask, AuthenticationAction.MUST_LOGIN_TO_PROCEED);
        mask = new AccessMask(false, false, true, false, false, true);
        accessConditionMap.put(mask, AuthenticationAction.MUST_LOGIN_TO_PROCEED);


        // Event private, not locked, on or not on attendee list CASE 5 and 6
        mask = new AccessMask(false, true, false, false, false, false);
        accessConditionMap.put(mask, AuthenticationAction.PROCEED_TO_CONTENT);
        mask = new AccessMask(false, true, false, false, false, true);
        accessConditionMap.put(mask, AuthenticationAction.PROCEED_TO_CONTENT);

        // Event private, locked, not attendee, on or not on attendee list CASE 7 and 8
        mask = new AccessMask(false, true, true, false, false, false);
        accessConditionMap.put(mask, AuthenticationAction.MUST_LOGIN_TO_PROCEED);
        mask = new AccessMask(false, true, true, false, false, true);
        accessConditionMap.put(mask, AuthenticationAction.MUST_LOGIN_TO_PROCEED);
    }

    // A mask that is build from boolean flags for AccessControl
    private static class AccessMask {

        /**
         * Each flag has its own bit: logged in 1<<20, invite only 1<<16, locked 1<<12, attendee
         * 1<<8, organizer 1<<4, attendee list bit 0. Example: logged in, locked and attendee list
         * gives 0x101001.
         */
        private int mask;

        public AccessMask(boolean isLoggedIn, boolean isInviteOnly, boolean isLocked, boolean isAttendee, boolean isOrganizer, boolean isAttendeeList) {
            mask = generateBitmask(isLoggedIn, isInviteOnly, isLocked, isAttendee, isOrganizer, isAttendeeList);
        }

        protected int getMask() {
            return this.mask;
        }

        @Override
        public int hashCode() {
            // The mask itself is the hash, so equal masks hash equally as HashMap requires.
            return mask;
        }

        @Override
        public String toString() {
            return maskToString(this.mask);
        }

        private Integer generateBitmask(boolean isLoggedIn, boolean isInviteOnly, boolean isLocked, boolean isAttendee, boolean isOrganizer,
                        boolean isAttendeeList) {
            int mask = 0;

            mask = setIsLoggedIn(mask, isLoggedIn);
            mask = setIsInviteOnly(mask, isInviteOnly);
            mask = setIsLocked(mask, isLocked);
            mask = setIsAttendee(mask, isAttendee);
            mask = setIsOrganizer(mask, isOrganizer);
            mask = setIsAttendeeList(mask, isAttendeeList);

            return mask;
        }

        private int setIsLoggedIn(int mask, boolean isLoggedIn) {
            if (isLoggedIn) {
                mask |= 1 << 20;
            }
            return mask;
        }

        private int setIsInviteOnly(int mask, boolean isInviteOnly) {
            if (isInviteOnly) {
                mask |= 1 << 16;
            }
            return mask;
        }

        private int setIsLocked(int mask, boolean isLocked) {
            if (isLocked) {
                mask |= 1 << 12;
            }
            return mask;
        }

        private int setIsAttendee(int mask, boolean isAttendee) {
            if (isAttendee) {
                mask |= 1 << 8;
            }
            return mask;
        }

        private int setIsOrganizer(int mask, boolean isOrganizer) {
            if (isOrganizer) {
                mask |= 1 << 4;
            }
            return mask;
        }

        private int setIsAttendeeList(int mask, boolean isAttendeeList) {
            if (isAttendeeList) {
                mask |= 1;
            }
            return mask;
        }

        private String maskToString(int mask) {
            return "isLoggedIn=" + isLoggedIn(mask) + " isInviteOnly=" + isInviteOnly(mask) + " isLocked=" + isLocked(mask) + " isAttendee=" + isAttendee(mask) + " isOrganizer=" + isOrganizer(mask)
                            + " isAttendeeList=" + isAttendeeList(mask);
        }

        /**
         * @see Object#equals(Object)
         */
        @Override
        public boolean equals(Object o) {
            if ( o instanceof AccessMask )
            {
                // Two masks are equal exactly when all six flags match.
                return ( (AccessMask)o ).getMask( ) == this.getMask();
            }
            else
            {
                return super.equals ( o );
            }
        }

        private boolean isLoggedIn(int mask) {
            return (mask & (1 << 20)) == (1 << 20);
        }

        private boolean isInviteOnly(int mask) {
            return (mask & (1 << 16)) == (1 << 16);
        }

        private boolean isLocked(int mask) {
            return (mask & (1 << 12)) == (1 << 12);
        }

        private boolean isAttendee(int mask) {
            return (mask & (1 << 8)) == (1 << 8);
        }

        private boolean isOrganizer(int mask) {
            return (mask & (1 << 4)) == (1 << 4);
        }

        private boolean isAttendeeList(int mask) {
            return (mask & 1) == 1;
        }
    }

    /**
     * Its getAuthenticationAction takes isInviteOnly before isLoggedIn and reorders them when
     * building the mask.
     */
    private class AuthenticationFactors {
        public AuthenticationAction getAuthenticationAction(boolean isInviteOnly, boolean isLocked, boolean isLoggedIn, boolean isAttendee, boolean isOrganizer,
                        String callerUrl) {
            // The attendee-list flag comes from the URL prefix, not from the user's membership.
            boolean isAttendeeList = callerUrl != null && callerUrl.startsWith("nx://attendees");
            AuthenticationAction action = NavigationAccessController.accessConditionMap.get(new AccessMask(isLoggedIn, isInviteOnly, isLocked, isAttendee, isOrganizer, isAttendeeList));
            if (action == null) {
                action = AuthenticationAction.PROCEED_TO_CONTENT;
            }
            boolean attendeeDirectoryPrivacyEnabled = ApplicationSettings.isFeatureEnabled("attendee_directory_privacy_client");
            // With the privacy feature on, the attendee directory always opens, whatever the table
            // says.
            if (attendeeDirectoryPrivacyEnabled && isAttendeeList) {
                action = AuthenticationAction.PROCEED_TO_CONTENT;
            }
            return action;
        }
    }

    public enum AuthenticationAction {
        /**
         * SIGN_UP_TO_PROCEED is not produced here. REMOVED_FROM_EVENT is set only after the table
         * lookup.
         */
        PROCEED_TO_CONTENT, MUST_LOGIN_TO_PROCEED, MUST_REGISTER_TO_PROCEED, OPTIONALLY_REGISTER_TO_PROCEED, MUST_BE_INVITED_TO_PROCEED, SIGN_UP_TO_PROCEED, REMOVED_FROM_EVENT
    }

}
