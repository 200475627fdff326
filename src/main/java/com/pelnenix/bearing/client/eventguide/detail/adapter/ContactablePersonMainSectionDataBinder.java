/*
 * Binds a single header item for a person detail screen: name, job title, company, an avatar, an
 * optional warning line and a bar of four action buttons. All values come from the
 * ContactablePersonDetailMainSection given at construction. The avatar uses the first available of
 * image URL, initials or a default drawable. The button bar appears only when OpenedEvent reports
 * MyStuff enabled, and each button passes its index (0 note, 1 message, 2 contact, 3 meeting) to
 * the section's callback when one is set.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.model.ContactablePersonDetailMainSection;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.view.PersonAvatarPendingImageLayout;
import com.pelnenix.view.StyledCustomToggleButton;
import com.pelnenix.view.glide.TintableTarget;

public class ContactablePersonMainSectionDataBinder extends RecyclerViewDataBinder<ContactablePersonMainSectionDataBinder.ViewHolder> {

    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView name, company, title;
        TextView inactiveState;
        PersonAvatarPendingImageLayout avatarLayout;
        StyledCustomToggleButton noteButton, messageButton, contactButton, meetingButton;
        public View divider;
        public LinearLayout mainButtonbar;

        public ViewHolder(View itemView) {
            super(itemView);

            name = itemView.findViewById(R.id.view_attendee_detail_name);
            company = itemView.findViewById(R.id.view_attendee_detail_company);
            title = itemView.findViewById(R.id.view_attendee_detail_job_title);
            inactiveState = itemView.findViewById(R.id.view_attendee_inactive_state);
            avatarLayout = itemView.findViewById(R.id.view_attendee_detail_avatar_container);


            noteButton = itemView.findViewById(R.id.view_attendee_detail_buttonbar_note);
            messageButton = itemView.findViewById(R.id.view_attendee_detail_buttonbar_message);
            contactButton = itemView.findViewById(R.id.view_attendee_detail_buttonbar_contact);
            meetingButton = itemView.findViewById(R.id.view_attendee_detail_buttonbar_meeting);

            divider = itemView.findViewById(R.id.view_attendee_divider);
            mainButtonbar = itemView.findViewById(R.id.view_attendee_detail_main_buttonbar);
        }

    }

    private ContactablePersonDetailMainSection data;

    public ContactablePersonMainSectionDataBinder(RecyclerViewDataBindAdapter adapter, ContactablePersonDetailMainSection data) {
        super(adapter);
        this.data = data;
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_attendee_detail_main_section, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position) {
        // A null section leaves the inflated layout as it is.
        if (data == null) {
            return;
        }

        setupTextView(holder.name, data.getName());
        setupTextView(holder.title, data.getJobTitle());
        setupTextView(holder.company, data.getCompany());

        // With an image URL the initials are hidden, the progress bar and image view are shown,
        // and ImageLoader loads the image with a cross-fade into a TintableTarget given
        // cc_medium_grey.
        if (!TextUtils.isEmpty(data.getImageUrl())) {
            holder.avatarLayout.getInitialsTextView().setVisibility(View.GONE);
            holder.avatarLayout.getProgressBar().setVisibility(View.VISIBLE);
            holder.avatarLayout.getImageView().setVisibility(View.VISIBLE);

            ImageLoader.loadImage(
                    new TintableTarget(holder.avatarLayout.getImageView(), false,
                            R.color.cc_medium_grey),
                    data.getImageUrl(),
                    new ImageLoader.Options() {{ crossFade = true; }});
        } else if (!TextUtils.isEmpty(getData().getInitials())) {
            // Reached only when the image URL is empty; the initials text replaces both the image
            // and the progress bar.
            holder.avatarLayout.getInitialsTextView().setText(getData().getInitials());
            holder.avatarLayout.getInitialsTextView().setVisibility(View.VISIBLE);
            holder.avatarLayout.getProgressBar().setVisibility(View.GONE);
            holder.avatarLayout.getImageView().setVisibility(View.GONE);
        } else { // Default person avatar image.
            holder.avatarLayout.getInitialsTextView().setVisibility(View.GONE);
            holder.avatarLayout.getProgressBar().setVisibility(View.GONE);
            holder.avatarLayout.getImageView().setVisibility(View.VISIBLE);
            holder.avatarLayout.getImageView().setImageResource(R.drawable.default_avatar_round_big);
        }
        // A warning resource id of 0 means no warning; any other value is passed to setText as a
        // string resource id.
        if (data.getWarningTextRes() == 0) {
            holder.inactiveState.setVisibility(View.GONE);
        } else {
            holder.inactiveState.setVisibility(View.VISIBLE);
            holder.inactiveState.setText(data.getWarningTextRes());
        }

        // A new OpenedEvent is created on each bind just to read the MyStuff flag.
        if (new OpenedEvent().isMyStuffEnabled()) {
            holder.divider.setVisibility(View.VISIBLE);
            holder.mainButtonbar.setVisibility(View.VISIBLE);
            setupNoteButton(holder.noteButton);
            setupMessageButton(holder.messageButton);
            setupContactButton(holder.contactButton);
            setupMeetingButton(holder.meetingButton);
        } else { // MyStuff is not enabled.
            holder.divider.setVisibility(View.GONE);
            holder.mainButtonbar.setVisibility(View.GONE);
        }
    }

    /**
     * Null or empty strings hide the view rather than leaving a blank line.
     */
    private void setupTextView(TextView view, String data) {
        if(!TextUtils.isEmpty(data)) {
            view.setVisibility(View.VISIBLE);
            view.setText(data);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    private void setupNoteButton(StyledCustomToggleButton button) {
        // The filled state is set on every bind, before the listener, so it follows the current
        // section even when no callback is set.
        button.setCheckedState(data.shouldFillNoteButton());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same effect as callbackToMain(0).
                ContactablePersonDetailMainCallback callback = data.getCallback();
                if (callback != null) {
                    callback.bottomButtonClicked(0);
                }
            }
        });
    }

    private void setupMessageButton(StyledCustomToggleButton button) {
        // The checked state is applied even when the button is then hidden.
        button.setCheckedState(data.shouldFillMessagingIcon());
        if (!data.shouldAddMessagingIcon()) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callbackToMain(1);
            }
        });

    }

    private void setupContactButton(StyledCustomToggleButton button) {
        button.setCheckedState(false);

        // Clickable starts false, and only state 1 turns it back on, because setOnClickListener
        // makes a view clickable; states 2 and 3 show pending or connected text and icons with no
        // listener.
        button.setClickable(false);
        // States outside 0 to 3 keep the inflated text and icon and stay non-clickable.
        switch (data.getContactButtonState()) {
            case 0:
                button.setVisibility(View.GONE);
                break;
            case 1:
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callbackToMain(2);
                    }
                });
                break;
            case 2:
                button.setText(button.getContext().getString(R.string.detail_page_action_bar_pending_contact));
                button.setTextColor(ContextCompat.getColor(button.getContext(), R.color.session_detail_checked_in_text));
                button.setCompoundDrawablesWithIntrinsicBounds(null,
                        button.getContext().getDrawable(R.drawable.icon_contact_pending), null, null);
                break;
            case 3:
                button.setText(button.getContext().getString(R.string.detail_page_action_bar_connected_contact));
                button.setCompoundDrawablesWithIntrinsicBounds(null,
                        button.getContext().getDrawable(R.drawable.icon_contact_accepted), null, null);
                // Connected is the only contact state that shows the button as checked.
                button.setCheckedState(true);
                break;
        }
    }

    private void setupMeetingButton(StyledCustomToggleButton button) {
        button.setCheckedState(false);

        if (!data.shouldAddMeetingIcon()) {
            button.setVisibility(View.GONE);
            return;
        }

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callbackToMain(3);
            }
        });
    }

    /**
     * The callback is read from the section at click time, so one set after binding is still used;
     * with no callback the click does nothing.
     */
    private void callbackToMain(int buttonIndex) {
        ContactablePersonDetailMainCallback callback = data.getCallback();
        if (callback != null) {
            callback.bottomButtonClicked(buttonIndex);
        }
    }

    public ContactablePersonDetailMainSection getData() {
        return data;
    }

    @Override
    public int getItemCount() {
        // The section is one item even when data is null.
        return 1;
    }
}
