/*
 * Backs one cell of the sponsors grid with a Sponsor built from the given cursor. The grid reads
 * and sets the column span, and a tap opens the organization's detail url, built from the
 * sponsor's oid.
 */
package com.pelnenix.bearing.client.eventguide.guide.viewmodel;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;

import com.pelnenix.bearing.client.eventguide.guide.view.GridContent;
import com.pelnenix.bearing.client.eventguide.sponsors.model.Sponsor;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;

/**
 * A featured sponsor on the guide: its logo, its name (the logo's description) and the columns it
 * takes in the sponsors grid. A tap opens the sponsoring organization.
 */
public class SponsorViewModel implements GridContent.Spannable {

    private final Sponsor sponsor;
    /**
     * One column until setGridColumnSpan gives the cell a wider span.
     */
    private int gridColumnSpan = 1;

    public SponsorViewModel(Cursor cursor) {
        sponsor = new Sponsor(cursor);
    }

    public String getName() {
        return sponsor.getOrganizationName();
    }

    public String getAssetUrl() {
        return sponsor.getAssetUrl();
    }

    @Override
    public int getGridColumnSpan() {
        return gridColumnSpan;
    }

    public void setGridColumnSpan(int gridColumnSpan) {
        this.gridColumnSpan = gridColumnSpan;
    }

    public void navigateToDetailPage(View view) {
        Context context = view.getContext();
        // Sponsors open as "organizations" records, keyed by the sponsor's oid.
        String url = NavigatorUrl.detailUrlWithTableNameAndOid("organizations", sponsor.getOid());
        // When no url can be built for that oid, the tap does nothing.
        if (!TextUtils.isEmpty(url)) {
            context.startActivity(new IntentBuilder().buildBaseActivityIntentFromNxUrl(context, url));
        }
    }
}
