package com.pelnenix.bearing.client.eventdirectory.event;

import com.pelnenix.bearing.client.model.LightWeightEvent;

/**
 * What a row of the events list asks its list to do with its event.
 */
public interface IEventAction {

    /** Opens the event, or starts its download when it is not downloaded yet. */
    void openEvent(LightWeightEvent lightWeightEvent, boolean isDownloaded);

    /** Deletes the downloaded event from the device. */
    void deleteEvent(LightWeightEvent lightWeightEvent);
}
