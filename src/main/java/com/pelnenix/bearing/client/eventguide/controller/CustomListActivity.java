/*
 * Shows one list screen in R.id.container, choosing the fragment class from the host of the
 * intent's data Uri and handing the Uri's query parameters and the intent extras to it as
 * arguments. A fresh launch opens the fragment without a back stack entry, and each later intent
 * pushes its fragment unless its Uri equals the one held in the static data field. data survives
 * recreation through the saved state and is cleared on back. After every change the banner slot is
 * updated: on phones a BannerFragment is shown only while a CustomListFragment is displayed and is
 * removed otherwise.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.banner.BannerFragment;
import com.pelnenix.bearing.client.eventguide.contacts.export.DuplicateContactListExportFragment;
import com.pelnenix.bearing.client.eventguide.contacts.view.fragment.MyContactsListFragment;
import com.pelnenix.bearing.client.eventguide.controller.attendeelist.ui.AttendeeListFragment;
import com.pelnenix.bearing.client.eventguide.map.list.ItemsAtLocationFragment;
import com.pelnenix.bearing.client.eventguide.schedule.BaseScheduleListFragment;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.bearing.widget.GuideActivity;

import java.util.Enumeration;
import java.util.Hashtable;

public class CustomListActivity extends GuideActivity {

    // Uri of the content currently shown; used to skip intents for the same content.
    private static Uri data;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // We always want the activity to open, but we only want the fragment transaction to run if this is fired from
        // a fresh intent. This is needed for when the app recreates this activity when dealing with low memory
        // scenarios.
        if (savedInstanceState == null) {
            data = getIntent().getData();
            openFragment(getIntent(), false);
        } else {
            // On recreation the fragment manager already holds the fragments, so only the Uri is
            // restored; it stays null if it was null when saved, because onSaveInstanceState
            // writes it only when set.
            data = savedInstanceState.getParcelable("saved_data");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (data != null) {
            outState.putParcelable("saved_data", data);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // This is required to stop onNewIntent from fetching the very first intent to launch this activity
        setIntent(intent);

        // The check must run before data is overwritten below, since it compares the new Uri with
        // the one currently shown.
        if (isSameIntent(intent)) {
            return;
        }

        data = intent.getData();
        // Later intents go on the back stack so that Back returns to the list that opened them.
        openFragment(intent, true);
    }

    @Override
    public void onBackPressed() {
        // The count is read before super.onBackPressed() pops the stack; a count of 0 means there
        // was nothing to pop and the default handling closes the activity instead.
        final int count = getSupportFragmentManager().getBackStackEntryCount();
        super.onBackPressed();

        if (count > 0) {
          // After the pop the container holds the previous fragment, so the banner is re-evaluated
          // for it.
          checkShouldShowBannerFragment(getSupportFragmentManager().findFragmentById(R.id.container));
        }

        // Clearing data lets the same Uri be opened again after going back, instead of being
        // dropped by isSameIntent.
        data = null;
    }

    private boolean isSameIntent(Intent intent) {
        // Two Uris count as the same only when both are non-null and compareTo finds their string
        // forms equal.
        return data != null && intent.getData() != null && data.compareTo(intent.getData()) == 0;
    }

    private void openFragment(Intent intent, boolean addToStack) {
        // Without a data uri there is no host to choose the fragment by.
        if (intent.getData() == null) {
            return;
        }

        String host = intent.getData().getHost();
        Fragment newFragment = null;

        // An unknown host leaves newFragment null, so no transaction runs and the banner check
        // below removes any banner. Two of the hosts open the same MyContactsListFragment class.
        if (host.equals(getString(R.string.cc_data_host_custom_list))) {
            newFragment = new CustomListFragment();
        } else if (host.equals(getString(R.string.cc_data_host_contacts))) {
            newFragment = new MyContactsListFragment();
        } else if (host.equals(getString(R.string.cc_data_host_contacts_export))) {
            newFragment = new MyContactsListFragment();
        } else if(host.equals(getString(R.string.cc_data_host_duplicate_contact_export)))
        {
            newFragment = new DuplicateContactListExportFragment();
        } else if (host.equals(getString(R.string.cc_data_host_leads_list))) {
            newFragment = new LeadScanningFragment();
        } else if (host.equals(getString(R.string.cc_data_host_attendees))) {
            newFragment = new AttendeeListFragment();
        } else if (host.equals(getString(R.string.cc_data_host_items_at_location))) {
            newFragment = new ItemsAtLocationFragment();
        } else if (host.equals(getString(R.string.cc_data_host_multi_level_list))) {
            newFragment = new MultilevelListFragment();
        } else if (host.equals(getString(R.string.cc_data_host_filtered_schedule_activities))) {
            newFragment = new BaseScheduleListFragment();
        }

        if (newFragment != null) {
            String query = intent.getDataString();

            // The full data string is passed to the parser; because the result is a Hashtable, a
            // key that appears twice reaches the fragment only once.
            Hashtable<String, String> paramsTable = NavigatorUrl.parseQueryParameters(query);
            Enumeration<String> keys = paramsTable.keys();

            Bundle args = new Bundle();

            String key;
            while (keys.hasMoreElements()) {
                key = keys.nextElement();
                args.putString(key, paramsTable.get(key));
            }

            // Pass along any extra data of the intent to the fragment.
            if (intent.getExtras() != null){
                Bundle leadIdExtraData = intent.getExtras();
                // All extras go into one nested bundle under this key, so the fragment reads them
                // apart from the query parameters.
                args.putBundle("com.pelnenix.extraData", leadIdExtraData);

            }

            newFragment.setArguments(args);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // The tag is the Uri of this intent, which each caller stores in data before calling
            // openFragment.
            ft.replace(R.id.container, newFragment, data.toString());

            // The back stack should reflect the order the chain of actions occurred on.
            if (addToStack && getSupportFragmentManager().findFragmentByTag(data.toString()) == null) {
                // findFragmentByTag runs before commit, so it only finds an earlier fragment with
                // this Uri; in that case no extra back stack entry is added.
                ft.addToBackStack(null);
            }
            ft.commit();
        }
        
        // This also runs when no fragment was created, which removes the banner.
        checkShouldShowBannerFragment(newFragment);
    }

    private void checkShouldShowBannerFragment(Fragment fragement) {
        // On tablets the banner is never added or removed here.
        if (!ApplicationDelegate.isTablet()) {
            // The banner is only added when the current layout has the banner slot; otherwise any
            // banner with BANNER_TAG is removed.
            if (fragement instanceof CustomListFragment && findViewById(R.id.sm_layout_banner) != null) {
                exchangeFragmentByTag(new BannerFragment(), BannerFragment.BANNER_TAG, R.id.sm_layout_banner);
            } else {
                Fragment banner = getSupportFragmentManager().findFragmentByTag(BannerFragment.BANNER_TAG);
                if (banner != null) {
                    getSupportFragmentManager().beginTransaction().remove(banner).commit();
                }
            }
        }
    }
}
