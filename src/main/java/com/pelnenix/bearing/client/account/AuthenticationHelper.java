/*
 * Handles sign-in against the Compass Hub and the logged-in state that follows from it. A hub
 * redirect URI is parsed for its code and event oid, and the code is traded over HTTP for token
 * JSON. That JSON is stored on the User singleton, and for an event login the anonymous game
 * player is then merged into the account. Static builders compose the login, sign-up, confirmation
 * and redirect URLs from feature flags and the stored token, while the logout and inactivity
 * helpers clear or test that stored state. isAuthenticated checks only that a non-empty token is
 * stored, and most of the other decisions here depend on it.
 */
package com.pelnenix.bearing.client.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.dialog.SimpleAlertDialogBuilder;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder.UrlType;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.model.UserProfile;
import com.pelnenix.bearing.game.GameState;
import com.pelnenix.bearing.game.model.Player;
import com.pelnenix.bearing.game.service.PlayerActions;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedParameterValue;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticationHelper {

    private static final String TAG = "AuthenticationHelper";

    /**
     * Processes the response URI - if it is an Authentication URI, it will contain
     * the code used to request the access token from the Compass Hub, and its associated event OID.
     *
     * @param uri URI to process
     * @return true if an access token was obtained from the hub, false otherwise
     */
    public boolean authenticateWithHubResponseUri(Uri uri) {
        // Both parsers return null for a null URI, so a null URI or one that carries no code
        // reaches the exchange with a null code and yields false.
        String accessToken = authenticateWithHubCodeAndEventOid(parseHubCodeFromUri(uri), parseEventOidFromUri(uri));
        return !TextUtils.isEmpty(accessToken);
    }


    /**
     * Authenticates with the hub using a specific auth code and event OID.
     *
     * @param hubCode  String - The authorization code returned by the Compass Hub during authentication.
     * @param eventOid String - The unique identifier of an event (optional)
     * @return String value returned by the hub if hub code is not null or null. This method will not refetch the token
     * if there's a failure.
     */
    public String authenticateWithHubCodeAndEventOid(String hubCode, String eventOid) {
        // With the inactivity timeout off, the event is logged out before every hub login. With it
        // on, logout happens only when the token belongs to a different user, which is checked
        // below.
        if (!ApplicationSettings.isFeatureEnabled("login_inactivity_timeout")) {
            logOutOfEvent(eventOid);
        }

        String accessToken = null;

        if (hubCode != null) {
            String tokenJson = fetchAccessTokenWithHubCode(hubCode);
            if (!TextUtils.isEmpty(tokenJson)) {

                // This check runs only when someone is already logged in. loggedInAsSameUser
                // returns false when the timeout flag is off, so in that mode a prior user causes
                // a second logOutOfEvent.
                if (!TextUtils.isEmpty(User.getInstance().getIdent()) && !loggedInAsSameUser(tokenJson)) {
                    logOutOfEvent(eventOid);
                }
                // Because save is true, the full token JSON is stored on the User before its
                // access_token field is extracted.
                accessToken = parseAccessToken(tokenJson, true);
            }
        }

        // The player merge runs only once a token has been obtained. A null token covers a null
        // code, an empty response or unparseable JSON.
        if (accessToken != null) {
            registerPlayer(eventOid, accessToken);
        } else {
            CCLogger.error(TAG, "authenticateWithHubResponseUri", String.format("authenticateWithHubResponseUri : Failed to Authenticate with hub. eventOid = %s", eventOid));
        }

        return accessToken;
    }

    /**
     * Compares the user_ident field of the token JSON with the current user's ident, which the
     * caller has already checked is non-empty. A missing field or bad JSON throws JSONException,
     * which is logged and treated as a different user.
     */
    private boolean loggedInAsSameUser(String tokenJson) {
        if (ApplicationSettings.isFeatureEnabled("login_inactivity_timeout")) {
            try {
                JSONObject jsonObject = JSONObjectInstrumentation.init(tokenJson);
                String userIdent = jsonObject.getString("user_ident");
                return User.getInstance().getIdent().equals(userIdent);
            } catch (JSONException ex) {
                CCLogger.error("loggedInAsSameUser: failed converting to json " + ex.getMessage());
            }
        }
        return false;
    }

    /**
     * Merges the event's anonymous game player into the newly authenticated account. It is skipped
     * when the game is off, or for an app-level login with no event oid, since the player is
     * loaded per event.
     */
    private void registerPlayer(String eventOid, String accessToken) {
        if (! new GameState().isGameEnabled()) {
            return;
        }

        if (TextUtils.isEmpty(eventOid)) {
            CCLogger.warn(TAG, "registerPlayer", "Skipping anonymous player merge - logging in at app level.");
            return;
        }

        Player player = Player.loadCurrentPlayer(ApplicationDelegate.getContext().getContentResolver(), eventOid);
        // A player with no anonymous token is cleared and then reloaded. The reload may still
        // return null, which falls through to the warning branch.
        if (player != null && TextUtils.isEmpty(player.getAnonymousAccessToken())) {
            // if there's a current player with no access token, we shouldn't have one.
            // clear it and load a fresh one from the database
            Player.clearCurrentPlayer(ApplicationDelegate.getContext().getContentResolver());
            player = Player.loadCurrentPlayer(ApplicationDelegate.getContext().getContentResolver(), eventOid);
        }
        if (player != null) {
            // Before the merge, need to make sure any stored player actions
            // are processed.
            PlayerActions actionService = new PlayerActions(eventOid, player.getUUID(), player.getAnonymousAccessToken());
            // The action service is built from the player's UUID and anonymous token, so it has to
            // run before merge is given the new access token.
            actionService.processStoredPlayerActions();

            if (player.merge(ApplicationDelegate.getContext().getContentResolver(), accessToken, eventOid) == null) {
                CCLogger.error(TAG, "authenticateWithHubResponseUri", "Failed to merge anonymous player.");
            }
        }
        else {
            CCLogger.warn(TAG, "Unable to merge anonymous player - current player is not available.");
        }
    }

    /**
     * Composes the hub login URL. With an event oid it uses the V3 login path plus event_oid when
     * login_update is on, or the event OAuth URL otherwise, and attendee_set_up adds the Android
     * agent and style parameters. Without an event oid it uses the app-level OAuth URL. Example:
     * choice "switch", event E1 and login_update on give the V3_LOGIN base with
     * /login?event_oid=E1, then redirect_uri, device, time and choice=switch.
     */
    public static String buildAuthorizationUrl(String choice, String eventOid, boolean loggedOut) {

        CompassUriBuilder builder;

        if (! TextUtils.isEmpty(eventOid)) {
            if (ApplicationSettings.isFeatureEnabled("login_update")) {
                builder = new CompassUriBuilder(UrlType.V3_LOGIN);
                builder.appendPath("login");
                builder.appendQueryParameter("event_oid", eventOid);
            } else {
                builder = new CompassUriBuilder(UrlType.V3_OAUTH_AUTHENTICATE_EVENT_URL);
            }
            if (ApplicationSettings.isFeatureEnabled("attendee_set_up")) {
                builder.appendQueryParameter("authentication-agent", "android");
                builder.appendQueryParameter("style-context", "android");
            }

        } else {
            builder = new CompassUriBuilder(UrlType.V3_OAUTH_AUTHENTICATE_URL);
        }

        builder.appendQueryParameter("redirect_uri", buildRedirectUrl());
        builder.appendQueryParameter("device", PreferencesHelper.getDeviceId());
        // The current epoch milliseconds are added, so each URL built differs from the previous
        // one.
        builder.appendQueryParameter("time", Long.toString(System.currentTimeMillis()));

        // The match on "switch" is exact and case-sensitive. An authenticated user who already has
        // profiles gets switch mode even when choice is null.
        if ((choice != null && choice.compareTo("switch") == 0) || (isAuthenticated() && User.getInstance().hasUserProfiles())) {
            builder.appendQueryParameter("choice", "switch");
        }

        // Marks the login as following an inactivity logout, and only when that feature is on.
        if (ApplicationSettings.isFeatureEnabled("login_inactivity_timeout") && loggedOut) {
            builder.appendQueryParameter("logout", "inactivity");
        }

        addRegCodeUserInfo(builder);
        return builder.toString();
    }

    /**
     * Builds a URL to fetch a confirmation code through a new login experience.
     */
    public static String buildAuthConfirmationUrl(String userIdent, String deliveryMethod) {
        CompassUriBuilder builder = new CompassUriBuilder(UrlType.V3_LOGIN);
        // The segments are appended in order, giving the V3_LOGIN base followed by userIdent,
        // confirm and deliveryMethod. Unlike the other builders, it adds no time or merge_token
        // parameter.
        builder.appendPath(userIdent).appendPath("confirm").appendPath(deliveryMethod);
        builder.appendQueryParameter("redirect_uri", buildRedirectUrl());
        builder.appendQueryParameter("device", PreferencesHelper.getDeviceId());

        if (ApplicationSettings.isFeatureEnabled("attendee_set_up")) {
            builder.appendQueryParameter("authentication-agent", "android");
            builder.appendQueryParameter("style-context", "android");
        }
        return builder.toString();
    }

    /**
     * Shared by the authorization and sign-up builders. It adds the stored token as merge_token
     * only for an authenticated user who has profiles.
     */
    private static void addRegCodeUserInfo(CompassUriBuilder builder) {

        if (isAuthenticated() && User.getInstance().hasUserProfiles()) {
            builder.appendQueryParameter("merge_token", getLocalAccessToken());
        }
    }


    /**
     * Builds the sign-up URL for the selected event, or uses the app-level OAuth URL when no event
     * is selected. choice is always sign-up, and event_oid is added only when there is an event.
     */
    public static String buildSignUpUrl() {

        String eventOid = Event.getSelectedEventOid();
        CompassUriBuilder builder = new CompassUriBuilder((eventOid == null ? UrlType.V3_OAUTH_AUTHENTICATE_URL : UrlType.V3_OAUTH_AUTHENTICATE_EVENT_URL));
        builder.appendQueryParameter("choice", "sign-up");
        builder.appendQueryParameter("redirect_uri", buildRedirectUrl());
        if (eventOid != null) {
            builder.appendQueryParameter("event_oid", eventOid);
        }
        builder.appendQueryParameter("time", Long.toString(System.currentTimeMillis()));
        if (ApplicationSettings.isFeatureEnabled("attendee_set_up")) {
            builder.appendQueryParameter("authentication-agent", "android");
            builder.appendQueryParameter("style-context", "android");
        }
        addRegCodeUserInfo(builder);
        return builder.toString();
    }

    public String buildLogOutUrl() {
        CompassUriBuilder builder = new CompassUriBuilder(UrlType.V3_OAUTH_LOGOUT_URL);
        return builder.toString();
    }

    /**
     * This is the callback the hub redirects back to, and the login, confirmation and sign-up
     * builders all send it as redirect_uri.
     */
    protected static String buildRedirectUrl() {
        CompassUriBuilder builder = new CompassUriBuilder(UrlType.NX_AUTHENTICATE_CALLBACK);
        return builder.toString();
    }

    protected String buildAccessTokenUrlWithHubCode(String hubCode) {
        // A null code yields a null URL, which fetchAccessTokenWithHubCode treats as nothing to
        // fetch.
        if (hubCode == null) return null;

        CompassUriBuilder builder = new CompassUriBuilder(UrlType.V3_OAUTH_TOKEN_FETCH_URL);
        builder.appendQueryParameter("code", hubCode);
        builder.appendQueryParameter("client_id", "YOUR_CLIENT_ID");
        builder.appendQueryParameter("client_secret", "YOUR_CLIENT_SECRET");
        builder.appendQueryParameter("metric_id", AnalyticsEngine.getMetricId());
        return builder.toString();
    }

    protected String fetchAccessTokenWithHubCode(String hubCode) {
        String tokenUrl = buildAccessTokenUrlWithHubCode(hubCode);
        String responseString = null;
        if (tokenUrl != null) {
            // A null result or a null body leaves the response null, which the caller handles the
            // same way as an empty response.
            CompassHttpResult result = CompassHttpClient.getInstance().synchronousGet(tokenUrl);
            if (result != null && result.getResult() != null) {
                responseString = result.getResult().toString();
            }
        }
        return responseString;
    }

    protected String parseHubCodeFromUri(Uri responseUri) {

        if (responseUri == null) {
            return null;
        }

        String hubCode = null;
        String responseType = responseUri.getQueryParameter("response_type");
        // The code is read only when response_type equals "code", ignoring case. Any other URI
        // yields null, and authentication then fails.
        if (responseType != null && responseType.equalsIgnoreCase("code")) {
            hubCode = responseUri.getQueryParameter("code");
        }
        return hubCode;
    }

    protected String parseEventOidFromUri(Uri responseUri) {

        if (responseUri == null) {
            return null;
        }
        // The event oid comes from the event parameter and may be absent, which makes this an
        // app-level login.
        return responseUri.getQueryParameter("event");
    }

    /**
     * With save true, the raw response is stored as the user's token and the user's token info is
     * refreshed before parsing. Bad JSON therefore still leaves the response stored while null is
     * returned. With save false, the string is returned unchanged.
     */
    protected String parseAccessToken(String responseString, boolean save) {
        String accessToken = null;

        if (responseString != null) {
            if (save) {
                try {
                    saveAccessToken(responseString);
                    User.getInstance().updateAppAccessTokenInfo();
                    JSONObject jsonObject = JSONObjectInstrumentation.init(responseString);
                    accessToken = jsonObject.getString("access_token");
                } catch (JSONException ex) {
                    CCLogger.error("AuthenticationHelper: parseAccessToken failed " + ex.getMessage());
                }
            } else {
                accessToken = responseString;
            }
        }

        return accessToken;
    }


    /**
     * Stores the value on the User singleton, where getLocalAccessToken and isAuthenticated read
     * it back.
     */
    public static void saveAccessToken(String accessToken) {
        User.getInstance().setAccessToken(accessToken);
    }

    /**
     * Deletes the tokenInfo app setting when it exists. If the setting is missing, nothing
     * happens.
     */
    public static void clearAccessToken() {
        final AppSetting setting = AppSetting.settingForName("tokenInfo");
        if (setting != null) {
            setting.delete();
        }
    }

    public static String getLocalAccessToken() {
        return User.getInstance().getAccessToken();
    }


    /**
     * The attendee the user was last signed in as in the event: the oid of the event's user
     * profile, else the user's lead-retrieval customer id.
     */
    public static String getLastAttendeeId(String eventOid, String lnrCustomerId) {
        UserProfile profile = UserProfile.getEventProfile(eventOid);
        String attendeeId = profile != null ? profile.getUserOid() : null;
        return attendeeId != null ? attendeeId : lnrCustomerId;
    }

    public static boolean isAuthenticated() {
        // Authentication here means only that a non-empty token is stored. The token's contents
        // are not checked.
        return !TextUtils.isEmpty(getLocalAccessToken());
    }

    /**
     * Runs the cleanup manager without an event oid, unlike logOutOfEvent, which passes one.
     */
    public static void cleanupLogout() {
        LogOutCleanupManager cleanupManager = new LogOutCleanupManager();
        cleanupManager.clean();
    }

    /**
     * Cleans out the necessary values in the database to set user to logged off state for the specified event.
     */
    public void logOutOfEvent(String eventOid) {
        LogOutCleanupManager cleanupManager = new LogOutCleanupManager();
        cleanupManager.clean(eventOid);
    }

    /**
     * Logs the user out by running a {@link CleanupLogoutTask}.
     */
    public static void logOut(final FragmentActivity fragmentActivity, CleanupLogoutTaskDelegate taskDelegate) {
        logOut(fragmentActivity, null, taskDelegate);
    }

    /**
     * Logs the user out of the app and of the event by running a {@link CleanupLogoutTask}.
     */
    public static void logOut(final FragmentActivity fragmentActivity, String eventOid, CleanupLogoutTaskDelegate taskDelegate) {

        // The logout metric is logged before the cleanup task is created and started.
        AnalyticsEngine.logAuthMetrics(TrackedParameterValue.AUTH_ACTION_LOGOUT);

        CleanupLogoutTask task = new CleanupLogoutTask(fragmentActivity, eventOid, taskDelegate);
        // The empty params array is passed to the task in both branches. The second branch starts
        // the task through the instrumentation helper.
        Void[] params = new Void[0];
        if (!(task instanceof AsyncTask)) {
            task.execute(params);
        } else {
            AsyncTaskInstrumentation.execute(task, params);
        }
    }

    /**
     * Holds a one-shot destination for the next login launch. The two-argument redirect sets it,
     * it is sent as nx_url_to_open_next, and it is reset to empty once the activity has started.
     */
    private static String destinationUrl;
    public static void redirectToLoginPage(Context context, String nextPage) {
        destinationUrl = nextPage;
        redirectToLoginPage(context, false, false);
    }

    /**
     * A non-null context must be an Activity, because it is cast in order to start the login
     * screen for a result with request code 200.
     */
    public static void redirectToLoginPage(Context context, boolean signUpEnabled, boolean logoutInactive) {
        if (context == null) {
            return;
        }

        // When offline, a normal login shows a connectivity dialog instead. An inactivity logout
        // still opens the login screen.
        if (!NetworkAvailabilityCheck.isNetworkAvailable() && !logoutInactive) {
            SimpleAlertDialogBuilder.showCheckConnectivityDialog(context);
            return;
        }

        String boothOid = Event.getSelectedEventOid();
        Activity activity = (Activity) context;
        Intent loginIntent = new Intent(activity, AuthenticationController.class);
        Bundle bundle = new Bundle();
        bundle.putString("auth_action", signUpEnabled ? "signup" : "login");
        bundle.putBoolean("inactivityTimeout", logoutInactive);
        if (boothOid != null) {
            bundle.putString("event_oid", boothOid);
            ActiveEventHelper.bundleActiveEvent(activity, bundle);
        }
        bundle.putString("nx_url_to_open_next", destinationUrl);
        loginIntent.putExtras(bundle);
        // Brings an existing login activity to the front instead of stacking a new one.
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivityForResult(loginIntent, 200);
        destinationUrl = "";
    }

    public static void checkUserAccess(Activity activity) {
        if (userTimedOut()) {
            AuthenticationHelper.redirectToLoginPage(activity, false, true);
        }
    }


    /**
     * Returns true when the selected event's inactivity limit has passed since the stored
     * timestamp. It returns false, and leaves the timestamp untouched, when the feature is off, no
     * event is selected, nobody is logged in, the stored timestamp is 0 or the event has no limit.
     */
    public static boolean userTimedOut() {

        if (!ApplicationSettings.isFeatureEnabled("login_inactivity_timeout")) {
            return false;
        }

        Event currentEvent = Event.getSelectedEvent();
        if (currentEvent == null) {
            return false;
        }

        if (!isAuthenticated()) {
            return false;
        }

        long inactiveTime = PreferencesHelper.getInactivityTimestampForEvent(currentEvent.getOid());
        if (inactiveTime == 0) {
            return false;
        }

        Long eventTimeLimit = currentEvent.getInactiveLimitSeconds();
        /**
         * Without a known limit, allow the user to stay logged in.
         */
        if (eventTimeLimit == null) {
            return false;
        }

        // The timestamp is reset before the comparison, so each stored inactivity is judged only
        // once. A second call returns false until a new timestamp is recorded. Example: with a
        // limit of 600 s and a timestamp 700000 ms ago, 700000 > 600000, so the result is true.
        PreferencesHelper.setInactivityTimestampForEvent(currentEvent.getOid(), 0);
        long currentTime = System.currentTimeMillis();
        return (currentTime - inactiveTime) > (eventTimeLimit * 1000);

    }

    /**
     * True only when custom terms are enabled, the selected event requires login and no token is
     * stored.
     */
    public static boolean isUserRequiredToLogInForSelectedEvent() {
        Event selectedEvent = Event.getSelectedEvent();
        return ApplicationSettings.isFeatureEnabled("custom_terms_and_conditions") && selectedEvent != null
            && selectedEvent.isLoginRequired() && !AuthenticationHelper.isAuthenticated();
    }

    /**
     * The event checks use the selected event, while the dismissal preference is read for the
     * eventOid argument.
     */
    public static boolean shouldShowProfileWizardLoginPrompt(String eventOid) {
        Event event = Event.getSelectedEvent();
        return ApplicationSettings.isFeatureEnabled("attendee_set_up") && event != null
            && event.featureEnabled(Event.Feature.ATTENDEE_PROFILE_SETUP)
            && !PreferencesHelper.getBooleanPreferenceForEvent(eventOid, PreferencesHelper.DO_NOT_SHOW_LOGIN_PROMPT_PAGE)
            && !AuthenticationHelper.isAuthenticated();
    }

    public static boolean shouldShowLoginPrompt(String eventOid) {
        // Either reason is enough to show the prompt. LoginPromptViewModel picks its message by
        // checking the login-required case again.
        return isUserRequiredToLogInForSelectedEvent() || shouldShowProfileWizardLoginPrompt(eventOid);
    }

}
