/*
 * Builds the SQL selection string and bound arguments for a contacts loader. Each subclass
 * supplies a base filter, and when a search term is set, that filter is ANDed with an OR over
 * every search column, each column with its own argument. Callers set the query, then call
 * initializeSelectionParams, then read the selection, arguments and sort order.
 */
package com.pelnenix.bearing.client.eventguide.contacts.viewmodel;

import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseContactsViewModel {

    /**
     * Columns matched by a search. The list is filled once at class load, so the custom fields
     * column is present only if the feature flag was on at that moment.
     */
    private static final List<String> SEARCH_FIELDS = new ArrayList<>();

    static {
        SEARCH_FIELDS.add("first_name");
        SEARCH_FIELDS.add("last_name");
        SEARCH_FIELDS.add("display_name");
        SEARCH_FIELDS.add("suffix");
        SEARCH_FIELDS.add("job_title");
        SEARCH_FIELDS.add("organization_name");
        SEARCH_FIELDS.add("city");
        SEARCH_FIELDS.add("state");
        if (ApplicationSettings.isFeatureEnabled("custom_attendee_fields")) {
            SEARCH_FIELDS.add("custom_fields_search_data");
        }
    }
    private String selection;
    private String[] selectionArgs;
    private String searchTerm;


    public void setQuery(String query) {
        this.searchTerm = query;
    }

    public boolean isSearching() {
        return !TextUtils.isEmpty(searchTerm);
    }

    /**
     * Example: with the flag off and a search term set, selection becomes the base clause plus "
     * AND (" and eight OR'd column tests, and selectionArgs holds eight copies of the bounded like
     * value. Without a term, selectionArgs stays null.
     */
    public void initializeSelectionParams(){
        selection = null;
        selectionArgs = null;

        StringBuilder whereClause = new StringBuilder();
        whereClause.append(getBaseSelection());
        if(isSearching()){
            whereClause.append(" AND (").append(getContactSearchWhereClause()).append(")");
        }
        selection = whereClause.toString();
    }

    private String getContactSearchWhereClause(){
        StringBuilder where = new StringBuilder();
        // Sized to the field list, so argument i lines up with the i-th column test.
        selectionArgs = new String[SEARCH_FIELDS.size()];
        for( int i=0; i<SEARCH_FIELDS.size(); i++ ) {
            if( where.length() > 0 )
                where.append( " OR " );
            where.append(SEARCH_FIELDS.get(i)).append(DatabaseQueryHelper.getBoundedLikeStatement());
            selectionArgs[i] = DatabaseQueryHelper.getBoundedLikeValue(searchTerm);
        }
        return where.toString();
    }

    public String getLoaderSelection() {
        return selection;
    }

    public String[] getLoaderSelectionArgs() {
        return selectionArgs;
    }

    public String getSortOrder() {
        return "(COALESCE(UPPER(first_name),'') || COALESCE(UPPER(last_name),'') || COALESCE(UPPER(suffix),'')) ASC";
    }

    public abstract String getBaseSelection();
}
