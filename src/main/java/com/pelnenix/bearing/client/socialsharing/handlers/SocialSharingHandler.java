package com.pelnenix.bearing.client.socialsharing.handlers;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.Organization;
import com.pelnenix.bearing.client.model.Person;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.socialsharing.callbacks.SocialPostCallback;
import com.pelnenix.bearing.client.socialsharing.models.SharedItem;
import com.pelnenix.bearing.client.util.BitmapTransformer;

/**
 * Turns what the user shares into a compass item and sends it to the hub: a photo share through
 * the photo upload, any other share as a post.
 */
public class SocialSharingHandler {

    public void share(SharedItem item, SocialPostCallback callback, String actionContext) {
        // A null item sends nothing and calls no callback method.
        if (item == null) {
            return;
        }
        CompassItem compassItem = new CompassItem();
        compassItem.setShareType(item.getShareType());
        compassItem.setEntityTableName(item.getEntityTableName());
        compassItem.setEntityRecordOid(item.getEntityOid());
        compassItem.setMessage(item.getMessage());
        // Without a selection the compass item's networks are left unset.
        if (item.getSocialNetworkSelection() != null) {
            compassItem.setSocialNetworks(item.getSocialNetworkSelection().getNetworks());
        }

        // Only a PHOTO share carries an attachment: the picked uri is stored as a file path and
        // starts as WAITING_TO_UPLOAD.
        if (item.getShareType() == CompassItem.ShareType.PHOTO) {
            compassItem.setAttachmentType(CompassItem.AttachmentType.PHOTO);
            compassItem.setAttachmentPath(BitmapTransformer.getPathForGalleryImage(ApplicationDelegate.getContext(), item.getImagePath()));
            compassItem.setAttachmentStatus(CompassItem.AttachmentStatus.WAITING_TO_UPLOAD);
            new PhotoSharingHubHandler().add(compassItem, callback, actionContext);
        } else {
            // Any other share goes as a post; actionContext is passed on only for photos.
            SharesHubHandlerKt.add(compassItem, callback);
        }
    }

    /**
     * The display name of the record (model class name, e.g. "Activity", and oid) a post refers
     * to; null when the record is not on the device.
     */
    public static String getSharedItemName(String className, String oid) {
        // Each step may fail (unknown class name, no model for the table, no record with the oid),
        // and any failure gives null.
        String tableName = EntityMetadata.tableNameForClassName(className);
        if (tableName == null) {
            return null;
        }
        Class<? extends SyncObject> modelClass = EntityMetadata.modelClassForTableName(tableName);
        if (modelClass == null) {
            return null;
        }
        SyncObject record = SyncObject.findFirstByOid(modelClass, oid);
        if (record == null) {
            return null;
        }
        // People and organizations have their own display name; any other record uses its name
        // column.
        if (record instanceof Person) {
            return ((Person) record).getDisplayName();
        }
        if (record instanceof Organization) {
            return ((Organization) record).getOrganizationName();
        }
        return record.getAsString("name");
    }

    /**
     * Tells the user the item is kept and goes to the hub once the device is online; callable from
     * any thread (the toast is shown on the main thread).
     */
    public static void showOfflineToast(CompassItem compassItem) {
        // A note gets its own offline message; every other share type gets the general one.
        final int message = CompassItem.ShareType.NOTE.name().equals(compassItem.getShareType())
                ? R.string.social_sharing_offline_note_toast
                : R.string.social_sharing_offline_share_toast;
        // A toast needs a thread with a looper, so it is posted to the main one.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ApplicationDelegate.getContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
