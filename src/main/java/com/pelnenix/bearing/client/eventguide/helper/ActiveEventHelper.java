/*
 * Restores, saves and looks up the active event using the shared key "com.pelnenix.activeEvent".
 * Saved state takes priority over the launching intent, and the intent over nothing. Hosts
 * implement IActiveEventContext to hold the event. Lookups fall back to the globally selected
 * event when the host has none or does not implement the interface.
 */
package com.pelnenix.bearing.client.eventguide.helper;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;

import com.pelnenix.bearing.client.model.Event;

@Deprecated
public abstract class ActiveEventHelper {

    @Deprecated
    public interface IActiveEventContext {
        Event getActiveEvent();
        void setActiveEvent(Event newEvent);
    }

    // Create and init activeEvent based on previous state
    public static boolean initActiveEvent(Bundle savedInstanceState, Intent intent, IActiveEventContext eventContext) {
        // When savedInstanceState is present, the intent is not consulted, even if the bundle
        // lacks the key.
        Event activeEvent = savedInstanceState != null
            ? savedInstanceState.<Event>getParcelable("com.pelnenix.activeEvent")
            : (intent.hasExtra("com.pelnenix.activeEvent")
                ? intent.<Event>getParcelableExtra("com.pelnenix.activeEvent")
                : null);
        eventContext.setActiveEvent(activeEvent);
        // True only when an event was found; the context is given null otherwise.
        return activeEvent != null;
    }

    // Save activeEvent from the current host context to saved instance state
    public static void saveActiveEvent(Bundle outState, IActiveEventContext eventContext) {
        outState.putParcelable("com.pelnenix.activeEvent", eventContext.getActiveEvent());
        eventContext.getActiveEvent();
    }

    /**
     * A fragment not yet attached has no activity, so this falls through to the selected event.
     */
    public static Event getActiveEvent(Fragment fragment) {
        Event activeEvent = 
                (fragment.getActivity() instanceof IActiveEventContext)
                ? ((IActiveEventContext) fragment.getActivity()).getActiveEvent()
                : null;
        
        if (null == activeEvent) {
            activeEvent = Event.getSelectedEvent();
        }
        return activeEvent;        
    }

    public static Event getActiveEvent(Context context) {
        Event activeEvent =
            (context instanceof IActiveEventContext)
            ? ((IActiveEventContext) context).getActiveEvent()
            : null;

        if (null == activeEvent) {
            activeEvent = Event.getSelectedEvent();
        }
        return activeEvent;
    }

    /**
     * Append the IActiveEventContext's activeEvent to a bundle
     * @param context
     * @param bundle may be null
     * @return non null bundle
     */
    public static Bundle bundleActiveEvent(Context context, Bundle bundle) {
        if (null == bundle) {
            bundle = new Bundle();
        }
        // For a context that does not implement IActiveEventContext, the bundle comes back without
        // the event key.
        if (context instanceof IActiveEventContext) {
            bundle.putParcelable("com.pelnenix.activeEvent", ((IActiveEventContext) context).getActiveEvent());
        }
        return bundle;
    }
}
