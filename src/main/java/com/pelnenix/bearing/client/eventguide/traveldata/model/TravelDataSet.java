/*
 * Groups an event's flight itineraries, lodging reservations and last update time. The nested
 * Builder collects the three values in any order, and build passes the builder to the private
 * constructor, which copies the references as they are. The getters return those same lists
 * without copying.
 */
package com.pelnenix.bearing.client.eventguide.traveldata.model;

import java.util.Calendar;
import java.util.List;

public class TravelDataSet {
    private List<FlightItinerary> flights;
    private List<LodgingReservation> hotels;
    private Calendar lastUpdatedAt;

    private TravelDataSet(Builder builder) {
        this.flights = builder.flights;
        this.hotels = builder.hotels;
        this.lastUpdatedAt = builder.lastUpdatedAt;
    }

    /**
     * Counts kinds that have at least one entry, treating null and empty lists alike. Two flights
     * and an empty hotels list give 1; both lists non-empty give 2; both null give 0.
     */
    public int getNumOfKind() {
        int result = 0;
        if (flights != null && flights.size() > 0) {
            result++;
        }
        if (hotels != null && hotels.size() > 0) {
            result++;
        }
        return result;
    }

    public List<FlightItinerary> getFlights() {
        return flights;
    }

    public List<LodgingReservation> getHotels() {
        return hotels;
    }

    public Calendar getLastUpdatedAt() {
        return lastUpdatedAt;
    }

    /**
     * Any setter may be skipped; its field then reaches the built set as null.
     */
    public static class Builder {
        private List<FlightItinerary> flights;
        private List<LodgingReservation> hotels;
        private Calendar lastUpdatedAt;

        public Builder() {
        }

        public TravelDataSet build() {
            return new TravelDataSet(this);
        }

        public Builder flights(List<FlightItinerary> flights) {
            this.flights = flights;
            return this;
        }

        public Builder hotels(List<LodgingReservation> hotels) {
            this.hotels = hotels;
            return this;
        }

        public Builder lastUpdatedAt(Calendar lastUpdatedAt) {
            this.lastUpdatedAt = lastUpdatedAt;
            return this;
        }
    }
}
