/*
 * Presents the game rules page by inflating a layout and wiring its learn-more button to a static
 * helper. The helper runs a small AsyncTask on the shared thread pool.
 */
package com.pelnenix.bearing.game;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;

/**
 * Fragment shown on the 'Game Rules' page.
 */

public class RulesFragment extends BaseGameFragment {
  /**
   * Resolved once, when the class is initialised, from the application-wide context.
   */
  public static final String TITLE = ApplicationDelegate.getContext().getResources().getString(R.string.game_rules_title);

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.game_page_layout, container, false);

    initLearnMoreButton(view);

    return view;
  }

  @Override
  String getTitle() {
    return TITLE;
  }

  private void initLearnMoreButton(View view) {
    // The layout must contain this button; if it does not, setting the listener throws.
    Button learnMoreButton = (Button) view.findViewById(R.id.learn_more_button);

    learnMoreButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
          // getActivity() is null if the fragment has been detached by the time of the click.
          loadRulesPageDetail(RulesFragment.this.getActivity());
      }
    });
  }

  /**
   * Static, so it can be called with any activity, without a fragment instance.
   */
  public static void loadRulesPageDetail(final Activity activity) {
    new AsyncTask<Void, Void, Boolean>() {

      @Override protected Boolean doInBackground(Void... params) {
        return true;
      }

      @Override protected void onPostExecute(Boolean canDisplayLoginButton) {
        if (!canDisplayLoginButton) {
          return;
        }
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }
}
