/*
 * Holds one attendee directory row, filled field by field through the nested Builder, which writes
 * straight into one private instance and returns that same object from build. Names are kept as
 * parts and combined on demand: getOrderedDisplayName hands them to FullName with a numeric order
 * code chosen from the display order, and getInitials takes the first letter of the trimmed first
 * and last names. Because the Builder exposes the ordered name before build, a caller can derive
 * the section header from the name and then set it on the same builder.
 */
package com.pelnenix.bearing.client.eventguide.controller.attendeelist.model;

import android.text.TextUtils;

import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.util.FullName;

/**
 * A row of the attendee directory, with its name in the event's display order and the header of
 * the section it falls in.
 */
public class AttendeeListItem {
    private String oid;
    private String ident;
    private String firstName;
    private String lastName;
    private String suffix;
    private Attendee.AttendeeDisplayOrder nameDisplayOrder;
    private String jobTitle;
    private String organization;
    private String avatarUrl;
    private String sectionHeader;

    private AttendeeListItem() {
    }

    public String getOid() {
        return oid;
    }

    public String getIdent() {
        return ident;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public String getOrganization() {
        return organization;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getSectionHeader() {
        return sectionHeader;
    }

    /** "First Last, Suffix", or "Last, First, Suffix" when the event shows last names first. */
    public String getOrderedDisplayName() {
        return orderedDisplayName(firstName, lastName, suffix, nameDisplayOrder);
    }

    /** The initials of the first and last name, e.g. "JD"; null when neither is set. */
    public String getInitials() {
        StringBuilder initials = new StringBuilder();
        // Blank names add no letter: first " ann" and last "   " give just "a", which becomes "A".
        if (firstName != null && !TextUtils.isEmpty(firstName.trim())) {
            initials.append(firstName.trim().charAt(0));
        }
        if (lastName != null && !TextUtils.isEmpty(lastName.trim())) {
            initials.append(lastName.trim().charAt(0));
        }
        // For first "ann" and last "lee" the builder holds "al", returned as "AL"; null comes back
        // when both names are null or blank.
        return initials.length() > 0 ? initials.toString().toUpperCase() : null;
    }

    private static String orderedDisplayName(String firstName, String lastName, String suffix,
                                             Attendee.AttendeeDisplayOrder order) {
        // lnfn selects code 201 and any other value, null included, selects 200; the middle-name
        // slot is always passed as null.
        int displayOrder = order == Attendee.AttendeeDisplayOrder.lnfn ? 201 : 200;
        return new FullName(firstName, lastName, null, suffix, displayOrder).toString();
    }

    public static class Builder {
        /**
         * Every setter writes into this one instance.
         */
        private final AttendeeListItem item = new AttendeeListItem();

        public Builder oid(String oid) {
            item.oid = oid;
            return this;
        }

        public Builder ident(String ident) {
            item.ident = ident;
            return this;
        }

        public Builder firstName(String firstName) {
            item.firstName = firstName;
            return this;
        }

        public Builder lastName(String lastName) {
            item.lastName = lastName;
            return this;
        }

        public Builder suffix(String suffix) {
            item.suffix = suffix;
            return this;
        }

        public Builder nameDisplayOrder(Attendee.AttendeeDisplayOrder order) {
            item.nameDisplayOrder = order;
            return this;
        }

        public Builder jobTitle(String jobTitle) {
            item.jobTitle = jobTitle;
            return this;
        }

        public Builder organization(String organization) {
            item.organization = organization;
            return this;
        }

        public Builder avatarUrl(String avatarUrl) {
            item.avatarUrl = avatarUrl;
            return this;
        }

        public Builder sectionHeader(String sectionHeader) {
            item.sectionHeader = sectionHeader;
            return this;
        }

        /** The name as the item will show it, for working out its section header. */
        public String getOrderedDisplayName() {
            return item.getOrderedDisplayName();
        }

        /**
         * Returns the builder's own instance rather than a copy, so setters called after build
         * still change the returned item, and one Builder yields one item.
         */
        public AttendeeListItem build() {
            return item;
        }
    }
}
