/*
 * Feeds a RecyclerView with invitation appointments, inflating one data-bound list item per row
 * and giving each bind a new view model.
 */
package com.pelnenix.bearing.client.eventguide.invitations.view;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.pelnenix.bearing.client.eventguide.detail.model.Appointment;
import com.pelnenix.bearing.client.eventguide.invitations.viewmodel.InvitationsListItemViewModel;
import com.pelnenix.bearing.databinding.InvitationsListItemBinding;

import java.util.ArrayList;
import java.util.List;

class InvitationsAdapter extends RecyclerView.Adapter<InvitationsAdapter.ViewHolder> {

	private List<Appointment> invitations = new ArrayList<>();

	public class ViewHolder extends RecyclerView.ViewHolder {

		InvitationsListItemBinding binding;

		public ViewHolder(InvitationsListItemBinding binding){
			super(binding.getRoot());
			this.binding = binding;
		}

		/**
		 * The accept and decline buttons refresh their theme before the model is set, and
		 * executePendingBindings applies the binding now so a recycled row doesn't show the
		 * previous item's values.
		 */
		public void bindViewHolder(Appointment item) {
			InvitationsListItemViewModel listItemViewModel = InvitationsListItemViewModel.newInstance(item);
			binding.acceptButton.refreshThemeValues();
			binding.declineButton.refreshThemeValues();
			binding.setViewModel(listItemViewModel);
			binding.executePendingBindings();
		}
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		InvitationsListItemBinding binding = InvitationsListItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
		return new ViewHolder(binding);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		holder.bindViewHolder(invitations.get(position));
	}

	@Override
	public int getItemCount() {
		return invitations.size();
	}

	/**
	 * Keeps the caller's list itself rather than a copy; null empties the current list, and either
	 * way every row is redrawn.
	 */
	public void setInvitations(List<Appointment> invitations) {
		if (invitations != null) {
			this.invitations = invitations;
		} else {
			this.invitations.clear();
		}

		notifyDataSetChanged();
	}
}
