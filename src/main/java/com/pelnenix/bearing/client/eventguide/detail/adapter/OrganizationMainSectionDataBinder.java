/*
 * Binds the one-row organization detail header: an optional image, a location button, the name,
 * and note and bookmark buttons shown only when My Stuff is enabled. The image is reloaded only
 * when its URL differs from the one the holder last loaded, tracked in prevOrgImageURL, so
 * rebinding the same data does not restart the load. A location with a name but no oid gets a
 * disabled grey button. Otherwise the button opens the location's map detail through an nx URL
 * intent. Note and bookmark clicks are passed as indexes 0 and 1 to the callback held by the
 * section data.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.model.OrganizationDetailMainSection;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.view.PendingImageLayout;
import com.pelnenix.view.StyledCustomToggleButton;
import com.pelnenix.view.StyledMaterialButton;
import com.pelnenix.view.glide.TintableTarget;

public class OrganizationMainSectionDataBinder extends RecyclerViewDataBinder<OrganizationMainSectionDataBinder.ViewHolder> {

    private final OrganizationDetailMainSection data;

    public OrganizationMainSectionDataBinder(RecyclerViewDataBindAdapter addable, OrganizationDetailMainSection data) {
        super(addable);
        this.data = data;
    }

    @Override
    public OrganizationMainSectionDataBinder.ViewHolder newViewHolder(ViewGroup parent) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.view_organization_detail_main_section, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void bindViewHolder(OrganizationMainSectionDataBinder.ViewHolder viewHolder, int position) {
        if (data == null) {
            return;
        }


        // Example: a first bind with URL A loads A and records it, a rebind with A skips the load,
        // and a bind with B loads B.
        if (!TextUtils.isEmpty(data.getImageUrl())
                && (viewHolder.prevOrgImageURL == null || !viewHolder.prevOrgImageURL.equals(data.getImageUrl()))) {
            viewHolder.prevOrgImageURL = data.getImageUrl();
            viewHolder.mainImage.setVisibility(View.VISIBLE);
            ImageLoader.loadImage(
                    new TintableTarget(viewHolder.mainImage.getImageView(), false, R.color.cc_medium_grey),
                            data.getImageUrl(), new ImageLoader.Options() {{
                        // Sets cross-fade in the initializer block of an anonymous Options
                        // subclass.
                        this.crossFade = true;
                    }});
        } else if (TextUtils.isEmpty(data.getImageUrl())){
            // No image URL, so hide the image.
            viewHolder.prevOrgImageURL = null;
            viewHolder.mainImage.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(data.getLocationName())) {
            viewHolder.locationButton.setText(data.getLocationName());
            // With a name but no oid there is nothing to open, so the button is disabled and shown
            // as a grey label on white inside a dark bordered container, with no listener set
            // here.
            if (TextUtils.isEmpty(data.getLocationOid())) {
                Context context = viewHolder.itemView.getContext();
                viewHolder.locationButton.setEnabled(false);
                viewHolder.locationButton.setStyledDrawableStart(R.color.cc_medium_grey);
                ((View)viewHolder.locationButton.getParent()).setBackgroundResource(R.drawable.bordered_rectangle_dark);
                viewHolder.locationButton.setBackgroundColor(ContextCompat.getColor(context,R.color.cc_white));
                viewHolder.locationButton.setSupportBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.cc_white)));
                viewHolder.locationButton.setTextColor(ContextCompat.getColor(context,R.color.cc_medium_grey));
            } else {
                viewHolder.locationButton.setEnabled(true);
                viewHolder.locationButton.setStyledDrawableStart(R.color.list_section_header_text);
                viewHolder.locationButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Context context = v.getContext();
                        // Skips navigation when the view has no context.
                        if (context == null) {
                            return;
                        }

                        IntentBuilder intentBuilder = new IntentBuilder();
                        // Builds the map detail URL from the location oid alone; the table name
                        // argument is null.
                        String url = NavigatorUrl.detailMapUrlWithTableNameAndOid(null, data.getLocationOid());
                        Intent intent = intentBuilder.buildBaseActivityIntentFromNxUrl(v.getContext(), url);

                        // Starts nothing when the builder cannot produce an intent for the URL.
                        if (intent != null) {
                            context.startActivity(intent);
                        }
                    }
                });
            }
        } else {
            // no location name, so hide the location button
            ((View)viewHolder.locationButton.getParent()).setVisibility(View.GONE);
        }

        // A null or empty name hides the title view.
        setupTextView(viewHolder.name, data.getName());

        setupButtonBar(viewHolder);
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    private void setupTextView(TextView textView, String text) {
        if (!TextUtils.isEmpty(text)) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(text);
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    private void setupButtonBar(ViewHolder viewHolder) {
        // Reads the My Stuff flag from a new OpenedEvent on every bind, so a change shows on the
        // next rebind.
        if (new OpenedEvent().isMyStuffEnabled()) {
            viewHolder.divider.setVisibility(View.VISIBLE);
            viewHolder.buttonBar.setVisibility(View.VISIBLE);
            setupButtonBarNote(viewHolder.noteButton);
            setupButtonBarBookmark(viewHolder.bookmarkButton);

        } else {
            viewHolder.divider.setVisibility(View.GONE);
            viewHolder.buttonBar.setVisibility(View.GONE);
        }
    }

    private void setupButtonBarNote(StyledCustomToggleButton noteButton) {
        // Reflects whether a note exists; a click sends index 0 to the callback fetched at click
        // time and is ignored if the callback is null.
        noteButton.setCheckedState(data.hasNote());
        noteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BasicDetailMainCallback callback = data.getDetailMainCallback();
                if (callback != null) {
                    callback.bottomButtonClicked(0);
                }
            }
        });
    }

    private void setupButtonBarBookmark(StyledCustomToggleButton bookmarkButton) {
        bookmarkButton.setCheckedState(data.isBookmarked());

        // Chooses the bookmarked or bookmark label from the selected state right after the checked
        // state is set.
        int resId = bookmarkButton.isSelected() ? R.string.detail_page_action_bar_bookmarked : R.string.detail_page_action_bar_bookmark;
        bookmarkButton.setText(bookmarkButton.getContext().getString(resId));
        bookmarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BasicDetailMainCallback callback = data.getDetailMainCallback();
                if (callback != null) {
                    // Index 1 identifies the bookmark button to the callback.
                    callback.bottomButtonClicked(1);
                }
            }
        });
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {
        PendingImageLayout mainImage;
        StyledMaterialButton locationButton;
        TextView name;
        StyledCustomToggleButton noteButton;
        StyledCustomToggleButton bookmarkButton;
        public View divider;
        public View buttonBar;
        /**
         * The last image URL loaded into this holder; null before any load and after a bind with
         * no image URL.
         */
        String prevOrgImageURL;

        public ViewHolder(View itemView) {
            super(itemView);
            mainImage = (PendingImageLayout) itemView.findViewById(R.id.view_organization_detail_main_image);
            locationButton = (StyledMaterialButton) itemView.findViewById(R.id.view_organization_detail_main_location_button);
            name = (TextView) itemView.findViewById(R.id.view_organization_detail_main_title);
            noteButton = (StyledCustomToggleButton) itemView.findViewById(R.id.view_basic_detail_buttonbar_note);
            bookmarkButton = (StyledCustomToggleButton) itemView.findViewById(R.id.view_basic_detail_buttonbar_bookmark);
            divider = itemView.findViewById(R.id.view_organization_detail_main_divider);
            buttonBar = itemView.findViewById(R.id.view_person_detail_main_buttonbar);
        }
    }
}
