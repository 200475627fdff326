package com.pelnenix.bearing.client.eventguide.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventRemovalTask;
import com.pelnenix.bearing.client.eventguide.Screens;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.me.view.MeActivity;
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleActivity;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.util.db.StorageManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** The guide's home, opened as the app opens it (nx://home), from an event database the test fills. */
@RunWith(RobolectricTestRunner.class)
public class GuideHomeTest {

    /**
     * JUnit runs this even when the test fails, so a failed test still leaves no session or event
     * database open for the next one.
     */
    @After
    public void closeEvent() {
        // The Me test signs in for the event: its token is kept in the app's database, which outlives a test.
        new AuthenticationHelper().logOutOfEvent(GuideEventData.EVENT_OID);
        GuideEventData.close();
    }

    /**
     * setup() takes the activity through create, start and resume. Idling the main looper
     * afterwards runs the work those steps posted, so the views are filled before the caller reads
     * them. The controller is returned, not the activity, so a test can pause and resume the
     * screen later.
     */
    private static ActivityController<EventGuideController> openGuide() {
        Intent home = new IntentBuilder().buildBaseActivityIntentFromNxUrl(RuntimeEnvironment.getApplication(), "nx://home");
        ActivityController<EventGuideController> guide = Robolectric.buildActivity(EventGuideController.class, home).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return guide;
    }

    @Test
    public void theGuideShowsAButtonPerLaunchItemAndATapOpensIt() throws Exception {
        GuideEventData.open(-1, 1);
        // The items are inserted out of order. The assertion below expects Agenda, Speakers, Maps,
        // so the guide orders buttons by the last argument (1, 2, 3) and not by insertion order.
        GuideEventData.launchItem("li-2", "Speakers", "nx://speakers", 2);
        GuideEventData.launchItem("li-1", "Agenda", "nx://agenda", 1);
        GuideEventData.launchItem("li-3", "Maps", "nx://map", 3);

        EventGuideController guide = openGuide().get();

        // Every child is cast to TextView, so anything else in the button area would fail the test
        // with a ClassCastException.
        ViewGroup buttons = (ViewGroup) guide.findViewById(R.id.cc_event_guide_launcher_button_area);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < buttons.getChildCount(); i++) {
            titles.add(((TextView) buttons.getChildAt(i)).getText().toString());
        }
        assertEquals(List.of("Agenda", "Speakers", "Maps"), titles);
        // No icon of these names is bundled: each button shows the bundled placeholder.
        TextView agenda = (TextView) buttons.getChildAt(0);
        // Index 1 of getCompoundDrawables is the top drawable, in the order left, top, right,
        // bottom. The test polls for it because the placeholder may not be set yet when the screen
        // opens.
        assertTrue(Screens.waitFor(() -> agenda.getCompoundDrawables()[1] != null, 250));

        buttons.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("bearing://speakers", shadowOf(guide).getNextStartedActivity().getDataString());
    }

    @Test
    public void aNaxEventsGuideShowsItsCardsWithBottomNavigationAndMore() throws Exception {
        // With the extra "nax" argument the guide shows the cards and bottom navigation checked
        // below, which the first test's guide is not asked for.
        GuideEventData.open(-1, 1, "nax");
        GuideEventData.person("per-1", "Ada", "Lovelace", true);
        GuideEventData.sponsor("org-1", "Acme", true, "https://localhost:8085/acme.png");
        String[] names = {"Agenda", "Speakers", "Maps", "Sponsors", "Exhibitors", "Surveys"};
        for (int i = 0; i < names.length; i++) {
            GuideEventData.launchItem("li-" + i, names[i], "nx://" + names[i].toLowerCase(), i);
        }

        EventGuideController guide = openGuide().get();
        RecyclerView cards = (RecyclerView) guide.findViewById(R.id.recycler_view);
        long deadline = System.currentTimeMillis() + 10_000;
        // The cards are filled after the screen opens, so the test idles and sleeps 20 ms per
        // round for up to 10 s. A timeout does not fail here; the assertions that follow catch it.
        while ((cards.getAdapter() == null || cards.getAdapter().getItemCount() == 0) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Without a measure and layout pass the RecyclerView creates no child views, and texts()
        // would find none of the card text.
        layOut(guide);
        List<String> texts = texts(guide.findViewById(R.id.container));
        // Passing texts.toString() as the message shows everything that was found if an expected
        // text is missing.
        assertTrue(texts.toString(), texts.containsAll(List.of("Featured speakers", "Ada Lovelace", "Featured sponsors")));

        // Above the cards, the first four launch items are quick links.
        View quickLinks = guide.findViewById(R.id.quick_links);
        assertTrue(Screens.waitFor(() -> texts(quickLinks).contains("Sponsors"), 250));
        assertEquals(List.of("Agenda", "Speakers", "Maps", "Sponsors"), texts(quickLinks));
        // No icon of these names is bundled: a quick link shows the bundled placeholder.
        ImageView quickLinkIcon = (ImageView) quickLinks.findViewById(R.id.quick_link_icon);
        assertTrue(Screens.waitFor(() -> quickLinkIcon.getDrawable() != null, 250));

        // A tap on a card's "See all" footer opens its list.
        tap(Screens.find(guide.findViewById(R.id.container), "See all speakers"));
        Intent list = shadowOf(guide).getNextStartedActivity();
        // The null guard turns a missing intent into a value mismatch instead of a
        // NullPointerException.
        assertEquals("bearing://customList?listName=Speakers&title=Speakers", list == null ? null : list.getDataString());

        // The bar holds four items and "More", which lists the other two.
        ViewGroup bottomNavigation = (ViewGroup) guide.findViewById(R.id.bottom_navigation);
        assertEquals(View.VISIBLE, bottomNavigation.getVisibility());
        assertEquals(List.of("Agenda", "Speakers", "Maps", "Sponsors", "More"), texts(bottomNavigation));
        // Child 4 is More, the fifth entry in the list asserted above.
        bottomNavigation.getChildAt(4).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        layOut(guide);
        // More puts its list into the container as the container's first child.
        ListView more = (ListView) ((ViewGroup) guide.findViewById(R.id.container)).getChildAt(0);
        assertEquals(List.of("Exhibitors", "Surveys"), texts(more));
        // Row 0 is Exhibitors, the first item after the four in the bar.
        ImageView moreIcon = (ImageView) more.getChildAt(0).findViewById(R.id.list_item_icon);
        assertTrue(Screens.waitFor(() -> moreIcon.getDrawable() != null, 250));

        // A row opens its item through the screen's access handler.
        more.getChildAt(1).performClick();
        Intent started = null;
        deadline = System.currentTimeMillis() + 10_000;
        // The access handler may start the activity only after further looper work, so this polls
        // the same way the card wait does.
        while ((started = shadowOf(guide).getNextStartedActivity()) == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("bearing://surveys", started.getDataString());
    }

    @Test
    public void theDrawerHoldsSwitchEventHomeMyItemsAndTheEventsItems() throws Exception {
        GuideEventData.open(-1, 1);
        GuideEventData.launchItem("li-1", "Agenda", "nx://agenda", 1);
        GuideEventData.launchItem("li-2", "Speakers", "nx://speakers", 2);

        EventGuideController guide = openGuide().get();
        // The drawer list is the first child of the drawer container.
        ExpandableListView drawer = (ExpandableListView) ((ViewGroup) guide.findViewById(R.id.drawer_container)).getChildAt(0);
        ExpandableListAdapter sections = drawer.getExpandableListAdapter();
        long deadline = System.currentTimeMillis() + 10_000;
        // Group 2 (My items) and group 3 (Event guide) are filled later. The wait ends once group
        // 2 has any rows and group 3 holds both launch items.
        while ((sections.getChildrenCount(2) == 0 || sections.getChildrenCount(3) < 2) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        guide.openDrawer();
        drawer.expandGroup(2);
        drawer.expandGroup(3);
        // After both groups are expanded, the flat rows are 0 Back to events, 1 Harbour Summit, 2
        // My items, 3 to 6 its four items, 7 Event guide, 8 Agenda and 9 Speakers. That is why the
        // clicks below use positions 9, 1 and 0.
        layOut(guide);
        assertEquals(List.of("Back to events", "Harbour Summit", "My items", "Activity Feed", "My Schedule",
                "My Contacts", "My Notes", "Event guide", "Agenda", "Speakers"), texts(drawer));

        // A row opens its page once the drawer has closed; Home opens nx://home.
        drawer.performItemClick(drawer.getChildAt(9), 9, 0);
        // The page opens only once the drawer has closed, so the looper is idled before checking
        // that the drawer is shut and the intent was started.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(guide.isDrawerOpen());
        assertEquals("bearing://speakers", shadowOf(guide).getNextStartedActivity().getDataString());
        guide.openDrawer();
        drawer.performItemClick(drawer.getChildAt(1), 1, 0);
        assertEquals("bearing://home", shadowOf(guide).getNextStartedActivity().getDataString());

        // Switch event goes back to all events.
        guide.openDrawer();
        // Row 0 starts the event directory and also finishes the guide.
        drawer.performItemClick(drawer.getChildAt(0), 0, 0);
        assertEquals("bearing://eventDirectory", shadowOf(guide).getNextStartedActivity().getDataString());
        assertTrue(guide.isFinishing());
    }

    @Test
    public void meOpensFromTheNaxBarAndAfterSwitchEventAndBackScheduleOpensInTheEvent() throws Exception {
        GuideEventData.open(-1, 1, "nax");
        GuideEventData.launchItem("li-1", "Schedule", "nx://activities", 1);
        // With sort keys 1 and 2, Me becomes the second bar item, which is why child 1 is clicked
        // below.
        GuideEventData.launchItem("li-2", "Me", "nx://me", 2);

        ActivityController<EventGuideController> guideScreen = openGuide();
        EventGuideController guide = guideScreen.get();
        ((ViewGroup) guide.findViewById(R.id.bottom_navigation)).getChildAt(1).performClick();
        // A one-element array lets the lambda store the intent it polls for, since a lambda can
        // only capture effectively final locals.
        Intent[] me = new Intent[1];
        assertTrue(Screens.waitFor(() -> (me[0] = shadowOf(guide).getNextStartedActivity()) != null, 250));
        assertEquals(MeActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(me[0], 0).activityInfo.name);
        // Robolectric does not launch started activities itself, so Me is built from the captured
        // intent.
        ActivityController<MeActivity> meScreen = Robolectric.buildActivity(MeActivity.class, me[0]).setup();
        assertTrue(Screens.waitFor(() -> Screens.find(meScreen.get().getWindow().getDecorView(), "Switch event") != null, 250));

        // Switch event opens the directory, which clears the selected event; Back from there resumes Me.
        tap(Screens.find(meScreen.get().getWindow().getDecorView(), "Switch event"));
        assertEquals("bearing://eventDirectory", shadowOf(meScreen.get()).getNextStartedActivity().getDataString());
        // This stands in for the event directory clearing the selected event before Back brings Me
        // to the front again.
        Event.setSelectedEvent((Event) null);
        meScreen.pause().resume();
        Intent schedule = new IntentBuilder().buildBaseActivityIntentFromNxUrl(meScreen.get(), "nx://activities");
        Robolectric.buildActivity(ScheduleActivity.class, schedule).setup();
        // After Me resumes, opening the schedule again finds the event selected, so the resume
        // restored it.
        assertEquals(GuideEventData.EVENT_OID, Event.getSelectedEventOid());

        // Me opened for the signed-out user: once signed in, the guide resumes without opening a second Me.
        AuthenticationHelper.saveAccessToken("{\"access_token\": \"tok-ada\", \"limited_to\": \"" + GuideEventData.EVENT_OID + "\"}");
        assertTrue(AuthenticationHelper.isAuthenticated());
        // The token saved above signs the user in, and resuming the guide must then start nothing
        // new.
        guideScreen.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(guide).getNextStartedActivity());

        // Switch event, Remove the event (OK), Back: Me goes back to the directory without selecting it.
        tap(Screens.find(meScreen.get().getWindow().getDecorView(), "Switch event"));
        // The directory intent is drained so that the read at 220 sees only what Me starts when it
        // resumes.
        shadowOf(meScreen.get()).getNextStartedActivity();
        new EventRemovalTask(GuideEventData.EVENT_OID).removeEvent();
        Event.setSelectedEvent((Event) null);
        // The event has been removed, so on resume Me sends the user back to the directory and
        // finishes, leaving no event selected.
        meScreen.pause().resume();
        Intent back = shadowOf(meScreen.get()).getNextStartedActivity();
        assertEquals("bearing://eventDirectory", back == null ? null : back.getDataString());
        assertTrue(meScreen.get().isFinishing());
        assertNull(Event.getSelectedEvent());
    }

    @Test
    public void theGuidesSearchShowsAPersonWithTheJobAndCompanyOfTheirGroupMembership() throws Exception {
        GuideEventData.open(-1, 1);
        GuideEventData.person("per-1", "Ada", "Lovelace", false);
        ContentValues found = new ContentValues();
        found.put("entity_table_name", "people");
        found.put("entity_record_oid", "per-1");
        found.put("title", "Ada Lovelace");
        found.put("content", "Ada Lovelace");
        // The search index row is written straight into the event database and points at the
        // person record per-1 in the people table.
        StorageManager.getInstance().getWritableDatabase().insert("full_text_search", null, found);
        ContentValues membership = new ContentValues();
        membership.put("oid", "gm-1");
        membership.put("person_oid", "per-1");
        membership.put("job_title", "Analyst");
        membership.put("company_name", "Engine Works");
        // The membership links to the same person_oid, and it is where the job and company shown
        // under the name come from.
        StorageManager.getInstance().getWritableDatabase().insert("group_memberships", null, membership);

        EventGuideController guide = openGuide().get();
        MenuItem search = shadowOf(guide).getOptionsMenu().findItem(R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("Ada", true);
        // The person found shows, then the job and company of their group membership under the name.
        View results = guide.findViewById(R.id.container);
        // Layout is redone on every poll because the results list only creates rows during a
        // layout pass.
        assertTrue(Screens.waitFor(() -> {
            layOut(guide);
            return texts(results).contains("Ada Lovelace");
        }, 250));
        // The job title and company name are shown joined by " - ".
        assertTrue(Screens.waitFor(() -> texts(results).contains("Analyst - Engine Works"), 250));
    }

    /** Taps the view as a finger would: its nearest clickable ancestor takes the click. */
    private static void tap(View view) {
        // The climb stops at the view whose parent is not a View, which is the root. If no view on
        // the way is clickable, the root takes the click.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void layOut(EventGuideController guide) {
        View root = guide.getWindow().getDecorView();
        // The decor view is measured at exactly 1000 by 4000 pixels, tall enough for the lists
        // here to lay out a row for every item.
        root.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Only the view's own visibility is checked, so a visible TextView inside a hidden parent
        // is still collected. Subclasses such as Button are included.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        }
        // The walk is depth-first in child order, so texts come out in on-screen tree order, which
        // the list assertions rely on.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
