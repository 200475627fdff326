/*
 * Converts a game's categories between three forms. parse turns the server's JSON array into
 * ContentValues rows for the categories table, loadForAchievementsList turns a query cursor back
 * into Category objects, and the constructor and getters hold one category. parse fails at the
 * first entry missing uid, name or position, while the cursor reader tolerates a missing position
 * column.
 */
package com.pelnenix.bearing.game.model;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A category of game achievements (table categories: event_oid, uid, name, position).
 */
public class Category {
    private final String uid;
    private final String name;
    private final int position;

    public Category(String uid, String name, int position) {
        this.uid = uid;
        this.name = name;
        this.position = position;
    }

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public int getPosition() {
        return position;
    }

    /** The rows of the categories JSON array of a game, for the event. */
    public static ContentValues[] parse(String eventOid, JSONArray json) throws JSONException {
        // There is one row per array entry, in array order. Any missing field or non-object entry
        // throws JSONException, and then no rows are returned.
        ContentValues[] categories = new ContentValues[json.length()];
        for (int i = 0; i < json.length(); i++) {
            JSONObject category = json.getJSONObject(i);
            categories[i] = new ContentValues(4);
            categories[i].put("event_oid", eventOid);
            categories[i].put("uid", category.getString("uid"));
            categories[i].put("name", category.getString("name"));
            categories[i].put("position", category.getInt("position"));
        }
        return categories;
    }

    /** The categories of the cursor's rows, in cursor order (the cursor is not closed). */
    public static List<Category> loadForAchievementsList(Cursor cursor) {
        List<Category> categories = new ArrayList<Category>();
        // A null or empty cursor gives an empty list, not null.
        if (cursor == null || !cursor.moveToFirst()) {
            return categories;
        }
        int uid = cursor.getColumnIndex("uid");
        int name = cursor.getColumnIndex("name");
        // getColumnIndex gives -1 when the projection lacks position, and each category then gets
        // position 0.
        int position = cursor.getColumnIndex("position");
        do {
            categories.add(new Category(cursor.getString(uid), cursor.getString(name),
                    position >= 0 ? cursor.getInt(position) : 0));
        } while (cursor.moveToNext());
        return categories;
    }
}
