/*
 * Models a row of the people table on top of ContactablePerson, adding display_name, ident and
 * featured to the inherited column map. It chooses the name and subtitle a person is shown with.
 * displayName() prefers the stored display name and otherwise formats the name parts through
 * FullName. getTitle simply reuses the job title.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.client.util.FullName;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * A person of the event's content (a speaker or presenter), table people.
 */
@DatabaseTable(tableName = "people")
public class Person extends ContactablePerson implements Parcelable {

    public Person() {
        super();
    }

    public Person(Parcel in) {
        super(in);
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // The superclass map comes first, so the inherited columns keep their positions and these
        // three follow.
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put("display_name", String.class);
        map.put("ident", String.class);
        map.put("featured", Boolean.class);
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

    public String getDisplayName() {
        return getAsString("display_name");
    }

    /** The display name when the person has one, else "First Last, Suffix". */
    public String displayName() {
        String displayName = getDisplayName();
        // TextUtils.isEmpty treats null and "" alike. A row with display_name "" therefore falls
        // through to the FullName built from the first, last and suffix columns.
        if (!TextUtils.isEmpty(displayName)) {
            return displayName;
        }
        return new FullName(getFirstName(), getLastName(), null, getSuffix()).toString();
    }

    /** The line shown under the name: the job title. */
    public String getTitle() {
        return getJobTitle();
    }

    public String getIdent() {
        return getAsString("ident");
    }

    public boolean getFeatured() {
        return getAsBoolean("featured");
    }

    @Override
    public String getSocialDataEntityTableName() {
        // This must match the people table named in @DatabaseTable. Renaming one without the other
        // points the social data at the wrong table.
        return "people";
    }

    @Override
    public String toString() {
        // Shows only the oid and names, keeping log lines short.
        return "Person " + getFormattedValues("oid", "first_name", "last_name");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Person> CREATOR = new Parcelable.Creator<Person>() {
        public Person createFromParcel(Parcel in) {
            return new Person(in);
        }

        public Person[] newArray(int size) {
            return new Person[size];
        }
    };
}
