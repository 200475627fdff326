package com.pelnenix.bearing.client.model;

/**
 * Streams the people rows of a sync into the event database.
 */
public class PersonDeserializer extends StreamingJsonDeserializer {

    public PersonDeserializer() {
        // Uses the people table, the one Person is stored in.
        super("people");
    }
}
