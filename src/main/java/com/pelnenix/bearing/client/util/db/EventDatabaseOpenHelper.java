/*
 * Opens an event's encrypted database, with the file name and path derived from the event oid. The
 * database password is kept in preferences, encrypted under a keystore key whose alias is built
 * from the oid. onUpgrade first runs the superclass upgrade, then adds columns in steps that fall
 * through from the old version. Each step probes a column with a SELECT and runs ALTER TABLE only
 * if the probe throws SQLiteException. The version 0–1 step also clears attendee rows and their
 * last-sync setting once the column has been added.
 */
package com.pelnenix.bearing.client.util.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import android.text.TextUtils;

import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.util.KeyStoreHelper;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

@Deprecated
public class EventDatabaseOpenHelper extends DatabaseHelper {
    /**
     * Keys the database name, file path, keystore alias and stored password entry.
     */
    private String eventOid;

    public EventDatabaseOpenHelper(Context context, String eventOid) {
        super(context, StorageManager.getEventDBName(eventOid), null, 1);
        this.eventOid = eventOid;
        // Called explicitly here because eventOid is only set after the super constructor has
        // returned.
        init(context);
    }

    @Override
    protected void init(Context context) {
        // Skips setup for any call made while eventOid is still unset.
        if (eventOid==null) {
            return;
        }
        super.init(context);
    }

    @Override
    public com.pelnenix.bearing.client.annotation.DBContext.DBContextType getDBContextType() {
        return com.pelnenix.bearing.client.annotation.DBContext.DBContextType.EVENT;
    }

    @Override
    public String getDBName() {
        return StorageManager.getEventDBName(eventOid);
    }

    @Override
    protected String getFullDBPath() {
        return getEventDBFullPathForOid(eventOid);
    }

    @Override
    protected String getEventOid() {
        return eventOid;
    }

    /**
     * Returns null when no encrypted password is stored or when the keystore no longer holds the
     * "db-encrypted-password-<oid>" key.
     */
    @Override
    protected String getDatabasePassword() {
        String outVal = null;
        String encrypted = PreferencesHelper.getDbEncryptedPassword(eventOid);
        boolean isEmpty = TextUtils.isEmpty(encrypted);
        if (!isEmpty) {
            String keyAlias = String.format("db-encrypted-password-%s", eventOid);
            KeyStoreHelper khelper = new KeyStoreHelper();
            boolean keyExists = khelper.isKeyExisting(keyAlias);
            if (keyExists) {
                outVal = khelper.decryptData(keyAlias, encrypted);
            }
        }
        return outVal;
    }

    /**
     * Returns true only when a password is given, the key is available, and encryption yields
     * non-empty text. The value stored in preferences comes from a second encryptData call.
     */
    @Override
    protected boolean setDatabasePassword(String password) {
        boolean outVal = false;
        boolean isEmpty = TextUtils.isEmpty(password);
        if (!isEmpty) {
            String keyAlias = String.format("db-encrypted-password-%s", eventOid);
            KeyStoreHelper khelper = new KeyStoreHelper();
            boolean keyExists = khelper.createKey(keyAlias);
            if (keyExists) {
                String encrypted = khelper.encryptData(keyAlias, password);
                if (!TextUtils.isEmpty(encrypted)) {
                    PreferencesHelper.setDbEncryptedPassword(eventOid, khelper.encryptData(keyAlias, password));
                    outVal = true;
                }
            }
        }
        return outVal;
    }

    /**
     * The cases have no break, so steps fall through. An oldVersion of 0 or 1 runs all three
     * steps, 2 runs the last two, 3 runs only the last, and any other value does nothing.
     */
    @Override
    public void onUpgrade(SQLiteDatabaseHolder db, int oldVersion, int newVersion) {
        super.onUpgrade(db, oldVersion, newVersion);
        switch (oldVersion) {
            case 0:
            case 1: {
                try {
                    // Selecting a missing column throws SQLiteException, which triggers the
                    // addition. If the column already exists, the step does nothing, so repeating
                    // it is harmless.
                    String checkAttendeesVisibleOnListQuery = "SELECT visible_on_attendee_list FROM Attendees";
                    if (!((Object) db instanceof SQLiteDatabase)) {
                        db.rawQuery(checkAttendeesVisibleOnListQuery, null);
                    } else {
                        SQLiteInstrumentation.rawQuery((SQLiteDatabase) (Object) db, checkAttendeesVisibleOnListQuery, null);
                    }
                } catch (SQLiteException e) {
                    // Existing rows get 't' for the new column through its DEFAULT.
                    String addAttendeesVisibleOnListQuery = "ALTER TABLE Attendees ADD COLUMN 'visible_on_attendee_list' boolean DEFAULT ('t')";
                    if (!((Object) db instanceof SQLiteDatabase)) {
                        db.execSQL(addAttendeesVisibleOnListQuery);
                    } else {
                        SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) db, addAttendeesVisibleOnListQuery);
                    }

                    // Attendee rows and the attendeesLastSyncDate setting are removed together, so
                    // no sync date is left behind for data that has been deleted.
                    String clearAttendeesInEventDBQuery = String.format("DELETE FROM %s", "attendees");
                    if (!((Object) db instanceof SQLiteDatabase)) {
                        db.execSQL(clearAttendeesInEventDBQuery);
                    } else {
                        SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) db, clearAttendeesInEventDBQuery);
                    }

                    String clearAttendeesLastSyncQuery = String.format("DELETE FROM %s where %s = '%s'", "event_settings", "attribute_name", "attendeesLastSyncDate");
                    if (!((Object) db instanceof SQLiteDatabase)) {
                        db.execSQL(clearAttendeesLastSyncQuery);
                    } else {
                        SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) db, clearAttendeesLastSyncQuery);
                    }
                }
            }
            case 2: {
                try {
                    // Adds a nullable sort_index text column to Attendees when the probe shows it
                    // is missing.
                    String checkAttendeesSortIndexQuery = "SELECT sort_index FROM Attendees";
                    if (!((Object) db instanceof SQLiteDatabase)) {
                        db.rawQuery(checkAttendeesSortIndexQuery, null);
                    } else {
                        SQLiteInstrumentation.rawQuery((SQLiteDatabase) (Object) db, checkAttendeesSortIndexQuery, null);
                    }
                } catch (SQLiteException e) {
                    String addAttendeesSortIndexQuery = "ALTER TABLE Attendees ADD COLUMN 'sort_index' varchar(255)";
                    if (!((Object) db instanceof SQLiteDatabase)) {
                        db.execSQL(addAttendeesSortIndexQuery);
                    } else {
                        SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) db, addAttendeesSortIndexQuery);
                    }
                }
            }
            case 3: {
                try {
                // Adds lead_retrieval_survey_oid to organizations when the probe shows it is
                // missing.
                String checkOrgsSurveyQuery = "SELECT lead_retrieval_survey_oid FROM organizations";
                if (!((Object) db instanceof SQLiteDatabase)) {
                    db.rawQuery(checkOrgsSurveyQuery, null);
                } else {
                    SQLiteInstrumentation.rawQuery((SQLiteDatabase) (Object) db, checkOrgsSurveyQuery, null);
                }
                } catch (SQLiteException e) {
                    String addOrgsSurveyQuery = "ALTER TABLE organizations ADD COLUMN 'lead_retrieval_survey_oid' varchar(255)";
                    if (!((Object) db instanceof SQLiteDatabase)) {
                        db.execSQL(addOrgsSurveyQuery);
                    } else {
                        SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) db, addOrgsSurveyQuery);
                    }
                }
            }
            default: {
                break;
            }
        }
    }
}
