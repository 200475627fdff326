/*
 * Defines a survey record stored in the "surveys" table, whose column values are kept in the
 * SyncObject base through put and the getAs readers, and which can be passed between Android
 * components as a Parcelable. propertyNamesAndTypes declares the columns, and
 * propertyNamesForUTCDateColumns marks the two date columns as UTC. getRelatedSurveys finds the
 * surveys for one object in two stages. An SQL query keeps the surveys that are live now, whose
 * related_entities text names the entity type, and that match an optional survey type.
 * isSurveyContainedInEntity then parses each survey's JSON rules to match the specific object by
 * oid or by tag. generateSurveyContext builds a context UUID from an external reference or from
 * the event, survey and respondent identifiers.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "surveys")
public class Survey extends SyncObject implements Parcelable{

	/** Logging tag used by methods of this class. */
	private final static String TAG = "Survey";

	/** Survey type values matched against the survey_type column. */
	public enum SurveyType {

		/**
		 * value() returns these strings exactly as written, and
		 * getRelatedActiveSurveysForEntityType compares them with the survey_type column.
		 */
		SIMPLE ("SIMPLE"),
		STANDARD ("STANDARD"),
		POLLING ("POLLING"),
		UNKNOWN ("UNKOWN");
		
		String name;
		
		private SurveyType(String name) {
			
			this.name = name;
		}
		
		public String value() {
			
			return this.name;
		}
	}
	
	// =============
	// = Instances =
	// =============

	public Survey() {}

	/**
	 * Restores the column values through the SyncObject parcel constructor; CREATOR calls this to
	 * rebuild surveys from a Parcel.
	 */
	public Survey(Parcel parcel) {
		super(parcel);
	}
	
	@Override
	public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
	    // Starts from the parent's map so the base columns come first in the LinkedHashMap's
	    // order, followed by the survey-specific columns.
	    LinkedHashMap<String, Class<?>> properties = super.propertyNamesAndTypes();
	    properties.put("name", String.class);
	    properties.put("cvent_survey_id", Long.class);
	    properties.put("status", String.class);
	    properties.put("published_at", Date.class);
	    properties.put("end_at", Date.class);
	    properties.put("related_entities", String.class);
	    properties.put("survey_type", String.class);
	    properties.put("caption", String.class);
	    properties.put("sequence_number", Integer.class);
	    properties.put("context_uuid_generator_type", String.class);
		return properties;
	}
	
	@Override
	public Set<String> propertyNamesForUTCDateColumns() {
	    // Adds the two date columns to the parent's set; their setters write with putUTC and their
	    // getters read with getAsUTCDate.
	    Set<String> fieldNames = super.propertyNamesForUTCDateColumns();
	    fieldNames.add("published_at");
	    fieldNames.add("end_at");
		return fieldNames;
	}
	
	@Override
	public Set<String> propertyNames() {
		// Calls propertyNamesAndTypes on each call, so the names come out in the same order as the
		// declared columns.
		return this.propertyNamesAndTypes().keySet();
	}

	@Override
	public Class<?> propertyType(String propertyName) {
		// Returns null for a name that propertyNamesAndTypes does not declare.
		return this.propertyNamesAndTypes().get(propertyName);
	}

	// =============================
	// = Property Getters/Setters  =
	// =============================

	public void setName(String name) {
		this.put("name",name);
	}
	public String getName() {
		return this.getAsString("name");
	}
	
	public void setCventSurveyId(Long cventSurveyId) {
		this.put("cvent_survey_id",cventSurveyId);
	}
	public Long getCventSurveyId() {
		return this.getAsLong("cvent_survey_id");
	}
	
	public void setRelatedEntities(String relatedEntities) {
		this.put("related_entities",relatedEntities);
	}
	public String getRelatedEntities() {
		return this.getAsString("related_entities");
	}
	
	public void setStatus(String status) {
		this.put("status",status);
	}
	public String getStatus() {
		return this.getAsString("status");
	}
	
	public void setPublishedAt(Date publishedAt) {
		this.putUTC("published_at",publishedAt);
	}
	public Date getPublishedAt() {
		return this.getAsUTCDate("published_at");
	}
	
	public void setEndAt(Date endAt) {
		this.putUTC("end_at",endAt);
	}
	public Date getEndAt() {
		return this.getAsUTCDate("end_at");
	}
	
	public void setSurveyType(String surveyType) {
		this.put("survey_type", surveyType);
	}
	public String getSurveyType() {
		return this.getAsString("survey_type");
	}
	
	public void setCaption(String caption) { this.put("caption", caption); }
	/**
	 * Reads the same "caption" column that setCaption writes.
	 */
	public String getSurveyCaption() { return this.getAsString("caption"); }
	
	public int getSequenceNumber() {
		// Returns a primitive int, although the setter accepts a null Integer; getAsIntPrimitive
		// decides what a missing value becomes.
		return this.getAsIntPrimitive("sequence_number");
	}
	public void setSequenceNumber(Integer sequenceNumber) { this.put("sequence_number",sequenceNumber); }
	
	public String getContextUuidGeneratorType() {
		return this.getAsString("context_uuid_generator_type");
	}
	public void setContextUUIDGeneratorType(String contextUuidGeneratorType) {
		this.put("context_uuid_generator_type", contextUuidGeneratorType);
	}

	// ================
	// = Query Helper =
	// ================
	
	public boolean isLive() {
		// Each call compares against the device clock. For example, with published_at 10:00 and
		// end_at 12:00, a call at exactly 12:00 still counts as live because end.before(now) is
		// false.
		Date now = new Date();
		Date start = this.getPublishedAt();
		Date end = this.getEndAt();		
		// A survey with no published_at or no end_at is never live. Otherwise it is live when now falls between
		// published_at and end_at, with both bounds inclusive.
		return start != null && end != null && ! ( start.after(now) || end.before(now) );
	}
	
	/**
	 * Returns a UUID that is the same every time for the same inputs, so repeated calls for one
	 * respondent and survey give the same context.
	 */
	public static UUID generateSurveyContext(String eventOid, String surveyOid, String surveyRespondent, String contextUuidGeneratorType, String externalRef) {
		UUID contextUUIID = null;
		// The external reference is used only when the generator type is exactly "external_ref"
		// and the reference is non-empty. UUID.fromString throws IllegalArgumentException if that
		// text is not in UUID form.
		if("external_ref".equals(contextUuidGeneratorType) && TextUtils.isEmpty(externalRef) == false) {
			contextUUIID = UUID.fromString(externalRef);
		}
		else {
			// Builds a name-based UUID from the concatenated identifiers in the platform's default
			// charset. For example, eventOid "e1" and surveyOid "s1" hash "e1s1", and adding
			// respondent "r1" hashes "e1s1r1".
			contextUUIID = UUID.nameUUIDFromBytes((TextUtils.isEmpty(surveyRespondent) ? eventOid + surveyOid : eventOid + surveyOid + surveyRespondent).getBytes());			
		}
		return contextUUIID;			
	}

	// =============================================
	// = Additional Helpers!				       =
	// =============================================

	public static List<Survey> getRelatedSurveys(SyncObject syncObject, Set<String> tagNameSet, SurveyType surveyType) {
        List<Survey> surveyListSyncObjectRelated = new ArrayList<Survey>();
        // The SQL query narrows the candidates by entity type name only. The loop below then
        // keeps, in query order, the surveys whose rules match this particular object.
        List<Survey> surveyList = Survey.getRelatedActiveSurveysForEntityType(syncObject.getClass().getSimpleName(), surveyType);
        for (Survey survey : surveyList) {
			if (Survey.isSurveyContainedInEntity(survey, syncObject, tagNameSet)) {
				surveyListSyncObjectRelated.add(survey);
			}
		}
        return surveyListSyncObjectRelated;
    }
	
	/**
	 * Returns the surveys whose published_at to end_at window contains the database's
	 * CURRENT_TIMESTAMP, with both ends inclusive, whose related_entities text contains the quoted
	 * entity type, and, when a type is given, whose survey_type equals its value().
	 */
	public static List<Survey> getRelatedActiveSurveysForEntityType(String entityType, SurveyType type) {
		// This methods find all surveys that are between their published_at and end_at date range.
		//SQLite respects ISO8601 formatted datetimes. Ex: 2013-03-11 14:34:24, and has various functions that work with them.
		//So here we use datetime function to make sure that the datetimes being provided match reality.
		//First arg is the date/time value string and the second can be modifiers. For example "start of day", which would be '00:00:00'.
		//Here, since we simply want the datetime value as is, passing no modifiers.		
		
		//Activity & Session are wrappers around the same server entity. Don't distinguish between.
		if (entityType.equals("Session")) entityType = "Activity";

		// Rows with a null sequence_number sort after all numbered rows, and the numbered rows
		// sort in ascending order. For example, 2, null and 1 come back as 1, 2, null.
		String sortString = " ORDER BY "
				+ String.format("CASE WHEN %s Is NULL Then 1 Else 0 End, %s", "sequence_number", "sequence_number")
				+ " ASC ";
		
		//SQLite uses iso8601 formatted datetimes.
		String dateSelectString = String.format("datetime(%s) <= datetime(CURRENT_TIMESTAMP) AND datetime(CURRENT_TIMESTAMP) <= datetime(%s) ", 
												"published_at", "end_at");
		
		String queryString;
		String[] queryStringValues;
		// A null type adds no survey_type condition, so surveys of every type are returned.
		if (type == null) {
			queryString = dateSelectString + " AND related_entities LIKE ?" + sortString;
			// Wrapping the type in double quotes matches the quoted name inside the JSON text. For
			// example, %"Activity"% matches "Activity" but not "ActivityGroup". This is only a
			// coarse text match; the rules are checked in isSurveyContainedInEntity.
			queryStringValues  = new String[]{"%\"" + entityType + "\"%"};
		} else {
			queryString = dateSelectString + String.format(" AND related_entities LIKE ? AND %s = ?",
																			"survey_type")
															+ sortString;
			queryStringValues  = new String[]{"%\"" + entityType + "\"%", type.value() };	
		}
		
		// Entity type and survey type are passed as bound ? values rather than written into the
		// SQL text.
		return SyncObject.findByCriteria(Survey.class, queryString, queryStringValues);
	}

	/**
	 * Returns true at the first rule that matches and false otherwise, including when the
	 * related_entities text is not valid JSON. tagNameSet must not be null when a rule reaches the
	 * tag check.
	 */
	public static boolean isSurveyContainedInEntity(Survey survey, SyncObject syncObject, Set<String> tagNameSet) {
        try {
            String entityName = syncObject.getClass().getSimpleName();
            // Session objects are matched against "Activity" rules, the same mapping the SQL query
            // uses.
            if (entityName.equals(Session.class.getSimpleName())) {
                entityName = "Activity";
            }

            JSONObject relatedEntitiesRules = JSONObjectInstrumentation.init(survey.getRelatedEntities());
            if (relatedEntitiesRules.has("rules")) {

                JSONArray relatedEntitiesRulesJsonArray = relatedEntitiesRules.optJSONArray("rules");
                if (relatedEntitiesRulesJsonArray != null) {

                    for (int i = 0; i < relatedEntitiesRulesJsonArray.length(); i++) {
						JSONObject relatedEntities = relatedEntitiesRulesJsonArray.optJSONObject(i);

						// optString gives "" for a rule without "collection", so such a rule never
						// matches.
						if (relatedEntities != null && relatedEntities.optString("collection").equals(entityName)) {
                            // A matching collection with no "filter" key matches every object of
                            // that collection.
                            if (!relatedEntities.has("filter")) {
                                return true;
                            }
                            JSONArray filters = relatedEntities.optJSONArray("filter");
                            if (filters != null) {
                                for (int c = 0; c < filters.length(); c++) {
                                    JSONObject rule = filters.optJSONObject(c);
                                    // A rule that has "byField" is checked only by oid; a byField
                                    // naming another field matches nothing and never falls through
                                    // to the tag check.
                                    if (rule != null && rule.has("byField")) {
                                        JSONObject byField = rule.optJSONObject("byField");
                                        if (byField != null && "oid".equals(byField.opt("name"))) {
                                            JSONArray matchValue = byField.optJSONArray("matchValue");
                                            if (matchValue != null) {
                                                String oid = syncObject.getOid();
                                                for (int matchValueCount = 0; matchValueCount < matchValue.length(); matchValueCount++) {
                                                    // Each match value is compared as a string against
                                                    // the object's oid.
                                                    if (matchValue.optString(matchValueCount).equals(oid)) {
                                                        return true;
                                                    }
                                                }
                                            }
                                        }
                                    } else {
										// Tag rules are checked only when the caller supplied at
										// least one tag name; a match needs any one listed tag to
										// be in tagNameSet.
										if (rule != null && rule.has("byTagName") && !tagNameSet.isEmpty()) {
											JSONObject byField = rule.optJSONObject("byTagName");

											if (byField != null) {
												JSONArray matchValue = byField.optJSONArray("any");
												if (matchValue != null) {
													for (int matchValueCount = 0; matchValueCount < matchValue.length(); matchValueCount++) {
														if (tagNameSet.contains(matchValue.optString(matchValueCount))) {
															return true;
														}
													}
												}
											}
										}
									}

						}
					}
				}

			}
		}
	}

        } catch (JSONException jsonException) {
			// A parse failure is logged together with the raw rules text, and the method falls
			// through to return false.
			CCLogger.error(TAG, "isSurveyContainedInEntity",
					"error parse rules to JSON. rule = " + survey.getRelatedEntities() + " JSONException = " + jsonException.getMessage());
		}
        return false;
	}

	// =====================================
	// = Model CREATOR for IPC (Parcelable)=
	// =====================================

	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Rebuilds Survey instances from a Parcel through the parcel constructor.
	 */
	public static final Creator<Survey> CREATOR = new Creator<Survey>() {
		public Survey createFromParcel(Parcel in) {
			return new Survey(in);
		}
 
		public Survey[] newArray(int size) {
			return new Survey[size];
		}
	};
	
}
