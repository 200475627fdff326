/*
 * Builds the list URI, SQL selection, selection arguments and sort order for a schedule list
 * query. The Builder collects optional criteria. build() turns each criterion that is set into a
 * clause with ? placeholders, adds that clause's values to the argument list in the same order,
 * and joins the clauses with AND, each one in parentheses. The list URI is the named list of the
 * selected event, with the date value added as a path segment when present. Sort order is always
 * start time, then name ignoring case.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.net.Uri;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.util.db.EventContentProvider;

import java.util.ArrayList;
import java.util.List;

public class ScheduleCriteriaHelper {
    private final Uri listUri;
    private final String sortOrder;
    private final String selection;
    /**
     * Values for the ? placeholders in selection, in the order the clauses were appended.
     */
    private final String[] selectionArgs;

    public static class Builder {
        private String listName;
        private String dateValue;
        private String searchTerm;
        private Event selectedEvent;
        private ScheduleFilter scheduleFilter;
        private String startTimeBefore;
        private String startTimeAfter;
        private String endTimeAfter;
        private String endTimeBefore;
        private String userIdent;
        /**
         * Invitation state to leave out; when it is null, no state clause is added.
         */
        private ScheduleItemInvitee.State ignoreState;


        public Builder listName(String listName) {
            this.listName = listName;
            return this;
        }

        public Builder dateValue(String dateValue) {
            this.dateValue = dateValue;
            return this;
        }

        public Builder searchTerm(String searchTerm) {
            this.searchTerm = searchTerm;
            return this;
        }

        public Builder selectedEvent(Event selectedEvent) {
            this.selectedEvent = selectedEvent;
            return this;
        }

        public Builder scheduleFilter(ScheduleFilter scheduleFilter) {
            this.scheduleFilter = scheduleFilter;
            return this;
        }

        public Builder ignoreState(ScheduleItemInvitee.State ignoreState) {
            this.ignoreState = ignoreState;
            return this;
        }

        /**
         * A non-null ident adds the user filter clause in build().
         */
        public Builder onlyLoggedInUser(String userIdent){
            this.userIdent = userIdent;
            return this;
        }

        public Builder startTimeBefore(String startTimeBefore) {
            this.startTimeBefore = startTimeBefore;
            return this;
        }

        public Builder startTimeAfter(String startTimeAfter) {
            this.startTimeAfter = startTimeAfter;
            return this;
        }

        public Builder endTimeAfter(String endTimeAfter) {
            this.endTimeAfter = endTimeAfter;
            return this;
        }

        /**
         * dateValue is compared with two localized labels. The before-event label selects items
         * starting on a date before the event start date, and the after-event label selects items
         * after the event end date, both formatted with the event's formatter. Any other value is
         * matched exactly against the item's start day in year-month-day form.
         */
        private void buildDateValueQuery(StringBuilder selectBuilder, List<String> selectionArguments) {
            String dateKey;
            String dateValue;

            // Reads selectedEvent, so it is only called when build() has checked that
            // selectedEvent is non-null.
            if (ApplicationDelegate.getContext().getResources().getString(R.string.schedule_schedule_before_event).equals(this.dateValue)) {
                dateKey = "date(start_datetime) < date(?)";
                dateValue = selectedEvent.getDateFormatter().format(selectedEvent.getStartDate());
            } else if (ApplicationDelegate.getContext().getResources().getString(R.string.schedule_schedule_after_event)
                    .equals(this.dateValue)) {
                dateKey = "date(start_datetime) > date(?)";
                dateValue = selectedEvent.getDateFormatter().format(selectedEvent.getEndDate());
            } else {
                dateKey = "strftime('%Y-%m-%d', start_datetime) = ?";
                dateValue = this.dateValue;
            }

            selectBuilder.append(dateKey);
            selectionArguments.add(dateValue);
        }

        private void buildSearchTermQuery(StringBuilder selectBuilder, List<String> selectionArguments) {
            // Both placeholders receive the same %term% pattern, so the term can match anywhere in
            // the name or the description.
            selectBuilder.append("name LIKE ? OR description LIKE ?");
            selectionArguments.add("%" + searchTerm + "%");
            selectionArguments.add("%" + searchTerm + "%");
        }

        private void buildIgnoreStateQuery(StringBuilder selectBuilder, List<String> selectionArguments) {
            // ifnull turns a missing invitation state into an empty string, so items without one
            // are kept rather than dropped by a NULL comparison.
            selectBuilder.append("ifnull(my_invitation_state, '') != ?");
            selectionArguments.add(ignoreState.value());
        }

        private void buildUserFilterQuery(StringBuilder selectBuilder, List<String> selectionArguments) {
            // The user criteria contain exactly one placeholder, filled by the user ident.
            selectBuilder.append(getUserFilterCriteria());
            selectionArguments.add(userIdent);
        }

        private Uri getListUri() {
            // Uses the globally selected event, not the builder's selectedEvent.
            Uri.Builder builder = EventContentProvider.buildListUri(Event.getSelectedEvent(), listName);

            if (!TextUtils.isEmpty(dateValue)) {
                builder.appendPath(dateValue);
            }
            return builder.build();
        }

        private String getSortOrder() {
            return "start_datetime, name COLLATE NOCASE ASC";
        }

        public ScheduleCriteriaHelper build() {
            StringBuilder selectBuilder = new StringBuilder();
            List<String> selectionArguments = new ArrayList<>();
            // Scratch buffer for one clause; addSelection moves its text into selectBuilder and
            // empties it.
            StringBuilder stringBuilder = new StringBuilder();

            // The date clause needs the event, because the before and after branches read its
            // start and end dates.
            if (!TextUtils.isEmpty(dateValue) && selectedEvent != null) {
                buildDateValueQuery(stringBuilder, selectionArguments);
                addSelection(selectBuilder, stringBuilder);
            }

            if (!TextUtils.isEmpty(searchTerm)) {
                buildSearchTermQuery(stringBuilder, selectionArguments);
                addSelection(selectBuilder, stringBuilder);
            }

            if (scheduleFilter != null && scheduleFilter.hasFilter()) {
                // The filter writes its own clause and arguments into the same scratch buffer and
                // list.
                scheduleFilter.buildFilterQuery(stringBuilder, selectionArguments);
                addSelection(selectBuilder, stringBuilder);
            }

            if (ignoreState != null) { // Leaves out schedule items with state equal to ignoreState
                buildIgnoreStateQuery(stringBuilder, selectionArguments);
                addSelection(selectBuilder, stringBuilder);
            }

            if (userIdent != null) { // Leaves out schedule items not related to the current logged in user
                buildUserFilterQuery(stringBuilder, selectionArguments);
                addSelection(selectBuilder, stringBuilder);
            }

            if (startTimeBefore != null) {
                // The bounds are strict, so an item starting exactly at startTimeBefore or
                // startTimeAfter is excluded.
                stringBuilder.append("start_datetime < ?");
                selectionArguments.add(startTimeBefore);
                addSelection(selectBuilder, stringBuilder);
            }

            if (startTimeAfter != null) {
                stringBuilder.append("start_datetime > ?");
                selectionArguments.add(startTimeAfter);
                addSelection(selectBuilder, stringBuilder);
            }

            if (endTimeBefore != null) {
                stringBuilder.append("end_datetime < ?");
                selectionArguments.add(endTimeBefore);
                addSelection(selectBuilder, stringBuilder);
            }

            if (endTimeAfter != null) {
                stringBuilder.append("end_datetime > ?");
                selectionArguments.add(endTimeAfter);
                addSelection(selectBuilder, stringBuilder);
            }
            // Example: with dateValue and searchTerm set, the selection is (strftime(...) = ?) AND
            // (name LIKE ? OR description LIKE ?), with three arguments: the day, %term% and
            // %term%.
            return new ScheduleCriteriaHelper(this, selectBuilder.toString(),
                    selectionArguments.toArray(new String[selectionArguments.size()]));
        }

        private void addSelection(StringBuilder selectionBuilder, StringBuilder stringBuilder) {
            boolean hasSelection = selectionBuilder.length() > 0;
            if (hasSelection) {
                // AND is added only after the first clause, so a single criterion gives just one
                // parenthesized clause.
                selectionBuilder.append(" AND ");
            }
            // Each clause is parenthesized so that OR inside it does not escape the AND chain
            selectionBuilder.append("(");
            selectionBuilder.append(stringBuilder);
            selectionBuilder.append(")");
            // Resets the scratch buffer so that the next clause starts empty.
            stringBuilder.setLength(0);
        }
    }

    public static String getUserFilterCriteria() {
        // Matches items whose invitation ident equals the argument, or items with no invitation
        // that are tied to an activity.
        return "ifnull(my_invitation_ident, '') = ? OR " +
                "(my_invitation_ident IS NULL AND activity_oid IS NOT NULL)";
    }

    public String getSelection() {
        return selection;
    }

    public String[] getSelectionArgs() {
        // With an empty selection, the query has no placeholders, so null is returned instead of
        // an empty array.
        if (TextUtils.isEmpty(selection)) {
            return null;
        }
        return selectionArgs;
    }

    public Uri getListUri() {
        return listUri;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    private ScheduleCriteriaHelper(Builder builder, String selection, String[] selectionArgs) {
        // The URI and sort order are computed once at construction; build() passes in the
        // selection and arguments it has just assembled.
        this.listUri = builder.getListUri();
        this.sortOrder = builder.getSortOrder();
        this.selection = selection;
        this.selectionArgs = selectionArgs;
    }
}
