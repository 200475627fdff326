package com.pelnenix.bearing.client.eventguide.mynotes;

/**
 * What the notes list asks of its screen.
 */
public interface IMyNotesAction {

    /** The user wants to log in (notes belong to a signed-in user). */
    void login();
}
