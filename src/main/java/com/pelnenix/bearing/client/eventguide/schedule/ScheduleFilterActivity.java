/*
 * Hosts the filter screens in one container and swaps between a category fragment and an item
 * fragment. The filter travels between them only as a query string in the filterQueryString
 * argument, starting from the value in the launching intent. Going back from an item fragment
 * returns to the category list with that fragment's current filter instead of leaving.
 * applySelectedFilter ends the activity and returns the filter string as an OK result.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.widget.BaseToolbarActivity;

public class ScheduleFilterActivity extends BaseToolbarActivity implements ActiveEventHelper.IActiveEventContext {

    @SuppressWarnings("UnusedDeclaration")
    private static final String TAG = ScheduleFilterActivity.class.getSimpleName();

    private Event event;

    @Override
    protected int specifyContentViewId() {
        return R.layout.view_schedule_filter_activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActiveEventHelper.initActiveEvent(savedInstanceState, getIntent(), this);

        // Runs only on a fresh start. After recreation the fragment manager restores the fragment
        // already in the container, and replacing it here would reset it to the intent's original
        // filter.
        if (savedInstanceState == null) {
            Fragment fragment = new ScheduleFilterCategoryFragment();

            Bundle args = new Bundle();
            args.putString("filterQueryString",
                    getIntent().getStringExtra("filterQueryString"));
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ActiveEventHelper.saveActiveEvent(outState, this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // Routes the toolbar home button through onBackPressed, so it follows the same rule of
            // going from item screen to category screen.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.container);
        // The item fragment's filter holds the selections made there, so it is serialized into the
        // new category fragment rather than discarded.
        if(currentFragment != null && currentFragment instanceof ScheduleFilterItemFragment){
            backToFilterCategoryFragment(((ScheduleFilterItemFragment) currentFragment).getScheduleFilter());
        }
        else{
            super.onBackPressed();
        }
    }

    public void launchFilterItemFragment(String filterCategory, ScheduleFilter scheduleFilter){
        Fragment fragment = new ScheduleFilterItemFragment();

        Bundle args = new Bundle();
        // The item fragment receives the filter as a string plus the category to edit, so the two
        // screens do not share a ScheduleFilter object.
        args.putString("filterQueryString", scheduleFilter.getFilterQueryString());
        args.putString("filterCategory", filterCategory);
        fragment.setArguments(args);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, fragment)
                .commit();
    }

    public void backToFilterCategoryFragment(ScheduleFilter scheduleFilter){

        Fragment fragment = new ScheduleFilterCategoryFragment();

        Bundle args = new Bundle();
        args.putString("filterQueryString",
                scheduleFilter.getFilterQueryString());
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    public void applySelectedFilter(ScheduleFilter scheduleFilter) {
        // Records the bookmark flag and the speaker, track and tag oid counts before the result is
        // set and the activity finishes.
        AnalyticsEngine.logEventFilterApplied("activities",
                scheduleFilter.hasFilter(ScheduleFilter.FILTER_BOOKMARK),
                scheduleFilter.getOidCountForFilter(ScheduleFilter.FILTER_SPEAKER),
                scheduleFilter.getOidCountForFilter(ScheduleFilter.FILTER_TRACK),
                scheduleFilter.getOidCountForFilter(ScheduleFilter.FILTER_TAG));

        Intent newIntent = new Intent();
        newIntent.putExtra("filterQueryString", scheduleFilter.getFilterQueryString());
        setResult(RESULT_OK, newIntent);
        finish();
    }

    @Override
    public Event getActiveEvent() {
        return event;
    }

    @Override
    public void setActiveEvent(Event event) {
        this.event = event;
    }

}
