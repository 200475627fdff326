/*
 * Names the asset folder that holds migration scripts and the table that records the applied
 * schema version. Its two concrete specs each pair a different table with a different folder.
 */
package com.pelnenix.bearing.client.util.db;

import android.content.Context;

import com.pelnenix.util.CCLogger;

import java.io.IOException;

public abstract class MigrationSpec {
    private static final String TAG = MigrationSpec.class.getSimpleName();

    public abstract String getMigrationTable();

    public abstract String getPath();

    /**
     * Returns bare file names under getPath(), which is why runMigration adds the folder prefix
     * itself. Returns null if the assets cannot be listed.
     */
    public String[] getMigrations(Context context) {
        String[] migrationPaths = null;
        try {
            migrationPaths = context.getResources().getAssets().list(getPath());
        } catch (IOException e) {
            CCLogger.error(TAG, "getMigrations", "Unable to get migration scripts due to error listing assets.", e);
        }
        return  migrationPaths;
    }

    public static class EventSchemaSpec extends MigrationSpec {
        public EventSchemaSpec() {
        }

        @Override
        public String getMigrationTable() {
            return "schema_migrations";
        }

        @Override
        public String getPath() {
            return "migrations";
        }
    }

    public static class NativeSpec extends MigrationSpec {
        public NativeSpec() {
        }

        @Override
        public String getMigrationTable() {
            return "android_view_migrations";
        }

        @Override
        public String getPath() {
            return "native-migrations";
        }
    }
}
