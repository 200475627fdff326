/*
 * Exposes a paged, searchable attendee list for one event, together with whether the signed-in
 * user is hidden from that list. The constructor builds a LivePagedListBuilder over
 * AttendeeListDataSourceFactory with pages of 50 and placeholders, then maps each PagedList into
 * an AttendeeListLoadingResult carrying the current data source's loading message. A
 * ContentObserver on the event's attendees URI and a local broadcast receiver for user updates
 * both invalidate the data source through the shared factory, so a fresh one reloads. Both
 * listeners are registered in the constructor and unregistered in onCleared.
 */
package com.pelnenix.bearing.client.eventguide.controller.attendeelist.ui;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Transformations;
import android.arch.lifecycle.ViewModel;
import android.arch.paging.LivePagedListBuilder;
import android.arch.paging.PagedList;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.controller.attendeelist.data.AttendeeListDataSource;
import com.pelnenix.bearing.client.eventguide.controller.attendeelist.data.AttendeeListDataSourceFactory;
import com.pelnenix.bearing.client.eventguide.controller.attendeelist.model.AttendeeListItem;
import com.pelnenix.bearing.client.eventguide.controller.attendeelist.model.AttendeeListLoadingResult;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.EventContentProvider;

public class AttendeeListViewModel extends ViewModel {

    public final LiveData<AttendeeListLoadingResult> loadingResult;
    /**
     * Written with postValue, so it may be updated from any thread; false whenever no user is
     * authenticated.
     */
    public final MutableLiveData<Boolean> hiddenOnAttendeeList = new MutableLiveData<>();

    public ContentObserver contentObserver;
    private BroadcastReceiver receiver;
    private final String eventOid;
    /**
     * Shared by the paging builder, both change listeners and performSearch; invalidating its data
     * source makes the paged list load from a new one.
     */
    private AttendeeListDataSourceFactory dataSourceFactory;

    public AttendeeListViewModel(String eventOid, String searchTerm) {
        this.eventOid = eventOid;

        PagedList.Config.Builder builder = new PagedList.Config.Builder();
        builder.setPageSize(50).setEnablePlaceholders(true);

        // The sort order is read once here, so it stays fixed for this view model's lifetime.
        dataSourceFactory = new AttendeeListDataSourceFactory(Attendee.AttendeeSortOrder.get(), searchTerm);
        LiveData<PagedList<AttendeeListItem>> pagedList = new LivePagedListBuilder<>(dataSourceFactory, builder.build()).build();

        // new Handler() binds to the constructing thread's Looper, so the constructor must run on
        // a thread that has one, and onChange runs there.
        contentObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                super.onChange(selfChange, uri);
                dataSourceFactory.invalidateDatasource();
            }
        };

        // The loading message is read from the factory's current data source each time a new
        // PagedList arrives; before any data source exists it stays null.
        loadingResult = Transformations.map(pagedList, attendeeListItemPagedList -> {
            String loadingStateMessage = null;
            if (dataSourceFactory.getAttendeeListDataSource().getValue() != null) {
                loadingStateMessage = ((AttendeeListDataSource) dataSourceFactory.getAttendeeListDataSource().getValue()).getLoadingStateMessage();
            }
            return new AttendeeListLoadingResult(attendeeListItemPagedList, loadingStateMessage);
        });

        setupHiddenOnAttendeeListValue();

        //observe new/updated attendee records
        Uri notifyUri = EventContentProvider.buildEntityUri(eventOid, "attendees").build();
        // notifyForDescendants is false, so only changes notified on exactly this URI trigger a
        // reload.
        ApplicationDelegate.getContext().getContentResolver().registerContentObserver(notifyUri, false, contentObserver);

        //observe user hidden updates
        registerUserUpdateReceiver();
    }

    private void setupHiddenOnAttendeeListValue() {
        if (AuthenticationHelper.isAuthenticated()) {
            // Hidden is the inverse of the user's visibility flag for this event.
            hiddenOnAttendeeList.postValue(!User.getInstance().isVisibleOnAttendeeList(eventOid));
        } else {
            hiddenOnAttendeeList.postValue(false);
        }
    }

    private void registerUserUpdateReceiver() {
        // The receiver object is created only once and reused if this method runs again.
        if(receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    switch (action) {
                        case "com.pelnenix.userUpdated": {
                            setupHiddenOnAttendeeListValue();
                            // After refreshing the hidden flag, the list itself is reloaded as
                            // well.
                            dataSourceFactory.invalidateDatasource();
                            break;
                        }
                    }
                }
            };
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelnenix.userUpdated");
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(receiver, filter);
    }

    private void unregisterBroadcastReceiver() {
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(receiver);
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        ApplicationDelegate.getContext().getContentResolver().unregisterContentObserver(contentObserver);
        unregisterBroadcastReceiver();
    }

    /**
     * Only passes the new term to the factory; how it reaches the shown list depends on
     * AttendeeListDataSourceFactory.
     */
    public void performSearch(String query) {
        dataSourceFactory.setSearchTerm(query);
    }
}
