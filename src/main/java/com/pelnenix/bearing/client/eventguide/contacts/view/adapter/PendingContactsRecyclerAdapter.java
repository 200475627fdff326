/*
 * Lists pending contacts in letter sections, using the base class's cursor processing and shared
 * row binding. Each item row comes from a data-binding layout whose view model also receives the
 * contact's oid. getItemViewType returns the header layout id for header positions and the
 * pending-contact layout id for all others. onCreateViewHolder branches on those same ids to build
 * a data-bound item holder or a plain header holder.
 */
package com.pelnenix.bearing.client.eventguide.contacts.view.adapter;

import android.databinding.DataBindingUtil;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.contacts.viewmodel.PendingContactItemViewModel;
import com.pelnenix.bearing.databinding.ListItemMyContactPendingContactBinding;
import com.pelnenix.view.SectionedRecyclerViewAdapter;

public class PendingContactsRecyclerAdapter extends BaseContactsListRecyclerAdapter {
    @Override
    public int getItemViewType(int position) {
        // View types are layout ids and match the branch in onCreateViewHolder.
        return !isHeader(position) ? R.layout.list_item_my_contact_pending_contact : R.layout.list_header_nue;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        ViewHolder viewHolder;
        if (viewType != R.layout.list_header_nue) {
            // DataBindingUtil.inflate creates the generated binding. Its root view goes to
            // ItemViewHolder, so the base findViewById calls look inside this same layout.
            ListItemMyContactPendingContactBinding binding = DataBindingUtil.inflate(inflater, R.layout.list_item_my_contact_pending_contact, parent, false);
            viewHolder = new PendingContactItemViewHolder(binding);
        } else {
            View view = inflater.inflate(viewType, parent, false);
            viewHolder = new SectionHeaderViewHolder(view);
        }
        return viewHolder;
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        SectionedRecyclerViewAdapter.Section section = getSectionByIndex(position);
        SectionHeaderViewHolder viewHolder = (SectionHeaderViewHolder) holder;
        viewHolder.bind(section);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int section, int position) {
        // The instanceof check leaves any other holder type unbound instead of failing a cast.
        if (holder instanceof PendingContactItemViewHolder) {
            ContactListItem item = (ContactListItem) getSectionByIndex(section).getList().get(position);
            PendingContactItemViewHolder viewHolder = (PendingContactItemViewHolder) holder;
            viewHolder.bindView(item);
        }
    }

    /**
     * Adds a per-row view model to the shared contact row binding.
     */
    class PendingContactItemViewHolder extends BaseContactsListRecyclerAdapter.ItemViewHolder {
        ListItemMyContactPendingContactBinding binding;
        PendingContactItemViewModel viewModel;

        private PendingContactItemViewHolder(ListItemMyContactPendingContactBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
            // One view model per holder, attached to the binding once and reused each time the
            // holder is rebound.
            viewModel = new PendingContactItemViewModel();
            binding.setItemViewModel(this.viewModel);
        }

        @Override
        void bindView(ContactListItem item) {
            super.bindView(item);
            // Runs after the shared bind, so the view model holds the oid of the contact this
            // recycled row now shows.
            viewModel.setContactOid(item.oid);
        }
    }
}
