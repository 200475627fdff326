package com.pelnenix.bearing.client.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.model.EntityPolicy;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.List;

public class EntityPolicyHelper {

    private static final String TAG = EntityPolicyHelper.class.getSimpleName();

    /**
     * Shows an alert dialog corresponding to {@code policyFilterReason}.
     *
     * Note: this method is not responsible for ensuring the given {@code policyFilterReason}
     * is valid; unknown reasons show nothing. Nothing is shown if {@code activity} is null.
     *
     * @param policyFilterReason the filter reason (1: required session, 2: associated session below
     *        minimum, 3: associated session at maximum)
     * @param activity the {@link FragmentActivity} backing the user interface
     */
    public void showPolicyErrorDialog(int policyFilterReason, final FragmentActivity activity) {

        if(activity == null) {
            return;
        }

        int dialogTitle = R.string.entity_policy_denied_action_associated_session_add_to_schedule_title;
        int dialogMessage = R.string.entity_policy_denied_action_associated_session_add_to_schedule_message;
        // Starts from the reason 3 texts; reason 3 keeps them, and any other reason returns
        // without a dialog.
        switch(policyFilterReason) {
            case 1:
                dialogTitle = R.string.entity_policy_denied_action_required_session_remove_from_schedule_title;
                dialogMessage = R.string.entity_policy_denied_action_required_session_remove_from_schedule_message;
                break;
            case 2:
                dialogTitle = R.string.entity_policy_denied_action_associated_session_remove_from_schedule_title;
                dialogMessage = R.string.entity_policy_denied_action_associated_session_remove_from_schedule_message;
                break;
            case 3:
                /* Already set to the add to schedule dialog by default */
                break;
            default:
                return;
        }

        try {
            final AlertDialogFragment dialog = AlertDialogFragment.buildDialog(
                    dialogTitle,
                    dialogMessage,
                    R.string.universal_ok,
                    null);

            dialog.show(activity.getSupportFragmentManager());
        } catch (IllegalStateException illegalState) {
            CCLogger.error(TAG, "showPolicyErrorDialog", "IllegalStateException", illegalState);
        }
    }

    /**
     * Returns whether it is allowed to add the given {@code entityOid} to the user's
     * schedule.
     *
     * Note: this is an expensive operation. Since it queries the database, calling this
     * method en masse (e.g., during scrolling) can tie up cycles needed for smooth UI
     * action. Use with caution.
     *
     * @param entityOid the OID of the may-be-added-to-schedule entity
     * @return 0 if allowed, 3 if an associated policy's maximum is reached
     */
    public int isAddingSessionAllowed(final String entityOid) {

        // if not applicable for client nor server, don't check
        if (!ApplicationSettings.isFeatureEnabled("session_rules") || !Event.isFeatureEnabled(Event.Feature.SESSION_RULES)) {
            return 0;
        }

        for (EntityPolicy policy : getEntityPolicies("activities", entityOid)) {

            // make sure not to add session if breaks maximum restriction
            if(policy.isAssociatedSession()) {
                final int numOfScheduleItemsApplied = policy.getNumOfScheduleItemsApplied(EntityPolicy.Rule.MAXIMUM);
                if(numOfScheduleItemsApplied >= policy.getMaximum()) {
                    return 3;
                }
            }
        }

        return 0;
    }

    /**
     * Returns whether it is allowed to remove the given {@code entityOid} from the user's
     * schedule.
     *
     * @param entityOid the OID of the may-be-removed-from-schedule entity
     * @return 0 if allowed, 1 if the session is required, 2 if an associated policy's
     *         minimum would be broken
     */
    public int isRemovingFromScheduleAllowed(final String entityOid) {

        // if not applicable for client nor server, don't check
        if (!ApplicationSettings.isFeatureEnabled("session_rules") || !Event.isFeatureEnabled(Event.Feature.SESSION_RULES)) {
            return 0;
        }

        // Policies are checked in query order, so a required policy seen first returns 1 even when
        // another would return 2.
        for (EntityPolicy policy : getEntityPolicies("activities", entityOid)) {

            // make sure not to remove session if breaks required restriction
            if(policy.isRequiredSession()) {
                return 1;
            }

            // make sure not to remove session if breaks minimum restriction
            if(policy.isAssociatedSession()) {
                final int numOfScheduleItemsApplied = policy.getNumOfScheduleItemsApplied(EntityPolicy.Rule.MINIMUM);
                // Uses <= because removing would drop the count below the minimum: with minimum 2
                // and 2 applied, removal is refused.
                if(numOfScheduleItemsApplied <= policy.getMinimum()) {
                    return 2;
                }
            }
        }

        return 0;
    }

    // ----------------------------------------
    // Helper methods (protected)
    // ----------------------------------------

    protected List<EntityPolicy> getEntityPolicies(final String entityType, final String entityOid) {

        final String rawSelectPolicy = String.format(
                "SELECT entity_policies.* FROM entity_policies JOIN entity_policy_memberships ON entity_policies.oid = entity_policy_memberships.entity_policy_oid WHERE %s = ? AND %s = ?;",
                "entity_type",
                "entity_oid");


        Cursor c = null;

        try {
            // Allocate
            List<EntityPolicy> entityPolicies = new ArrayList<EntityPolicy>();

            if(TextUtils.isEmpty(entityType)) {
                return entityPolicies;
            }

            if(TextUtils.isEmpty(entityOid)) {
                return entityPolicies;
            }

            c = StorageManager.getInstance().getDatabaseQueryHelper().cursorForRawQuery(rawSelectPolicy,
                    new String[]{ entityType, entityOid });

            if (c != null && c.moveToFirst()) {
                do {
                    ContentValues row = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(c, row);
                    entityPolicies.add(new EntityPolicy(row));
                } while (c.moveToNext());

            }
            return entityPolicies;
        } finally {
            // Closed in finally so early returns and exceptions do not leak the cursor.
            if (c != null) c.close();
        }
    }

}
