/*
 * Builds the SQLite full-text query for the search screen and returns it as a LocalCursorLoader.
 * The query and an optional table filter are set first. onCreateLoader then combines the
 * group-restriction join with getWhereClause and getWhereArgs, whose placeholders must stay in the
 * same order. Only the query is written to a parcel.
 */
package com.pelnenix.bearing.client.eventguide.search;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.list.loader.BaseLoaderHandler;
import com.pelnenix.bearing.client.eventguide.list.loader.BaseModelLoader;
import com.pelnenix.bearing.client.eventguide.list.loader.FTSCallback;
import com.pelnenix.bearing.client.eventguide.list.loader.LocalCursorLoader;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.util.StringUtility;

public class FullTextSearchLoaderHandler extends BaseLoaderHandler {

    private String query;
    private String filter;

    public FullTextSearchLoaderHandler(Context context, FTSCallback callback) {
        super(context, callback);
    }

    public FullTextSearchLoaderHandler(FTSCallback callback){
        super(callback);
    }

    public FullTextSearchLoaderHandler(Parcel src)
    {
        super(src);
        // Only the query is read back; the filter is not part of the parcel.
        query = src.readString();
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(query);
    }

    @Override
    public boolean restoreLoader(BaseModelLoader loader) {
        return false;
    }

    @Override
    public int getLoaderID()
    {
        // The same id that the fragment passes to restartLoader.
        return R.id.cc_full_text_search_loader;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // For each record, the subquery counts the restricting groups found in user_groups.
        // accessible is 1 when at least one is found, 0 when none are, and NULL when the record
        // has no restriction. A record restricted to two groups therefore passes if the user's
        // groups include either of them.
        String rawQuery =
                "SELECT fts.rowid AS _id, fts.entity_table_name, fts.entity_record_oid, fts.title, fts.content " +
                        "FROM full_text_search AS fts " +
                        // Exclude records restricted to groups the current user doesn't belong to.
                        "LEFT OUTER JOIN ( " +
                        "SELECT entity_record_oid, entity_table_name, COUNT(g.oid) > 0 AS accessible " +
                        "FROM group_restrictions AS gr " +
                        "LEFT JOIN user_groups g ON (gr.group_oid = g.oid) " +
                        "GROUP BY gr.entity_record_oid " +
                        ") AS grs ON (fts.entity_record_oid = grs.entity_record_oid and fts.entity_table_name = grs.entity_table_name) " +
                        "WHERE (grs.accessible IS NULL OR grs.accessible = 1) AND " + getWhereClause() + ";";

        return new LocalCursorLoader(getContext(), rawQuery, getWhereArgs());
    }

    private String[] getWhereArgs() {
        // The trailing asterisk makes MATCH a prefix search, so conf matches conference; an empty
        // query binds null.
        String queryExt = (StringUtility.isNullOrEmpty(query)) ? null : query + "*";

        if (TextUtils.isEmpty(filter)) {
            return new String[]{queryExt};
        } else {
            // The filter comes first because its LIKE placeholder precedes MATCH in
            // getWhereClause.
            return new String[]{filter, queryExt};
        }
    }

    private String getWhereClause() {
        StringBuilder whereClause = new StringBuilder();
        if (!TextUtils.isEmpty(filter)) {
            whereClause.append("fts.entity_table_name like ? AND ");
        }
        whereClause.append("fts.content MATCH ?");

        // Empty query, do not return anything
        if (TextUtils.isEmpty(query)) {
            // Keeps the MATCH placeholder so the argument count still matches, while the false
            // condition returns no rows.
            whereClause.append(" AND 0=1");
        }

        return whereClause.toString();
    }

    public static String navigationUrlForCursor(Cursor c) {
        // Reads the current row, so the cursor must be positioned on a result row that includes
        // both columns.
        return NavigatorUrl.detailUrlWithTableNameAndOid(
                c.getString(c.getColumnIndex("entity_table_name")),
                c.getString(c.getColumnIndex("entity_record_oid"))
        );
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<FullTextSearchLoaderHandler> CREATOR = new Parcelable.Creator<FullTextSearchLoaderHandler>() {
        public FullTextSearchLoaderHandler createFromParcel(Parcel source) {
            return new FullTextSearchLoaderHandler(source);
        }

        public FullTextSearchLoaderHandler[] newArray(int size) {
            return new FullTextSearchLoaderHandler[size];
        }
    };
}
