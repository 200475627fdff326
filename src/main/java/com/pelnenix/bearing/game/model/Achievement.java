package com.pelnenix.bearing.game.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.game.content.GameContentProvider;
import com.pelnenix.bearing.game.content.ValueStore;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data model for an achievement granted to user.
 */
public class Achievement implements Parcelable {
    /**
     * Uids of achievements that getDisplayType reports as 0 (toast); every other uid reports 1.
     */
    private static final List<String> toastAchievements = new ArrayList<>();
    static {
        toastAchievements.add("login-to-join-the-leaderboard");
    }
    private ValueStore values;

    /**
     * Create a basic achievement.
     *
     * @param completionTitle the title of the achievement
     * @param points how many points for accomplishing this
     * @param completionText summarizes the achievement
     * @param uid the achievement uid, a random one is generated when null
     */
    public Achievement(String completionTitle, int points, String completionText, String uid) {
        values = new ValueStore();
        ContentValues vals = new ContentValues(4);
        vals.put("completion_title", completionTitle);
        vals.put("points", points);
        vals.put("completion_text", completionText);
        // A null uid gets a fresh random one, so a rebuilt achievement never carries a null uid,
        // though two built from the same data differ.
        if (uid == null) {
            uid = UUID.randomUUID().toString();
        }
        vals.put("uid", uid);
        values.setValues(vals);
    }

    public Achievement(ContentValues vals) {
        values = new ValueStore();
        values.setValues(vals);
    }

    // Parcelable
    public static final Parcelable.Creator<Achievement> CREATOR = new Parcelable.Creator<Achievement>() {

        public Achievement createFromParcel(Parcel in) {
            return new Achievement(in);
        }

        public Achievement[] newArray(int size) {
            return new Achievement[size];
        }
    };

    Achievement(Parcel in) {
        // Reads fields in the same order writeToParcel writes them: title, points, text, uid.
        // Changing one side without the other mixes up the fields.
        this(in.readString(), in.readInt(), in.readString(), in.readString());
    }

    /**
     * Get the title of the achievement.
     */
    public String getTitle() {
        return values.getAsString("completion_title");
    }

    /**
     * Get the points awarded for the achievement.
     */
    public int getPoints() {
        // Unboxes the stored Integer, so an achievement whose values lack "points" throws here
        // rather than returning zero.
        return values.getAsInteger("points");
    }

    /**
     * Gets a displayable version of the points achieved (same as getPoints, but with a + sign in front)
     *
     * @return displayable points
     */
    public String getDisplayPoints() {
        // Formats with the default locale's grouping, e.g. 1500 may show as "+1,500".
        return "+" + NumberFormat.getInstance().format(getPoints());
    }

    /**
     * Get the tip of the achievement.
     */
    public String getTip() {
        return values.getAsString("completion_text");
    }

    public String getUid() {
        return values.getAsString("uid");
    }

    /**
     * Get a formatted string of title, points, and tip, length times a constant multiplier to get the time to display
     * this achievement.
     *
     * @return length of time to show achievement popup
     */
    public long getDisplayTime() {
        // Derived delay is 70 ms per character of title, display points and tip. A 60-character
        // string gives 4200 ms, and anything under about 43 characters falls back to the 3000 ms
        // floor.
        String displayString = getTitle() + getDisplayPoints() + getTip();
        long displayTime = (long) (displayString.length() * .07f * 1000);
        return Math.max(3000, displayTime); // Return a minimum of 3 seconds
    }

    /**
     * Convenience method to parse a JSONArray of achievements into ContentValues.
     *
     * @param eventOid the eventOid to store achievements under
     * @param json the JSON array of achievement objects
     * @return ContentValues[]
     */
    public static ContentValues[] parse(String eventOid, JSONArray json) throws JSONException {
        // Output array matches the JSON array one to one; an empty array gives an empty result.
        ContentValues[] achievementsArray = new ContentValues[json.length()];

        for (int i = 0; i < json.length(); i++) {
            // getString and getInt throw JSONException when a field is missing, so one bad entry
            // fails the whole batch.
            JSONObject achievementObj = json.getJSONObject(i);
            achievementsArray[i] = new ContentValues(8);

            achievementsArray[i].put("event_oid", eventOid);
            achievementsArray[i].put("uid", achievementObj.getString("uid"));
            achievementsArray[i].put("category_uid", achievementObj.getString("category_uid"));
            achievementsArray[i].put("name", achievementObj.getString("name"));
            achievementsArray[i]
                    .put("completion_title", achievementObj.getString("completion_title"));
            achievementsArray[i]
                    .put("completion_text", achievementObj.getString("completion_text"));
            achievementsArray[i].put("points", achievementObj.getInt("points"));
            achievementsArray[i].put("position", achievementObj.getInt("position"));
        }

        return achievementsArray;

    }

    /**
     * Loads and populates an achievement based on some query parameters.
     *
     * @param resolver the contentResolver to use to fetch data
     * @param eventUid the event uid
     * @param achievementUid the achievement uid
     * @return the achievement instance with the data
     */
    public static Achievement load(ContentResolver resolver, String eventUid, String achievementUid) {
        String selection = "event_oid = ? and uid = ?";
        String[] selectionArgs = new String[] {eventUid, achievementUid};

        // Only these four columns are read, matching what the four-argument constructor and the
        // parcel carry.
        Cursor cursor = resolver.query(GameContentProvider.getUri("achievements"), new String[] {"completion_title", "points",
                "completion_text", "uid"}, selection, selectionArgs, null);

        try {
            // Only the first matching row is used; a null cursor or no match falls through to
            // return null.
            if (cursor != null && cursor.moveToFirst()) {
                ContentValues vals = new ContentValues(4);
                DatabaseUtils.cursorStringToContentValues(cursor, "completion_title", vals);
                DatabaseUtils.cursorIntToContentValues(cursor, "points", vals);
                DatabaseUtils.cursorStringToContentValues(cursor, "completion_text", vals);
                DatabaseUtils.cursorStringToContentValues(cursor, "uid", vals);

                return new Achievement(vals);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null; // No results
    }

    // 0 for achievements shown as a toast, 1 for all others
    public int getDisplayType() {
        String uid = this.getUid();
        if (toastAchievements.contains(uid)) {
            return 0;
        }
        return 1;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.getTitle());
        dest.writeInt(this.getPoints());
        dest.writeString(this.getTip());
        dest.writeString(this.getUid());
    }

}
