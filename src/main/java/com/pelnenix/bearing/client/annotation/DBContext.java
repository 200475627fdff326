package com.pelnenix.bearing.client.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the database a model class lives in. Read at run time (SyncObject.getDBContextTypeForClass)
 * and inherited, so a subclass of an annotated model lives in the same database.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Inherited
public @interface DBContext {

    /**
     * No default, so every use must name its database.
     */
    DBContextType value();

    /**
     * Models of the two types live in different files and are not mixed.
     */
    enum DBContextType {
        /** the app database, tumbleweed.sqlite3 */
        APP,
        /** the database of the selected event, <oid>.sqlite3 */
        EVENT
    }
}
