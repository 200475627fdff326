package com.pelnenix.util;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.util.db.DatabaseHelper;
import com.pelnenix.exception.DatabaseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * The app level database password (shared by the app, scans and game databases) and the
 * encryption of a plain database file.
 */
public class DbUtility {

    private static final String TAG = DbUtility.class.getSimpleName();

    /** Key store alias and preference key of the app level password. */
    private static final String APP_DB_KEY_ALIAS = "app-db-encrypted-password";

    /** Every unencrypted SQLite file starts with these 16 bytes. */
    private static final byte[] PLAIN_HEADER = "SQLite format 3\0".getBytes(StandardCharsets.US_ASCII);

    /**
     * @return the app level password, or null when none is stored or its key is gone
     */
    public static String getAppLevelDatabasePassword() {
        // Preferences hold only the encrypted text, never the password itself.
        String encrypted = PreferencesHelper.getAppDbEncryptedPassword();
        if (TextUtils.isEmpty(encrypted)) {
            return null;
        }
        KeyStoreHelper keyStoreHelper = new KeyStoreHelper();
        // Encrypted text whose key is gone cannot be decrypted, so it counts as no password.
        if (!keyStoreHelper.isKeyExisting(APP_DB_KEY_ALIAS)) {
            return null;
        }
        return keyStoreHelper.decryptData(APP_DB_KEY_ALIAS, encrypted);
    }

    /**
     * Stores the app level password, encrypted with a key store key.
     *
     * @return true if it was stored
     */
    public static boolean setAppLevelDatabasePassword(String password) {
        if (TextUtils.isEmpty(password)) {
            return false;
        }
        KeyStoreHelper keyStoreHelper = new KeyStoreHelper();
        if (!keyStoreHelper.createKey(APP_DB_KEY_ALIAS)) {
            return false;
        }
        String encrypted = keyStoreHelper.encryptData(APP_DB_KEY_ALIAS, password);
        if (TextUtils.isEmpty(encrypted)) {
            return false;
        }
        PreferencesHelper.setAppDbEncryptedPassword(encrypted);
        return true;
    }

    /**
     * A database file counts as encrypted when it does not start with the plain SQLite header.
     * A missing or empty file is not encrypted.
     *
     * @param databaseName name of a database in the app's databases folder, e.g. "game.db"
     */
    public static boolean isDatabaseEncrypted(String databaseName) {
        File file = getContext().getDatabasePath(databaseName);
        if (!file.exists() || file.length() == 0) {
            return false;
        }
        // 16 bytes, the length of PLAIN_HEADER.
        byte[] header = new byte[PLAIN_HEADER.length];
        try (InputStream in = new FileInputStream(file)) {
            int read = in.read(header);
            // A file shorter than the header cannot be a plain database, so it counts as
            // encrypted.
            return read < header.length || !Arrays.equals(header, PLAIN_HEADER);
        } catch (IOException e) {
            CCLogger.error(TAG, "isDatabaseEncrypted", "cannot read " + file, e);
            // An unreadable file is reported as not encrypted.
            return false;
        }
    }

    /**
     * Re-writes a plain database file encrypted with the app level password (making one when none
     * is stored). A missing file needs nothing: it is created encrypted when first opened.
     *
     * @throws DatabaseException if the file could not be encrypted; it is then left as it was
     */
    public static void encryptDatabase(String databaseName) throws DatabaseException {
        Context context = getContext();
        File plain = context.getDatabasePath(databaseName);
        if (!plain.exists()) {
            return;
        }

        String password = getAppLevelDatabasePassword();
        if (TextUtils.isEmpty(password)) {
            // The new password is stored before the file is encrypted with it; otherwise the file
            // could not be opened again.
            password = DatabaseHelper.generateRandomDatabasePassword();
            if (!setAppLevelDatabasePassword(password)) {
                throw new DatabaseException("Unable to store a password for " + databaseName);
            }
        }

        // The copy is written beside the original, e.g. "game.db.encrypted". A leftover from an
        // earlier failed run is deleted first.
        File encrypted = new File(plain.getPath() + ".encrypted");
        encrypted.delete();
        SQLiteDatabase db = null;
        try {
            // The SQLCipher libraries must be loaded before any database is opened.
            SQLiteDatabase.loadLibs(context);
            db = SQLiteDatabase.openDatabase(plain.getPath(), "", null, SQLiteDatabase.OPEN_READWRITE);
            // Read before the export and set on the copy below, so the encrypted file keeps the
            // schema version.
            int version = db.getVersion();
            // The path and password are bound as arguments, so quotes in them need no escaping.
            db.execSQL("ATTACH DATABASE ? AS encrypted KEY ?", new Object[]{encrypted.getPath(), password});
            Cursor export = db.rawQuery("SELECT sqlcipher_export('encrypted')", null);
            // The export runs only when the query is stepped; moveToFirst does that.
            export.moveToFirst();
            export.close();
            db.execSQL("PRAGMA encrypted.user_version = " + version);
            db.execSQL("DETACH DATABASE encrypted");
        } catch (RuntimeException e) {
            // The partial copy is removed; the plain file has not been touched at this point.
            encrypted.delete();
            throw new DatabaseException("Unable to encrypt " + databaseName + ": " + e.getMessage(), e);
        } finally {
            if (db != null) {
                // Closed before the files are swapped below.
                db.close();
            }
        }

        // The plain file is deleted before the rename, since File.renameTo does not replace an
        // existing file on every platform.
        if (!plain.delete() || !encrypted.renameTo(plain)) {
            throw new DatabaseException("Unable to replace " + databaseName + " with its encrypted copy");
        }
    }

    private static Context getContext() {
        return ApplicationDelegate.getContext();
    }
}
