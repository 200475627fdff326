package com.pelnenix.bearing.client.eventguide.model.list;

/**
 * A row of a sectioned list: a section header, or an item under the header it belongs to.
 */
public class ListItem<T> {

    /**
     * HourlyScheduleItemModel builds only ITEM rows, each with its hour as the header.
     */
    public enum ListItemType {
        SECTION_HEADER,
        ITEM
    }

    private final ListItemType listItemType;
    private final String sectionHeader;
    private final T item;

    /**
     * Nothing here checks that a header row's item is null; callers keep that rule.
     */
    public ListItem(ListItemType listItemType, String sectionHeader, T item) {
        this.listItemType = listItemType;
        this.sectionHeader = sectionHeader;
        this.item = item;
    }

    public ListItemType getListItemType() {
        return listItemType;
    }

    /** The header of the row's section (the header's own text for a header row). */
    public String getSectionHeader() {
        return sectionHeader;
    }

    /** The row's item; null for a header row. */
    public T getItem() {
        return item;
    }
}
