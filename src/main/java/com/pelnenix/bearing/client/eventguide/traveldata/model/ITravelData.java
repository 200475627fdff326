package com.pelnenix.bearing.client.eventguide.traveldata.model;

import java.util.List;

/**
 * A travel record (a flight, a hotel stay) as the rows the travel data list shows: its header
 * item, then its field items.
 */
public interface ITravelData {
    /**
     * Header item first, then field items, in display order.
     */
    List<Object> getTravelDataViewItems();
}
