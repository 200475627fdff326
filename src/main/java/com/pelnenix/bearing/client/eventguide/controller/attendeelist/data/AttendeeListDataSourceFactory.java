package com.pelnenix.bearing.client.eventguide.controller.attendeelist.data;

import android.arch.lifecycle.MutableLiveData;
import android.arch.paging.DataSource;

import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.controller.attendeelist.model.AttendeeListItem;
import com.pelnenix.bearing.client.model.Attendee;

/**
 * Makes the data sources of the attendee directory for the current search; a new search (or
 * invalidateDatasource) retires the current source so the list loads again.
 */
public class AttendeeListDataSourceFactory extends DataSource.Factory<Integer, AttendeeListItem> {

    private final Attendee.AttendeeSortOrder sortOrder;
    private final MutableLiveData<DataSource<Integer, AttendeeListItem>> attendeeListDataSource = new MutableLiveData<>();
    /**
     * Written by setSearchTerm and read by create(), which the paging library may run on another
     * thread.
     */
    private volatile String searchTerm;

    public AttendeeListDataSourceFactory(Attendee.AttendeeSortOrder sortOrder, String searchTerm) {
        this.sortOrder = sortOrder;
        this.searchTerm = searchTerm;
    }

    @Override
    public DataSource<Integer, AttendeeListItem> create() {
        AttendeeListSearchByCriteria criteria = new AttendeeListSearchByCriteria(searchTerm);
        if (criteria.isSearching()) {
            // "Ann Lee" finds Ann Lee; the other fields are matched on their own.
            criteria.addOrCoalescedFields(new String[]{"first_name", "last_name"});
            criteria.addOrField("display_name");
            criteria.addOrField("suffix");
            criteria.addOrField("job_title");
            criteria.addOrField("organization_name");
            criteria.addOrField("city");
            criteria.addOrField("state");
            if (ApplicationSettings.isFeatureEnabled("custom_attendee_fields")) {
                criteria.addOrField("custom_fields_search_data");
            }
        }
        AttendeeListDataSource dataSource = new AttendeeListDataSource(sortOrder, criteria);
        // postValue because create() may run off the main thread. getValue can lag until the post
        // lands.
        attendeeListDataSource.postValue(dataSource);
        return dataSource;
    }

    /**
     * The source of the list now showing.
     */
    public MutableLiveData<DataSource<Integer, AttendeeListItem>> getAttendeeListDataSource() {
        return attendeeListDataSource;
    }

    public void invalidateDatasource() {
        DataSource<Integer, AttendeeListItem> current = attendeeListDataSource.getValue();
        if (current != null) {
            // Invalidating makes the paged list built on this factory ask create() for a fresh
            // source.
            current.invalidate();
        }
    }

    /**
     * Searches for the term (null or empty: everyone) from now on.
     */
    public void setSearchTerm(String searchTerm) {
        this.searchTerm = searchTerm;
        // The term must be set before invalidating so the next create() reads it.
        invalidateDatasource();
    }
}
