/*
 * Opens a guide event through GuideEventData and adds sessions, schedule entries, people, sponsors
 * and settings. It then asks GuideCardsProvider and GuideCardsManager which cards and rows they
 * build from that data. The randomizer tests call ItemsRandomizer directly on plain lists,
 * including the local Item type. The event is closed after each test, so no test sees another's
 * data.
 */
package com.pelnenix.bearing.client.eventguide.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.guide.util.ItemsRandomizer;
import com.pelnenix.bearing.client.eventguide.guide.view.BaseContent;
import com.pelnenix.bearing.client.eventguide.guide.view.GuideCardsManager;
import com.pelnenix.bearing.client.eventguide.guide.view.GuideCardsProvider;
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.GuideCard;
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.MapActionViewModel;
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.ScheduleViewModel;
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.SimpleTextActionViewModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Which sessions, people and settings make which guide cards. */
@RunWith(RobolectricTestRunner.class)
public class GuideCardRulesTest {

    /**
     * Runs after every test, including the survey test, which also closes the event between its
     * cases before opening the next one.
     */
    @After
    public void closeEvent() {
        GuideEventData.close();
    }

    /**
     * Turns schedules into their names so whole lists can be compared with List.of.
     */
    private static List<String> names(List<ScheduleViewModel> schedules) {
        List<String> names = new ArrayList<>();
        for (ScheduleViewModel schedule : schedules) {
            names.add(schedule.getName());
        }
        return names;
    }

    /**
     * Collects card ids so a test can check whether a card is in the manager's list.
     */
    private static List<Integer> ids(List<GuideCard> cards) {
        List<Integer> ids = new ArrayList<>();
        for (GuideCard card : cards) {
            ids.add(card.getId());
        }
        return ids;
    }

    @Test
    public void upNextIsTheEarliestComingItemUnlessTwoStartTogether() throws Exception {
        GuideEventData.open(-1, 1);
        GuideEventData.session("act-now", "Keynote", -30, 30, false, null);
        GuideEventData.session("act-a", "Workshop", 60, 90, false, "loc-1");
        GuideEventData.session("act-b", "Panel", 120, 180, false, null);
        GuideEventData.session("act-c", "Declined talk", 30, 50, false, null);
        GuideEventData.session("act-x", "Not on my schedule", 40, 50, false, null);
        // Keynote has already started, act-c is declined and act-x is never put on my schedule, so
        // only Workshop and Panel qualify.
        for (String oid : new String[]{"act-now", "act-a", "act-b"}) {
            GuideEventData.onMySchedule(oid, null);
        }
        GuideEventData.onMySchedule("act-c", "declined");

        // Started items and declined invitations are not up next; the rest come earliest first.
        assertEquals(List.of("Workshop", "Panel"), names(GuideCardsProvider.INSTANCE.getUpNextSchedules()));
        GuideCard card = GuideCardsProvider.INSTANCE.get(R.id.up_next_card);
        // Workshop has a location, so the card holds its schedule row followed by a map row.
        assertEquals(2, card.getContents().size());
        BaseContent schedule = (BaseContent) card.getContents().get(0);
        assertEquals(R.layout.guide_card_schedule_base, schedule.getLayoutId());
        // Reads the model each content holds under key 47, the key used for every content in this
        // file.
        ScheduleViewModel next = (ScheduleViewModel) schedule.getData().get(47);
        assertEquals("Workshop", next.getName());
        // Up next shows the day of week, while happening now, below, does not.
        assertTrue(next.getShowDayOfWeek());
        // The map row follows the item straight under it.
        assertFalse(next.getNeedBottomPadding());
        assertTrue(((BaseContent) card.getContents().get(1)).getData().get(47) instanceof MapActionViewModel);

        // A second item at the same start: the card points to the schedule instead.
        GuideEventData.session("act-d", "Lab", 60, 75, false, null);
        GuideEventData.onMySchedule("act-d", null);
        card = GuideCardsProvider.INSTANCE.get(R.id.up_next_card);
        assertEquals("View my schedule", card.getFooter());
        Object text = ((BaseContent) card.getContents().get(0)).getData().get(47);
        assertEquals("You have more than one session up next.", ((SimpleTextActionViewModel) text).getText());
    }

    @Test
    public void happeningNowShowsOneItemOrPointsToTheScheduleAndIsDroppedWhenEmpty() throws Exception {
        GuideEventData.open(-1, 1);
        // With nothing on the schedule, the provider returns a card whose id is -1 and the manager
        // leaves that card out.
        assertEquals(-1, GuideCardsProvider.INSTANCE.get(R.id.happening_now_card).getId());
        assertFalse(ids(GuideCardsManager.INSTANCE.getCards()).contains(R.id.happening_now_card));

        GuideEventData.session("act-1", "Keynote", -30, 30, false, "loc-1");
        // act-2 is on the schedule but already over, so Keynote is the only item happening now.
        GuideEventData.session("act-2", "Ended", -90, -31, false, null);
        GuideEventData.onMySchedule("act-1", null);
        GuideEventData.onMySchedule("act-2", null);
        GuideCard card = GuideCardsProvider.INSTANCE.get(R.id.happening_now_card);
        assertEquals(R.id.happening_now_card, card.getId());
        ScheduleViewModel now = (ScheduleViewModel) ((BaseContent) card.getContents().get(0)).getData().get(47);
        assertEquals("Keynote", now.getName());
        assertFalse(now.getShowDayOfWeek());
        // Happening now never shows the location line.
        assertFalse(now.isShowingLocation());

        // act-3 overlaps Keynote, which makes two items happening now, so the card switches to a
        // text row.
        GuideEventData.session("act-3", "Workshop", -10, 20, false, null);
        GuideEventData.onMySchedule("act-3", null);
        card = GuideCardsProvider.INSTANCE.get(R.id.happening_now_card);
        Object text = ((BaseContent) card.getContents().get(0)).getData().get(47);
        assertEquals("You have more than one session happening now.", ((SimpleTextActionViewModel) text).getText());
    }

    @Test
    public void featuredSessionsAreAtMostThreeOfTheComingFeaturedOnesInTimeOrder() throws Exception {
        GuideEventData.open(-1, 1);
        Set<String> featured = new HashSet<>();
        for (int i = 1; i <= 5; i++) {
            // Five featured sessions at successively later starts; the ended featured one and the
            // coming unfeatured one added next are not returned.
            GuideEventData.session("act-" + i, "Featured " + i, i * 60, i * 60 + 30, true, null);
            featured.add("act-" + i);
        }
        GuideEventData.session("act-old", "Ended featured", -120, -60, true, null);
        GuideEventData.session("act-plain", "Not featured", 30, 60, false, null);

        List<ScheduleViewModel> all = GuideCardsProvider.INSTANCE.getFeaturedSessions();
        assertEquals(5, all.size());
        // Twenty rounds of picking three with sorting on: every pick is featured and distinct, and
        // the picks are strictly ascending by compareTo.
        for (int round = 0; round < 20; round++) {
            List<ScheduleViewModel> picked = ItemsRandomizer.INSTANCE.randomize(all, 3, true);
            assertEquals(3, picked.size());
            Set<String> seen = new HashSet<>();
            for (int i = 0; i < picked.size(); i++) {
                assertTrue(featured.contains(picked.get(i).getId()));
                assertTrue(seen.add(picked.get(i).getId()));
                if (i > 0) {
                    assertTrue(picked.get(i - 1).compareTo(picked.get(i)) < 0);
                }
            }
        }
    }

    @Test
    public void randomizerKeepsOneOfEachIdAndNeverInventsItems() {
        List<Item> items = List.of(new Item("a"), new Item("b"), new Item("a"), new Item("c"));
        // Asking for ten of four items, one of them a duplicate, with sorting on puts a, b and c
        // first in id order, with a not repeated.
        List<Item> all = ItemsRandomizer.INSTANCE.randomize(items, 10, true);
        assertEquals(List.of("a", "b", "c"), List.of(all.get(0).getId(), all.get(1).getId(), all.get(2).getId()));
        Set<List<String>> orders = new HashSet<>();
        for (int round = 0; round < 50; round++) {
            // Unsorted, each draw gives two distinct ids from the given instances; Item has no
            // equals, so contains checks identity.
            List<Item> two = ItemsRandomizer.INSTANCE.randomize(items, 2, false);
            assertEquals(2, two.size());
            assertFalse(two.get(0).getId().equals(two.get(1).getId()));
            for (Item item : two) {
                assertTrue(items.contains(item));
            }
            orders.add(List.of(two.get(0).getId(), two.get(1).getId()));
        }
        // Unsorted picks come in the order drawn, so more than one order turns up.
        assertTrue(orders.size() > 1);
        // An empty list gives an empty result whatever count is asked for.
        assertTrue(ItemsRandomizer.INSTANCE.randomize(List.<Item>of(), 3, true).isEmpty());
    }

    @Test
    public void surveyCardNeedsARunningEventAndAHubUrl() throws Exception {
        // Three events are opened in turn: only the third, with a hub url set, gets the card,
        // while the first is before the event and the second has an empty url.
        GuideEventData.open(2, 3);
        GuideEventData.eventSetting("surveyHubUrl", "https://localhost:8085/surveys");
        // Before the event there is no survey card, whatever the settings.
        assertFalse(ids(GuideCardsManager.INSTANCE.getCards()).contains(R.id.event_survey_card));
        GuideEventData.close();

        GuideEventData.open(-1, 1);
        GuideEventData.eventSetting("surveyHubUrl", "");
        // An empty hub url yields the card with id -1.
        assertEquals(-1, GuideCardsProvider.INSTANCE.get(R.id.event_survey_card).getId());
        GuideEventData.close();

        GuideEventData.open(-3, -2);
        GuideEventData.eventSetting("surveyHubUrl", "https://localhost:8085/surveys");
        assertTrue(ids(GuideCardsManager.INSTANCE.getCards()).contains(R.id.event_survey_card));
    }

    @Test
    public void featuredSpeakersAndSponsorsComeFromTheirFeaturedFlags() throws Exception {
        GuideEventData.open(-1, 1);
        // Only per-1 is flagged as featured, so it is the single featured speaker.
        GuideEventData.person("per-1", "Ada", "Lovelace", true);
        GuideEventData.person("per-2", "Grace", "Hopper", false);
        GuideEventData.sponsor("org-1", "Acme", true, "https://localhost:8085/acme.png");
        // org-2 is featured but has no logo, and org-3 has a logo but is not featured, so only
        // org-1 qualifies.
        GuideEventData.sponsor("org-2", "Globex", true, null);
        GuideEventData.sponsor("org-3", "Initech", false, "https://localhost:8085/initech.png");

        assertEquals(1, GuideCardsProvider.INSTANCE.getFeaturedSpeakers().size());
        assertEquals("Ada Lovelace", GuideCardsProvider.INSTANCE.getFeaturedSpeakers().get(0).getDisplayName());
        // A featured sponsor without a logo is left out.
        assertEquals(1, GuideCardsProvider.INSTANCE.getFeaturedSponsors().size());
        assertEquals("Acme", GuideCardsProvider.INSTANCE.getFeaturedSponsors().get(0).getName());
        // The sponsors card must be exactly GuideCard, not a subclass.
        assertSame(GuideCard.class, GuideCardsProvider.INSTANCE.get(R.id.featured_sponsors_card).getClass());
        assertEquals(R.id.featured_sponsors_card, GuideCardsProvider.INSTANCE.get(R.id.featured_sponsors_card).getId());
    }

    /**
     * A minimal Identifiable ordered by its id string; it keeps Object's identity equality, so two
     * items with the same id stay separate objects.
     */
    private static final class Item implements ItemsRandomizer.Identifiable, Comparable<Item> {
        private final String id;

        Item(String id) {
            this.id = id;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public int compareTo(Item other) {
            return id.compareTo(other.id);
        }
    }
}
