package com.pelnenix.bearing.client.eventguide.mynotes.model;

/**
 * A row of the "my notes" list (a note the user wrote on an entity of the event): the note's text
 * and the entity it is on (its table, oid and name).
 */
public class MyNote {

    /**
     * The table name and oid together locate the entity. The notes list opens its detail page from
     * them.
     */
    private final String entityTableName;
    private final String entityOid;
    private final String title;
    private final String text;

    /**
     * title may be null when the entity is not in the event's data.
     */
    public MyNote(String entityTableName, String entityOid, String title, String text) {
        this.entityTableName = entityTableName;
        this.entityOid = entityOid;
        this.title = title;
        this.text = text;
    }

    public String getEntityTableName() {
        return entityTableName;
    }

    public String getEntityOid() {
        return entityOid;
    }

    /** The name of the entity the note is on. */
    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }
}
