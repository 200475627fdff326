/*
 * Turns a contacts cursor into sections for a sectioned RecyclerView, one per first letter of each
 * contact's full name, and supplies the row and header view holders that subclasses reuse.
 * swapCursor clears the shared section list and reads every cursor row into a ContactListItem. It
 * files each item under the section for its letter, then tells the view to redraw. New sections
 * are added as new letters appear; nothing here sorts them, so their order comes from the cursor's
 * row order. Subclasses pick layouts in onCreateViewHolder and bind rows through ItemViewHolder
 * and SectionHeaderViewHolder.
 */
package com.pelnenix.bearing.client.eventguide.contacts.view.adapter;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.util.FullName;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.view.ListSectionedRecyclerViewAdapter;
import com.pelnenix.view.RoundedLoadableImageView;
import com.pelnenix.view.SectionedRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseContactsListRecyclerAdapter extends ListSectionedRecyclerViewAdapter {

    @Override
    public int getItemCount(int section) {
        // The number of rows in a section is the size of that section's item list; header rows are
        // not counted here.
        return getSectionByIndex(section).getList().size();
    }

    @Override
    public int getSectionCount() {
        // Returns 0 when the section list is null, so an adapter with no data reports no sections.
        return (getSections() != null) ? getSections().size() : 0;
    }

    public void swapCursor(Cursor cursor) {
        // Sections must be fully rebuilt before the notify call, because the RecyclerView reads
        // counts and items right after it.
        processCursor(cursor);
        this.notifyDataSetChanged();
    }

    private void processCursor(Cursor cursor) {
        // Clearing comes before the empty check, so passing null or an empty cursor leaves the
        // adapter with no sections.
        getSections().clear();
        if (cursor == null || cursor.getCount() < 1) {
            return;
        }
        // Moves to the first row, since the cursor may arrive at any position. The do-while reads
        // that row before advancing and stops when moveToNext returns false after the last row.
        cursor.moveToFirst();
        do {
            addToSections(new ContactListItem(cursor));
        } while (cursor.moveToNext());
    }

    // Groups contacts into sections keyed by the upper-cased first letter of the full name.
    private void addToSections(ContactListItem contactListItem) {
        // Locks on the section list object itself, so other code that syncs on the same list can't
        // see a half-added item.
        synchronized (getSections()) {
            // Needs a non-empty full-name string, or substring throws
            // StringIndexOutOfBoundsException. For example, a name text starting with "m" gives
            // the section title "M".
            String sectionTitle = contactListItem.getFullName().toString().substring(0, 1).toUpperCase();

            // With no sections yet, the size check skips the lookup. On a match, the item is
            // appended to that section's existing list.
            if (getSections().size() != 0 && sectionsContains(sectionTitle)) {
                List sectionItems = getSectionByTitle(sectionTitle).getList();
                sectionItems.add(contactListItem);
            } else {
                // The first contact for a letter opens a new section whose list starts with just
                // that contact.
                List<ContactListItem> contactListItems = new ArrayList<>();
                contactListItems.add(contactListItem);
                ContactListSection section = new ContactListSection(sectionTitle, contactListItems);
                getSections().add(section);
            }
        }
    }

    @Override
    public abstract ViewHolder onCreateViewHolder(ViewGroup parent, int viewType);

    protected static class ContactListItem {

        /**
         * The cursor must already be on a row, and every named column must exist in its
         * projection.
         */
        protected ContactListItem(Cursor cursor) {
            avatarUrl = cursor.getString(cursor.getColumnIndex("avatar_url"));
            displayName = cursor.getString(cursor.getColumnIndex("display_name"));
            firstName = cursor.getString(cursor.getColumnIndex("first_name"));
            lastName = cursor.getString(cursor.getColumnIndex("last_name"));
            suffix = cursor.getString(cursor.getColumnIndex("suffix"));
            title = cursor.getString(cursor.getColumnIndex("job_title"));
            status = cursor.getString(cursor.getColumnIndex("status"));
            oid = cursor.getString(cursor.getColumnIndex("oid"));
            organization = cursor.getString(cursor.getColumnIndex("organization_name"));
        }

        String avatarUrl;
        String displayName;
        String firstName;
        String lastName;
        String suffix;
        String title;
        String status;
        String oid;
        String organization;

        /**
         * Builds a new FullName on each call. addToSections takes its first character as the
         * section key.
         */
        protected FullName getFullName() {
            return new FullName(this.firstName, this.lastName, this.displayName, this.suffix);
        }
    }

    protected static class ContactListSection extends SectionedRecyclerViewAdapter.Section {
        protected ContactListSection(String title, List<ContactListItem> list) {
            super(title, list);
        }
    }

    /**
     * Holds the views that every contact row shares. Subclasses extend bindView to fill their own
     * extra views.
     */
    class ItemViewHolder extends ViewHolder {
        RoundedLoadableImageView contactThumbnail;
        TextView contactName;
        TextView title;
        TextView organization;


        ItemViewHolder(View itemView) {
            super(itemView);
            this.contactThumbnail = (RoundedLoadableImageView) itemView.findViewById(R.id.list_item_async_image);
            this.contactName = (TextView) itemView.findViewById(R.id.cc_my_contact_contact_name);
            this.title = (TextView) itemView.findViewById(R.id.cc_my_contact_title);
            this.organization = (TextView) itemView.findViewById(R.id.cc_my_contact_organization);
        }


        void bindView(ContactListItem item) {
            // Loads the avatar URL into the rounded image with fit-center scaling, no animation
            // and a default round avatar drawable id.
            ImageLoader.loadImage(contactThumbnail, item.avatarUrl, new ImageLoader.Options() {{
                fitCenter = true;
                dontAnimate = true;
                placeHolderId = R.drawable.default_avatar_round;
            }});

            // Built from the same four fields as getFullName, so the shown name matches the text
            // used for the section letter.
            FullName fullName = new FullName(item.firstName, item.lastName, item.displayName, item.suffix);
            contactName.setText(fullName.toString());
            setTextForTextView(item.title, title);
            setTextForTextView(item.organization, organization);
        }

        /**
         * A null or empty value hides the view, and GONE also removes its space. Because holders
         * are recycled, the else branch must set VISIBLE again after an earlier bind hid the view.
         */
        private void setTextForTextView(String value, TextView textView) {
            if (TextUtils.isEmpty(value)) {
                textView.setVisibility(View.GONE);
            } else {
                textView.setText(value);
                textView.setVisibility(View.VISIBLE);
            }
        }
    }

    protected class SectionHeaderViewHolder extends ViewHolder {

        TextView header;

        SectionHeaderViewHolder(View view) {
            super(view);
            this.header = (TextView) view.findViewById(R.id.list_header_title);
        }

        public void bind(SectionedRecyclerViewAdapter.Section section) {
            header.setText(section.getTitle());
        }
    }

    /**
     * Common holder type that onCreateViewHolder returns, so both subclasses can hand back any of
     * their holders.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
