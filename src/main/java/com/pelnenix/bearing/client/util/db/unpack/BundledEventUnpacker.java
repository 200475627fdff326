/*
 * Lists the bundled event databases once, at construction, and then unpacks them one at a time.
 * Each call to next takes the next event oid and unzips its optional asset archive. It then unzips
 * the database into the event's database folder and runs two migrations on it, reporting progress
 * to the delegate throughout. The position field is the only state shared between calls.
 */
package com.pelnenix.bearing.client.util.db.unpack;

import android.content.Context;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventRelatedPathHelper;
import com.pelnenix.bearing.client.startup.BundledEventUnpackDelegate;
import com.pelnenix.bearing.client.util.db.EventDatabaseMigrationUtility;
import com.pelnenix.bearing.client.util.db.MigrationSpec;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.util.CCLogger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Unpacks the events shipped inside the app: each "databases/&lt;oid&gt;.zip" asset holds an
 * event database, and "events/&lt;oid&gt;/&lt;oid&gt;-assets-&lt;postfix&gt;.zip" (when present) its assets.
 * One call of {@link #next} unpacks one event.
 */
public class BundledEventUnpacker {

    private static final String TAG = BundledEventUnpacker.class.getSimpleName();

    /**
     * Oids are taken from the asset file names, in the order the asset manager lists them.
     */
    private final List<String> eventOids = new ArrayList<>();
    private int position = 0;

    public BundledEventUnpacker() {
        try {
            String[] names = ApplicationDelegate.getContext().getAssets().list("databases");
            if (names != null) {
                for (String name : names) {
                    if (name.endsWith(".zip")) {
                        // For example "abc123.zip" yields the oid "abc123"; names not ending in
                        // ".zip" are skipped.
                        eventOids.add(name.substring(0, name.length() - ".zip".length()));
                    }
                }
            }
        } catch (IOException e) {
            // If the listing fails, the list stays empty, so isEmpty is true and next returns
            // false.
            CCLogger.error(TAG, "BundledEventUnpacker", "Unable to list bundled databases", e);
        }
    }

    public boolean isEmpty() {
        return eventOids.isEmpty();
    }

    public int getCount() {
        return eventOids.size();
    }

    /**
     * Unpacks the next bundled event: its assets, then its database, which is then migrated.
     *
     * @return true if the database was unpacked and migrated
     */
    public boolean next(BundledEventUnpackDelegate delegate) {
        if (position >= eventOids.size()) {
            return false;
        }
        // The position advances before any work, so an event that fails is not retried on the next
        // call.
        String eventOid = eventOids.get(position++);
        FileManager fileManager = FileManager.getInstance();

        // Tells the delegate which phase the coming unzip progress belongs to: assets now, the
        // database below.
        delegate.setUsingAssets(true);
        String bundledAssets = EventRelatedPathHelper.getBundledAssets(eventOid);
        if (FileManager.fileExistsAtBundlePath(bundledAssets)) {
            fileManager.unzipZipArchiveFromPathToPath(bundledAssets, EventRelatedPathHelper.getEventFolder(eventOid), true, delegate);
        }
        // Reported even when there was no asset archive, so the asset phase always ends at 100.
        delegate.processDidUpdateToPercentComplete(100);

        delegate.setUsingAssets(false);
        String folder = EventRelatedPathHelper.getDatabaseDestinationFolder(eventOid);
        new File(folder).mkdirs();
        // A null result means the unzip failed; the event is then counted as not unpacked and no
        // migration runs.
        String unpacked = fileManager.unzipZipArchiveFromPathToPathWithTargetFilename(EventRelatedPathHelper.getBundledDatabase(eventOid),
                folder, EventRelatedPathHelper.getDatabaseDestinationFilename(eventOid), true, delegate);
        if (unpacked == null) {
            CCLogger.error(TAG, "next", "Unable to unpack the bundled database of event " + eventOid);
            return false;
        }

        Context context = ApplicationDelegate.getContext();
        // The second, native migration runs only if the first one succeeded, because && stops at
        // the first false.
        boolean migrated = EventDatabaseMigrationUtility.migrate(context, eventOid) == EventDatabaseMigrationUtility.MigrationStatus.SUCCESS
                && EventDatabaseMigrationUtility.migrate(context, eventOid, new MigrationSpec.NativeSpec()) == EventDatabaseMigrationUtility.MigrationStatus.SUCCESS;
        // The delegate gets 100 whether or not migration succeeded; only the return value tells
        // the two apart.
        delegate.processDidUpdateToPercentComplete(100);
        return migrated;
    }
}
