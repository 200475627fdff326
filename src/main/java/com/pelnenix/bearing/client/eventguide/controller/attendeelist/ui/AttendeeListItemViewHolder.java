/*
 * Holds the views of one attendee row in a RecyclerView list and fills them from an
 * AttendeeListItem. create inflates the row layout, and the constructor looks up each child view
 * once and attaches the click handler. bind then stores the current item, which that handler reads
 * later, so a tap opens the item most recently bound. The avatar shows a loaded image, the
 * initials, or a bundled default picture, and the title and organization lines collapse when
 * empty.
 */
package com.pelnenix.bearing.client.eventguide.controller.attendeelist.ui;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.controller.attendeelist.model.AttendeeListItem;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.view.PersonAvatarPendingImageLayout;

/**
 * Row holder whose view fields are set once at construction; the adapter reuses it across items by
 * calling bind again.
 */
class AttendeeListItemViewHolder extends RecyclerView.ViewHolder {

    public final TextView sectionHeader;
    public final View listItemContainer;
    public final PersonAvatarPendingImageLayout avatarLayout;
    public final TextView name;
    public final TextView title;
    public final TextView company;

    /**
     * Item last passed to bind; null until the first bind, and while it is null a tap does
     * nothing.
     */
    private AttendeeListItem attendee;

    /**
     * Private, so code outside this class gets rows through create, which inflates the matching
     * layout.
     */
    private AttendeeListItemViewHolder(View itemView) {
        super(itemView);
        avatarLayout = itemView.findViewById(R.id.list_item_async_image_layout);
        sectionHeader = itemView.findViewById(R.id.list_header_title);
        listItemContainer = itemView.findViewById(R.id.list_item_container);
        name = itemView.findViewById(R.id.cc_contactable_person_name);
        title = itemView.findViewById(R.id.cc_contactable_person_title);
        company = itemView.findViewById(R.id.cc_contactable_person_organization);
        // The listener is attached once per holder rather than per bind, so it reads the attendee
        // field at tap time instead of capturing one item.
        listItemContainer.setOnClickListener(view -> {
            // Without an oid there is no record to open, so taps on such rows are ignored.
            if (attendee != null && !TextUtils.isEmpty(attendee.getOid())) {
                CompassUriBuilder nxUri = new CompassUriBuilder();
                nxUri.encodedPath("nx://detail");
                nxUri.appendQueryParameter("tableName", "attendees");
                nxUri.appendQueryParameter("oid", attendee.getOid());
                Intent attendeeDetailIntent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(view.getContext(), nxUri.toString());
                view.getContext().startActivity(attendeeDetailIntent);
            }
        });
    }

    /**
     * Every view's text or visibility is set on each call, because a recycled holder may still
     * show state from the item it held before.
     */
    public void bind(AttendeeListItem attendee, boolean displaySectionHeader) {
        this.attendee = attendee;

        if (displaySectionHeader) {
            String header = attendee.getSectionHeader();
            // A null or empty header falls back to the localized R.string.other text, so the
            // section still gets a title.
            if(TextUtils.isEmpty(header)) {
                header = itemView.getResources().getString(R.string.other);
            }
            sectionHeader.setText(header);
            sectionHeader.setVisibility(View.VISIBLE);
        } else {
            sectionHeader.setVisibility(View.GONE);
        }

        String avatarInitials = attendee.getInitials();
        // Priority: a non-empty avatar URL wins, then non-empty initials, then the default round
        // avatar drawable.
        if(!TextUtils.isEmpty(attendee.getAvatarUrl())) {
            avatarLayout.getInitialsTextView().setVisibility(View.GONE);
            avatarLayout.getImageView().setVisibility(View.VISIBLE);
            ImageLoader.loadImage(avatarLayout.getImageView(), attendee.getAvatarUrl(), new ImageLoader.Options(){
                {
                    fitCenter = true;
                    dontAnimate = true;
                    // The same default drawable is shown as the placeholder while the image loads.
                    placeHolderId = R.drawable.default_avatar_round;
                }
            });
        } else if (!TextUtils.isEmpty(avatarInitials)) {
            avatarLayout.getInitialsTextView().setText(avatarInitials);
            avatarLayout.getInitialsTextView().setVisibility(View.VISIBLE);
            avatarLayout.getImageView().setVisibility(View.GONE);
        } else {
            avatarLayout.getInitialsTextView().setVisibility(View.GONE);
            avatarLayout.getImageView().setVisibility(View.VISIBLE);
            avatarLayout.getImageView().setImageResource(R.drawable.default_avatar_round);
        }

        name.setText(attendee.getOrderedDisplayName());
        setTextForTextView(attendee.getJobTitle(), title);
        setTextForTextView(attendee.getOrganization(), company);
    }

    /**
     * Shows the text only when it is non-null and non-empty; otherwise the view is hidden and its
     * old text is left unchanged but not shown.
     */
    private void setTextForTextView(String text, TextView textView) {
        int visibility = View.GONE;
        if (!TextUtils.isEmpty(text)) {
            textView.setText(text);
            visibility = View.VISIBLE;
        }
        textView.setVisibility(visibility);
    }

    public static AttendeeListItemViewHolder create(ViewGroup parent) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself; the parent
        // is still passed so the layout params are resolved.
        View attendeeItemView = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.list_item_attendee_list, parent, false);

        return new AttendeeListItemViewHolder(attendeeItemView);
    }
}
