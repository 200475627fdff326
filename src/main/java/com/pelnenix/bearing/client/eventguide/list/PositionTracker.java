package com.pelnenix.bearing.client.eventguide.list;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps the positions of a sectioned list to what sits there: a section header (with the header's
 * index) or a data row (with the row's index in the data). Entries are appended in list order.
 */
public class PositionTracker {

    /**
     * The two lists always grow and are cleared together, so one position indexes both. indexes
     * mixes header and data indexes, and headerFlags tells them apart.
     */
    private final List<Integer> indexes = new ArrayList<>();
    private final List<Boolean> headerFlags = new ArrayList<>();
    private int dataCount;

    /** Appends a header position holding the given header index. */
    public void addHeader(int headerIndex) {
        indexes.add(headerIndex);
        headerFlags.add(Boolean.TRUE);
    }

    /** Appends a data position holding the given data row index. */
    public void addData(int dataIndex) {
        indexes.add(dataIndex);
        headerFlags.add(Boolean.FALSE);
        // Counted as rows are added, so getDataCount needs no walk over the flags. E.g. header, 3
        // rows, header, 2 rows gives size 7 and data count 5.
        dataCount++;
    }

    /** The header index or data row index at this list position. */
    public int get(int position) {
        // A position outside 0 to size() - 1 throws IndexOutOfBoundsException.
        return indexes.get(position);
    }

    public boolean isHeader(int position) {
        return headerFlags.get(position);
    }

    public boolean isData(int position) {
        return !headerFlags.get(position);
    }

    /** Number of list positions, headers and data together. */
    public int size() {
        return indexes.size();
    }

    /** Number of data positions. */
    public int getDataCount() {
        return dataCount;
    }

    public void clear() {
        indexes.clear();
        headerFlags.clear();
        dataCount = 0;
    }
}
