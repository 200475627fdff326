/*
 * Loads the event's contacts from the local database into a list of items for display, in some
 * cases after asking the contact sharing handler to refresh them from the server. Two flags choose
 * which status filter applies, and a search term adds an OR across name, job, organization and
 * location columns. A header item at the top can summarize pending requests. The load moves
 * through the base model's didStartLoad and didFinishLoad, and the item list travels through a
 * Parcel as a parcelable array.
 */
package com.pelnenix.bearing.client.eventguide.contacts.viewmodel;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.contactsharing.ContactSharingHandler;
import com.pelnenix.bearing.client.eventguide.contacts.item.ContactItem;
import com.pelnenix.bearing.client.eventguide.contacts.item.IContactItem;
import com.pelnenix.bearing.client.eventguide.contacts.item.PendingContactsHeader;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.BadgeCounter;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContactsModel extends Model<List<IContactItem>> implements android.os.Parcelable {
    private static final String TAG = ContactsModel.class.getSimpleName();

    /**
     * Same column list as the loader-based view model. It is fixed at class load, so whether the
     * custom fields column is included depends on the flag at that time.
     */
    private static final List<String> SEARCH_FIELDS = new ArrayList<>();

    static {
        SEARCH_FIELDS.add("first_name");
        SEARCH_FIELDS.add("last_name");
        SEARCH_FIELDS.add("display_name");
        SEARCH_FIELDS.add("suffix");
        SEARCH_FIELDS.add("job_title");
        SEARCH_FIELDS.add("organization_name");
        SEARCH_FIELDS.add("city");
        SEARCH_FIELDS.add("state");
        if (ApplicationSettings.isFeatureEnabled("custom_attendee_fields")) {
            SEARCH_FIELDS.add("custom_fields_search_data");
        }
    }

    /**
     * Filter Where Clauses
     **/
    public static final String PENDING_CONTACTS_WHERE_CLAUSE =
            String.format(" %s == '%s' ",
                    "status",
                    Contact.Status.pending);
    /**
     * Default list filter: accepted or requested contacts. Package-visible so MyContactsViewModel
     * can use it as its signed-in base selection.
     */
    static final String ACCEPTED_OR_REQUESTED_CONTACTS_WHERE_CLAUSE =
            String.format(" (%s == '%s' OR %s == '%s') ",
                    "status",
                    Contact.Status.accepted,
                    "status",
                    Contact.Status.requested);

    /**
     * Accepted or requested contacts whose source is scan. Used for signed-out users here and in
     * MyContactsViewModel.
     */
    static final String SCANNED_CONTACTS_WHERE_CLAUSE =
            String.format("( %s ) AND  ( %s  = '%s' ) ",
                    ACCEPTED_OR_REQUESTED_CONTACTS_WHERE_CLAUSE,
                    "source", "scan");

    private static final String ONLY_SCANNED_CONTACTS_WHERE_CLAUSE =
            String.format(" %s == '%s' ",
                    "source",
                    "scan");

    private static final String CONFIRMED_CONTACTS_WHERE_CLAUSE =
            String.format(" %s OR %s == '%s' ",
                    ONLY_SCANNED_CONTACTS_WHERE_CLAUSE,
                    "status",
                    Contact.Status.accepted);

    private static final String ACCEPTED_CONTACTS_WHERE_CLAUSE =
            String.format(" %s = '%s' OR  %s IS NULL and  %s IS NOT NULL",
                    "status",
                    Contact.Status.accepted,
                    "status",
                    "shared_or_received");
    /** END Filter Where Clauses **/

    private boolean loadPendingContacts = false;
    /**
     * If both flags are set, getContacts uses the pending filter, while the confirmed flag still
     * skips the server refresh and the pending header.
     */
    private boolean loadConfirmedContacts = false;

    private ContactSharingHandler handler = new ContactSharingHandler();

    /**
     * getData returns this same list, so callers see later clears and additions.
     */
    private final List<IContactItem> data = new ArrayList<>();
    private String search;
    private String[] whereArgs;

    public ContactsModel() {
        super();
    }

    public ContactsModel(Parcel source) {
        super();
        readFromParcel(source);
    }

    public void setLoadPendingContacts(boolean loadPendingContacts) {
        this.loadPendingContacts = loadPendingContacts;
    }

    public void setLoadConfirmedContacts(boolean loadConfirmedContacts) {
        this.loadConfirmedContacts = loadConfirmedContacts;
    }

    /**
     * Builds "( status filter ) and ( search clause )" and queries Contact with it. whereArgs is
     * reset first because getContactSearchWhereClause sets it only for a non-empty term; without
     * the reset, an earlier search's arguments would be sent with this clause.
     */
    private List<Contact> getContacts(String searchTerm) {

        StringBuilder where = new StringBuilder();

        where.append("( ")
             .append(loadPendingContacts    ? PENDING_CONTACTS_WHERE_CLAUSE :
                     loadConfirmedContacts  ? ACCEPTED_CONTACTS_WHERE_CLAUSE :
                                              ACCEPTED_OR_REQUESTED_CONTACTS_WHERE_CLAUSE)
             .append(") ");

        whereArgs = null;

        if ( ! TextUtils.isEmpty( searchTerm ) )
            where.append(" and (" + getContactSearchWhereClause(searchTerm) + ") ");

        // Sorts by the upper-cased concatenation of first name, last name and suffix, with nulls
        // read as empty, so letter case does not change the order.
        String sortOrder = "(COALESCE(UPPER(first_name),'') || COALESCE(UPPER(last_name),'')" +
                                    " || COALESCE(UPPER(suffix),'')) ASC";
        return Contact.findByCriteria(Contact.class, where.toString(), whereArgs, sortOrder);
    }

    private void addContacts(List<Contact> contacts) {
        for (Contact contact : contacts)
            this.data.add(new ContactItem(contact));
    }

    public List<IContactItem> getData() {
        return data;
    }

    @Override
    public int getCount() {
        return this.data.size();
    }

    @Override
    public IContactItem getItem(int index) {
        return this.data.get(index);
    }

    @Override
    public void loadWithMore(boolean more) {
        // A call made while the state is loading returns at once without starting another load.
        if (ModelState.loading == this.getState()) {
            return;
        }
        this.didStartLoad();

        // Both outcomes of the refresh reload from the local database, so an error still shows
        // what was stored. A success with no selected event ends the load without reading the
        // database.
        HttpClientResultCallback callback = new HttpClientResultCallback() {
            @Override
            public void didStartRequest() {
            }
            @Override
            public void didFinishRequest(int code, HttpHeaders headers, Object object) {
                if ( Event.getSelectedEvent() == null ) {
                    ContactsModel.this.didFinishLoad();
                    return;
                }

                ContactsModel.this.loadData();
            }

            @Override
            public void didFinishWithError(HubError error) {
                ContactsModel.this.loadData();
            }
        };

        // Signed-in users: the confirmed list reads local data directly, and every other list
        // refreshes from the server first. Signed-out users see only scanned contacts.
        if ( AuthenticationHelper.isAuthenticated() ) {
            if ( loadConfirmedContacts ) {
                loadData();
            } else {
                handler.refreshContacts(callback);
            }
        } else {
            loadScannedContacts( );
        }
    }

    @Override
    protected void readFromParcel(Parcel source) {
        super.readFromParcel(source);
        // Items are appended to the existing list, not put in its place. Each element must be an
        // IContactItem, or the cast throws ClassCastException.
        List<Parcelable> list = Arrays.asList(source.readParcelableArray(null));
        for (Parcelable aList : list) {
            this.data.add((IContactItem) aList);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The empty array only fixes the element type; toArray allocates one of the right size.
        IContactItem[] jobs = new IContactItem[0];
        jobs = this.data.toArray(jobs);
        dest.writeParcelableArray(jobs, flags);
    }

    /**
     * Returns the QR scanned contacts matching the given search term.
     */
    public List<Contact> getQRScannedContacts(String searchTerm) {

        // Example: with a term and the flag off, the where string is the scanned clause plus " and
        // (" and eight OR'd column tests, and whereArgs holds eight matching values.
        StringBuilder where = new StringBuilder();
        where.append(SCANNED_CONTACTS_WHERE_CLAUSE);
        whereArgs = null;

        if ( !TextUtils.isEmpty( searchTerm ) )
            where.append(" and (" + getContactSearchWhereClause(searchTerm) + ") ");

        String sortOrder = "(COALESCE(UPPER(first_name),'') || COALESCE(UPPER(last_name),'') || COALESCE(UPPER(suffix),'')) ASC";
        return Contact.findByCriteria(Contact.class, where.toString(), whereArgs, sortOrder);
    }

    /**
     * For a null or empty term, returns null and leaves whereArgs untouched. Otherwise it replaces
     * whereArgs with one bounded like value per column, in the same order as the OR'd column
     * tests, and the caller reads whereArgs after this returns.
     */
    protected String getContactSearchWhereClause(String searchTerm){
        String clause = null;

        if(!TextUtils.isEmpty(searchTerm)){
            StringBuilder where = new StringBuilder();
            whereArgs = new String[SEARCH_FIELDS.size()];

            for( int i=0; i<SEARCH_FIELDS.size(); i++ ) {

                if( where.length() > 0 )
                    where.append( " OR " );

                where.append(SEARCH_FIELDS.get(i)).append(DatabaseQueryHelper.getBoundedLikeStatement());
                whereArgs[i] = DatabaseQueryHelper.getBoundedLikeValue(searchTerm);
            }

            clause = where.toString();
        }
        return clause;
    }

    public int getPendingContactsCount(){
        String query = String.format("select count(*) as %s from %s where %s = '%s' ",
                                     "row_count", "contacts",
                                     "status", Contact.Status.pending);
        List<ContentValues> result = StorageManager.getInstance().getDatabaseQueryHelper().resultsForQuery(query);
        // When the query returns no rows, the count is 0.
        return result.size() > 0 ? result.get(0).getAsInteger("row_count") : 0;
    }

    public boolean hasPendingContacts() {
        return getPendingContactsCount() > 0;
    }

    protected void loadData( ) {

        this.data.clear();

        // The header appears only on the main list, never on the confirmed or pending-only views,
        // and only when at least one pending request exists. The count query runs twice here: once
        // inside hasPendingContacts and again for the badge text.
        if (!loadConfirmedContacts && hasPendingContacts() && !loadPendingContacts) {
            int pendingRequestCount = getPendingContactsCount();
            this.data.add(new PendingContactsHeader(BadgeCounter.getCountString(pendingRequestCount)));
        }

        // search is passed as it stands; when it is null or empty, only the status filter applies.
        this.addContacts( getContacts( search ) );
        this.didFinishLoad();
    }

    protected void loadScannedContacts( ) {

        this.data.clear();
        this.addContacts(getQRScannedContacts(search));
        this.didFinishLoad();
    }

    @Override
    public boolean isEmpty() {
        return this.data.isEmpty();
    }

    @Override
    public boolean hasMore() {
        // True only while loading or awaiting a reload; every other state reports no more data.
        return this.getState() != ModelState.error && (this.getState() == ModelState.loading || this.getState() == ModelState.needsReload);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * createFromParcel rebuilds through the Parcel constructor, which restores the base state and
     * then appends the stored items.
     */
    public static final Parcelable.Creator<ContactsModel> CREATOR
            = new Parcelable.Creator<ContactsModel>() {
        public ContactsModel createFromParcel(Parcel in) {
            return new ContactsModel(in);
        }

        public ContactsModel[] newArray(int size) {
            return new ContactsModel[size];
        }
    };
}
