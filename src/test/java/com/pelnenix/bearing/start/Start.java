package com.pelnenix.bearing.start;

import android.app.Activity;

import com.pelnenix.bearing.standin.BackendStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The program's start (README "Start"): the backend stand-in with the events of
 * src/test/start/data, then the app from its launcher to its first settled screen, whose texts
 * are printed and whose picture goes to target/start/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // Reads the start data in place, unedited.
        BackendStandIn.start(new File("src/test/start/data"));
        try {
            // Asserts nothing: it passes whenever the app settles within the timeout, and only
            // prints what the first screen shows.
            Activity screen = new Launcher().launch();
            System.out.println("Screen: " + screen.getClass().getName());
            for (String text : Launcher.visibleTexts(screen)) {
                System.out.println("  " + text);
            }
            File picture = new File("target/start/screen.png");
            // The class's native graphics mode makes the picture show real drawing. The path is
            // relative to the working directory.
            Launcher.savePicture(screen, picture);
            System.out.println("Picture: " + picture.getPath());
        } finally {
            // In finally, so a failing launch leaves no backend running for later tests.
            BackendStandIn.stop();
        }
    }
}
