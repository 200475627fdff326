package com.pelnenix.bearing.beacons;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;

import com.pelnenix.bearing.GlobalNavigationReceiver;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventguide.helper.NotificationHelper;
import com.pelnenix.bearing.client.model.BeaconTrigger;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.SyncDateHelper;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.AppContentProvider;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.exception.DatabaseException;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.estimote.sdk.Beacon;
import com.estimote.sdk.BeaconManager;
import com.estimote.sdk.Region;
import com.estimote.sdk.Utils;
import com.estimote.sdk.Utils.Proximity;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Programs the beacon trigger regions of the active event into the beacon manager
 * and notifies when they are reached.
 *
 * @see ProximityMonitor
 */
public class BeaconMonitoringService extends Service {

	private static final String TAG = "BeaconMonitoringService";

	private BeaconsDatabase bdb;
	private BeaconManager beaconManager;

    private boolean isLowBattery;

	private ContentObserver observer;

	private List<Region> monitoredRegions = new ArrayList<Region>();

	private Event event;

	private BroadcastReceiver broadcastReceiver;
	private ProximityMonitor proximityMonitor;

	public static void startService(Context context, String reason) {
		startService(context, reason, null);
	}

	public static void startService(Context context, String reason, Event event) {
		if (!ApplicationSettings.isFeatureEnabled("beacon_triggers")) {
			return;
		}

		if (BluetoothAdapter.getDefaultAdapter() == null) {
			return;
		}

		Intent i = new Intent(context, BeaconMonitoringService.class);
		i.putExtra("reason", reason);

        if (event != null) {
        	i.putExtra("com.pelnenix.activeEvent", event);
        }

		context.startService(i);
	}

	private static boolean hasLocationPermissions() {
		return ApplicationDelegate.getContext().checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED;
	}

	@Override
	public IBinder onBind(Intent i) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void onCreate() {
		bdb = new BeaconsDatabase(this);

		beaconManager = new BeaconManager(this);
		proximityMonitor = new ProximityMonitor();
		beaconManager.setMonitoringListener(new BeaconManager.MonitoringListener() {
			@Override
			public void onEnteredRegion(Region region, List<Beacon> beacons) {

				markRegion(region, "entered");
				CCLogger.log(TAG, "onEnteredRegion", region.toString());

				if (regionHasTriggered(region)) {
					return;
				}

				try {

					if (proximityMonitor.proximityInsideRange(region, beacons)) {
						onRegionProximityReached(region);

					} else {
						proximityMonitor.addRegion(region).start();
					}
				} catch (BeaconMonitorException e) {
					CCLogger.error(TAG, "onEnteredRegion: ", e.getMessage());
					return;
				}
			}

			@Override
			public void onExitedRegion(Region region) {

				// Getting this callback can cause exceptions in the beacon sdk if the user has
				// turned off permissions since stop monitoring is called, but is of no value
				// anyway since the regions have been cleared so dont bother to process
				if (!hasLocationPermissions()) {
					return;
				}

				markRegion(region, "exited");

				// clear the region from proximity monitor
				proximityMonitor.removeRegion(region);
			}
		});

		beaconManager.setErrorListener(new BeaconManager.ErrorListener() {
			@Override
			public void onError(Integer errorCode) {
				CCLogger.error(TAG, "beaconManager returned error code " + errorCode);
			}
		});

		observer = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange, Uri uri) {
				// check location permissions, since thats what we need in
				// order to receive notifications from the beacon manager
				if (!hasLocationPermissions()) {
					return;
				}
				CCLogger.log(TAG, "onChange " + uri + ", self " + selfChange);
				super.onChange(selfChange);

				if (AppContentProvider.getEventsUri().equals(uri)) {
					CCLogger.log(TAG, "clearing regions since event deleted at " + uri);
					clearRegions();

					// clean up old history rows...
					clearUnboundHistories();

					checkEvent();

				} else if (Event.getSelectedEvent() != null
					&& "true".equals(EventSetting.settingValueForName("promptedBluetooth"))) {
					CCLogger.log(TAG, "reprogramming regions since beacon triggers have changed");
					clearRegions();
					programRegions();
				}
			}
		};
	}

	@Override
	public void onDestroy() {
		getContentResolver().unregisterContentObserver(observer);
		if (broadcastReceiver != null) {
			LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(broadcastReceiver);
			unregisterReceiver(broadcastReceiver);
		}

		clearRegions();
		proximityMonitor.isPaused = true;
		proximityMonitor.handler.removeCallbacksAndMessages(null);
		beaconManager.disconnect();
		bdb.close();
	}

	@Override
	public int onStartCommand(Intent i, int flags, int startId) {
		super.onStartCommand(i, flags, startId);

		// check location permissions, since that's what we need in
		// order to receive notifications from the beacon manager
		if (!hasLocationPermissions()) {
			return Service.START_NOT_STICKY;
		}

		broadcastServiceStarted();
		registerServiceStartedReceiver();

		// grab the explicitly passed event, if any...
		event = i != null && i.hasExtra("com.pelnenix.activeEvent") ? (Event)i.getParcelableExtra("com.pelnenix.activeEvent") : null;
		if (event == null && i != null && i.hasExtra("eventOid")) {
			event = SyncObject.findFirstByOid(Event.class, i.getStringExtra("eventOid"));
		}
		String reason = i != null ? i.getStringExtra("reason") : null;
		CCLogger.log(TAG, "onStartCommand event id " + event + " because " + reason + ": " + event);

		// watch for event changes as long as the service is running
		getContentResolver().unregisterContentObserver(observer);
		getContentResolver().registerContentObserver(AppContentProvider.getEventsUri(), true, observer);

		if (event != null && checkEvent()) {

			// register for beacon updates as long as there's a selected event...
			getContentResolver().registerContentObserver(
					EventContentProvider.buildEntityUri(event, "beacon_triggers").build(), true, observer);

			beaconManager.connect(new BeaconManager.ServiceReadyCallback() {
				@Override
				public void onServiceReady() {
					// always clear old regions before creating new ones...
					clearRegions();

					if (enabledForEvent(BeaconMonitoringService.this, event)) {
						// start up beacon monitoring...
						programRegions();
					} else {
						CCLogger.warn(TAG, "could not start beacon monitoring for event.  event=" + event);
					}
				}
			});
		} else {
			CCLogger.error(TAG, "no selected event, clearing regions");
			clearRegions();
		}

		return Service.START_NOT_STICKY;
	}


	/**
	 * Ensure only the latest instance of this service is running.
	 *
	 * @see #registerServiceStartedReceiver()
	 * */
	private void broadcastServiceStarted() {
		Intent intent = new Intent("com.pelnenix.beacon.SERVICE_STARTED");
		intent.putExtra("com.pelnenix.beacon.appOid", getString(R.string.cc_application_oid));
		sendBroadcast(intent);
	}


	/**
	 * Ensure only the latest instance of this service is running.
	 *
	 * @see #broadcastServiceStarted()
	 * */
	private void registerServiceStartedReceiver() {
		if (broadcastReceiver != null) {
			return;
		}
		if (broadcastReceiver == null) {
			broadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent.getAction().equals("com.pelnenix.beacon.SERVICE_STARTED")) {
						String id = intent.getStringExtra("com.pelnenix.beacon.appOid");

						// Each install broadcasts its own application oid, so a matching oid is
						// this service's own start broadcast. Any other oid comes from another
						// install, and this instance stops itself in favour of the newer one.
						if (getString(R.string.cc_application_oid).equals(id)) {
							// ignore, have been broadcasted by self...
							return;
						}

						CCLogger.log(TAG, "registerServiceStartedReceiver", intent.toString());
						stopSelf();

                    } else if (intent.getAction().equals("com.pelnenix.backgroundTimeoutReached")) {

                        clearRegions();

                    } else if (intent.getAction().equals(Intent.ACTION_BATTERY_LOW)) {
                        CCLogger.warn(TAG, "registerServiceStartedReceiver", "Battery Low.  Beacon monitoring will now stop.");
                        // This flag makes programRegions a no-op until ACTION_BATTERY_OKAY clears
                        // it, so reprogramming from the observer or an alarm will not restart
                        // monitoring while the battery is low.
                        isLowBattery = true;

                        clearRegions();
                    } else if (intent.getAction().equals(Intent.ACTION_BATTERY_OKAY)) {
                        isLowBattery = false;
                        programRegions();
                    }
				}
			};
		}

		// register the receiver
        IntentFilter intentFilter = new IntentFilter("com.pelnenix.beacon.SERVICE_STARTED");
        intentFilter.addAction(Intent.ACTION_BATTERY_LOW);
        intentFilter.addAction(Intent.ACTION_BATTERY_OKAY);
        intentFilter.addAction("com.pelnenix.backgroundTimeoutReached");
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(broadcastReceiver, intentFilter);
        registerReceiver(broadcastReceiver, intentFilter);
	}

	@Override
	public boolean stopService(Intent name) {

		// clear all the monitored regions, if service was stopped...
		if (super.stopService(name)) {
			clearRegions();
			return true;
		}

		return false;
	}

	private void clearRegions() {
		try {
			// stop monitoring all programmed regions
			for (Region each : monitoredRegions) {
				CCLogger.verbose(TAG, "clearRegions", "stop monitoring " + each);
				beaconManager.stopMonitoring(each);
			}

		} catch (RemoteException e) {
			CCLogger.error(TAG, "error clearing monitored regions: " + e.getMessage());
		}

		monitoredRegions.clear();
	}

	/**
	 * Reload the event in case things changed, and then check if
	 * it's downloaded.  Return false if no event is active.
	 */
	private boolean checkEvent() {
		if (event == null) {
			return false;
		}

		event = SyncObject.findFirstByOid(Event.class, event.getOid());
		return event != null && event.isDownloaded();
	}

	private boolean regionHasTriggered(Region region) {
		SQLiteDatabase db = null;
		Cursor history = null;
		try {
			db = bdb.getReadableDatabase();
			// The instanceof test decides between calling the database directly and going through
			// the SQLiteInstrumentation wrapper. Both branches run the same query.
			history = !(db instanceof SQLiteDatabase)
					? db.query("history", null, "region=? AND notified IS NOT NULL", new String[]{region.getIdentifier()},
					null, null, null, null)
					: SQLiteInstrumentation.query(db, "history", null, "region=? AND notified IS NOT NULL",
					new String[]{region.getIdentifier()},
					null, null, null, null);
			// A history row whose notified column is set means the trigger has already fired, and
			// each region fires at most once. Only the region identifier (the trigger oid) is
			// matched, not the event.
			return history.getCount() > 0;
		} finally {
			if (history != null) {
				history.close();
			}
		}
	}

	/**
	 * Scrubs deleted event .oids from the beacons db.
	 */
	void clearUnboundHistories() {
		String[] eventOids = getDownloadedEventOids();
		SQLiteDatabase db = bdb.getWritableDatabase();

		// With no downloaded events left, every history row is unbound, so the whole table is
		// cleared with the where clause "1". This avoids building a "not in ()" clause with no
		// values.
		if (eventOids.length == 0) {
			if (!(db instanceof SQLiteDatabase)) {
				db.delete("history", "1", null);
			} else {
				SQLiteInstrumentation.delete(db, "history", "1", null);
			}
		} else {
			String clause = getDeleteWhereClause(eventOids.length);
			if (!(db instanceof SQLiteDatabase)) {
				db.delete("history", clause, eventOids);
			} else {
				SQLiteInstrumentation.delete(db, "history", clause, eventOids);
			}
		}
	}

	/**
	 * Builds a where clause, for example
	 * getDeleteWhereClause(4) would build: "event_oid not in (?,?,?,?)"
	 */
	String getDeleteWhereClause(int count) {
		StringBuilder result = new StringBuilder();

		if (count > 0) {
			result.append("event_oid").append(" not in (");
		}

		for (int i = 0; i < count; i++) {
			result.append("?,");
		}

		if (count > 0) {
			result.append(")");

			// drop the trailing comma
			return result.toString().replace(",)", ")");

		} else {
			return result.toString();
		}
	}

	/**
	 * Get oids list from the database, in case we need it for the delete
	 * clear.
	 */
	String[] getDownloadedEventOids() {
		Cursor cursor = null;
		try {
			DatabaseQueryHelper query = new DatabaseQueryHelper();
			cursor = query.query(DBContext.DBContextType.APP, "events",
					new String[]{"oid"},
					"is_downloaded" + " in (?, ?)", new String[]{"t", "1"}, null, null, null);
			ArrayList<String> result = new ArrayList<String>();
			if (cursor != null && cursor.moveToFirst()) {
				do {
					result.add(cursor.getString(cursor.getColumnIndex("oid")));
				} while (cursor.moveToNext());
			}
			return result.toArray(new String[result.size()]);

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	private void programRegions() {

		if (event == null) return;

        if (isLowBattery) {
            CCLogger.warn(TAG, "programRegions", "skipping due to low battery conditions.");
            return;
        }

		SQLiteDatabaseHolder db = StorageManager.getInstance().getWritableDatabase();
		if (db == null) {
			return;
		}

		Cursor cursor = !((Object) db instanceof SQLiteDatabase)
				? db.query("beacon_triggers",
				new String[]{"rowid _id", "*"}, null, null, null, null, null)
				: SQLiteInstrumentation.query((SQLiteDatabase) (Object) db, "beacon_triggers",
					new String[]{"rowid _id", "*"}, null, null, null, null, null);
		if (cursor == null) {
			return;
		}

		long now = System.currentTimeMillis();
        // While the app is in the background, only triggers whose notify_when is "always" are
        // programmed. Reprogramming happens only on start, on a database change or on battery
        // recovery, not when the app moves to the foreground.
        boolean onlyAlwaysRule = ApplicationDelegate.isForegrounded() == false;

		// This holds the earliest future time at which the set of active triggers changes. It is
		// either the start of a trigger that has not begun yet or the end of one that is active
		// now. Long.MAX_VALUE means nothing needs scheduling.
		long minSchedule = Long.MAX_VALUE;
		while (cursor.moveToNext()) {

			String name = cursor.getString(cursor.getColumnIndex("name"));
			String notifyWhen = cursor.getString(cursor.getColumnIndex("notify_when"));
			if (onlyAlwaysRule && !"always".equals(notifyWhen)) {
				CCLogger.log(TAG, "skipping " + name + " while backgrounded");
				continue;
			}

			String startAtStr = cursor.getString(cursor.getColumnIndex("start_at"));
			String endAtStr = cursor.getString(cursor.getColumnIndex("end_at"));

			if (!SyncDateHelper.isTimeWithinWindow(now, startAtStr, endAtStr,
					TimeZone.getTimeZone(event.getTimeZone()))) {

				CCLogger.log(TAG, "skipping " + name + ", starts " + startAtStr + ", ends " + endAtStr);
				// The start time of a trigger outside its window is kept only if it lies in the
				// future. Triggers whose window has already ended add nothing to the schedule.
				Date start = SyncDateHelper.getDate(startAtStr, TimeZone.getTimeZone(event.getTimeZone()));

				// this may be a trigger we want to schedule for later
				if (start != null && start.getTime() > now) {
					minSchedule = Math.min(minSchedule, start.getTime());
				}
				continue;
			}

			// The end of an active trigger is also a reprogramming point, so the trigger stops
			// being monitored once its window closes.
			minSchedule = Math.min(minSchedule,
					SyncDateHelper.getDate(endAtStr, TimeZone.getTimeZone(event.getTimeZone())).getTime());

			String oid = cursor.getString(cursor.getColumnIndex("oid"));
			String beaconIdUUID = cursor.getString(cursor.getColumnIndex("beacon_id_uuid"));
			// getInt returns 0 for a NULL column, so a missing major or minor becomes 0 here
			// rather than null.
			Integer beaconIdMajor = cursor.getInt(cursor.getColumnIndex("beacon_id_major"));
			Integer beaconIdMinor = cursor.getInt(cursor.getColumnIndex("beacon_id_minor"));
			Region region = new Region(oid, beaconIdUUID, beaconIdMajor, beaconIdMinor);

			// Triggers that have already fired are never monitored again. This keeps the
			// once-per-region rule across reprogramming.
			if (regionHasTriggered(region)) {
				CCLogger.log(TAG, "skipping " + name + " because it has been triggered. ");
				continue;
			}

			CCLogger.log(TAG, "start monitoring " + name + " from " + startAtStr + " to "
					+ endAtStr + ": " + region);

			try {
				beaconManager.startMonitoring(region);
				// A region is added to the list only after startMonitoring succeeds, so
				// clearRegions only stops regions that were actually started.
				monitoredRegions.add(region);

			} catch (RemoteException e) {
				CCLogger.error(TAG, "error programming " + name + ": " + region + ": " + e.getMessage());
				continue;
			}
		}

		cursor.close();

		// Only one alarm is set, for the earliest change. When it fires, the service restarts with
		// reason "scheduled", and that run schedules the next change. PendingIntent request code 0
		// with the same intent replaces the earlier alarm rather than adding another.
		if (minSchedule < Long.MAX_VALUE) {
			CCLogger.log(TAG, "scheduling reprogramming for " + DateFormat.getDateTimeInstance().format(minSchedule));

			AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
			Intent i = new Intent(this, BeaconMonitoringService.class);
			i.putExtra("reason", "scheduled");
			// Only the oid goes along: the alarm's intent passes through the system, which cannot
			// read the app's own Parcelable classes.
			i.putExtra("eventOid", event.getOid());
			am.set(AlarmManager.RTC_WAKEUP, minSchedule, PendingIntent.getService(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT));
		}
	}

	/**
	 * Process the beacon trigger cursor, and 'fire'.  Right now just
	 * shows a notification.
	 *
	 * Return false if the region was invalid
	 */
	boolean onRegionProximityReached(Region region) {

		CCLogger.log(TAG, "onRegionProximityReached", region.toString());
		Cursor cursor = null;
		try {
			SQLiteDatabaseHolder db = StorageManager.getInstance().getWritableDatabase();
			if (db == null) {
				return false;
			}

			cursor = !((Object) db instanceof SQLiteDatabase)
					? db.query("beacon_triggers",
					new String[]{"rowid _id", "*"},
					"oid=?", new String[]{region.getIdentifier()}, null, null, null)
					: SQLiteInstrumentation.query((SQLiteDatabase) (Object) db, "beacon_triggers",
						new String[]{"rowid _id", "*"},
						"oid=?", new String[]{region.getIdentifier()}, null, null, null);

            if (cursor == null) {
                return false;
            }

			if (cursor.getCount() == 0) {
				CCLogger.error(TAG, "onRegionProximityReached", "no region " + region.getIdentifier() + " in beacon_triggers");
				return false;
			}

			// Only the first row is used if several triggers share an oid.
			cursor.moveToNext();

			// The pk column is the notification id. Together with the shared tag, a trigger that
			// fires again replaces its earlier notification instead of stacking a new one.
			int pk = cursor.getInt(cursor.getColumnIndex("pk"));
			Uri data = Uri.parse(cursor.getString(cursor.getColumnIndex("url")));

			// record the trigger in analytics
			logBeaconEvent(cursor, data);

			// getScheme returns null for a url without a scheme, so the comparisons are made
			// on the constant strings.
			if ("http".equals(data.getScheme()) || "https".equals(data.getScheme())) {
				notifyWeb(data, pk);

			} else if ("nx".equals(data.getScheme())
					&& "detail".equals(data.getAuthority())) {
				notifyDetail(data, pk);

			} else if ("nx".equals(data.getScheme())
					&& "beaconNotification".equals(data.getAuthority())) {
				notifyMessage(data, pk);
			}

			// The notified mark is what regionHasTriggered checks, so this line is what stops the
			// region from firing again after programRegions reprograms it.
			markRegion(region, "notified");

			try {
				beaconManager.stopMonitoring(region);
			} catch (RemoteException e) {
				CCLogger.error(TAG, "failed to stop monitoring region="+region);
			}

            return true;

		} catch (DatabaseException e) {
			CCLogger.error(TAG, "error handling " + region + ": " + e.getMessage());
            return false;

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Records a timestamp in the given history column ("entered", "exited" or "notified") for the
	 * region. Inserting with CONFLICT_IGNORE returns -1 when a row already exists, and in that
	 * case the existing row is updated instead. The net effect is one row per region identifier,
	 * with each column holding its latest time.
	 */
	void markRegion(Region region, String column) {
		// The monitoring listener calls this without checking, so nothing is recorded without an event.
		if (event == null) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put("region", region.getIdentifier());
		values.put("event_oid", event.getOid());
		values.put(column, System.currentTimeMillis());

		SQLiteDatabase db = bdb.getWritableDatabase();
		long row = !(db instanceof SQLiteDatabase)
				? db.insertWithOnConflict("history", null, values, SQLiteDatabase.CONFLICT_IGNORE)
				: SQLiteInstrumentation.insertWithOnConflict(db, "history", null, values, SQLiteDatabase.CONFLICT_IGNORE);
		if (row == -1) {
			db = bdb.getWritableDatabase();
			if (!(db instanceof SQLiteDatabase)) {
				db.update("history", values, "region=?",
						new String[]{region.getIdentifier()});
			} else {
				SQLiteInstrumentation.update(db, "history", values, "region=?",
						new String[]{region.getIdentifier()});
			}
		}

		BeaconHistoryTable.notifyChanged(this);
	}

	void logBeaconEvent(Cursor trigger, Uri url) {
        if (event == null) {
            return;
        }

		String oid = trigger.getString(trigger.getColumnIndex("oid"));
		String type = BeaconTrigger.Type.typeForUri(url).getValue();
		logBeaconEvent(oid, type, event);
	}

	void logBeaconEvent(String oid, String type, Event event) {
		TrackedParameterMap params = new TrackedParameterMap();
		params.put(TrackedParameterType.TYPE, type);
		params.put(TrackedParameterType.ENTITY_RECORD_OID, oid);

		AnalyticsEngine.sendIntent(6, TrackedActionType.EVENT_BEACON_TRIGGERED,
				params, event);
	}

	void notifyWeb(Uri uri, int id) {
		NotificationCompat.Builder builder = NotificationHelper.buildNotification(event, this);
		SpannableString bold = new SpannableString(uri.toString());
		builder.setSmallIcon(R.drawable.beacon_notification);
		bold.setSpan(new StyleSpan(Typeface.BOLD), 0, uri.toString().length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		builder.setContentText(bold);
		builder.setTicker("Tap for more info.");
		builder.setSubText("Tap for more info.");
		builder.setAutoCancel(true);
		builder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(Intent.ACTION_VIEW).setData(uri), 0));
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify("com.pelnenix.beacon.notification", id, builder.build());
	}

	void notifyDetail(Uri uri, int id) {

		// extract uri info...
		String type = uri.getQueryParameter("tableName");
		String oid = uri.getQueryParameter("oid");

		// build the title...
		SyncObject object = SyncObject.findFirstByOid(EntityMetadata.modelClassForTableName(type), oid);
		if (object == null) {
			CCLogger.error(TAG, "cannot find " + type + ":" + oid);
			return;
		}
		String name = object.getAsString("organizations".equals(type)
				? "organization_name" : "name");

		Uri navUri = null;
		if (event != null) {
			navUri = GlobalNavigationReceiver.generateGlobalNavigationUri(uri, event.getOid());
		}

		String text;
		if ("organizations".equals(type)) {
			text = "Check us out!";
		} else {
			text = getString("activities".equals(type)
					? R.string.beacon_here_visit_page
					: R.string.beacon_tap_to_view_page);
		}

		NotificationCompat.Builder builder = NotificationHelper.buildNotification(event, this);
		builder.setSmallIcon(R.drawable.beacon_notification);
		builder.setTicker(text);
		builder.setSubText(text);

		SpannableString bold = new SpannableString(name);
		// A null name gives a zero-length span, which avoids a NullPointerException when getting
		// the length.
		bold.setSpan(new StyleSpan(Typeface.BOLD), 0, name == null ? 0 : name.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		builder.setContentText(bold);

		builder.setAutoCancel(true);
		// The navigation uri goes out as a broadcast, not an activity start, so
		// GlobalNavigationReceiver can resolve it within the event. When event is null, the intent
		// carries no data. It names the app's package: Android 8 and later deliver no implicit
		// broadcast to a receiver declared in the manifest.
		builder.setContentIntent(PendingIntent.getBroadcast(this, 0,
				new Intent(Intent.ACTION_VIEW).setData(navUri).setPackage(getPackageName()), 0));

		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify("com.pelnenix.beacon.notification", id, builder.build());
	}

	@SuppressWarnings("deprecated")
	void notifyMessage(Uri uri, int id) {

		NotificationCompat.Builder builder = NotificationHelper.buildNotification(event, this);
		builder.setSmallIcon(R.drawable.beacon_notification);
		builder.setTicker(uri.getQueryParameter("message"));
		builder.setContentText(uri.getQueryParameter("message"));

		NotificationHelper.buildBigNotification(event, builder,
				uri.getQueryParameter("message"), null);
		builder.setAutoCancel(true);
		builder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0,
				new Intent(), 0));

		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify("com.pelnenix.beacon.notification", id,
				builder.build());
	}

	public static boolean enabledForEvent(Context context, Event event) {

		// This branch only logs, and only when the result is false because the time window failed.
		if (BeaconMonitoringService.hasLocationPermissions() && event != null && !event.isTimeWithinEventWindow(System.currentTimeMillis(), TimeUnit.DAYS.toMillis(1))) {
			CCLogger.verbose(TAG, "enabledForEvent: ", String.format("event start_date=%s long=%s end_date=%s long=%s currentTime=%s",
						event.getStartDateUtc(), event.getStartDateUtc().getTime(), event.getEndDateUtc(), event.getEndDateUtc().getTime(), System.currentTimeMillis()));
		}

		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) &&
				event != null && event.featureEnabled(Event.Feature.BEACON_TRIGGERS) && event.isTimeWithinEventWindow(System.currentTimeMillis(), TimeUnit.DAYS.toMillis(1));
	}

	/** Exception indicating an issue with the beacon monitor service. */
	class BeaconMonitorException extends Exception {
		public BeaconMonitorException(String detailMessage) {
			super(detailMessage);
		}

		public BeaconMonitorException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}
	}

	/**
	 * Responsible for ranging in Foreground and Background.
	 *
	 * It does so by utilizing the underlying method of Beacon Manager, which operates as follows
	 * <ul>
	 *     <li>{@link #startRanging(Region)}: Runs Ranging in the background.
	 *     <li>{@link #getListener()}: When a beacon is found that meets the trigger criteria, stop ranging that region. Otherwise keep ranging.
	 *     <li>{@link BeaconManager.MonitoringListener} only tracks when a device enters and exits a region, emitting only one event per transition.
	 * </ul>
	 *
	 * This duty cycles between pausing and running and runs a perpetual loop between the two duty cycles in {@link #pauseRanging()} and {@link #rangeForDuration()}
	 *
 	 */
	class ProximityMonitor {

		private final long SCAN_DURATION = TimeUnit.SECONDS.toMillis(9);
		private final long WAIT_PERIOD = TimeUnit.SECONDS.toMillis(9);
		private final long SCAN_DURATION_BACKGROUND = TimeUnit.SECONDS.toMillis(4);
		private final long WAIT_PERIOD_BACKGROUND = TimeUnit.SECONDS.toMillis(26);
		private final List<Region> activeRegions = new ArrayList<>();
		private final Map<String, Proximity> proximityFilters = new HashMap<>();

		private BeaconManager.RangingListener listener;
		private Handler handler = new Handler();

		/**
		 * The monitor starts paused. start() only starts the ranging cycle when it is paused, so
		 * at most one ranging loop is ever running.
		 */
		boolean isPaused = true;

		protected BeaconManager.RangingListener getListener() {
			if (listener == null) {
				listener = new BeaconManager.RangingListener() {
					@Override
					public void onBeaconsDiscovered(Region region, List<Beacon> beacons) {
						// ignore null region
						if (beacons == null || region == null) {
							return;
						}

						CCLogger.log(TAG, String.format("onBeaconsDiscovered: encountered %s beacons while ranging for %s beacons.", beacons.size(), activeRegions.size()));
						Proximity trigger = proximityFilters.get(region.getIdentifier());

						if (trigger != null) {
							for (Beacon beacon : beacons) {
								// stop on a beacon whose proximity is unknown
								Proximity current = Utils.computeProximity(beacon);
								CCLogger.verbose(TAG, "onBeaconsDiscovered: ", "beacon=" + beacon + " proximity=" + current);
								// One beacon with UNKNOWN proximity ends the check for this whole
								// batch, including beacons later in the list. Ranging continues,
								// so the next batch is checked again.
								if (Utils.Proximity.UNKNOWN == current) {
									return;
								}

								// Check if this region hit the desired proximity
								if (proximityInsideRange(trigger, current)) {

									// Do not clear region if not triggered because of issue
									if (!onRegionProximityReached(region)) {
										return;
									}

									removeRegion(region);
									return;
								}
							}

							// no beacon in range yet, keep ranging
							return;
						}

						// no proximity filter for this region
						removeRegion(region);
					}
				};
			}
			return listener;
		}

		/**
		 * Checks the <code>beacons</code> and see if any of the beacons are inside the
		 * proximity range for <code>region</code>.  Throws BeaconMonitorException if
		 * failed to lookup the region proximity, or if it is undefined.
		 */
		public boolean proximityInsideRange(Region region, List<Beacon> beacons) throws BeaconMonitorException {
			Proximity trigger = getProximityForRegion(region);
			// An unrecognised or missing proximity value maps to UNKNOWN, and that is rejected
			// here rather than treated as in range. With a value of 0, UNKNOWN would otherwise
			// match any beacon.
			if (trigger == Proximity.UNKNOWN) {
				throw new  BeaconMonitorException("region format undefined. region=" + region);
			}

			for (Beacon beacon : beacons) {
				Proximity current = Utils.computeProximity(beacon);

				if (proximityInsideRange(trigger, current)) {
					return true;
				}
			}

			return false;
		}

		Proximity getProximityForRegion(Region region) throws BeaconMonitorException {
			SQLiteDatabaseHolder db = StorageManager.getInstance().getWritableDatabase();
			if (db == null || !db.isOpen()) {
				throw new BeaconMonitorException("db null generating proximity for region");
			}

			Cursor cursor = null;
			try {
				cursor = !((Object) db instanceof SQLiteDatabase)
						? db.query("beacon_triggers", new String[]{"proximity"},
						"oid = ?", new String[]{region.getIdentifier()},
						null, null, null, null)
						: SQLiteInstrumentation.query((SQLiteDatabase) (Object) db, "beacon_triggers", new String[]{"proximity"},
							"oid = ?", new String[]{region.getIdentifier()},
							null, null, null, null);

				if (cursor == null || cursor.getCount() == 0) {
					throw new BeaconMonitorException("trigger unknown for region=" + region);
				}

				cursor.moveToFirst();
				return rawProximityToBeaconProximity(cursor.getString(cursor.getColumnIndex("proximity")));

			} catch (IllegalArgumentException e) {
				CCLogger.error(TAG, "getProximityForRegion", "failed to turn db entry into Proximity.", e);
				throw new BeaconMonitorException("failed to bind trigger to proximity", e);

			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

		}

		boolean proximityInsideRange(Proximity trigger, Proximity current) {
			int triggerValue = valueForProximity(trigger);
			int currentValue = valueForProximity(current);

			// A higher value means closer. The trigger is reached when the beacon is at least as
			// close as required: a FAR trigger (1) is met by NEAR (2) or IMMEDIATE (3), but a NEAR
			// trigger is not met by FAR.
			return triggerValue <= currentValue;
		}

		/**
		 * Defines the Proximity Enum Value For the raw string.  Note that
		 * if we add or remove from the EnumSet, it may be necessary to change this code.
		 *
		 * @param raw beacon proximity
		 * @see #valueForProximity(Proximity)
		 * @return {@link Proximity}
		 */
		Proximity rawProximityToBeaconProximity(String raw) {
			if (raw != null) {
				if ("near".equals(raw)) {
					return Proximity.IMMEDIATE;
				} else if ("moderate".equals(raw)) {
					return Proximity.NEAR;
				} else if ("far".equals(raw)) {
					return Proximity.FAR;
				}
			}
			return Proximity.UNKNOWN;
		}

		/**
		 * Defines an arbitrary, internal analytic mapping to a set of integers
		 * so they can be compared logically.  Note that if we add or remove from
		 * the EnumSet, it may be necessary to change this code.
		 *
		 * @see #rawProximityToBeaconProximity(String)
		 */
		private int valueForProximity(Proximity proximity) {
			switch (proximity) {
				case IMMEDIATE:
					return 3;
				case NEAR:
					return 2;
				case FAR:
					return 1;
				default:
					return 0;
			}
		}

		private void startRanging(Region region) {

			// The one shared listener is set again on every start so that it stays the active
			// ranging listener.
			beaconManager.setRangingListener(getListener());
			try {
				beaconManager.startRanging(region);
			} catch (RemoteException e) {
				// error log and swallow, will retry.
				CCLogger.error(TAG, "startRanging", "encountered exception while attempting to range", e);
			}
		}

		private void stopRanging(Region region) {
			if (region != null) {
				try {
					beaconManager.stopRanging(region);
				} catch (RemoteException e) {
					// error log and swallow, will retry later.
					CCLogger.error(TAG, "stopRanging", "encountered exception while attempting to range", e);
				}
			}
		}

		public ProximityMonitor addRegion(Region region) {
			// The region is added even when the proximity lookup below fails. The listener then
			// removes it on its first ranging batch, because it has no filter.
			activeRegions.add(region);

			try {
				proximityFilters.put(region.getIdentifier(), getProximityForRegion(region));
			} catch (BeaconMonitorException e) {
				CCLogger.error(TAG, "addRegion", "failed to convert proximity to region. region=" + region);
			}

			return this;
		}

		public void removeRegion(Region region) {
			activeRegions.remove(region);
			proximityFilters.remove(region.getIdentifier());
			stopRanging(region);
		}

		/**
		 * The ranging loop runs until there are no active regions left. At that point
		 * rangeForDuration sets isPaused again, so a later addRegion followed by start() can
		 * restart it.
		 */
		private void start() {

			if (activeRegions.isEmpty()) {
				return;
			}

			if (!isPaused) {
				return;
			}

			isPaused = false;
			rangeForDuration();
		}

		private long getScanDuration() {
			return ApplicationDelegate.isForegrounded() ? SCAN_DURATION : SCAN_DURATION_BACKGROUND;
		}

		private long getWaitPeriod() {
			return ApplicationDelegate.isForegrounded() ? WAIT_PERIOD : WAIT_PERIOD_BACKGROUND;
		}

		private void rangeForDuration() {

			// There is no check here to keep a second delayed run from starting while one is
			// already queued. The isPaused flag together with the guard in start() is what keeps
			// the loop single.
			if (isPaused) {
				return;
			}

			if (activeRegions.isEmpty()) {
				isPaused = true;

				CCLogger.verbose(TAG, "rangeForDuration", "Ranging Paused.  No more regions to range.");
				return;
			}

			// The scan and wait lengths are read again on every cycle, so the duty cycle follows
			// foreground and background changes. In the foreground it scans 9s and waits 9s, which
			// is about 50% of the time; in the background it scans 4s and waits 26s, which is
			// about 13%.
			final long scanDuration = getScanDuration();
			CCLogger.log(TAG, String.format("Ranging Started.  scheduling stop after %s millis.  activeRegions=%s", scanDuration, activeRegions.size()));
			for (Region region : activeRegions) {
				startRanging(region);
			}

			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					pauseRanging();
				}
			}, scanDuration);
		}

		private void pauseRanging() {

			final long waitPeriod = getWaitPeriod();

			CCLogger.log(TAG, String.format("Ranging Finished.  scheduling restart after %s millis.  activeRegions=%s", waitPeriod, activeRegions.size()));

			// Regions removed during the scan have already had ranging stopped by removeRegion.
			// Only the regions still active are stopped here.
			for (Region region : activeRegions) {
				stopRanging(region);
			}

			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					rangeForDuration();
				}
			}, waitPeriod);
		}
	}
}
