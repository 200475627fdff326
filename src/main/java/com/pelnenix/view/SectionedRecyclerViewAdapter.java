package com.pelnenix.view;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.ViewGroup;

import com.pelnenix.bearing.R;

import java.util.ArrayList;
import java.util.List;

/**
 *  Create a {@link SectionedRecyclerViewAdapter}
 *    1.) Provide the number of sections that exist
 *    2.) Provide an implementation of {@link #getItemCount(int)} that returns the total items you want to display for a given section (excluding the section header)
 *    3.) Optionally provide an implementation of {@link #getOffSet()} that returns the number of section-agnostic items shown above all headers.
 *    4.) Optionally override {@link #getItemViewType(int, int, int)} to provide different view types for a given section or item
 *    5.) Use {@link #onBindViewHolder(RecyclerView.ViewHolder, int, int)} and {@link #onBindOffsetViewHolder(RecyclerView.ViewHolder)} to populate the specific views as normal. Use
 *  {@link #onBindHeaderViewHolder(RecyclerView.ViewHolder, int)} to bind headers
 *
 * @param <VH>
 */
public abstract class SectionedRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    /** optionally override to return the number of section-agnostic items shown before all sections */
    public int getOffSet(){
        return 0;
    }

    /** override if you want a different header, return R.layout.list_header to receive the default */
    public int getHeaderViewType(int section){
        return R.layout.list_header;
    }
    /** optionally override to provide any view type. Return -1 for default, or value other than the header */
    public int getItemViewType(int section, int relativePosition, int absolutePosition){
        return -1;
    }

    /** the number of sections to display */
    public abstract int getSectionCount();

    /** return the number of items in the specified section */
    public abstract int getItemCount(int sectionIndex);

    /** called when the specified section header should be populated */
    public abstract void onBindHeaderViewHolder(VH holder, int headerIndex);

    /** called the bind the specified item at the section. sectionIndex holds the section this item goes in and itemIndex holds the
     * offset of the item within the section */
    public abstract void onBindViewHolder(VH holder, int sectionIndex, int itemIndex);

    /** optionally override to bind section agnostic item in your getOffset() returns > 0  */
    public void onBindOffsetViewHolder(VH holder){
    }

    public static class Section{
        String title;
        List<Object> list;
        public Section(String title, List list){
            this.title = title;
            this.list = list;
        }

        public String getTitle() {
            return title;
        }

        public List<Object> getList() {
            return list;
        }
    }

    private List<Section> sections = new ArrayList<>();

    /** you can add sections to this list */
    public List<Section> getSections(){
        return sections;
    }

    /** check for section with given title */
    public boolean sectionsContains(String title){
        for(Section section : sections) {
            // Comparison is from the argument, so a null title throws NullPointerException, while
            // sections whose title is null never match.
            if (title.equals(section.getTitle())) {
                return true;
            }
        }
        return false;
    }

    /** returns true if the index represents a section header */
    public final boolean isHeader(int index){
        if(index < 0){
            return false;
        }
        // A relative position of -1 marks a header; negative indices count as neither header nor
        // item.
        return getSectionIndexAndRelativePosition(index)[1] == -1;
    }

    /** returns the index of the section the specified absolute index is part of and its relative item index within the section, */
    private int[] getSectionIndexAndRelativePosition(int position){
        if(position - getOffSet() < 0){
            return new int[]{-1, position};
        }
        // Walks the sections list, not getSectionCount, so that list must mirror the counts
        // reported by getItemCount for positions to match.
        synchronized (sections) {
            position -= getOffSet();
            int i= 0;
            for (Section section : sections) {
                if (position <= section.getList().size()) {
                    return new int[]{i, position - 1};
                }

                position -= section.getList().size() + 1;
                i++;
            }

            // A position past every section returns a section index equal to the list size.
            int sectionIndex = i;
            int relativePosition = position;
            return new int[]{sectionIndex, relativePosition};
        }
    }

    @Override
    public final int getItemCount() {
        int count = 0;
        for(int i=0; i < getSectionCount(); i++){
            int sectionCount = getItemCount(i);
            // Every section gets a header, matching the header slot in the position mapping.
            count += sectionCount + 1;
        }
        return count + getOffSet();
    }

    @Override
    public int getItemViewType(int position) {
        if(isHeader(position)){
            // The header view type is looked up with the section index.
            return getHeaderViewType(getSectionIndexAndRelativePosition(position)[0]);
        }

        int[] sectionIndexAndRelativePosition = getSectionIndexAndRelativePosition(position);
        return getItemViewType(sectionIndexAndRelativePosition[0], sectionIndexAndRelativePosition[1],
                position - (sectionIndexAndRelativePosition[0] + 1)  - getOffSet());
    }

    @Override
    @Deprecated
    public final void onBindViewHolder(VH holder, int position) {
        StaggeredGridLayoutManager.LayoutParams lp = null;
        if(holder.itemView.getLayoutParams() instanceof GridLayoutManager.LayoutParams){
            // Grid params are swapped for staggered-grid params, since only those carry a
            // full-span flag.
            lp = new StaggeredGridLayoutManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }else if(holder.itemView.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams){
            lp = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
        }

        int[] sectionIndexAndRelativePosition = getSectionIndexAndRelativePosition(position);

        // Special cases first: offset and header
        if(sectionIndexAndRelativePosition[0] == -1 && getOffSet() > 0){
            if(lp != null){
                lp.setFullSpan(false);
            }
            onBindOffsetViewHolder(holder);
        } else if(sectionIndexAndRelativePosition[1] == -1){
            onBindHeaderViewHolder(holder, sectionIndexAndRelativePosition[0]);
        } else{
// we have items
            if(lp != null){
                lp.setFullSpan(false);
            }
            onBindViewHolder(holder, sectionIndexAndRelativePosition[0], sectionIndexAndRelativePosition[1]);
        }

        if(lp != null){
            holder.itemView.setLayoutParams(lp);
        }
    }

    @Override
    public final void onBindViewHolder(VH holder, int position, List<Object> payloads) {
        // Delegates to the base adapter, which routes to the two-argument bind above, so payloads
        // are ignored.
        super.onBindViewHolder(holder, position, payloads);
    }
}
