package com.pelnenix.bearing.client.util;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.exception.DatabaseException;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.OidGenerator;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption of stored values with one AES key per key name. By default the keys are kept in the
 * event database, in the subclass's table (columns key_name, key_value); deleting a key's row
 * makes what it encrypted unreadable. Subclasses may keep their keys elsewhere by overriding
 * generateKey.
 */
public abstract class SecureKey {

    private static final String TAG = SecureKey.class.getSimpleName();
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    /**
     * Taken from StorageManager on first use when a subclass has not set it.
     */
    protected StorageManager storageManager;

    /** The table of the event database that holds this kind's keys. */
    protected abstract String getTableName();

    /** The key stored under the name, made and stored the first time. */
    protected byte[] generateKey(String keyName) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        if (storageManager == null) {
            storageManager = StorageManager.getInstance();
        }
        DatabaseQueryHelper db = storageManager.getDatabaseQueryHelper();
        String table = getTableName();
        // Made on first use, so the table exists before it is read; oid is UNIQUE, key_name is
        // not.
        db.execSQL(DBContextType.EVENT, "CREATE TABLE IF NOT EXISTS " + table + " (oid TEXT NOT NULL UNIQUE, key_name TEXT, key_value TEXT)");

        List<ContentValues> rows = db.resultsForQuery("SELECT key_value FROM " + table + " WHERE key_name = ?",
                new String[]{keyName}, DBContextType.EVENT);
        // The first row with the name is used; a row with a null value counts as no key, and a new
        // one is made.
        if (rows != null && !rows.isEmpty() && rows.get(0).getAsString("key_value") != null) {
            // Base64 without line breaks, matching how the key is written below.
            return Base64.decode(rows.get(0).getAsString("key_value"), Base64.NO_WRAP);
        }

        byte[] key = getEncodedKey(keyName);
        ContentValues values = new ContentValues();
        // The key's row needs an oid of its own, as every row of the event database has.
        values.put("oid", OidGenerator.generateOidString());
        values.put("key_name", keyName);
        values.put("key_value", Base64.encodeToString(key, Base64.NO_WRAP));
        try {
            db.insertWithOnConflict(DBContextType.EVENT, table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (DatabaseException e) {
            CCLogger.error(TAG, "generateKey", "could not store the key for " + keyName, e);
            // A key that could not be stored gives null, which getCipher turns into no cipher, so
            // nothing is encrypted with a key that is not kept.
            return null;
        }
        return key;
    }

    /** A new random 256-bit AES key, mixed with the key name. */
    protected byte[] getEncodedKey(String keyName) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        // 32 random bytes and the name, hashed with SHA-256, give 32 bytes: an AES-256 key.
        byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        sha256.update(random);
        // String.valueOf turns a null name into the text "null" instead of failing.
        sha256.update(String.valueOf(keyName).getBytes("UTF-8"));
        return sha256.digest();
    }

    /**
     * A cipher in the mode (Cipher.ENCRYPT_MODE or DECRYPT_MODE) with the key of the name, or null
     * when there is no key. The IV is derived from the key, so the same key always decrypts what it
     * encrypted.
     */
    protected Cipher getCipher(int mode, String keyName) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, UnsupportedEncodingException {
        byte[] key = generateKey(keyName);
        if (key == null || key.length == 0) {
            return null;
        }
        byte[] iv = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key), 16);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        try {
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        } catch (GeneralSecurityException e) {
            // An invalid key reaches the caller; any other setup failure gives null.
            if (e instanceof InvalidKeyException) {
                throw (InvalidKeyException) e;
            }
            CCLogger.error(TAG, "getCipher", "could not set up the cipher", e);
            return null;
        }
        return cipher;
    }
}
