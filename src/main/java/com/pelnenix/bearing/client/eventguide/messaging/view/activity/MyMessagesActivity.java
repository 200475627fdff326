/*
 * Shows the messaging screen and picks its fragment from the host of the intent's data URI. Both
 * the first creation and each new intent go through openFragment. If the host matches the inbox
 * string resource, the container gets a message list; if it matches the send-message resource, it
 * gets a compose fragment. Either fragment receives a bundle under "com.pelnenix.extraData". A
 * missing URI or an unknown host leaves whatever fragment is already shown.
 */
package com.pelnenix.bearing.client.eventguide.messaging.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.messaging.view.fragment.MyMessagesRecyclerFragment;
import com.pelnenix.bearing.client.eventguide.messaging.view.fragment.SendMessageFragment;
import com.pelnenix.bearing.widget.GuideActivity;

public class MyMessagesActivity extends GuideActivity{

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // On recreation the fragment manager restores the previous fragment itself, so replacing it
    // here would throw away its restored state.
    if (savedInstanceState == null){
      //open default fragment
      openFragment(getIntent());
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Storing the new intent means later getIntent calls see it and not the one that first started
    // the activity.
    setIntent(intent);
    openFragment(intent);
  }

  private void openFragment(Intent intent){
    if (intent.getData() == null) {
      return;
    }
    String host = intent.getData().getHost();
    Fragment fragment = null;
    Bundle fragmentArgs = new Bundle();
    if (host.equals(getString(R.string.cc_data_host_inbox))) {
      fragment = new MyMessagesRecyclerFragment();
      if (intent.getExtras() != null) {
        Bundle extras = intent.getExtras();
        fragmentArgs.putBundle("com.pelnenix.extraData", extras);
      }
    } else if (host.equals(getString(R.string.cc_data_host_send_message))) {
      fragment = new SendMessageFragment();
      // Opened from an nx url (bearing://sendMessage?messaging_user=..&messaging_channel=..) there
      // is no channel bundle: the url's parameters, which the intent carries as extras, stand for it.
      Bundle extras = intent.hasExtra("channel_bundle") ? intent.getBundleExtra("channel_bundle")
          : intent.getExtras() != null ? intent.getExtras() : new Bundle();
      fragmentArgs.putBundle("com.pelnenix.extraData", extras);
    }
    if (fragment == null) {
      return;
    }
    fragment.setArguments(fragmentArgs);
    // The replace means only one fragment is ever in the container, so opening a new intent swaps
    // the old screen out instead of stacking on it.
    getSupportFragmentManager().beginTransaction()
        .replace(R.id.container, fragment, "my_messages_fragment_tag")
        .commit();
  }
}
