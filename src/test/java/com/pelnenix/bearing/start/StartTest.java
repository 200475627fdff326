package com.pelnenix.bearing.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryController;
import com.pelnenix.bearing.standin.BackendStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        Activity screen = new Launcher().launch();

        assertEquals(EventDirectoryController.class, screen.getClass());
        List<String> texts = Launcher.visibleTexts(screen);
        assertTrue(texts.toString(), texts.contains("Events"));
        assertTrue(texts.toString(), texts.contains("Current & upcoming"));
        assertTrue(texts.toString(), texts.contains("Past"));
        assertTrue(texts.toString(), texts.contains("Harbour Tech Summit"));
        assertTrue(texts.toString(), texts.contains("Winter Field Meeting"));
    }
}
