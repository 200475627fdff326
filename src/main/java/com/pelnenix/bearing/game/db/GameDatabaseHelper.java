/*
 * Opens and shapes the encrypted game.db through the SQLCipher open helper. onCreate builds the
 * seven game tables plus game_version, but only when the "game" feature is on. onUpgrade drops
 * them all and calls onCreate, so a version change discards stored game data. onOpen treats the
 * game_version table, checked by the inner GameVersion, as the sign that the tables exist, and
 * rebuilds them when it is absent. getWritableDatabase encrypts the file on first use and wraps
 * each handle in an SQLCipherDatabase, which GameContentProvider uses for every request.
 */
package com.pelnenix.bearing.game.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.util.db.CipherHelper;
import com.pelnenix.bearing.client.util.db.database.SQLCipherDatabase;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.exception.DatabaseException;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DbUtility;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;

public class GameDatabaseHelper extends SQLiteOpenHelper {

	public static final String TAG = "GameDatabaseHelper";
		
	/**
	 * Raising this number makes the next open run onUpgrade, which drops and recreates every game
	 * table.
	 */
	public static final int DB_VERSION = 13;

	/**
	 * These names are also URI path segments in GameContentProvider, so renaming one changes its
	 * URIs.
	 */
	public static final String ACHIEVEMENTS_TABLE = "achievements";
	public static final String CATEGORIES_TABLE = "categories";
	public static final String GAME_INFO_TABLE = "game_info";
	public static final String RULE_ACTIONS_TABLE = "rule_actions";
	public static final String PLAYER_PROGRESS_TABLE = "player_progress";
	public static final String PLAYER_TABLE = "player";
	public static final String PLAYER_ACTIONS_TABLE = "player_actions";
	public static final String GAME_VERSION_TABLE = "game_version";

	/**
	 * Set once encryption is confirmed or done, so later calls skip the file check. It stays false
	 * after a failed encryption, so the next call retries.
	 */
	private boolean isEncrypted = false;
	
	/**
	 * Used by onCreate to write the version row and by onOpen to detect whether the game tables
	 * were built.
	 */
	GameVersion gameVersion;
	
	public GameDatabaseHelper(Context context) {
		super(context, "game.db", null, DB_VERSION);
		
		// The libraries are loaded in the constructor, before any call can open the database.
		CipherHelper cipherHelper = new CipherHelper();
		cipherHelper.loadLibs(context);
		gameVersion = new GameVersion();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// With the feature off no tables are created, yet the version is still recorded, so
		// onOpen builds them once the feature is turned on.
		if (ApplicationSettings.isFeatureEnabled("game")) {
			// The database is cast to Object for an instanceof test against android
			// SQLiteDatabase. Each statement below then runs the same SQL either directly or
			// through SQLiteInstrumentation.
			boolean sqliteDb = (Object) db instanceof android.database.sqlite.SQLiteDatabase;
			//Table not existed -> create new ones
			if (!sqliteDb) {
				// event_oid is NOT NULL in every game table, but no table declares a primary key
				// or UNIQUE column, so duplicate rows are accepted.
				db.execSQL("CREATE TABLE " + ACHIEVEMENTS_TABLE + " (event_oid " + "varchar(255)"
						+ " NOT NULL," 
						+ "uid varchar(255) NOT NULL,"
						+ "category_uid " + " varchar(255) NOT NULL,"
						+ "name varchar(255) NOT NULL,"
						+ "completion_title varchar(255) NOT NULL,"
						+ "completion_text text," 
						+ "points INTEGER,"
						+ "position INTEGER)");
			} else {
				SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "CREATE TABLE " + ACHIEVEMENTS_TABLE + " (event_oid " + "varchar(255)"
								+ " NOT NULL," 
								+ "uid varchar(255) NOT NULL,"
								+ "category_uid " + " varchar(255) NOT NULL,"
								+ "name varchar(255) NOT NULL,"
								+ "completion_title varchar(255) NOT NULL,"
								+ "completion_text text," 
								+ "points INTEGER,"
								+ "position INTEGER)");
			}
			if (!sqliteDb) {
				db.execSQL("CREATE TABLE " + CATEGORIES_TABLE + " (event_oid " + "varchar(255)"
						+ " NOT NULL," + "uid varchar(255) NOT NULL," + "name varchar("
						+ "255) NOT NULL," + "position INTEGER)");
			} else {
				SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "CREATE TABLE " + CATEGORIES_TABLE + " (event_oid " + "varchar(255)"
						+ " NOT NULL," + "uid varchar(255) NOT NULL," + "name varchar("
						+ "255) NOT NULL," + "position INTEGER)");				
			}
			
			if (!sqliteDb) {
				db.execSQL("CREATE TABLE " + GAME_INFO_TABLE + " (event_oid " + "varchar(255"
						+ ")" + " NOT NULL," + "enabled INTEGER,"
						+ "ends_at datetime,"
						+ "end_date datetime," 
						+ "end_time datetime,"
						+ "time_zone varchar(255))");
			} else {
				SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "CREATE TABLE " + GAME_INFO_TABLE + " (event_oid " + "varchar(255"
						+ ")" + " NOT NULL," + "enabled INTEGER,"
						+ "ends_at datetime,"
						+ "end_date datetime," 
						+ "end_time datetime,"
						+ "time_zone varchar(255))");				
			}
			
			if (!sqliteDb) {
				db.execSQL("CREATE TABLE " + RULE_ACTIONS_TABLE + "(event_oid " + "varchar(255"
						+ ")" + " NOT NULL," + "achievement_uid varchar(255) NOT NULL,"
						+ "trigger_name varchar(255) NOT NULL," + "times INTEGER)");
			} else {
				SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "CREATE TABLE " + RULE_ACTIONS_TABLE + "(event_oid " + "varchar(255"
						+ ")" + " NOT NULL," + "achievement_uid varchar(255) NOT NULL,"
						+ "trigger_name varchar(255) NOT NULL," + "times INTEGER)");
			}
			
			if (!sqliteDb) {
				// In player only event_oid is NOT NULL; score becomes 0 when an insert leaves it
				// out.
				db.execSQL("CREATE TABLE " + PLAYER_TABLE + " ("
						+ "event_oid " + "varchar(255)" + " NOT NULL,"
						+ "uuid " + "varchar(255)," 
						+ "anonymous_access_token " + "varchar(255)," 
						+ "rank integer," 
						+ "score integer default 0," 
						+ "player_visible boolean," 
						+ "visible boolean," 
						+ "game_opt_out boolean,"
						+ "is_local boolean)");			
			} else {
				SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "CREATE TABLE " + PLAYER_TABLE + " ("
						+ "event_oid " + "varchar(255)" + " NOT NULL,"
						+ "uuid " + "varchar(255)," 
						+ "anonymous_access_token " + "varchar(255)," 
						+ "rank integer," 
						+ "score integer default 0," 
						+ "player_visible boolean," 
						+ "visible boolean," 
						+ "game_opt_out boolean,"
						+ "is_local boolean)");
			}
			
			if (!sqliteDb) {
				db.execSQL("CREATE TABLE " + PLAYER_PROGRESS_TABLE + " (event_oid " + "varchar(255"
						+ ")" + " NOT NULL," + "player_uuid varchar(255) NOT NULL,"
						+ "achievement_uid varchar(255) NOT NULL,"
						+ "trigger_name varchar(255) NOT NULL," + "total INTEGER,"
						+ "completed INTEGER)");
			} else {
				SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "CREATE TABLE " + PLAYER_PROGRESS_TABLE + " (event_oid " + "varchar(255"
						+ ")" + " NOT NULL," + "player_uuid varchar(255) NOT NULL,"
						+ "achievement_uid varchar(255) NOT NULL,"
						+ "trigger_name varchar(255) NOT NULL," + "total INTEGER,"
						+ "completed INTEGER)");				
			}
						
			if (!sqliteDb) {
				db.execSQL("CREATE TABLE " + PLAYER_ACTIONS_TABLE + " (event_oid varchar("
						+ "255)" + " NOT NULL," 
						+ "player_uuid varchar(255) NOT NULL," 
						+ "uuid varchar(255) NOT NULL," 
						+ "trigger_name varchar("
						+ "255) NOT NULL," 
						+ "triggered_at varchar(255) NOT NULL)");
			} else {
				SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "CREATE TABLE " + PLAYER_ACTIONS_TABLE + " (event_oid varchar("
								+ "255)" + " NOT NULL," 
								+ "player_uuid varchar(255) NOT NULL," 
								+ "uuid varchar(255) NOT NULL," 
								+ "trigger_name varchar("
								+ "255) NOT NULL," 
								+ "triggered_at varchar(255) NOT NULL)");
			}
			
			if (!sqliteDb) {
				// Only game_version uses IF NOT EXISTS. The other CREATE statements fail if their
				// table already exists, so rebuilding goes through onUpgrade, which drops them
				// first.
				db.execSQL("CREATE TABLE IF NOT EXISTS " + GAME_VERSION_TABLE + " (game_db_version real)");
			} else {
				SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "CREATE TABLE IF NOT EXISTS " + GAME_VERSION_TABLE + " (game_db_version real)");
			}
			
			// Runs after game_version is created, since insertVersion quietly skips when that
			// table is missing.
			gameVersion.insertVersion(db);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// With the feature off nothing is dropped or rebuilt, and existing game tables keep their
		// rows.
		if (!ApplicationSettings.isFeatureEnabled("game")) {
			return;
		}
		
		boolean sqliteDb = (Object) db instanceof android.database.sqlite.SQLiteDatabase;
		if (!sqliteDb) {
	        db.execSQL("DROP TABLE IF EXISTS " + ACHIEVEMENTS_TABLE);
		} else {
			SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "DROP TABLE IF EXISTS " + ACHIEVEMENTS_TABLE);
		}
		if (!sqliteDb) {
	        db.execSQL("DROP TABLE IF EXISTS " + CATEGORIES_TABLE);
		} else {
			SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "DROP TABLE IF EXISTS " + CATEGORIES_TABLE);			
		}
		if (!sqliteDb) {
	        db.execSQL("DROP TABLE IF EXISTS " + GAME_INFO_TABLE);
		} else {
			SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "DROP TABLE IF EXISTS " + GAME_INFO_TABLE);			
		}
		if (!sqliteDb) {
			db.execSQL("DROP TABLE IF EXISTS " + RULE_ACTIONS_TABLE);
		} else {
			SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "DROP TABLE IF EXISTS " + RULE_ACTIONS_TABLE);			
		}
		if (!sqliteDb) {
			db.execSQL("DROP TABLE IF EXISTS " + PLAYER_TABLE);
		} else {
			SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "DROP TABLE IF EXISTS " + PLAYER_TABLE);			
		}
		
		if (oldVersion == 1) {
			// Table only present in version 1
			if (!sqliteDb) {
				db.execSQL("DROP TABLE IF EXISTS user_progress");
			} else {
				SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "DROP TABLE IF EXISTS user_progress");				
			}
		}
		
		if (!sqliteDb) {
			db.execSQL("DROP TABLE IF EXISTS " + PLAYER_PROGRESS_TABLE);
		} else {
			SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "DROP TABLE IF EXISTS " + PLAYER_PROGRESS_TABLE);			
		}
		
		if (!sqliteDb) {
			db.execSQL("DROP TABLE IF EXISTS " + PLAYER_ACTIONS_TABLE);
		} else {
			SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "DROP TABLE IF EXISTS " + PLAYER_ACTIONS_TABLE);			
		}
		if (!sqliteDb) {
			db.execSQL("DROP TABLE IF EXISTS " + GAME_VERSION_TABLE);
		} else {
			SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "DROP TABLE IF EXISTS " + GAME_VERSION_TABLE);			
		}
		
		// All earlier game rows are lost here; onCreate recreates empty tables and writes a new
		// version row.
		onCreate(db);
	}
	
	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		// Builds the game tables when the database was created while the feature was off.
		if (ApplicationSettings.isFeatureEnabled("game") && !db.isReadOnly() && !gameVersion.hasTable(db)) {
			// Passing DB_VERSION as both versions keeps oldVersion away from 1, so only the named
			// game tables are dropped before onCreate rebuilds them.
			onUpgrade(db, DB_VERSION, DB_VERSION);
		}
	}

	/**
	 * Each call returns a new SQLCipherDatabase wrapper around the helper's writable database. The
	 * wrapper is opened with the app-level password once the file is encrypted.
	 */
	public SQLiteDatabaseHolder getWritableDatabase() {
		
		// isEncrypted is tested first, so DbUtility inspects the file only until the first
		// success.
		if (isEncrypted || DbUtility.isDatabaseEncrypted("game.db")) {
			// Already encrypted, nothing to do.
		} else {
			try {
				DbUtility.encryptDatabase("game.db");
			} catch (DatabaseException ex) {
				CCLogger.error(TAG, "getWritableDatabase: ", "encrypt database failed.", ex);
				// On failure the database is opened with an empty key instead of the app password.
				// isEncrypted stays false, so the next call tries encryption again.
				return new SQLCipherDatabase(super.getWritableDatabase(""));
			}
		}
		// Reached only when the file was found encrypted or encryption succeeded.
		isEncrypted = true;

        return new SQLCipherDatabase(super.getWritableDatabase(DbUtility.getAppLevelDatabasePassword()));
    }
	
	/**
	 * Manages the game_version table: writes its row and tests whether the table exists.
	 */
	class GameVersion {
		void insertVersion(SQLiteDatabase db) {
			// An SQLiteException while checking or inserting is swallowed, leaving the table
			// without a row.
			try {
				if (!hasTable(db)) {
					return;
				}

				ContentValues values = getVersion();
				boolean sqliteDb = (Object) db instanceof android.database.sqlite.SQLiteDatabase;
				if (!sqliteDb) {
					db.insert(GAME_VERSION_TABLE, null, values);
				} else {
					SQLiteInstrumentation.insert((android.database.sqlite.SQLiteDatabase) (Object) db, GAME_VERSION_TABLE, null, values);					
				}
			} catch (SQLiteException ex) {
				return;
			}
		}
		
		ContentValues getVersion() {
			int size = 1;
			ContentValues values = new ContentValues(size);

            // The stored value is fixed at 1.0 and does not follow DB_VERSION.
            float version = 1.0f;

			values.put("game_db_version", version);
			return values;
		}
		
		/**
		 * Looks the table up in sqlite_master with a bound name. Any SQLiteException counts as
		 * absent, and the cursor is closed in finally.
		 */
		private boolean hasTable(SQLiteDatabase db) {
			Cursor cursor = null;

			try {
				String query = "SELECT name FROM sqlite_master WHERE type='table' " + "AND name = ?";
				cursor = db.rawQuery(query, new String [] { GAME_VERSION_TABLE });
				return cursor != null && cursor.getCount() > 0;
			} catch (SQLiteException ex) {
				return false;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

	}
}
