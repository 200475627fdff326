/*
 * Keeps one shared object for the signed-in user and builds lighter ones for attendees of the
 * selected event. reload fills the shared object from storage in a set order: the profile flag
 * first, then the app-level token, then the cached user JSON, which is read from the app settings
 * or from the selected event's profile depending on the token kind. update and updateSynchronously
 * fetch the user from the server and pass the result to handleUserUpdate. That method saves the
 * result only when its md5 differs from the stored one, then reloads, refreshes survey tokens and
 * user groups, and broadcasts locally. The role, admin, email and event queries all read the
 * cached JSON's "extra" and "info" objects.
 */
package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventRemovalTask;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleActionResult;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.navigation.access.AccessHandler;
import com.pelnenix.bearing.client.util.FullName;
import com.pelnenix.bearing.client.util.db.DBTransaction;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandler;
import com.pelnenix.bearing.client.util.resource.loadable.BaseLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.SizedLoadable;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.bearing.net.httpclient.HttpResult;
import com.pelnenix.bearing.net.httpclient.JsonHttpResult;
import com.pelnenix.util.CCLogger;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User {

    private static final String TAG = User.class.getSimpleName();
    /**
     * When true, getExtras, reload, handleUserUpdate and the other DEBUG checks write extra log
     * lines; it is not final, so it can be switched at run time.
     */
    private static boolean DEBUG = false;

    /**
     * The signed-in user. It is volatile because setInstance and getInstance can swap it from
     * different threads; both of those methods are also synchronized on the class.
     */
    private volatile static User instance;
    /**
     * Set true when an update starts. handleUserUpdate or the async error callback clears it;
     * isUpdating() exposes it to callers.
     */
    private final AtomicBoolean isUpdating = new AtomicBoolean(false);

    /**
     * Refreshed only by updateAppAccessTokenInfo. That method leaves the field unchanged while an
     * event is selected, so the field holds whatever was read when no event was last selected.
     */
    private AccessTokenInfo appAccessTokenInfo;
    /**
     * Cached result of updateUserProfiles: true when at least one UserProfile row exists.
     * getAccessToken and checkUserCredentials read it without going to the database.
     */
    private boolean hasUserProfiles;
    /**
     * The whole user JSON, whose "extra" and "info" objects the getters read. It is null when no
     * token or stored info was found, and always null for attendee users.
     */
    private JSONObject cachedUser;
    /**
     * The last status parsed by checkUserCredentials. A failed or unreadable check leaves it
     * unchanged, so the previous value is returned again.
     */
    private Status credentialStatus;

    /**
     * The messaging id of this user: the signed-in user's oid, or the messaging id of the attendee
     * another User stands for.
     */
    public String oid;
    /** The attendee of the selected event another User stands for; null for the signed-in user. */
    private Attendee attendee;

    //region Singleton Setup
    protected User() {
        // getInstance therefore hands back an object already filled from storage; the database
        // reads run on whichever thread first asks for the instance.
        reload();
    }

    /**
     * Lazily creates the signed-in user on first call; synchronized so two first callers cannot
     * each run the constructor and its database reads.
     */
    public static synchronized User getInstance() {
        if (instance == null) {
            instance = new User();
        }
        return instance;
    }

    /** The same user as getInstance. */
    public static User getUser() {
        return getInstance();
    }

    /** Makes user the signed-in user that getInstance returns. */
    public static synchronized void setInstance(User user) {
        // Passing null makes the next getInstance build a fresh user from storage.
        instance = user;
    }

    /** Reads the signed-in user back from the database. */
    public static User readFromDb(Context context) {
        // Reloads the shared object in place instead of creating a new one, so every existing
        // reference to the signed-in user sees the refreshed data.
        User user = getInstance();
        user.reload();
        return user;
    }

    /**
     * Builds a user for an attendee without calling reload. cachedUser stays null, so getExtras
     * yields an empty object: the name getters return "" and isLoggedIn is false.
     */
    private User(Attendee attendee) {
        this.attendee = attendee;
        this.oid = attendee.getMessagingId();
    }

    /**
     * The user with the given messaging id: the signed-in user, or the attendee with that messaging
     * id in the selected event's data; null when there is neither.
     */
    public static User getUser(Context context, String oid) {
        // A null id returns null at once. The signed-in user's oid is checked first so that user
        // is returned as the shared object and not wrapped as an attendee. Otherwise each call
        // builds a new User from the first attendee row whose messaging_id matches.
        if (oid == null) { return null; }
        if (oid.equals(getInstance().oid)) { return getInstance(); }
        Attendee attendee = Attendee.findFirstByField(Attendee.class, "messaging_id", oid);
        return (attendee != null) ? new User(attendee) : null;
    }

    /**
     * Fetches the attendee with the given messaging id from the selected event's attendee directory
     * (every page of it); null when the directory does not list it.
     *
     * @throws AccessHandler.TokenRequiredException when nobody is signed in
     * @throws IOException when a page of the directory cannot be read
     */
    public static User checkAndFetchUser(String oid) throws IOException, AccessHandler.TokenRequiredException {
        // A null id returns null without any network call. The signed-in check throws before any
        // request is made, and each page is fetched with a blocking wait, so this must run off the
        // main thread.
        if (oid == null) { return null; }
        if (!AuthenticationHelper.isAuthenticated()) {
            throw new AccessHandler.TokenRequiredException("Fetching attendee " + oid + " needs a signed-in user.");
        }
        List<String> urls = new ArrayList<>();
        urls.add(new CompassUriBuilder(CompassUriBuilder.UrlType.V3_ATTENDEE_DIRECTORY_URL).toString());
        // Indexed by position because the list grows during the loop. For example, when the first
        // page's "remaining" array holds two URLs, the list reaches size three and the loop goes
        // on to fetch indexes 1 and 2.
        for (int i = 0; i < urls.size(); i++) {
            HttpResult result = CompassHttpClient.getInstance().get(urls.get(i), null, null).waitForResponse();
            // Any result that is not JSON, or JSON with a null body, ends the search with an
            // IOException instead of skipping the page.
            JSONObject page = (result instanceof JsonHttpResult) ? ((JsonHttpResult) result).json : null;
            if (page == null) {
                throw new IOException("Unable to read the attendee directory at " + urls.get(i));
            }
            JSONArray attendees = page.optJSONArray("attendees");
            for (int j = 0; attendees != null && j < attendees.length(); j++) {
                JSONObject json = attendees.optJSONObject(j);
                // Matches on the exact messaging_id text. Entries that are not objects are passed
                // over.
                if (json != null && oid.equals(json.optString("messaging_id"))) {
                    // The attendee is parsed into a fresh Attendee with scratch ContentValues and
                    // is not stored; calling save on the returned user writes it to the attendee
                    // table.
                    return new User(Attendee.parseAttendee(json, new Attendee(), new ContentValues()));
                }
            }
            // Only the first page names the other pages.
            JSONArray remaining = (i == 0) ? page.optJSONArray("remaining") : null;
            for (int j = 0; remaining != null && j < remaining.length(); j++) {
                urls.add(remaining.optString(j));
            }
        }
        return null;
    }

    /**
     * Stores the user: an attendee in the selected event's attendee table (where getUser finds it),
     * the signed-in user's info in the app settings.
     */
    public void save() {
        // Attendee users save their attendee row. The signed-in user writes the cached JSON under
        // "userInfo", the same setting getCurrentUserInfo reads for app-level tokens. With neither
        // an attendee nor cached info, nothing is written.
        if (attendee != null) {
            attendee.save();
        } else if (cachedUser != null) {
            AppSetting.saveSettingValueForName(JSONObjectInstrumentation.toString(cachedUser), "userInfo", true);
        }
    }

    /** True for the signed-in user while an access token is stored. */
    public boolean isLoggedIn() {
        return attendee == null && AuthenticationHelper.isAuthenticated();
    }

    /** Adds the session to the user's schedule; the callback, when given, is told the result. */
    public void addToSchedule(Session session, ScheduleActionResult.ScheduleActionCallback callback) {
        // The int result from the schedule handler is passed through unchanged; the true flag
        // marks this as an add.
        int result = MyScheduleHandler.addToSchedule(session);
        if (callback != null) {
            callback.onScheduleActionResult(new ScheduleActionResult(session, true, result));
        }
    }

    /** Removes the session from the user's schedule; the callback, when given, is told the result. */
    public void removeFromSchedule(Session session, ScheduleActionResult.ScheduleActionCallback callback) {
        // Looks up the schedule item for the session before removing it; the false flag marks this
        // as a removal.
        int result = MyScheduleHandler.removeFromSchedule(ScheduleItem.scheduleItemForActivity(session));
        if (callback != null) {
            callback.onScheduleActionResult(new ScheduleActionResult(session, false, result));
        }
    }
    //endregion

    //region Getters
    public String getFirstName() {
        // isNull is true both for a missing key and for a JSON null, so either gives an empty
        // string rather than what optString would render for a JSON null.
        if (getExtras().isNull("first_name")) { return ""; }
        return getExtras().optString("first_name");
    }

    public String getDisplayName() {
        if (getExtras().isNull("display_name")) { return ""; }
        return getExtras().optString("display_name");
    }

    /** The name to show for the user: the attendee's or the signed-in user's full name. */
    public String getDisplayName(Context context) {
        // Attendees use their own full name with suffix, and the signed-in user uses displayName.
        // An empty result falls back to the "name unavailable" string resource.
        String name = (attendee != null) ? attendee.fullNameWithSuffix() : displayName();
        return TextUtils.isEmpty(name) ? context.getString(R.string.messaging_errors_name_unavailable) : name;
    }

    public String displayName() {
        // Built from the three extras fields, each already "" when missing or null.
        return new FullName(getFirstName(), getLastName(), getDisplayName()).toString();
    }

    public String getLastName() {
        if (getExtras().isNull("last_name")) { return ""; }
        return getExtras().optString("last_name");
    }

    /**
     * The list part is null when no user info is loaded. The default round avatar resource and the
     * 100 by 100 size are always passed.
     */
    public ILoadable getUserIcon() {
        ListLoadable list = null;
        if (this.cachedUser != null) {
            list = new ListLoadable(null, getUserIconUrl(), DBContext.DBContextType.APP);
            list.setIcon(false);
        }
        // deleteAvatar casts this return value to BaseLoadable, so the object built here has to
        // stay one.
        return new SizedLoadable(list, new ResLoadable(R.drawable.default_avatar_round), 100, 100);

    }

    private JSONObject getAdminAttributes() {
        // Returns null when "admin_attributes" is missing or is not an object; the callers check
        // for null.
        return getExtras().optJSONObject("admin_attributes");
    }

    private JSONArray getVisibleOnAttendeeListEventOids() {
        return getExtras().optJSONArray("visible_on_attendee_list_event_oids");
    }

    private JSONArray getBlockedEvents() {
        return getExtras().optJSONArray("blocked_event_oids");
    }

    /**
     * Use this method if you want user info when there is not an event or profile selected
     */
    public boolean isAdminAtAppLevel() {
        // Needs an app-level token; the cached field is read, so it may lag while an event is
        // selected.
        AccessTokenInfo tokenInfo = getAppAccessTokenInfo();
        if (tokenInfo == null) {
            return false;
        }

        // Reads the stored app-level "userInfo" directly rather than cachedUser, which may hold
        // the selected event's profile instead.
        JSONObject info = (JSONObject) SettingsHelper.settingJSONForName("userInfo", DBContext.DBContextType.APP);

        if (info == null) {
            return false;
        }

        try {
            // getJSONObject throws when "extra" is missing or is not an object, and that case
            // returns false.
            JSONObject extras  = info.getJSONObject("extra");
            JSONObject attributes = extras.optJSONObject("admin_attributes");
            if (attributes != null) {
                // optBoolean gives false when "admin" is missing or not a boolean.
                return attributes.optBoolean("admin");
            }
        } catch (JSONException e) {
            return false;
        }

        return false;
    }

    public boolean isVisibleOnAttendeeList(String eventOid) {
        return arrayContainsValue(getVisibleOnAttendeeListEventOids(), eventOid);
    }

    private JSONArray getAdminEventOids() {
        JSONArray eventOids = null;
        JSONObject adminAttributes = getAdminAttributes();
        if (adminAttributes != null) {
            // Prefers "admin_event_oids" whenever that key is present, even with a null value;
            // otherwise it falls back to "event_oids" inside the admin attributes.
            String key = (adminAttributes.has("admin_event_oids")) ? "admin_event_oids" : "event_oids";
            eventOids = adminAttributes.optJSONArray(key);
        }
        return eventOids;
    }

    public String getIdent() {
        // optString gives "" rather than null when "ident" is absent.
        return getExtras().optString("ident");
    }

    private boolean hasAdminEventOids() {
        JSONArray adminEventOids = getAdminEventOids();
        // An empty array counts the same as no array.
        return ((adminEventOids != null) && (adminEventOids.length() > 0));
    }

    public boolean isUpdating() {
        return isUpdating.get();
    }

    /**
     * Deletes preview events that are no longer associated with the user.
     */
    public void deleteDissociatedPreviewEvents() {
        // Checks every stored event, not just previews; isUserAllowedToPreviewViewEvent passes any
        // event that is not a preview.
        List<Event> events = Event.findByCriteria(Event.class, null);
        if (events.isEmpty()) {
            return;
        }

        for (Event event : events) {
            boolean isUserAllowedToPreviewEvent = isUserAllowedToPreviewViewEvent(event);

            if (!isUserAllowedToPreviewEvent) {
                if (DEBUG) {
                    CCLogger.log(TAG, "deleteDissociatedPreviewEvents", String.format("deleting previously associated and downloaded preview event : event = %s", event));
                }
                // Downloaded content is removed through the event's oid before the event row
                // itself is deleted.
                if (event.isDownloaded()) {
                    EventRemovalTask task = new EventRemovalTask(event.getOid());
                    task.removeEvent();
                }
                event.delete();
            }
        }
    }

    /**
     * Returns a count of the preview events the user is no longer allowed to view.
     */
    public int getDissociatedPreviewEventsCount() {
        // Uses the same test as deleteDissociatedPreviewEvents, so the count equals the number of
        // events that method would delete.
        List<Event> events = Event.findByCriteria(Event.class, null);
        if (events.isEmpty()) {
            return 0;
        }

        int count = 0;
        for (Event event : events) {
            boolean isUserAllowedToPreviewEvent = isUserAllowedToPreviewViewEvent(event);
            boolean shouldRemoveEvent = (!isUserAllowedToPreviewEvent);
            if (shouldRemoveEvent) {
                count++;
            }
        }
        return count;
    }

    private boolean isUserAllowedToPreviewViewEvent(Event event) {
        // True when the event is not a preview. The organizer and admin checks use the shared
        // signed-in user rather than this object. For example, a preview event whose oid is in the
        // signed-in user's admin event oids is allowed.
        boolean isPreviewEvent = !event.isPreview();
        boolean isAdminForEvent = getInstance().isOrganizerForEvent(event.getOid());
        boolean isAdminAtAppLevel = getInstance().isAdminAtAppLevel();
        return (isPreviewEvent || isAdminForEvent || isAdminAtAppLevel);
    }

    /**
     * True if the user is an app-level admin or an event organizer.
     */
    public boolean isImportant() {
        // Both checks read stored JSON and make no network call.
        return isAdminAtAppLevel() || isOrganizer();
    }

    /** Returns true if the user is able to view/download preview events */
    public boolean canPreviewEvents() {
        // Asks the shared signed-in user, whatever object this method is called on.
        return getInstance().isImportant();
    }

    /**
     * @return true if the user has admin event oids without the admin flag.  App-level admins
     * return false here.
     */
    @Deprecated
    public boolean isOrganizer() {
        JSONObject adminAttributes = getAdminAttributes();
        // For example, {"admin": false, "admin_event_oids": ["e1"]} gives true, while "admin":
        // true gives false whatever the oids are. A missing "admin" key counts as false.
        return ((adminAttributes != null) && (!adminAttributes.optBoolean("admin")) && hasAdminEventOids());
    }

    /**
     * @return true if the event oid is among the user's admin event oids
     */
    @Deprecated
    public boolean isOrganizerForEvent(String eventOid) {
        // Uses exact string matching; a null eventOid never matches, because equals(null) is
        // false.
        JSONArray adminEventOids = getAdminEventOids();
        if (adminEventOids != null) {
            for (int i = 0; i < adminEventOids.length(); i++) {
                if (adminEventOids.optString(i).equals(eventOid)) {
                    return true;
                }
            }
        }
        return false;
    }

    protected JSONObject getExtras() {
        // Never returns null, so the getters can chain on it. When "extra" is missing or is not an
        // object, a new empty object is returned on each call, and anything written to it is lost.
        if (DEBUG) { CCLogger.log(TAG, "getExtras", String.format("cachedUser = %s", this.cachedUser)); }
        if (this.cachedUser != null) {
            try {
                return this.cachedUser.getJSONObject("extra");
            } catch (JSONException e) {
                //ignored
            }
        }
        return new JSONObject();
    }

    /**
     * Follows the same rules as getExtras for the "info" object; getDisplayEmail is its only
     * reader.
     */
    private JSONObject getInfo() {
        if (this.cachedUser != null) {
            try {
                return this.cachedUser.getJSONObject("info");
            } catch (JSONException e) {
                //ignored
            }
        }
        return new JSONObject();
    }

    public String getUserIconUrl() {
        return getExtras().optString("avatar_url");
    }

    /**
     * Taken from "info", while getRegistrationEmail reads the "extra" object, so the two can
     * differ.
     */
    public String getDisplayEmail() {
        return getInfo().optString("email");
    }

    public String getRegistrationEmail() {
        return getExtras().optString("email");
    }

    public String getOid() {
        // reload copies this value into the public oid field.
        return getExtras().optString("oid");
    }

    /** The user's customer id in the lead retrieval service (its "lnr_customer_id"). */
    public String getLnrCustomerId() {
        // Returns null rather than "" when the key is missing or JSON null, unlike the name
        // getters.
        if (getExtras().isNull("lnr_customer_id")) { return null; }
        return getExtras().optString("lnr_customer_id");
    }

    public JSONArray getAssociatedEventOids() {
       // Returns null when absent; isAssociatedWithEvent treats that as not associated.
       return getExtras().optJSONArray("event_oids");
    }

    public String getMetricId() {
        return getExtras().optString("metric_id");
    }

    public String getInvitationSource() {
        if (getExtras().isNull("invitation_extsource")) { return null; }
        return getExtras().optString("invitation_extsource");
    }

    public String getInvitationExtRef() {
        if (getExtras().isNull("invitation_extref")) { return null; }
        return getExtras().optString("invitation_extref");
    }

    /**
     * Returns true if user info has been loaded.
     */
    public boolean hasProfileInfo() {
        // Always false for attendee users, whose cachedUser is never set.
        return (this.cachedUser != null);
    }
    //endregion

    /**
     * Clears the cached user.  If eventOid is empty, the stored app-level user info is deleted too.
     */
    public void clearCachedProfile(String eventOid) {
        // Only the in-memory copy is cleared, and the oid field keeps its value. With a non-empty
        // eventOid the stored app-level info survives, so the next reload can bring it back.
        this.cachedUser = null;
        if (TextUtils.isEmpty(eventOid)) {
            AppSetting.deleteSettingForName("userInfo");
        }
    }

    /**
     * When updating the data store used to load user info we want to be sure that we have loaded the appropriate data.
     * Always use this method when updating, rather than manually calling methods.
     */
    public void reload() {
        //this method is best to be synchronous as is called by the constructor
        //the constructor should block until the data is loaded from the databases
        updateUserProfiles();
        // The token must be refreshed before getCurrentUserInfo runs, because that method picks
        // its data source from the token kind. oid must come after cachedUser is set, because
        // getOid reads it.
        updateAppAccessTokenInfo();
        this.cachedUser = getCurrentUserInfo();
        this.oid = getOid();

        if (DEBUG) { CCLogger.log(TAG, "reload", String.format("Loaded user info from app settings. User name = %s %s, Email = %s", getFirstName(), getLastName(), getDisplayEmail())); }
    }

    public String getAccessToken() {
        return getAccessToken(false);
    }

    /**
     * With an event selected, only that event's profile token is used; with no profiles at all,
     * null comes back at once. For example, if an event is selected but its profile token does not
     * parse, null is returned and the app token is not tried.
     */
    public String getAccessToken(boolean ignoreAppToken) {
        String access = null;
        Event selectedEvent = Event.getSelectedEvent();
        if (selectedEvent != null) {
            boolean noProfiles = (!hasUserProfiles());
            if (noProfiles) { return null; }

            UserProfile userProfile = UserProfile.getSelectedEventProfile();
            if (userProfile != null) {
                AccessTokenInfo tokenInfo = null;
                try {
                    tokenInfo = new AccessTokenInfo(userProfile.getAccessToken());
                } catch (JSONException e) {
                    CCLogger.error(TAG, "getAccessToken", String.format("Error - unable to parse access token. Error message = %s", e.getLocalizedMessage()), e);
                }
                if (tokenInfo != null) {
                    access = tokenInfo.getAccessToken();
                }
            }
        } else {
            // ignoreAppToken lets callers ask only for an event-level token; with no selected
            // event it makes the result null.
            if (!ignoreAppToken) {
                AccessTokenInfo appAccessTokenInfo = getAppAccessTokenInfo();
                if (appAccessTokenInfo != null) {
                    access = appAccessTokenInfo.getAccessToken();
                }
            }
        }

        return access;
    }

    /**
     * Checks to see if we have an app-level access token.
     */
    public boolean isAuthenticatedAsAppUser() {
        // Reads the cached field, so it reflects the last refresh made with no event selected.
        return (getAppAccessTokenInfo() != null);
    }

    /**
     * Checks to see if we have any UserProfiles.
     */
    public boolean hasUserProfiles() {
        return this.hasUserProfiles;
    }

    /**
     * Updates the value of hasUserProfiles.
     */
    public void updateUserProfiles() {
        // Counts every UserProfile row, for any event.
        long cursorCount = UserProfile.getCount(UserProfile.class);
        this.hasUserProfiles = (cursorCount > 0);
    }

    /**
     * Updates the value of appAccessTokenInfo from the database.
     */
    public void updateAppAccessTokenInfo() {
        Event selectedEvent = Event.getSelectedEvent();
        // Returning early keeps the field from being cleared while an event is selected, since in
        // that case the event profile's token is used instead.
        if (selectedEvent != null) { return; }

        // A missing "tokenInfo" setting sets the field to null, so isAuthenticatedAsAppUser turns
        // false.
        JSONObject tokenInfo = (JSONObject) SettingsHelper.settingJSONForName("tokenInfo", DBContext.DBContextType.APP);
        if (tokenInfo == null) {
            this.appAccessTokenInfo = null;
        } else {
            this.appAccessTokenInfo = new AccessTokenInfo(tokenInfo);
        }
    }

    public AccessTokenInfo getAppAccessTokenInfo() {
        return this.appAccessTokenInfo;
    }

    /**
     * Chooses a token by the same rule as getAccessToken, but returns the whole info and does not
     * check hasUserProfiles. A profile token that does not parse gives null.
     */
    private AccessTokenInfo getAccessTokenInfo() {
        AccessTokenInfo accessTokenInfo = null;
        Event selectedEvent = Event.getSelectedEvent();
        if (selectedEvent != null) {
            UserProfile userProfile = UserProfile.getSelectedEventProfile();
            if (userProfile != null) {
                try {
                    accessTokenInfo = new AccessTokenInfo(userProfile.getAccessToken());
                } catch (JSONException e) {
                    //silently ignoring
                }
            }
        } else {
            accessTokenInfo = getAppAccessTokenInfo();
        }
        return accessTokenInfo;
    }

    /**
     * Sets value of locally stored AccessTokenInfo object for user.
     */
    public void setAccessToken(String accessToken) {
        // A null token is ignored. Text that does not parse as JSON is logged and nothing is
        // stored.
        if (accessToken == null) { return; }

        try {
            final AccessTokenInfo token = new AccessTokenInfo(accessToken);
            DBTransaction transaction;
            // A token with a non-empty "limited_to" belongs to one event and goes into that
            // event's UserProfile. Any other token is stored app-wide as the "tokenInfo" setting.
            if (token.isRegCodeUser()) {
                transaction = new DBTransaction() {
                    @Override
                    public boolean runWithDb(SQLiteDatabaseHolder holder) {
                        // Reuses the limited event's profile when one exists, so setting a new
                        // token replaces the old one rather than adding a second row.
                        UserProfile item = UserProfile.getEventProfile(token.getLimitedTo());
                        if (item == null) {
                            item = new UserProfile();
                        }
                        item.setEventOid(token.getLimitedTo());
                        item.setAssociatedEvents(token.getLimitedTo());
                        item.setAccessToken(token.toString());
                        item.setIdent(""); //throw in an empty string so we don't have a null
                        item.save();

                        // The new row may be the first profile, so the cached profile flag is
                        // refreshed inside the transaction.
                        User.this.updateUserProfiles();
                        return true;
                    }
                };
                StorageManager.getInstance().getDatabaseQueryHelper().executeInTransaction(DBContext.DBContextType.APP, transaction);
            } else {
                transaction = new DBTransaction() {
                    @Override
                    public boolean runWithDb(SQLiteDatabaseHolder holder) {
                        // Saved first so that updateAppAccessTokenInfo reads the new value. That
                        // method ignores it while an event is selected, and the refresh goes to
                        // the shared instance rather than to this object.
                        AppSetting.saveSettingValueForName(token.toString(), "tokenInfo", true);
                        User.getInstance().updateAppAccessTokenInfo();
                        return true;
                    }
                };
                StorageManager.getInstance().getDatabaseQueryHelper().executeInTransaction(DBContext.DBContextType.APP, transaction);
            }
        } catch (JSONException e) {
            CCLogger.error(TAG, "setAccessToken", String.format("Error saving access token. Error message = %s", e.getLocalizedMessage()), e);
        }
    }

    public void clearEventProfile(String eventOid) {
        UserProfile.deleteEventProfile(eventOid);
    }

    public boolean hasProfileForEvent(String eventOid) {
        return UserProfile.hasProfileForEvent(eventOid);
    }

    /**
     * Deletes the avatar, fetches the latest, and stores it into the loader.
     * Sends a broadcast that the avatar changed.
     */
    public void updateAvatar(BitmapHandler loader) {
        // The icon is invalidated before loading, then a local "userUpdated" broadcast tells
        // listeners the avatar changed.
        deleteAvatar();
        loader.load(this.getUserIcon(), null);

        Intent intent = new Intent("com.pelnenix.userUpdated");
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager
                .getInstance(ApplicationDelegate.getContext());
        localBroadcastManager.sendBroadcast(intent);
    }

    public void update() {
        if (DEBUG) { CCLogger.verbose(TAG, "update", "Fetching Async"); }
        // With no signed-in user, nothing is sent and isUpdating stays false.
        if (!AuthenticationHelper.isAuthenticated()) {
            CCLogger.verbose(TAG, "update", "cannot update user.  not authenticated!");
            return;
        }

        String url = buildFetchUserRequestUrl();
        // Asynchronous: the flag is set when the request starts, and the result is handled inside
        // the client's callback.
        CompassHttpClient.getInstance().get(url, new HttpClientResultCallback() {
            @Override
            public void didStartRequest() {
                User.this.isUpdating.set(true);
            }

            @Override
            public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {
                if (result == null) {
                    CCLogger.error(TAG, "Result was null");
                    return;
                }

                try {
                    // The result is turned into text and parsed again, so any result whose
                    // toString is a JSON object works here.
                    JSONObject json = JSONObjectInstrumentation.init(result.toString());
                    handleUserUpdate(json);
                    // The profile flag is refreshed after handling, because saving the result can
                    // create a UserProfile for the selected event.
                    User.this.updateUserProfiles();
                } catch (JSONException e) {
                    CCLogger.error(TAG, "Problem parsing JSON: " + e.getLocalizedMessage());
                }
            }

            @Override
            public void didFinishWithError(HubError error) {
                User.this.isUpdating.set(false);
                if (error != null) {
                    CCLogger.error(TAG, "didFinishWithError", "failed to get result. statusCode=" + error.getStatusCode() + "  hubError=" + error.getHubErrorMessage());
                } else {
                    CCLogger.error(TAG, "didFinishWithError: failed to get result.  no hub error generated.");
                }
            }
        });
    }

    /**
     * Fetches the user synchronously, and does all the needed notifications.
     */
    public void updateSynchronously() {
        // Blocks on the network, so it must not run on the main thread. A result that is not JSON
        // is passed over without further handling.
        if (!AuthenticationHelper.isAuthenticated()) { return; }
        this.isUpdating.set(true);

        // fetch the user
        String url = buildFetchUserRequestUrl();
        HttpResult result = CompassHttpClient.getInstance().get(url, null, null).waitForResponse();

        if (result instanceof JsonHttpResult) {
            handleUserUpdate(((JsonHttpResult) result).json);
        }
    }

    private void handleUserUpdate(JSONObject json) {
        // Runs a blocking credential check before the user data is processed, but only when
        // profiles exist; its status is stored in credentialStatus.
        if (hasUserProfiles()) {
            checkUserCredentials();
        }

        // Each later step runs only when the fetched md5 differs and the new data was saved;
        // otherwise only the updating flag is cleared.
        if (processUserResult(json)) {
            //user info changed
            this.reload();

            if (DEBUG) { CCLogger.log(TAG, "handleUserUpdate", "Sending BroadcastActions.ACTION_USER_UPDATED"); }
            this.isUpdating.set(false);

            //ensure tokens are up-to-date, if user is logged in
            if (AuthenticationHelper.isAuthenticated()) {
                // App-level users refresh the survey respondent tokens for all downloaded events;
                // users holding an event-limited token refresh only the selected event's token.
                if (User.getInstance().isAuthenticatedAsAppUser()) {
                    SurveyRespondentAccessToken.requestNewRespondentAccessTokenForDownloadedEvents();
                } else {
                    SurveyRespondentAccessToken.requestNewRepondentAccessTokenForEvent(Event.getSelectedEventOid());
                }
            }

            // The group-restrictions URI of the selected event is notified only when
            // updateUserGroupOids returns true; getUserGroupOids may hand it null.
            if (UserGroup.updateUserGroupOids(getUserGroupOids())) {
                EventContentProvider.notifyForUri(EventContentProvider.buildEntityUri(Event.getSelectedEvent(), "group-restrictions").build(), Event.getSelectedEvent(), ApplicationDelegate.getContext().getContentResolver());
            }

            //clear the notification sync timestamp
            EventSetting.deleteSettingForName("notificationLastSyncDate");

            Intent intent = new Intent("com.pelnenix.userUpdated");
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager
                    .getInstance(ApplicationDelegate.getContext());
            localBroadcastManager.sendBroadcast(intent);
        }
        this.isUpdating.set(false);
    }

    /**
     * Returns the status of the user.  There is a web service that can provide us with a verification.
     * On completion, the results will be stored in the user, if there is a user.
     *
     * @return enum status
     */
    public Status checkUserCredentials() {
        if (DEBUG) { CCLogger.log(TAG, "checkUserCredentials", "Checking user credentials async"); }

        // Returns null without any request when there are no profiles. The request is blocking.
        if (!hasUserProfiles()) { return null; }

        String url = buildCheckCredentialsUrl();
        HttpResult result = CompassHttpClient.getInstance().get(url, null, null).waitForResponse();

        if (result instanceof JsonHttpResult) {
            JSONObject json = ((JsonHttpResult) result).json;
            if (json == null) { return null; }

            // A response without "status" counts as "invalid". Text that matches no Status
            // constant is logged, and the previous status is kept.
            String statusStr = json.optString("status", Status.invalid.toString());
            if (DEBUG) { CCLogger.log(TAG, "checkUserCredentials", String.format("updated user info = %s", json)); }
            try {
                this.credentialStatus = Status.valueOf(statusStr);
            } catch (IllegalArgumentException e) {
                CCLogger.error(TAG, "checkUserCredentials: ", "invalid status for user. status=" + statusStr);
            }
        } else if (result instanceof ErrorHttpResult) {
            // An error is logged only when it carries a HubError. In either case the method
            // returns the last stored status, which may be null.
            HubError hubError = ((ErrorHttpResult) result).error;
            if (hubError != null) {
                CCLogger.error(TAG, "checkUserCredentials", "failed to get result. statusCode=" + hubError.getStatusCode() + " hubError=" +hubError.getHubErrorMessage());
            }
        }

        return this.credentialStatus;
    }

    /**
     * Saves the fetched user info if it differs from the stored one.
     * Returns true if the new user info was saved.
     */
    protected boolean processUserResult(JSONObject result) {
        // A null result changes nothing.
        if (result == null) { return false; }

        boolean hasChanged = false;
        JSONObject localUser = getCurrentUserInfo();
        if (hasUserInfoChanged(localUser, result)) {
            deleteAvatar();

            // With an event selected this token comes from the event's profile, so hasApp is true
            // there only when that profile's token has no "limited_to".
            AccessTokenInfo accessTokenInfo = getAccessTokenInfo();
            boolean hasApp = (accessTokenInfo != null && !accessTokenInfo.isRegCodeUser());
            boolean hasEvent = (Event.getSelectedEventOid() != null);

            if (hasApp) {
                //saves the new user info to the app settings
                AppSetting.saveSettingValueForName((result instanceof JSONObject) ? JSONObjectInstrumentation.toString(result) : result.toString(), "userInfo", true);
                hasChanged = true;
                // App-level saves broadcast userChanged with no reg-user flag and no event oid.
                broadcastUserChanged();
            } else if (hasEvent) {
                // Reuses the selected event's profile when present, or creates one tied to the
                // selected event oid.
                UserProfile profile = UserProfile.getSelectedEventProfile();
                if (profile == null) {
                    profile = new UserProfile();
                    profile.setEventOid(Event.getSelectedEventOid());
                }
                profile.setUserJson((result instanceof JSONObject) ? JSONObjectInstrumentation.toString(result) : result.toString());
                if (localUser != null) {
                    // The JSON that was stored before is kept alongside the new one, so the
                    // profile holds both versions.
                    profile.setLastUserJson((localUser instanceof JSONObject) ? JSONObjectInstrumentation.toString(localUser) : localUser.toString());
                }

                // A save result of zero or more counts as success; a negative one is logged and
                // the method returns false.
                hasChanged = profile.save() >= 0;

                if (hasChanged) {
                    broadcastUserChanged(true, Event.getSelectedEventOid());
                } else {
                    CCLogger.error(TAG, "processUserResult", "Error - unable to save updated user info.");
                }
            } else {
                CCLogger.error(TAG, "processUserResult", "Error - Could not find token for app or event.");
            }
        }
        return hasChanged;
    }

    /**
     * Marks the cached icon invalid; processUserResult calls this whenever the user data changed,
     * and updateAvatar before reloading the icon.
     */
    private void deleteAvatar() {
        ((BaseLoadable) getUserIcon()).invalidate();
    }

    /**
     * compares the md5s between the two jsons - saved and fetched
     *
     * @return true if they differ
     */
    private boolean hasUserInfoChanged(JSONObject localUser, JSONObject syncedUser) {
        if (syncedUser == null) { return false; }

        // Compares only the "md5" fields; the other contents are not checked. No local info always
        // counts as a change. When neither side has an md5, both default to the same value, so
        // they count as unchanged.
        boolean hasChanges = (localUser == null || (localUser.optString("md5", "").compareTo(syncedUser.optString("md5", "")) != 0));

        if (DEBUG) { CCLogger.log(TAG, "hasUserInfoChanged", String.format("current user md5 = %s, new user md5 = %s", (localUser != null) ? localUser.optString("md5", "NULL") : "NULL", syncedUser.optString("md5", "NULL"))); }

        return hasChanges;
    }

    private JSONObject getCurrentUserInfo() {
        JSONObject userInfo = null;

        // The token kind decides where the user JSON lives, so with no token there is nothing to
        // read and null comes back.
        AccessTokenInfo accessTokenInfo = getAccessTokenInfo();
        if (accessTokenInfo == null) { return userInfo; }

        if (!accessTokenInfo.isRegCodeUser()) {
            //app level always saved
            userInfo = (JSONObject) SettingsHelper.settingJSONForName("userInfo", DBContext.DBContextType.APP);
        } else {
            // An event-limited token with no selected event also gives null.
            if (Event.getSelectedEvent() == null) { return userInfo; }

            UserProfile item = UserProfile.getSelectedEventProfile();
            if (item != null) {
                userInfo = item.getUserInfoJson();
            }
        }
        return userInfo;
    }

    /**
     * No parameters are added; the access token is expected to be attached by the HTTP client or
     * the builder.
     */
    protected static String buildFetchUserRequestUrl() {
        CompassUriBuilder uriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_OAUTH_USER_FETCH_URL);
        return uriBuilder.toString();
    }

    /**
     * Null arguments are left out of the query. The access token travels as a query parameter of
     * the URL.
     */
    protected static String buildEventAssociationUrl(String eventOid, String accessToken) {
        CompassUriBuilder uriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_ASSOCIATED_EVENT_URL);
        if (eventOid != null) {
            uriBuilder.appendQueryParameter("event_oid", eventOid);
        }
        if (accessToken != null) {
            uriBuilder.appendQueryParameter("access_token", accessToken);
        }
        return uriBuilder.toString();
    }

    private static String buildCheckCredentialsUrl() {
        CompassUriBuilder uriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_CHECK_CREDENTIALS);
        return uriBuilder.toString();
    }

    public void associateEvent(final String eventOid, final HttpClientResultCallback delegate) {
        // Returns without calling the delegate when the oid is empty, nobody is signed in or no
        // local token exists.
        if (TextUtils.isEmpty(eventOid)) { return; }
        if (!AuthenticationHelper.isAuthenticated()) { return; }

        String localToken = AuthenticationHelper.getLocalAccessToken();
        if (TextUtils.isEmpty(localToken)) {
            CCLogger.warn(this.getClass().getSimpleName() + ":associateEvent cannot associate event without authenticated user token.  event oid = " + eventOid);
            return;
        }

        String url = buildEventAssociationUrl(eventOid, localToken);
        // The delegate is called without a null check, so callers must pass one.
        CompassHttpClient.getInstance().post(url, new HttpClientResultCallback() {
            @Override
            public void didStartRequest() {
                delegate.didStartRequest();
            }

            @Override
            public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {
                // Only status 200 or 202 reaches the delegate's finish method; before that, the
                // signed-in user is re-fetched asynchronously, but only if its info was already
                // loaded.
                if ((202 == statusCode || 200 == statusCode)) {
                    if (getInstance().hasProfileInfo()) {
                        getInstance().update();
                    }
                    delegate.didFinishRequest(statusCode, headers, result);
                }
            }

            @Override
            public void didFinishWithError(HubError error) {
                delegate.didFinishWithError(error);
            }
        });
    }

    /**
     * As {@link #associateEvent}, waiting for the answer (not on the main thread); the user is then
     * fetched again, so the event shows among the associated ones.
     */
    public void associateEventSynchronously(String eventOid) {
        if (TextUtils.isEmpty(eventOid) || !AuthenticationHelper.isAuthenticated()) { return; }

        // Posts with a null body and waits for the reply. Only a JSON reply triggers the blocking
        // user fetch.
        String url = buildEventAssociationUrl(eventOid, AuthenticationHelper.getLocalAccessToken());
        if (CompassHttpClient.getInstance().post(url, null, (JSONObject) null).waitForResponse() instanceof JsonHttpResult) {
            updateSynchronously();
        }
    }

    /**
     * On return, if the associatedEvents are not populated, it returns false.
     */
    public boolean isAssociatedWithEvent(String eventOid) {
        return isAssociatedWithEvent(eventOid, getAssociatedEventOids());
    }

    /**
     * A null oid or missing list returns false. Entries must match exactly, since compareTo equals
     * 0 only for equal strings.
     */
    private boolean isAssociatedWithEvent(String eventOid, JSONArray associatedEvents) {
        if (eventOid == null) { return false; }
        if (associatedEvents == null) { return false; }

        for (int i = 0; i < associatedEvents.length(); i++) {
            if (associatedEvents.optString(i).compareTo(eventOid) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * returns boolean on whether the Active user is blocked from the event specified by eventOid
     */
    public boolean isBlockedFromEvent(String eventOid) {
        // Reads "blocked_event_oids" from the extras; a missing list means not blocked.
        return arrayContainsValue(getBlockedEvents(), eventOid);
    }

    private boolean arrayContainsValue(JSONArray array, String value) {
        // A null array or value gives false. Entries that getString rejects are skipped rather
        // than ending the search.
        if (array == null || value == null) {
            return false;
        }

        for (int i = 0; i < array.length(); i++) {
            try {
                if (array.getString(i).equals(value)) {
                    return true;
                }
            } catch (JSONException e) {}
        }
        return false;
    }

    public boolean isLeadGathererForSelectedEvent() {
        // With no event selected the oid is null, equals(null) is false, and the method returns
        // false.
        String eventOid = Event.getSelectedEventOid();
        JSONArray jsonRoles = getRoles();
        if (jsonRoles != null) {
            for (int i = 0; i < jsonRoles.length(); i++) {
                JSONObject rawRole = jsonRoles.optJSONObject(i);
                // A role counts only when it has all four keys, its type is "lead_gatherer" and
                // its event oid equals the selected one.
                if (rawRole != null && rawRole.has("type") && rawRole.has("organization_oid")
                        && rawRole.has("event_oid") && rawRole.has("submit_url")
                        && rawRole.optString("type").equals("lead_gatherer")
                        && rawRole.optString("event_oid").equals(eventOid)) {

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * @return the lead submit url for the selected event if the user is a lead gatherer
     */
    public String getLeadSubmitUrl() {
        JSONArray jsonRoles = getRoles();
        if(jsonRoles == null) {
            return null;
        }
        //find the lead gather role object
        for(int i = 0; i < jsonRoles.length(); i++) {
            JSONObject rawRole = jsonRoles.optJSONObject(i);
            // Unlike the other lead-gatherer checks, "organization_oid" is not required here. The
            // first matching role's "submit_url" is returned.
            if(rawRole != null && rawRole.has("type") && rawRole.has("event_oid") && rawRole.has("submit_url")
               && rawRole.optString("type").equals("lead_gatherer") && rawRole.optString("event_oid").equals(Event.getSelectedEventOid())){
                return rawRole.optString("submit_url");
            }
        }

        return null;
    }
    /**
     * @return lead gatherer survey
     */
    public Survey getLeadRetrievalSimpleSurvey() {
        String eventOid = Event.getSelectedEventOid();
        JSONArray jsonRoles = getRoles();
        if (jsonRoles != null) {
            for (int i = 0; i < jsonRoles.length(); i++) {
                JSONObject rawRole = jsonRoles.optJSONObject(i);
                if (rawRole != null && rawRole.has("type") && rawRole.has("organization_oid")
                        && rawRole.has("event_oid") && rawRole.has("submit_url")
                        && rawRole.optString("type").equals("lead_gatherer")
                        && rawRole.optString("event_oid").equals(eventOid)) {

                    // Organizations without a lead retrieval survey are passed over, and the loop
                    // goes on to later matching roles.
                    Organization org = SyncObject.findFirstByOid(Organization.class, rawRole.optString("organization_oid"));
                    if (org != null && org.getLeadRetrievalSurveyOid() != null) {
                        return SyncObject.findFirstByOid(Survey.class, org.getLeadRetrievalSurveyOid());
                    }
                }
            }
        }

        return null;
    }

    private JSONArray getRoles() {
        // Returns null when the extras have no "roles" array; each caller checks for that.
        return getExtras().optJSONArray("roles");
    }


    public List<String> getUserGroupOids() {

        String eventOid = Event.getSelectedEventOid();

        if(eventOid != null) {

            try {
                // Expects "event_group_oids" to be an object keyed by event oid. A missing key or
                // a non-array value throws, is logged, and gives null.
                JSONArray groupArray = getExtras().getJSONObject("event_group_oids").getJSONArray(eventOid);

                // process the group OIDs for the user
                ObjectMapper mapper = new ObjectMapper();
                TypeFactory typeFactory = TypeFactory.defaultInstance();

                // Jackson reads the array's text as a list of strings. For example, with {"e1":
                // ["g1", "g2"]} and e1 selected, the result is ["g1", "g2"].
                return mapper.readValue((groupArray instanceof JSONArray) ? JSONArrayInstrumentation.toString(groupArray) : groupArray.toString(), typeFactory.constructCollectionType(List.class, String.class));

            } catch (JSONException | IOException e) {
                CCLogger.warn(TAG, "getUserGroupOids", "Could not parse group oids for user - " + e.getMessage());
            }

        }
        return null;
    }

    public String getOrganizationOidForEvent(String eventOid) {
        // An empty or null oid returns null before any roles are read.
        if (TextUtils.isEmpty(eventOid)) {
            return null;
        }

        JSONArray jsonRoles = getRoles();
        if (jsonRoles == null) {
            return null;
        }

        //find the lead gather role object
        for(int i = 0; i < jsonRoles.length(); i++) {
            JSONObject role = jsonRoles.optJSONObject(i);

            try {
                // Requires a "lead_gatherer" role for this event that also names an organization;
                // the first such role wins. JSON errors skip the role.
                if(role != null && role.has("event_oid") && role.getString("event_oid").equals(eventOid) &&
                   role.has("type") && "lead_gatherer".equals(role.getString("type")) && role.has("organization_oid"))
                    return role.getString("organization_oid");
            } catch (JSONException e) {}
        }

        return null;
    }

    /**
     * Broadcasts that the user changed.
     */
    public static void broadcastUserChanged(boolean isRegUser, String eventOid) {
        // Sent as a local broadcast, so only receivers inside this app see it; the extras say
        // whether an event profile changed and which event it was.
        Intent intent = new Intent("com.pelnenix.userChanged");
        intent.putExtra("is_reg_user", isRegUser);
        intent.putExtra("event_oid", eventOid);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager
                .getInstance(ApplicationDelegate.getContext());
        localBroadcastManager.sendBroadcast(intent);
    }

    public static void broadcastUserChanged() {
        // Used for app-level changes: no reg-user flag and no event oid.
        broadcastUserChanged(false, null);
    }

    /**
     * Wraps the token JSON as stored. A null token is allowed and makes the getters return null.
     */
    public static class AccessTokenInfo {
        private JSONObject token;

        public AccessTokenInfo(String token) throws JSONException {
            // A null string gives a null token; text that is not JSON throws JSONException to the
            // caller.
            this((token != null) ? new JSONObject(token) : null);
        }

        public AccessTokenInfo(JSONObject token) {
            this.token = token;
        }

        public String getAccessToken() {
            if (this.token == null) { return null; }
            return this.token.optString("access_token");
        }

        public String getLimitedTo() {
            if (this.token == null) { return null; }
            return this.token.optString("limited_to");
        }

        public boolean isRegCodeUser() {
            // True only when "limited_to" has text, which marks a token tied to one event rather
            // than the whole app.
            return (this.token != null && !TextUtils.isEmpty(getLimitedTo()));
        }

        @Override
        public String toString() {
            // Returns null when there is no token; setAccessToken stores this text.
            return (this.token == null) ? null : (this.token instanceof JSONObject) ? JSONObjectInstrumentation.toString(this.token): this.token.toString();
        }

        @Override
        public boolean equals(Object another) {
            boolean equal = false;
            if (another != null) {
                if (another == this) {
                    equal = true;
                } else if (another instanceof AccessTokenInfo) {
                    // Equality compares hash codes only, so it follows whatever hashCode the
                    // wrapped JSON object gives; two infos with null tokens are equal.
                    equal = (hashCode() == ((AccessTokenInfo) another).hashCode());
                }
            }
            return equal;
        }

        @Override
        public int hashCode() {
            return (this.token == null) ? 0 : this.token.hashCode();
        }
    }

    public enum Status {
        /**
         * The constant names match the server's status text, so checkUserCredentials can use
         * valueOf on it; toString returns the same text.
         */
        invalid("invalid"), ok("ok"), pending("pending");

        private final String text;

        Status(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return this.text;
        }
    }
}
