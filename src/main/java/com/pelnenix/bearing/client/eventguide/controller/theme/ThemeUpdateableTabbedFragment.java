/*
 * Base fragment that colors a FragmentTabHost's tab bar with the hosting AViewController's action
 * bar colors and refreshes a notifications badge off the main thread. onViewCreated finds the
 * badge view, applies the theme, then selects the tab stored under the saved "tab" key.
 * updateNotificationsBadgeCount asks the subclass's getNotificationsCount for the text on a
 * background thread and writes it to the badge on the UI thread.
 */
package com.pelnenix.bearing.client.eventguide.controller.theme;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.TabWidget;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.util.TabManager;

/** A base controller for a themed, tabbed controller. 
 * Extending classes have access to FragmentTabHost tabHost and TextView notificationsCountView.
 */
public abstract class ThemeUpdateableTabbedFragment extends ThemeUpdateableFragment {

	protected FragmentTabHost tabHost;
	protected TextView notificationsCountView;
    /**
     * Index of the tab to select; 0 unless the saved state holds a "tab" entry.
     */
    private int tab = 0;
    
    @Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		//get handles to views
		notificationsCountView = (TextView) view.findViewById(R.id.notifications_badge_count);
		
		updateTheme();
		
		//restore saved tab
		if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("tab")) {
            	tab = savedInstanceState.getInt("tab");
            }
        }
		tabHost = (FragmentTabHost) view.findViewById(android.R.id.tabhost);
		tabHost.setCurrentTab(tab);
	}

	
	@Override
	protected void updateTheme() {
		
		//tab view does not exist
		if (tabHost == null) {
			return;
		}
		
		//colors
		int backgroundColor = ((AViewController) getActivity()).getActionBarBackgroundColor();
		int titleColor = ((AViewController) getActivity()).getActionBarTitleColor();
		
		TabManager tabManager = new TabManager(backgroundColor,
				titleColor, getResources());
		
		TabWidget tabWidget = tabHost.getTabWidget();
		if (tabWidget != null) {
			tabManager.theme(tabWidget);
		}
		
	}
	
	/**
	 * Called from doInBackground, so implementations run off the main thread and must not touch
	 * views.
	 */
	protected abstract String getNotificationsCount();
	
	public void updateNotificationsBadgeCount() {
		
		//no badge view to update
		if (notificationsCountView == null) {
			return;
		}
		
		//spawn an update task
		new AsyncTask<Void, Void, String>() {
			
			@Override
			protected String doInBackground(Void... params) {
				return getNotificationsCount();
			}
			
			@Override
			protected void onPostExecute(String result) {
				notificationsCountView.setText(result);
			}
			
		}.execute();
	}
	
}
