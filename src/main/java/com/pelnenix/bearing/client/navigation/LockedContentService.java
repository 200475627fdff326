package com.pelnenix.bearing.client.navigation;

/**
 * Answers whether a page is locked (needs the user to be logged in or registered) without reading
 * the page's LaunchItem from the database. A screen that can tell implements
 * {@link LockedContentVerifier}; {@link NavigationAccessController} asks it first and falls back
 * to the database when the verifier cannot answer.
 */
public class LockedContentService {

    /**
     * Throwing instead of returning false lets the caller tell "not locked" from "cannot say" and
     * fall back to the database. Because the exception is checked, every caller must handle that
     * case.
     */
    public interface LockedContentVerifier {
        /**
         * @param url the nx url of the page, without its "context" parameter
         * @throws InitializationError when the verifier has no locked-content data to answer from
         */
        boolean isLocked(String url) throws InitializationError;
    }

    /** The verifier's locked-content data is not (yet) available. */
    public static class InitializationError extends Exception {
        public InitializationError(String message) {
            super(message);
        }
    }
}
