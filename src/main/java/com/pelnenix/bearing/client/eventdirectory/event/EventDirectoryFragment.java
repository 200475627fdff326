package com.pelnenix.bearing.client.eventdirectory.event;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.R;

/**
 * The event directory's content: the current and upcoming events and the past events, each a
 * list on its own tab. A search runs in both lists; resetting clears it.
 */
public class EventDirectoryFragment extends Fragment {

    private ViewPager pager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.event_directory_fragment, container, false);
        pager = (ViewPager) view.findViewById(R.id.event_directory_pager);
        pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Position 0 is the current and future list; any other position is the past list.
                // getCount keeps this at two.
                return position == 0 ? new CurrentAndFutureEventsListFragment() : new PastEventsListFragment();
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position == 0 ? R.string.directory_tab_current_and_future : R.string.directory_tab_past);
            }
        });
        ((TabLayout) view.findViewById(R.id.event_directory_tabs)).setupWithViewPager(pager);
        return view;
    }

    /** Shows the events matching the query in both lists. */
    public void doSearch(String query) {
        // Only lists the pager has already created receive the query; one not yet created does
        // not. getFragments() may contain nulls, which instanceof skips.
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment instanceof BaseEventListFragment) {
                ((BaseEventListFragment) fragment).doSearch(query);
            }
        }
    }

    /** Back to the unfiltered lists. */
    public void resetList() {
        // A null query stands for no filter.
        doSearch(null);
    }
}
