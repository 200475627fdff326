/*
 * Feeds a RecyclerView with a mixed list of travel-data rows and section headers, plus an optional
 * trailing "last updated" row. The view type is a layout resource id: getItemViewType picks it,
 * onCreateViewHolder inflates it and chooses the matching holder subclass, and onBindViewHolder
 * hands that holder either a list element or the stored Calendar. swapData and setLastUpdatedAt
 * each replace one piece of state and trigger a full refresh.
 */
package com.pelnenix.bearing.client.eventguide.traveldata.view.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.traveldata.viewmodel.TravelDataViewHeaderItem;
import com.pelnenix.bearing.client.eventguide.traveldata.viewmodel.TravelDataViewItem;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class TravelDataAdapter extends RecyclerView.Adapter<TravelDataAdapter.ViewHolder> {

    /**
     * Mixed list: TravelDataViewItem entries become content rows and any other object becomes a
     * header row; swapData replaces it whole.
     */
    private List<Object> data;
    /**
     * When non-null and the list is non-empty, it is shown as one extra row after the last list
     * element.
     */
    private Calendar lastUpdatedAt;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int layout) {

        final View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        // Switching on the view type works because getItemViewType returns layout ids; the default
        // branch serves the datetime layout.
        switch (layout) {

            case R.layout.travel_data_list_content:
                return new ItemViewHolder(view);

            case R.layout.travel_data_list_header:
                return new HeaderViewHolder(view);

            default:
                return new DateTimeViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // The timestamp holder sits at position data.size(), one past the list end, so it gets the
        // Calendar instead of a list element.
        final Object item = holder instanceof DateTimeViewHolder ? lastUpdatedAt : data.get(position);
        holder.bindView(item);
    }

    @Override
    public int getItemCount() {

        // An empty or null list yields 0 even when a timestamp is set; with 5 elements the count
        // is 6 if a timestamp exists, otherwise 5.
        return data != null && data.size() > 0 ? lastUpdatedAt != null ? data.size() + 1 : data.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {

        // With 5 elements and a timestamp, position 5 fails the size check and maps to the
        // datetime row.
        if (position >= getItemCount() || position >= data.size()) {
            return R.layout.travel_data_list_datetime;
        }

        else if (data.get(position) instanceof TravelDataViewItem) {

            return R.layout.travel_data_list_content;
        }

        else {

            // Any element that is not a TravelDataViewItem falls here, so it is bound by
            // HeaderViewHolder.
            return R.layout.travel_data_list_header;
        }
    }

    public void swapData(List<Object> data) {

        this.data = data;
        notifyDataSetChanged();
    }

    public void setLastUpdatedAt(Calendar lastUpdatedAt) {

        this.lastUpdatedAt = lastUpdatedAt;
        notifyDataSetChanged();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View view) {

            super(view);
        }

        /**
         * The base holder ignores its item; each subclass also skips items of an unexpected type.
         */
        public void bindView(Object item) {}
    }

    public static class ItemViewHolder extends ViewHolder {

        TextView fieldName;
        TextView fieldContent;

        public ItemViewHolder(View view) {

            super(view);
            fieldName = (TextView) view.findViewById(R.id.list_item_field_name);
            fieldContent = (TextView) view.findViewById(R.id.list_header_field_content);
        }

        @Override
        public void bindView(Object item) {

            if (item instanceof TravelDataViewItem) {

                final TravelDataViewItem travelDataViewItem = (TravelDataViewItem) item;
                // Patterns come from the current locale's best match for these skeletons, and the
                // formatters are rebuilt on every bind.
                final String dateFormatString = DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMM d, yyyy");
                final SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatString, Locale.getDefault());
                final String timeFormatString = DateFormat.getBestDateTimePattern(Locale.getDefault(), "h:mm a");
                final SimpleDateFormat timeFormat = new SimpleDateFormat(timeFormatString, Locale.getDefault());

                fieldName.setText(travelDataViewItem.getTitleStringRes());

                // Type 0 shows only the date, type 1 only the time, and any other type shows the
                // item's raw content string.
                switch (travelDataViewItem.getItemType()) {

                    // Date item
                    case 0:

                        // The formatter takes the calendar's own time zone, so the shown date is
                        // the date in that zone rather than in the device zone.
                        dateFormat.setTimeZone(travelDataViewItem.getCalendar().getTimeZone());
                        fieldContent.setText(dateFormat.format(travelDataViewItem.getCalendar().getTime()));
                        break;

                    // Time item
                    case 1:

                        timeFormat.setTimeZone(travelDataViewItem.getCalendar().getTimeZone());
                        fieldContent.setText(timeFormat.format(travelDataViewItem.getCalendar().getTime()));
                        break;

                    default:

                        fieldContent.setText(travelDataViewItem.getContent());
                }
            }
        }
    }

    public static class DateTimeViewHolder extends ViewHolder {

        TextView dateTimeView;

        public DateTimeViewHolder(View view) {

            super(view);
            dateTimeView = (TextView) view.findViewById(R.id.datetime);
        }

        @Override
        public void bindView(Object item) {

            if (item instanceof Calendar) {

                final Calendar calendar = (Calendar) item;
                // The skeleton includes a zone name, so the stamp shows which zone it is expressed
                // in.
                final String dateFormatString = DateFormat.getBestDateTimePattern(Locale.getDefault(), "M/d/yyyy h:mm a z");
                final SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatString, Locale.getDefault());
                // Unlike the item rows, the update time is shown in the device's default zone.
                dateFormat.setTimeZone(TimeZone.getDefault());
                String text = dateTimeView.getContext().getString(R.string.travel_data_updated_date_time, dateFormat.format(calendar.getTime()));
                dateTimeView.setText(text);
            }
        }
    }

    public static class HeaderViewHolder extends ViewHolder {

        ImageView icon;
        TextView text;
        View divider;

        public HeaderViewHolder(View view) {

            super(view);
            icon = (ImageView) view.findViewById(R.id.list_header_icon);
            text = (TextView) view.findViewById(R.id.list_header_text);
            divider = view.findViewById(R.id.divider);
        }

        @Override
        public void bindView(Object item) {

            if (item instanceof TravelDataViewHeaderItem) {

                final TravelDataViewHeaderItem headerItem = (TravelDataViewHeaderItem) item;
                icon.setImageResource(headerItem.getIcon());

                // The header text is only set when a date is present.
                if (headerItem.getDate() != null) {

                    final String dateFormatString = DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMM d, yyyy");
                    final SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatString, Locale.getDefault());
                    dateFormat.setTimeZone(headerItem.getDate().getTimeZone());
                    text.setText(dateFormat.format(headerItem.getDate().getTime()));
                }

                // The divider is hidden only when the holder is at adapter position 0, the top
                // row.
                divider.setVisibility(getAdapterPosition() > 0 ? View.VISIBLE : View.GONE);
            }
        }
    }
}
