package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Streams the people rows of a sync into the event database. A person the server sends without a
 * sort_order_key gets one made of the last and first names (case folded), so the people lists
 * sort by last name.
 */
public class PersonDeserializer extends StreamingJsonDeserializer {

    public PersonDeserializer() {
        super("people");
    }

    @Override
    public long saveObject(ContentValues valueToSave) {
        if (valueToSave != null && TextUtils.isEmpty(valueToSave.getAsString("sort_order_key"))) {
            valueToSave.put("sort_order_key", sortOrderKey(valueToSave.getAsString("last_name"), valueToSave.getAsString("first_name")));
        }
        return super.saveObject(valueToSave);
    }

    /** "Doe", "Jane" gives "doe jane"; missing parts are left out. */
    static String sortOrderKey(String lastName, String firstName) {
        StringBuilder key = new StringBuilder();
        if (!TextUtils.isEmpty(lastName)) {
            key.append(lastName.trim());
        }
        if (!TextUtils.isEmpty(firstName)) {
            if (key.length() > 0) {
                key.append(' ');
            }
            key.append(firstName.trim());
        }
        return key.toString().toLowerCase(Locale.US);
    }
}
