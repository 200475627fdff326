package com.pelnenix.bearing.client.eventguide.mynotes.model;

/**
 * A row of the "my notes" list (a note the user wrote on an entity of the event).
 */
public class MyNote {
}
