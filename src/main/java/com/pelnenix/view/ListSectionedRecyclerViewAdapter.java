package com.pelnenix.view;

import android.support.v7.widget.RecyclerView;

/**
 * A sectioned adapter whose sections are the list of getSections(), found by position or title.
 */
public abstract class ListSectionedRecyclerViewAdapter extends SectionedRecyclerViewAdapter<RecyclerView.ViewHolder> {

    public Section getSectionByIndex(int index) {
        return getSections().get(index);
    }

    /** The first section with this title, or null. */
    public Section getSectionByTitle(String title) {
        for (Section section : getSections()) {
            // Calling equals on title means a null title throws, and sections whose title is null
            // never match.
            if (title.equals(section.getTitle())) {
                return section;
            }
        }
        return null;
    }
}
