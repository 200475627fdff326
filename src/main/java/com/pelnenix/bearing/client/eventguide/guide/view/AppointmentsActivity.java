package com.pelnenix.bearing.client.eventguide.guide.view;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.invitations.view.InvitationsFragment;
import com.pelnenix.bearing.widget.GuideActivity;

public class AppointmentsActivity extends GuideActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The fragment is added only on the first create. After recreation the FragmentManager
        // restores the existing one, so a second copy is never stacked.
        super.onCreate(savedInstanceState);

        // Show the up button in the action bar
        showUpButton();

        /*
         * On first create, create and attach the InvitationsFragment.
         */
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();

            // Create the list fragment and add it as our sole content.
            InvitationsFragment fragment = new InvitationsFragment();
            FragmentTransaction ft = fm.beginTransaction();
            // The tag lets other code look up this fragment again with findFragmentByTag.
            ft.replace(R.id.container,fragment, "invitations_fragment_tag");
            ft.commit();
        }
    }

}
