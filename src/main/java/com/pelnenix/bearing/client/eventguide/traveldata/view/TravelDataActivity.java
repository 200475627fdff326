/*
 * Shows the attendee's travel for the selected event. On creation it adds a RecyclerView to the
 * container, starts a fetch of the attachments and starts a cursor loader on the stored ones. Each
 * load result is walked row by row, and each row's JSON content is split into flight and hotel
 * records. The sync time of the newest row that has one is kept. The flights and then the hotels
 * are flattened into header and field items, which replace the adapter's data.
 */
package com.pelnenix.bearing.client.eventguide.traveldata.view;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.traveldata.model.FlightItinerary;
import com.pelnenix.bearing.client.eventguide.traveldata.model.LodgingReservation;
import com.pelnenix.bearing.client.eventguide.traveldata.model.TravelDataSet;
import com.pelnenix.bearing.client.eventguide.traveldata.model.contentprovider.AttachmentsContentProvider;
import com.pelnenix.bearing.client.eventguide.traveldata.network.AttendeeAttachmentService;
import com.pelnenix.bearing.client.eventguide.traveldata.view.adapter.TravelDataAdapter;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's travel data (nx://travelData): fetches the event's travel attachments
 * (AttendeeAttachmentService) and lists the flights and hotel stays their content holds
 * ({"flights": [...], "hotels": [...]}), with the time of the last fetch.
 */
public class TravelDataActivity extends GuideActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Made once per activity and set on the list in onCreate; each load result replaces its rows
     * through swapData.
     */
    private final TravelDataAdapter adapter = new TravelDataAdapter();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showUpButton();
        setTitle(R.string.side_nav_my_items_my_travel);

        RecyclerView list = new RecyclerView(this);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        ((ViewGroup) findViewById(R.id.container)).addView(list);

        AttendeeAttachmentService.fetchAttendeeAttachments(this, Event.getSelectedEventOid());
        // initLoader keeps an existing loader with this id, as across a configuration change, and
        // delivers its last cursor again instead of starting a new query.
        getSupportLoaderManager().initLoader(R.id.cc_travel_data_loader, null, this);
    }

    /**
     * Newest rows come first. onLoadFinished keeps the last_sync of the first row that has one, so
     * this order makes it the most recently updated attachment's.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The kind NavigationHelper.showMyTravel counts for the My Travel row.
        return new CursorLoader(this, AttachmentsContentProvider.getUri(Event.getSelectedEventOid()).build(),
                null, "kind=? ", new String[]{"traveldata; v1"}, "updated_at DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        List<FlightItinerary> flights = new ArrayList<>();
        List<LodgingReservation> hotels = new ArrayList<>();
        Calendar lastUpdatedAt = null;
        // moveToPosition returns false past the last row, which ends the loop. A null cursor gives
        // empty lists, so the adapter gets no rows and a null last update time.
        for (int row = 0; cursor != null && cursor.moveToPosition(row); row++) {
            try {
                JSONObject content = new JSONObject(cursor.getString(cursor.getColumnIndex("content")));
                JSONArray flightsJson = content.optJSONArray("flights");
                for (int i = 0; flightsJson != null && i < flightsJson.length(); i++) {
                    FlightItinerary flight = new FlightItinerary();
                    flight.setContent(flightsJson.getJSONObject(i));
                    flights.add(flight);
                }
                JSONArray hotelsJson = content.optJSONArray("hotels");
                for (int i = 0; hotelsJson != null && i < hotelsJson.length(); i++) {
                    LodgingReservation hotel = new LodgingReservation();
                    hotel.setContent(hotelsJson.getJSONObject(i));
                    hotels.add(hotel);
                }
                String lastSync = cursor.getString(cursor.getColumnIndex("last_sync"));
                if (lastUpdatedAt == null && lastSync != null) {
                    // withOffsetParsed keeps the offset written in the string instead of
                    // converting to the default zone, and toCalendar(null) builds the Calendar
                    // with the default locale.
                    lastUpdatedAt = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZZ").withOffsetParsed().parseDateTime(lastSync).toCalendar(null);
                }
            } catch (JSONException | IllegalArgumentException e) {
                // Bad JSON or an unparsable last_sync drops only the rest of that row. Records
                // already added from it stay in the lists, and the loop goes on with the next row.
                CCLogger.warn(TravelDataActivity.class, "onLoadFinished", "Unreadable travel data - " + e.getMessage());
            }
        }
        TravelDataSet travelData = new TravelDataSet.Builder().flights(flights).hotels(hotels).lastUpdatedAt(lastUpdatedAt).build();
        List<Object> items = new ArrayList<>();
        // All flights come before all hotels, whatever row they came from. Each record adds its
        // header item followed by its field rows.
        for (FlightItinerary flight : travelData.getFlights()) {
            items.addAll(flight.getTravelDataViewItems());
        }
        for (LodgingReservation hotel : travelData.getHotels()) {
            items.addAll(hotel.getTravelDataViewItems());
        }
        adapter.swapData(items);
        adapter.setLastUpdatedAt(travelData.getLastUpdatedAt());
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
