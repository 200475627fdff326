/*
 * Resolves short class names and database table names into model classes and reflective setters.
 * classWithRelativeString tries each package in packageSearchPaths in list order and returns the
 * first class that Class.forName can load; classFullNameWithRelativeString wraps it to give the
 * fully qualified name. modelClassNameForTableName reads the MdEntity metadata row matched by
 * table name. setterForColumnOnObject turns a column name into a setter call target whose
 * parameter type comes from EntityMetadata. packageSearchPaths is built once when the class
 * initializes, and its order decides which class wins when two packages hold the same simple name.
 */
package com.pelnenix.net.objectiveresource;

import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.MdEntity;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.JSONStringUtility;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ClassUtility {

    public static final String TAG = "ClassUtility";

    /**
     * Public and mutable, so any change to it alters every later lookup; earlier entries take
     * precedence over later ones.
     */
    public static List<String> packageSearchPaths = ClassUtility.pathsForPackageSearch();

    public static List<String> pathsForPackageSearch() {

        List<String> pathArray = new ArrayList<String>();

        pathArray.add("com.pelnenix.bearing.client.global.controller");
        pathArray.add("com.pelnenix.bearing.client.global.helper");
        pathArray.add("com.pelnenix.bearing.client.global.service");
        pathArray.add("com.pelnenix.bearing.client.account");
        pathArray.add("com.pelnenix.bearing.client.eventdirectory.controller");
        pathArray.add("com.pelnenix.bearing.client.eventdirectory.event");
        pathArray.add("com.pelnenix.bearing.client.eventguide.controller");
        pathArray.add("com.pelnenix.bearing.client.eventguide.myschedule");
        pathArray.add("com.pelnenix.bearing.client.eventguide.gallery");
        pathArray.add("com.pelnenix.bearing.client.eventguide.contacts.export");
        pathArray.add("com.pelnenix.bearing.client.eventguide.myschedule.fragment");
        pathArray.add("com.pelnenix.bearing.client.eventguide.schedule");
        pathArray.add("com.pelnenix.bearing.client.eventguide.detail");
        pathArray.add("com.pelnenix.bearing.client.eventguide.detail.fragment");
        pathArray.add("com.pelnenix.bearing.client.eventguide.survey");
        pathArray.add("com.pelnenix.bearing.client.eventguide.map");
        pathArray.add("com.pelnenix.bearing.client.eventguide.map.list");
        pathArray.add("com.pelnenix.bearing.client.eventguide.messaging.controller");
        pathArray.add("com.pelnenix.bearing.client.model");
        pathArray.add("com.pelnenix.bearing.client.model.sync");
        pathArray.add("com.pelnenix.bearing.client.eventguide.grouprestriction");
        pathArray.add("com.pelnenix.bearing.client.debug.fragment");
        pathArray.add("com.pelnenix.bearing.client.eventguide.search");

        return pathArray;

    }

    /**
     * Returns null for null input or when no search package yields a loadable class.
     */
    public static Class<? extends SyncObject> classWithRelativeString(String relativeString) {
        if (relativeString == null) {
            return null;
        }

        Class<? extends SyncObject> classObj = null;

        // "Activity" entities are modelled by the Session class
        if (relativeString.equals("Activity")) {
            relativeString = Session.class.getSimpleName();
        }

        for (String path : packageSearchPaths) {
            String className;
            // A name such as "Person.class" is reduced to "Person" before the package prefix is
            // added; plain names pass through unchanged.
            if (!relativeString.contains(".class")) {
                className = relativeString;
            } else {
                className = relativeString.replaceAll(".class", "");
            }
            // For "Session" and the first search path this gives
            // "com.pelnenix.bearing.client.global.controller.Session".
            String searchPath = path + "." + className;

            try {
                classObj = (Class<? extends SyncObject>) Class.forName(searchPath);
                // Stops at the first package that loads the class, so later packages are never
                // tried once a match is found.
                if (classObj != null) {
                    break;
                }
            } catch (ClassNotFoundException e) {
                // A miss in one package only moves the loop on to the next path; if every path
                // misses, the method returns null.
                classObj = null;
            } catch (ClassCastException e) {
                CCLogger.error(TAG + ":classWithRelativeString could not resolve class name = " + className + " as a " + SyncObject.class.getSimpleName() + " subclass");
                classObj = null;
            }
        }

        return classObj;
    }

    public static String classFullNameWithRelativeString(String relativeString) {
        Class classObj = ClassUtility.classWithRelativeString(relativeString);
        if (classObj != null) {
            return classObj.getName();
        } else {
            return null;
        }
    }

    public static MdEntity metadataFor(String dbTableName) {
        // Matches the metadata row whose db_table_name equals the argument, and only the first
        // match is returned.
        String criteria = "db_table_name = '" + dbTableName + "'";
        return MdEntity.findFirstByCriteria(MdEntity.class, criteria);
    }

    /**
     * Returns null when no metadata row exists for the table.
     */
    public static String modelClassNameForTableName(String tableName) {
        String modelClassBaseName = null;
        MdEntity mdEntity = metadataFor(tableName);
        if (mdEntity != null) {
            modelClassBaseName= mdEntity.getModelClassBaseName();
        }

        return modelClassBaseName;
    }

    public static Method setterForColumnOnObject(String columnName, Object object) {
        if (object == null) {
            return null;
        }

        if (columnName == null) {
            return null;
        }

        Class objectClassType = object.getClass();

        // A null type means the column is not a known property of this class, so no reflective
        // lookup is attempted.
        Class propertyClass = EntityMetadata.propertyTypeForClassWithName(objectClassType, columnName);
        if (propertyClass == null) {
            return null;
        }

        String camelizedPropertyName = JSONStringUtility.camelizeString(columnName);
        // Capitalizes only the first letter of the camelized name, so a camelized "firstName"
        // yields "setFirstName".
        String setterName = "set" + Character.toUpperCase(camelizedPropertyName.charAt(0)) + camelizedPropertyName.substring(1);

        Method setterMethod = null;
        try {
            // getMethod finds public methods only, including inherited ones, and the parameter
            // type must equal the property class exactly; any mismatch ends in a null result.
            setterMethod = objectClassType.getMethod(setterName, propertyClass);
        } catch (NoSuchMethodException nsme) {
            setterMethod = null;
        }

        return setterMethod;
    }

}
