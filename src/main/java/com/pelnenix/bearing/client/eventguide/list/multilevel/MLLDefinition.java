package com.pelnenix.bearing.client.eventguide.list.multilevel;

/**
 * The paging state of one multi-level list query: the offset of the page to load next and the
 * total number of records the query has (negative until it has been counted).
 */
public class MLLDefinition {
    private int offset = 0;
    /**
     * -1 marks a total that has not been counted; 0 is a real count of no records.
     */
    private int totalRecordsCount = -1;

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getTotalRecordsCount() {
        return totalRecordsCount;
    }

    public void setTotalRecordCount(int totalRecordsCount) {
        this.totalRecordsCount = totalRecordsCount;
    }
}
