package com.pelnenix.bearing.client.util.db;

/**
 * Points at one database: the app database or the database of one given event.
 */
public abstract class DBContext {

    /**
     * @return the oid of the event whose database this is, null for the app database
     */
    public abstract String getEventOid();

    /**
     * The database of the event with the given oid.
     */
    public static class EventDb extends DBContext {
        private final String eventOid;

        public EventDb(String eventOid) {
            this.eventOid = eventOid;
        }

        @Override
        public String getEventOid() {
            return eventOid;
        }
    }

    /**
     * The app database, which belongs to no event.
     */
    public static class AppDb extends DBContext {
        @Override
        public String getEventOid() {
            return null;
        }
    }
}
