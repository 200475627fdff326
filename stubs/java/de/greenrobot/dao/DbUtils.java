/*
 * Stand-in for greenDAO's de.greenrobot.dao.DbUtils as this project calls it: the script runner
 * takes the project's SQLiteDatabaseHolder (the published greenDAO 2.1.0 takes an
 * android.database.sqlite.SQLiteDatabase, so it cannot serve EventDatabaseMigrationUtility).
 */
package de.greenrobot.dao;

import android.content.Context;

import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class DbUtils {

    /**
     * Runs the SQL statements of an asset file. Statements end with ';' at the end of a line.
     *
     * @param transactional run all statements in one transaction, so a failing one undoes the rest
     * @return the number of statements run
     */
    public static int executeSqlScript(Context context, SQLiteDatabaseHolder db, String assetFilename,
                                       boolean transactional) throws IOException {
        String[] statements = readAsset(context, assetFilename).split(";\\s*[\\n\\r]");
        if (transactional) {
            db.beginTransaction();
        }
        try {
            int count = 0;
            for (String statement : statements) {
                String sql = statement.trim();
                if (sql.endsWith(";")) {
                    sql = sql.substring(0, sql.length() - 1);
                }
                if (!sql.isEmpty()) {
                    db.execSQL(sql);
                    count++;
                }
            }
            if (transactional) {
                db.setTransactionSuccessful();
            }
            return count;
        } finally {
            if (transactional) {
                db.endTransaction();
            }
        }
    }

    private static String readAsset(Context context, String assetFilename) throws IOException {
        try (InputStream in = context.getAssets().open(assetFilename)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
