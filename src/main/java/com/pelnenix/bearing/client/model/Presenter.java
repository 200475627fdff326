/*
 * Models a presenters row that links a person oid to an activity oid with a text sort key, and
 * loads the linked Person on demand. getPresentersForActivityWithRelatedItems queries the rows of
 * one activity by sort key. It keeps only those whose person is found, and calling getPerson
 * during that filtering leaves the person cached on each returned presenter.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;


/**
 * Links a person to a session (activity) they present, in sort_order_key order.
 */
@DatabaseTable(tableName = "presenters")
public class Presenter extends SyncObject implements Parcelable {
    public Presenter() {
    }

    public Presenter(Parcel in) {
        super(in);
    }

    /**
     * Filled lazily by getPerson; null until a lookup finds a match.
     */
    private Person person;

    public String getActivityOid() {
        return getAsString("activity_oid");
    }

    public String getPersonOid() {
        return getAsString("person_oid");
    }

    public String getSortOrderKey() {
        return getAsString("sort_order_key");
    }

    /** The presenting person (loaded with the presenter by getPresentersForActivityWithRelatedItems). */
    public Person getPerson() {
        // Queries only while nothing is cached and person_oid is set. A failed lookup leaves null,
        // so the next call queries again. A later change to person_oid does not clear a cached
        // person.
        if (person == null && getPersonOid() != null) {
            person = findFirstByOid(Person.class, getPersonOid());
        }
        return person;
    }

    /** The presenters of a session, in order, each with its person loaded; those without one are left out. */
    public static List<Presenter> getPresentersForActivityWithRelatedItems(String activityOid) {
        List<Presenter> presenters = new ArrayList<Presenter>();
        // sort_order_key is a String column, so the order is textual: "10" sorts before "9".
        for (Presenter presenter : findByCriteria(Presenter.class, "activity_oid = ?", new String[]{activityOid}, "sort_order_key ASC")) {
            // This call both filters and caches the person, so callers can use getPerson on the
            // result without another query.
            if (presenter.getPerson() != null) {
                presenters.add(presenter);
            }
        }
        return presenters;
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // The inherited columns come first, then the three link columns.
        LinkedHashMap<String, Class<?>> propertyNamesAndTypes = super.propertyNamesAndTypes();
        propertyNamesAndTypes.put("activity_oid", String.class);
        propertyNamesAndTypes.put("person_oid", String.class);
        propertyNamesAndTypes.put("sort_order_key", String.class);
        return propertyNamesAndTypes;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String propertyName) {
        return propertyNamesAndTypes().get(propertyName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Presenter> CREATOR = new Parcelable.Creator<Presenter>() {
        public Presenter createFromParcel(Parcel in) {
            return new Presenter(in);
        }

        public Presenter[] newArray(int size) {
            return new Presenter[size];
        }
    };
}
