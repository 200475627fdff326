/*
 * Holds the schedule's active filters by category (bookmarked, speaker, track, tag), each mapping
 * selected oids to display names. A filter is built from a Uri or query string and edited with
 * addFilter and removeFilter. getFilterQueryString turns it back into a query string, which is how
 * the filter screens and the list pass it around. buildFilterQuery turns the same state into an
 * SQL selection with bound arguments, while fillDisplayName, getFilterBannerText and the other
 * getters feed the UI. Category order follows insertion into filterMap and shows up in the query
 * string, the SQL and the banner text.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.Person;
import com.pelnenix.bearing.client.model.Tag;
import com.pelnenix.bearing.client.model.Track;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ScheduleFilter {
	/**
	 * The speaker category is stored under speaker_oid but is read from and written to the Uri as
	 * person_oid; the other three keys are the same in both places.
	 */
	public static final String FILTER_SPEAKER = "speaker_oid";
	public static final String FILTER_TRACK = "track_oid";
	public static final String FILTER_TAG = "tag_oid";
	public static final String FILTER_BOOKMARK = "bookmarked";
	/**
	 * Kept so getFilterQueryString can rebuild a Uri with the same scheme, authority and path,
	 * replacing only the query.
	 */
	private Uri intentData;
	
	/**
	 * {
	 * 	"speaker_oid" : {
	 * 		"oid" : "display name",
	 * 		"oid" : "display name"
	 * 	},
	 * 
	 * 	"track_oid" : {
	 * 		"oid" : "display name",
	 * 		"oid" : "display name",
	 * 	}
	 * }
	 */
	private Map<String, Map<String, String>> filterMap = new LinkedHashMap<>();

	public ScheduleFilter(String filterQueryString) {
		this(Uri.parse(filterQueryString));
	}

	public ScheduleFilter(Uri intentData) {
		this.intentData = intentData;
		// A category is added only when its parameter occurs at least once, so no category map
		// starts empty. The order is fixed: bookmark, speaker, track, tag. For bookmarked, the
		// parameter values themselves become the keys.
		if (intentData.getQueryParameters(FILTER_BOOKMARK).size() > 0) {
			filterMap.put(FILTER_BOOKMARK, buildMapping(intentData.getQueryParameters(FILTER_BOOKMARK)));
		}
		// Example: ?person_oid=5&person_oid=5&track_oid=7 yields {speaker_oid: {5: null},
		// track_oid: {7: null}}, with the repeated 5 collapsed into one key.
		if (intentData.getQueryParameters("person_oid").size() > 0) {
			filterMap.put(FILTER_SPEAKER, buildMapping(intentData.getQueryParameters("person_oid")));
		}
		if (intentData.getQueryParameters(FILTER_TRACK).size() > 0) {
			filterMap.put(FILTER_TRACK, buildMapping(intentData.getQueryParameters(FILTER_TRACK)));
		}
		if (intentData.getQueryParameters(FILTER_TAG).size() > 0) {
			filterMap.put(FILTER_TAG, buildMapping(intentData.getQueryParameters(FILTER_TAG)));
		}
	}

	private Map<String, String> buildMapping(List<String> oids) {
		// A HashMap, so a repeated oid is stored once and iteration order is not the order of
		// appearance. Names stay null until fillDisplayName or addFilter sets them.
		Map<String, String> mapping = new HashMap<String, String>();
		for (String oid : oids) {
			mapping.put(oid, null);
		}
		return mapping;
	}

	public boolean hasFilter() {
		return filterMap.size() > 0;
	}

	public boolean hasFilter(String filterName) {
		return filterMap.containsKey(filterName);
	}

	public boolean hasOidInFilter(String filterName, String oid) {
		// Returns false for an absent category, so callers need not check hasFilter first.
		return hasFilter(filterName) ? filterMap.get(filterName).containsKey(oid) : false;
	}

	public int getOidCountForFilter(String filterName) {
		return hasFilter(filterName) ? filterMap.get(filterName).size() : 0;
	}

	public void clearAllFilter() {
		filterMap.clear();
	}

	public void addBookmarkedFilter() {
		addFilter(FILTER_BOOKMARK, "true", null);
	}

	/**
	 * @param filterName
	 * @param oid
	 * @param displayName
	 */
	public void addFilter(String filterName, String oid, String displayName) {
		// Bookmarked is a single on/off category: oid and displayName are ignored and its map is
		// replaced by {true: null}. For other categories the oid is added or its name overwritten,
		// and a new category goes after the existing ones.
		if (filterName.equals(FILTER_BOOKMARK)) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("true", null);
			filterMap.put(FILTER_BOOKMARK, map);
		} else {
			if (filterMap.containsKey(filterName)) {
				filterMap.get(filterName).put(oid, displayName);
			} else {
				Map<String, String> map = new HashMap<String, String>();
				map.put(oid, displayName);
				filterMap.put(filterName, map);
			}
		}
	}

	public void removeBookmarkedFilter() {
		removeFilter(FILTER_BOOKMARK, null);
	}

	public void removeFilter(String filterName, String oid) {
		if (filterName.equals(FILTER_BOOKMARK)) {
			filterMap.remove(FILTER_BOOKMARK);
		} else {
			// Removing the last oid drops the whole category, so no category map stays empty and
			// hasFilter(filterName) turns false.
			filterMap.get(filterName).remove(oid);
			if (filterMap.get(filterName).size() == 0) {
				filterMap.remove(filterName);
			}
		}
	}

	public String getFilterQueryString() {
		// Clearing the copied query means only the current filter state is written back.
		Uri.Builder builder = intentData.buildUpon();
		builder.clearQuery();
		for (Map.Entry<String, Map<String, String>> entry : filterMap.entrySet()) {
			if (entry.getKey().equals(FILTER_BOOKMARK)) {
				// Written as true whatever value the bookmarked parameter had when parsed.
				builder.appendQueryParameter(FILTER_BOOKMARK, "true");
			} else {
				for (String oid : entry.getValue().keySet()) {
					builder.appendQueryParameter(entry.getKey().equals(FILTER_SPEAKER) ? "person_oid" : entry.getKey(),
							oid);
				}
			}
		}
		return builder.toString();
	}

	/**
	 * Raw SQL per filter name, read-only after construction.
	 */
	public static final Map<String, String> QUERY_MAP = Collections
			.unmodifiableMap(new HashMap<String, String>() {
				{//@formatter:off
					// Lists bookmarked top-level activities with their track, location, main
					// image, tags, presenters, schedule item and count of sent invitations. A row
					// under a group restriction appears only if a restricting group has a
					// user_groups row; unrestricted rows have a null accessible value and pass.
					put(FILTER_BOOKMARK,
							"select activities.oid as sessionOid, "
									+ "activities.name as title, "
									+ "activities.start_datetime as startDate, "
									+ "activities.end_datetime as endDate, "
									+ "strftime('%Y-%m-%d %H:00:00.000', activities.start_datetime) as startHour, "
									+ "strftime('%Y-%m-%d', activities.start_datetime) as startDay, "
									+ "coalesce(activities.location_name,locations.name) as locationName, "
									+ "tracks.name as trackName, "
									+ "tracks.oid as trackOid, "
									+ "tracks.color as trackColor, "
									+ "bookmarks.oid as bookmarkOid, "
									+ "tags.oid as tagOid, "
									+ "presenters.person_oid as personOid, "
									+ "assets.asset_url as assetUrl, "
									+ "assets.asset_path as assetPath, "
									+ "schedule_items.oid as scheduleItemOid, "
									+ "schedule_items.organizer as organizer, "
									+ "count(sent_invitations.oid) as sentInvitesCount from activities "
									+ "left outer join taggings on taggings.entity_record_oid = activities.oid and taggings.entity_table_name = 'activities' "
									+ "left outer join tracks on tracks.oid = activities.track_oid "
									+ "left outer join locations on locations.oid = activities.location_oid "
									+ "left outer join assets on assets.entity_record_oid = activities.oid and assets.entity_table_name = 'activities' and assets.asset_type = 'IMAGE_MAIN' "
									+ "left outer join bookmarks on bookmarks.entity_record_oid = activities.oid and bookmarks.entity_table_name in ('activities', 'v_activity_tracks','v_activity_topic_tags','v_activities_people','v_activities','v_all_activities','v_activity_track_groups') "
									+ "left outer join tags on tags.oid = taggings.tag_oid "
									+ "left outer join presenters on presenters.activity_oid = activities.oid "
									+ "LEFT OUTER JOIN (SELECT entity_record_oid, COUNT(user_groups.oid) > 0 AS accessible FROM group_restrictions LEFT JOIN user_groups ON (group_restrictions.group_oid = user_groups.oid) WHERE entity_table_name = 'activities' GROUP BY group_restrictions.entity_record_oid) group_restriction ON (activities.oid = group_restriction.entity_record_oid) "
									+ "left outer join schedule_items on schedule_items.entity_record_oid = activities.oid and schedule_items.entity_table_name = 'activities' "
									+ "left outer join schedule_item_invitees sent_invitations on schedule_items.oid = sent_invitations.schedule_item_oid "
									+ "where (group_restriction.accessible is null or group_restriction.accessible == 1) "
									+ "and activities.parent_activity_oid is null and bookmarks.oid not null "
									+ "group by activities.oid, sent_invitations.oid " + "order by activities.start_datetime asc, "
									+ "activities.name collate nocase asc, activities.oid collate nocase asc;");
					// Only tags attached to at least one activity, sorted case-insensitively by
					// name and then oid.
					put(FILTER_TAG, "select tags.oid as oid, tags.name as name from tags where tags.oid in (select tag_oid from taggings where entity_table_name = 'activities') " +
									"order by tags.name collate nocase asc, tags.oid collate nocase asc;");
					put(FILTER_TRACK, "select tracks.oid as oid, tracks.color as icon, tracks.name as name from tracks " +
									"order by tracks.name collate nocase asc, tracks.oid collate nocase asc;");
					// Only people who present at least one activity and pass the same
					// group-restriction check; the sort keys fall back from an empty display name
					// to first or last name.
					put(FILTER_SPEAKER, "select people.oid as oid, people.display_name as name, people.first_name as firstName, people.last_name as lastName, people.suffix as suffix, coalesce(nullif(people.display_name, ''), people.last_name) as sort_display_last_name, coalesce(nullif(people.display_name, ''), people.first_name) as sort_display_first_name, assets.asset_url as asset_url, assets.asset_path as asset_path from people " +
									"left outer join assets on assets.entity_record_oid = people.oid and assets.entity_table_name = 'people' and assets.asset_type = 'IMAGE_MAIN' " +
									"LEFT OUTER JOIN (SELECT entity_record_oid, COUNT(user_groups.oid) > 0 AS accessible FROM group_restrictions LEFT JOIN user_groups ON (group_restrictions.group_oid = user_groups.oid) WHERE entity_table_name = 'people' GROUP BY group_restrictions.entity_record_oid) group_restriction ON (people.oid = group_restriction.entity_record_oid) " +
									"where (group_restriction.accessible is null or group_restriction.accessible == 1) and people.oid in (select person_oid from presenters) " +
									"order by coalesce(nullif(people.display_name, ''), people.first_name) collate nocase asc, coalesce(nullif(people.display_name, ''), people.last_name) collate nocase asc, people.oid collate nocase asc;");
				}//@formatter:on
			});

	/**
	 * Appends one clause per category, joined with OR, and adds each oid to selectionArgs in the
	 * same order as its placeholder; the category key serves as the column name. Example:
	 * {bookmarked, track_oid: {7, 9}} appends bookmark_oid IS NOT NULL OR track_oid IN (?, ?) with
	 * args 7 and 9. An empty filter appends nothing. Because categories are never kept empty, an
	 * empty IN () list cannot be produced.
	 */
	public void buildFilterQuery(StringBuilder selection, List<String> selectionArgs) {
		boolean needOr = false;
		for (Map.Entry<String, Map<String, String>> entry : filterMap.entrySet()) {
			if (needOr) {
				selection.append(" OR ");
			}
			if (entry.getKey().equals(FILTER_BOOKMARK)) {
				selection.append("bookmark_oid IS NOT NULL");
			} else {
				selection.append(entry.getKey()).append(" IN (");
				boolean needComma = false;
				for (String oid : entry.getValue().keySet()) {
					if (needComma) {
						selection.append(", ");
					}
					selection.append("?");
					selectionArgs.add(oid);
					needComma = true;
				}
				selection.append(")");
			}
			needOr = true;
		}
	}

	// Looks up the display name for every oid in the speaker, track and tag filters.
	public void fillDisplayName() {
		for (Map.Entry<String, Map<String, String>> entry : filterMap.entrySet()) {
			switch (entry.getKey()) {
				case FILTER_SPEAKER:
					// Overwriting the value of an existing key is not a structural change to a
					// HashMap, so putting while iterating keySet is allowed. An oid with no
					// matching record keeps a null name.
					for (String oid : entry.getValue().keySet()) {
						Person p = Person.findFirstByOid(Person.class, oid);
						if (p != null) {
							entry.getValue().put(oid, p.displayName());
						}
					}
					break;
				case FILTER_TRACK:
					for (String oid : entry.getValue().keySet()) {
						Track t = Track.findFirstByOid(Track.class, oid);
						if (t != null) {
							entry.getValue().put(oid, t.getName());
						}
					}
					break;
				case FILTER_TAG:
					for (String oid : entry.getValue().keySet()) {
						Tag t = Tag.findFirstByOid(Tag.class, oid);
						if (t != null) {
							entry.getValue().put(oid, t.getName());
						}
					}
			}
		}
	}

	/**
	 * Bookmarked adds a fixed resource string. Each other category adds its names sorted
	 * alphabetically and joined with commas, and categories are separated by commas too. Example:
	 * bookmark plus tracks Mobile and Design gives the bookmarked string, then ", Design, Mobile".
	 * For a filter parsed from a query string, run fillDisplayName first so the names are set.
	 */
	public String getFilterBannerText(Context context) {
		StringBuilder sb = new StringBuilder();

		boolean needComma = false;
		for (Map.Entry<String, Map<String, String>> entry : filterMap.entrySet()) {
			if (entry.getKey().equals(FILTER_BOOKMARK)) {
				sb.append(context.getResources().getString(R.string.schedule_filter_bookmarked));
			} else {
				if (needComma) {
					sb.append(", ");
				}
				ArrayList<String> displayNameList = new ArrayList<>(entry.getValue().values());
				Collections.sort(displayNameList);
				sb.append(TextUtils.join(", ", displayNameList));
			}
			needComma = true;
		}

		return sb.toString();
	}

	public String getDisplayNameByFilterKey(String filterKey) {
		// Bookmarked has no names, so it yields an empty string, as does a missing category.
		if(FILTER_BOOKMARK.equals(filterKey)){
			return "";
		}

		if(filterMap.containsKey(filterKey)){
			ArrayList<String> displayNameList = new ArrayList<>(filterMap.get(filterKey).values());
			Collections.sort(displayNameList);
			return TextUtils.join(", ", displayNameList);
		}
		return "";
	}

	public String getCategoryName(Context context, String filterKey) {
		// An unknown key gets an empty string instead of a category label.
		switch(filterKey) {
			case FILTER_BOOKMARK:
				return context.getString(R.string.schedule_filter_bookmarked);
			case FILTER_SPEAKER:
				return context.getString(R.string.schedule_filter_speakers);
			case FILTER_TRACK:
				return context.getString(R.string.schedule_filter_tracks);
			case FILTER_TAG:
				return context.getString(R.string.schedule_filter_tags);
			default:
				return "";
		}
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj == this) {
			return true;
		}

		if (!(obj instanceof ScheduleFilter)) {
			return false;
		}

		// Two filters are equal when their rebuilt query strings match. The same oids in a
		// different category order, or on a different base Uri, therefore compare unequal.
		return TextUtils.equals(((ScheduleFilter) obj).getFilterQueryString(), getFilterQueryString());
	}
}
