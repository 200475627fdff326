/*
 * Describes one pending upsync operation: the HTTP method, the url, and the target object's oid
 * and table name, stamped with a time. It holds no object reference; getItem reloads the object by
 * mapping the table name to a model class and looking up the oid. toJSON and fromJson round-trip
 * the five fields under the keys table_name, oid, url, method and last_updated, so a queue can be
 * persisted and restored.
 */
package com.pelnenix.bearing.net.queue;

import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.net.objectiveresource.ClassUtility;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.JSONStringUtility;
import com.pelnenix.util.date.DateUtility;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class QueuedShareItem {

    public enum Method {PUT, POST, GET, DELETE}

    private static final String TAG = QueuedShareItem.class.getSimpleName();

    private String _url;
    private Method _method;
    private String _oid;
    private Date _updatedAt;
    private String _tableName;

    /**
     * The timestamp is the construction time. The other constructors chain here and leave oid and
     * table name to be filled in afterwards.
     */
    public QueuedShareItem(final Method method, final String url) {
        _url = url;
        _method = method;
        _updatedAt = new Date();
    }

    public QueuedShareItem(final Method method, final String url, SyncObject item) {
        this(method, url);
        _oid = item.getOid();
        // The table name comes from the runtime class, so a subclass maps to whatever table
        // EntityMetadata gives that subclass.
        _tableName = EntityMetadata.tableNameForClass(item.getClass());
    }

    public QueuedShareItem(final Method method, final String url, String oid, String tableName) {
        this(method, url);
        _oid = oid;
        _tableName = tableName;
    }


    public Date getUpdatedAt() {
        return _updatedAt;
    }

    public String getOid() {
        return _oid;
    }

    public String getTableName() {
        return _tableName;
    }

    public Method getMethod() {
        return _method;
    }

    public String getUrl() {
        return _url;
    }

    /**
     * Private and used only by fromJson, so a restored item keeps its stored timestamp instead of
     * its load time.
     */
    private void setDate(Date d) {
        _updatedAt = d;
    }

    public void setUpdateDateToCurrentDate() {
        _updatedAt = new Date();
    }

    public SyncObject getItem() {
        // Table name, then model name, then class name, then Class. An unknown class is logged and
        // gives null.
        String modelName = EntityMetadata.modelClassNameForTableName(getTableName());
        String className = JSONStringUtility.stringToClassName(modelName);
        Class itemClass = ClassUtility.classWithRelativeString(className);

        if (itemClass == null) {
            CCLogger.error(QueuedShareItem.class.getSimpleName(), "getItem", "Failed to get metadata for class, where the class name is " + className);
            return null;
        }

        // This can also return null when no stored object has this oid.
        return SyncObject.findFirstByOid(itemClass, getOid());
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("table_name", _tableName);
            json.put("oid", _oid);
            json.put("url", _url);
            // fromJson reads this back with Method.valueOf, so the stored text must be the exact
            // constant name.
            json.put("method", _method);
            // fromJson parses this with DateUtility.stringToDate, so the two date formats must
            // match.
            json.put("last_updated", DateUtility.formatDatetimeForRESTURL(_updatedAt));
        } catch (JSONException e) {
            // On failure the partly filled object is still returned.
            CCLogger.error(TAG, "toJSON", String.format("Error parsing json. Error message = %s", e.getLocalizedMessage()), e);
        }

        return json;
    }

    public static QueuedShareItem fromJson(JSONObject json) throws JSONException {
        // getString throws JSONException for a missing key. An unknown method name makes valueOf
        // throw IllegalArgumentException.
        String url = json.getString("url");
        String oid = json.getString("oid");
        String tableName = json.getString("table_name");
        Date updatedAt = DateUtility.stringToDate(json.getString("last_updated"));
        Method method = Method.valueOf(json.getString("method"));
        QueuedShareItem item = new QueuedShareItem(method, url, oid, tableName);
        item.setDate(updatedAt);
        return item;
    }

    @Override
    public String toString() {
        return "[tableName=" + _tableName + " oid=" + _oid + " method=" + _method + " url=" + _url + "]";
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof QueuedShareItem) {
            QueuedShareItem otherItem = (QueuedShareItem) obj;
            // Times are compared as formatted strings, so two times that format the same count as
            // equal.
            String otherDate = DateUtility.formatDatetimeForRESTURL(otherItem.getUpdatedAt());
            String thisDate = DateUtility.formatDatetimeForRESTURL(getUpdatedAt());
            // Table name is not part of equality, so two items differing only in table name are
            // equal.
            return getMethod().equals(otherItem.getMethod()) && getUrl().equals(otherItem.getUrl()) &&
                    thisDate.equals(otherDate) && getOid().equals(otherItem.getOid());
        }
        // For any other type this falls back to identity, which gives false.
        return super.equals(obj);
    }
}
