/*
 * Model for rows of the entity_policies table, each holding a policy type and a JSON text of
 * parameters. Typed accessors read and write those two columns through the SyncObject value store.
 * The type checks compare the stored type against fixed identifiers, and minimum and maximum are
 * parsed from the parameters on each call. getNumOfScheduleItemsApplied runs a raw SQL count of
 * the schedule items tied to this policy through its activity memberships.
 */
package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.pelnenix.bearing.client.util.db.StorageManager;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONException;

@DatabaseTable(tableName = "entity_policies")
public class EntityPolicy extends SyncObject {

    /**
     * Returned by getMinimum and getMaximum when the parameter is absent or the parameters are not
     * valid JSON.
     */
    public static int NOT_APPLICABLE = -1;

	public EntityPolicy() {

	}

	public EntityPolicy(ContentValues cv) {
		initialize(cv);
	}

	/**
	 * Adds this model's two columns to the inherited property map; propertyNames and propertyType
	 * rebuild this map on each call.
	 */
	public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
    	LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
		map.put("policy_type", String.class);
		map.put("parameters", String.class);

		return map;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String propertyName) {
        return propertyNamesAndTypes().get(propertyName);
    }

	public String getPolicyType() {
		return getAsString("policy_type");
	}

	public void setPolicyType(String policy_type) {
		put("policy_type", policy_type);
	}

	public String getParameters() {
		return getAsString("parameters");
	}
	
	public void setParameters(String parameters) {
		put("parameters", parameters);
	}

	/**
	 * True only when the stored policy type exactly matches the required-session type identifier;
	 * isAssociatedSession works the same way.
	 */
	public boolean isRequiredSession() {
	    return "https://platform.pelnenix.com/v1/policies/types/required_session/v1".equals(getPolicyType());
	}

	public boolean isAssociatedSession() {
	    return "https://platform.pelnenix.com/v1/policies/types/associated_session/v1".equals(getPolicyType());
	}

	public int getMinimum() {
		return getParamAsInt("minimum");
	}

	public int getMaximum() {
        return getParamAsInt("maximum");
	}

	/**
	 * Parses the parameters text afresh on each call. For example, {"minimum":2} makes getMinimum
	 * return 2 and getMaximum return NOT_APPLICABLE, because the missing key raises a
	 * JSONException, which is swallowed.
	 */
	private int getParamAsInt(String key) {
        int value = NOT_APPLICABLE;

        try {
            value = JSONObjectInstrumentation.init(getParameters()).getInt(key);
        } catch (JSONException e) { }

        return value;
    }

	/**
	 * Get the number of schedule items that have the current entity policy applied to them, either as "associated session" or "required session"
	 * @param rule - Minimum for required sessions, Maximum for associated sessions
	 * @return number of schedule items
	 */
    public int getNumOfScheduleItemsApplied(Rule rule) {
		Cursor cursor = null;
		int itemCount = 0;
        // Counts schedule_items rows for activities whose record oid appears among the activity
        // entity oids in this policy's memberships. For MINIMUM, only items with no registration
        // status or a registered one are counted. The policy oid is bound as the single query
        // parameter.
        String query = String.format("SELECT Count(*) FROM %s WHERE %s.%s = '%s' %s AND %s.%s IN (SELECT %s.%s From %s WHERE %s.%s = ? AND %s.%s = '%s')",
                "schedule_items", "schedule_items", "entity_table_name", "activities",
                rule == Rule.MINIMUM ? String.format("AND (%s.%s IS NULL OR %s.%s = '%s')", "schedule_items", "registration_status",
                        "schedule_items", "registration_status", ScheduleItem.RegistrationStatus.registered.name()) : "",
                "schedule_items", "entity_record_oid",
                "entity_policy_memberships", "entity_oid",
                "entity_policy_memberships",
                "entity_policy_memberships", "entity_policy_oid",
                "entity_policy_memberships", "entity_type", "activities");

		// Yields 0 when the query returns no row; the cursor is closed in every case.
		try {
            cursor = StorageManager.getInstance().getDatabaseQueryHelper().cursorForRawQuery(query, new String[]{getOid()});
			if (null != cursor && cursor.moveToFirst()) {
				itemCount = cursor.getInt(0);
            }
        } finally {
			if (null != cursor) {
				cursor.close();
			}
        }

        return itemCount;
    }

    /**
     * Selects which count to take: MINIMUM filters by registration status, MAXIMUM counts all
     * linked items.
     */
    public enum Rule {
        MINIMUM,
        MAXIMUM
    }
}
