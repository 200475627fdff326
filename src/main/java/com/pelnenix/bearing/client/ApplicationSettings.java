package com.pelnenix.bearing.client;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;

public class ApplicationSettings {

	/**
	 * Accepts a list of enabled features and decides if the feature is present, in which case it returns true.
	 * 
	 * Otherwise returns false.
	 */
	static boolean isFeatureEnabled( final String featureName, final String[] enabledFeatures ) {
		// A null array means no features are enabled; names are trimmed and compared without
		// regard to case.
		if( enabledFeatures != null )
    		for(String feature : enabledFeatures)
	    		if(feature.trim().equalsIgnoreCase(featureName))
		    		return true;
		return false;
	}

	/**
	 * Returns true if the feature in question is enabled. Checks the values found in the (arrays.xml):enabled_features variable.
	 */
	public static boolean isConfiguredFeatureEnabled( final String featureName ) {
		return isFeatureEnabled( featureName, ApplicationDelegate.getContext().getResources().getStringArray( R.array.enabled_features ) );
	}

	/**
	 * Returns true if the feature in question is enabled. If the feature is overridden this will return the result of
	 * that override. If it is not overridden it will return the value from isConfiguredFeatureEnabled.
	 */
	public static boolean isFeatureEnabled( final String featureName ) {
		// Screenshot mode forces these two features off before any debug override is consulted.
		if( "game".equals( featureName ) && PreferencesHelper.getIsScreenshotMode() )
			return false;

		if( "version_checker".equals( featureName ) && PreferencesHelper.getIsScreenshotMode() )
			return false;

		// Overrides apply only when override mode is on and the name is in the debug list;
		// otherwise the configured array decides.
		if (DebugApplicationSettings.isOverridable(featureName))
			return DebugApplicationSettings.isOverriddenFeatureEnabled(featureName);

		return isConfiguredFeatureEnabled(featureName);
	}
}
