package com.pelnenix.bearing.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelnenix.exception.CommentServerException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The manifest's application runs and the app's own string resources reach the code: a comment
 * error is worded from them.
 */
@RunWith(RobolectricTestRunner.class)
public class AppResourcesTest {

    @Test
    public void commentErrorIsWordedFromTheAppStrings() {
        // Robolectric creates the manifest's application, so getContext returns that instance.
        assertTrue(ApplicationDelegate.getContext() instanceof ApplicationDelegate);

        // Status 404 selects the removed-post wording.
        CommentServerException removed = new CommentServerException(404);
        assertEquals("This post has been removed.", removed.getTitle());
        assertEquals("Your comment could not be posted. Please try again.", removed.getMessage());

        // Any other status: the generic title and no message.
        CommentServerException other = new CommentServerException(500);
        assertEquals("Not found", other.getTitle());
        // Other statuses give an empty message, not null.
        assertEquals("", other.getMessage());
    }
}
