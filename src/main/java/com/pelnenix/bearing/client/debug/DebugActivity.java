/*
 * Opens one debug screen, chosen by the host of the deep link that started the activity. The
 * matching fragment goes into the container, and the intent extras are passed along as its
 * arguments.
 */
package com.pelnenix.bearing.client.debug;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.debug.fragment.DebugDatabaseFragment;
import com.pelnenix.bearing.client.debug.fragment.DebugFeatureFlagsFragment;
import com.pelnenix.bearing.client.debug.fragment.DebugGameFragment;
import com.pelnenix.bearing.client.debug.fragment.DebugImageCropperPrototype;
import com.pelnenix.bearing.client.debug.fragment.DebugImageCropperResultFragment;
import com.pelnenix.bearing.client.debug.fragment.DebugPushNotificationsFragment;
import com.pelnenix.bearing.client.debug.fragment.DebugSmartNetworkingFragment;
import com.pelnenix.bearing.client.debug.fragment.DebugSyncFragment;
import com.pelnenix.bearing.client.debug.fragment.DiagnosticFragment;
import com.pelnenix.bearing.widget.GuideActivity;

public class DebugActivity extends GuideActivity
{
    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // Runs only on a fresh start, because after a restore the fragment manager brings back the
        // earlier fragment and adding another here would stack a second one. The intent must carry
        // data, or getData().getHost() throws.
        if ( savedInstanceState == null )
        {
            // check the host name to see which debug fragment to show

            String deepLinkHostname = getIntent().getData().getHost();
            // Every host name comes from string resources, so pointing a debug link elsewhere
            // means changing the resource, not this code.
            String debugHostName = getString( R.string.cc_data_host_debug );
            String debugSmartNetworkingHostName = getString ( R.string.cc_data_host_debug_smart_networking );
            String debugSyncHostName = getString ( R.string.cc_data_host_debug_sync );
            String debugPushNotificationsHostName = getString ( R.string.cc_data_host_debug_push_notifications );
            String debugDatabase =  getString(R.string.cc_data_host_debug_database);
            String debugFeatureFlags = getString(R.string.cc_data_host_debug_feature_flags);
            String debugGame = getString(R.string.cc_data_host_debug_game);
            String imageCropperDebugger = getString(R.string.cc_data_host_debug_image_cropper_prototype);
            String imageCropperResult = getString(R.string.cc_data_host_debug_image_cropper_prototype_result);

            Fragment frag = null;

            // The hosts are compared in order and the first match wins, which matters only if two
            // resources hold the same value.
            if ( deepLinkHostname.equals( debugHostName ) )
            {
                frag = new DiagnosticFragment();
            }

            else if ( deepLinkHostname.equals( debugSmartNetworkingHostName ) )
            {
                frag = new DebugSmartNetworkingFragment();
            }

            else if ( deepLinkHostname.equals( debugDatabase ) )
            {
                frag = new DebugDatabaseFragment();
            }

            else if ( deepLinkHostname.equals ( debugPushNotificationsHostName ) )
            {
                frag = new DebugPushNotificationsFragment();
            }

            else if ( deepLinkHostname.equals(debugFeatureFlags) )
            {
                frag = new DebugFeatureFlagsFragment();
            }

            else if ( deepLinkHostname.equals(debugGame) )
            {
                frag = new DebugGameFragment();
            }

            else if ( deepLinkHostname.equals(imageCropperDebugger) )
            {
                frag = new DebugImageCropperPrototype();
            }
            else if ( deepLinkHostname.equals(imageCropperResult) )
            {
                frag = new DebugImageCropperResultFragment();
            }
            else if ( deepLinkHostname.equals( debugSyncHostName ) )
            {
                frag = new DebugSyncFragment();
            }

            // An unknown host leaves frag null, so nothing is placed in the container and the
            // screen stays empty.
            if ( frag != null )
            {
                // The intent extras become the fragment's arguments; with no extras,
                // getArguments() in the fragment returns null.
                Bundle bundle = getIntent().getExtras();

                if ( bundle != null )
                {
                    frag.setArguments( bundle );
                }

                // replace removes whatever is already in R.id.container, and the tag lets other
                // code find this fragment with findFragmentByTag.
                getSupportFragmentManager().beginTransaction()
                        .replace( R.id.container, frag, "debug_fragment_tag" )
                        .commit();
            }
        }
    }
}
