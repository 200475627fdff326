package com.pelnenix.bearing.client.eventguide.guide;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The guide's home, opened as the app opens it (nx://home), from an event database the test fills. */
@RunWith(RobolectricTestRunner.class)
public class GuideHomeTest {

    @After
    public void closeEvent() {
        GuideEventData.close();
    }

    private static EventGuideController openGuide() {
        Intent home = new IntentBuilder().buildBaseActivityIntentFromNxUrl(RuntimeEnvironment.getApplication(), "nx://home");
        EventGuideController guide = Robolectric.buildActivity(EventGuideController.class, home).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return guide;
    }

    @Test
    public void theGuideShowsAButtonPerLaunchItemAndATapOpensIt() throws Exception {
        GuideEventData.open(-1, 1);
        GuideEventData.launchItem("li-2", "Speakers", "nx://speakers", 2);
        GuideEventData.launchItem("li-1", "Agenda", "nx://agenda", 1);
        GuideEventData.launchItem("li-3", "Maps", "nx://map", 3);

        EventGuideController guide = openGuide();

        ViewGroup buttons = (ViewGroup) guide.findViewById(R.id.cc_event_guide_launcher_button_area);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < buttons.getChildCount(); i++) {
            titles.add(((TextView) buttons.getChildAt(i)).getText().toString());
        }
        assertEquals(List.of("Agenda", "Speakers", "Maps"), titles);

        buttons.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("bearing://speakers", shadowOf(guide).getNextStartedActivity().getDataString());
    }
}
