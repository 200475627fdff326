package com.pelnenix.bearing.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryController;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.standin.BackendStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void startBackend() throws Exception {
        BackendStandIn.start(new File("src/test/start/data"));
    }

    @After
    public void stopBackend() {
        BackendStandIn.stop();
    }

    @Test
    public void theStartReachesTheEventDirectoryWithItsTitleTabsAndEvents() throws Exception {
        // launch returns only once the screen settled, so the checks below see the first settled
        // screen, not a loading one.
        Activity screen = new Launcher().launch();

        assertEquals(EventDirectoryController.class, screen.getClass());
        // visibleTexts keeps only views visible within the window; each message carries the whole
        // list so a failure shows what did appear.
        List<String> texts = Launcher.visibleTexts(screen);
        assertTrue(texts.toString(), texts.contains("Events"));
        assertTrue(texts.toString(), texts.contains("Current & upcoming"));
        assertTrue(texts.toString(), texts.contains("Past"));
        assertTrue(texts.toString(), texts.contains("Harbour Tech Summit"));
        assertTrue(texts.toString(), texts.contains("Winter Field Meeting"));
    }

    @Test
    public void theDirectoryOpensThePageToOpenNextWithoutExtraData() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventDirectoryController.class)
                .putExtra("nx_url_to_open_next", "nx://notes");
        // Only create runs, not setup, so the test holds that the directory asks for the next page
        // already while it is created.
        Activity directory = Robolectric.buildActivity(EventDirectoryController.class, intent).create().get();

        Intent next = shadowOf(directory).getNextStartedActivity();
        assertNotNull(next);
        // Only the data URI is compared, built from the same nx URL, so the started intent's flags
        // and extras may differ.
        assertEquals(new IntentBuilder().buildBaseActivityIntentFromNxUrl(directory, "nx://notes").getData(), next.getData());
    }
}
