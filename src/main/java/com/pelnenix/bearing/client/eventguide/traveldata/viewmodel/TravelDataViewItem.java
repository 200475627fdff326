/*
 * A row value for the travel data list whose fields are fixed once built, made only through its
 * Builder. A Builder field left unset keeps Java's default, so an item without an itemType is 0,
 * the date type, and an unset title is 0.
 */
package com.pelnenix.bearing.client.eventguide.traveldata.viewmodel;

import java.util.Calendar;

/**
 * One field row of the travel data list: a title and either a date (item type 0), a time (1) or
 * a text (any other type, 2 in practice).
 */
public class TravelDataViewItem {

    private final int itemType;
    private final int titleStringRes;
    private final String content;
    private final Calendar calendar;

    /**
     * Copies the builder's current values, so changing or reusing the Builder later leaves this
     * item as it is; the Calendar object itself is shared, not copied.
     */
    private TravelDataViewItem(Builder builder) {
        this.itemType = builder.itemType;
        this.titleStringRes = builder.titleStringRes;
        this.content = builder.content;
        this.calendar = builder.calendar;
    }

    public int getItemType() {
        return itemType;
    }

    public int getTitleStringRes() {
        return titleStringRes;
    }

    public String getContent() {
        return content;
    }

    public Calendar getCalendar() {
        return calendar;
    }

    public static class Builder {
        private int itemType;
        private int titleStringRes;
        private String content;
        private Calendar calendar;

        public Builder itemType(int itemType) {
            this.itemType = itemType;
            return this;
        }

        public Builder titleStringRes(int titleStringRes) {
            this.titleStringRes = titleStringRes;
            return this;
        }

        public Builder content(String content) {
            this.content = content;
            return this;
        }

        public Builder calendar(Calendar calendar) {
            this.calendar = calendar;
            return this;
        }

        /**
         * Each call makes a new item from the values set so far. Nothing is checked, so content
         * and calendar may both be set or both be null.
         */
        public TravelDataViewItem build() {
            return new TravelDataViewItem(this);
        }
    }
}
