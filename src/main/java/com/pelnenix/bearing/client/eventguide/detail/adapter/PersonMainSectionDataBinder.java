/*
 * Fills the person header from a PersonDetailMainSection as a one-row section, and binds nothing
 * when that data is null. The photo is loaded only when its URL differs from the one the holder
 * last loaded, and each text line is hidden when empty. The note and bookmark buttons show only
 * when the opened event has My Stuff enabled. Their taps go through ButtonClick, which reads the
 * section's callback from the data at tap time, so the callback in place at the tap is the one
 * that gets called.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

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
import com.pelnenix.bearing.client.model.PersonDetailMainSection;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.view.PendingImageLayout;
import com.pelnenix.view.StyledCustomToggleButton;
import com.pelnenix.view.glide.TintableTarget;

/**
 * Binds the single person header row: photo, name, job title, organization, and the note (0) and
 * bookmark (1) buttons, which need My Stuff.
 */
public class PersonMainSectionDataBinder extends RecyclerViewDataBinder<PersonMainSectionDataBinder.ViewHolder> {

    private final PersonDetailMainSection data;

    public PersonMainSectionDataBinder(RecyclerViewDataBindAdapter adapter, PersonDetailMainSection data) {
        super(adapter);
        this.data = data;
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_person_detail_main_section, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position) {
        if (data == null) {
            return;
        }
        // Skips the load when the holder already shows this URL. An empty URL starts no load and
        // leaves whatever image the holder already had.
        if (!TextUtils.isEmpty(data.getImageUrl()) && !data.getImageUrl().equals(holder.imageUrl)) {
            holder.imageUrl = data.getImageUrl();
            // Loads into the PendingImageLayout's inner ImageView through a TintableTarget, with
            // cross-fading turned on in the options.
            ImageLoader.loadImage(new TintableTarget(holder.image.getImageView(), false, R.color.cc_medium_grey),
                    data.getImageUrl(), new ImageLoader.Options() {{
                        this.crossFade = true;
                    }});
        }
        setupTextView(holder.name, data.getName());
        setupTextView(holder.jobTitle, data.getJobTitle());
        setupTextView(holder.organization, data.getOrganization());

        // When My Stuff is off, the divider and button bar are hidden and no button state or
        // listener is set.
        if (new OpenedEvent().isMyStuffEnabled()) {
            holder.divider.setVisibility(View.VISIBLE);
            holder.buttonBar.setVisibility(View.VISIBLE);
            // Checked states come from the section data, so they only change when the row is bound
            // again with updated data.
            holder.noteButton.setCheckedState(data.hasNote());
            holder.noteButton.setOnClickListener(new ButtonClick(0));
            holder.bookmarkButton.setCheckedState(data.isBookmarked());
            // The label follows the bookmarked flag: the bookmarked text when it is set, the plain
            // bookmark text otherwise.
            holder.bookmarkButton.setText(data.isBookmarked() ? R.string.detail_page_action_bar_bookmarked
                    : R.string.detail_page_action_bar_bookmark);
            holder.bookmarkButton.setOnClickListener(new ButtonClick(1));
        } else {
            holder.divider.setVisibility(View.GONE);
            holder.buttonBar.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    /**
     * Hides the view for null or empty text, so a missing job title or organization closes up
     * instead of leaving a blank line.
     */
    private void setupTextView(TextView textView, String text) {
        if (!TextUtils.isEmpty(text)) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(text);
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    /** Tells the section's callback which button was tapped. */
    private class ButtonClick implements View.OnClickListener {
        /**
         * 0 for the note button and 1 for the bookmark button, as set in bindViewHolder.
         */
        private final int index;

        ButtonClick(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View v) {
            // data is non-null here, because listeners are only attached after the null check in
            // bindViewHolder.
            BasicDetailMainCallback callback = data.getDetailMainCallback();
            if (callback != null) {
                callback.bottomButtonClicked(index);
            }
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        PendingImageLayout image;
        TextView name;
        TextView jobTitle;
        TextView organization;
        View divider;
        View buttonBar;
        StyledCustomToggleButton noteButton;
        StyledCustomToggleButton bookmarkButton;
        /** The photo URL loaded into this holder, so rebinding (e.g. after a bookmark) does not reload it. */
        String imageUrl;

        public ViewHolder(View itemView) {
            super(itemView);
            image = (PendingImageLayout) itemView.findViewById(R.id.view_person_detail_main_image);
            name = (TextView) itemView.findViewById(R.id.view_person_detail_main_name);
            jobTitle = (TextView) itemView.findViewById(R.id.view_person_detail_main_job_title);
            organization = (TextView) itemView.findViewById(R.id.view_person_detail_main_organization);
            divider = itemView.findViewById(R.id.view_person_detail_main_divider);
            buttonBar = itemView.findViewById(R.id.view_person_detail_main_buttonbar);
            noteButton = (StyledCustomToggleButton) itemView.findViewById(R.id.view_basic_detail_buttonbar_note);
            bookmarkButton = (StyledCustomToggleButton) itemView.findViewById(R.id.view_basic_detail_buttonbar_bookmark);
        }
    }
}
