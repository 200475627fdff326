/*
 * Reads whether a network is available, plus the current and default data centres, from
 * NetworkAvailabilityCheck and HostProviderManager. It does this once when the view is made and
 * again on each Refresh. Nothing is cached between calls, so each one shows fresh values.
 */
package com.pelnenix.bearing.client.debug.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.global.service.HostProviderManager;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;

/**
 * The additional testing tools (nx://debugSmartNetworking): what the app's networking decides
 * on, whether a network is available and which data center the requests go to, read again on
 * Refresh.
 */
public class DebugSmartNetworkingFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.debug_smart_networking_fragment, container, false);
        view.findViewById(R.id.debug_network_refresh_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                // Passes the captured root view, since the listener runs after onCreateView has
                // returned.
                showNetworkState(view);
            }
        });
        showNetworkState(view);
        return view;
    }

    private void showNetworkState(View view) {
        ((TextView) view.findViewById(R.id.debug_network_status)).setText(getString(R.string.debug_network_available,
                getString(NetworkAvailabilityCheck.isNetworkAvailable() ? R.string.debug_yes : R.string.debug_no)));
        // A null current data center is shown as the none text, next to the app's default so the
        // two can be compared.
        String current = HostProviderManager.getCurrentDataCenter();
        ((TextView) view.findViewById(R.id.debug_network_data_center)).setText(getString(R.string.debug_network_data_center,
                current == null ? getString(R.string.debug_none) : current, HostProviderManager.getDefaultAppDataCenter()));
    }
}
