/*
 * Shows the player's game progress for the active event. Three cursor loaders (categories,
 * achievements and player progress) feed one expandable achievements adapter, and each is filtered
 * by the active event's oid. Each newly delivered cursor starts a background user lookup. For a
 * logged-in user that lookup broadcasts a user-updated event, which the receiver registered
 * between onStart and onStop answers by re-initialising the loaders. The list height is set by
 * hand from measured rows, and the list state saved in onSaveInstanceState is reapplied after
 * every load.
 */
package com.pelnenix.bearing.game;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.game.content.GameContentProvider;
import com.pelnenix.bearing.game.model.Player;
import com.pelnenix.bearing.game.widget.ExpandableAchievementsAdapter;
import com.pelnenix.view.LoadableImageView;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

public class MyProgressFragment extends BaseGameFragment implements LoaderManager.LoaderCallbacks<Cursor> {

  /**
   * Resolved once, when the class is initialised, from the application-wide context, so that
   * context must exist before this class is first touched.
   */
  public static final String TITLE = ApplicationDelegate.getContext().getResources().getString(R.string.game_my_progress_title);
  private ExpandableAchievementsAdapter achievementsAdapter;
  private ExpandableListView achievementsList;
  /**
   * When non-null, the screen was restored from saved state: this suppresses the automatic
   * first-group expansion, skips the remote refresh in onStart and makes every load reapply this
   * list state.
   */
  private Parcelable listState;
  /**
   * listPosition and itemPosition are passed together to setSelectionFromTop: the first visible
   * row, and its top offset in pixels.
   */
  private int listPosition;
  private int itemPosition;
  private View gameDisabledView;
  private View gameEnabledView;
  private BroadcastReceiver userUpdatedReceiver;
  /**
   * Boxed, and only assigned when a saved bundle exists; onStart reads it only when listState is
   * non-null, which also implies a saved bundle.
   */
  private Boolean gameDisabled;
  /**
   * Keyed by loader id, it holds the cursor each loader delivered last; onLoadFinished compares
   * against it by identity.
   */
  private final Map<Integer, Cursor> deliveredCursors = new HashMap<>();

  /**
   * Public flag that isLoggedIn() ORs with the authentication helper's answer.
   */
  public boolean isLoggedIn = false;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.game_my_progress_layout, container, false);

    achievementsList = (ExpandableListView) view.findViewById(R.id.game_progress_achievements_list);
    // The adapter is built in onCreate, which runs before onCreateView, so it is non-null here.
    achievementsList.setAdapter(achievementsAdapter);

    achievementsList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
      @Override
      public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        // The listener runs before the list toggles the group, so passing groupPosition lets the
        // measurement count that group's children as if it were already toggled.
        setListViewHeight(parent, groupPosition);
        // To continue event bubbling
        return false;
      }
    });

    // init views
    gameDisabledView = view.findViewById(R.id.game_disabled_content);
    gameEnabledView = view.findViewById(R.id.game_enabled_content);

    return view;
  }


  /**
   * Sizes the list to show every group row plus the children of groups that will be expanded. For
   * example, a group that is expanded and not clicked keeps its children, a collapsed group that
   * was clicked adds them, and an expanded group that was clicked drops them. With group -1, only
   * the groups currently expanded count.
   */
  private void setListViewHeight(ExpandableListView listView, int group) {
    ExpandableListAdapter adapter = listView.getExpandableListAdapter();
    // An exact width makes wrapping rows measure at the height they will have in layout, while an
    // UNSPECIFIED height lets each row report its full natural height.
    int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.EXACTLY);
    int totalHeight = 0;
    int childCount = 0;
    for (int i = 0; i < adapter.getGroupCount(); i++) {
      // The rows are inflated fresh, with no convertView, only to be measured; they are never
      // attached.
      View groupItem = adapter.getGroupView(i, false, null, listView);
      groupItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
      totalHeight += groupItem.getMeasuredHeight();

      if (((listView.isGroupExpanded(i)) && (i != group))
              || ((!listView.isGroupExpanded(i)) && (i == group))) {
        for (int j = 0; j < adapter.getChildrenCount(i); j++) {
          View listItem = adapter.getChildView(i, j, false, null, listView);
          listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
          totalHeight += listItem.getMeasuredHeight();
          childCount++;
        }
      }
    }

    ViewGroup.LayoutParams params = listView.getLayoutParams();
    int devicePadding = listView.getDividerHeight();
    // One divider is added per measured row. For example, 3 groups and 4 visible children with a
    // divider of 2 px add 14 px to totalHeight.
    int height = totalHeight + (devicePadding * (childCount + adapter.getGroupCount()));
    // A total below 10 px, as with no groups yet or a list not yet laid out at width 0, falls back
    // to a fixed 200 px.
    if (height < 10) {
      height = 200;
    }
    params.height = height;
    listView.setLayoutParams(params);
    listView.requestLayout();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Created before the loaders are initialised, so onLoadFinished always has an adapter to hand
    // cursors to.
    achievementsAdapter = new ExpandableAchievementsAdapter(getActivity());

    if (savedInstanceState != null) {
      listState = savedInstanceState.getParcelable("listState");
      listPosition = savedInstanceState.getInt("listPosition");
      itemPosition = savedInstanceState.getInt("itemPosition");
      // Defaults to false when the key is absent from the bundle.
      gameDisabled = savedInstanceState.getBoolean("gameDisabled", false);
    }

    // initLoader reuses a loader that already exists for the id, so after a configuration change
    // its last cursor is redelivered instead of queried again.
    loadCategories();
    loadAchievements();
    loadPlayerProgress();
  }

  @Override
  public void onStart() {
    super.onStart();

    showLoginButton();

    // Registered only while started, so user-updated broadcasts are missed between onStop and the
    // next onStart.
    registerUserUpdatedReceiver();

    // Case when screen was not full loaded before destroy (So update remote data)
    if (listState == null || gameDisabled) {
      // Runs in the background, clearing and then fetching the player for the opened event.
      this.loadRemotePlayerProgress();
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    unregisterUserUpdatedReceiver();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // achievementsList is still null when the view was never created, so only the two position
    // ints are saved then.
    if (achievementsList != null) {
      outState.putParcelable("listState", achievementsList.onSaveInstanceState());
      outState.putInt("listPosition", achievementsList.getFirstVisiblePosition());
      View view = achievementsList.getChildAt(0);
      // The top offset of the first visible child, so a partly scrolled row is restored at the
      // same pixel position.
      outState.putInt("itemPosition", view != null ? view.getTop() : 0);
    } else {
      outState.putInt("listPosition", 0);
      outState.putInt("itemPosition", 0);
    }
  }

  @Override
  String getTitle() {
    return TITLE;
  }

  private void registerUserUpdatedReceiver() {
    // A new receiver is built on every start; its reloads use initLoader, so existing loaders
    // redeliver their current cursors.
    userUpdatedReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        loadAchievements();
        loadCategories();
        loadPlayerProgress();
      }
    };

    // Local broadcasts stay within the app process, and only intents with this action string reach
    // the receiver.
    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(userUpdatedReceiver,
        new IntentFilter("com.pelnenix.userUpdated"));
  }

  private void unregisterUserUpdatedReceiver() {
    // The null check makes a second unregister harmless, and clearing the field lets the next
    // onStart register a fresh receiver.
    if (userUpdatedReceiver != null) {
      LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(userUpdatedReceiver);
      userUpdatedReceiver = null;
    }
  }

  final boolean isLoggedIn() {
    // True when either the public flag is set or the authentication helper reports a session.
    return isLoggedIn || AuthenticationHelper.isAuthenticated();
  }

  // Looks up the current user in the background for the active event
  @SuppressLint("StaticFieldLeak")
  private void showProfile() {
    Event activeEvent = ActiveEventHelper.getActiveEvent(this);
    // Null when there is no active event; it is still passed as the task's single argument.
    String oid = activeEvent != null ? activeEvent.getOid() : null;
    new AsyncTask<String, Void, Pair<User, String>>() {

      @Override
      protected Pair<User, String> doInBackground(String... strings) {
        User currentUser = User.getInstance();
        String lastAttendee = null;
        // One argument is always passed, so the length check holds; the rank-key lookup runs only
        // for a logged-in user.
        if (currentUser.isLoggedIn() && strings.length == 1) {
          lastAttendee = AuthenticationHelper.getLastAttendeeId(strings[0], currentUser.getLnrCustomerId());
          // The last attendee id found for this event and customer is turned into the adapter's
          // rank cache key.
          lastAttendee = ExpandableAchievementsAdapter.getUserRankKey(strings[0], lastAttendee);
        }
        return new Pair<>(currentUser, lastAttendee);
      }

      @Override
      protected void onPostExecute(Pair<User, String> currentUser) {
        // A logged-in user is stored and broadcast as updated, which reaches the receiver here
        // while started and reloads all three loaders; otherwise, while the fragment is still
        // added, the loaders are reloaded directly with the cached rank key cleared.
        if (currentUser.first.isLoggedIn()) {
          User.setInstance(currentUser.first);
          dispatchInternalUserUpdatedEvent();
          achievementsAdapter.setLastUserRankCacheKey(currentUser.second);
        } else if (isAdded()) {
          achievementsAdapter.setLastUserRankCacheKey(null);
          loadAchievements();
          loadCategories();
          loadPlayerProgress();
        }
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, oid);
  }

  /**
   * Shows the name as first and last name joined by one space; the rank may appear, depending on
   * the player's leaderboard visibility.
   */
  final void showUserProfile(LoadableImageView userIconView, TextView userNameView, TextView userPointsView, TextView userTotalAchievementsView, TextView userRankView, TextView userTotalCategoriesView) {
    userIconView.load(User.getInstance().getUserIcon());
    userNameView.setText(User.getInstance().getFirstName() + " " + User.getInstance().getLastName());
    userNameView.setVisibility(View.VISIBLE);
    showStats(userPointsView, userTotalAchievementsView, userRankView, userTotalCategoriesView, false);
  }

  /**
   * Shows a placeholder icon, hides the name and forces the rank to "-".
   */
  final void showDefaultProfile(LoadableImageView userIconView, TextView userNameView, TextView userPointsView, TextView userTotalAchievementsView, TextView userRankView, TextView userTotalCategoriesView) {
    userIconView.setImageResource(R.drawable.no_profile_image);
    userNameView.setVisibility(View.GONE);
    showStats(userPointsView, userTotalAchievementsView, userRankView, userTotalCategoriesView, true);
  }

  private void showStats(TextView userPointsView, TextView userTotalAchievementsView, TextView userRankView, TextView userTotalCategoriesView, boolean isDefaultUser) {
    Player player = Player.getCurrentPlayer();
    // Nothing is updated until a current player has been loaded.
    if (player == null || achievementsAdapter == null) {
      return;
    }
    userPointsView.setText(NumberFormat.getInstance().format(player.getScore()));
    // The rank is shown only for a real user who is visible on the leaderboard; in every other
    // case it is a dash.
    if (!isDefaultUser && player.isVisibleOnLeaderboard()) {
      userRankView.setText(NumberFormat.getInstance().format(player.getRank()));
    } else {
      userRankView.setText("-");
    }

    // These totals come from the cursors the adapter currently holds.
    final ExpandableAchievementsAdapter.Stats stats = achievementsAdapter.getStats();
    userTotalAchievementsView.setText(stats.getAchievementsStats());
    userTotalCategoriesView.setText(stats.getCategoriesStats());
  }

  private void showLoginButton() {
    new AsyncTask<Void, Void, Boolean>() {
      @Override protected Boolean doInBackground(Void... params) {
        return true;
      }
      @Override protected void onPostExecute(Boolean canDisplayLoginButton) {
        if (!canDisplayLoginButton) {return;}
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }


  ///////////////////////////////////////////////////////////////////////
  ///// PROGRESS
  ///////////////////////////////////////////////////////////////////////

  private void loadCategories() {
    // initLoader creates the loader with this fragment as its callbacks, or reattaches the
    // existing loader under the same id.
    getLoaderManager().initLoader(R.id.cc_game_categories_loader, null, this);
  }

  private void loadAchievements() {
    getLoaderManager().initLoader(R.id.cc_game_achievements_loader, null, this);
  }

  private void loadPlayerProgress() {
    getLoaderManager().initLoader(R.id.cc_game_player_progress_loader, null, this);
  }

  // Load the player progress from the remote server
  @SuppressLint("StaticFieldLeak")
  private void loadRemotePlayerProgress() {
    // The single argument is the opened event's oid, read from OpenedEvent rather than from
    // ActiveEventHelper.
    new AsyncTask<String, Void, Void>() {
      @Override
      protected Void doInBackground(String... strings) {
        Player.clear(strings[0]);
        Player.fetch(strings[0], true);
        return null;
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new OpenedEvent().getOid());
  }

  final void showGameDisabledScreen() {
    // The null checks cover calls made before onCreateView has set these views.
    if (gameDisabledView != null) gameDisabledView.setVisibility(View.VISIBLE);
    if (gameEnabledView != null) gameEnabledView.setVisibility(View.GONE);
  }

  final void showProgress() {
    if (gameDisabledView != null) gameDisabledView.setVisibility(View.GONE);
    if (gameEnabledView != null) gameEnabledView.setVisibility(View.VISIBLE);
    if (getLoaderManager() != null) {
      // restartLoader discards the existing progress loader and queries again. The new cursor then
      // differs from the stored one in deliveredCursors and triggers another profile lookup.
      getLoaderManager().restartLoader(R.id.cc_game_player_progress_loader, null, this);
    }
  }

  ///////////////////////////////////////////////////////////////////////
  ///// LOADER CALLBACKS
  ///////////////////////////////////////////////////////////////////////

  @Override
  public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
    Event activeEvent = ActiveEventHelper.getActiveEvent(this);
    // Without an active event, the oid falls back to an empty string so the selection argument is
    // never null.
    String oid = activeEvent == null ? "" : activeEvent.getOid();

    String selection = "event_oid = ?";
    String[] selectionArgs = {oid};
    String[] projection;
    String sortOrder;
    Uri uri;

    switch (loaderId) {
      case R.id.cc_game_achievements_loader:
        uri = GameContentProvider.getUri("achievements");
        projection =  new String[] { "uid", "points", "name", "category_uid", "position" };
        sortOrder = "uid";
        break;
      case R.id.cc_game_categories_loader:
        uri = GameContentProvider.getUri("categories");
        projection =  new String[] { "uid", "name", "position" };
        sortOrder = "position";
        break;
      case R.id.cc_game_player_progress_loader:
        uri = GameContentProvider.getUri("player_progress");
        projection =  new String[] { "achievement_uid", "total", "completed" };
        sortOrder = "achievement_uid";
        break;

      // An unknown id yields no loader.
      default: return null;
    }
    // All three queries share the same event_oid selection and differ only in table, columns and
    // sort column.
    return new CursorLoader(getActivity(), uri, projection, selection, selectionArgs, sortOrder);
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    // A null cursor is ignored, so the adapter keeps whatever it held before.
    if (achievementsAdapter == null || data == null) {return;}

    switch (loader.getId()) {
      case R.id.cc_game_achievements_loader:
        achievementsAdapter.setAchievementsCursor(data);
        break;
      case R.id.cc_game_categories_loader:
        achievementsAdapter.setCategoriesCursor(data);
        // The first category group is auto-expanded only on a fresh screen that has categories; a
        // restored screen keeps its saved expansion.
        if (listState == null &&
                data != null && data.getCount() > 0) {
          achievementsList.expandGroup(0);
        }
        break;
      case R.id.cc_game_player_progress_loader:
        achievementsAdapter.setPlayerProgressCursor(data);
        break;
    }
    // Runs after every new cursor a loader delivers, so the profile lookup repeats once for each of
    // the three cursors. The lookup reloads the loaders, and a loader that has its data delivers
    // the same cursor again: that shows nothing new and looks up nothing, else they would go round.
    if (deliveredCursors.put(loader.getId(), data) != data) {
      this.showProfile();
    }
    // listState is only set in onCreate, so every delivery reapplies the same saved expansion and
    // scroll position.
    if (listState != null) {
      achievementsList.onRestoreInstanceState(listState);
      achievementsList.setSelectionFromTop(listPosition, itemPosition);
    }
    // Group -1 matches no group, so only the groups currently expanded contribute their children.
    setListViewHeight(achievementsList, -1);
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
  }
}
