package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;

/**
 * Opens the detail page of the row tapped: a record of the table, whose oid is the row view's tag.
 */
class DetailRowClickListener implements View.OnClickListener {

    /**
     * A single instance can serve every row of a table, since each tap reads the oid from the
     * tapped view.
     */
    private final String tableName;

    DetailRowClickListener(String tableName) {
        this.tableName = tableName;
    }

    @Override
    public void onClick(View v) {
        // The row's tag must be the oid as a String, set at bind time. A tag of another type
        // throws ClassCastException here.
        String url = NavigatorUrl.detailUrlWithTableNameAndOid(tableName, (String) v.getTag());
        // An empty URL means the record is not in the event's data.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Context context = v.getContext();
        context.startActivity(new IntentBuilder().buildBaseActivityIntentFromNxUrl(context, url));
    }
}
