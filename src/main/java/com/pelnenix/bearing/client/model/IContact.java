package com.pelnenix.bearing.client.model;

/**
 * A person whose contact details can be shared (an attendee or a saved contact).
 */
public interface IContact {
}
