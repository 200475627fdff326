package com.pelnenix.bearing.client.model;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.formatter.InformationFormatter;
import com.pelnenix.util.LocalizationResIdHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of a detail page's contact section. The type says how it is shown and what a tap does:
 * 0 a subheader (title only), 1 an address, 2 an e-mail address (opens mail), 3 a phone number
 * (opens the dialer), 4 a web site (opens it), 5 a custom field (display only).
 */
public class ContactInfoRow implements Parcelable {
    public static final int TYPE_SUBHEADER = 0;
    public static final int TYPE_ADDRESS = 1;
    public static final int TYPE_EMAIL = 2;
    public static final int TYPE_PHONE = 3;
    public static final int TYPE_WEB = 4;
    public static final int TYPE_CUSTOM_FIELD = 5;

    private final int type;
    private final String title;
    private final String detail;

    public ContactInfoRow(int type, String title, String detail) {
        this.type = type;
        this.title = title;
        this.detail = detail;
    }

    /**
     * Reads in the same order writeToParcel writes: type, title, then detail.
     */
    protected ContactInfoRow(Parcel in) {
        type = in.readInt();
        title = in.readString();
        detail = in.readString();
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getDetail() {
        return detail;
    }

    /**
     * The contact rows of a record, in order: its address, its phone numbers, a subheader and its
     * e-mail addresses, a subheader and its web sites. Empty values give no row; titles are the
     * record kind's own strings where it has them.
     */
    public static List<ContactInfoRow> buildContactInfoData(IContactInfo info, LocalizationResIdHelper resIdHelper) {
        List<ContactInfoRow> rows = new ArrayList<ContactInfoRow>();
        // A null record gives an empty list, never null.
        if (info == null) {
            return rows;
        }
        // Resources are fetched only after the null check, so a null record needs no context.
        Resources res = ApplicationDelegate.getContext().getResources();

        String address = InformationFormatter.formatAddress(info);
        if (!TextUtils.isEmpty(address)) {
            rows.add(new ContactInfoRow(TYPE_ADDRESS, title(res, resIdHelper, "detail_contact_address"), address));
        }

        addRow(rows, TYPE_PHONE, title(res, resIdHelper, "detail_contact_phone_work"), info.getPhoneWork());
        addRow(rows, TYPE_PHONE, title(res, resIdHelper, "detail_contact_phone_mobile"), info.getPhoneMobile());
        // A non-empty phone_other_type becomes the row title, so the third phone shows its own
        // label; otherwise the localized "other" title is used.
        String otherType = info.getPhoneOtherType();
        addRow(rows, TYPE_PHONE, !TextUtils.isEmpty(otherType) ? otherType : title(res, resIdHelper, "detail_contact_phone_other"),
                info.getPhoneOther());

        addGroup(rows, TYPE_EMAIL, title(res, resIdHelper, "detail_contact_email"), info.getEmail(), info.getEmail2());
        addGroup(rows, TYPE_WEB, title(res, resIdHelper, "detail_contact_website"), info.getWebsite(), info.getWebsite2());
        return rows;
    }

    private static void addRow(List<ContactInfoRow> rows, int type, String title, String detail) {
        if (!TextUtils.isEmpty(detail)) {
            rows.add(new ContactInfoRow(type, title, detail));
        }
    }

    /** A subheader with the title, then one row per non-empty value; nothing when all are empty. */
    private static void addGroup(List<ContactInfoRow> rows, int type, String title, String... details) {
        boolean headerAdded = false;
        for (String detail : details) {
            if (TextUtils.isEmpty(detail)) {
                continue;
            }
            if (!headerAdded) {
                // The subheader has a null detail and is added once, just before the first
                // non-empty value.
                rows.add(new ContactInfoRow(TYPE_SUBHEADER, title, null));
                headerAdded = true;
            }
            // Each value row repeats the group title, so the title is kept even when the subheader
            // scrolls away.
            rows.add(new ContactInfoRow(type, title, detail));
        }
    }

    private static String title(Resources res, LocalizationResIdHelper resIdHelper, String key) {
        // An id of 0 means not found. Without a helper, or when the helper has no id, the key is
        // looked up by name among the app's own strings. The result is null when neither lookup
        // finds it.
        int id = resIdHelper != null ? resIdHelper.getStringResId(res, key) : 0;
        if (id == 0) {
            id = res.getIdentifier(key, "string", ApplicationDelegate.getContext().getPackageName());
        }
        return id != 0 ? res.getString(id) : null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order must match the Parcel constructor.
        out.writeInt(type);
        out.writeString(title);
        out.writeString(detail);
    }

    public static final Parcelable.Creator<ContactInfoRow> CREATOR = new Parcelable.Creator<ContactInfoRow>() {
        public ContactInfoRow createFromParcel(Parcel in) {
            return new ContactInfoRow(in);
        }

        public ContactInfoRow[] newArray(int size) {
            return new ContactInfoRow[size];
        }
    };
}
