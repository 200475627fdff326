package com.pelnenix.bearing.client.eventguide.controller;

import android.content.Intent;
import android.os.Bundle;

import com.pelnenix.bearing.client.eventguide.dialog.PostScanDialogFragment;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.model.Event;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

/**
 * Scans a QR code and offers what to do with it: a contact card (MECARD) can be added as a
 * contact, anything else followed as a link; "Cancel" scans again. Cancelling the scan closes the
 * screen.
 */
public class QRScanController extends AViewController implements ActiveEventHelper.IActiveEventContext {

    private Event event;

    @Override
    protected int specifyContentViewId() {
        return -1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The active event comes back from saved state, or from the intent on first start, before
        // any scan result can arrive.
        ActiveEventHelper.initActiveEvent(savedInstanceState, getIntent(), this);
        // A recreated screen already started its scan.
        if (savedInstanceState == null) {
            new IntentIntegrator(this).initiateScan();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ActiveEventHelper.saveActiveEvent(outState, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        // A null result means the request was not a scan. Null contents means the scan was
        // cancelled. Either way the screen closes.
        if (result == null || result.getContents() == null) {
            finish();
            return;
        }
        // Trimmed so the case-sensitive MECARD prefix test is not thrown off by leading
        // whitespace.
        String scanResult = result.getContents().trim();

        // The dialog matches its choices by these labels.
        String[] items = scanResult.startsWith("MECARD")
                ? new String[]{"Add as Contact", "Cancel"}
                : new String[]{"Follow Link", "Cancel"};
        Bundle args = new Bundle();
        args.putString("scanResult", scanResult);
        args.putStringArray("dialogItems", items);
        PostScanDialogFragment dialog = new PostScanDialogFragment();
        dialog.setArguments(args);
        // Each scan result opens its own dialog under this tag.
        dialog.show(getSupportFragmentManager(), "post_scan_dialog");
    }

    @Override
    public Event getActiveEvent() {
        return event;
    }

    @Override
    public void setActiveEvent(Event event) {
        this.event = event;
    }
}
