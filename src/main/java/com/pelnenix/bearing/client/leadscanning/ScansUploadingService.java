package com.pelnenix.bearing.client.leadscanning;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.Scan;
import com.pelnenix.bearing.client.util.db.ScansDatabase;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpResult;
import com.pelnenix.bearing.net.httpclient.JsonHttpResult;
import com.pelnenix.util.CCLogger;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads the lead scans stored on the device that are not uploaded yet, each to the submit url of
 * the lead gatherer who made it. A scan the server takes is marked uploaded (uploaded_at) and
 * gets the lead's name and organization from the answer; the others stay for the next run.
 */
public class ScansUploadingService extends JobIntentService {
    private static final String TAG = ScansUploadingService.class.getSimpleName();

    /** Queues an upload run. */
    public static void enqueueWork(Context context) {
        // The job id is a resource id, so every enqueue of this service uses the same id, as
        // JobIntentService requires.
        enqueueWork(context, ScansUploadingService.class, R.id.scans_uploading_service_job,
                new Intent(context, ScansUploadingService.class));
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // When offline, the run does nothing and every scan stays unsynced for a later run.
        if (!NetworkAvailabilityCheck.isOnline()) {
            return;
        }
        ScansDatabase database = new ScansDatabase(this);
        try {
            List<Scan> scans = database.getUnsyncedScans();
            for (Scan scan : scans) {
                // When the system stops the job, the scans not reached stay unsynced; the ones
                // already updated keep their update.
                if (isStopped()) {
                    return;
                }
                // A scan with no submit url cannot be posted; it is skipped without being marked,
                // so it comes up again every run.
                if (TextUtils.isEmpty(scan.getSubmitUrl())) {
                    continue;
                }
                Scan uploaded = upload(scan);
                if (uploaded != null) {
                    database.updateScan(uploaded);
                }
            }
        } finally {
            // Runs even when the loop returns early because the job was stopped.
            database.close();
        }
    }

    /**
     * Posts one scan; returns it marked uploaded, with the lead's details, or null when the server
     * did not take it.
     */
    private Scan upload(Scan scan) {
        JSONObject body = new JSONObject();
        try {
            body.put("raw_code", scan.getRawCode());
            body.put("scanned_at", scan.getScannedAt());
            body.put("uuid", scan.getOid());
            body.put("event_oid", scan.getEventOid());
        } catch (JSONException e) {
            CCLogger.error(TAG, "upload", "Unable to build the scan upload", e);
            return null;
        }

        HttpResult result = CompassHttpClient.getInstance().post(scan.getSubmitUrl(), body, (JSONObject) null).waitForResponse();
        // Only a JSON answer counts as taken; any other result leaves the scan for the next run.
        if (!(result instanceof JsonHttpResult)) {
            CCLogger.warn(TAG, "upload", "Scan upload failed, kept for the next run: " + scan.getOid());
            return null;
        }
        JSONObject lead = ((JsonHttpResult) result).json;
        // A JSON answer without a body still marks the scan uploaded, and the scan keeps its own
        // lead details.
        if (lead == null) {
            lead = new JSONObject();
        }
        // System.currentTimeMillis() is the upload time, in milliseconds.
        return new Scan(scan.getId(), scan.getRawCode(), scan.getScannedAt(), System.currentTimeMillis(),
                scan.getEventOid(), scan.getSubmitUrl(), scan.getOid(),
                leadValue(lead, "first_name", scan.getFirstName()),
                leadValue(lead, "last_name", scan.getLastName()),
                leadValue(lead, "organization_name", scan.getOrganizationName()));
    }

    /** The answer's value for key; the scan's own when the answer has none. */
    private static String leadValue(JSONObject lead, String key, String current) {
        // A missing key or a JSON null keeps the current value; any other value comes back as its
        // string, e.g. the number 5 as "5".
        return lead.isNull(key) ? current : lead.optString(key);
    }
}
