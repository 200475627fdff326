/*
 * Builds service URLs for the client by looking up a base URL per UrlType in a static map and
 * letting callers extend it with path segments and query parameters. App-wide URLs go into
 * urlMapper once, when the class loads. Event-scoped URLs are added or removed by
 * refreshEventSpecificUrlMapping, depending on the currently selected Event. Each instance wraps
 * one Uri.Builder that its constructors seed from a type or a raw URL, and that the append methods
 * then grow in place. When HostProviderManager is enabled, hosts are stored as bracketed tokens,
 * and init passes each looked-up URL through the provider's substituteHost before parsing.
 */
package com.pelnenix.bearing.client.global.service;

import android.net.Uri;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.date.DateFormatterConstants;
import com.pelnenix.util.date.DateUtility;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

/**
 * Instances are mutable and single-use: every append call changes the same wrapped builder, and
 * build or toString reflect everything appended so far.
 */
public final class CompassUriBuilder {
	
	public static final String TAG = CompassUriBuilder.class.getSimpleName();
	
	/**
	 * Keys for urlMapper. App-wide constants resolve from class load. Event-scoped ones resolve
	 * only after refreshEventSpecificUrlMapping has run with a selected event; before that,
	 * constructing with them leaves the instance uninitialized.
	 */
	public enum UrlType {
		NX_AUTHENTICATE_CALLBACK,
		NX_WEBVIEWDONE_CALLBACK,
		V3_CLIENT, 
		V3_BASE_URL,
		V3_EVENT_FETCH_URL,
		V3_ASSOCIATED_EVENT_URL,
		V3_OAUTH_AUTHENTICATE_URL,
		V3_OAUTH_LOGOUT_URL,
		V3_OAUTH_TOKEN_FETCH_URL,
		V3_OAUTH_USER_FETCH_URL,
		V3_EVENT_REQUEST_ATTENDANCE,
		V3_OAUTH_AUTHENTICATE_EVENT_URL,
		V3_REG_CODE_USER_PROFILE_URL,
		V3_USER_AVATAR_URL,
		V3_USER_HIDE_ON_ATTENDEE_LIST_URL,
		V3_CONTACT_SHARING_LIST_RECIEVED_ALL_URL,
		V3_CONTACT_SHARING_LIST_SHARED_URL,
		V3_CONTACT_SHARING_ACCEPT_URL,
		V3_CONTACT_SHARING_IGNORE_URL,
		V3_CONTACT_SHARING_SHARE_CONTACT_URL,
		V3_MY_SCHEDULE_LIST_ITEMS_URL,
		V3_MY_SCHEDULE_ADD_ITEM_URL,
		V3_MY_SCHEDULE_UPDATE_ITEM_URL,
		V3_MY_SCHEDULE_DELETE_ITEM_URL,
		V3_SESSION_UNREGISTRATION_URL,
		V3_MY_SCHEDULE_ADD_INVITEE_URL,
		V3_MY_SCHEDULE_UPDATE_INVITEE_URL,
		V3_SESSION_REGISTRATION_URL,
		V3_SYNC_NEW_UPDATED,
		V3_SYNC_DELETED,
		V3_SYNC_USER_AGGREGATE,
		V3_USER_DOWNLOADS,
		V3_CHECK_EVENT_ACCESS,
		V3_BOOKMARK_URL,
		V3_RATING_URL,
		V3_DOCUMENT_VIEWER_URL,
		V3_NOTES_URL,
		V3_CHECKIN_URL,
		V3_SHARES_URL,
		V3_ATTENDEE_DIRECTORY_URL,
		V3_EVENT_THEME,
		V3_EVENT_SURVEYS,
		V3_PUSH_NOTIFICATIONS,
		V3_ACTIVITIY_FETCH_EXTRAS,
		V3_ONLINE_EVENT_GUIDE,
		V3_ONLINE_EVENT_GUIDE_POST,
		V3_PHOTO_UPLOAD_URL,
		V3_GALLERY_URL,
		V3_CHECK_CREDENTIALS,
		V3_SOCIAL_FEED,
		V3_MESSAGING_CHANNELS,
		V3_MESSAGING_SUBSCRIPTIONS,
		V3_MESSAGING_BLOCK,
		V3_MESSAGING_CARBON_COPY,
		V3_LIVE_QA_STATE,
		V3_LIVE_QA_MODERATOR_WEBVIEW,
		V3_SOCIAL_FEED_COMMENT_POST,
		V3_EXTERNAL_APPOINTMENT,
		V3_ATTENDEE_PROFILE,
		V3_CLICK,
		V3_LOGIN,
		V3_ANALYTICS,
		V3_SURVEY_POLLING,
		V3_APP_VERSION_CHECK,
		V3_GAME,
		V3_EVENT_LIST_DIRECTORY,
	}

	/**
	 * These are read from string resources during static initialization, so
	 * ApplicationDelegate.getContext() must already return a context when this class is first
	 * touched.
	 */
	private static final String HUB_URL = ApplicationDelegate.getContext().getString(R.string.cc_hub_basesync);
	private static final String EVENT_CENTER_URL = ApplicationDelegate.getContext().getString(R.string.cc_event_center_basesync);
	private static final String ACCOUNTS_URL = ApplicationDelegate.getContext().getString(R.string.cc_hub_accounts);
	private static final String DIRECTORY_URL = ApplicationDelegate.getContext().getString(R.string.cc_events_host);
	private static final String CHAT_URL = ApplicationDelegate.getContext().getString(R.string.cc_chat);
	private static final String AUTHENTICATION_SERVICE_URL = ApplicationDelegate.getContext().getString(R.string.cc_authentication_service);
	private static final String ONLINE_EVENT_GUIDE_URL = ApplicationDelegate.getContext().getString(R.string.cc_online_event_guide);
	private static final String ATTENDEE_DIRECTORY_URL = ApplicationDelegate.getContext().getString(R.string.cc_attendee_directory_basesync);
	private static final String LIVE_QA_URL = ApplicationDelegate.getContext().getString(R.string.cc_live_qa_basesync);
	private static final String CLICK_URL = ApplicationDelegate.getContext().getString(R.string.cc_click);
	private static final String PROFILE_URL = ApplicationDelegate.getContext().getString(R.string.cc_profile_host);
	private static final String LOGIN_URL = ApplicationDelegate.getContext().getString(R.string.cc_login_portal);
	private static final String ANALYTICS_URL = ApplicationDelegate.getContext().getString(R.string.cc_analytics_host);
	private static final String POLLING_URL = ApplicationDelegate.getContext().getString(R.string.survey_polling_server);
	private static final String VERSIONS_URL = ApplicationDelegate.getContext().getString(R.string.cc_versions_host);
	private static final String GAME_URL = ApplicationDelegate.getContext().getString(R.string.cc_game_host);
	private static final String VERSION_CHECK_KEY = ApplicationDelegate.getContext().getString(R.string.cc_version_check_key);
	/**
	 * Holds the key set of the last event-scoped map, so that clearEventSpecificUrls knows which
	 * urlMapper entries to drop. It stays null until an event-scoped map has been generated.
	 */
	private static Set<UrlType> eventSpecificUrls;
	
	/**
	 * Used as the URI scheme, not the host, for the two NX callback entries, and it has no
	 * host-provider token variant.
	 */
	private static final String NX_URL = ApplicationDelegate.getContext().getString(R.string.cc_url_scheme);
	
	/**
	 * Shared by all instances. App-wide and event-scoped entries live here together; the two key
	 * sets do not overlap, so clearing the event-scoped keys never removes an app-wide entry.
	 */
	private static HashMap<UrlType, String> urlMapper = new HashMap<UrlType, String>();
	
	static {
		// This block runs after the resource-backed fields above and after urlMapper is created,
		// because static initializers execute in textual order. Moving it higher would build URLs
		// from null hosts or put into a null map.
		refreshUrlMapping();
	}
	
	/**
	 * Stays false for the no-argument constructor and whenever init could not resolve a URL.
	 */
	private boolean initialized;
	/**
	 * Starts as an empty builder, and it is left that way when init fails, so appends still work
	 * but produce a URL without scheme or host.
	 */
	private Uri.Builder builder = new Uri.Builder();
	
	/**
	 * Leaves the instance uninitialized with an empty builder; callers are expected to supply the
	 * whole URL through encodedPath and the append methods.
	 */
	public CompassUriBuilder() {
		
	}
	
	public CompassUriBuilder(UrlType type) {
		init(type);
	}
	
	/**
	 * Takes a complete URL string; an empty or null string leaves the instance uninitialized.
	 */
	public CompassUriBuilder(String base_url) {
		init(base_url);
	}
	
	/**
	 * The push URL template carries a literal ":time" placeholder, which is replaced with the
	 * URL-encoded REST-formatted updated_since. A null push_url skips the replacement and reaches
	 * init as null, which marks the instance uninitialized.
	 */
	public CompassUriBuilder(String push_url, Date updated_since){
		String proceed_push_url = push_url;
		if(push_url!=null){
			String last_sync = DateUtility.formatDatetimeForRESTURL(updated_since);
			proceed_push_url = proceed_push_url.replace(":time", Uri.encode(last_sync));
		}
		init(proceed_push_url);
	}
	
	private void init(String base_url) {
		boolean success = false;
		
		if (!TextUtils.isEmpty(base_url)) {
			// Raw URLs may also contain host tokens, so they get the same substitution as mapped
			// ones before parsing.
			if (HostProviderManager.isEnabled()) {
				base_url = HostProviderManager.getProvider().substituteHost(base_url);
			}
			
			builder = Uri.parse(base_url).buildUpon();
			success = true;
		}
		
		// The flag is set only after parsing, so a failure leaves both the flag false and the
		// builder as it was before.
		initialized = success;
	}
	
	/**
	 * A type missing from urlMapper, typically an event-scoped type requested while no event is
	 * selected, is logged and leaves initialized false instead of throwing.
	 */
	private void init(UrlType type) {
		
		final boolean containsKey = urlMapper.containsKey(type);
		String url = null;
		
		if (containsKey) {
			url = urlMapper.get(type);
			
			// Substitution happens here, at lookup time, rather than when the map is filled.
			// Mapped URLs therefore keep their tokens, and each new instance gets whatever the
			// provider substitutes now.
			if (HostProviderManager.isEnabled()) {
				url = HostProviderManager.getProvider().substituteHost(url);
			}
			
			builder = Uri.parse(url).buildUpon();
			initialized = true;
		} else {
			CCLogger.error(TAG, TAG, String.format("could not resolve URL from type. type = %s", type));
			initialized = false;
		}
	}
	
	public boolean isInitialized() {
		return initialized;
	}
	
	public CompassUriBuilder(UrlType type, String event_oid) {
		this(type);
		if(type == UrlType.V3_CHECK_EVENT_ACCESS)
		{
			builder.appendPath(event_oid);
			builder.appendPath("check_access");
		}
	}
	
	/**
	 * Builds sync file URLs by appending event_oid, a type-dependent modifier and a timestamp file
	 * name after whatever path the mapped URL already has.
	 */
	public CompassUriBuilder(UrlType type, String event_oid, Date lastSyncDate) {
		this(type);
		
		// Repeats the lookup done by this(type), so that nothing is appended to the empty builder
		// when the type is unmapped.
		final boolean containsKey = urlMapper.containsKey(type);
		
		if(containsKey)
		{
			builder.appendPath(event_oid);
			
			String urlModifier = null;
			
			// Only the two sync types get a modifier; every other type, V3_ASSOCIATED_EVENT_URL
			// included, leaves urlModifier null.
			switch (type) {
				case V3_SYNC_NEW_UPDATED:
					urlModifier = "new_and_updated";
					break;
				case V3_SYNC_DELETED:
					urlModifier = "deleted";
					break;
				case V3_ASSOCIATED_EVENT_URL:
					break;
				default:
					break;
			}
			
			builder.appendPath(urlModifier); 
			
			// The pattern writes literal 'T' and 'Z' and uses Locale.US so that digits do not vary
			// with the device locale. The date is rendered in the UTC zone passed on the next
			// line, so the trailing Z matches the value.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
			final String dateString = DateUtility.localDateStringForDateAndFormat(lastSyncDate, formatter, DateFormatterConstants.UTC_TZ) + ".js";
			// appendPath encodes its segment, so the colons of the time part reach the URL
			// percent-encoded.
			builder.appendPath(dateString);
		}
	}
	
	/**
	 * Read from resources on every call. It is also baked into the app-wide V3_USER_DOWNLOADS and
	 * V3_EVENT_LIST_DIRECTORY paths when the map is built.
	 */
	public static String getAppOid() {
		return ApplicationDelegate.getContext().getResources().getString(R.string.cc_application_oid);
	}
	
	/*
	 * Adds the app-wide (non event specific) URLs to the URL mapping.
	 */
	
	private static void refreshUrlMapping() {
		
		// putAll overwrites existing entries of the same type. The static block calls this only
		// once, so the app-wide URLs keep the host-provider state from class load.
		HashMap<UrlType, String> currentHubSpecificUrls = getHubSpecificUrls();
		urlMapper.putAll(currentHubSpecificUrls);
	}
	
	private static HashMap<UrlType, String> getHubSpecificUrls() {
		HashMap<UrlType, String> currentHubSpecificUrls = new HashMap<UrlType, String>();
		
		currentHubSpecificUrls.put(UrlType.NX_AUTHENTICATE_CALLBACK, buildUrl(
				getNxAppOidBaseUrl(),
				ApplicationDelegate.getContext().getString(R.string.cc_intent_filter_authentication_host),
				""));
		
		currentHubSpecificUrls.put(UrlType.NX_WEBVIEWDONE_CALLBACK, buildUrl(
				getNxAppOidBaseUrl(),
				"nxwebviewdone",
				""));
		
		/* Base URLs */
		currentHubSpecificUrls.put(UrlType.V3_BASE_URL, buildUrl("https", 
				getHubBaseUrl(), 
				""));
	
		// The trailing slash in "client/v3/" is kept, so paths appended later land under v3.
		currentHubSpecificUrls.put(UrlType.V3_CLIENT, buildUrl("https", 
				getHubBaseUrl(), 
				"client/v3/"));
		
		/* General app-wide urls */
		currentHubSpecificUrls.put(UrlType.V3_EVENT_FETCH_URL, buildUrl("https", 
				getHubBaseUrl(), 
				"client/v3/events"));
		
		currentHubSpecificUrls.put(UrlType.V3_OAUTH_AUTHENTICATE_URL, buildUrl("https", 
				getAccountAuthBaseUrl(), 
				"oauth/event_site/authorize"));
		
		currentHubSpecificUrls.put(UrlType.V3_EVENT_REQUEST_ATTENDANCE, buildUrl("https", 
				getHubBaseUrl(), 
				"client/v3/user/request_attendance"));
		
		currentHubSpecificUrls.put(UrlType.V3_OAUTH_LOGOUT_URL, buildUrl("https", 
				getAccountAuthBaseUrl(), 
				"oauth/logout"));
		
		currentHubSpecificUrls.put(UrlType.V3_OAUTH_TOKEN_FETCH_URL, buildUrl("https", 
				getAccountAuthBaseUrl(), 
				"oauth/access_token"));
		
		currentHubSpecificUrls.put(UrlType.V3_OAUTH_USER_FETCH_URL, buildUrl("https", 
				getAccountAuthBaseUrl(), 
				"oauth/user.json"));
		
		currentHubSpecificUrls.put(UrlType.V3_USER_AVATAR_URL, buildUrl("https", 
				getAccountAuthBaseUrl(), 
				"client/v3/user/avatar"));
		
		// A leading slash here or not makes no difference: Uri.Builder.build makes the path
		// absolute whenever an authority is set.
		currentHubSpecificUrls.put(UrlType.V3_USER_DOWNLOADS, buildUrl("https", 
				getHubBaseUrl(), 
				String.format("/client/v3/user/apps/%s/event_downloads", getAppOid()) ));
		
		currentHubSpecificUrls.put(UrlType.V3_CHECK_EVENT_ACCESS, buildUrl("https", 
				getHubBaseUrl(), 
				"/client/v3/events"));
		
		currentHubSpecificUrls.put(UrlType.V3_ASSOCIATED_EVENT_URL, buildUrl("https", 
				getHubBaseUrl(), 
				"client/v3/user/event_associations"));
		
		currentHubSpecificUrls.put(UrlType.V3_PUSH_NOTIFICATIONS, buildUrl("https",
				getEventCenterBaseUrl(),
				"notifications"));
		
		currentHubSpecificUrls.put(UrlType.V3_LOGIN, buildUrl("https",
				getLoginUrl(),
				""));
		
		currentHubSpecificUrls.put(UrlType.V3_ANALYTICS, buildUrl("https",
				getAnalyticsUrl(),
				"/"));
		
		// The version-check key from resources becomes a path segment: key k gives supportcheck/k
		// on the versions host.
		final String checkUrlPath = String.format("supportcheck/%s", VERSION_CHECK_KEY);
		currentHubSpecificUrls.put(UrlType.V3_APP_VERSION_CHECK, buildUrl("https", getAppVersionCheckUrl(), checkUrlPath));
		
		
		
		currentHubSpecificUrls.put(UrlType.V3_EVENT_LIST_DIRECTORY, buildUrl("https", getDirectoryUrl(), String.format("api/client/event_directory/%s/directory", getAppOid()) ));
		
		return currentHubSpecificUrls;
	}
	
	/**
	 * encodedAuthority inserts the host verbatim, so a host token such as "<hub>" or a host with a
	 * port passes through unescaped. The path is taken in decoded form and encoded by Uri.Builder.
	 */
	private static String buildUrl(String scheme, String host, String path) {
		return new Uri.Builder()
			.scheme(scheme)
			.encodedAuthority(host)
			.path(path)
			.build().toString();
	}
	
	/**
	 * Must run again whenever the selected event changes. Entries from a previous event are
	 * overwritten rather than cleared first, which works because the full key set is regenerated
	 * each time.
	 */
	public static void refreshEventSpecificUrlMapping() {
		final Event selectedEvent = Event.getSelectedEvent();
		HashMap<UrlType, String> currentEventSpecificUrls;
		
		// With no event selected, every event-scoped key is removed, so later lookups of those
		// types fail in init instead of pointing at a stale event.
		if (selectedEvent == null) {
			clearEventSpecificUrls();
			return;
		} else {
			currentEventSpecificUrls = generateEventSpecficUrls(selectedEvent.getOid());
		}
		
		urlMapper.putAll(currentEventSpecificUrls);
	}
	
	/*
	 * Create a hash map of all of the url references for the requested event oid.
	 */
	private static HashMap<UrlType, String> generateEventSpecficUrls(String _event_oid) {
		// This map is kept alive through its key-set view in eventSpecificUrls, even after putAll
		// has copied its entries into urlMapper.
		final HashMap<UrlType, String> currentEventSpecificUrls = new HashMap<UrlType, String>();
		
		currentEventSpecificUrls.put(UrlType.V3_OAUTH_AUTHENTICATE_EVENT_URL, buildUrl("https", 
				getAccountAuthBaseUrl(), 
				String.format("oauth/event_site/%s/authorize", _event_oid)));
			
		currentEventSpecificUrls.put(UrlType.V3_CONTACT_SHARING_LIST_RECIEVED_ALL_URL, buildUrl("https", 
				getHubBaseUrl(), 
				String.format("%s/%s/contacts/list_received/all", "client/v3/user/events", _event_oid)));
		
		currentEventSpecificUrls.put(UrlType.V3_CONTACT_SHARING_LIST_SHARED_URL, buildUrl("https", 
				getHubBaseUrl(), 
				String.format("%s/%s/contacts/list_shared", "client/v3/user/events", _event_oid)));
		
		currentEventSpecificUrls.put(UrlType.V3_CONTACT_SHARING_ACCEPT_URL, buildUrl("https", 
				getHubBaseUrl(), 
				String.format("%s/%s/contacts/accept", "client/v3/user/events", _event_oid)));
		
		currentEventSpecificUrls.put(UrlType.V3_CONTACT_SHARING_IGNORE_URL, buildUrl("https", 
				getHubBaseUrl(), 
				String.format("%s/%s/contacts/ignore", "client/v3/user/events", _event_oid)));
		
		currentEventSpecificUrls.put(UrlType.V3_CONTACT_SHARING_SHARE_CONTACT_URL, buildUrl("https", 
				getHubBaseUrl(), 
				String.format("%s/%s/contacts/share_contact", "client/v3/user/events", _event_oid)));

		// The list, add, update, delete and both invitee types all resolve to the same
		// schedule_items URL, so the URL alone does not tell these operations apart.
		currentEventSpecificUrls.put(UrlType.V3_MY_SCHEDULE_LIST_ITEMS_URL, buildUrl("https", 
				getHubBaseUrl(), 
				String.format("%s/%s/schedule_items", "client/v3/user/events", _event_oid)));
		
		currentEventSpecificUrls.put(UrlType.V3_MY_SCHEDULE_ADD_ITEM_URL, buildUrl("https", 
				getHubBaseUrl(), 
				String.format("%s/%s/schedule_items", "client/v3/user/events", _event_oid)));

		currentEventSpecificUrls.put(UrlType.V3_SESSION_REGISTRATION_URL, buildUrl("https", 
				getHubBaseUrl(), 
				String.format("%s/%s/scheduled_activities", "client/v3/user/events", _event_oid)));
		
		currentEventSpecificUrls.put(UrlType.V3_MY_SCHEDULE_UPDATE_ITEM_URL, buildUrl("https", 
				getHubBaseUrl(), 
				String.format("%s/%s/schedule_items", "client/v3/user/events", _event_oid)));

		currentEventSpecificUrls.put(UrlType.V3_MY_SCHEDULE_ADD_INVITEE_URL, buildUrl("https", 
				getHubBaseUrl(), 
				String.format("%s/%s/schedule_items", "client/v3/user/events", _event_oid)));
		
		currentEventSpecificUrls.put(UrlType.V3_MY_SCHEDULE_DELETE_ITEM_URL, buildUrl("https", 
				getHubBaseUrl(), 
				String.format("%s/%s/schedule_items", "client/v3/user/events", _event_oid)));
		
		currentEventSpecificUrls.put(UrlType.V3_SESSION_UNREGISTRATION_URL, buildUrl("https", 
				getHubBaseUrl(), 
				String.format("%s/%s/scheduled_activities", "client/v3/user/events", _event_oid)));
		
		currentEventSpecificUrls.put(UrlType.V3_MY_SCHEDULE_UPDATE_INVITEE_URL, buildUrl("https", 
				getHubBaseUrl(), 
				String.format("%s/%s/schedule_items", "client/v3/user/events", _event_oid)));
		
		currentEventSpecificUrls.put(UrlType.V3_NOTES_URL, buildUrl("https", 
				getHubBaseUrl(), 
				String.format("%s/%s/notes", "client/v3/user/events", _event_oid)));
		
		currentEventSpecificUrls.put(UrlType.V3_CHECKIN_URL, buildUrl("https", 
				getHubBaseUrl(), 
				String.format("%s/%s/checkins", "client/v3/user/events", _event_oid)));
		
		currentEventSpecificUrls.put(UrlType.V3_SHARES_URL, buildUrl("https", 
				getHubBaseUrl(), 
				String.format("%s/%s/shares", "client/v3/user/events", _event_oid)));
		
		currentEventSpecificUrls.put(UrlType.V3_ATTENDEE_DIRECTORY_URL, buildUrl("https", 
				getAttendeeDirectoryBaseUrl(), 
				String.format("attendee_directory/%s/sync", _event_oid)));
		
		currentEventSpecificUrls.put(UrlType.V3_EVENT_THEME, buildUrl("https", 
				getEventCenterBaseUrl(), 
				String.format("api/client/events/%s/theme", _event_oid)));
		
		currentEventSpecificUrls.put(UrlType.V3_EVENT_SURVEYS, buildUrl("https", 
				getEventCenterBaseUrl(), 
				String.format("api/client/events/%s/surveys", _event_oid)));
		
		currentEventSpecificUrls.put(UrlType.V3_BOOKMARK_URL, buildUrl("https", 
				getHubBaseUrl(), 
				String.format("%s/%s/bookmarks", "client/v3/user/events", _event_oid)));
		
		currentEventSpecificUrls.put(UrlType.V3_RATING_URL, buildUrl("https",
				getHubBaseUrl(),
				String.format("%s/%s/ratings", "client/v3/user/events", _event_oid)));
		
		currentEventSpecificUrls.put(UrlType.V3_SYNC_USER_AGGREGATE, buildUrl("https", 
				getHubBaseUrl(), 
				String.format("client/v3/user/event/%s/aggregate", _event_oid)));
		
		currentEventSpecificUrls.put(UrlType.V3_DOCUMENT_VIEWER_URL, buildUrl("https",
				getEventCenterBaseUrl(),
				String.format("e/%s/documents/named", _event_oid)));
		
		currentEventSpecificUrls.put(UrlType.V3_SYNC_NEW_UPDATED, buildUrl("https",
				getEventCenterBaseUrl(),
				String.format("e/%s", _event_oid)));
		
		currentEventSpecificUrls.put(UrlType.V3_SYNC_DELETED, buildUrl("https",
				getEventCenterBaseUrl(),
				String.format("e/%s", _event_oid)));
		
		currentEventSpecificUrls.put(UrlType.V3_ACTIVITIY_FETCH_EXTRAS, buildUrl("https", 
				getHubBaseUrl(), 
				String.format("client/v3/events/%s/activities.json", _event_oid)));
		
		// The guide URLs use the selected event's short name, read again here rather than passed
		// in. With no selected event the tag is empty, giving a path of "/" or "//post/".
		String eventTag = "";
		final Event event = Event.getSelectedEvent();
		eventTag = (event != null ? event.getShortName() : eventTag);
		
		currentEventSpecificUrls.put(UrlType.V3_ONLINE_EVENT_GUIDE, buildUrl("https", 
				getOnlineEventGuideBaseUrl(),
				String.format("/%s", eventTag)));
		
		currentEventSpecificUrls.put(UrlType.V3_ONLINE_EVENT_GUIDE_POST, buildUrl("https", 
				getOnlineEventGuideBaseUrl(),
				String.format("/%s/post/", eventTag)));
		
		currentEventSpecificUrls.put(UrlType.V3_PHOTO_UPLOAD_URL, buildUrl("https", 
				getHubBaseUrl(), 
				String.format("client/v3/user/events/%s/photos", _event_oid)));
		
		currentEventSpecificUrls.put(UrlType.V3_GALLERY_URL, buildUrl("https",
				getHubBaseUrl(),
				String.format("client/v3/user/events/%s/photos/for_entity/Activity/", _event_oid)));
		
		currentEventSpecificUrls.put(UrlType.V3_CHECK_CREDENTIALS, buildUrl("https",
				getHubBaseUrl(),
				String.format("oauth/%s/check.json", _event_oid)));
		
		currentEventSpecificUrls.put(UrlType.V3_REG_CODE_USER_PROFILE_URL, buildUrl("https",
				getAccountAuthBaseUrl(),
				String.format("registrations/%s/profile", _event_oid)));
		
		currentEventSpecificUrls.put(UrlType.V3_SOCIAL_FEED, buildUrl("https", 
				getHubBaseUrl(), 
				String.format("/client/v3/user/events/%s/social_connections", _event_oid)));
		
		currentEventSpecificUrls.put(UrlType.V3_MESSAGING_CHANNELS, buildUrl("https", 
				getChatBaseUrl(), 
				String.format("/api/e/%s/chat/channels", _event_oid)));
		
		currentEventSpecificUrls.put(UrlType.V3_MESSAGING_SUBSCRIPTIONS, buildUrl("https", 
				getChatBaseUrl(), 
				String.format("/api/e/%s/chat/subscriptions", _event_oid)));
		
		currentEventSpecificUrls.put(UrlType.V3_MESSAGING_BLOCK, buildUrl("https", 
				getChatBaseUrl(), 
				String.format("/api/e/%s/chat/block", _event_oid)));
		
		currentEventSpecificUrls.put(UrlType.V3_MESSAGING_CARBON_COPY, buildUrl("https", 
				getChatBaseUrl(), 
				String.format("/api/e/%s/chat/publish", _event_oid)));
		
		currentEventSpecificUrls.put(UrlType.V3_USER_HIDE_ON_ATTENDEE_LIST_URL, buildUrl("https",
				getHubBaseUrl(),
				String.format("client/v3/events/%s/attendee_directory", _event_oid)));

		currentEventSpecificUrls.put(UrlType.V3_LIVE_QA_STATE, buildUrl("https",
				getAuthenticationServiceUrl(),
				String.format("questions/events/%s/periods", _event_oid)));

		currentEventSpecificUrls.put(UrlType.V3_LIVE_QA_MODERATOR_WEBVIEW, buildUrl("https",
				getLiveQaUrl(),
				String.format("%s/questions", _event_oid)));
		
		currentEventSpecificUrls.put(UrlType.V3_SOCIAL_FEED_COMMENT_POST, buildUrl("https", 
				getAccountAuthBaseUrl(), 
				String.format("client/v3/user/events/%s/shares/", _event_oid)));
		
		currentEventSpecificUrls.put(UrlType.V3_EXTERNAL_APPOINTMENT, buildUrl("https",
				getDirectoryUrl(), String.format("%s/%s/external_appointments", "client/v3/user/events", _event_oid)));
		
		currentEventSpecificUrls.put(UrlType.V3_ATTENDEE_PROFILE, buildUrl("https",
				getProfileUrl(), String.format("%s/%s", "events", _event_oid)));

		// A null path produces a URL of just scheme and host.
		currentEventSpecificUrls.put(UrlType.V3_CLICK, buildUrl("https", getClickUrl(), null));

		// Bypasses buildUrl, so the polling resource or its token must already include its own
		// scheme; a trailing slash is added so appended segments form a new path level.
		currentEventSpecificUrls.put(UrlType.V3_SURVEY_POLLING, String.format("%s/", getSurveyPollingUrl()));

		currentEventSpecificUrls.put(UrlType.V3_GAME, buildUrl("https", getGameUrl(), String.format("/games/%s", _event_oid)));

		// keySet() returns a live view of this map. Clearing it later empties this map, not
		// urlMapper, whose entries were already copied.
		eventSpecificUrls = currentEventSpecificUrls.keySet();
		
		return currentEventSpecificUrls;
	}
	
	/**
	 * Package-private so that other code in this package can drop event-scoped URLs directly.
	 * Removing by the stored keys keeps the app-wide entries intact.
	 */
	static void clearEventSpecificUrls() {
		if (eventSpecificUrls != null) {
			for (UrlType urlType : eventSpecificUrls) {
				urlMapper.remove(urlType);
			}
			
			// After this the set is empty but not null, so a second call iterates nothing.
			eventSpecificUrls.clear();
		}
	}
	
	/**
	 * All the host getters below share this shape: with the provider enabled they return a
	 * bracketed token, which stays inside the stored URL until init substitutes it; otherwise they
	 * return the resource host.
	 */
	private static String getEventCenterBaseUrl() {
		if (HostProviderManager.isEnabled()) {
			return "<v3>";
		} else {
			return EVENT_CENTER_URL;
		}
	}
	
	/**
	 * Returns the scheme for the callback URLs, with no token variant.
	 */
	private static String getNxAppOidBaseUrl() {
		return NX_URL;
	}
	
	private static String getHubBaseUrl() {
		if (HostProviderManager.isEnabled()) {
			return "<hub>";
		} else {
			return HUB_URL;
		}
	}
	
	private static String getAccountAuthBaseUrl() {
		if (HostProviderManager.isEnabled()) {
			return "<accounts>";
		} else {
			return ACCOUNTS_URL;
		}
	}
	
	private static String getOnlineEventGuideBaseUrl() {
		if (HostProviderManager.isEnabled()) {
			return "<oeg>";
		} else {
			return ONLINE_EVENT_GUIDE_URL;
		}
	}
	
	private static String getChatBaseUrl() {
		if (HostProviderManager.isEnabled()) {
			return "<chat>";
		} else {
			return CHAT_URL;
		}
	}
	
	private static String getAttendeeDirectoryBaseUrl() {
		if (HostProviderManager.isEnabled()) {
			return "<attendeedirectory>";
		} else {
			return ATTENDEE_DIRECTORY_URL;
		}
	}
	
	private static String getAuthenticationServiceUrl() {
		if (HostProviderManager.isEnabled()) {
			return "<svc>";
		} else {
			return AUTHENTICATION_SERVICE_URL;
		}
	}
	
	private static String getLiveQaUrl() {
		if (HostProviderManager.isEnabled()) {
			return "<questions>";
		} else {
			return LIVE_QA_URL;
		}
	}
	
	private static String getClickUrl() {
		if (HostProviderManager.isEnabled()) {
			return "<click>";
		} else {
			return CLICK_URL;
		}
	}
	
	private static String getDirectoryUrl() {
		if (HostProviderManager.isEnabled()) {
			return "<directory>";
		} else {
			return DIRECTORY_URL;
		}
	}
	
	private static String getProfileUrl() {
		if (HostProviderManager.isEnabled()) {
			return "<profile>";
		} else {
			return PROFILE_URL;
		}
	}
	
	private static String getLoginUrl() {
		if (HostProviderManager.isEnabled()) {
			return "<login>";
		} else {
			return LOGIN_URL;
		}
	}
	
	private static String getAnalyticsUrl() {
		if (HostProviderManager.isEnabled()) {
			return "<analytics>";
		} else {
			return ANALYTICS_URL;
		}
	}

	private static String getSurveyPollingUrl() {
		if (HostProviderManager.isEnabled()) {
			return "<polling>";
		} else {
			return POLLING_URL;
		}
	}

	private static String getGameUrl() {
		if (HostProviderManager.isEnabled()) {
			return "<game>";
		} else {
			return GAME_URL;
		}
	}

	private static String getAppVersionCheckUrl() {
		if (HostProviderManager.isEnabled()) {
			return "<versions>";
		} else {
			return VERSIONS_URL;
		}
	}
	
	/**
	 * The segment is appended as given, without encoding, so it may contain slashes and escapes;
	 * appendPath below encodes its argument as one segment.
	 */
	public CompassUriBuilder appendEncodedPath(String new_path) {
		builder.appendEncodedPath(new_path);
		return this;
	}
	
	public CompassUriBuilder appendPath(String new_path){
		builder.appendPath(new_path);
		return this;
	}
	
	/**
	 * Parameters accumulate in call order, and a repeated key is added again instead of replacing
	 * the earlier value.
	 */
	public CompassUriBuilder appendQueryParameter(String key, String value){
		builder.appendQueryParameter(key, value);
		return this;
	}
	
	/**
	 * Adds nothing when the user is not authenticated, so the resulting URL may lack the token.
	 */
	@Deprecated
	public CompassUriBuilder appendAccessToken(){
		if(!AuthenticationHelper.isAuthenticated()) {
			return this;
		} 
		
		return appendQueryParameter("access_token", AuthenticationHelper.getLocalAccessToken());
	}
	
	/**
	 * Each call builds a fresh Uri from the current builder state, so calling it between appends
	 * is allowed.
	 */
	public Uri build(){
		return builder.build();
	}
	
	@Override
	public String toString() {
		return builder.build().toString();
	}
	
	/**
	 * Replaces the entire path set so far, including any path taken from the mapped base URL.
	 */
	public void encodedPath(String string) {
		builder.encodedPath(string);
		
	}
	
	/**
	 * Creates a URL for accessing OnlineEventGuide model objects. The methods returns something in the form 'https://<OEG BASE>/<EVENT SHORT NAME>/<model name>/<OID>'.
	 * @param tableName table name of the entity.
	 * @param oid of the object.
	 * @return a URL that you can load into a webview. Returns <code>null</code> for invalid table names.
	 */
	public static String buildOEGDetailPageUrl(String tableName, String oid) {
		// A table name with no model class returns null before any builder is created.
		final String modelName = EntityMetadata.modelClassNameForTableName(tableName);
		if(modelName != null) {
			final CompassUriBuilder builder = new CompassUriBuilder(UrlType.V3_ONLINE_EVENT_GUIDE);
			// Lowercasing with Locale.US keeps the segment the same under locales with different
			// case rules. For example, model "Session" and oid "42" add /session/42 after the
			// event short name.
			builder.appendPath(modelName.toLowerCase(Locale.US));
			builder.appendPath(oid);
			return builder.toString();
		}
			
		return null;
	}
	
	/**
	 * Creates a URL for surveys. The URL returned is in the form: 'https://<HUB>/client/v3/events/<EVENT OID>/respondents'
	 * @param eventOid the event OID to add as a path component.
	 * @return a URL that can be used to post to survey data to, or <code>null</code> for an empty event OID.
	 */
	public static String getSurveyRespondentUrl(String eventOid) {
		String result = null;
		if(!TextUtils.isEmpty(eventOid)){
			// The events base URL already ends in client/v3/events, so only the oid and
			// "respondents" are appended.
			final CompassUriBuilder builder = new CompassUriBuilder(UrlType.V3_EVENT_FETCH_URL);
			builder.appendPath(eventOid).appendPath("respondents");
			result = builder.toString();
		}

		return result;
	}
	
	public static String getSocialShareUrl(String itemEntityOid) {
		final CompassUriBuilder builder = new CompassUriBuilder(UrlType.V3_ONLINE_EVENT_GUIDE_POST);
		builder.appendPath(itemEntityOid);
		
		return builder.toString();
	}

}
