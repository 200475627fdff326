/*
 * Hosts the schedule screens and picks a fragment from the host of the intent's data URI:
 * activities, the user's own schedule, or invitations. The own-schedule screen uses nested tabs
 * only when attendee appointments are enabled both in the app settings and for the event. The
 * chosen fragment receives a bundle of tab and filter values plus every intent extra, and it
 * replaces the container's content. A new intent is ignored when its URI equals the current one or
 * resolves to the same tab key, so reopening the same tab does not rebuild the fragment.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.myschedule.fragment.MyScheduleTabsController;
import com.pelnenix.bearing.client.eventguide.myschedule.fragment.NestedMyScheduleTabsController;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.widget.GuideActivity;

public class ScheduleActivity extends GuideActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation; after a recreation, the fragment manager restores the fragment
        // already in the container.
        if (savedInstanceState == null){
            openFragment(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Compares the current intent's URI with the new one before setIntent replaces it.
        if (scheduleNxUrlCompare(getIntent().getData(), intent.getData())){
            return;
        }
        setIntent(intent);
        openFragment(intent);
    }

    private void openFragment(Intent intent) {
        Fragment scheduleFragment = null;

        // The intent must carry a data URI with a host; that host selects the branch below.
        String uriHost = intent.getData().getHost();
        Bundle bundle = new Bundle();

        if (uriHost.equals(getString(R.string.cc_data_host_schedule_activities))) {
            setTitle(getString(R.string.schedule_schedule_tab_title));
            scheduleFragment = new ScheduleTabsFragment();
            String tabKeyString = intent.getData().getQueryParameter("tab");
            if (tabKeyString != null){
                // An integer "tab" query value is passed as an int; a tab name is passed as a string.
                try {
                    intent.putExtra("tab", Integer.parseInt(tabKeyString));
                } catch (NumberFormatException e) {
                    intent.putExtra("tab", tabKeyString);
                }
            }
            // getIntent() is the intent being opened here, because onNewIntent calls setIntent
            // before openFragment.
            bundle.putString("filterQueryString", getIntent().getDataString());
        } else if (uriHost.equals(getString(R.string.cc_data_host_schedule_myschedule))) {
            setTitle(getString(R.string.schedule_my_schedule_tab_title));
            if(ApplicationSettings.isFeatureEnabled("attendee_appointments") && Event.isFeatureEnabled(Event.Feature.ATTENDEE_APPOINTMENTS)){
                scheduleFragment = new NestedMyScheduleTabsController();
            } else {
                scheduleFragment = new MyScheduleTabsController();
            }
            // The own-schedule controllers receive the tab title string as their tab key.
            bundle.putString("tab", getString(R.string.schedule_my_schedule_tab_title));
        } else if (uriHost.equals(getString(R.string.cc_data_host_invitations))) {
            setTitle(getString(R.string.schedule_invitations_tab_title));
            scheduleFragment = new ScheduleTabsFragment();
            // The invitations screen receives the tab's view id as an int, not a name.
            bundle.putInt("tab", R.id.invitations_tab);
        }

        // An unrecognised host leaves scheduleFragment null, and nothing is replaced.
        if (scheduleFragment != null) {
            if(intent.getExtras() != null) {
                // Extras are copied last, so an extra named tab overrides any tab value put in the
                // bundle above. This includes the value parsed from the query.
                bundle.putAll(intent.getExtras());
            }
            scheduleFragment.setArguments(bundle);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // The fragment is tagged with the data URI string.
            transaction.replace(R.id.container, scheduleFragment, getIntent().getData().toString());
            transaction.commit();
        }
    }

    /**
     * True when both URIs are null, when they are equal, or when they give the same tab key. For
     * example, ?tab=My%20Schedule and ?tab=myschedule both give the key myschedule. When only one
     * URI is null, the result is false.
     */
    public boolean scheduleNxUrlCompare(Uri target, Uri local){

        //check for null
        if ((target == null)&&(local == null)){
            return true;
        }else if ((target == null)||(local == null)){
            return false;
        }

        //check for full uri match
        if (target.equals(local)){
            return true;
        }

        //check against hosts third (all of the checks will be based on the query parameter 'tab', not the host)
        return (getTabKeyFromNxUrl(target).equals(getTabKeyFromNxUrl(local)));
    }

    /*
    Tab get its key from the query parameter, these keys, therefore, become the comparison point.
     */
    public String getTabKeyFromNxUrl(Uri tabUri) {
        // A null URI gives a null key.
        if (tabUri == null){
            return null;
        }

        if (tabUri.getQueryParameter("tab") != null){
            return tabUri.getQueryParameter("tab").toLowerCase().replaceAll("\\s+",""); //strips all white space to simulate the key lookup behavior.
        }
        //failed to get query parameter 'tab', try for host name match
        String tabUriString = tabUri.toString().toLowerCase();
        // Without a tab parameter, the key is the lowercase host resource found after "://".
        // Invitations is checked first, then my schedule, and any other URI falls back to the
        // activities host.
        if (tabUriString.contains("://" + getResources().getString(R.string.cc_data_host_invitations).toLowerCase())){
            return getResources().getString(R.string.cc_data_host_invitations).toLowerCase();
        } else if (tabUriString.contains("://" + getResources().getString(R.string.cc_data_host_schedule_myschedule).toLowerCase())){
            return getResources().getString(R.string.cc_data_host_schedule_myschedule).toLowerCase();
        }
        return getResources().getString(R.string.cc_data_host_schedule_activities).toLowerCase();
    }
}
