/*
 * Reads one feed comment from its JSON object into fixed fields and moves it between components as
 * a Parcel. The JSON constructor takes the top-level fields directly and the contact fields from
 * the nested actor object. Only the flag can change after construction. The Parcel constructor and
 * writeToParcel must list the fields in the same order, because a Parcel is read back by position.
 */
package com.pelnenix.bearing.client.eventguide.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.socialsharing.interfaces.FlagIncludesYou;

import org.json.JSONObject;

/**
 * A comment on an activity feed post, as the server's comment JSON gives it (the activity-stream
 * form of the feed: id, content, published, and the actor who wrote it with id, ident,
 * displayName and image; flag.includesYou when the user flagged it).
 */
public class ShareComment implements Parcelable, FlagIncludesYou {
    private final String oid;
    private final String body;
    private final String createdAt;
    private final String contactOid;
    private final String contactIdent;
    private final String contactName;
    private final String contactAvatar;
    private boolean flagIncludesYou;

    /**
     * Every field goes through optString, which calls methods on json, so a null json throws
     * NullPointerException; a missing key only leaves that field null.
     */
    public ShareComment(JSONObject json) {
        oid = optString(json, "id");
        body = optString(json, "content");
        createdAt = optString(json, "published");
        // When actor is missing or is not a JSON object, all four contact fields stay null while
        // the comment's own fields are still read.
        JSONObject actor = json.optJSONObject("actor");
        contactOid = actor != null ? optString(actor, "id") : null;
        contactIdent = actor != null ? optString(actor, "ident") : null;
        contactName = actor != null ? optString(actor, "displayName") : null;
        contactAvatar = actor != null ? optString(actor, "image") : null;
        JSONObject flag = json.optJSONObject("flag");
        // A missing flag object or a missing includesYou key both give false.
        flagIncludesYou = flag != null && flag.optBoolean("includesYou");
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing the order in one
     * place without the other mixes up the fields.
     */
    protected ShareComment(Parcel in) {
        oid = in.readString();
        body = in.readString();
        createdAt = in.readString();
        contactOid = in.readString();
        contactIdent = in.readString();
        contactName = in.readString();
        contactAvatar = in.readString();
        flagIncludesYou = in.readByte() != 0;
    }

    /**
     * isNull is true for both a missing key and an explicit JSON null, so both give Java null
     * rather than the text "null"; any other value comes back as its string form, so a number 42
     * gives "42".
     */
    private static String optString(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key, null);
    }

    public String getOid() {
        return oid;
    }

    public String getBody() {
        return body;
    }

    /** When the comment was written, as the server's date string. */
    public String getCreatedAt() {
        return createdAt;
    }

    /** The oid of the attendee who wrote the comment. */
    public String getContactOid() {
        return contactOid;
    }

    public String getContactIdent() {
        return contactIdent;
    }

    public String getContactName() {
        return contactName;
    }

    public String getContactAvatar() {
        return contactAvatar;
    }

    @Override
    public boolean getFlagIncludesYou() {
        return flagIncludesYou;
    }

    /**
     * This is the only mutable field; writeToParcel writes its current value, not the one parsed
     * from JSON.
     */
    public void setFlagIncludesYou(boolean flagIncludesYou) {
        this.flagIncludesYou = flagIncludesYou;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(oid);
        out.writeString(body);
        out.writeString(createdAt);
        out.writeString(contactOid);
        out.writeString(contactIdent);
        out.writeString(contactName);
        out.writeString(contactAvatar);
        // The boolean goes out as a single byte, 1 or 0; the reading side treats any nonzero byte
        // as true.
        out.writeByte((byte) (flagIncludesYou ? 1 : 0));
    }

    /**
     * Android requires this static CREATOR to rebuild the object from a Parcel; createFromParcel
     * hands off to the protected Parcel constructor.
     */
    public static final Parcelable.Creator<ShareComment> CREATOR = new Parcelable.Creator<ShareComment>() {
        public ShareComment createFromParcel(Parcel in) {
            return new ShareComment(in);
        }

        public ShareComment[] newArray(int size) {
            return new ShareComment[size];
        }
    };
}
