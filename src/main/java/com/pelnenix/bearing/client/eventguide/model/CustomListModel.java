/*
 * Serves the rows of one named custom list from the custom_list_items table as JSON objects
 * through a cursor. The list name comes from the "listName" extra or from setListName.
 * loadWithMore, and getItem when the cursor is closed, query the rows for that name ordered by
 * sort_index. closeCursor releases the cursor and marks the model for reload, and clones from
 * cleanDuplicate keep the name but start with no cursor.
 */
package com.pelnenix.bearing.client.eventguide.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelnenix.bearing.client.eventguide.list.loader.CursorModel;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.JSONHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A model for lists backed by the custom_list_items table, selected by list name.
 */
public class CustomListModel extends CursorModel<JSONArray> implements Cloneable {
    private final static String TAG = CustomListModel.class.getSimpleName();

    protected String listName;
    private Cursor cursor;

    public CustomListModel(Bundle extras) {
        super();
        initialize(extras);
    }

    public void setListName(String listName) {
        this.listName = listName;
    }

    @Override
    public boolean hasMore() {
        // More is reported while the model still needs a reload or is loading.
        return getState() == Model.ModelState.needsReload || getState() == Model.ModelState.loading;
    }

    @Override
    public boolean equals(Object o) {
        if ( o instanceof CustomListModel) {
            CustomListModel other = (CustomListModel)o;
            // Equality depends only on the list name; a model with no name equals nothing, not
            // even itself.
            return listName != null && listName.equals(other.getListName());
        }
        return false;
    }

    @Override
    public int getCount() {
        // A missing or closed cursor counts as 0, so a closed or never-loaded model is empty.
        return cursor == null ? 0 : isClosed() ? 0 : cursor.getCount();
    }

    @Override
    public Object getItem(int position) {
        if (isClosed()) {
            // Reopens the cursor on demand after closeCursor.
            buildData();
        }

        JSONObject item = null;
        // A position outside the cursor's rows yields null.
        if (hasCursor() && cursor.moveToPosition(position)) {
            ContentValues val = new ContentValues();
            // Copies the row's columns into ContentValues, which are then turned into a JSON
            // object.
            DatabaseUtils.cursorRowToContentValues(cursor, val);
            item = JSONHelper.contentValueToJSONObject(val);
        }
        return item;
    }

    @Override
    public void loadWithMore(boolean more) {
        buildData();
        setState(Model.ModelState.loaded);
    }

    @Override
    public boolean isEmpty() {
        return getCount() == 0;
    }

    protected void initialize(Bundle extras) {
        if (extras == null) {
            // With null extras the list name stays unset, and no query will run.
            return;
        }

        String customListName = extras.getString("listName");
        setListName(customListName);
    }

    private void buildData() {
        DatabaseQueryHelper helper = StorageManager.getInstance().getDatabaseQueryHelper();
        String query;

        // With a null or empty name no query runs, and the cursor keeps its previous value.
        if (!TextUtils.isEmpty(listName)) {
            // pk is aliased to _id, the column name Android cursor adapters require.
            query = "SELECT pk AS _id, * FROM custom_list_items WHERE list_name = ? ORDER BY sort_index";
            cursor = helper.cursorForRawQuery(query, new String[] {listName});
        }
    }

    @Override
    public boolean hasCursor() {
        return cursor != null;
    }

    @Override
    public void closeCursor() {
        if (hasCursor()) {
            cursor.close();
            cursor = null;
        }
        // The state becomes needsReload even when there was no cursor to close.
        setState(Model.ModelState.needsReload);
    }

    @Override
    public boolean isClosed() {
        return cursor == null || cursor.isClosed();
    }

    @Override
    public Cursor getMergeCursor() {
        return cursor;
    }

    @Override
    public Uri getContentUri() {
        // Points at the custom-lists URI of the currently selected event.
        Uri.Builder builder = EventContentProvider.buildListUri(Event.getSelectedEvent(), "custom-lists");
        return builder.build();
    }

    public String getListName() {
        return listName;
    }

    @Override
    public Object cleanDuplicate() throws CloneNotSupportedException {
        CustomListModel newModel = (CustomListModel)super.clone();
        // The clone must not share the cursor, since closing it in one model would close it under
        // the other.
        newModel.cursor = null;
        newModel.setState(Model.ModelState.needsReload);
        return newModel;
    }
}
