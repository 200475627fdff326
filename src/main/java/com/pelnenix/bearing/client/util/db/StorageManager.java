package com.pelnenix.bearing.client.util.db;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.util.db.DBContext.AppDb;
import com.pelnenix.bearing.client.util.db.DBContext.EventDb;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.util.CCLogger;
import com.cvent.oss.android.util.ThreadUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * This class owns creation/access to the application db, as well as the current event database.
 *
 */
public class StorageManager {

	public final static String TAG = StorageManager.class.getSimpleName();
	protected static String activeEventOid;
	/**
	 * Volatile, but creation is serialized by the synchronized getInstance.
	 */
	private static volatile StorageManager instance;
	/**
	 * Separate locks let app and event database work proceed without blocking each other.
	 */
	private static final Object EVENT_DB_MUTEX = new Object();
	private static final Object APP_DB_MUTEX = new Object();

	// Map of database helper per database.
	private final Map<String, DatabaseHelper> eventDatabases = new HashMap<String, DatabaseHelper>();

	private DatabaseHelper appDatabaseHelper;
	
	private DatabaseQueryHelper queryHelper;
	
	private StorageManager() {}

	/**
	 * Returns the Singleton.
	 *
	 * @return the instance
	 */
	public static synchronized StorageManager getInstance() {
		if (instance == null) {
			instance = new StorageManager();
		}
		return instance;
	}

	public static Object getMutexObject(DBContextType type) {
		return (type == DBContextType.APP) ? APP_DB_MUTEX : EVENT_DB_MUTEX;
	}

	public static String getEventDBName() {
		return getEventDBName(null);
	}

	/**
	 * A null argument falls back to the active event; returns null when neither is set. Example:
	 * "abc" gives "abc.sqlite3".
	 */
	public static String getEventDBName(String eventOid) {
		if (eventOid == null) {
			eventOid = activeEventOid;
		}

		if (eventOid == null) {
			return null;
		}

		return eventOid + ".sqlite3";
	}

	public static String getEventDBSourceName(String eventOid) {
		if (eventOid == null) {
			return null;
		}
		return "database-" + eventOid + ".db";
	}

	/**
	 * Sets the oid of the active event database.
	 *
	 * @param eventOid
	 *            - the eventOid to set the database id
	 */
	public static void setEventDatabaseOid(String eventOid) {
		activeEventOid = eventOid;
	}

	public static String getEventDatabaseOid() {
		return activeEventOid;
	}
	
	public DatabaseQueryHelper getDatabaseQueryHelper(){
		if(queryHelper == null){
			queryHelper = new DatabaseQueryHelper();
		}
		
		return queryHelper;
	}

	/**
	 * Locks the event mutex even when the context resolves to the app database.
	 */
	protected SQLiteDatabaseHolder getWritableDatabaseForDBContext(DBContext dbContext) {
		uiThreadCheck();
		synchronized (getMutexObject(DBContextType.EVENT)) {
			DatabaseHelper helper = getDatabaseOpenHelper(dbContext);
			return (helper != null) ? helper.getWritableDatabase() : null;
		}
	}

	/**
	 * Takes no lock here; the helper getters synchronize only around creating or looking up the
	 * helper.
	 */
	protected SQLiteDatabaseHolder getWritableDatabaseForDBContext(DBContextType dbContext) {
		DatabaseHelper helper = (DBContextType.EVENT.equals(dbContext)) ? getDatabaseOpenHelper(dbContext) : getAppDatabaseOpenHelper();
		return (helper != null) ? helper.getWritableDatabase() : null;
	}

	/**
	 * Get an open event db
	 *
	 * @return a writable SQLiteDatabase
	 */
	public SQLiteDatabaseHolder getWritableDatabase() {
		uiThreadCheck();
		return getWritableDatabaseForDBContext(DBContextType.EVENT);
	}

	/**
	 * Get the app db helper, creating it if needed.
	 *
	 * @return the app database helper
	 */
	protected DatabaseHelper getAppDatabaseOpenHelper() {
		synchronized (APP_DB_MUTEX) {
			if (appDatabaseHelper == null) {
				appDatabaseHelper = new AppDatabaseOpenHelper(ApplicationDelegate.getContext());
			}
			
			return appDatabaseHelper;
		}
	}

	/**
	 * Get the event db helper, creating it if needed.
	 *
	 * @param dbContext DBContext for the specified database.
	 * @return the event database helper, or null if there is no event
	 */
	public DatabaseHelper getEventDatabaseOpenHelper(DBContext dbContext) {
		// The event oid is the map key; a null oid means no event database can be opened.
		String databaseName = (dbContext.getEventOid() != null) ? dbContext.getEventOid() : null;

		if (null == databaseName) {
			return null;
		}

		EventDatabaseOpenHelper helper;
		synchronized (EVENT_DB_MUTEX) {
			// Helpers are cached per oid, so repeat calls share one open connection until it is
			// closed or reloaded.
			if (eventDatabases.get(databaseName) == null) {
				helper = new EventDatabaseOpenHelper(ApplicationDelegate.getContext(), databaseName);

				// Don't open the event database if it wasn't opened with an event.
				if (helper.getDBName() == null) {
					CCLogger.warn(TAG, "getEventDatabaseOpenHelper: ", "attempted to open event database without event");
					return null;
				}

				eventDatabases.put(databaseName, helper);
			}

			return eventDatabases.get(databaseName);
		}
	}

	protected DatabaseHelper getDatabaseOpenHelper(DBContextType dbContext) {
		if (DBContextType.APP == dbContext) {
			return getAppDatabaseOpenHelper(); 
		}

		DBContext ctx = getCurrentDbContext();
		if (ctx == null) {
			return null;
		}

		return getDatabaseOpenHelper(ctx);
	}

	protected DatabaseHelper getDatabaseOpenHelper(DBContext dbContext) {

		if (dbContext instanceof AppDb) {
			return getAppDatabaseOpenHelper(); 
		} else {
			return getEventDatabaseOpenHelper(dbContext);
		}
	}

	/**
	 * Closes an open event database
	 *
	 * @param databaseName
	 *            is the id of the event database
	 */
	public void closeEventDatabase(String databaseName) {
		if (databaseName == null) {
            CCLogger.warn(TAG, "event oid is null");
			return;
        }

		DBContext dbContext = new EventDb(databaseName);
		closeEventDatabase(dbContext);
	}

	/**
	 *
	 * @param dbContext
	 *            DBContext for the database that needs to be closed
	 */
	public void closeEventDatabase(DBContext dbContext) {

		// The map lookup, the close and the remove happen under the event mutex.
		synchronized (getMutexObject(DBContextType.EVENT)) {
			if (eventDatabases.get(dbContext.getEventOid()) != null) {
				eventDatabases.get(dbContext.getEventOid()).close();

				eventDatabases.remove(dbContext.getEventOid());
			}
		}
	}

	public void closeAppDatabase() {
		forceReloadAppDatabase();
	}

	/**
	 * Close the given event database and the app database so that they are reopened with fresh connections on next access.
	 *
	 * @param dbContext
	 *            {@link DBContext} object referencing the target database
	 */
	public void forceReloadDatabase(DBContext dbContext) {

		String dbName = dbContext.getEventOid();
		if (dbName != null ) {
			closeEventDatabase(dbContext);
		}

		forceReloadAppDatabase();

	}

	public void forceReloadAppDatabase() {
		synchronized (APP_DB_MUTEX) {
			if (appDatabaseHelper != null) {
				appDatabaseHelper.close();
				appDatabaseHelper = null;
			}
		}
	}

	/**
	 *Create the path and .nomedia file in the assets directory to protect the media gallery from loading any media into the gallery
	 */
	public static void initAssetFileSystem() {
		String assetPath = FileManager.getAssetAbsolutePath();
		try {
			File assetDir = new File(assetPath);
			if (!assetDir.exists()) {
				if(!assetDir.mkdirs())
					CCLogger.error("StorageManager failed to make asset file path directory");
			}

			// The name is appended to assetPath directly, so the path is expected to end with a
			// separator. If the file already exists, createNewFile leaves it in place.
			new File(assetPath + ".nomedia").createNewFile();

		} catch (Exception e) {
			CCLogger.error(TAG, "initAssetFileSystem", String.format("Error - failed to create .nomedia file. assetPath = %s Error message = %s",
					assetPath, e.getLocalizedMessage()), e );
		}
	}

	private DBContext getCurrentDbContext() {
		if (StorageManager.activeEventOid == null) {
			return null;
		}

		return new EventDb(StorageManager.activeEventOid);
	}

	/**
	 * Only logs with a stack trace; access from the main thread still proceeds.
	 */
	private static void uiThreadCheck() {
		if(ThreadUtil.isOnMainThread()) {
			CCLogger.error(TAG, "query: ", "database access from UI thread.  This is known to cause lockups.  In the future this will throw an exception.", new Throwable("Database access from UI thread"));
		}
	}
}
