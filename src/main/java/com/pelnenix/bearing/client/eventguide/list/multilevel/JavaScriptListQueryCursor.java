/*
 * Runs a list template's JavaScript in Rhino to build a query cursor, turns the configuration that
 * script supplies into SQLite SQL, and turns each result row into a JSON object by calling back
 * into the script. createUsingListTemplateAndBindVariables wraps the template in a function, binds
 * the caller's variables as `params` and runs it. The template's queryCursor call lands in
 * jsFunction_queryCursor, which converts the script objects to Java maps and stores the table
 * name, query parameters, list parameters and row callback. query, queryCount, totalResultsCount
 * and queryResults read those stored maps to assemble SELECT, WHERE, ORDER BY and LIMIT text and
 * run it, and listItemResult feeds one cursor row at a time to the stored callback. A separate
 * path, generateHasAssets, scans the stored script text and bind variables to run a count query
 * that sets the hasAssets flag.
 */
package com.pelnenix.bearing.client.eventguide.list.multilevel;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.ListTemplate;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.exception.DatabaseException;
import com.pelnenix.exception.JavascriptUndefinedException;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.ThreadSafeToast;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * This class encapsulates the operation of generating cursors on behalf of Javascript templates.
 * The list template's script configures the cursor's table and query parameters, which are then
 * translated into SQL queries.
 * The structure of the cursor's query parameters:
 *   required:
 *    from: a {table, or view} reference
 *   optional:
 *    includeOnlyColumns: a map of key value pairs
 *     where the key is the JSON name returned in the JSON object and the
 *     value is the query column name
 */
public class JavaScriptListQueryCursor extends ScriptableObject {

    private static final String TAG = JavaScriptListQueryCursor.class.getSimpleName();
    /**
     * Static and not final, so turning it on enables query and row logging for every instance at
     * once.
     */
    private static boolean DEBUG = false;
    /**
     * Key looked for in both the callback's output and the raw row; listItemResult copies the row
     * value into the output when the callback left it out.
     */
    public static final String OID = "oid";

    /**
     * Lazily built by columnNameReplacements() on first use and then shared by all instances; keys
     * are regular expressions and values are their replacement templates.
     */
    private static Map<String, String> columnNameReplacements = null;

    /**
     * These four fields are filled by initialize when the script calls queryCursor; every query
     * builder below reads them.
     */
    String                   _tableName;
    Map<String, Object>      _queryParams;
    Map<String, Object>      _listParams;
    Function                 _callback;

    /**
     * Written by buildQuery and executeQuery through setHasAssets; read by hasAssets(). It stays
     * false until generateHasAssets has run.
     */
    private boolean hasAssets;
    /**
     * The caller's variables, stored by the factory so that generateHasAssets can reuse them after
     * the script has finished.
     */
    Map<String, Object> bindVariables;
    /**
     * The wrapped script text built by the factory; buildQuery searches it for view and parameter
     * names.
     */
    String scriptTextString;

    /**
     * List parameters passed from the template
     */
    public Map<String, Object> getListParams() {
        // Never null once initialize has run, because a null map is replaced by an empty one
        // there.
        return _listParams;
    }

    /**
     * Database table name to select upon
     */
    public String getTableName() {
        return _tableName;
    }

    public void setTableName(String tableName) {
        this._tableName = tableName;
    }

    /**
     * Query parameters used to build the SQL query
     */
    public Map<String, Object> getQueryParams() {
        return _queryParams;
    }

    /**
     * The callback is invoked on each row of the query result
     */
    public Function getCallback() {
        return _callback;
    }

    public void setCallback(Function callback) {
        this._callback = callback;
    }

    /**
     * Mozilla rhino scriptable object requires this to be a concrete implementation
     *
     * @see ScriptableObject#getClassName()
     */
    @Override
    public String getClassName() {
        // Rhino uses this name for the constructor that defineClass registers, and the wrapped
        // script calls `new JavaScriptListQueryCursor()`, so it must stay equal to the simple
        // class name.
        return this.getClass().getSimpleName();
    }

    /**
     * This is the main interface for this class, creating an instance of this class and returning it, if none can be
     * generated, null will be returned to the caller
     */
    public static JavaScriptListQueryCursor createUsingListTemplateAndBindVariables( ListTemplate template, Map<String, Object> variables ) {
        // A null template skips all work, so the method returns null.
        JavaScriptListQueryCursor result = null;
        if ( template != null ) {

            // A null map is replaced by an empty one so the loop below and the later bindVariables
            // assignment never see null.
            if (variables == null)
                variables = new HashMap<String, Object>();
            // This placeholder instance is passed only as `this` for the script call; it is
            // replaced by the object the script returns.
            result = new JavaScriptListQueryCursor();
            // Context.enter binds a Rhino context to the current thread; the matching Context.exit
            // in finally runs whether the script succeeds or fails.
            Context executionContext = Context.enter();
            try {

                // Level -1 makes Rhino interpret the script instead of generating JVM bytecode for
                // it.
                executionContext.setOptimizationLevel(-1);
                executionContext.setLocale(Locale.US);
                // 170 is Rhino's numeric code for JavaScript 1.7.
                executionContext.setLanguageVersion(170);

                // Each call gets a fresh standard global scope, so definitions from one template
                // do not carry over to the next.
                ScriptableObject globalScope = executionContext.initStandardObjects();
                try {
                    // Registers the class as a script constructor. A failure here is only logged,
                    // and the script's `new` then fails and ends up in the outer catch.
                    ScriptableObject.defineClass(globalScope,
                                                 JavaScriptListQueryCursor.class);
                } catch ( InvocationTargetException e1 ) {
                    CCLogger.log( e1.getLocalizedMessage() );
                } catch ( InstantiationException e1 ) {
                    CCLogger.log( e1.getLocalizedMessage() );
                } catch ( IllegalAccessException e1 ) {
                    CCLogger.log( e1.getLocalizedMessage() );
                }

                // replaceFirst rewrites only the first occurrence of "queryCursor", so the
                // template's call becomes a method call on the freshly constructed cursor. The
                // function's return value is cast to this class below, so the template must return
                // that call's result; anything else ends in the catch and a null result.
                String modifiedScript = "function createQueryCursor(params) { "
                        + "var cursor = new JavaScriptListQueryCursor();" +
                        template.getJavascriptTemplate().replaceFirst( "queryCursor", "cursor.queryCursor" ) + "}";
                Function mozillaScriptingHangover = executionContext.compileFunction( globalScope, modifiedScript,
                        "createQueryCursor",
                        0, null );

                // Copies the caller's variables into a script object passed as `params`. A
                // String[] value becomes an ArrayList, so {"ids": ["a","b"]} reaches the script as
                // a Java list rather than a Java array; all other values are stored as they are.
                NativeObject wrappedParams = new NativeObject();
                Set<String> nameSet = variables.keySet();

                for (String name : nameSet) {
                    Object val = variables.get(name);
                    if( val instanceof String[] ){
                        String[] array = (String[]) val;
                        ArrayList<String> listRep = new ArrayList<String>(array.length);
                        Collections.addAll(listRep, array);
                        wrappedParams.put( name, wrappedParams, listRep);
                    } else {
                        wrappedParams.put( name, wrappedParams, val);  // Key/value map
                    }
                }

                Object[] args = { wrappedParams };
                // The placeholder instance is `this`, and the wrapped-params object is the single
                // `params` argument.
                Object wrappedCursor = mozillaScriptingHangover.call( executionContext, globalScope,
                        result, args );
                
                result = (JavaScriptListQueryCursor) wrappedCursor;
                // Stored for generateHasAssets, which can run only after this factory has
                // returned.
                result.bindVariables =  variables;
                result.scriptTextString = modifiedScript;
            } catch ( Exception e ) { // Functions producing cursors shouldn't crash
                result = null;
                new ThreadSafeToast( R.string.universal_error_not_found, Toast.LENGTH_LONG ).show();
            } finally {
                Context.exit();
            }
        }
        return result;
    }

    /**
     * Here the JS execution result is recursively evaluated using a DFS post-order strategy to generate the map
     * handled by this cursor
     *
     * @param object the entry point into the object being converted
     * @return simple Java map
     */
    public static Object toJava( Object object ) {
        // Converts script values depth first: objects become HashMaps, arrays become ArrayLists,
        // and anything else is returned unchanged, for example strings, numbers and wrapped Java
        // objects.
        Object result;
        if ( object instanceof NativeObject ) {
            Map<String, Object> jsObjectParams = new HashMap<String, Object>();
            result = jsObjectParams;

            Object[] allIds = ( (NativeObject) object ).getIds();

            // A key whose value converts to null is dropped. A key whose conversion throws, such
            // as an undefined value, is logged and skipped, so {a:1, b:undefined} gives a map
            // holding only "a".
            for ( Object idKey : allIds ) {
                String key = idKey.toString();
                try {
                    //Save only the properly defined keys and omit the rest
                    Object childObj = toJava( ( (NativeObject) object ).get( key, null ) );
                    if (childObj != null) {
                        jsObjectParams.put(key, childObj);
                    }
                } catch ( RuntimeException e ) {
                    String msg = e.getLocalizedMessage() + ": Exception in Map, key '" + key + "'";
                    CCLogger.error( "CCLogger.error(String): " + msg + " errorMessage: " + e.getMessage() );
                }
            }

        } else if ( object instanceof NativeArray ) {
            List<Object> jsArrayParams = new ArrayList<Object>();
            result = jsArrayParams;

            Object[] allIds = ( (NativeArray) object ).getIds();

            for ( Object index : allIds ) {
                    // Array ids are cast to Integer, so only index ids are expected here.
                    int i = (Integer) index;
                try {
                    // Unlike the object branch, a failing element is rethrown. One undefined
                    // element aborts the whole array, and an enclosing object then drops that
                    // array's key, so {a:[1, undefined]} converts to an empty map.
                    jsArrayParams.add( toJava( ( (NativeArray) object ).get( i, null ) ) );
                } catch ( RuntimeException e ) {
                    String msg = e.getLocalizedMessage() + ": Exception in List, index '"  + i + "'";
                    CCLogger.error( "Logger.error(String): " + msg + " errorMessage: " + e.getMessage() );
                        throw new RuntimeException(msg);
                }
            }

        } else if ( object instanceof Undefined ) {
                // Undefined is reported by throwing, and callers rely on this to omit or reject
                // the value.
                throw new RuntimeException("Throwing Exception: A variable in the params array was undefined for object: " + object);
        } else {
            result = object;
        }

        return result;
    }
    /**
     * Converts script values to org.json values with the same depth-first walk as toJava, but null
     * and undefined become JSONObject.NULL instead of being dropped or thrown, so {a:undefined}
     * gives {"a":null}.
     */
    public static Object toJSON( Object object ) throws JavascriptUndefinedException {
        Object result;
        if ( object instanceof NativeObject ) {
            JSONObject jsObjectParams = new JSONObject();
            result = jsObjectParams;

            Object[] allIds = ( (NativeObject) object ).getIds();

            for ( Object idKey : allIds ) {
                String key = idKey.toString();
                try {
                    Object childObj = toJSON( ( (NativeObject) object ).get( key, null ) );
                    if (childObj == null){
                        childObj = JSONObject.NULL;
                    }
                    jsObjectParams.put(key, childObj);
                } catch ( JSONException e1 ) {
                    // A JSONException abandons the whole object: the result becomes null, and no
                    // further keys are read.
                    CCLogger.error(TAG, "toJSON", String.format("encountered exception %s for key %s", e1, key), e1);
                    result = null;
                    break;
                } catch (JavascriptUndefinedException e) {
                    CCLogger.error(TAG, "toJSON", String.format("encountered exception %s for key %s", e, key), e);
                    // Retries the key as JSON null, and only throws if even that put fails.
                    try {
                        jsObjectParams.put(key, JSONObject.NULL);
                    } catch (JSONException e1) {
                        CCLogger.error(TAG, "toJSON: failed to convert null to json for key=" + key);
                        throw new JavascriptUndefinedException(String.format("Javascript unbound for key %s.  %s",
                                                                             key, e.getMessage()));
                    }
                }
            }

        } else if ( object instanceof NativeArray ) {
            JSONArray jsArrayParams = new JSONArray();
            result = jsArrayParams;
            NativeArray narray = (NativeArray) object;
            Object[] allIds = narray.getIds();

            // There is no per-element catch here, so any exception from an element propagates to
            // the caller.
            for ( Object index : allIds ) {
                jsArrayParams.put( toJSON( narray.get( ( (Integer) index ).intValue(), null ) ) );
            }

        } else if ( object instanceof Undefined ) {
            CCLogger.warn(TAG, "toJSON: A variable in the params array was undefined for object: " + object);
            // Undefined is logged and mapped to JSON null instead of failing the conversion.
            result = JSONObject.NULL;
        } else {
            result = object;
        }
        return result;
    }

    /**
     * Called from JavaScript as queryCursor(...), accepting JavaScript primitives (Scriptable objects)
     */
    public JavaScriptListQueryCursor jsFunction_queryCursor( ScriptableObject listParams, String tableName,
                                                             ScriptableObject queryParams, Function cb ) {
        // Rhino's defineClass exposes this method to scripts as queryCursor, because of the
        // jsFunction_ prefix. If the converted value is not a map, for example when an array is
        // passed, the cast fails, the value stays null, and initialize then substitutes an empty
        // map.
        @SuppressWarnings ( "unchecked" ) Map<String, Object> listParamsMap = null;
        try{
            listParamsMap = (Map<String, Object>)toJava( listParams );
        }
        catch ( ClassCastException e ) {
            CCLogger.warn( JavaScriptListQueryCursor.class,
                           "jsFunction_queryCursor", e.getMessage() );
        }
        @SuppressWarnings ( "unchecked" ) Map<String, Object> queryParamsMap = null;
        try{
            queryParamsMap = (Map<String, Object>)toJava( queryParams );
        }
        catch ( ClassCastException e ) {
            CCLogger.warn( JavaScriptListQueryCursor.class,
                           "jsFunction_queryCursor", e.getMessage() );
        }
        initialize( listParamsMap, tableName, queryParamsMap, cb );
        // Returns this, so the template's queryCursor call evaluates to the cursor that the
        // factory casts and hands back.
        return this;
    }

    /**
     * Replaces null maps with empty ones, so every later getQueryParams().get(...) and
     * getListParams() call works on a non-null map. Table name and callback are stored as given.
     */
    protected void initialize( Map<String, Object> listParams, String tableName, Map<String, Object> queryParams,
                               Function callback ) {
        if ( null == listParams ) {
            _listParams = new HashMap<String, Object>();
        } else {
            _listParams = listParams;
        }

        if ( null == queryParams ) {
            _queryParams = new HashMap<String, Object>();
        } else {
            _queryParams = queryParams;
        }

        _tableName = tableName;
        _callback = callback;
    }

    /**
     * The unchecked cast checks only that the value is a Map; its entries are not checked. A
     * non-map value is logged and treated as absent.
     */
    protected Map<String, String> includeOnlyColumns() {
        Map<String, String> columns = null;
        try{
        columns = (Map<String, String>) getQueryParams()
                .get( "includeOnlyColumns" );
        }
        catch ( ClassCastException e ) {
            CCLogger.warn( JavaScriptListQueryCursor.class,
                           "includeOnlyColumns", e.getMessage() );
        }
        return columns;
    }

    protected Map<String, String> includeExtraColumns() {
        Map<String, String> columns = null;
        try{
        columns = (Map<String, String>) getQueryParams()
                .get( "includeExtraColumns" );
        }
        catch ( ClassCastException e ) {
            CCLogger.warn( JavaScriptListQueryCursor.class,
                           "includeExtraColumns", e.getMessage() );
        }
        return columns;
    }

    protected static Map<String, String> columnsForTable( String tableName ) {
        Map<String, String> result = null;
        if ( null == tableName ) {
            return result;
        }
        result = new HashMap<String, String>();
        String query = "PRAGMA table_info('" + tableName + "')";
		List<ContentValues> resultsList = StorageManager.getInstance().getDatabaseQueryHelper().resultsForQuery( query );
        for ( ContentValues contentValues : resultsList) {
            String columnName = contentValues.getAsString("name");
            result.put(columnName, columnName);
        }
        return result;
    }

    /**
     * Each entry rewrites a call such as YEAR(start) into SQLite's strftime, e.g. "YEAR(start)"
     * becomes "strftime('%Y', start)". The patterns are case sensitive and not anchored, and the
     * greedy (.*) captures up to the last ')' in the text.
     */
    protected static Map<String, String> columnNameReplacements() {
        if ( null == columnNameReplacements ) {
            columnNameReplacements = new HashMap<String, String>();
            columnNameReplacements.put( "YEAR *\\((.*)\\)", "strftime('%Y', $1)" );
            columnNameReplacements.put( "MONTH *\\((.*)\\)", "strftime('%m', $1)" );
            columnNameReplacements.put( "DAY *\\((.*)\\)", "strftime('%d', $1)" );
            columnNameReplacements.put( "HOUR *\\((.*)\\)", "strftime('%H', $1)" );
            columnNameReplacements.put( "MINUTE *\\((.*)\\)", "strftime('%M', $1)" );
            columnNameReplacements.put( "DAYOFWEEK *\\((.*)\\)", "strftime('%w', $1)" );
            columnNameReplacements.put( "DATE *\\((.*)\\)", "strftime('%Y-%m-%d', $1)" );
            columnNameReplacements.put( "TIME *\\((.*)\\)", "strftime('%H:%M:%S', $1)" );
        }
        return columnNameReplacements;
    }

    /**
     * Applies every pattern with replaceAll in the HashMap's iteration order. A column without any
     * of these calls comes back unchanged.
     */
    protected String translateSqlFunctionInColumn( String column ) {
        Map<String, String> replacements = columnNameReplacements();
        for ( String key : replacements.keySet() ) {
            column = column.replaceAll( key, replacements.get( key ) );
        }
        return column;
    }

    /**
     * Builds a new map with the same keys and translated values; null input gives null output.
     */
    protected Map<String, String> translateSqlFunctionsInColumns(
            Map<String, String> columns ) {
        if ( null == columns ) {
            return null;
        }
        Map<String, String> translatedColumns = new HashMap<String, String>();
        for ( String key : columns.keySet() ) {
            String translatedColumn = translateSqlFunctionInColumn( columns
                    .get( key ) );
            if ( null != translatedColumn ) {
                translatedColumns.put( key, translatedColumn );
            }
        }
        return translatedColumns;
    }

    /**
     * Get the list of columns to be queryed
     * 
     * @return Map&lt;String, String&gt; a map where key is the JSON field name
     *         and the value is the query column name
     */
    protected Map<String, String> getQueryColumns() {
        // When includeOnlyColumns is present, it alone defines the columns. Otherwise the table's
        // own columns are used, and includeExtraColumns is added on top, overwriting any alias it
        // shares with them. For example, table columns {oid, name} plus extras {year:
        // "YEAR(start)"} give oid, name and year = strftime('%Y', start).
        Map<String, String> columns = new HashMap<String, String>();
        Map<String, String> selectColumns = includeOnlyColumns();
        if ( null != selectColumns ) {
            return translateSqlFunctionsInColumns( selectColumns ); // We're using only the columns requested
        }

        // Adds the names of the table's columns to the list of columns
        Map<String, String> dbColumns = columnsForTable( getTableName() );
        if ( null != dbColumns ) {
            columns.putAll( dbColumns );
        }

        Map<String, String> queryColumns = includeExtraColumns();
        if ( null != queryColumns ) {
            columns.putAll( translateSqlFunctionsInColumns( queryColumns ) );
        }
        return columns;
    }

    /**
     * @return string containing a comma separated list of columns to be returned
     */
    protected String getQueryColumnString() {
        // Builds "expr AS alias" pairs joined by ", ", in HashMap iteration order. An empty or
        // null map gives an empty string.
        Map<String, String> queryColumns = getQueryColumns();
        boolean addComma = false;

        StringBuilder sb = new StringBuilder();
        if ( null != queryColumns ) {
            for ( String key : queryColumns.keySet() ) {
                String columns = queryColumns.get( key );
                if ( addComma ) {
                    sb.append( ", " );
                }
                sb.append( columns );
                sb.append( " AS " );
                sb.append( key );
                addComma = true;
            }
        }
        return sb.toString();
    }

    /**
     * @return String corresponding to SQL select clause
     */
    public String selectClause() {
        // DISTINCT removes duplicate rows, which views joining several tables can produce.
        return "SELECT DISTINCT " + getQueryColumnString() + " FROM " + getTableName() + " ";
    }

    /**
     * @return String corresponding to SQL select clause when calculating the total count of results
     */
    public String selectCountClause() {
        // Leaves the inner subquery's parenthesis open; queryCount appends the WHERE clause and
        // the closing ')'. Both methods must stay in step.
        return String.format( "SELECT COUNT(*) AS %s FROM (SELECT DISTINCT %s FROM %s", "result_count",
                              getQueryColumnString(), getTableName() );
    }

    /**
     * Nasty core function for retrieving list string values
     */
    @SuppressWarnings ( "unchecked" )
    protected List<String> getQueryParamListStringValue( String key ) {
        // The cast checks only the container type; a non-list value is logged and returned as
        // null.
        List<String> value = null;
        try{
        value = (List<String>) getQueryParams().get( key );
        }
        catch ( ClassCastException e ) {
            CCLogger.warn( JavaScriptListQueryCursor.class,
                           "getQueryParamListStringValue", e.getMessage() );
        }

        return value;
    }

    /**
     * Nasty core function for retrieving list map values
     */
    @SuppressWarnings ( "unchecked" )
    protected Map<String, String> getQueryParamMapStringStringValue( String key ) {
        Map<String, String> value = null;
        if ( null == key ) {
            return value;
        }
        try{
        value = (Map<String, String>) getQueryParams().get( key );
        }
        catch ( ClassCastException e ) {
            CCLogger.warn( JavaScriptListQueryCursor.class,
                           "getQueryParamMapStringStringValue", e.getMessage() );
        }
        return value;
    }

    /**
     * Nasty core function for retrieving list map values
     */
    @SuppressWarnings ( "unchecked" )
    protected Map<String, List<String>> getQueryParamMapStringListValue( String key ) {
        Map<String, List<String>> value = null;
        if ( null == key ) {
            return value;
        }
        try{
        value = (Map<String, List<String>>) getQueryParams().get( key );
        }
        catch ( ClassCastException e ) {
            CCLogger.warn( JavaScriptListQueryCursor.class,
                           "getQueryParamMapStringListValue", e.getMessage() );
        }
        return value;
    }

    /**
     * Trims the value and escapes single quotes by doubling them
     */
    protected String groomAlphaValueForSql( String rhs ) {
        // Trims the value and doubles single quotes, so "  O'Hara " becomes "O''Hara".
        if ( null == rhs ) {
            return null;
        }

        rhs = rhs.trim();
        rhs = rhs.replaceAll( "'", "''" );
        return rhs;
    }

    /**
     * For each key with a non-empty list, appends " AND key op (v1,v2)". Keys are used as written,
     * without function translation. Quoted mode keeps empty values as ''. Unquoted mode skips
     * empty values, so whereInNumeric {track_id: ["1", " 2", ""]} gives " AND track_id IN (1,2)".
     */
    protected String multiValueRHSWhereClauseFor( String whereFilterName,
            String op, boolean quottedValues ) {
        if ( null == whereFilterName || null == op ) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        Map<String, List<String>> queryWhereClause = getQueryParamMapStringListValue( whereFilterName );

        if ( null == queryWhereClause ) {
            return sb.toString();
        }

        for ( String key : queryWhereClause.keySet() ) {
            List<String> values = queryWhereClause.get( key );
            // A missing or empty list adds nothing for that key, so an empty list never produces
            // "IN ()".
            if ( null == values || values.size() <= 0 ) {
                continue;
            }
            sb.append( " AND " );
            sb.append( key ); // Format is key $op value
            sb.append( " " );
            sb.append( op );
            sb.append( " " );
            sb.append( "(" );
            boolean addComma = false;
            for ( String value : values ) {
                value = groomAlphaValueForSql( value );
                if ( quottedValues ) {
                    if ( addComma ) {
                        sb.append( "," );
                    }
                    sb.append( "'" );
                    sb.append( value );
                    sb.append( "'" );
                    addComma = true; // Always add next time;
                } else {
                    if ( value.length() > 0 ) {
                        if ( addComma ) {
                            sb.append( "," );
                        }
                        sb.append( value );
                        addComma = true;
                    }
                }
            }
            sb.append( ")" );
        }
        return sb.toString();
    }

    /**
     * Each listed column becomes " AND col op ", with function translation applied, so ["YEAR(d)"]
     * with IS NULL gives " AND strftime('%Y', d) IS NULL ".
     */
    protected String unaryValueWhereClauseFor( String whereFilterName, String op ) {
        if ( null == whereFilterName || null == op ) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        List<String> queryWhereClause = getQueryParamListStringValue( whereFilterName );

        if ( null == queryWhereClause ) {
            return sb.toString();
        }

        for ( String key : queryWhereClause ) {
            key = translateSqlFunctionInColumn( key );
            sb.append( " AND " );
            sb.append( key ); // Format is key $op
            sb.append( " " );
            sb.append( op );
            sb.append( " " );
        }
        return sb.toString();
    }

    /**
     * Note: Skips unquoted values that are empty
     * 
     * @param whereFilterName
     * @param op
     * @param quottedValue
     */
    protected String singleValueRHSWhereClauseFor( String whereFilterName,
            String op, boolean quottedValue ) {
        if ( null == whereFilterName || null == op ) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        Map<String, String> queryWhereClause = getQueryParamMapStringStringValue( whereFilterName );

        if ( null == queryWhereClause ) {
            return sb.toString();
        }

        for ( String key : queryWhereClause.keySet() ) {
            String value = queryWhereClause.get( key );
            String columnName = translateSqlFunctionInColumn( key );
            String whereClauseValue = groomAlphaValueForSql( translateSqlFunctionInColumn( value ) );

            if ( quottedValue ) {
                sb.append( " AND " );
                sb.append( columnName ); // Format is key $op value
                sb.append( " " );
                sb.append( op );
                sb.append( " '" );
                sb.append( whereClauseValue );
                sb.append( "'" );
            } else {
                // The emptiness check uses the groomed raw value, while the appended text is the
                // translated and groomed value computed above.
                value = groomAlphaValueForSql( value );
                if ( value.length() > 0 ) {
                    sb.append( " AND " );
                    sb.append( columnName ); // Format is key $op rhs
                    sb.append( " " );
                    sb.append( op );
                    sb.append( " ");
                    sb.append( whereClauseValue );
                }
            }
        }
        return sb.toString();
    }

    protected String whereLikeClause() {
        return singleValueRHSWhereClauseFor( "whereLike", "LIKE", true );
    }

    protected String whereNotLikeClause() {
        return singleValueRHSWhereClauseFor( "whereNotLike", "NOT LIKE", true );
    }

    /**
     * The following options find value comparisons where the right hand side is
     * a single value unlike whereInNumeric for instance
     */
    protected String whereEqualsNumericClause() {
        return singleValueRHSWhereClauseFor( "whereEqualsNumeric", "=", false );
    }

    protected String whereNotEqualsNumericClause() {
        return singleValueRHSWhereClauseFor( "whereNotEqualsNumeric", "<>",
                                             false );
    }

    protected String whereEqualsAlphaClause() {
        return singleValueRHSWhereClauseFor( "whereEqualsAlpha", "=", true );
    }

    protected String whereNotEqualsAlphaClause() {
        return singleValueRHSWhereClauseFor( "whereNotEqualsAlpha", "<>", true );
    }

    /**
     * The following options find null values for the columns specified by the
     * parameter lists
     */
    protected String whereNullClause() {
        return unaryValueWhereClauseFor( "whereNull", "IS NULL" );
    }

    protected String whereNotNullClause() {
        return unaryValueWhereClauseFor( "whereNotNull", "IS NOT NULL" );
    }

    /*
     * The following options compare a column against a list of values
     */
    protected String whereInNumericClause() {
        return multiValueRHSWhereClauseFor( "whereInNumeric", "IN", false );
    }

    protected String whereNotInNumericClause() {
        return multiValueRHSWhereClauseFor( "whereNotInNumeric", "NOT IN",
                                            false );
    }

    protected String whereInAlphaClause() {
        return multiValueRHSWhereClauseFor( "whereInAlpha", "IN", true );
    }

    protected String whereNotInAlphaClause() {
        return multiValueRHSWhereClauseFor( "whereNotInAlpha", "NOT IN", true );
    }

    protected String whereClause() {
        StringBuilder sb = new StringBuilder();
        // The always-true "0=0" lets every fragment start with " AND ", whether or not any filter
        // comes before it. Fragments are appended in this fixed order.
        sb.append(" WHERE 0=0 ");
        sb.append( whereLikeClause() );
        sb.append( whereNotLikeClause() );
        sb.append( whereEqualsNumericClause() );
        sb.append( whereNotEqualsNumericClause() );
        sb.append( whereEqualsAlphaClause() );
        sb.append( whereNotEqualsAlphaClause() );
        sb.append( whereNullClause() );
        sb.append( whereNotNullClause() );
        sb.append( whereInNumericClause() );
        sb.append( whereNotInNumericClause() );
        sb.append( whereInAlphaClause() );
        sb.append( whereNotInAlphaClause() );
        return sb.toString();
    }

    /**
     * TODO: Wrap strings in lowercasing func?
     */
    @SuppressWarnings ( "unchecked" )
    protected List<String> orderByColumns() {
        // A missing or non-list orderBy gives an empty list, so orderClause still produces a valid
        // clause.
        List<String> orderBy = null;
        try{
        orderBy = (List<String>) getQueryParams().get( "orderBy" );
        }
        catch ( ClassCastException e ) {
            CCLogger.warn( JavaScriptListQueryCursor.class,
                           "orderByColumns", e.getMessage() );
        }
        if ( null == orderBy ) {
            orderBy = new ArrayList<String>();
        }
        return orderBy;
    }

    //    CASE typeof(name) WHEN 'integer' THEN name ELSE UPPER(name) END
    protected String orderClause() {
        // "ORDER BY NULL" is a constant first key, so each real column can be prefixed with a
        // comma. Each column sorts integers by value and everything else by its uppercased form,
        // which makes text order case-insensitive. For example, ["name"] gives " ORDER BY NULL ,
        // case typeof(name) when 'integer' then name else UPPER(name) end".
        List<String> orderBy = orderByColumns();
        StringBuilder sb = new StringBuilder();
        sb.append( " ORDER BY NULL " );
        for ( String column : orderBy ) {
            sb.append(String.format(", case typeof(%1$s) when 'integer' then %1$s else UPPER(%1$s) end", column));
        }
        return sb.toString();
    }

    /**
     * Assembles select, where, order and limit in that order. With a null definition there is no
     * LIMIT, so all rows are returned.
     */
    protected String query( MLLDefinition definition ) {

        StringBuilder queryString = new StringBuilder();
        queryString.append(selectClause()).append(whereClause())
                .append(orderClause()).append(limitClause( definition ));
        if(DEBUG) CCLogger.log(TAG, "query: " + queryString.toString());
        return queryString.toString();
    }

    private String limitClause( MLLDefinition definition ) {
        if( definition == null ) return "";
        // The page size is fixed at 25, so an offset of 50 returns result rows 51 to 75.
        return (" LIMIT " + 25 + " OFFSET " + definition.getOffset());
    }

    /**
     * Runs the count query and returns the total number of results.
     */
    public int totalResultsCount() {
        // Counts rows of the same DISTINCT select and WHERE as query, without ORDER BY or LIMIT,
        // so it gives the total across all pages.
        String queryString = queryCount();
		DatabaseQueryHelper queryHelper = StorageManager
                .getInstance().getDatabaseQueryHelper();
        List<ContentValues> list = queryHelper.resultsForQuery(queryString);
        int count = 0;

        // Any result other than exactly one row, or a null result_count, leaves the count at 0.
        if (list.size() == 1) {
            Integer fromDb = list.get(0).getAsInteger("result_count");
            if (fromDb != null)
                count = fromDb.intValue();
        }
        if(DEBUG) CCLogger.log(TAG, "totalResultsCount: " + count);
        return count;
    }

    protected String queryCount() {
        StringBuilder queryString = new StringBuilder();
        // For example, this gives "SELECT COUNT(*) AS result_count FROM (SELECT DISTINCT oid AS
        // oid FROM t  WHERE 0=0 )"; the ')' here closes the subquery opened in selectCountClause.
        queryString.append(String.format( "%s %s)", selectCountClause(), whereClause() ));
        return queryString.toString();
    }

    /**
     * Runs the paged query. The returned cursor is not closed here, so it stays open for
     * listItemResult calls.
     */
    public Cursor queryResults( MLLDefinition definition ) {
        Cursor cursor = null;
        String queryString = query( definition ); // Creates and returns a string generated from expanding values in Map)
		DatabaseQueryHelper queryHelper = StorageManager
                .getInstance().getDatabaseQueryHelper();
        cursor = queryHelper.cursorForRawQuery(queryString);
        if ( cursor != null) {
            cursor.getCount();  // Forces the query to run now
        }
        return cursor;
    }

    /**
     * Runs the callback on the cursor row at the given position
     *
     * @param cursor - the cursor to read from
     * @param i      - the position of the row
     * @return JSONObject built by the callback, or null
     */
    protected synchronized JSONObject listItemResult(Cursor cursor, int i) throws JavascriptUndefinedException {
        // Synchronized on this instance, so calls through the same cursor object cannot interleave
        // one call's move with another's row read. Returns null if the cursor is closed, the move
        // fails, or the conversion to JSON fails.
        JSONObject displayItemJSONObject = null;

        if (cursor != null && !cursor.isClosed()) {
            // Each call enters its own Rhino context on the current thread and exits it in
            // finally.
            Context executionContext = Context.enter();
            try {
                executionContext.setOptimizationLevel(-1); // Run in interpreted mode
                ScriptableObject globalScope = executionContext.initStandardObjects();
                ContentValues contentValues = new ContentValues();
                // moveToPosition returns false when the position is out of range, for example i =
                // 30 on a page of 25 rows; the method then returns null.
                boolean moveResult = cursor.moveToPosition( i );
                if ( !moveResult ) {
                    CCLogger.warn(TAG, String.format("listItemResult: moved to position %d but size was %d", i, cursor.getCount()));
                } else {
                    try {
                        // A DatabaseException is only logged. The row map then stays empty, the
                        // warning below fires, and the callback still runs with no columns.
                        DatabaseQueryHelper.cursorRowToContentValues(cursor, contentValues);
                    }catch (DatabaseException e) {
                        CCLogger.warn(TAG, "listItemResult: attempting to load list while cursor is invalid e=", e.getLocalizedMessage());
                    }

                    // Copies the row column by column into a script object, which the callback
                    // receives as its first argument.
                    NativeObject insertedValues = new NativeObject();
                    if (contentValues.valueSet().isEmpty())
                        CCLogger.warn(TAG, "listItemResult: row contents were empty.  Database query resulted in no columns. position = " + i);
                    for ( Map.Entry<String, Object> row : contentValues.valueSet() ) {
                        insertedValues.put( row.getKey(), insertedValues, row.getValue() );
                    }

                    NativeObject jsParams = new NativeObject();

                    // The callback gets the row and an empty object, and is expected to fill the
                    // empty object with the display fields for this item.
                    Object[] args = new Object[] { insertedValues, jsParams };

                    if(DEBUG) {
                        CCLogger.log(TAG, "position: " + i + " listItemResult contentvalues = " + contentValues);
                        CCLogger.log(TAG, "position: " + i + " listItemResult javascript params = " + JavaScriptListQueryCursor.toJSON(insertedValues));
                    }

                    // A script error is logged and shown as a toast, and whatever the callback had
                    // already put into jsParams is still converted below.
                    try {
                        getCallback().call( executionContext, globalScope, this, args );
                    } catch ( Exception e) { // Functions producing cursors shouldn't crash
                        new ThreadSafeToast( R.string.universal_error_not_found, Toast.LENGTH_LONG ).show();
                        CCLogger.error(TAG, "listItemResult: ", "javascript execution error", e);
                    }
                    Object displayItemJSONObject2 = JavaScriptListQueryCursor.toJSON(jsParams);

                    // toJSON returns null when the object hits a JSONException, so such a row also
                    // yields null here.
                    if ( displayItemJSONObject2 instanceof JSONObject ) {
                        try {
                            displayItemJSONObject = (JSONObject) displayItemJSONObject2;

                            // Fall back to the row's oid when the callback did not set one
                            if (!displayItemJSONObject.has(OID)) {
                                if ( contentValues.containsKey( OID ) ) {
                                    displayItemJSONObject.put(OID, contentValues.getAsString( OID ) );
                                }
                            }

                            if(DEBUG) CCLogger.log(TAG, "position: " + i + " displayItemJSONObject = " + displayItemJSONObject);
                        } catch (JSONException e) {
                            CCLogger.error( TAG, "listItemResult", "encountered error " + e.getMessage(), e );
                            displayItemJSONObject = null;
                        }
                    }
                }

            } finally {
                Context.exit();
            }
        } else {
        	CCLogger.warn(TAG, "listItemResult: result was requested but cursor is closed.");
        }
        return displayItemJSONObject;
    }

    /**
     * Picks a view name by searching the script text and builds a count of that view's rows with a
     * non-empty asset_path, adding filters from bind variables with quotes doubled, for example
     * track_oid "a'b" gives " AND track_oid='a''b'". The order of checks matters: v_all_activities
     * is tested before v_activities because the first name contains the second, and
     * v_activities_people is excluded from the v_activities branch. An unmatched script gives an
     * empty string.
     */
    protected String buildQuery(String queryString, Map<String, Object> varMap) {
        if (queryString.contains("asset_path")) {
            // Setting the flag to true here survives when the built query is empty, because
            // executeQuery then returns without touching it.
            hasAssets = true;
        }
        // A script that uses whereNotNull is treated as the speakers list, which adds the
        // bookmark_oid filter and always builds the v_activities query.
        boolean isSpeakers = queryString.contains("whereNotNull");

        StringBuilder query = new StringBuilder();

        if (queryString.contains("v_all_activities")) {
            query.append("SELECT count(*) FROM tableName WHERE IFNULL(asset_path, '') != ''".replace("tableName", "v_all_activities"));
        } else if (queryString.contains("v_activities") && !queryString.contains("v_activities_people")) {
            boolean hasActivityDateQueryParam = varMap.containsKey("activity_date");
            // For v_activities, a query is built only when it is the speakers list or
            // activity_date is bound; otherwise nothing is built.
            if(isSpeakers || hasActivityDateQueryParam) {
                query.append("SELECT count(*) FROM tableName WHERE IFNULL(asset_path, '') != ''".replace("tableName", "v_activities"));
            }

            if(hasActivityDateQueryParam) {
                query.append(String.format(
                        " AND DATE(start_datetime)='%s'",
                        String.valueOf(varMap.get("activity_date")).replace("'", "''")));
            }
        } else if (queryString.contains("v_activity_tracks") && varMap.containsKey("track_oid")) {
            query.append("SELECT count(*) FROM tableName WHERE IFNULL(asset_path, '') != ''".replace("tableName", "v_activity_tracks"));
            query.append(String.format(
                    " AND track_oid='%s'",
                    String.valueOf(varMap.get("track_oid")).replace("'", "''")));
        } else if (queryString.contains("v_activities_people") && varMap.containsKey("person_oid")) {
            query.append("SELECT count(*) FROM tableName WHERE IFNULL(asset_path, '') != ''".replace("tableName", "v_activities_people"));
            query.append(String.format(
                    " AND person_oid='%s'",
                    String.valueOf(varMap.get("person_oid")).replace("'", "''")));
        } else if (queryString.contains("v_activity_topic_tags") && varMap.containsKey("tag_oid")) {
            query.append("SELECT count(*) FROM tableName WHERE IFNULL(asset_path, '') != ''".replace("tableName", "v_activity_topic_tags"));
            query.append(String.format(
                    " AND tag_oid='%s'",
                    String.valueOf(varMap.get("tag_oid")).replace("'", "''")));
        } else if (queryString.contains("v_organizations")) {
            query.append("SELECT count(*) FROM tableName WHERE IFNULL(asset_path, '') != ''".replace("tableName", "v_organizations"));
        } else if (queryString.contains("v_organization_category_tags") && varMap.containsKey("tag_oid")) {
            query.append("SELECT count(*) FROM tableName WHERE IFNULL(asset_path, '') != ''".replace("tableName", "v_organization_category_tags"));
            query.append(String.format(
                    " AND tag_oid='%s'",
                    String.valueOf(varMap.get("tag_oid")).replace("'", "''")));
        } else if (queryString.contains("v_presenters")) {
            query.append("SELECT count(*) FROM tableName WHERE IFNULL(asset_path, '') != ''".replace("tableName", "v_presenters"));
        } else if (queryString.contains("v_people")) {
            query.append("SELECT count(*) FROM tableName WHERE IFNULL(asset_path, '') != ''".replace("tableName", "v_people"));
        }

        // The bookmark filter is appended only when some branch built a query, so a bare " AND
        // ..." is never returned.
        if(isSpeakers && !TextUtils.isEmpty(query)) query.append(" AND IFNULL(bookmark_oid, '') != ''");

        return query.toString();
    }

    /**
     * Relies on the script text and variables stored by the factory. On an instance not created by
     * createUsingListTemplateAndBindVariables, the script text is null, and hasAssets ends up
     * false.
     */
    public void generateHasAssets() {
        setHasAssets(this.scriptTextString, this.bindVariables);
    }

    private void setHasAssets(String queryString, Map<String, Object> varMap) {
        // The flag is reset before each scan, so a previous result does not leak into this one
        // unless buildQuery or executeQuery sets it again.
        hasAssets = false;

        if (TextUtils.isEmpty(queryString)) {
            return;
        }

        String queryResult = buildQuery(queryString, varMap);
        executeQuery(queryResult);
    }

    /**
     * Runs against the EVENT database context and sets the flag when the first column of the first
     * row is above 0. An empty query or a DatabaseException leaves the current value, and the
     * cursor is closed in every case.
     */
    private void executeQuery(String query) {
        if (TextUtils.isEmpty(query)) {
            return;
        }
        Cursor cursor = null;
        try {
            cursor = StorageManager.getInstance().getDatabaseQueryHelper().cursorForRawQuery(query, DBContext.DBContextType.EVENT);
            if (cursor != null && cursor.moveToFirst()) {
                hasAssets = cursor.getInt(0) > 0;
            }
        } catch (DatabaseException e) {
            CCLogger.error(TAG, "executeQuery", String.format("Unable to execute query: %s", query), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Reflects only the last generateHasAssets run; it is false if that method has never been
     * called.
     */
    public boolean hasAssets(){
        return hasAssets;
    }
}
