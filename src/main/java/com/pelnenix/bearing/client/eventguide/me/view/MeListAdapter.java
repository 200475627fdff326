package com.pelnenix.bearing.client.eventguide.me.view;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.pelnenix.bearing.client.eventguide.me.model.MeListItem;
import com.pelnenix.bearing.client.eventguide.me.viewmodel.MeListItemViewModel;
import com.pelnenix.bearing.client.eventguide.me.viewmodel.MeListViewModel;
import com.pelnenix.bearing.databinding.MeListItemBinding;

import java.util.Observable;
import java.util.Observer;

/**
 * Shows the rows of a MeListViewModel, each bound to its own item view model, and redraws them
 * when the view model reports a change (new badge counts).
 */
class MeListAdapter extends RecyclerView.Adapter<MeListAdapter.ViewHolder> implements Observer {

    private MeListViewModel viewModel;

    static class ViewHolder extends RecyclerView.ViewHolder {

        final MeListItemBinding binding;

        ViewHolder(MeListItemBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        void bind(MeListItem item) {
            // Each bind makes a new item view model, so no state carries over from the row's
            // previous item.
            binding.setViewModel(MeListItemViewModel.newInstance(item));
            // Bound at once, so a recycled row never shows the previous item for a frame.
            binding.executePendingBindings();
        }
    }

    public MeListViewModel getViewModel() {
        return viewModel;
    }

    /** Shows the given view model's rows (none for null) and follows its changes. */
    public void setViewModel(MeListViewModel viewModel) {
        // Detaches from the previous view model first, so its changes no longer redraw this list.
        if (this.viewModel != null) {
            this.viewModel.deleteObserver(this);
        }
        this.viewModel = viewModel;
        if (viewModel != null) {
            viewModel.addObserver(this);
        }
        // Redraws even for a null view model, which empties the list.
        notifyDataSetChanged();
    }

    @Override
    public void update(Observable observable, Object arg) {
        // Redraws every row, since the notification does not say which one changed.
        // notifyDataSetChanged must run on the main thread, so the view model must notify from
        // there.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(MeListItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Called only for positions below getItemCount, which is 0 while the view model or its
        // data is null.
        holder.bind(viewModel.getData().get(position));
    }

    @Override
    public int getItemCount() {
        return (viewModel != null && viewModel.getData() != null) ? viewModel.getData().size() : 0;
    }
}
