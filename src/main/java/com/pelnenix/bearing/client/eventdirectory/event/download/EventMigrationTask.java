/*
 * Migrates an event's downloaded database and then, only if that succeeds, its local database,
 * both through EventDatabaseMigrationUtility, and returns the last status produced. Whatever that
 * status is, if an Event row exists for the OID it is saved as an OpenedEvent so the event opens
 * on startup. The game settings are then downloaded when the game feature is on. The OID comes
 * from the EventBasicOperation base class.
 */
package com.pelnenix.bearing.client.eventdirectory.event.download;

import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.util.db.EventDatabaseMigrationUtility;
import com.pelnenix.bearing.client.util.db.EventDatabaseMigrationUtility.MigrationStatus;
import com.pelnenix.bearing.client.util.db.MigrationSpec;
import com.pelnenix.bearing.game.model.json.GameJSON;
import com.pelnenix.util.CCLogger;

/**
 *
 * Runs the migration of event databases. This will return a @MigrationStatus
 * result indicating the result of the migration
 *
 */
public class EventMigrationTask extends EventBasicOperation
{
    private static final String TAG = "EventMigrationTask";

    public static EventMigrationTask newInstance(final String eventOid)
    {
        return new EventMigrationTask(eventOid);
    }

    public EventMigrationTask(final String eventOid)
    {
        super(eventOid);
    }

    public MigrationStatus migrateEvent()
    {
        // Delegates with the OID held by the base class; the protected overload takes the OID as a
        // parameter instead.
        return migrateEvent(eventOid);
    }

    protected EventDatabaseMigrationUtility.MigrationStatus migrateEvent(final String eventOid)
    {
        EventDatabaseMigrationUtility.MigrationStatus result;

        // Migrate the event database
        result = migrateDownloadedDatabase(eventOid);

        // If downloaded database migration succeeds, migrate the local database
        if (result == MigrationStatus.SUCCESS)
        {
            // Overwrites the earlier status, so a success from the downloaded step still returns
            // the local step's status. If the downloaded step returns anything other than SUCCESS,
            // the local step is skipped and that status is returned.
            result = migrateLocalDatabase(eventOid);
        }

        //Save to opened events specifying which events to open on startup
        Event event = Event.findFirstByOid(Event.class, eventOid);
        // Runs even when migration failed. It is skipped only when no Event row exists for the
        // OID.
        if(event != null)
        {
            OpenedEvent openedEvent = new OpenedEvent(event);
            openedEvent.save();

            downloadGameSettings();
        }

        return result;
    }

    protected MigrationStatus migrateDownloadedDatabase(final String eventOid)
    {
        return EventDatabaseMigrationUtility.migrate(ApplicationDelegate.getContext(), eventOid);
    }

    protected MigrationStatus migrateLocalDatabase(final String eventOid)
    {
        // Uses the same utility as the downloaded migration, but passes a NativeSpec migration
        // spec instead of calling the two-argument overload.
        return EventDatabaseMigrationUtility.migrate(ApplicationDelegate.getContext(), eventOid, new MigrationSpec.NativeSpec());
    }

    /**
     * Download event game settings if the game feature is enabled
     */
    private void downloadGameSettings()
    {
        if (!ApplicationSettings.isFeatureEnabled("game"))
        {
            return;
        }

        // The URL comes from a newly constructed OpenedEvent; a null or empty URL skips the
        // download.
        String url = new OpenedEvent().getGameSettingsUrl();

        if (!TextUtils.isEmpty(url))
        {
            try
            {
                GameJSON gameJSON = new GameJSON(url);
                gameJSON.save(ApplicationDelegate.getContext().getContentResolver());
            }
            catch (IllegalArgumentException e)
            {
                // Only IllegalArgumentException is caught here; it is logged as a warning and does
                // not change the migration result.
                CCLogger.warn(TAG, "downloadGameSettings", "Unable to download game settings - " + e.getMessage());
            }
        }
    }
}
