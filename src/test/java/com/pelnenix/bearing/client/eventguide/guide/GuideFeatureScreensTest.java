/*
 * Opens the guide's feature screens (activity feed and comments, game, travel data, sponsors, live
 * Q&A moderation) through the intents IntentBuilder builds from nx urls, with BackendStandIn
 * serving JSON written into a temporary folder. startStandIn writes the event and one account and
 * starts the backend. Each test adds its own files, calls openEvent, and calls signIn when a token
 * is needed, before opening a screen. stopStandIn closes GuideEventData and stops the backend.
 * http talks to the backend directly to seed data or read results, and waitFor runs the main
 * looper and any started services until a condition on the screen or the backend holds.
 */
package com.pelnenix.bearing.client.eventguide.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.Screens;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.views.ActivityFeedActivity;
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.views.CommentListActivity;
import com.pelnenix.bearing.client.eventguide.detail.liveqa.SessionLiveQAState;
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.LiveQAActionViewModel;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.game.GameActivity;
import com.pelnenix.bearing.game.model.Player;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.standin.BackendStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The guide's feature screens (activity feed, game, My Travel, sponsors), each opened through its
 * nx url as the app opens it, over the stand-in's event and the data each test hands it.
 */
@RunWith(RobolectricTestRunner.class)
public class GuideFeatureScreensTest {
    /**
     * Uses the oid GuideEventData works with, so the files under events/<EVENT> and the opened
     * database describe the same event.
     */
    private static final String EVENT = GuideEventData.EVENT_OID;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set anew for each test in startStandIn. write() resolves its paths against this folder.
     */
    private File data;

    @Before
    public void startStandIn() throws Exception {
        data = folder.newFolder("standin");
        // The event enables the "game" feature, which the game tests depend on.
        write("events.json", new JSONArray().put(new JSONObject().put("oid", EVENT).put("name", "Harbour Summit")
                .put("start_date", "2026-12-10").put("end_date", "2026-12-14").put("time_zone", "America/New_York")
                .put("features", new JSONArray().put("game"))));
        // The one account is tied to att-ada and limited to this event. signIn logs in with its
        // credentials, and its ident u-ada is what the travel and live Q&A data are keyed on.
        write("accounts.json", new JSONArray().put(new JSONObject().put("email", "ada@example.com").put("password", "secret")
                .put("ident", "u-ada").put("oid", "att-ada").put("first_name", "Ada").put("last_name", "Lovelace")
                .put("limited_to", EVENT)));
        // Tests write more files after this call but before openEvent.
        BackendStandIn.start(data);
    }

    @After
    public void stopStandIn() {
        GuideEventData.close();
        BackendStandIn.stop();
    }

    @Test
    public void activityFeedShowsItsPostsSocialWallAndNotificationsAndAPostOpensItsComments() throws Exception {
        // This post is expected on the feed's first page, and its row is clicked below.
        write("events/" + EVENT + "/activity.json", new JSONArray().put(new JSONObject().put("id", "post-1").put("verb", "post")
                .put("published", "2026-12-10T09:00:00Z").put("actor", new JSONObject().put("displayName", "Grace Hopper"))
                .put("object", new JSONObject().put("content", "Keynote starts at nine"))));
        // The social wall's single post is checked on pager page 1.
        write("events/" + EVENT + "/socialwall.json", new JSONArray().put(new JSONObject().put("id", "wall-1").put("verb", "post")
                .put("published", "2026-12-10T10:00:00Z").put("object", new JSONObject().put("content", "Great harbour views"))));
        // Must come before the insert, because the notification row goes into the database that
        // openEvent opens.
        openEvent();
        ContentValues notification = new ContentValues();
        notification.put("oid", "note-1");
        notification.put("message", "Doors open at eight");
        notification.put("published_at", "2026-12-10 08:00:00");
        // Written straight into the notifications table, with no backend involved, and expected on
        // pager page 2.
        StorageManager.getInstance().getWritableDatabase().insert("notifications", null, notification);

        Activity screen = open("nx://eventCompass");
        assertTrue(waitFor(() -> texts(screen).contains("Keynote starts at nine")));
        assertTrue(texts(screen).contains("Grace Hopper"));
        // Finds the feed fragment among the pages and clicks its first row, the post. The
        // resulting CommentListActivity intent is read back next.
        for (Fragment page : ((FragmentActivity) screen).getSupportFragmentManager().getFragments()) {
            if (page instanceof ActivityFeedActivity.FeedFragment) {
                ((RecyclerView) page.getView()).getChildAt(0).performClick();
            }
        }
        Intent comments = shadowOf(screen).getNextStartedActivity();
        assertEquals(CommentListActivity.class.getName(), comments.getComponent().getClassName());
        // The comments' one page (its "next" empty) shows them, without the load failure.
        signIn();
        // Posting a comment needs the access token saved just before. The comment targets post-1,
        // the row that was clicked.
        http("POST", "/client/v3/user/events/" + EVENT + "/shares/post-1/comments", User.getInstance().getAccessToken(),
                new JSONObject().put("comment", new JSONObject().put("content", "See you there")).toString());
        // Builds the comment list from the intent the click produced, so it opens on post-1.
        Activity commentList = Robolectric.buildActivity(CommentListActivity.class, comments).setup().get();
        assertTrue(waitFor(() -> texts(commentList).contains("See you there")));
        // If the single page failed to load, its failure toast would be the latest toast.
        assertFalse(context.getString(R.string.activity_feed_comments_load_failed).equals(ShadowToast.getTextOfLatestToast()));
        ViewPager pager = (ViewPager) screen.findViewById(R.id.pager);
        // Page 1 holds the social wall and page 2 the notifications. Each is checked after
        // switching to it.
        pager.setCurrentItem(1);
        assertTrue(waitFor(() -> texts(screen).contains("Great harbour views")));
        pager.setCurrentItem(2);
        assertTrue(waitFor(() -> texts(screen).contains("Doors open at eight")));
    }

    /** The leaderboard shows the stand-in's players; the joined player's visited session scores there. */
    @Test
    public void gameLeaderboardShowsTheStandInsPlayersAndAVisitedSessionScores() throws Exception {
        // One achievement worth 15 points completes after a single VIEW_SESSION_DETAIL action, and
        // one other player already has a score of 40.
        write("events/" + EVENT + "/game.json", new JSONObject()
                .put("game", new JSONObject().put("enabled", true)
                        .put("categories", new JSONArray().put(new JSONObject().put("uid", "cat-1").put("name", "Explorer").put("position", 1)))
                        .put("achievements", new JSONArray().put(new JSONObject().put("uid", "ach-1").put("category_uid", "cat-1")
                                .put("name", "Curious").put("completion_title", "Curious!").put("completion_text", "You opened a session.")
                                .put("points", 15).put("position", 1)))
                        .put("rule_actions", new JSONArray().put(new JSONObject().put("achievement_uid", "ach-1")
                                .put("trigger_name", "VIEW_SESSION_DETAIL").put("times", 1))))
                .put("players", new JSONArray().put(new JSONObject().put("name", "Grace Hopper").put("score", 40).put("oid", "att-grace"))));
        openEvent();

        GameActivity screen = (GameActivity) open("nx://settings");
        ((ViewPager) screen.findViewById(R.id.pager)).setCurrentItem(1);
        // Pager page 1 is the leaderboard, which also sets the activity title checked next.
        assertTrue(waitFor(() -> texts(screen).contains("Grace Hopper")));
        assertEquals("Leaderboard", screen.getTitle().toString());
        // The player has to have a UUID before an action is registered, or the action has no
        // player to score for.
        assertTrue(waitFor(() -> Player.getCurrentPlayer() != null && Player.getCurrentPlayer().getUUID() != null));

        // Fires the trigger named by the rule action. With times set to 1, this one call completes
        // the achievement.
        screen.registerPlayerAction(PlayerAction.TriggerName.VIEW_SESSION_DETAIL);
        String token = Player.getCurrentPlayer().getAnonymousAccessToken();
        // Polls the backend's leaderboard with the player's anonymous token until "me" reaches 15,
        // the achievement's points. Errors thrown while it is not there yet are swallowed by
        // waitFor.
        assertTrue(waitFor(() -> new JSONObject(http("GET", "/games/" + EVENT + "/leaderboard", token, null))
                .getJSONObject("me").getInt("score") == 15));
    }

    /** Left signed out before its lists' profile lookup ends, My Progress lets the lookup end without reloading them. */
    @Test
    public void gameMyProgressLeftBeforeItsSignedOutProfileLookupEnds() throws Exception {
        // Logs out right after opening the event, so the profile lookup runs signed out.
        openEvent();
        new AuthenticationHelper().logOutOfEvent(EVENT);
        assertFalse(AuthenticationHelper.isAuthenticated());
        // AsyncTasks are collected here instead of run. The list is thread-safe because the
        // loaders' threads may add to it.
        List<Runnable> heldBack = new CopyOnWriteArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(heldBack::add);
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class,
                new IntentBuilder().buildBaseActivityIntentFromNxUrl(context, "nx://settings")).setup();
        // My Progress's lists load on the loaders' threads; each list shown starts the lookup, held back.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // An idle pool means every list has loaded and every lookup is held back. The idle then
        // runs the main-thread work they posted.
        assertTrue(waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty()));
        shadowOf(Looper.getMainLooper()).idle();

        // Destroys the screen first, then restores the default executor and submits the held
        // lookups to the pool, so they all end after the screen is gone.
        game.pause().stop().destroy();
        ShadowPausedAsyncTask.overrideExecutor(null);
        heldBack.forEach(pool::execute);
        // The test passes if the pool drains and the main looper runs the lookups' results without
        // an exception.
        assertTrue(waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** My Travel lists the signed-in user's flights and hotel stays, not another attendee's. */
    @Test
    public void myTravelListsTheUsersFlightsAndHotelStays() throws Exception {
        // Travel data for u-ada, the signed-in account, with one flight and one hotel stay.
        JSONObject mine = new JSONObject()
                .put("flights", new JSONArray().put(new JSONObject().put("airline", "Nordic Air").put("flight_number", "NA 212")
                        .put("departure_datetime", "2026-12-09T08:15:00+01:00")))
                .put("hotels", new JSONArray().put(new JSONObject().put("hotel_name", "Harbour Hotel")
                        .put("check_in_datetime", "2026-12-09T15:00:00+01:00")));
        // Belongs to a different ident and must not appear on the screen.
        JSONObject theirs = new JSONObject().put("flights", new JSONArray().put(new JSONObject().put("airline", "Elsewhere Air")));
        write("events/" + EVENT + "/attachments.json", new JSONArray()
                .put(new JSONObject().put("oid", "travel-1").put("ident", "u-ada").put("kind", "traveldata; v1")
                        .put("disposition", "inline").put("content", mine.toString()).put("updated_at", "2026-12-01T10:00:00Z"))
                .put(new JSONObject().put("oid", "travel-2").put("ident", "u-other").put("kind", "traveldata; v1")
                        .put("disposition", "inline").put("content", theirs.toString()).put("updated_at", "2026-12-01T10:00:00Z")));
        openEvent();
        // Signs in after openEvent so the screen can match the attachment idents against the
        // signed-in user.
        signIn();

        Activity screen = open("nx://travelData");
        assertTrue(waitFor(() -> texts(screen).contains("Nordic Air") && texts(screen).contains("Harbour Hotel")));
        assertTrue(texts(screen).contains("NA 212"));
        assertFalse(texts(screen).contains("Elsewhere Air"));
    }

    /** The sponsors list shows the event's sponsors under their level, not its other organizations. */
    @Test
    public void sponsorsListTheEventsSponsors() throws Exception {
        openEvent();
        // Two sponsors that differ only in the boolean argument. Both are expected under the
        // default sponsor header.
        GuideEventData.sponsor("org-1", "Harbour Logistics", false, null);
        GuideEventData.sponsor("org-2", "Aurora Labs", true, null);
        // An organization with is_sponsor "0", written straight into the table, which must be left
        // out of the list.
        ContentValues other = new ContentValues();
        other.put("oid", "org-3");
        other.put("organization_name", "Quiet Holdings");
        other.put("is_sponsor", "0");
        StorageManager.getInstance().getWritableDatabase().insert("organizations", null, other);

        Activity screen = open("nx://sponsors");
        assertTrue(waitFor(() -> texts(screen).contains("Harbour Logistics") && texts(screen).contains("Aurora Labs")));
        assertTrue(texts(screen).contains(context.getString(R.string.sponsors_default_header)));
        assertFalse(texts(screen).contains("Quiet Holdings"));
    }

    /** A moderator's "Moderate questions" opens the session's questions page, which lists a question asked. */
    @Test
    public void moderatorsButtonOpensThePageListingTheQuestionsAsked() throws Exception {
        // Live Q&A for session act-1 is enabled and active, with u-ada as moderator, so the
        // signed-in user gets the moderator action.
        write("events/" + EVENT + "/live_qa.json", new JSONObject().put("act-1", new JSONObject().put("is_enabled", true)
                .put("is_active", true).put("moderators", new JSONArray().put("u-ada"))));
        openEvent();
        signIn();
        String period = "/questions/events/" + EVENT + "/periods/act-1";
        // The question is posted without a token.
        http("POST", period + "/questions", null, new JSONObject().put("data", new JSONObject().put("type", "questions")
                .put("attributes", new JSONObject().put("body", "Will the slides be shared?"))).toString());
        // The sponsors screen only hosts the clicked View, so the activity it starts is recorded
        // on this screen.
        Activity screen = open("nx://sponsors");
        Session session = new Session();
        session.setOid("act-1");
        // Builds the Q&A state from the period fetched with the user's token, then clicks the
        // moderator button for act-1.
        new LiveQAActionViewModel(new SessionLiveQAState(new JSONObject(http("GET", period, User.getInstance().getAccessToken(), null))),
                session).onButtonClick(new View(screen));

        Intent moderation = shadowOf(screen).getNextStartedActivity();
        ResolveInfo info = context.getPackageManager().resolveActivity(moderation, 0);
        assertNotNull(info);
        // The moderation intent has to resolve to an activity, which is built and set up like any
        // other screen.
        Activity page = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), moderation).setup().get();
        // The page as its web view loads it, with the cookies it holds for its address.
        String url = shadowOf((WebView) page.findViewById(R.id.embedded_web_view)).getLastLoadedUrl();
        // Fetches the url the web view was given, with the cookies CookieManager holds for it. The
        // body must contain the question posted above.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(url));
        try (InputStream in = connection.getInputStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Will the slides be shared?"));
        }
    }

    /** Opens the stand-in's event as after its download: stored, selected and opened, with its database. */
    private void openEvent() throws Exception {
        // GuideEventData.open must come first, because save() and OpenedEvent below write into the
        // database it opens.
        GuideEventData.open(0, 1);
        // Saves the backend's event, selects it and records it as opened, so screens see it as
        // downloaded.
        JSONObject json = new JSONObject(http("GET", "/client/v3/events/" + EVENT, null, null)).getJSONObject("event");
        Event event = Event.fromJSON(json);
        event.save();
        Event.setSelectedEvent(event);
        new OpenedEvent(json).save();
    }

    private void signIn() throws Exception {
        // The authorize form redirects, and since http does not follow redirects it returns the
        // Location. The code query parameter from that location is exchanged for a token, which is
        // then saved.
        String callback = http("POST", "/oauth/event_site/authorize?redirect_uri=bearing%3A%2F%2Fdone", null,
                "login=ada%40example.com&password=secret");
        AuthenticationHelper.saveAccessToken(http("GET", "/oauth/access_token?code=" + Uri.parse(callback).getQueryParameter("code"), null, null));
    }

    private Activity open(String nxUrl) throws Exception {
        Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(context, nxUrl);
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
        // The url is the assertion message, so a url that resolves to no activity is named in the
        // failure.
        assertNotNull(nxUrl, info);
        return Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
    }

    private void write(String path, Object json) throws IOException {
        File file = new File(data, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A request to the stand-in (a JSON or form body): the body answered, or for a redirect where it leads. */
    private static String http(String method, String path, String token, String body) throws IOException {
        // Redirects are not followed, so a caller like signIn can read the Location header.
        HttpURLConnection connection = (HttpURLConnection) new URL("https://localhost:8085" + path).openConnection();
        connection.setRequestMethod(method);
        connection.setInstanceFollowRedirects(false);
        if (token != null) {
            connection.setRequestProperty("Access-Token", token);
        }
        if (body != null) {
            connection.setDoOutput(true);
            // A body starting with "{" is sent as JSON and anything else as a form, for example
            // the login body in signIn.
            connection.setRequestProperty("Content-Type", body.startsWith("{") ? "application/json" : "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Integer division groups all 3xx codes, for example 302 / 100 == 3. Any other code reads
        // the body, and HttpURLConnection throws IOException there for 4xx and 5xx codes.
        if (connection.getResponseCode() / 100 == 3) {
            return connection.getHeaderField("Location");
        }
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Condition that may fail while the data is still on its way. */
    private interface Check {
        boolean holds() throws Exception;
    }

    /**
     * Runs the main thread and the services the app starts, until the condition holds (at most
     * ~20 s).
     */
    private boolean waitFor(Check condition) throws Exception {
        // Up to 500 rounds, each advancing the main looper's clock 20 ms and sleeping 20 ms.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent service;
            // Services the app starts are not run on their own. Each started intent is built into
            // its service, which gets create() and onStartCommand with start id i + 1.
            while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service)
                        .create().startCommand(0, i + 1);
            }
            // Exceptions and assertion errors from the condition count as "not yet", so checks can
            // read data that is still missing.
            try {
                if (condition.holds()) {
                    return true;
                }
            } catch (Exception | AssertionError e) {
                // not there yet
            }
            Thread.sleep(20);
        }
        // Returns false instead of throwing, and callers assert on the result.
        return false;
    }

    private static List<String> texts(Activity activity) {
        return Screens.texts(activity, 1600);
    }

}
