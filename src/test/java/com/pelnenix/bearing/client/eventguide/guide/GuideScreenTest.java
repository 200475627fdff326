/*
 * One Robolectric test that checks the guide home screen end to end: GuideEventData opens an event
 * running from yesterday to tomorrow before the test and closes it afterwards. The test fills
 * sessions, schedule items, people, sponsors and a survey setting, binds a GuideViewModel to the
 * inflated guide layout in a bare activity, and polls the main looper until the cards are loaded.
 * It then checks the card order, loading and list visibility, the visible texts, and the widths in
 * the sponsor grid; the two private helpers walk the view tree depth first for those checks.
 */
package com.pelnenix.bearing.client.eventguide.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.databinding.DataBindingUtil;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.GuideCard;
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.GuideViewModel;
import com.pelnenix.bearing.databinding.NaxGuideLayoutBinding;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The guide's home screen builds its cards from the event database and shows them. */
@RunWith(RobolectricTestRunner.class)
public class GuideScreenTest {

    @Before
    public void openRunningEvent() throws Exception {
        // A start one day back and an end one day ahead make the event running now, which the
        // happening-now and up-next cards depend on.
        GuideEventData.open(-1, 1);
    }

    @After
    public void closeEvent() {
        GuideEventData.close();
    }

    @Test
    public void runningEventShowsItsCardsFromTheEventDatabase() throws Exception {
        // act-now spans from 30 minutes ago to 30 minutes ahead, act-next starts in an hour, and
        // act-old ended nine hours ago; all three are featured, yet the ended session is expected
        // not to appear.
        GuideEventData.session("act-now", "Keynote", -30, 30, true, null);
        GuideEventData.session("act-next", "Workshop", 60, 120, true, "loc-1");
        GuideEventData.session("act-old", "Breakfast", -600, -540, true, null);
        // Only the current and next sessions are on the schedule, and neither has an invitation
        // state.
        GuideEventData.onMySchedule("act-now", null);
        GuideEventData.onMySchedule("act-next", null);
        GuideEventData.person("per-1", "Ada", "Lovelace", true);
        GuideEventData.person("per-2", "Alan", "Turing", true);
        // per-3 is not featured, and its name is later expected to be absent from the screen.
        GuideEventData.person("per-3", "Grace", "Hopper", false);
        // Three of the four sponsors are featured; the grid check below expects exactly those
        // three.
        GuideEventData.sponsor("org-1", "Acme", true, "https://localhost:8085/acme.png");
        GuideEventData.sponsor("org-2", "Globex", true, "https://localhost:8085/globex.png");
        GuideEventData.sponsor("org-3", "Initech", true, "https://localhost:8085/initech.png");
        GuideEventData.sponsor("org-4", "Umbrella", false, "https://localhost:8085/umbrella.png");
        // With this setting present the survey card is expected among the cards.
        GuideEventData.eventSetting("surveyHubUrl", "https://localhost:8085/surveys");

        Activity activity = Robolectric.setupActivity(Activity.class);
        NaxGuideLayoutBinding binding = DataBindingUtil.inflate(LayoutInflater.from(activity), R.layout.nax_guide_layout, null, false);
        GuideViewModel viewModel = new GuideViewModel();
        binding.setViewModel(viewModel);
        activity.setContentView(binding.getRoot());

        // Loading finishes off the calling thread, so the loop idles the main looper and sleeps 20
        // ms until cards exist and loading is off; after 10 seconds it gives up and the assertions
        // below fail.
        viewModel.loadCards();
        long deadline = System.currentTimeMillis() + 10_000;
        while ((viewModel.getCards().get() == null || viewModel.getLoading().get()) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Pending bindings are executed so the views reflect the view model's final state before
        // their visibility is checked, and the looper is idled again to run work they post.
        binding.executePendingBindings();
        shadowOf(Looper.getMainLooper()).idle();

        List<Integer> ids = new ArrayList<>();
        for (GuideCard card : viewModel.getCards().get()) {
            ids.add(card.getId());
        }
        // The cards must come in exactly this order, with no others.
        assertEquals(List.of(R.id.happening_now_card, R.id.up_next_card, R.id.event_survey_card,
                R.id.featured_speakers_card, R.id.featured_sessions_card, R.id.featured_sponsors_card), ids);
        assertEquals(View.GONE, binding.loading.getVisibility());
        assertEquals(View.VISIBLE, binding.recyclerView.getVisibility());

        View root = binding.getRoot();
        // Width is fixed at 1000 and height is left unspecified, so the layout can grow to fit its
        // content; the test expects all six cards laid out as children of the recycler view.
        root.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        assertEquals(6, binding.recyclerView.getChildCount());

        List<String> texts = new ArrayList<>();
        // Only visible text views are collected, so hidden labels do not satisfy the checks below.
        collectTexts(binding.recyclerView, texts);
        for (String shown : new String[]{"Happening now", "Keynote", "Up next", "Workshop", "View on map",
                "Surveys", "Take surveys", "Featured speakers", "Ada Lovelace", "Alan Turing", "Featured sessions",
                "Featured sponsors", "See all sponsors"}) {
            assertTrue(shown + " in " + texts, texts.contains(shown));
        }
        assertFalse(texts.contains("Grace Hopper"));
        assertFalse(texts.contains("Breakfast"));

        // Three sponsors in two columns: the third fills its row alone.
        GridLayout grid = findGrid(binding.recyclerView);
        // Of the four sponsors only the three featured ones are expected in the grid.
        assertEquals(3, grid.getChildCount());
        assertEquals(grid.getChildAt(0).getWidth(), grid.getChildAt(1).getWidth());
        // The third cell's width must equal the first two together within 2 pixels, a tolerance
        // for rounding in the column widths.
        assertEquals(grid.getChildAt(0).getWidth() + grid.getChildAt(1).getWidth(), grid.getChildAt(2).getWidth(), 2);
    }

    /**
     * Depth-first; only a text view's own visibility is checked, so a visible text view inside a
     * gone parent is still collected.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    /**
     * Returns the first GridLayout in depth-first order, or null when there is none; the test
     * relies on the sponsor grid being the first one found.
     */
    private static GridLayout findGrid(View view) {
        if (view instanceof GridLayout) {
            return (GridLayout) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                GridLayout grid = findGrid(group.getChildAt(i));
                if (grid != null) {
                    return grid;
                }
            }
        }
        return null;
    }
}
