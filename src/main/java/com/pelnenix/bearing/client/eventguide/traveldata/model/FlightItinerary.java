/*
 * Turns one flight's stored JSON content into rows for the travel data list. The first row is a
 * header item with the flight icon and the departure time. One row per field follows, in the order
 * added here, which is the order shown.
 */
package com.pelnenix.bearing.client.eventguide.traveldata.model;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.traveldata.viewmodel.TravelDataViewHeaderItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A flight of the attendee's travel: airline, flight number, where and when it leaves and lands,
 * and the booking's confirmation number. Missing fields show no row.
 */
public class FlightItinerary extends TravelData {

    @Override
    public List<Object> getTravelDataViewItems() {
        List<Object> items = new ArrayList<Object>();
        items.add(new TravelDataViewHeaderItem(R.drawable.ic_nav_travel, getCalendarFromKey("departure_datetime")));
        addTravelDataViewItemTypeString(items, "airline", R.string.travel_data_airline);
        addTravelDataViewItemTypeString(items, "flight_number", R.string.travel_data_flight_number);
        addTravelDataViewItemTypeString(items, "departure_airport", R.string.travel_data_departure_airport);
        addTravelDataViewItemTypeCalendar(items, "departure_datetime", R.string.travel_data_departure_time, 1);
        addTravelDataViewItemTypeString(items, "arrival_airport", R.string.travel_data_arrival_airport);
        // arrival_datetime is read twice, passed 0 and then 1, so one value gives two rows under
        // the two titles. Departure gets only the row passed 1, next to the header's date.
        addTravelDataViewItemTypeCalendar(items, "arrival_datetime", R.string.travel_data_arrival_date, 0);
        addTravelDataViewItemTypeCalendar(items, "arrival_datetime", R.string.travel_data_arrival_time, 1);
        addTravelDataViewItemTypeString(items, "confirmation_number", R.string.travel_data_confirmation_number);
        return items;
    }
}
