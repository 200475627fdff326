/*
 * Lists the rows of a cursor-backed model, each with a title and an optional date subtitle, and
 * builds the detail URL for a row. getView reuses or inflates a row view, keeps its child views in
 * a ViewHolder stored as the view tag, and passes the row to fillView. fillView copies the
 * cursor's current row into ContentValues. The keys present there decide whether the row is a
 * location, an organization or an activity, both for the title (getName) and for the URL's table
 * (generateUrl). Only activity rows get a subtitle, and fillView hides the icon on every row it
 * fills.
 */
package com.pelnenix.bearing.client.eventguide.map.list;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.list.loader.CursorModel;
import com.pelnenix.bearing.client.global.controller.list.AListWithPendingViewAdapter;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.util.date.DateUtility;

import java.util.TimeZone;

public class ItemsAtLocationAdapter extends AListWithPendingViewAdapter {

    TimeZone timeZone = Event.getSelectedEventTimeZone();

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        if (view == null) {
            Context context = parent.getContext();
            // Returns null instead of a row if the parent has no context or inflation yields
            // nothing.
            if (context == null) {
                return null;
            }
            view = LayoutInflater.from(context).inflate(R.layout.list_item_guide_left_image, parent, false);
            if (view == null) {
                return null;
            }
        }
        // A recycled view carries its ViewHolder in the tag, so findViewById runs only once per
        // inflated view.
        ViewHolder holder = (ViewHolder) view.getTag();
        if (holder == null) {
            holder = new ViewHolder();
            holder.title = (TextView) view.findViewById(R.id.list_item_title);
            holder.subtitle = (TextView) view.findViewById(R.id.list_item_subtitle);
            holder.icon = (ImageView) view.findViewById(R.id.list_item_async_image);
            view.setTag(holder);
        }
        // If the model is null, fillView returns without touching the views, so a recycled row
        // keeps its previous text.
        fillView(position, (CursorModel<?>) getModel(), holder);
        return view;
    }

    private void fillView(int position, CursorModel<?> model, ViewHolder holder) {
        if (model == null) {
            return;
        }
        // Only a Cursor item is drawn; any other result, including null, leaves the row as it was.
        if (model.getItem(position) instanceof Cursor) {
            Cursor cursor = (Cursor) model.getItem(position);
            ContentValues values = new ContentValues();
            // Copying the row into ContentValues lets the helpers test which columns it has, since
            // location, organization and activity rows carry different name columns.
            DatabaseQueryHelper.cursorRowToContentValues(cursor, values);

            String title = getName(values);
            holder.title.setText(title);

            String startEnd = getFormattedStartEndDate(values);
            holder.subtitle.setText(startEnd);
            // Hides the subtitle when there is no date text, as for location and organization
            // rows, where getFormattedStartEndDate returns null.
            holder.subtitle.setVisibility(TextUtils.isEmpty(startEnd) ? View.GONE : View.VISIBLE);

            holder.icon.setVisibility(View.GONE);
        }
    }

    /**
     * Picks the name column by which key the row has: 'name' for a location row,
     * 'organization_name' for an organization row, otherwise 'activity_name'.
     */
    protected String getName(ContentValues values) {
        String title = "name";
        if (values.containsKey("name")) {
            title = "name";
        } else if (values.containsKey("organization_name")) {
            title = "organization_name";
        } else {
            title = "activity_name";
        }
        return values.getAsString(title);
    }

    protected String getFormattedStartEndDate(ContentValues values) {
        // Only rows with 'activity_name' carry start and end times; all other rows return null.
        if (!values.containsKey("activity_name")) {
            return null;
        }
        return DateUtility.formatDisplayableStartAndEndDate(values.getAsString("start_datetime"),
                values.getAsString("end_datetime"));
    }

    public static String generateUrl(ContentValues values) {
        String tableName = "activities";
        if (values.containsKey("name")) {
            tableName = "locations";
        } else if (values.containsKey("organization_name")) {
            tableName = "organizations";
        }
        tableName = EntityMetadata.baseTableNameFor(tableName);

        String oid = values.getAsString("oid");

        String baseUrl = "nx://detail";
        if (tableName.equals("maps")) {
            baseUrl = "nx://map";
        }

        return String.format("%s/?tableName=%s&oid=%s", baseUrl, tableName, oid);
    }

    /**
     * Holds the three child views that fillView writes, so getView looks them up once per inflated
     * view.
     */
    protected static class ViewHolder {
        TextView title;
        TextView subtitle;
        ImageView icon;
    }
}
