/*
 * Drives the My Contacts list from loader cursors. It supplies the base selection according to
 * sign-in state, passes loaded cursors to the recycler adapter, and gives the adapter a listener
 * for row actions. The constructor installs that listener right away, so the adapter passed in
 * must be non-null. Empty-state answers come straight from the adapter.
 */
package com.pelnenix.bearing.client.eventguide.contacts.viewmodel;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.contactsharing.ContactSharingHandler;
import com.pelnenix.bearing.client.eventguide.contacts.IMyContactsAction;
import com.pelnenix.bearing.client.eventguide.contacts.view.adapter.MyContactsListRecyclerAdapter;
import com.pelnenix.bearing.client.eventguide.contacts.view.fragment.PendingContactsListFragment;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;

public class MyContactsViewModel extends BaseContactsViewModel{

    private MyContactsListRecyclerAdapter adapter;
    private IMyContactsAction myContactsActionListener;

    public MyContactsViewModel(MyContactsListRecyclerAdapter adapter) {
        this.adapter = adapter;
        this.adapter.setMyContactsActionListener(getMyContactsActionListener());
    }

    public void onPendingContactsLoadFinished(Cursor data) {
        adapter.swapPendingContactsCursor(data);
    }

    /**
     * On loader reset the pending cursor is cleared, so the adapter keeps no reference to a cursor
     * the loader is releasing.
     */
    public void onPendingContactsLoaderReset() {
       adapter.swapPendingContactsCursor(null);
    }

    @Override
    public String getBaseSelection() {
        String baseSelection;
        // Signed in: accepted or requested contacts. Signed out: only scanned ones, which must
        // also be accepted or requested.
        if(AuthenticationHelper.isAuthenticated()){
            baseSelection = ContactsModel.ACCEPTED_OR_REQUESTED_CONTACTS_WHERE_CLAUSE;
        }else{
            baseSelection = ContactsModel.SCANNED_CONTACTS_WHERE_CLAUSE;
        }
        return baseSelection;
    }

    /**
     * Created once on first use and reused afterwards, so every call returns the same listener.
     */
    private IMyContactsAction getMyContactsActionListener() {
        if(myContactsActionListener == null){
            myContactsActionListener = new MyContactsActionListener();
        }
        return myContactsActionListener;
    }

    public void swapCursor(Cursor data) {
        adapter.swapCursor(data);
    }

    /**
     * The inverse of the adapter's empty-state check.
     */
    public boolean hasAcceptedContacts() {
        return !adapter.shouldShowEmpty();
    }

    public boolean shouldShowEmpty() {
        return adapter.shouldShowEmpty();
    }

    private class MyContactsActionListener implements IMyContactsAction{

        @Override
        public void openPendingContactsList(Context context) {
            // Other context types are ignored, because the fragment needs the support fragment
            // manager. The pending list replaces whatever fills R.id.container and is added to the
            // back stack, so Back brings back the previous content.
            if(context instanceof FragmentActivity){
                FragmentActivity activity = (FragmentActivity) context;
                PendingContactsListFragment fragment = new PendingContactsListFragment();
                FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.container, fragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        }

        @Override
        public void openContactDetail(Context context, String contactOid) {
            // A null or empty oid does nothing. Otherwise the contact's nx URL is turned into an
            // activity intent, which is started from the given context.
            if ( ! TextUtils.isEmpty( contactOid ) ) {
                ContactSharingHandler handler = new ContactSharingHandler();
                String nxUrl = handler.getNxUrlForContact(contactOid);
                Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(context, nxUrl);
                context.startActivity(intent);
            }
        }

    }
}
