/*
 * Supplies attendee list rows page by page from the attendee content provider, passing offset and
 * limit as URI parameters. loadInitial decides the total row count and a status message (privacy,
 * search-only mode, result cap, ongoing sync), then loads the first page. loadRange fetches later
 * pages with the same query. The sort order drives both the ORDER BY text and each row's section
 * header, and the search criteria object supplies the WHERE clause and its arguments.
 */
package com.pelnenix.bearing.client.eventguide.controller.attendeelist.data;

import android.arch.paging.PositionalDataSource;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.controller.attendeelist.model.AttendeeListItem;
import com.pelnenix.bearing.client.eventguide.sync.downsync.AttendeeSync;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.contentprovider.AttendeeContentProvider;
import com.pelnenix.exception.DatabaseException;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AttendeeListDataSource extends PositionalDataSource<AttendeeListItem> {

    private final static String TAG = AttendeeListDataSource.class.getSimpleName();
    private final AttendeeListSearchByCriteria searchByCriteria;
    private final Attendee.AttendeeSortOrder sortOrder;
    private Attendee.AttendeeDisplayOrder displayOrder;
    /**
     * Treats '1', 't' or 'true' as visible, matching the visibility test that
     * AttendeeListSearchByCriteria appends to its WHERE clause.
     */
    private static final String attendeeVisibleCriteria = String.format(
        "%1$s = '1' OR %1$s = 't' OR %1$s = 'true'",
        "visible_on_attendee_list"
    );
    /**
     * Written on each loadInitial and read by getLoadingStateMessage. It stays null until the
     * first initial load.
     */
    private String loadingState = null;

    public AttendeeListDataSource(Attendee.AttendeeSortOrder sortOrder, AttendeeListSearchByCriteria searchByCriteria) {
        this.searchByCriteria = searchByCriteria;
        this.sortOrder = sortOrder;
    }

    private List<AttendeeListItem> loadRangeInternal(int startPosition, int loadSize) {
        List<AttendeeListItem> data = new ArrayList<>();

        String[] projection = Attendee.COLUMNS;
        String sort = AttendeeListDataSource.orderBy(sortOrder);

        // startPosition and loadSize travel as offset and limit query parameters; for example,
        // position 40 with size 20 requests rows 40 to 59.
        Uri uri = AttendeeContentProvider.getUri("attendees").buildUpon().appendQueryParameter("offset", String.valueOf(startPosition))
            .appendQueryParameter("limit",  String.valueOf(loadSize)).build();
        ContentResolver resolver = ApplicationDelegate.getContext().getContentResolver();
        // Java evaluates arguments left to right, so getLikeWhereClause runs first and fills the
        // values that getLikeWhereValues then returns.
        Cursor query = resolver.query(uri, AttendeeContentProvider.getProjection(projection),
                searchByCriteria.getLikeWhereClause(), searchByCriteria.getLikeWhereValues(), sort);
        try {
            if (query != null) {
                if(query.moveToFirst()) {
                    do {
                        AttendeeListItem.Builder builder = new AttendeeListItem.Builder();
                        builder.oid(getCursorString(query, "oid"))
                                .ident(getCursorString(query, "ident"))
                                .firstName(getCursorString(query, "first_name"))
                                .lastName(getCursorString(query, "last_name"))
                                .nameDisplayOrder(displayOrder)
                                .suffix(getCursorString(query, "suffix"))
                                .jobTitle(getCursorString(query, "job_title"))
                                .organization(getCursorString(query, "organization_name"))
                                .avatarUrl(getCursorString(query, "avatar_url"));
                        builder.sectionHeader(
                                generateSectionHeader(
                                    builder.getOrderedDisplayName(),
                                    getCursorString(query, "state"),
                                    getCursorString(query, "organization_name")
                                )
                            );
                        data.add(builder.build());
                    } while (query.moveToNext());
                }
            }
        } finally {
            if (query != null) {
                query.close();
            }
        }
        return data;
    }

    private String getCursorString(Cursor cursor, String fieldName) {
        // getColumnIndex returns -1 for a missing column, which is mapped to null rather than
        // passed to getString.
        int fieldIndex = cursor.getColumnIndex(fieldName);

        String returnValue;
        if(fieldIndex == -1) {
            returnValue = null;
        }
        else {
            returnValue = cursor.getString(fieldIndex);
        }
        return returnValue;
    }

    private String generateSectionHeader(String name, String state, String company) {
        String header = "";
        // Sort orders other than the four listed leave the header empty.
        switch (sortOrder) {
            case LNAME:
            case FNAME:
                // Uses the first character uppercased with Locale.US, so the letter does not
                // depend on the device locale; for example, "smith" gives "S".
                header = (TextUtils.isEmpty(name))? "": name.substring(0, 1).toUpperCase(Locale.US);
                break;
            case STATE:
                header = (TextUtils.isEmpty(state))? "": state;
                break;
            case COMPANY:
                header = (TextUtils.isEmpty(company))? "": company;
                break;
        }
        // Trimming turns a value such as " CA " into "CA", and a whitespace-only value into an
        // empty header.
        header = header.trim();
        return header;
    }

    private static String orderBy(Attendee.AttendeeSortOrder sortOrder) {

        String collate = "COLLATE NOCASE";
        StringBuilder order = new StringBuilder();

        // The grouping CASE comes first, so every sort field below orders rows only within its
        // group.
        order.append(getCustomOrder());

        String primary = sortOrder.getPrimarySort();
        if(TextUtils.isEmpty(primary)) {
            // If primary is not defined, order by the field sort_index
            order.append(String.format(", %s "+collate+" ASC", "sort_index"));
            return order.toString();
        }
        String secondary = sortOrder.getSecondarySort();
        String tertiary = sortOrder.getTertiarySort();
        // In general, sort by the primary field.
        order.append(String.format(", IFNULL(NULLIF(a.%s, ''), 'zzzzz') "+collate+" ASC", primary));
        // Then sort the secondary and tertiary fields if they exist.
        if (!TextUtils.isEmpty(secondary)) {
            order.append(String.format(", a.%s "+collate+" ASC", secondary));
        }
        if (!TextUtils.isEmpty(tertiary)) {
            order.append(String.format(", a.%s "+collate+" ASC", tertiary));
        }

        return order.toString();
    }

    // Groups rows by the first character of sort_index: non-letters first, then letters, then empty values
    private static String getCustomOrder() {
        // This character is listed with the letters, so a sort_index starting with it falls into
        // the letter group (2).
        String SPECIAL_CASE_LIST = "\u200e";

        // An empty first character is in the NOT IN list and fails the second test, so it gets 3.
        // A null sort_index makes both tests null and also ends at 3, and lower() puts uppercase
        // letters in group 2.
        String coreString = String.format("CASE   WHEN lower(substr(%1$s,1,1)) NOT IN      ('','a','b','c','d','e','f','g','h','i','j','k','l','m','n','o','p','q','r','s','t','u','v','w','x','y','z','%2$s') THEN 1   WHEN %1$s<>'' THEN 2   ELSE 3 END", "sort_index", SPECIAL_CASE_LIST);
        return coreString;
    }

    @Override
    public void loadInitial(LoadInitialParams params, LoadInitialCallback<AttendeeListItem> callback) {
        // We should not load the attendee list under following circumstances:
        //      1. It is search only mode, and the user has not started searching
        //      2. The account is in Attendee Directory Privacy but the user is not signed-in
        final boolean isSearchByOnly = "search_only".equals(EventSetting.settingValueForName("attendee_list_display_mode"));
        // Starts as success. Each check below may replace the message, and the sync check at the
        // end only replaces a success.
        loadingState = "success";
        int totalCount;
        if (ApplicationSettings.isFeatureEnabled("attendee_directory_privacy_client") && !AuthenticationHelper.isAuthenticated()) {
            loadingState = "cannot load the list if not an authenticated user";
            totalCount = 0;
        }
        else if (isSearchByOnly && !searchByCriteria.isSearching()) {
            loadingState = "cannot load the list without a search term";
            totalCount = 0;
        }
        else {
            totalCount = computeTotalCount();
            // A search with 730 matches reports 500 rows and the cap message.
            if (searchByCriteria.isSearching() && totalCount > 500) {
                loadingState = "search result exceed the search limit";
                totalCount = 500;
            }
        }

        // Read before loading so that rows built here and in later loadRange calls use the current
        // name display order.
        displayOrder = Attendee.AttendeeDisplayOrder.get();
        // The library helpers clamp to totalCount, so a total of 0 gives a load size of 0 and an
        // empty first page.
        int position = computeInitialLoadPosition(params, totalCount);
        int loadSize = computeInitialLoadSize(params, position, totalCount);

        List<AttendeeListItem> list = loadRangeInternal(position, loadSize);
        if ("success".equals(loadingState) && AttendeeSync.hasRemainingAttendeesToSync()) {
            loadingState = "the attendee sync is still happening";
        }
        try {
            callback.onResult(list, position, totalCount);
        }
        catch (IllegalArgumentException illegalArgumentException) {
            // The callback rejected the computed position; recalculate and load again.
            loadInitial(params, callback);
        }
    }

    public String getLoadingStateMessage() {
        return loadingState;
    }

    @Override
    public void loadRange(LoadRangeParams params, LoadRangeCallback<AttendeeListItem> callback) {
        List<AttendeeListItem> list = loadRangeInternal(params.startPosition, params.loadSize);
        callback.onResult(list);
    }

    /**
     * Returns 0 when the count query fails or yields no cursor. The long count is narrowed to int.
     */
    private int computeTotalCount() {
        int result = 0;
        if (searchByCriteria.isSearching()) {
            Uri.Builder uriBuilder = AttendeeContentProvider.getUri("attendees").buildUpon();
            Uri uri = uriBuilder.build();
            String countString = "count(*) AS " + "rowCount";
            String where = searchByCriteria.getLikeWhereClause();
            String[] where_values = searchByCriteria.getLikeWhereValues();
            Cursor cursor = null;
            try {
                // Uses the same WHERE clause and arguments as the page query, so the count matches
                // the rows a search can return.
                cursor = ApplicationDelegate.getContext().getContentResolver().query(uri, new String[]{countString}, where, where_values, null);
                if ((cursor != null) && cursor.moveToFirst()) {
                    result = cursor.getInt(cursor.getColumnIndex("rowCount"));
                }
            } catch (DatabaseException ex) {
                CCLogger.error(TAG, "computeTotalCount", "get total count of the search result failed", ex);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        else {
            result = (int) SyncObject.getCount(Attendee.class, attendeeVisibleCriteria);
        }

        return result;
    }
}
