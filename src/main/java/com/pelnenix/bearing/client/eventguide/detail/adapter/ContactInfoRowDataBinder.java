/*
 * Binds a list of contact rows into a RecyclerView. Each row inflates one layout holding three
 * alternative sub-layouts: a regular name/detail row, a subitem row and a subheader.
 * bindViewHolder picks a setup method by row type; each method shows one sub-layout, hides the
 * others, and the row is then stored as the item view's tag. A single lazily created click
 * listener, attached to every item view in newViewHolder, reads that tag to open an email
 * composer, the dialer or a map app, while web rows attach their own listener to the text. Each
 * external launch logs an analytics event.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.model.ContactInfoRow;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.navigation.access.NullIntentException;
import com.pelnenix.util.analytics.TrackedParameterContext;

import java.util.List;

public class ContactInfoRowDataBinder extends RecyclerViewDataBinder<ContactInfoRowDataBinder.ViewHolder> {

    /**
     * All three sub-layouts live in every holder, so a recycled holder switches row type purely
     * through visibility changes.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        View regularLayout, subitemLayout, subheaderLayout;
        TextView name, detail, subheader, subitemText;
        ImageView icon, subitemIcon;
        View divider, subheaderDivider;

        public ViewHolder(View itemView) {
            super(itemView);

            regularLayout = itemView.findViewById(R.id.view_detail_contact_info_row_regular_layout);
            icon = itemView.findViewById(R.id.view_detail_contact_info_icon);
            name = itemView.findViewById(R.id.view_detail_contact_info_name);
            detail = itemView.findViewById(R.id.view_detail_contact_info_detail);
            divider = itemView.findViewById(R.id.view_detail_contact_info_divider);

            subheaderLayout = itemView.findViewById(R.id.view_detail_contact_info_row_subheader_layout);
            subheader = itemView.findViewById(R.id.view_detail_contact_info_subheader);
            subheaderDivider = itemView.findViewById(R.id.view_detail_contact_info_subheader_divider);

            subitemLayout = itemView.findViewById(R.id.view_detail_contact_info_row_subitem_layout);
            subitemIcon = itemView.findViewById(R.id.view_detail_contact_info_subitem_icon);
            subitemText = itemView.findViewById(R.id.view_detail_contact_info_subitem_detail);

        }
    }

    private View.OnClickListener clickListener;
    private List<ContactInfoRow> contactInfoList;

    public ContactInfoRowDataBinder(RecyclerViewDataBindAdapter adapter, List<ContactInfoRow> contactInfoList) {
        super(adapter);
        this.contactInfoList = contactInfoList;
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_detail_contact_info_row_main, parent, false);
        // The listener is attached before any binding; setup methods that later call
        // setClickable(false) turn row clicks off for subheader, web and custom field rows.
        view.setOnClickListener(getOnCLickListener());
        return new ViewHolder(view);
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position) {
        ContactInfoRow cInfoRow = contactInfoList.get(position);
        // Types not listed here skip setup, but the tag below is still set.
        switch (cInfoRow.getType()) {
            case ContactInfoRow.TYPE_SUBHEADER:
                setupHeaderOnlyView(cInfoRow, holder, position);
                break;
            case ContactInfoRow.TYPE_ADDRESS:
            case ContactInfoRow.TYPE_PHONE:
                setupRegularItemView(cInfoRow, holder, position);
                break;

            case ContactInfoRow.TYPE_EMAIL:
            case ContactInfoRow.TYPE_WEB:
                setupSubitemView(cInfoRow, holder);
                break;
            case ContactInfoRow.TYPE_CUSTOM_FIELD:
                setupCustomFieldView(cInfoRow, holder, position);
                break;
        }
        // The shared row listener reads this tag, so it must be set for every bound position.
        holder.itemView.setTag(cInfoRow);
    }

    private void setupSubitemView(ContactInfoRow cInfoRow, ViewHolder holder) {
        boolean isEmail = cInfoRow.getType() == ContactInfoRow.TYPE_EMAIL;
        holder.regularLayout.setVisibility(View.GONE);

        holder.subitemLayout.setVisibility(View.VISIBLE);

        holder.subheaderLayout.setVisibility(View.GONE);

        // Only email rows show the subitem icon.
        holder.subitemIcon.setVisibility(isEmail ? View.VISIBLE : View.GONE);

        holder.subitemText.setText(cInfoRow.getDetail());

        // Email rows are handled by the shared row listener, so the text is made non-clickable and
        // its background removed, letting the touch fall through to the row.
        if (isEmail) {
            holder.itemView.setClickable(true);
            holder.subitemText.setBackground(null);
            holder.subitemText.setClickable(false);
        } else {
            // Web links are clicked on the text itself, not on the row.
            holder.itemView.setClickable(false);

            holder.subitemText.setBackgroundResource(R.drawable.list_selector_schedule);

            // The underline spans the text just set from end to end, e.g. a 20-character URL gets
            // an UnderlineSpan from 0 to 20.
            SpannableString content = new SpannableString(holder.subitemText.getText().toString());
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            holder.subitemText.setText(content);
            holder.subitemText.setClickable(true);

            holder.subitemText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The URL is read back from the view's text, which holds the row's detail
                    // string set above.
                    String url = ((TextView)v).getText().toString();
                    IntentBuilder builder = new IntentBuilder();
                    // If buildIntentFromUrl throws NullIntentException nothing is started, but the
                    // page metric below is still logged.
                    try {
                        v.getContext().startActivity(builder.buildIntentFromUrl(v.getContext(), url));
                    } catch (NullIntentException e) {
                    }
                    AnalyticsEngine.logExternalWebPageMetrics(TrackedParameterContext.ACTION_CONTEXT_DETAIL, url);
                }
            });
        }
    }

    private void setupRegularItemView(ContactInfoRow cInfoRow, ViewHolder holder, int position) {
        holder.regularLayout.setVisibility(View.VISIBLE);

        holder.subitemLayout.setVisibility(View.GONE);

        holder.subheaderLayout.setVisibility(View.GONE);

        // It should show if not the first one.
        holder.divider.setVisibility(position != 0 ?
                View.VISIBLE : View.GONE);

        holder.itemView.setClickable(true);
        holder.name.setText(cInfoRow.getTitle());

        // An address row shows no icon; only phone rows get the phone icon.
        if (cInfoRow.getType() == ContactInfoRow.TYPE_ADDRESS) {
            holder.icon.setVisibility(View.GONE);
        } else {
            holder.icon.setVisibility(View.VISIBLE);
            holder.icon.setImageResource(R.drawable.phone);
        }

        holder.detail.setText(cInfoRow.getDetail());
    }

    private void setupHeaderOnlyView(ContactInfoRow cInfoRow, ViewHolder holder, int position) {
        // ONLY the header should show.
        holder.regularLayout.setVisibility(View.GONE);
        holder.subitemLayout.setVisibility(View.GONE);
        holder.subheaderLayout.setVisibility(View.VISIBLE);

        holder.itemView.setClickable(false);

        String subHeaderText = cInfoRow.getTitle();
        holder.subheader.setText(subHeaderText);

        // An empty or null title hides the subheader text, so such a row shows only its layout and
        // no divider.
        if (TextUtils.isEmpty(subHeaderText)) {
            holder.subheader.setVisibility(View.GONE);
        } else {
            holder.subheader.setVisibility(View.VISIBLE);
            holder.subheader.setText(subHeaderText);
        }

        // The divider needs both a non-first position and a title: position 0 or an empty title
        // hides it, while position 3 with a title shows it.
        holder.subheaderDivider.setVisibility(position != 0 && !TextUtils.isEmpty(subHeaderText) ? View.VISIBLE : View.GONE);
    }

    /**
     * Custom fields reuse the regular layout with no icon and no row click; the shared listener's
     * switch also has no case for this type.
     */
    private void setupCustomFieldView(ContactInfoRow cInfoRow, ViewHolder holder, int position) {

        holder.regularLayout.setVisibility(View.VISIBLE);

        holder.subitemLayout.setVisibility(View.GONE);

        holder.subheaderLayout.setVisibility(View.GONE);

        holder.divider.setVisibility(position != 0 ?
                        View.VISIBLE : View.GONE);

        holder.itemView.setClickable(false);
        holder.name.setText(cInfoRow.getTitle());

        holder.icon.setVisibility(View.GONE);

        holder.detail.setText(cInfoRow.getDetail());
    }

    @Override
    public int getItemCount() {
        return contactInfoList.size();
    }

    /**
     * Created once and reused by every holder this binder inflates; it holds no row state and acts
     * only on the tag set during binding.
     */
    private View.OnClickListener getOnCLickListener() {
        if (clickListener == null) {
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(final View view) {

                    // Tags that are not a ContactInfoRow, and types other than email, phone and
                    // address, are ignored.
                    if (view.getTag() instanceof ContactInfoRow) {
                        ContactInfoRow cRow = (ContactInfoRow) view.getTag();

                        switch (cRow.getType()) {
                            case ContactInfoRow.TYPE_EMAIL:
                                openEmail(view.getContext(), cRow.getDetail());
                                return;
                            case ContactInfoRow.TYPE_PHONE:
                                openDialer(view.getContext(), cRow.getDetail());
                                return;
                            case ContactInfoRow.TYPE_ADDRESS:
                                openMap(view.getContext(), cRow.getDetail());
                                break;
                        }
                    }
                }
            };
        }

        return clickListener;
    }

    /**
     * Opens fitting app for viewing a map for the given address.
     */
    private void openMap(Context context, String address) {
        // The address is URI-encoded into a geo query with 0,0 coordinates, e.g. "1 Main St"
        // becomes geo:0,0?q=1%20Main%20St.
        Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + Uri.encode(address));
        Intent mapIntent = new Intent(Intent.ACTION_VIEW);
        mapIntent.setData(gmmIntentUri);
        // resolveActivity returns null when no installed app handles the intent, and starting it
        // anyway would throw ActivityNotFoundException; the analytics call below runs either way.
        if (mapIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(mapIntent);
        }
        AnalyticsEngine.logExternalLinkViewed(TrackedParameterContext.ACTION_CONTEXT_DETAIL, "geo:", "");
    }

    private void openDialer(final Context context, String phone) {
        Intent mapIntent = new Intent(Intent.ACTION_DIAL);
        // The number is appended unencoded, e.g. "555-0100" gives tel:555-0100; ACTION_DIAL only
        // fills in the dialer and does not place the call.
        mapIntent.setData(Uri.parse("tel:" + phone));
        if (mapIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(mapIntent);
        }
        AnalyticsEngine.logExternalLinkViewed(TrackedParameterContext.ACTION_CONTEXT_DETAIL, "tel:", "");
    }

    private void openEmail(final Context context, String email) {
        // SENDTO with a bare mailto: URI resolves only to apps that handle mailto: links; the
        // recipient goes in EXTRA_EMAIL as a one-element array rather than in the URI.
        Intent mapIntent = new Intent(Intent.ACTION_SENDTO);
        mapIntent.setData(Uri.parse("mailto:"));
        mapIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
        if (mapIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(mapIntent);
        }
        AnalyticsEngine.logExternalLinkViewed(TrackedParameterContext.ACTION_CONTEXT_DETAIL, "mailto:", "");
    }
}
