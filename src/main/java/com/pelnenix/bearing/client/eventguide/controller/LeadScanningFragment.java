/*
 * Lists the scans of the current lead gatherer, read from ScansDatabase on the AsyncTask thread
 * pool. The list is reloaded each time the fragment starts and whenever the receiver registered
 * through ScansDatabase fires. The floating button opens LeadScanController with the active event
 * in its intent. ScanAdapter holds the last loaded list and binds each scan to a platform two-line
 * row.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.global.controller.RecyclerFragment;
import com.pelnenix.bearing.client.model.Scan;
import com.pelnenix.bearing.client.util.db.ScansDatabase;
import com.pelnenix.view.EmptyListViewHolder;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The leads the user gathered at the event (badge scans, newest first), each with its name and
 * company once known, and whether it still waits to be uploaded. The button scans the next badge.
 */
public class LeadScanningFragment extends RecyclerFragment {

    /**
     * One adapter per fragment instance; it is attached to each new RecyclerView and keeps the
     * last loaded list.
     */
    private final ScanAdapter adapter = new ScanAdapter();

    /**
     * Any broadcast triggers a full reload; the intent's contents are not read.
     */
    private final BroadcastReceiver scansChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadScans();
        }
    };

    @Override
    protected int getContentId() {
        return R.layout.view_lead_scanning;
    }

    @Override
    protected Uri getListUri() {
        // The scans come from their own database.
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        getRecyclerView().setAdapter(adapter);
        EmptyListViewHolder emptyListViewHolder = new EmptyListViewHolder(view);
        emptyListViewHolder.setIconDrawableRes(R.drawable.leadretrieval);
        emptyListViewHolder.setDescriptionText(getString(R.string.lead_scanning_empty));
        view.findViewById(R.id.list_floating_action_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent scan = new Intent(getActivity(), LeadScanController.class);
                // The controller reads the event it scans for from the intent.
                scan.putExtra("com.pelnenix.activeEvent", ActiveEventHelper.getActiveEvent(LeadScanningFragment.this));
                startActivity(scan);
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivity().setTitle(R.string.side_nav_my_items_lead_scanning);
        // This registration pairs with the unregister in onStop, so changes are only followed
        // while the fragment is started. The immediate load picks up changes made while it was
        // stopped.
        ScansDatabase.registerReceiver(getActivity(), scansChanged);
        loadScans();
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(scansChanged);
    }

    private void loadScans() {
        // The application context is captured so the database work does not hold onto the
        // activity.
        final Context context = getActivity().getApplicationContext();
        setLoading(true);
        // Each call starts its own task. Overlapping loads run in parallel on the pool, and
        // whichever finishes last sets the list.
        new AsyncTask<Void, Void, List<Scan>>() {
            @Override
            protected List<Scan> doInBackground(Void... params) {
                return new ScansDatabase(context).getScansForCurrentLeadGatherer();
            }

            @Override
            protected void onPostExecute(List<Scan> scans) {
                adapter.setScans(scans);
                setLoading(false);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    static class ScanAdapter extends RecyclerView.Adapter<ScanAdapter.ScanViewHolder> {
        /**
         * Starts empty, so the item count is 0 before the first load completes.
         */
        private List<Scan> scans = new ArrayList<>();

        void setScans(List<Scan> scans) {
            // The list is replaced rather than merged, and notifyDataSetChanged rebinds every row.
            this.scans = scans;
            notifyDataSetChanged();
        }

        @Override
        public ScanViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The platform two-line layout supplies text1 for the name and text2 for the details.
            return new ScanViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_2, parent, false));
        }

        @Override
        public void onBindViewHolder(ScanViewHolder holder, int position) {
            holder.bind(scans.get(position));
        }

        @Override
        public int getItemCount() {
            return scans.size();
        }

        static class ScanViewHolder extends RecyclerView.ViewHolder {
            private final TextView name;
            private final TextView details;

            ScanViewHolder(View view) {
                super(view);
                name = (TextView) view.findViewById(android.R.id.text1);
                details = (TextView) view.findViewById(android.R.id.text2);
            }

            /**
             * The name once the lead is known, else the badge's code; below it the company, and
             * when it was scanned or that it waits to be uploaded.
             */
            void bind(Scan scan) {
                // Missing name parts are dropped before joining. First "Ann" with no last name
                // gives "Ann"; with neither part the result is empty, so the badge's raw code is
                // shown instead.
                String fullName = TextUtils.join(" ", nonEmpty(scan.getFirstName(), scan.getLastName()));
                name.setText(TextUtils.isEmpty(fullName) ? scan.getRawCode() : fullName);
                // An uploadedAt of 0 shows the waiting-for-upload text in place of a time.
                // Otherwise scannedAt is formatted with a medium date and a short time.
                String when = scan.getUploadedAt() == 0
                        ? itemView.getContext().getString(R.string.lead_scanning_waiting_upload)
                        : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(scan.getScannedAt()));
                // With no company name, only the time or the waiting text is shown, with no
                // separator.
                details.setText(TextUtils.join(" · ", nonEmpty(scan.getOrganizationName(), when)));
            }

            /**
             * Keeps the values in their given order, skips null and empty ones, and trims each
             * value it keeps.
             */
            private static List<String> nonEmpty(String... values) {
                List<String> result = new ArrayList<>();
                for (String value : values) {
                    if (!TextUtils.isEmpty(value)) {
                        result.add(value.trim());
                    }
                }
                return result;
            }
        }
    }
}
