/*
 * Shows the user's contacts in letter sections, with an optional first row that shows how many
 * pending contacts there are, and sends taps to an IMyContactsAction listener. Two cursors feed
 * it. swapCursor from the base class builds the sections, and swapPendingContactsCursor stores the
 * pending cursor; each calls notifyDataSetChanged. getOffSet is 1 only when the pending cursor has
 * rows, which makes position 0 the pending row. View types are layout resource ids, which
 * onCreateViewHolder inflates directly.
 */
package com.pelnenix.bearing.client.eventguide.contacts.view.adapter;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.contacts.IMyContactsAction;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.view.IShouldShowEmptyView;
import com.pelnenix.view.SectionedRecyclerViewAdapter;

public class MyContactsListRecyclerAdapter extends BaseContactsListRecyclerAdapter implements IShouldShowEmptyView {

    private Cursor pendingContactsCursor;
    private IMyContactsAction myContactsActionListener;


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Since each view type is a layout id, the type itself is inflated, and the switch only
        // picks the holder class.
        View view = inflater.inflate(viewType, parent, false);
        switch (viewType) {
            case R.layout.list_header_nue:
                return new SectionHeaderViewHolder(view);
            case R.layout.list_item_pending_contacts_layout:
                return new PendingCountHeaderViewHolder(view);
            case R.layout.list_item_my_contacts_contact:
            // Any type not listed falls through to a contact row holder.
            default:
                return new ContactItemViewHolder(view);
        }
    }

    @Override
    public void onBindOffsetViewHolder(RecyclerView.ViewHolder holder) {
        // getCount needs a non-null pending cursor. hasPendingContacts only adds the pending row
        // when the cursor is non-null and has rows. For example, 3 pending rows show "3".
        int pendingCount = this.pendingContactsCursor.getCount();
        PendingCountHeaderViewHolder viewHolder = (PendingCountHeaderViewHolder) holder;
        viewHolder.pendingCount.setText(Integer.toString(pendingCount));
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The position here is used as a section index to look up the header's section.
        SectionedRecyclerViewAdapter.Section section = getSectionByIndex(position);
        SectionHeaderViewHolder viewHolder = (SectionHeaderViewHolder) holder;
        viewHolder.bind(section);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int section, int position) {
        // section is the section index and position is the index inside that section's item list.
        ContactListItem item = (ContactListItem) getSectionByIndex(section).getList().get(position);
        ContactItemViewHolder viewHolder = (ContactItemViewHolder) holder;
        viewHolder.bindView(item);
    }

    @Override
    public int getOffSet() {
        // One extra row at the top when there are pending contacts, otherwise none.
        return hasPendingContacts() ? 1 : 0;
    }

    @Override
    public boolean shouldShowEmpty() {
        // Calls the no-argument total count from the parent adapter, not the per-section count
        // defined in the base class.
        return super.getItemCount() == 0;
    }

    @Override
    public int getItemViewType(int position) {
        boolean hasPendingContacts = hasPendingContacts();
        // Position 0 is taken by the pending row only while pending contacts exist; otherwise
        // isHeader decides for every position.
        if (hasPendingContacts && position == 0) {
            return R.layout.list_item_pending_contacts_layout;
        }
        return isHeader(position) ? R.layout.list_header_nue : R.layout.list_item_my_contacts_contact;
    }

    public void setMyContactsActionListener(IMyContactsAction myContactsActionListener) {
        this.myContactsActionListener = myContactsActionListener;
    }

    public void swapPendingContactsCursor(Cursor cursor) {
        // Stores the cursor itself, so each bind reads its current count.
        this.pendingContactsCursor = cursor;
        this.notifyDataSetChanged();
    }

    private boolean hasPendingContacts() {
        return pendingContactsCursor != null && pendingContactsCursor.getCount() > 0;
    }

    public class PendingCountHeaderViewHolder extends ViewHolder implements View.OnClickListener {

        TextView pendingCount;

        private PendingCountHeaderViewHolder(View itemView) {
            super(itemView);
            this.pendingCount = (TextView) itemView.findViewById(R.id.cc_pending_contact_count);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // With no listener set, taps on the pending row do nothing.
            if (myContactsActionListener != null) {
                myContactsActionListener.openPendingContactsList(v.getContext());
            }
        }
    }

    public class ContactItemViewHolder extends MyContactsListRecyclerAdapter.ItemViewHolder implements View.OnClickListener {
        String oid;
        TextView contactRequested;


        private ContactItemViewHolder(View itemView) {
            super(itemView);
            this.contactRequested = (TextView) itemView.findViewById(R.id.cc_my_contact_contact_requested);
            // The whole row is the click target that opens the contact detail.
            itemView.setOnClickListener(this);

        }

        @Override
        void bindView(ContactListItem item) {
            super.bindView(item);

            // Enum.valueOf throws IllegalArgumentException when status matches no constant name,
            // and NullPointerException when it is null. The "requested" label appears only for the
            // requested status.
            if (Contact.Status.requested == Contact.Status.valueOf(item.status)) {
                contactRequested.setVisibility(View.VISIBLE);
            } else {
                contactRequested.setVisibility(View.GONE);
            }
            // Saved at bind time so a later click opens the contact now shown in this recycled
            // holder.
            oid = item.oid;
        }

        @Override
        public void onClick(View v) {
            if (myContactsActionListener != null) {
                myContactsActionListener.openContactDetail(v.getContext(), oid);
            }
        }
    }
}
