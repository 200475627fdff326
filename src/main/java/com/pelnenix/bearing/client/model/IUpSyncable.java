package com.pelnenix.bearing.client.model;

import org.json.JSONObject;

/**
 * A local record that is uploaded to the server: getSyncable gives the JSON body to send, and
 * onSyncSuccess takes the server's answer (a new oid, for one).
 */
public interface IUpSyncable {
    JSONObject getSyncable();

    /**
     * The response is untyped; each implementation casts it itself.
     */
    void onSyncSuccess(Object response);
}
