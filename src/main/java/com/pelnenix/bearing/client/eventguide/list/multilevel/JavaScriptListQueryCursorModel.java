/*
 * Supplies a multi-level list whose rows come from a JavaScriptListQueryCursor built from a list
 * template and bind variables. Each loadWithMore queries one page at the MLLDefinition offset,
 * appends that cursor to a MutableMergeCursor and extends the PositionTracker, inserting a section
 * header whenever the sectionTitle changes. getItem maps a list position through the tracker to
 * either a header string or a row JSONObject read from the merge cursor, keeping recent rows in a
 * 20-entry IndexedQueue. broadcastPageLoad sends the page-fired intent that PagedListLoader
 * listens for, and getNextPage answers with a clone whose offset is 25 further on. cleanDuplicate
 * gives a copy with fresh loading state for a full reload.
 */
package com.pelnenix.bearing.client.eventguide.list.multilevel;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.list.MutableMergeCursor;
import com.pelnenix.bearing.client.eventguide.list.PositionTracker;
import com.pelnenix.bearing.client.eventguide.list.loader.CursorModel;
import com.pelnenix.bearing.client.eventguide.list.loader.PagedListLoader;
import com.pelnenix.bearing.client.global.model.list.ISectionedModel;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ListTemplate;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.exception.DatabaseException;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class JavaScriptListQueryCursorModel extends CursorModel<JSONArray> implements PagedListLoader.PagedModel, ISectionedModel, Cloneable {
    private final static String TAG = JavaScriptListQueryCursorModel.class.getSimpleName();
    private MutableMergeCursor       mergeCursor;
    private MLLDefinition            definition;
    private String                   listTitle;
    private ListTemplate             listTemplate;
    private JavaScriptListQueryCursor jsQueryCursor;
    private Map<String, Object>      bindVariables;
    /**
     * Holds parsed rows keyed by list position; once 20 positions are stored, adding a new
     * position evicts the oldest one.
     */
    private IndexedQueue             activeCache;

    public JavaScriptListQueryCursorModel(ListTemplate listTemplate, Map<String, Object> bindVariables) {
        // Starts with no rows; each loaded page is added to it.
        mergeCursor = new MutableMergeCursor(null);
        this.definition = new MLLDefinition();
        this.activeCache = new IndexedQueue(20);

        this.listTemplate = listTemplate;
        this.bindVariables = bindVariables;

        JavaScriptListQueryCursor cursor = JavaScriptListQueryCursor.createUsingListTemplateAndBindVariables(this.listTemplate, bindVariables);

        if (cursor != null) {
            Map listParams = cursor.getListParams();
            // Stays null when the query cursor or its params are missing, and equals then never
            // matches this model.
            listTitle = listParams != null ? (String) listParams.get("title") : null;
        }

        setJsQueryCursor(cursor);
    }

    private Map<String, Object> getBindVariables() {
        // Created lazily so bindVariablesMatch can compare, which makes a null map equal to an
        // empty one.
        if(bindVariables == null) {
            bindVariables = new HashMap<String, Object>();
        }
        return bindVariables;
    }

    public JavaScriptListQueryCursor getJavaScriptQueryCursor() {
        return jsQueryCursor;
    }

    public void setJsQueryCursor(JavaScriptListQueryCursor jsQueryCursor) {
        this.jsQueryCursor = jsQueryCursor;
    }

    public String getListTitle() {
        return listTitle;
    }


    public String getTableName() {
        if (getJavaScriptQueryCursor() == null) {
            return null;
        }
        return getJavaScriptQueryCursor().getTableName();
    }

    public ListTemplate getListTemplate() {
        return listTemplate;
    }

    @Override
    public void broadcastPageLoad() {
        // The state is set to loading before sending, so a second call returns early; loading also
        // makes hasMore answer true.
        if (getState().equals(Model.ModelState.loading)) {
            return;
        }
        setState(Model.ModelState.loading);
        Intent intent = new Intent("com.pelnenix.listPageFired");
        // PagedListLoader compares this data URI for exact equality with its paging model's detail
        // URI.
        intent.setData(getDetailListUri());
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
        manager.sendBroadcast(intent);
    }

    @Override
    public Uri getDetailListUri() {
        // The list URI for the selected event under "multi-level-lists", with the template oid
        // appended as the last path segment when the builder string is not empty.
        Uri.Builder builder = EventContentProvider.buildListUri(Event.getSelectedEvent(), "multi-level-lists");
        if (!TextUtils.isEmpty(builder.toString())) {
            builder.appendPath(listTemplate.getOid());
        }
        return builder.build();
    }

    @Override
    public PagedListLoader.PagedModel getNextPage() {
        // Returns null when there are no more rows, which enqueueNext passes on.
        if (hasMore()) {
            try {
                return (PagedListLoader.PagedModel) this.clone();
            } catch (CloneNotSupportedException e) {
                CCLogger.error(TAG, "getNextPage: ", "this should never be reached for this class", e);
            }
        }
        return null;
    }

    @Override
    public Uri getContentUri() {
        Uri.Builder builder = EventContentProvider.buildListUri(Event.getSelectedEvent(), "multi-level-lists");
        return builder.build();
    }

    @Override
    public boolean hasCursor() {
        // True only when the merge cursor reports at least one row, so an empty first page counts
        // as having no cursor.
        return mergeCursor.getCount() > 0;
    }

    @Override
    public Cursor getMergeCursor() {
        return mergeCursor;
    }

    @Override
    public void closeCursor() {
        mergeCursor.close();
        // Headers and tracker are cleared along with the cursor, and needsReload makes hasMore
        // answer true again.
        sectionHeaders.clear();
        if (tracker != null) {
            tracker.clear();
        }
        setState(Model.ModelState.needsReload);
    }

    @Override
    public boolean isClosed() {
        return mergeCursor != null && mergeCursor.isClosed();
    }

    /**
     * Models are equal when list template, list title and bind variables match.
     * A null list template or title never matches.
     * @param o
     * @return
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof JavaScriptListQueryCursorModel) {
            JavaScriptListQueryCursorModel other = (JavaScriptListQueryCursorModel) o;
            return listTemplate != null && listTemplate.equals(other.getListTemplate()) &&
                    listTitle != null && listTitle.equals(other.getListTitle()) &&
                    bindVariablesMatch(other);
        }
        return false;
    }

    /**
     * Shallow copy of the object whose definition is advanced to the next page offset.
     * @return
     * @throws CloneNotSupportedException
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        JavaScriptListQueryCursorModel jsQueryCursorCloned = (JavaScriptListQueryCursorModel) super.clone();
        // Example: an offset of 0 gives a next-page model at offset 25, and that model's next page
        // is at 50.
        jsQueryCursorCloned.definition.setOffset(definition.getOffset() + 25);
        return jsQueryCursorCloned;
    }

    private boolean bindVariablesMatch(JavaScriptListQueryCursorModel other) {
        return other.getBindVariables().equals(getBindVariables());
    }

    @Override
    public int getCount() {
        if (tracker == null) {
            return 0;
        }
        // Counts header entries as well as data rows.
        return tracker.size();
    }

    @Override
    public Object getItem(int position) {
        Object result = null;

        if(tracker != null) {
            if(tracker.size() <= position) {
                result = null;
            } else {
                // For a data position this is the row index in the merge cursor; for a header it
                // is the index into the section headers.
                int index = tracker.get(position);
                if(tracker.isData(position) && !getMergeCursor().isClosed()) {
                    // retrieve the cached item if available
                    result = activeCache.get(position);

                    // item was not cached so read it from the database
                    if(result == null) {
                        JSONObject outcome = jsQueryCursor.listItemResult(getMergeCursor(), index);
                        // Cached by list position rather than row index, matching the lookup
                        // above.
                        activeCache.add(position, outcome);
                        result             = outcome;
                    }
                } else if(tracker.isHeader(position) && !getMergeCursor().isClosed()) {
                    // A header index beyond the stored headers yields null.
                    result = (getSectionHeaderCount() <= index) ? null : getSectionHeaders().get(index);
                }

            }
        }
        return result;
    }

    @Override
    public void loadWithMore(boolean more) {
        if (jsQueryCursor == null) {
            return;
        }
        // Runs only while the stored total is negative, so a count of zero or more is fetched once
        // and kept.
        if (definition.getTotalRecordsCount() < 0) {
            jsQueryCursor.generateHasAssets();
            definition.setTotalRecordCount(jsQueryCursor.totalResultsCount());
        }

        Cursor cursor = this.loadResults();
        // A failed query yields null, which is passed on as is; initPositionTracker skips it, and
        // the state still becomes loaded.
        mergeCursor.add(cursor);
        this.initPositionTracker(cursor);
        setState(Model.ModelState.loaded);
    }
    
    @Override
    public boolean isEmpty() {
        return getCount() == 0;
    }
    
    @Override
    public boolean hasMore() {
        // Example with no error and not loading: 50 rows read of 60 total gives true, 60 of 60
        // gives false.
        switch (getState()) {
            case error:
                return false;
            case loading:
            case needsReload:
                return true;
            default:
                if (getRecordCount() < definition.getTotalRecordsCount()) {
                    return true;
                }
                return false;
        }
    }

    @Override
    public String getHeaderStringForPosition(int position) {
        Object result = this.getItem(position);
        // Only header positions give text; row positions hold JSONObjects and give null.
        return (result != null && result instanceof String) ? (String) result : null;
    }

    @Override
    protected String stateToString() {
        String level = listTemplate != null ? listTemplate.getListLevel() : "null";
        return String.valueOf(super.stateToString()) + String.format(", ListLevel=%s", level);
    }


    /**
     * Copy of the object with a fresh cursor, definition, tracker, headers and cache,
     * ready to be reloaded.
     *
     * @return reset copy of this model
     * @throws CloneNotSupportedException
     *
     */
    @Override
    public Object cleanDuplicate() throws CloneNotSupportedException {
        // Template, title, bind variables and query cursor are kept, while cursor, definition,
        // tracker, headers and cache are replaced, so loading the copy does not touch this model's
        // rows.
        JavaScriptListQueryCursorModel jsQueryCursorCloned = (JavaScriptListQueryCursorModel) super.clone();

        jsQueryCursorCloned.mergeCursor    = new MutableMergeCursor(null);
        jsQueryCursorCloned.setState(Model.ModelState.needsReload);
        jsQueryCursorCloned.definition     = new MLLDefinition();
        jsQueryCursorCloned.tracker        = null;
        jsQueryCursorCloned.sectionHeaders = new ArrayList<String>();
        jsQueryCursorCloned.activeCache    = new IndexedQueue(20);


        return jsQueryCursorCloned;
    }
    
    private Cursor loadResults() {
        try {
            // A missing query cursor gives null; both exception branches log the template and bind
            // variables and then fall through to null.
            return getJavaScriptQueryCursor() != null ? getJavaScriptQueryCursor().queryResults(this.definition) : null;
        } catch (DatabaseException e) {
            CCLogger.error(TAG, "loadResults", String.format("Encountered exception while querying list template = %s" +
                    ", bind variables = %s. Error message = %s", listTemplate, bindVariables, e.getLocalizedMessage()), e);
        } catch (Exception e) {
            String message = String.format("Encountered exception while querying list template = %s" +
                    ", bind variables = %s. Error message = %s", listTemplate, bindVariables, e.getLocalizedMessage());
            CCLogger.error(TAG, "loadResults", message, e);
        }
        return null;
    }

    @Override
    protected void readFromParcel(Parcel source) {
        // Values are read in the order title, template, bundle, which must match the order the
        // parcel was written.
        listTitle = source.readString();
        listTemplate = source.readParcelable(ListTemplate.class.getClassLoader());
        Bundle bundle = source.readBundle();
        bindVariables = new HashMap<String, Object>();
        if(bundle == null) {
            // Without a bundle the bind variables stay empty and the query cursor is not rebuilt.
            return;
        }
        Set<String> keys = bundle.keySet();
        for(String key : keys) {
            // Every bind value comes back as a string.
            bindVariables.put(key, bundle.getString(key));
        }
        jsQueryCursor = JavaScriptListQueryCursor.createUsingListTemplateAndBindVariables(listTemplate, bindVariables);
    }

    private String sanitizeHeader(String input) {
        if (input.length() == 1) {
            // Example: "a" becomes "A" under the default locale; longer titles are kept as is.
            return input.toUpperCase(Locale.getDefault());
        }
        return input;
    }

    /**
     * Updates the current position tracker and adds headers when needed
     */
    protected void initPositionTracker(Cursor queryResults) {

        if (queryResults == null) {
            return;
        }
        String header = "";
        if (tracker == null) {
            tracker = new PositionTracker();
        }
        List<String> headers = getSectionHeaders();
        int count = queryResults.getCount(); // we are adding only this many records to the tracker
        // Example: with 25 rows already tracked and a 25-row page, the new rows get data indexes
        // 25 to 49 in the merge cursor.
        int startPosition = tracker.getDataCount(); // this many data records are already in the tracker

        // add new data
        for (int i = 0; i < count; i++) {
            JSONObject result = jsQueryCursor.listItemResult(queryResults, i);
            header = getSectionHeader(result);
            // if there isnt a header or this isnt a new one, we dont need another
            if (headers.isEmpty() || !headers.get(headers.size() - 1).equalsIgnoreCase(header)) {
                tracker.addHeader(headers.size());
                headers.add(header);
            }
            tracker.addData(i + startPosition);
        }
    }

    private String getSectionHeader(JSONObject joresult) {
        // A null row or one without sectionTitle is grouped under a blank header.
        return sanitizeHeader(joresult != null ? joresult.optString("sectionTitle", "") : "");
    }

    public boolean hasAssets() {
        final JavaScriptListQueryCursor jsQueryCursor = getJavaScriptQueryCursor();

        return jsQueryCursor != null && jsQueryCursor.hasAssets();
    }

}
