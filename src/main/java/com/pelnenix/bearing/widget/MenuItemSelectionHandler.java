package com.pelnenix.bearing.widget;

/**
 * The account and event actions a screen's menus and navigation items lead to. A context that
 * implements {@link MenuItemSelectionActions} carries them out (the event guide screens do).
 */
public final class MenuItemSelectionHandler {

    /**
     * Never instantiated; the class only holds the interface.
     */
    private MenuItemSelectionHandler() {
    }

    public interface MenuItemSelectionActions {

        /** Opens the login page. */
        void logIn();

        /** Logs the user out. */
        void logOut();

        /** Leaves the event for the event directory. */
        void backToAllEvents();
    }
}
