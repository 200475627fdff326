/*
 * Removes a downloaded event from the device and resets its local state. The event's database is
 * closed before its asset folder and database folder are deleted, and then the temp directory is
 * cleaned. Next the cache entry is dropped and the Event row is marked not downloaded.
 * Respondents, the game player, registration and notification subscription are cleared, and
 * observers of the events URI are notified. Finally the per-event encryption key and stored
 * password are removed, and the event's deep-link URL is removed from Firebase App Indexing.
 */
package com.pelnenix.bearing.client.eventdirectory.event.download;

import android.net.Uri;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventdirectory.event.cache.EventCache;
import com.pelnenix.bearing.client.eventdirectory.event.manager.EventRegistration;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SurveyRespondentAccessToken;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.notifications.NotificationSyncHelper;
import com.pelnenix.bearing.client.util.db.AppContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.bearing.game.model.Player;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.KeyStoreHelper;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.firebase.appindexing.FirebaseAppIndex;

import java.io.File;

public class EventRemovalTask extends EventBasicOperation
{
    private static final String TAG = "EventRemovalTask";

    public EventRemovalTask(final String eventOid)
    {
        super(eventOid);
    }

    public void removeEvent()
    {
        // Clean up contents on device
        String eventFolderPath = EventRelatedPathHelper.getEventFolder(eventOid);
        File eventFolder = new File(eventFolderPath);

        // Delete the event
        StorageManager.getInstance().closeEventDatabase(eventOid);
        FileManager.getInstance().deleteDirectory(eventFolder);

        // The destination folder can be null; it is checked first because new File(null) throws
        // NullPointerException.
        if (EventRelatedPathHelper.getDatabaseDestinationFolder(eventOid) != null)
        {
            File databaseFolder = new File(EventRelatedPathHelper.getDatabaseDestinationFolder(eventOid));
            FileManager.getInstance().deleteDirectory(databaseFolder);
        }

        // Inherited from the base class.
        cleanupTempDirectory();

        // If no Event row exists, the reset below is skipped but the rest of the cleanup still
        // runs.
        Event event = SyncObject.findFirstByOid(Event.class, eventOid);

        EventCache.getInstance().removeEventFromCache(eventOid);

        if (event != null)
        {
            event.setIsDownloaded(false);
            event.setEventSecret(null);

            // Only private events also lose their database URL; public events keep theirs.
            if (event.getIsPrivate())
            {
                event.setDatabaseUrl(null);
            }

            try
            {
                event.save();
            }
            catch (Exception e)
            {
                // A failed save is logged and not rethrown, so the remaining cleanup still runs.
                CCLogger.error(TAG, "showRemoveConfirmationDialog",
                               String.format("Error removing private event database url. event = %s. Error message = %s",
                                             event, e.getLocalizedMessage()), e);
            }
        }

        // Remove respondents for the given event
        SurveyRespondentAccessToken.clearRespondentForEvent(eventOid);

        // Reset the player for the given event if game is enabled
        if (ApplicationSettings.isFeatureEnabled("game"))
        {
            // Clears the current player through the content resolver; no event OID is passed.
            Player.clearCurrentPlayer(ApplicationDelegate.getContext().getContentResolver());
        }

        new EventRegistration(eventOid).unregister();
        NotificationSyncHelper.unsubscribeFromNotifications(eventOid);

        ApplicationDelegate.clearEventThemeContext(eventOid, ApplicationDelegate.getContext());

        // Notify observers that the events have changed
        ApplicationDelegate.getContext().getContentResolver().notifyChange(AppContentProvider.getEventsUri(), null);

        // The key name is per event; for example, OID "abc" gives "db-encrypted-password-abc".
        // Both the keystore key and the stored preference are cleared.
        String encryptedPasswordKeyName = String.format("db-encrypted-password-%s", eventOid);
        KeyStoreHelper keyStoreHelper = new KeyStoreHelper();
        keyStoreHelper.deleteKey(encryptedPasswordKeyName);
        PreferencesHelper.setDbEncryptedPassword(eventOid, "");

        String scheme = ApplicationDelegate.getContext().getString(R.string.cc_intent_filter_default_scheme);
        String authority = ApplicationDelegate.getContext().getString(R.string.cc_intent_filter_default_host);

        Uri url = new Uri.Builder()
                .scheme(scheme)
                .authority(authority)
                .path(eventOid)
                .build();

        // Removal from the index is asynchronous, and removeEvent returns before it finishes;
        // failures are only logged.
        FirebaseAppIndex.getInstance().remove(url.toString())
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        CCLogger.error(TAG, "Failed to remove app indexing from local device, exception: " + e);
                    }
                });
    }
}
