/*
 * Sets up the DatabaseHelper base for the APP-context database file, giving its name and passing
 * password reads and writes to DbUtility's app-level methods.
 */
package com.pelnenix.bearing.client.util.db;

import android.content.Context;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.util.DbUtility;

@Deprecated
public class AppDatabaseOpenHelper extends DatabaseHelper {
    public AppDatabaseOpenHelper(Context context) {
        // This file name matches the one getDBName returns.
        super(context, "tumbleweed.sqlite3");
    }

    @Override
    public DBContext.DBContextType getDBContextType() {
        return DBContext.DBContextType.APP;
    }

    @Override
    public String getDBName() {
        return "tumbleweed.sqlite3";
    }

    @Override
    protected String getDatabasePassword() {
        return DbUtility.getAppLevelDatabasePassword();
    }

    @Override
    protected boolean setDatabasePassword(String password) {
        return DbUtility.setAppLevelDatabasePassword(password);
    }
}
