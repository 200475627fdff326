/*
 * Wraps one activity-feed entry whose columns all live in a single ContentValues map. The same
 * object can therefore be built from server JSON, from a database row or from a Parcel, and
 * written back with save. The actor, object and target parts are stored as raw JSON strings. They
 * are parsed again into Actor, FeedItemObject and Target on every getter call, so edits to a
 * returned part are kept only when one of the JSON setters stores the whole body back. Dates are
 * stored as UTC strings through SyncDateHelper. The lookups and save read the feed_items table of
 * the event database and return early when no event is selected.
 */
package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.socialsharing.interfaces.FlagIncludesYou;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;
import com.pelnenix.util.date.DateFormatterConstants;
import com.pelnenix.util.date.DateUtility;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedItem implements Parcelable, IUpSyncable, FlagIncludesYou {
    public static final String TAG = FeedItem.class.getSimpleName();

    /**
     * Backing store for every persisted column: oid, pk, verb, published, actor, object, target,
     * removed, created_at and updated_at. save hands this map to the database helper, and
     * writeToParcel writes it into the Parcel.
     */
    private ContentValues mContentValues;

    /**
     * Values of the stored verb column. fromName falls back to UNDEFINED, so getVerb never returns
     * null.
     */
    public enum Verb {
        SHARE("share"),
        POST("post"),
        UNDEFINED("undefined");

        String name;

        Verb(String s){
            name = s;
        }
        public String getName(){
            return name;
        }
        /**
         * Exact, case-sensitive match: "Share", null or "" all give UNDEFINED.
         */
        public static Verb fromName(String name){
            if (name != null && !name.isEmpty()) {
                if (name.equals(SHARE.name)) {
                    return SHARE;
                } else if (name.equals(POST.name)) {
                    return POST;
                }
            }

            return UNDEFINED;
        }
    }

    /**
     * Object kinds that getObjectType derives from the object JSON; isCommentable accepts only
     * TEXT and PHOTO.
     */
    public enum ObjectType {
        TWEET("tweet"),
        INSTAGRAM("instagram"),
        FLICKR("flickr"),
        TEXT("text"),
        PHOTO("photo"),
        UNDEFINED("undefined");

        String name;

        ObjectType(String s){
            name = s;
        }


        /**
         * Exact, case-sensitive match. Null, empty or unknown text such as "video" gives
         * UNDEFINED; the text "undefined" reaches UNDEFINED by the same fall-through.
         */
        public static ObjectType fromName(String name){
            if (name != null && !name.isEmpty()) {
                if (name.equals(TWEET.name)) {
                    return TWEET;
                } else if (name.equals(INSTAGRAM.name)) {
                    return INSTAGRAM;
                } else if (name.equals(FLICKR.name)) {
                    return FLICKR;
                } else if (name.equals(TEXT.name)) {
                    return TEXT;
                } else if (name.equals(PHOTO.name)) {
                    return PHOTO;
                }
            }

            return UNDEFINED;
        }
    };


    /**
     * Read-only view of the actor JSON, parsed once in the constructor. The raw body is kept so
     * toString can splice it in unchanged.
     */
    public static class Actor {
        private static final String TAG = Actor.class.toString();

        String oid, ident, objectType, displayName, remoteImage;

        String body;
        JSONObject JSONBody;

        Actor(String body) {
            this.body = body;
            init();
        }

        void init() {
            try
            {
                // If the body does not parse, the catch leaves every field null. If it parses but
                // lacks a key, optString gives the empty string instead.
                JSONBody = JSONObjectInstrumentation.init(body);
                oid = JSONBody.optString("id");
                ident = JSONBody.optString("ident");
                objectType = JSONBody.optString("objectType");
                displayName = JSONBody.optString("displayName");
                remoteImage = JSONBody.optString("image");
            }
            catch (JSONException e) {
                CCLogger.warn(TAG, "init", "Unable to parse body " + body);
            }
        }

        public String getOid() {
            return oid;
        }

        public String getIdent() {
            return ident;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getRemoteImage() {
            return remoteImage;
        }
    }

    /**
     * Same parsing pattern as Actor, but the parsed JSONObject is kept only as a local, so only
     * the id, objectType and displayName strings survive.
     */
    public static class Target {
        private static final String TAG = Target.class.toString();

        String oid, objectType, displayName;

        String body;

        Target(String body) {
            this.body = body;
            init();
        }

        private void init() {
            try
            {
                JSONObject JSONBody = JSONObjectInstrumentation.init(body);
                oid = JSONBody.optString("id");
                objectType = JSONBody.optString("objectType");
                displayName = JSONBody.optString("displayName");
            }
            catch (JSONException e) {
                CCLogger.warn(TAG, "init", "Unable to parse body " + body);
            }
        }

        public String getOid() {
            return oid;
        }

        public String getObjectType() {
            // The literal text "null" is returned as a real null; any other value, including the
            // empty string, passes through unchanged.
            if (!TextUtils.isEmpty(objectType) && objectType.equals("null"))
                return null;
            else
                return objectType;
        }
    }

    /**
     * Parsed view of the item's object JSON. It keeps the likes, comments and flag blocks and the
     * whole JSONBody as live JSONObjects, so FeedItem's setters can edit them in place and store
     * the body back as a string.
     */
    public static class FeedItemObject implements FlagIncludesYou {
        private static final String TAG = FeedItemObject.class.toString();

        String oid, objectType, content, link;
        String remoteImage, thumbLowRes, thumbHighRes;

        String likesUrl, commentUrl, flagUrl;

        JSONObject likesJson;
        JSONObject commentJson;
        JSONObject flagJson;

        JSONObject thumbnails;

        String body;
        JSONObject JSONBody;

        boolean likesIncludesYou;
        int likesTotalCount;

        int commentsTotalCount;

        boolean flagIncludesYou;

        public FeedItemObject(String body) {
            this.body = body;
            init();
        }

        void init() {
            try
            {
                JSONBody = JSONObjectInstrumentation.init(body);
                oid = JSONBody.optString("id");
                objectType = JSONBody.optString("objectType");
                content = JSONBody.optString("content");
                link = JSONBody.optString("link");
                remoteImage = JSONBody.optString("image");


                // Thumbnail strings stay null when there is no thumbnails object. They become
                // empty strings when that object exists but lacks lowres or highres.
                thumbnails = JSONBody.optJSONObject("thumbnails");
                if(thumbnails != null) {
                    thumbLowRes = thumbnails.optString("lowres");
                    thumbHighRes = thumbnails.optString("highres");
                }

                //LIKES
                likesJson = JSONBody.optJSONObject("likes");

                // Without a likes block, likesUrl stays null, the count stays 0 and includesYou
                // stays false.
                if(likesJson != null)
                {
                    likesUrl = likesJson.optString("likesUrl");
                    likesIncludesYou = likesJson.optBoolean("includesYou");
                    likesTotalCount = likesJson.optInt("totalItems");
                }

                //COMMENTS
                commentJson = JSONBody.optJSONObject("comments");

                // Without a comments block, commentUrl stays null and the count stays 0;
                // isCommentable then returns false.
                if (commentJson != null)
                {
                    commentUrl = commentJson.optString("commentsUrl");
                    commentsTotalCount = commentJson.optInt("totalItems");
                }

                //FLAGS
                flagJson = JSONBody.optJSONObject("flag");

                // Without a flag block, flagIncludesYou stays false. FeedItem.getFlagIncludesYou
                // and setFlagIncludesYou both depend on this block.
                if(flagJson != null)
                {
                    flagUrl = flagJson.optString("flagUrl");
                    flagIncludesYou = flagJson.optBoolean("includesYou");
                }

            }
            catch (JSONException e) {
                // After a parse failure, JSONBody and the blocks keep whatever had been set before
                // the exception, and the counts keep their defaults.
                CCLogger.warn(TAG, "init", "Unable to parse body " + body);
            }
        }

        public JSONObject getJSONBody() {
            return JSONBody;
        }

        public String getOid() {
            return oid;
        }

        /**
         * Converted on each call, so an unknown type string gives UNDEFINED rather than null.
         */
        public FeedItem.ObjectType getObjectType() {
            return ObjectType.fromName(objectType);
        }

        public String getContent() {
            return content;
        }

        public String getRemoteImage() {
            return remoteImage;
        }

        public String getThumbLowRes() {
            return thumbLowRes;
        }
        public JSONObject getLikesJson() {
            return likesJson;
        }

        public JSONObject getCommentJson() {
            return commentJson;
        }

        public JSONObject getFlagJson() {
            return flagJson;
        }

        public String getLikesUrl() {
            return likesUrl;
        }

        public String getCommentUrl() {
            return commentUrl;
        }

        public String getFlagUrl() {
            return flagUrl;
        }

        public boolean getLikesIncludesYou() {
            return likesIncludesYou;
        }

        @Override
        public boolean getFlagIncludesYou() {
            return flagIncludesYou;
        }

        public int getLikesTotalCount() {
            return likesTotalCount;
        }

        public int getCommentsTotalCount() {
            return commentsTotalCount;
        };
    }

    /**
     * Starts with an empty map. Every getter then reports its absent-value default: null, 0, false
     * or UNDEFINED.
     */
    public FeedItem() {
        mContentValues = new ContentValues();
    }

    public FeedItem(JSONObject jsonObject) {
        this();
        // Fills the fresh map from a server feed entry; nothing is written to the database here.
        initFromJSON(jsonObject);
    }

    /**
     * The id is read with getString, so an entry without one throws at once into the catch and no
     * field is set. A missing verb is stored as "undefined". The actor, object and target parts
     * are each guarded by has(), but getJSONObject still throws if a value is not an object. That
     * skips the parts after it while keeping the ones already set.
     */
    private void initFromJSON(JSONObject jsonObject) {

        try
        {
            setOid(jsonObject.getString("id"));
            setVerb(Verb.fromName(jsonObject.optString("verb")));
            setPublished(DateUtility.stringToDate(jsonObject.optString("published")));

            if(jsonObject.has("actor")) {
                JSONObject json = jsonObject.getJSONObject("actor");
                // Each part is stored as its serialized text; the getters parse it again when
                // read.
                setActor(json instanceof JSONObject ? JSONObjectInstrumentation.toString(json) : json.toString());
            }
            if(jsonObject.has("object")) {
                JSONObject json = jsonObject.getJSONObject("object");
                setObject(json instanceof JSONObject ? JSONObjectInstrumentation.toString(json) : json.toString());
            }
            if(jsonObject.has("target")) {
                JSONObject json = jsonObject.getJSONObject("target");
                setTarget(json instanceof JSONObject ? JSONObjectInstrumentation.toString(json) : json.toString());
            }
        }
        catch (JSONException e) {
            CCLogger.warn(TAG, "initFromJSON", "Unable to parse item " + jsonObject);
        }
    }

    public FeedItem(ContentValues contentValues) {
        // Keeps the caller's map itself, not a copy, so later setters write into the same map the
        // caller holds.
        mContentValues = contentValues;
    }

    public FeedItem(Parcel source) {
        // Reads back exactly the map that writeToParcel wrote.
        mContentValues = source.readParcelable(ContentValues.class.getClassLoader());
    }

    @Override
    public String toString() {
        String feedJSON = "";
        feedJSON += "{";

        feedJSON += "\"id\":\"" + getOid() + "\"";
        feedJSON += ",\"verb\":\"" + getVerb().getName() + "\"";
        feedJSON += ",\"published\":\"" + SyncDateHelper.formatForDB(getPublished(), Event.getSelectedEventTimeZone()) + "\"";

        Actor actor = getActor();
        if (actor != null)
            feedJSON += ",\"actor\":" + actor.body;

        FeedItemObject object = getObject();
        if (object != null)
            feedJSON += ",\"object\":" + object.body;

        Target target = getTarget();
        if (target != null)
            feedJSON += ",\"target\":" + target.body;

        feedJSON += "}";

        return feedJSON;
    }

    public String getOid() {
        return mContentValues.getAsString("oid");
    }
    public void setOid(String oid) {
        mContentValues.put("oid", oid);
    }

    public long getId() {
        // pk is absent until the item is saved or loaded from a row, and is reported as 0 then.
        Long id = mContentValues.getAsLong("pk");
        return id == null ? 0 : id;
    }
    public void setId(long id) {
        mContentValues.put("pk", id);
    }

    public Date getCreatedAt() {
        // Parsed from the stored UTC string through getAsUTCDate.
        return this.getAsUTCDate("created_at");
    }
    public void setCreatedAt(Date createdAt) {
        this.putUTC("created_at", createdAt);
    }

    public void setUpdatedAt(Date updatedAt) {
        this.putUTC("updated_at", updatedAt);
    }

    /**
     * Shared reader for all date columns; it parses the stored string as UTC through
     * SyncDateHelper.
     */
    public Date getAsUTCDate(String key) {
        String dateString = mContentValues.getAsString(key);
        return SyncDateHelper.getDate(dateString, DateFormatterConstants.UTC_TZ);
    }

    /**
     * A null date stores an explicit NULL rather than removing the key, so a later update clears
     * that column instead of leaving it unchanged.
     */
    public void putUTC(String key, Date date) {
        if (date != null) {
            String value = SyncDateHelper.formatForDB(date, DateFormatterConstants.UTC_TZ);
            mContentValues.put(key, value);
        } else {
            mContentValues.putNull(key);
        }
    }

    public Verb getVerb() {
        return Verb.fromName(mContentValues.getAsString("verb"));
    }
    public void setVerb(Verb verb) {
        mContentValues.put("verb", verb.getName());
    }

    public Date getPublished() {
        return this.getAsUTCDate("published");
    }
    public void setPublished(Date date) {
        this.putUTC("published", date);
    }

    /**
     * Builds a new Actor from the stored string on each call. It returns null only when no actor
     * string is stored.
     */
    public Actor getActor() {
        String json = mContentValues.getAsString("actor");
        if(json == null)
            return null;
        else
            return new Actor(json);
    }

    public void setActor(String json) {
        mContentValues.put("actor", json);
    }

    /**
     * Each call parses a new, detached FeedItemObject. Changes to it are lost unless a setter
     * below calls setObject with the edited body.
     */
    public FeedItemObject getObject() {
        String json = mContentValues.getAsString("object");
        if(json == null)
            return null;
        else
            return new FeedItemObject(json);
    }

    public void setObject(String json) {
        mContentValues.put("object", json);
    }

    @Override
    public boolean getFlagIncludesYou() {
        // Parses the object twice. It gives false when there is no object or the object has no
        // flag block.
        return getObject() != null ? getObject().getFlagIncludesYou() : false;
    }

    public void setRemoved(boolean removed) {
        mContentValues.put("removed", removed);
    }
    public boolean getRemoved() {
        // A row without the removed column counts as not removed.
        Boolean removed = mContentValues.getAsBoolean("removed");
        return (removed == null) ? false : removed;
    }

    public Target getTarget() {
        String json = mContentValues.getAsString("target");
        if(json == null)
            return null;
        else
            return new Target(json);
    }

    public void setTarget(String json) {
        mContentValues.put("target", json);
    }

    //NON DATABASE MEMBERS

    public boolean isCommentable()
    {
        // Commentable needs four things in turn: the activity_feed_comments feature on, an object,
        // a comments block, and a text or photo object with a non-empty commentsUrl. For example,
        // a tweet that has comments still returns false.
        if(!ApplicationSettings.isFeatureEnabled("activity_feed_comments"))
        {
            return false;
        }

        if(getObject() == null)
        {
            return false;
        }

        if(getObject().getCommentJson() == null)
        {
            return false;
        }

        // Each getObject call here parses the JSON again; only TEXT and PHOTO reach the URL check.
        switch(getObject().getObjectType())
        {
            case TEXT:
            case PHOTO:
                return !TextUtils.isEmpty(getObject().getCommentUrl());

            default:
                return false;
        }
    }

    /**
     * Sync responses are ignored, and getSyncable returns null, so this item offers nothing to
     * upload.
     */
    @Override
    public void onSyncSuccess(Object responseObject) {

    }

    /**
     * Saves the feed item to the database, updating the existing row with the same oid
     * or inserting a new one.
     */
    public void save() {
        // Like the lookups, saving needs a selected event and logs an error and stops otherwise.
        JSONObject selectedEvent = Event.getSelectedEventJSON();

        if (selectedEvent == null) {
            CCLogger.error(TAG, "save FeedItem with tableName: " + "feed_items", "Unable to perform query without a selected event");
            return;
        }

        Date now = new Date();

        // With no oid there is no key to match an existing row, so nothing is written.
        if (StringUtility.isNullOrEmpty(getOid())) {
            // We can't save this because there is no OID
            return;
        }

        // An existing row decides between an update and an insert; the match is on oid, not on pk.
        FeedItem existingFeedItem = findFirstByOid(getOid());

        if (existingFeedItem != null) {
            setUpdatedAt(now);

            // pk and created_at are copied from the stored row so the update keeps the original
            // creation time, while updated_at becomes now.
            this.setId(existingFeedItem.getId());
            this.setCreatedAt(existingFeedItem.getCreatedAt());

            // The update matches on oid and writes every key in the map, including actor, object
            // and target as they stand in memory.
            StorageManager.getInstance().getDatabaseQueryHelper().update(
                    DBContext.DBContextType.EVENT,
                    "feed_items",
                    mContentValues,
                    String.format("%s = ?", "oid"),
                    new String[] { this.getOid() }
            );
        } else {
            setUpdatedAt(now);
            setCreatedAt(now);

            // pk is dropped so the database assigns a new one; any pk left from another source
            // would otherwise be inserted too.
            mContentValues.remove("pk");

            long id = StorageManager.getInstance().getDatabaseQueryHelper().insertOrThrow(DBContext.DBContextType.EVENT, "feed_items", "last_sync", mContentValues);
            // A negative result leaves pk unset, so getId keeps reporting 0.
            if (id >= 0) {
                // We were able to insert the new record
                setId(id);
            }
        }
    }

    /**
     * Returns the first row with this oid, wrapped in a FeedItem that uses that row's values. It
     * returns null when no event is selected, no row matches, or the query throws; exceptions are
     * swallowed and the cursor is closed in finally.
     */
    public static FeedItem findFirstByOid(String oid) {
        String tableName = "feed_items";
        FeedItem feedItem = null;
        Cursor c = null;

        JSONObject selectedEvent = Event.getSelectedEventJSON();

        if (selectedEvent == null) {
            CCLogger.error(TAG, "save FeedItem with tableName: " + tableName, "Unable to perform query without a selected event");
            return null;
        }

        try {
            // The distinct flag is true, and the oid is passed as a bound argument rather than
            // placed in the SQL text.
            c = StorageManager.getInstance().getDatabaseQueryHelper().query(
                            DBContext.DBContextType.EVENT, true, tableName, null,
                            String.format("%s = ?", "oid"),
                            new String[] { oid },
                            null, null, null, null
            );

            if (c != null && c.moveToFirst()) {
                ContentValues contentValues = new ContentValues();
                DatabaseQueryHelper.cursorRowToContentValues(c, contentValues);

                feedItem = new FeedItem(contentValues);
            }
        }
        catch(Exception err) {

        }
        finally {
            try {
                if(c != null)
                    c.close();
            }
            catch(Exception err) {}
        }

        return feedItem;
    }

    /**
     * Shared query path for the list methods. selection and selectionArgs are passed through as
     * the where clause and its bound values, and null for both reads the whole table. An exception
     * partway through ends the loop but keeps the rows read so far. With no selected event it
     * returns an empty list.
     */
    private static List<FeedItem> getFeedItemsByCriteria(String tableName, String selection, String[] selectionArgs) {
        JSONObject selectedEvent = Event.getSelectedEventJSON();
        List<FeedItem> feedItems = new ArrayList<FeedItem>();
        Cursor c = null;

        if (selectedEvent == null) {
            CCLogger.error(TAG, "getFeedItemsByCriteria with tableName = " + tableName
                    + ", selection = " + selection + ", selectionArgs = " + Arrays.toString(selectionArgs));
            return feedItems;
        }


        try {
            c = StorageManager.getInstance().getDatabaseQueryHelper().query(
                    DBContext.DBContextType.EVENT, true, tableName, null,
                    selection, selectionArgs, null, null, null, null
            );

            if (c != null && c.moveToFirst()) {
                do {
                    // Each row gets its own map, because each FeedItem keeps the map it is given.
                    ContentValues contentValues = new ContentValues();
                    DatabaseQueryHelper.cursorRowToContentValues(c, contentValues);
                    FeedItem feedItem = new FeedItem(contentValues);
                    feedItems.add(feedItem);
                } while (c.moveToNext());
            }
        }
        catch(Exception err) {

        }
        finally {
            try {
                if(c != null)
                    c.close();
            }
            catch (Exception err) {

            }
        }

        return feedItems;
    }

    /**
     * No where clause, so rows whose removed flag is set are returned too.
     */
    public static List<FeedItem> getAllUnfilteredFeedItems() {
        return getFeedItemsByCriteria("feed_items", null, null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the map is written; the Parcel constructor reads back that single value.
        dest.writeParcelable(mContentValues, 0);
    }

    public static final Parcelable.Creator<FeedItem> CREATOR
            = new Parcelable.Creator<FeedItem>() {
        public FeedItem createFromParcel(Parcel in) {
            return new FeedItem(in);
        }

        public FeedItem[] newArray(int size) {
            return new FeedItem[size];
        }
    };

    /**
     * Clears feed_items in the event database. Unlike the queries and save, it does not check for
     * a selected event first.
     */
    public static int deleteAllUnfilteredFeeds() {
        return StorageManager.getInstance().getDatabaseQueryHelper().deleteAll(DBContext.DBContextType.EVENT, "feed_items");
    }

    /**
     * Clears the likes includesYou field of all shared feed items and saves them.
     */
    public static void clearLikesIncludesYouInUnfilteredFeeds() {
        // Only SHARE rows are loaded. Each one is saved again, which matches on oid and refreshes
        // updated_at.
        List<FeedItem> feedItems = getFeedItemsByCriteria("feed_items",
                String.format("%s=?", "verb"),
                new String[] {Verb.SHARE.getName()});

        for (FeedItem feedItem : feedItems) {
            // An item without an object or likes block is skipped by setLikesIncludesYou.
            feedItem.setLikesIncludesYou(false);
            feedItem.save();
        }
    }

    public static void clearFlagsIncludesYouInUnfilteredFeeds() {
        // Same SHARE-only load as the likes variant; each item is rewritten through save.
        List<FeedItem> feedItems = getFeedItemsByCriteria("feed_items",
                String.format("%s=?", "verb"),
                new String[] {Verb.SHARE.getName()});

        for (FeedItem feedItem : feedItems) {
            // Like setLikesIncludesYou, this skips items without an object or flag block.
            feedItem.setFlagIncludesYou(false);
            feedItem.save();
        }
    }

    //JSON PUTS

    public void setCommentsCount(int count)
    {
        try
        {
            // Unlike setLikesCount, a missing comments block is created here; the updated block is
            // then attached to the body under comments. For example, count 3 on an object without
            // comments stores the block {"totalItems":3}.
            FeedItemObject fio = getObject();

            if(fio.getCommentJson() == null)
            {
                fio.commentJson = new JSONObject();
            }

            // put returns the same JSONObject, so comment and the object's commentJson are one
            // object.
            JSONObject comment = fio.getCommentJson().put("totalItems", count);
            JSONObject object = fio.getJSONBody().put("comments", comment);

            // Storing the whole edited body back as the object string is the only step that makes
            // the change persist in the map.
            setObject(object instanceof JSONObject ? JSONObjectInstrumentation.toString(object) : object.toString());
        }
        catch(JSONException jex)
        {
            CCLogger.error(TAG, "setCommentsCount", "Unable to put comments count", jex);
        }

    }

    /**
     * Replaces the object's whole flag block. Later getObject calls read flagUrl and includesYou
     * from the new block.
     */
    public void setFlag(JSONObject flag)
    {
        try
        {
            FeedItemObject fio = getObject();
            JSONObject object = fio.getJSONBody().put("flag", flag);

            setObject(object instanceof JSONObject ? JSONObjectInstrumentation.toString(object) : object.toString());
        }
        catch(JSONException jex)
        {
            CCLogger.error(TAG, "setFlag", "Unable to put flag", jex);
        }
    }

    /**
     * Replaces the whole likes block, so the URL, count and includesYou all come from the given
     * object afterwards.
     */
    public void setLikes(JSONObject likes)
    {
        try
        {
            FeedItemObject fio = getObject();
            JSONObject object = fio.getJSONBody().put("likes", likes);

            setObject(object instanceof JSONObject ? JSONObjectInstrumentation.toString(object) : object.toString());
        }
        catch(JSONException jex)
        {
            CCLogger.error(TAG, "setLikesCount", "Unable to put likes count", jex);
        }
    }

    public void setLikesCount(int count)
    {
        try
        {
            FeedItemObject fio = getObject();
            // Unlike setCommentsCount, this needs an existing likes block; an item without an
            // object or likes block is left as it is.
            if (fio != null && fio.getLikesJson() != null) {
                // Only totalItems changes; the other likes keys such as likesUrl stay as they
                // were.
                JSONObject likes = fio.getLikesJson().put("totalItems", count);
                JSONObject object = fio.getJSONBody().put("likes", likes);

                setObject(object instanceof JSONObject ? JSONObjectInstrumentation.toString(object) : object.toString());
            }
        }
        catch(JSONException jex)
        {
            CCLogger.error(TAG, "setLikesCount", "Unable to put likes count", jex);
        }
    }

    public void setLikesIncludesYou(boolean includesYou)
    {
        try
        {
            FeedItemObject fio = getObject();
            if (fio != null && fio.getLikesJson() != null) {
                // Edits only includesYou inside the existing block, then stores the whole body
                // back as the object string.
                JSONObject likes = fio.getLikesJson().put("includesYou", includesYou);
                JSONObject object = fio.getJSONBody().put("likes", likes);

                setObject(object instanceof JSONObject ? JSONObjectInstrumentation.toString(object) : object.toString());
            }
        }
        catch(JSONException jex)
        {
            CCLogger.error(TAG, "setLikesCount", "Unable to put likes includesYou", jex);
        }
    }

    /**
     * Mirrors setLikesIncludesYou for the flag block; changes are kept in memory until save writes
     * them.
     */
    public void setFlagIncludesYou(boolean includesYou) {
        try
        {
            FeedItemObject fio = getObject();
            if (fio != null && fio.getFlagJson() != null) {
                JSONObject likes = fio.getFlagJson().put("includesYou", includesYou);
                JSONObject object = fio.getJSONBody().put("flag", likes);

                setObject(object instanceof JSONObject ? JSONObjectInstrumentation.toString(object) : object.toString());
            }
        }
        catch(JSONException jex)
        {
            CCLogger.error(TAG, "setFlagIncludesYou", "Unable to put flag includesYou", jex);
        }
    }

    @Override
    public JSONObject getSyncable() {
        // Null means this item supplies no upload payload.
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        if (getOid() == null)
            return false;
        FeedItem otherFeedItem = (FeedItem) obj;
        return getOid().equals(otherFeedItem.getOid());
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((getOid() == null) ? 0 : getOid().hashCode());
        return result;
    }
}
