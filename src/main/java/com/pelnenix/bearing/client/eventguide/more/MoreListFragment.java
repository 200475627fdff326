/*
 * Shows the given launch items as a plain list. The factory puts the items into the fragment's
 * arguments, so they survive when the system recreates the fragment. onCreateView builds a
 * ListView whose adapter binds each item to a data-bound row through its view model.
 */
package com.pelnenix.bearing.client.eventguide.more;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.databinding.MoreListItemBinding;

import java.util.ArrayList;

/**
 * The "More" entry of the bottom navigation: the launch items the bar can't hold, one
 * {@link MoreListItemViewModel} row each, opened through the screen's access handler.
 */
public class MoreListFragment extends Fragment {

    /**
     * Use this instead of the constructor: onCreateView reads the items from the arguments, so a
     * fragment built any other way gets a null arguments Bundle.
     */
    public static MoreListFragment newInstance(ArrayList<LaunchItem> launchItems) {
        Bundle arguments = new Bundle();
        arguments.putParcelableArrayList("launch_items", launchItems);
        MoreListFragment fragment = new MoreListFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ArrayList<LaunchItem> launchItems = getArguments().getParcelableArrayList("launch_items");
        ListView list = new ListView(inflater.getContext());
        // Layout resource 0 is harmless here because getView is overridden and never uses
        // ArrayAdapter's own inflation.
        list.setAdapter(new ArrayAdapter<LaunchItem>(inflater.getContext(), 0, launchItems) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Each call inflates a fresh binding and ignores convertView, so rows are never
                // reused.
                MoreListItemBinding binding = MoreListItemBinding.inflate(inflater, parent, false);
                binding.setViewModel(MoreListItemViewModel.newInstance(getItem(position)));
                // The bindings run at once, so the returned row already shows its title and icon.
                binding.executePendingBindings();
                return binding.getRoot();
            }
        });
        return list;
    }
}
