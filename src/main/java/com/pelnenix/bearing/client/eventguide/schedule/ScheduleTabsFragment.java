package com.pelnenix.bearing.client.eventguide.schedule;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.controller.theme.ThemeUpdateableFragment;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.invitations.view.InvitationsFragment;
import com.pelnenix.bearing.client.eventguide.schedule.tabs.ScheduleTabsViewModel;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.view.StyledFloatingActionButton;
import com.pelnenix.view.StyledTabLayout;
import com.pelnenix.view.util.StyleManager;
import com.readystatesoftware.viewbadger.BadgeView;

public class ScheduleTabsFragment extends ThemeUpdateableFragment {
    public StyledFloatingActionButton fab;
    private static final String TAG = "ScheduleTabsFragment";
    BadgeView notificationBadger;
    private SchedulePagerAdapter pagerAdapter;
    public ViewPager pager;
    public StyledTabLayout tabLayout;
    int tabForSaveInstanceState = -2;

    private ContentObserver contentObserver;
    private BroadcastReceiver receiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.view_schedule_tabs_fragment, container, false);

        // Initializing the View Pager
        pager = (ViewPager) v.findViewById(R.id.pager);
        // Keeping two pages on each side alive means the three schedule tabs are not torn down and
        // rebuilt when the user swipes between them.
        pager.setOffscreenPageLimit(2); // Keep the neighbouring tabs alive
        tabLayout = (StyledTabLayout) v.findViewById(android.R.id.tabhost);
        fab = (StyledFloatingActionButton) v.findViewById(R.id.list_floating_action_button);

        fab.setOnClickListener(v1 -> {
            if (pagerAdapter != null && pagerAdapter.getCurrentFragment() instanceof MyScheduleListFragment) {
                ((MyScheduleListFragment) pagerAdapter.getCurrentFragment()).handleCreateAppointmentAction();
            }
        });

        initTabs(savedInstanceState);

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();

        // The selected position is read on the main thread and passed in as params[0]. Only the
        // settings write runs on the pool thread.
        if (Event.isNAXEventSelected() && tabLayout != null) {
            new AsyncTask<Integer, String, String>() {
                @Override
                protected String doInBackground(Integer... params) {
                    EventSetting.updateSettingsDictionary("lastTabViewedInSchedule", String.valueOf(params[0]));
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tabLayout.getSelectedTabPosition());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        configureFabVisibility();
        updateNotificationsBadgeCount();
        registerBroadcastReceiver();
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterBroadcastReceiver();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The pager field is not cleared here, so it stays non-null and onSaveInstanceState reads
        // the current item straight from the pager.
        if (pager != null) {
            tabForSaveInstanceState = pager.getCurrentItem();
        }
        notificationBadger = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pager != null) {
            outState.putInt("tab",
                    pagerAdapter.viewModel.getTab(pager.getCurrentItem()).getTabId());
        } else {
            // -2 is the field's initial value and means the view was never destroyed, so there is
            // no tab to record and "tab" is left out of the bundle.
            if (tabForSaveInstanceState == -2) {
                return;
            }
            outState.putInt("tab",
                    pagerAdapter.viewModel.getTab(tabForSaveInstanceState).getTabId());
        }
    }

    private void initTabs(Bundle savedInstanceState) {
        pagerAdapter = new SchedulePagerAdapter(Event.getSelectedEvent(), getChildFragmentManager(), getArguments());

        pager.setAdapter(pagerAdapter);

        int currentItem = 0;

        // Restored state wins over the "tab" argument, which wins over the last tab remembered for
        // the event. The first two hold tab ids and are mapped to indices, while the remembered
        // value is already an index.
        if (savedInstanceState != null) {
            currentItem = pagerAdapter.viewModel.getTabIndex(savedInstanceState.getInt("tab"));
        } else if (getArguments() != null && getArguments().get("tab") != null) {
            currentItem = pagerAdapter.viewModel.getTabIndex(getArguments().getInt("tab"));
        } else if (Event.isNAXEventSelected()) {
            String lastTabVisited = EventSetting.settingValueForName("lastTabViewedInSchedule");
            if (!TextUtils.isEmpty(lastTabVisited)) {
                // The setting holds a raw tab index, not a tab id, because onPause writes
                // getSelectedTabPosition(). If the stored text is not a number, parseInt throws.
                currentItem = Integer.parseInt(lastTabVisited);
            }
        }

        // A stored index can exceed the tab count when the tab set for this event has shrunk. For
        // example, index 2 with only two tabs falls back to 0. Negative values are not checked
        // here.
        if (currentItem >= pagerAdapter.viewModel.getTabsCount()) {
            // Fall back to the first tab when the stored index is out of range for this event
            currentItem = 0;
        }

        ScheduleTab currentTab = pagerAdapter.viewModel.getTab(currentItem);

        if (currentTab != null) {
            if (currentTab.isAddButtonSupported()) {
                fab.show();
            } else {
                fab.hide();
            }

            pager.setCurrentItem(currentItem);
        }

        // With a single tab, the tab strip is hidden and only that page is shown.
        if (pagerAdapter.viewModel.getTabsCount() == 1) {
            tabLayout.setVisibility(View.GONE);
        }

        ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(final int position) {
                getActivity().setTitle(pagerAdapter.getPageTitle(position));
                // This rebuilds the tag FragmentPagerAdapter gives its pages,
                // "android:switcher:<pager id>:<item id>", so the live child fragment can be found
                // without holding a reference to it. It uses the pager's current item rather than
                // position, which can differ while a page change is still settling.
                Fragment frg = getChildFragmentManager().findFragmentByTag(String.format("android:switcher:%d:%d",
                        Integer.valueOf(pager.getId()),
                        Long.valueOf(pagerAdapter.getItemId(pager.getCurrentItem()))));

                if (frg instanceof MultiDaysScheduleListFragment || frg instanceof InvitationsFragment) {
                    // Point the activity's intent at the selected tab's URL
                    Intent oldIntent = frg.getActivity().getIntent();
                    oldIntent.setData(Uri.parse(pagerAdapter.getNxUrl(position)));
                    frg.getActivity().setIntent(oldIntent);
                }

                ScheduleTab tab = pagerAdapter.viewModel.getTab(position);
                if (tab.isAddButtonSupported()) {
                    fab.show();
                } else {
                    fab.hide();
                }
            }

            @Override
            public void onPageScrollStateChanged(final int state) {
                switch (state) {
                    // The button hides while a page is being dragged or settling. When scrolling
                    // stops, it reappears only if the tab it lands on supports adding.
                    case ViewPager.SCROLL_STATE_DRAGGING: //1
                    case ViewPager.SCROLL_STATE_SETTLING: //2
                        fab.hide();
                        break;
                    case ViewPager.SCROLL_STATE_IDLE: //0
                        if (pagerAdapter.viewModel.getTab(pager.getCurrentItem()).isAddButtonSupported()) {
                            fab.show();
                        } else {
                            fab.hide();
                        }
                        break;
                }
            }
        };

        // The title is set once for the starting tab. onPageSelected keeps it in step afterwards.
        getActivity().setTitle(pagerAdapter.getPageTitle(pager.getCurrentItem()));

        pager.addOnPageChangeListener(pageChangeListener);
        tabLayout.setupWithViewPager(pager);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        updateTabs();
    }

    private void registerBroadcastReceiver() {
        if (contentObserver == null) {
            // A null handler means onChange is called on a binder thread rather than the main
            // thread. The badge update only starts an AsyncTask from there.
            contentObserver = new ContentObserver(null) {
                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    super.onChange(selfChange, uri);
                    updateNotificationsBadgeCount();
                }
            };
        }
        Event event = ActiveEventHelper.getActiveEvent(this);
        Uri invitationsUri = EventContentProvider.buildListUri(event, "invitations").build();
        Uri inviteesUri = EventContentProvider.buildEntityUri(event, "schedule-item-invitees").build();
        // An observer is registered only for a URI with an authority. One shared observer watches
        // both the invitations list and the invitee entities.
        if (invitationsUri.getAuthority() != null) {
            getActivity().getContentResolver().registerContentObserver(invitationsUri, false, contentObserver);
        }
        if (inviteesUri.getAuthority() != null) {
            getActivity().getContentResolver().registerContentObserver(inviteesUri, false, contentObserver);
        }

        // The receiver and observer are created once and reused across start/stop cycles. onStop
        // unregisters them so they are never registered twice.
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    configureFabVisibility();
                }
            };
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelnenix.userChanged");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);
    }

    protected void configureFabVisibility() {
        if (pagerAdapter.viewModel.getTab(pager.getCurrentItem()).isAddButtonSupported()) {
            fab.show();
        } else {
            fab.hide();
        }
    }

    public void updateNotificationsBadgeCount() {
        // The badge exists only when the event has an invitations tab, so without one there is
        // nothing to count.
        final BadgeView badger = notificationBadger;
        if (badger == null) {
            return;
        }
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                return BadgeCountHelper.getNotificationsBadgeCount();
            }

            @Override
            protected void onPostExecute(Integer result) {
                badger.setText(String.valueOf(result));
                // A count of 0 hides the badge instead of showing "0".
                if (result == 0) {
                    badger.hide();
                } else {
                    badger.show();
                }
            }
        }.execute();
    }

    @Override
    protected void updateTheme() {
        updateTabs();
    }

    private void unregisterBroadcastReceiver() {
        // This is called from onStop while the activity is still attached. The observer may never
        // have been registered if both URIs lacked an authority.
        getActivity().getContentResolver().unregisterContentObserver(contentObserver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }

    protected void updateTabs() {
        int themeBackgroundColor = ((AViewController) getActivity()).getActionBarBackgroundColor();
        int themeFontColor = ((AViewController) getActivity()).getActionBarTitleColor();

        if (tabLayout != null) {
            tabLayout.setTabTextColors(StyleManager.applyAlpha(themeFontColor, 0.7f), themeFontColor);
            tabLayout.setBackgroundColor(themeBackgroundColor);
            tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.list_section_header_base));

            // The first theme pass builds the badge and its custom tab view. Later passes only
            // recolour the existing text, so the custom view is not inflated again.
            if (notificationBadger == null) {
                initBadger(themeFontColor, StyleManager.applyAlpha(themeFontColor, 0.7f));
            } else {
                updateTabThemeWithBadge(themeFontColor, StyleManager.applyAlpha(themeFontColor, 0.7f));
            }
        }
    }

    private void initBadger(int themeFontColor, int themeFontColor2) {
        if (pagerAdapter == null) {
            return;
        }
        int invitationsTabPositionIndex = pagerAdapter.getTabPosition(R.id.invitations_tab);
        TabLayout.Tab tab = null;
        // -2 is compared against as the "tab not found" result of getTabIndex. Any other missing
        // tab is caught by getTabAt returning null.
        if (invitationsTabPositionIndex != -2) {
            tab = tabLayout.getTabAt(invitationsTabPositionIndex);
        }
        if (tab == null) {
            return;
        }

        // The tab's custom view replaces its default title, so the invitations title and the
        // selected/unselected colours have to be set here by hand.
        TextView customView = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.element_tab, tabLayout, false);
        customView.setText(getString(R.string.schedule_invitations_tab_title));
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_selected}, // selected
                new int[]{-android.R.attr.state_selected}, // unselected
        };
        int[] colors = new int[]{
                themeFontColor, // normal-alpha
                themeFontColor2 //light-alpha
        };
        customView.setTextColor(new ColorStateList(states, colors));
        tab.setCustomView(customView);

        notificationBadger = new BadgeView(getActivity(), customView, true);
        notificationBadger.setBadgeMargin(15);
        notificationBadger.setBadgeBackgroundColor(getResources().getColor(R.color.badge_count_bg));
        notificationBadger.setTextColor(getResources().getColor(R.color.badge_count_text));
        // BadgeView wraps the target text view in a new parent. That parent, not the text view,
        // has to become the tab's custom view.
        tab.setCustomView((View) notificationBadger.getParent());

        // The custom view does not pick up the tab's current selection, so the selected state is
        // set when the invitations tab is already showing.
        if (pager != null && pager.getCurrentItem() == invitationsTabPositionIndex) {
            ((View) notificationBadger.getParent()).setSelected(true);
        }
    }

    private void updateTabThemeWithBadge(int themeFontColor, int themeFontColor2) {
        if (notificationBadger == null) {
            return;
        }
        // The badge target is the TextView passed to BadgeView in initBadger.
        TextView customView = (TextView) notificationBadger.getTarget();
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_selected}, // selected
                new int[]{-android.R.attr.state_selected}, // unselected
        };
        int[] colors = new int[]{
                themeFontColor, // normal-alpha
                themeFontColor2 //light-alpha
        };
        customView.setTextColor(new ColorStateList(states, colors));
    }

    public static class SchedulePagerAdapter extends FragmentPagerAdapter {

        private ScheduleTabsViewModel viewModel;
        private Fragment currentFragment;
        private Bundle args;

        public SchedulePagerAdapter(Event event, FragmentManager fm, Bundle savedInstanceState) {
            super(fm);
            viewModel = new ScheduleTabsViewModel(event);
            this.args = savedInstanceState;
        }

        private Fragment getCurrentFragment() {
            return currentFragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            ScheduleTab tab = viewModel.getTab(position);
            return ApplicationDelegate.getContext().getString(tab.getTitleId());
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every page as changed whenever
            // notifyDataSetChanged is called, so pages are re-created instead of kept.
            return SchedulePagerAdapter.POSITION_NONE;
        }

        private String getNxUrl(int position) {
            return viewModel.getTab(position).getNxUrl();
        }

        @Override
        public Fragment getItem(int position) {
            ScheduleTab tab = viewModel.getTab(position);
            Fragment fragment = null;
            Bundle bundle = new Bundle();

            // Each tab id maps to its own fragment type. Only the schedule list gets the filter
            // query from the fragment arguments, and the invitations list is flagged as opened
            // from the schedule.
            switch (tab.tabId) {
                case R.id.my_schedule_tab:
                    fragment = new MyScheduleListFragment();
                    break;
                case R.id.schedule_tab:
                    fragment = new ScheduleListFragment();
                    if (args != null) {
                        bundle.putString("filterQueryString", args.getString("filterQueryString"));
                    }
                    break;
                case R.id.invitations_tab:
                    fragment = new InvitationsFragment();
                    bundle.putBoolean("from_schedule", true);
                    break;
                default:
                    // show nothing for an unknown tab
                    break;
            }

            // For an unknown tab id, getItem returns null with no arguments set.
            if (fragment != null) {
                fragment.setArguments(bundle);
            }

            return fragment;
        }

        @Override
        public void setPrimaryItem(final ViewGroup container, final int position, final Object object) {
            // The page the pager reports as primary is tracked so the floating button can forward
            // its click to the visible My Schedule fragment.
            if (object != null && getCurrentFragment() != object) {
                this.currentFragment = ((Fragment) object);
            }
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public int getCount() {
            return viewModel.getTabs().size();
        }

        public int getTabPosition(int invitationsTabId) {
            return viewModel.getTabIndex(invitationsTabId);
        }
    }
}
