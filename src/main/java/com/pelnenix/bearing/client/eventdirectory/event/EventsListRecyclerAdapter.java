/*
 * Shows the loader's mixed row list in a RecyclerView. Calendar entries become month-and-year
 * headers, LightWeightEvent entries become swipeable event rows, and an extra spinner row follows
 * the data while hasMore is set. The view type is the layout resource id, and onCreateViewHolder
 * inflates that id directly. Any position outside the data, including -1 and the spinner slot,
 * reports the spinner type, and the divider and header-removal logic rely on that when they look
 * at neighbouring rows. Event rows report delete and open actions to an IEventAction, and the set
 * of downloaded oids decides which buttons a row shows and whether it can be swiped.
 */
package com.pelnenix.bearing.client.eventdirectory.event;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.LightWeightEvent;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.util.date.DateUtility;
import com.pelnenix.view.StyledImageView;
import com.pelnenix.view.util.ISwipable;
import com.loopeer.itemtouchhelperextension.Extension;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class EventsListRecyclerAdapter extends RecyclerView.Adapter<EventsListRecyclerAdapter.ViewHolder> {
    /**
     * Rows in display order. A Calendar is a header and a LightWeightEvent is an event.
     * removeAnEvent edits this list in place.
     */
    private List<Object> data;
    /**
     * Oids of events that are stored locally. A null set marks every row as not downloaded.
     */
    private Set<String> downloadedEventOids;
    /**
     * When true, one extra spinner row is counted after the data.
     */
    private boolean hasMore;
    private IEventAction eventActionListener;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(viewType, parent, false);
        ViewHolder vh;
        switch (viewType) {
            case R.layout.events_list_header:
                vh = new HeaderViewHolder(view);
                break;
            case R.layout.events_list_item:
                // The listener is captured when the holder is created. Holders made before a later
                // setEventActionListener call keep the old listener.
                vh = new ItemViewHolder(view, eventActionListener);
                break;
            default:
                vh = new ViewHolder(view);
                break;
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (holder instanceof HeaderViewHolder) {
            // Uses the locale's preferred arrangement of full month name and four-digit year.
            String datePatern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMMM yyyy");
            SimpleDateFormat dateFormatter = new SimpleDateFormat(datePatern, Locale.getDefault());
            Calendar dateItem = (Calendar) data.get(position);
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            headerViewHolder.title.setText(dateFormatter.format(dateItem.getTime()));
        } else if (holder instanceof BindableView) {
            BindableView bindableEventView = (BindableView) holder;
            LightWeightEvent item = (LightWeightEvent) data.get(position);
            boolean isDownLoadedEvent = downloadedEventOids != null && downloadedEventOids.contains(item.getOid());
            // A divider is hidden above a header and under the very last row. While a spinner
            // follows, the last event keeps its divider, because the spinner slot reports a
            // non-header type.
            boolean showDivider = getItemViewType(position + 1) != R.layout.events_list_header && (hasMore || position + 1 != getItemCount());
            bindableEventView.bindView(item, isDownLoadedEvent, showDivider);
        }
    }

    @Override
    public int getItemCount() {
        int count = 0;
        if (data != null) {
            count = data.size();
        }
        // For example, 5 data rows with hasMore set gives 6 rows, the last being the spinner.
        return hasMore ? count + 1 : count;
    }

    @Override
    public int getItemViewType(int position) {
        int viewType;
        // Also covers negative positions, so neighbour lookups at either end of the list are safe
        // and never read as an event.
        if (data == null || position > (data.size() - 1) || position < 0) {
            viewType = R.layout.sw_load_more_spinner;
        } else if (data.get(position) instanceof Calendar) {
            viewType = R.layout.events_list_header;
        } else {
            viewType = R.layout.events_list_item;
        }
        return viewType;
    }

    public void setHasMore(boolean hasMore) {
        // Repeated calls with the same value send no notification.
        if (this.hasMore == hasMore) {
            return;
        }
        this.hasMore = hasMore;
        // The spinner row follows the data: it is inserted when the flag turns on and removed
        // when it turns off.
        if (hasMore) {
            // Called after the flag changes, so the new count already includes the spinner, which
            // sits at index data.size().
            notifyItemInserted(getItemCount() - 1);
        } else {
            // With the flag now off, getItemCount() equals data.size(), which is the index where
            // the spinner was.
            notifyItemRemoved(getItemCount());
        }
    }

    public boolean hasMore() {
        return hasMore;
    }

    /**
     * Replaces all rows and redraws everything.
     */
    public void swapData(List<Object> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    /**
     * Changing the downloaded set can change buttons and swipe state on any row, so every row is
     * rebound.
     */
    public void swapDownloadedEvent(Set<String> downloadedEventOids) {
        this.downloadedEventOids = downloadedEventOids;
        notifyDataSetChanged();
    }

    public void setEventActionListener(IEventAction eventActionListener) {
        this.eventActionListener = eventActionListener;
    }

    /**
     * Remove the given event from the list. If neither neighbour of the event is another event
     * and it is preceded by a section header, that header is removed as well.
     */
    public void removeAnEvent(LightWeightEvent event) {
        int position = getItemPosition(event);
        if (position == -1) {
            return;
        }
        boolean canRemoveHeader = false;
        // The neighbours are checked before removal. For rows [header, event, header], removing
        // the event finds no event on either side, so the header at index 0 is removed too and the
        // two rows are reported as one range.
        if ((getItemViewType(position - 1) != R.layout.events_list_item
                && getItemViewType(position + 1) != R.layout.events_list_item)) {
            canRemoveHeader = true;
        }
        data.remove(position);
        // The header is dropped only when the row just above the removed event is a header. An
        // orphaned event at index 0 removes one row only.
        if (canRemoveHeader && (position - 1) >= 0
                && getItemViewType(position - 1) == R.layout.events_list_header) {
            data.remove(position - 1);
            position = position - 1;
            notifyItemRangeRemoved(position, 2);
        } else {
            notifyItemRangeRemoved(position, 1);
        }
    }

    /**
     * Finds the first event with the same oid, or -1 when the data is null or no event matches.
     */
    private int getItemPosition(LightWeightEvent event) {
        if (data != null) {
            for (int i = 0; i < data.size(); i++) {
                Object dataItem = data.get(i);
                if (dataItem instanceof LightWeightEvent) {
                    if (((LightWeightEvent) dataItem).getOid().equals(event.getOid())) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holds the title view for month-and-year header rows.
     */
    public static class HeaderViewHolder extends ViewHolder {
        TextView title;

        public HeaderViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.list_header_title);
        }
    }

    /**
     * Lets onBindViewHolder bind any event row without knowing its concrete holder class.
     */
    private interface BindableView {
        void bindView(LightWeightEvent item, boolean isDownloaded, boolean showDivider);
    }

    /**
     * Stores the bound item and its downloaded flag so that clicks and swipe checks act on the row
     * currently shown.
     */
    public class ItemViewHolder extends ViewHolder implements View.OnClickListener,
            BindableView, ISwipable, Extension {

        View contentView;
        View actionDelete;
        TextView eventName;
        TextView eventLocality;
        TextView eventTime;
        ImageView eventIcon;
        StyledImageView downloadButton;
        TextView openButton;
        View divider;
        IEventAction eventActionListener;
        private boolean isDownloaded;
        private LightWeightEvent item;

        public ItemViewHolder(View itemView, IEventAction eventActionListener) {
            super(itemView);
            contentView = itemView.findViewById(R.id.content_view);
            // Clicks on the content area open the event, and clicks on the delete view sit behind
            // it and are only revealed by swiping.
            contentView.setClickable(true);
            actionDelete = itemView.findViewById(R.id.action_delete);
            eventIcon = (ImageView) itemView.findViewById(R.id.event_icon);
            eventName = (TextView) itemView.findViewById(R.id.event_name);
            eventLocality = (TextView) itemView.findViewById(R.id.event_locality);
            eventTime = (TextView) itemView.findViewById(R.id.event_time);
            divider = itemView.findViewById(R.id.divider);
            downloadButton = (StyledImageView) itemView.findViewById(R.id.event_action_download);
            openButton = (TextView) itemView.findViewById(R.id.event_action_open);
            this.eventActionListener = eventActionListener;
            actionDelete.setOnClickListener(this);
            contentView.setOnClickListener(this);
        }

        @Override
        public void bindView(LightWeightEvent item, boolean isDownloaded, boolean showDivider) {
            Context context = itemView.getContext();
            eventLocality.setText(item.getLocality());
            eventTime.setText(DateUtility.formatDateRange(context, item.getStartDate().getTimeInMillis(),
                    item.getEndDate().getTimeInMillis(), null));
            // Preview events show the localized prefix in bold, followed by a space and the plain
            // name.
            if (item.getIsPreview()) {
                String eventNamePrefix = context.getString(R.string.spaces_event_name_preview_prefix);
                String fullEventName = eventNamePrefix + " " + item.getName();
                SpannableString boldEventName = new SpannableString(fullEventName);
                boldEventName.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),
                        0, eventNamePrefix.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                eventName.setText(boldEventName);
            } else {
                eventName.setText(item.getName());
            }
            ImageLoader.loadImage(eventIcon, item.getIconUrl(), new ImageLoader.Options() {{
                fitCenter = true;
            }});
            // Downloaded events offer Open. Others offer Download. Custom apps recolor whichever
            // button is visible.
            if (isDownloaded) {
                downloadButton.setVisibility(View.GONE);
                openButton.setVisibility(View.VISIBLE);
                if (ApplicationDelegate.isCustomApp()) {
                    openButton.setTextColor(context.getResources().getColor(R.color.app_button_color));
                }

            } else {
                downloadButton.setVisibility(View.VISIBLE);
                openButton.setVisibility(View.GONE);
                if (ApplicationDelegate.isCustomApp()) {
                    downloadButton.setTint(R.color.app_button_color);
                    downloadButton.refreshThemeValues();
                }
            }
            if (showDivider) {
                divider.setVisibility(View.VISIBLE);
            } else {
                divider.setVisibility(View.GONE);
            }
            this.isDownloaded = isDownloaded;
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            if (eventActionListener != null) {
                switch (v.getId()) {
                    case R.id.action_delete:
                        // Delete is ignored for events that are not downloaded, which also cannot
                        // be swiped to reveal it.
                        if (isDownloaded) {
                            eventActionListener.deleteEvent(item);
                        }
                        break;
                    case R.id.content_view:
                        eventActionListener.openEvent(item, isDownloaded);
                        break;
                }
            }
        }

        @Override
        public boolean isSwipable() {
            // Only downloaded rows can be swiped to reveal delete.
            return isDownloaded;
        }

        @Override
        public View getContentView() {
            return contentView;
        }

        @Override
        public float getActionWidth() {
            // The measured width of the delete view, which is zero until it has been laid out.
            return actionDelete.getWidth();
        }
    }
}
