/*
 * Exposes the game tables of GameDatabaseHelper to content resolvers under a single authority.
 * Each request URI goes through uriMatcher and getTableName, which throws on unknown paths. The
 * operation then runs on a writable holder from the shared static helper. Successful writes call
 * notifyChange on the request URI, and query registers its cursor on that same URI, so observers
 * of a URI hear when rows behind it change. onCreate must run before any request, since it is what
 * sets the helper.
 */
package com.pelnenix.bearing.game.content;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.game.db.GameDatabaseHelper;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.ConcurrentModificationException;

public class GameContentProvider extends ContentProvider { 
	
	private static final String TAG = "GameContentProvider";

	/**
	 * Static helper set by onCreate and shared by every instance of this provider; each operation
	 * reads it and assumes it has already been set.
	 */
	private static GameDatabaseHelper database;
	
	/**
	 * Collection path for a table, e.g. "achievements" gives "game/achievements/". getUri and the
	 * matcher both use it, so the table names here and in GameDatabaseHelper must agree.
	 */
	private static String getBasePath(String table) {
		String basePath = "game/%s/";
		
		return String.format(basePath, table);
	}
	
	/**
	 * The "#" wildcard makes UriMatcher accept one numeric segment, so "game/achievements/7"
	 * matches ACHIEVEMENT_ITEM. The id only picks the table in getTableName; rows are still chosen
	 * by the caller's selection alone.
	 */
	private static String getItemBasePath(String table) {
		String itemBasePath = "game/%s/#";
		
		return String.format(itemBasePath, table);
	}
	
	/**
	 * Update paths put "update" before the table name, giving a URI apart from the collection URI.
	 * Only player and player_progress register one, and getType tells them apart.
	 */
	private static String getUpdateBasePath(String table) {
		String updateBasePath = "game/update/%s/";
		
		return String.format(updateBasePath, table);
	}
	
	/**
	 * Collection URI used by callers for query and insert; insert also builds the row URIs it
	 * returns from it.
	 */
	public static Uri getUri(String table) {
		return Uri.parse("content://" + AUTHORITY + "/" + getBasePath(table));
	}
	
	public static Uri getUpdateUri(String table) {
		return Uri.parse("content://" + AUTHORITY + "/" + getUpdateBasePath(table));
	}

    // Used for the UriMatcher
	private static final int ACHIEVEMENTS = 100;
	private static final int ACHIEVEMENT_ITEM = 200;
	private static final int CATEGORIES = 101;
	private static final int CATEGORY_ITEM = 201;
	private static final int GAME_INFO = 102;
	private static final int GAME_INFO_ITEM = 202;
	private static final int RULE_ACTIONS = 103;
	private static final int RULE_ACTION_ITEM = 203;
	private static final int PLAYER_PROGRESS = 104;
	private static final int PLAYER_PROGRESS_ITEM = 204;
	private static final int UPDATE_PLAYER_PROGRESS = 304;
	private static final int PLAYER = 105;
	private static final int PLAYER_ITEM = 205;
	private static final int UPDATE_PLAYER = 305;
	private static final int PLAYER_ACTIONS = 106;
	private static final int PLAYER_ACTION_ITEM = 206;

	private static final String AUTHORITY = "com.pelnenix.app5ccwg0S7O4.game.provider";
	/**
	 * Built once in the static block; an unmatched URI gives NO_MATCH, which getTableName turns
	 * into IllegalArgumentException. Codes 100 to 106 are collections, 200 to 206 single items and
	 * 304 to 305 update URIs; all codes of one table share the last digit.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		uriMatcher.addURI(AUTHORITY, getBasePath("achievements"), ACHIEVEMENTS);
		uriMatcher.addURI(AUTHORITY, getItemBasePath("achievements"), ACHIEVEMENT_ITEM);
		uriMatcher.addURI(AUTHORITY, getBasePath("categories"), CATEGORIES);
		uriMatcher.addURI(AUTHORITY, getItemBasePath("categories"), CATEGORY_ITEM);
		uriMatcher.addURI(AUTHORITY, getBasePath("game_info"), GAME_INFO);
		uriMatcher.addURI(AUTHORITY, getItemBasePath("game_info"), GAME_INFO_ITEM);
		uriMatcher.addURI(AUTHORITY, getBasePath("rule_actions"), RULE_ACTIONS);
		uriMatcher.addURI(AUTHORITY, getItemBasePath("rule_actions"), RULE_ACTION_ITEM);
		uriMatcher.addURI(AUTHORITY, getBasePath("player_progress"), PLAYER_PROGRESS);
		uriMatcher.addURI(AUTHORITY, getItemBasePath("player_progress"), PLAYER_PROGRESS_ITEM);
		uriMatcher.addURI(AUTHORITY, getUpdateBasePath("player_progress"), UPDATE_PLAYER_PROGRESS);
		uriMatcher.addURI(AUTHORITY, getBasePath("player"), PLAYER);
		uriMatcher.addURI(AUTHORITY, getItemBasePath("player"), PLAYER_ITEM);
		uriMatcher.addURI(AUTHORITY, getUpdateBasePath("player"), UPDATE_PLAYER);
		uriMatcher.addURI(AUTHORITY, getBasePath("player_actions"), PLAYER_ACTIONS);
		uriMatcher.addURI(AUTHORITY, getItemBasePath("player_actions"), PLAYER_ACTION_ITEM);
	}

	@Override
	public boolean onCreate() {
		// The helper opens no database here; the first request opens it, and encrypts it if
		// needed, through getWritableDatabase.
		database = new GameDatabaseHelper(getContext());
		return false;
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		
		String tableName = getTableName(uri);

		// Reads go through the same writable holder as writes.
		SQLiteDatabaseHolder d = database.getWritableDatabase();
		Cursor cursor;
		// The cast to Object lets the holder be tested against android SQLiteDatabase. When it is
		// one, the call goes through SQLiteInstrumentation; otherwise it goes straight to the
		// holder. Every operation below repeats this split.
		if (!((Object) d instanceof SQLiteDatabase)) {
			cursor = d.query(tableName, projection, selection, selectionArgs,
					null, null, sortOrder);
		} else {			
			SQLiteDatabase db = (SQLiteDatabase) (Object) d;
			cursor = SQLiteInstrumentation.query(db, tableName, projection, selection, selectionArgs, null, null, sortOrder);
		}
		
		if (cursor != null) {
			ContentResolver cr = getContentResolver();
			if (cr != null) {
				// Registering the request URI lets anyone observing this cursor be told when a
				// later write calls notifyChange with the same URI.
				cursor.setNotificationUri(cr, uri);
			}
		}

		return cursor;
    }

	@Override
	public String getType(Uri uri) {
		// Only the two update URIs have a type; collection, item and unmatched URIs all return
		// null.
		int uriType = uriMatcher.match(uri);
		switch(uriType) {
		case UPDATE_PLAYER:
			return "playerUpdateType";
		case UPDATE_PLAYER_PROGRESS:
			return "playerProgressUpdateType";
		default:
			return null;
		}			
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String tableName = getTableName(uri);

		long id;
		SQLiteDatabaseHolder d = database.getWritableDatabase();
		if (!((Object) d instanceof SQLiteDatabase)) {
			id = d.insert(tableName, null, values);
		} else {
			SQLiteDatabase db = (SQLiteDatabase) (Object) d;			
			id = SQLiteInstrumentation.insert(db, tableName, null, values);
		}
		
		// Uri.EMPTY marks a failed insert (id -1), and then no notification is sent. On success,
		// row id 12 in player gives ".../game/player/12". That URI is built from the table name,
		// so inserting through an update URI still returns a plain row URI.
		Uri newUri = Uri.EMPTY;
		if (id >= 0) {
			newUri = ContentUris.withAppendedId(getUri(tableName), id);
			notifyChange(uri);
		}
		
		return newUri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String tableName = getTableName(uri);
		int rowDeleted = 0;
		SQLiteDatabaseHolder d = database.getWritableDatabase();
		// Any exception from the delete is logged and swallowed, so a failure reports 0 rows and
		// sends no notification. getTableName runs before the try, so an unknown URI still throws.
		try {
			if (!((Object) d instanceof SQLiteDatabase)) {
				rowDeleted = d.delete(tableName, selection, selectionArgs);
			} else {			
				SQLiteDatabase db = (SQLiteDatabase) (Object) d;
				rowDeleted = SQLiteInstrumentation.delete(db, tableName, selection, selectionArgs);
			}
		} catch (Exception e) {
			CCLogger.error(TAG, e.getMessage());
		}
		
		if (rowDeleted > 0) {
			notifyChange(uri);
		}
		
		return rowDeleted;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		// Unlike delete, exceptions from update reach the caller.
		String tableName = getTableName(uri);
		int rowUpdated = 0;
		SQLiteDatabaseHolder d = database.getWritableDatabase();
		if (!((Object) d instanceof SQLiteDatabase)) {
			rowUpdated = d.update(tableName, values, selection, selectionArgs);
		} else {			
			SQLiteDatabase db = (SQLiteDatabase) (Object) d;
			rowUpdated = SQLiteInstrumentation.update(db, tableName, values, selection, selectionArgs);
		}
		
		if (rowUpdated > 0) {
			notifyChange(uri);
		}
		
		return rowUpdated;
	}
	
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		String tableName = getTableName(uri);
		
		SQLiteDatabaseHolder d = database.getWritableDatabase();
		// All rows go in one transaction. setTransactionSuccessful is reached only when the loop
		// ends without an exception; endTransaction in finally then commits, or else rolls back
		// every row inserted so far.
		d.beginTransaction();
		
		int success = 0;
		try {
			for (ContentValues value: values) {
				long id;
				if (!((Object) d instanceof SQLiteDatabase)) {
					id = d.insertOrThrow(tableName, null, value);
				} else {			
					SQLiteDatabase db = (SQLiteDatabase) (Object) d;
					id = SQLiteInstrumentation.insertOrThrow(db, tableName, null, value);
				}
				
				if (id < 0) {
					// An exception will be thrown before here. Just being safe.
					break;
				}
				
				success++;
			}
			
			if (success >= 0) {
				d.setTransactionSuccessful();
				notifyChange(uri);
			}
		} finally {
			d.endTransaction();
		}
		// Returns the number of rows inserted before the loop ended, e.g. 3 for three values. An
		// empty array still commits, notifies and returns 0.
		return success;
	}
	
	/**
	 * Maps the collection, item and update codes of one table to the same table name. Any other
	 * URI throws IllegalArgumentException; every caller runs this before touching the database.
	 */
	private String getTableName(Uri uri) {
		String tableName;
		switch (uriMatcher.match(uri)) {
		case ACHIEVEMENTS:
		case ACHIEVEMENT_ITEM:
			tableName = GameDatabaseHelper.ACHIEVEMENTS_TABLE;
			break;
		case CATEGORIES:
		case CATEGORY_ITEM:
			tableName = GameDatabaseHelper.CATEGORIES_TABLE;
			break;
		case GAME_INFO:
		case GAME_INFO_ITEM:
			tableName = GameDatabaseHelper.GAME_INFO_TABLE;
			break;
		case RULE_ACTIONS:
		case RULE_ACTION_ITEM:
			tableName = GameDatabaseHelper.RULE_ACTIONS_TABLE;
			break;
		case PLAYER_PROGRESS:
		case PLAYER_PROGRESS_ITEM:
		case UPDATE_PLAYER_PROGRESS:
			tableName = GameDatabaseHelper.PLAYER_PROGRESS_TABLE;
			break;
		case PLAYER:
		case PLAYER_ITEM:
		case UPDATE_PLAYER:
			tableName = GameDatabaseHelper.PLAYER_TABLE;
			break;
		case PLAYER_ACTIONS:
		case PLAYER_ACTION_ITEM:
			tableName = GameDatabaseHelper.PLAYER_ACTIONS_TABLE;
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		return tableName;
	}
	
	private ContentResolver getContentResolver() {
		// getContext is null until the provider is attached, so callers must handle a null
		// resolver.
		if (getContext() == null) {
			return null;
		}
		
		return getContext().getContentResolver();
	}
	
	private void notifyChange(Uri uri) {
		ContentResolver cr = getContentResolver();
		if (cr != null) {
			try {
				// The null observer excludes nobody from the notification. A
				// ConcurrentModificationException is swallowed, so a failed notification does not
				// fail a write that is already done.
				cr.notifyChange(uri, null);
			} catch (ConcurrentModificationException e) {
				
			}
		}
	}

}
