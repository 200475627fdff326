/*
 * Builds the WHERE clause and LIKE arguments for attendee searches from a list of OR-ed column
 * expressions, all matched against one search string. Callers add fields first, then must call
 * getLikeWhereClause before getLikeWhereValues, because the clause call rebuilds the values array
 * with one entry per condition.
 */
package com.pelnenix.bearing.client.eventguide.controller.attendeelist.data;

import android.text.TextUtils;

import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class AttendeeListSearchByCriteria {

    private static final String[] PRIVATE_FIELDS = {"custom_fields_search_data", "city", "state"};
    private String search;
    private List<String> whereConditions;
    private String[] whereValues;
    
    public AttendeeListSearchByCriteria() {
        init(null);
    }

    public AttendeeListSearchByCriteria(String search) {
        init(search);
    }

    private void init(String search) {
        this.search = search;
        this.whereConditions = new ArrayList<>();
    }

    public boolean isSearching() {
        return !TextUtils.isEmpty(search);
    }

    /**
     * For first_name and last_name this yields coalesce(coalesce(nullif(a.first_name,''),'') || '
     * ' || coalesce(nullif(a.last_name,''),''),''). One field goes through addOrField, and an
     * empty array adds nothing.
     */
    public void addOrCoalescedFields(String[] fields) {
        if (fields.length < 1) {
            return;
        } else if (fields.length == 1) {
            addOrField(fields[0]);
            return;
        }
        StringBuilder sb = new StringBuilder();
        if (whereConditions.size() > 0) {
            sb.append(" OR ");
        }

        sb.append("coalesce(");
        for (int i = 0; i < fields.length; i++) {
            sb.append("coalesce(");
            {
                sb.append("nullif(a.").append(fields[i]).append(",'')");
            }
            sb.append(",'')");

            if (i < fields.length - 1) {
                sb.append(" || ' ' || ");
            }
        }
        sb.append(",'')");
        whereConditions.add(sb.toString());
    }

    public void addOrField(String field) {
        addOrField(field, true);
    }
    
    private void addOrField(String field, boolean checkPrivate) {
        StringBuilder sb = new StringBuilder();
        if (whereConditions.size() > 0) {
            sb.append(" OR ");
        }
        // A field in PRIVATE_FIELDS adds two conditions; on an empty list, "city" gives "c.city"
        // then " OR a.city".
        if(checkPrivate && ArrayUtils.contains(PRIVATE_FIELDS, field)) {
            sb.append("c."+field);
            whereConditions.add(sb.toString());
            addOrField(field, false);
        } else {
            sb.append("a."+field);
            whereConditions.add(sb.toString());
        }
    }
    
    public String getLikeWhereClause() {
        StringBuilder sb = new StringBuilder();
        // Rebuilt on every call, one bounded LIKE value per condition. With no conditions only the
        // visibility test remains and the array is empty.
        whereValues = new String[whereConditions.size()];
        if (!whereConditions.isEmpty()) {
            sb.append("(");
            for (int i = 0; i < whereConditions.size(); i++) {
                sb.append(whereConditions.get(i));
                sb.append(DatabaseQueryHelper.getBoundedLikeStatement());
                whereValues[i] = DatabaseQueryHelper.getBoundedLikeValue(search);
            }
            sb.append(")");
            sb.append(" AND ");
        }
        sb.append(String.format("(%1$s = '1' or %1$s = 't' or %1$s = 'true')", "visible_on_attendee_list"));

        return sb.toString();
    }

    public String[] getLikeWhereValues() {
        return whereValues;
    }
    
}
