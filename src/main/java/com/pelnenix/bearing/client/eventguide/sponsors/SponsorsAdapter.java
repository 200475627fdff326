/*
 * Shows sponsor rows from a cursor in a RecyclerView, and puts a header row before the first row
 * of each distinct sponsorship_level value. At construction initHeaderCount scans the whole cursor
 * once and records each header's adapter position and title. After that, adapter positions mix
 * headers and rows, and onBindViewHolder subtracts the headers that come before a position to find
 * the cursor row. An inner CursorAdapter that shares the same cursor inflates and binds the rows.
 * Tapping a row opens an organization detail screen for that row's oid.
 */
package com.pelnenix.bearing.client.eventguide.sponsors;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.sponsors.model.Sponsor;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.util.ImageLoader;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Adapter to load organization models of type {@link com.pelnenix.bearing.client.eventguide.sponsors.model.Sponsor}
 */
public class SponsorsAdapter extends RecyclerView.Adapter<SponsorsAdapter.ViewHolder> {

    /**
     * These two values are only compared with each other to tell header rows from sponsor rows.
     */
    private static final int VIEW_TYPE_HEADER = 30;
    private static final int VIEW_TYPE_ITEM = 31;

    /**
     * Maps an adapter position to a header title, in insertion order, which is ascending position
     * order. A level value that appears again later in the cursor gets no second header.
     */
    private Map<Integer, String> headerPositions = new LinkedHashMap<Integer, String>();
    private int headerCount;
    private SponsorsCursorAdapter cursorAdapter;

    public SponsorsAdapter(Context context, Cursor cursor) {
        // Header positions are computed only here, from the cursor as it is at construction.
        initHeaderCount(cursor);
        cursorAdapter = new SponsorsCursorAdapter(context, cursor);
    }

    @Override
    public int getItemViewType(int position) {
        if (headerPositions.containsKey(position)) {
            return VIEW_TYPE_HEADER;
        } else {
            return VIEW_TYPE_ITEM;
        }
    }

    @Override
    public SponsorsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        View view;
        switch (type) {
            case VIEW_TYPE_HEADER:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_header_nue, parent, false);
                return new HeaderViewHolder(view);
            case VIEW_TYPE_ITEM:
                // newView ignores the cursor and only inflates the item layout.
                view = cursorAdapter.newView(parent.getContext(), cursorAdapter.getCursor(), parent);
                return new ItemViewHolder(view);
            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(SponsorsAdapter.ViewHolder holder, int position) {
        if (holder instanceof HeaderViewHolder) {
            String headerTitle = headerPositions.get(position);
            // A null title happens when the cursor holds a null sponsorship_level: the HashSet
            // accepts null once and the map stores it. Such a header falls back to the default
            // string.
            if (headerTitle == null) {
                headerTitle = holder.view.getContext().getString(R.string.sponsors_default_header);
            }
            ((HeaderViewHolder) holder).title.setText(headerTitle);
        } else if (holder instanceof ItemViewHolder) {
            // Example: levels A on rows 0–1 and B on row 2 give headers at 0 and 3. For position
            // 4, two headers lie before it, so cursor row 4 − 2 = 2 is bound.
            int cursorPosition = position - getPreviousHeadersCount(position);
            cursorAdapter.getCursor().moveToPosition(cursorPosition);
            // This calls the ViewHolder overload directly, so no view tag is involved here.
            cursorAdapter.bindView((ItemViewHolder) holder, cursorAdapter.getCursor());
        }
    }

    @Override
    public int getItemCount() {
        // The total is every cursor row plus one header per distinct level.
        int count = cursorAdapter.getCount();
        return headerCount + count;
    }

    private class SponsorsCursorAdapter extends CursorAdapter {

        public SponsorsCursorAdapter(Context context, Cursor c) {
            super(context, c, false);
        }

        @Override
        public Object getItem(int position) {
            if (getCursor() == null) {
                return null;
            } else {
                getCursor().moveToPosition(position);
                return new Sponsor(getCursor());
            }
        }

        @Override
        public int getCount() {
            // With no cursor the count is zero, and initHeaderCount also leaves headerCount at
            // zero.
            return getCursor() != null ? getCursor().getCount() : 0;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.view_sponsor_item, parent, false);
        }
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // This binds through a holder cached in the view's tag, so the child views are looked
            // up only once per view.
            if (view.getTag() == null) {
                ItemViewHolder viewHolder = new ItemViewHolder(view);
                view.setTag(viewHolder);
            }

            bindView((ItemViewHolder)view.getTag(), cursor);
        }
        public void bindView(ItemViewHolder viewHolder, Cursor cursor) {
            Sponsor sponsor = new Sponsor(cursor);
            // A new listener is set on every bind, so a recycled view opens the sponsor it now
            // shows and not an earlier one.
            final String oid = sponsor.getOid();
            viewHolder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SponsorsAdapter.this.onClick(oid, view.getContext());
                }
            });
            bindMainImage(sponsor, viewHolder);
            bindOrganizationName(sponsor, viewHolder);
            bindLocationName(sponsor, viewHolder);
        }

        private void bindMainImage(Sponsor sponsor, ItemViewHolder viewHolder) {
            // Both views get a visibility on every bind because recycled views keep whatever they
            // had from their last row.
            if (TextUtils.isEmpty(sponsor.getAssetUrl())) {
                viewHolder.emptyImagePlaceholder.setVisibility(View.VISIBLE);
                viewHolder.mainImage.setVisibility(View.GONE);
            } else {
                viewHolder.emptyImagePlaceholder.setVisibility(View.GONE);
                viewHolder.mainImage.setVisibility(View.VISIBLE);
                ImageLoader.loadImage(viewHolder.mainImage, sponsor.getAssetUrl());
            }
        }

        private void bindOrganizationName(Sponsor sponsor, ItemViewHolder viewHolder) {
            viewHolder.organizationName.setText(sponsor.getOrganizationName());
        }

        private void bindLocationName(Sponsor sponsor, ItemViewHolder viewHolder) {
            if (TextUtils.isEmpty(sponsor.getLocationName())) {
                viewHolder.locationName.setVisibility(View.GONE);
            } else {
                viewHolder.locationName.setVisibility(View.VISIBLE);
                viewHolder.locationName.setText(sponsor.getLocationName());
            }
        }
    }

    private void initHeaderCount(Cursor cursor) {
        if (cursor != null) {
            // Rewinding to before the first row makes the loop visit every row, even if the cursor
            // was already moved.
            cursor.moveToPosition(-1);
            Set<String> headers = new HashSet<String>();
            while (cursor.moveToNext()) {
                String header = cursor.getString(cursor.getColumnIndex("sponsorship_level"));
                if (headers.add(header)) {
                    // The position is the row index plus the headers so far, minus one. Example:
                    // row 0 with the first level gives 0 + 1 − 1 = 0, and row 2 with the second
                    // level gives 2 + 2 − 1 = 3.
                    headerPositions.put(cursor.getPosition() + headers.size() - 1, header);
                }
            }
            headerCount = headers.size();
            // This leaves the cursor on its first row after the scan.
            cursor.moveToFirst();
        }
    }
    private int getPreviousHeadersCount(int position) {
        int headerCount = 0;

        // Counts only headers strictly before the position, by scanning every header on each call.
        for (Integer headerPosition : headerPositions.keySet()) {
            if (headerPosition < position) {
                headerCount += 1;
            }
        }

        return headerCount;
    }

    void onClick(String oid, Context context) {
        String url = NavigatorUrl.detailUrlWithTableNameAndOid("organizations", oid);
        IntentBuilder intentBuilder = new IntentBuilder();
        // With a null context the tap does nothing.
        if (context != null) {
            context.startActivity(intentBuilder.buildBaseActivityIntentFromNxUrl(context, url));
        }
    }

    @Override
    public long getItemId(int position) {
        // The id equals the adapter position, so headers and rows share one numbering.
        return position;
    }

    /**
     * Keeps the root view, which the binders use for its Context and its click listener.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        View view;

        public ViewHolder(View itemView) {
            super(itemView);
            view = itemView;
        }
    }
    public static class ItemViewHolder extends ViewHolder {
        View emptyImagePlaceholder;
        ImageView mainImage;
        TextView organizationName;
        TextView locationName;

        public ItemViewHolder(View view) {
            super(view);

            emptyImagePlaceholder = view.findViewById(R.id.empty_image_placeholder);
            mainImage = (ImageView) view.findViewById(R.id.main_image);
            organizationName = (TextView) view.findViewById(R.id.organization_name);
            locationName = (TextView) view.findViewById(R.id.location_name);
        }
    }
    public static class HeaderViewHolder extends ViewHolder {
        TextView title;

        public HeaderViewHolder(View view) {
            super(view);

            title = (TextView) view.findViewById(R.id.list_header_title);
        }
    }

}
