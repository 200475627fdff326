/*
 * Turns one hotel stay's stored JSON content into rows for the travel data list: a header item
 * with the house icon, dated by check-in, then one row per field in the order added.
 */
package com.pelnenix.bearing.client.eventguide.traveldata.model;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.traveldata.viewmodel.TravelDataViewHeaderItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A hotel stay of the attendee's travel: the hotel, its address, check-in and check-out, and the
 * booking's confirmation number. Missing fields show no row.
 */
public class LodgingReservation extends TravelData {

    @Override
    public List<Object> getTravelDataViewItems() {
        List<Object> items = new ArrayList<Object>();
        items.add(new TravelDataViewHeaderItem(R.drawable.house_icon, getCalendarFromKey("check_in_datetime")));
        addTravelDataViewItemTypeString(items, "hotel_name", R.string.travel_data_hotel_name);
        addTravelDataViewItemTypeString(items, "address", R.string.travel_data_hotel_address);
        addTravelDataViewItemTypeCalendar(items, "check_in_datetime", R.string.travel_data_check_in_time, 1);
        // check_out_datetime is read twice, passed 0 and then 1, so one value gives two rows under
        // the two titles. Check-in gets only the row passed 1, next to the header's date.
        addTravelDataViewItemTypeCalendar(items, "check_out_datetime", R.string.travel_data_check_out_date, 0);
        addTravelDataViewItemTypeCalendar(items, "check_out_datetime", R.string.travel_data_check_out_time, 1);
        addTravelDataViewItemTypeString(items, "confirmation_number", R.string.travel_data_confirmation_number);
        return items;
    }
}
