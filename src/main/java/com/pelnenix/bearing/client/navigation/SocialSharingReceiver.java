package com.pelnenix.bearing.client.navigation;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.util.analytics.TrackedParameterValue;

/**
 * Told by the share chooser (IntentBuilder.buildAppChooserIntent) which app the user shared
 * with: logs the share of the entity (its table, oid and the context of the share) with that app
 * as the network.
 */
public class SocialSharingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        TrackedParameterMap metricsData = new TrackedParameterMap();
        metricsData.put(TrackedParameterType.ACTION, TrackedParameterValue.EVENT_SOCIAL_ACTION_SHARE);
        // The chooser supplies this extra only when it reports the pick; without it the share is
        // logged with no network.
        ComponentName chosen = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
        if (chosen != null) {
            metricsData.put(TrackedParameterType.NETWORK, chosen.getPackageName());
        }
        for (TrackedParameterType type : new TrackedParameterType[]{TrackedParameterType.ENTITY_TABLE_NAME,
                TrackedParameterType.ENTITY_RECORD_OID, TrackedParameterType.ACTION_CONTEXT}) {
            // Extras are keyed by the parameter type's string form. Absent ones are left out of
            // the log, not logged as null.
            String value = intent.getStringExtra(type.toString());
            if (value != null) {
                metricsData.put(type, value);
            }
        }
        AnalyticsEngine.logAction(TrackedActionType.EVENT_SOCIAL_ACTION, metricsData);
    }
}
