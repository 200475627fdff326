/*
 * Shows the active event's game leaderboard: a list of top players plus the current user's entry,
 * or one of several empty states. Data comes from the saved-state bundle or from
 * LeaderboardRequest on a background thread into leaderboardJSON, and populateTop10List then picks
 * what to show through showContent. loadLeaderboard runs on every onStart and reuses
 * leaderboardJSON when it is set. The receiver registered in onStart and removed in onStop clears
 * it and refetches on the two broadcast actions. gameDisabled and the JSON survive recreation
 * through the instance-state bundle.
 */
package com.pelnenix.bearing.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ProgressBar;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.game.model.LeaderboardPlayer;
import com.pelnenix.bearing.game.model.Me;
import com.pelnenix.bearing.game.widget.LeaderboardAdapter;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.util.CCLogger;
import com.pelnenix.view.EmptyListViewHolder;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LeaderboardFragment extends BaseGameFragment {

    private static final String TAG = LeaderboardFragment.class.getSimpleName();

    /**
     * Resolved once when the class loads, from the application context, so that context must exist
     * before this class is first used.
     */
    public static String TITLE = ApplicationDelegate.getContext().getResources().getString(R.string.game_leaderboard_title);

    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private View emptyStateView;

    /**
     * Cached leaderboard response; null makes the next loadLeaderboard fetch from the server.
     */
    JSONObject leaderboardJSON;
    Boolean gameDisabled = false;
    private BroadcastReceiver receiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restoring the cached response lets a recreated fragment draw without refetching; a
            // string that fails to parse leaves leaderboardJSON null, so onStart fetches again.
            gameDisabled = savedInstanceState.getBoolean("gameDisabled", false);

            String leaderboardJSONString = savedInstanceState.getString("leaderboardJSON");
            if (!TextUtils.isEmpty(leaderboardJSONString)) {
                try {
                    leaderboardJSON = new JSONObject(leaderboardJSONString);
                } catch (JSONException e) {
                    CCLogger.warn(TAG, "onCreate", "Unable to parse json from bundle, will attempt to retrieve json from the server.");
                }
            }
        }

        // Any broadcast matching the filter built in registerReceiver discards the cache and
        // reloads.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshLeaderboard();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.game_leaderboard_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        progressBar = (ProgressBar) view.findViewById(R.id.leaderboard_progress_bar);
        recyclerView = (RecyclerView) view.findViewById(R.id.leaderboard_view);
        // showContent and populateTop10List return early until these fields are set here.
        emptyStateView = view.findViewById(android.R.id.empty);
    }

    @Override
    public void onStart() {
        super.onStart();
        loadLeaderboard();

        // Paired with the unregister in onStop, so broadcasts only trigger refreshes while the
        // fragment is started.
        registerReceiver(receiver);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (receiver != null) {
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(receiver);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("gameDisabled", gameDisabled);

        // Stored as a string because a bundle has no JSONObject type; onCreate parses it back.
        if (leaderboardJSON != null) {
            outState.putString("leaderboardJSON", leaderboardJSON.toString());
        }
    }

    @Override
    String getTitle() {
        return TITLE;
    }

    public void refreshLeaderboard() {
        // Clearing the cache sends loadLeaderboard down the network path instead of redrawing old
        // data.
        leaderboardJSON = null;
        loadLeaderboard();
    }

    /**
     * Hides the progress bar, list and empty view, then shows only the one for viewType,
     * reconfiguring the single empty view for each empty state. It does nothing when the view or
     * any of the three views is missing, as before onViewCreated.
     */
    final void showContent(final ViewType viewType) {
        View rootView = getView();
        if (rootView == null
                || progressBar == null
                || recyclerView == null
                || emptyStateView == null) {
            return;
        }
        progressBar.setVisibility((viewType == ViewType.LOADING) ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility((viewType == ViewType.VIEW_LEADERBOARD) ? View.VISIBLE : View.GONE);
        emptyStateView.setVisibility(View.GONE);

        switch (viewType) {
            case LOADING:
            case VIEW_LEADERBOARD:
                break;
            case OFFLINE_EMPTY_STATE: {
                EmptyListViewHolder emptyListViewHolder = new EmptyListViewHolder(emptyStateView);
                emptyListViewHolder.setIconDrawableRes(R.drawable.leaderboard_offline_icon);
                emptyListViewHolder.setDescriptionText(getString(R.string.leaderboard_offline_message));
                emptyStateView.setVisibility(View.VISIBLE);
                break;
            }
            case GAME_DISABLED_EMPTY_STATE: {
                EmptyListViewHolder emptyListViewHolder = new EmptyListViewHolder(emptyStateView);
                emptyListViewHolder.setIconDrawableRes(R.drawable.sad_icon);
                emptyListViewHolder.setDescriptionText(getString(R.string.game_disabled));
                emptyStateView.setVisibility(View.VISIBLE);
                break;
            }
            case LOG_IN_REQUIRED_EMPTY_STATE: {
                EmptyListViewHolder emptyListViewHolder = new EmptyListViewHolder(emptyStateView);
                emptyListViewHolder.setIconDrawableRes(R.drawable.ic_leaderboard_login_prompt);
                emptyListViewHolder.setTitleText(getString(R.string.game_login_prompt_header));
                emptyListViewHolder.setDescriptionText(getString(R.string.game_login_prompt_message));
                emptyListViewHolder.setActionButtonText(getString(R.string.game_login_prompt_button));
                // logIn is called only when the button's context is a GuideActivity; in any other
                // host the tap does nothing.
                emptyListViewHolder.setActionButtonOnClickListener(v -> {
                    if (v.getContext() instanceof GuideActivity) {
                        ((GuideActivity) v.getContext()).logIn();
                    }
                });
                emptyStateView.setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    private void loadLeaderboard() {
        Event activeEvent = ActiveEventHelper.getActiveEvent(this);
        String eventOid = null;
        if (activeEvent != null) {
            eventOid = activeEvent.getOid();
        }
        // Without an active event there is nothing to request, so the screen is left as it is,
        // without even a loading indicator.
        if (eventOid == null) {
            return;
        }

        if (leaderboardJSON != null) {
            populateTop10List();
        } else {
            // The thread pool executor lets this fetch run alongside other AsyncTasks instead of
            // waiting in the serial queue.
            new AsyncTask<String, Void, JSONObject>() {
                @Override
                protected void onPreExecute() {
                    showContent(ViewType.LOADING);
                }

                @Override
                protected JSONObject doInBackground(String... params) {
                    JSONObject leaderboardJSON = null;
                    try {
                        leaderboardJSON = LeaderboardRequest.retrieve(params[0]);
                    } catch (Exception e) {
                        // Any failure yields null, which populateTop10List turns into the offline
                        // state.
                        CCLogger.warn(TAG, "getLeaderboardData", "Unable to load leaderboardJSON from API." + e.getMessage(), e);
                    }
                    return leaderboardJSON;
                }

                @Override
                protected void onPostExecute(JSONObject result) {
                    // Sets the fragment field, which the local in doInBackground shadows, so the
                    // result is cached even when the view is gone and populateTop10List returns
                    // early.
                    leaderboardJSON = result;
                    if (leaderboardJSON != null) {
                        // Boolean.valueOf(String) is true only for "true" in any case, so the
                        // default "0" gives false; after a failed fetch gameDisabled keeps its
                        // previous value.
                        gameDisabled = Boolean.valueOf(leaderboardJSON.optString("disabled", "0"));
                    }
                    populateTop10List();
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, eventOid);
        }
    }


    enum ViewType {
        LOADING,
        VIEW_LEADERBOARD,
        OFFLINE_EMPTY_STATE,
        GAME_DISABLED_EMPTY_STATE,
        LOG_IN_REQUIRED_EMPTY_STATE
    }

    private Animation in;

    final void populateTop10List() {
        View rootView = getView();
        if (rootView == null) {
            return;
        }

        // Checks run in priority order: disabled game, then sign-in required (feature enabled and
        // user not authenticated), then loaded data, then offline. So a disabled game shows its
        // notice even to a signed-out user.
        if (gameDisabled) {
            showContent(ViewType.GAME_DISABLED_EMPTY_STATE);
        } else if (ApplicationSettings.isFeatureEnabled("attendee_directory_privacy_client")
                && !AuthenticationHelper.isAuthenticated()) {
            showContent(ViewType.LOG_IN_REQUIRED_EMPTY_STATE);
        } else if (leaderboardJSON != null) {
            try {
                // The response must hold a "players" array and a "me" object; if either is
                // missing, the JSONException branch shows the offline state.
                List<LeaderboardPlayer> topPlayers = LeaderboardPlayer.loadForLeaderboard(leaderboardJSON.getJSONArray("players"));
                Me me = Me.loadForLeaderboard(leaderboardJSON.getJSONObject("me"));

                if (recyclerView != null) {
                    showContent(ViewType.VIEW_LEADERBOARD);
                    LeaderboardAdapter adapter = new LeaderboardAdapter(topPlayers, me);
                    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                    recyclerView.setAdapter(adapter);
                    recyclerView.setVisibility(View.VISIBLE);

                    // Animate the panel
                    if (in == null) {
                        in = new AlphaAnimation(0, 1);
                        in.setDuration(500);
                    }

                    // The 500 ms fade-in is created on first use and reused on every repopulation.
                    recyclerView.startAnimation(in);
                }
            } catch (JSONException e) {
                CCLogger.error(TAG, "populateTop10List", "Unable to populate top 10 list due to error parsing json - " + leaderboardJSON, e);
                showContent(ViewType.OFFLINE_EMPTY_STATE);
            }
        } else {
            showContent(ViewType.OFFLINE_EMPTY_STATE);
        }
    }

    private void registerReceiver(BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelnenix.userUpdated");
        filter.addAction("com.pelnenix.networkChanged");
        // Registered on the application context's local broadcast manager, the same instance
        // onStop unregisters from.
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(receiver, filter);
    }
}
