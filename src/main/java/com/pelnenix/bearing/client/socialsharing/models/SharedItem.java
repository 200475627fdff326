/*
 * Holds one share while the user composes it: build sets the share type, the setters fill in the
 * rest, and SocialSharingHandler.share copies the type, entity table, oid, message and chosen
 * networks into a CompassItem. Fields stay null until they are set.
 */
package com.pelnenix.bearing.client.socialsharing.models;

import android.graphics.Bitmap;
import android.net.Uri;

import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.socialsharing.handlers.SocialNetworkSelectionHandler;

/**
 * What the user shares to the networks chosen: a message about an entity of the event (its table
 * and oid), with a photo for a PHOTO share.
 */
public class SharedItem {
    /**
     * The share type decides the route in share: a PHOTO share resolves imagePath to a gallery
     * file path and goes through the photo upload, and any other type is sent as a post.
     */
    private CompassItem.ShareType shareType;
    private String entityTableName;
    private String entityOid;
    private String message;
    private Uri imagePath;
    private Bitmap imageThumbnail;
    /**
     * When this is null, share sets no networks on the CompassItem. A selection keeps each name
     * once, in the order chosen.
     */
    private SocialNetworkSelectionHandler socialNetworkSelection;

    /** A new item of the share type. */
    public static SharedItem build(CompassItem.ShareType shareType) {
        // Only the type is set here.
        SharedItem item = new SharedItem();
        item.setShareType(shareType);
        return item;
    }

    public CompassItem.ShareType getShareType() {
        return shareType;
    }

    public void setShareType(CompassItem.ShareType shareType) {
        this.shareType = shareType;
    }

    public String getEntityTableName() {
        return entityTableName;
    }

    public void setEntityTableName(String entityTableName) {
        this.entityTableName = entityTableName;
    }

    public String getEntityOid() {
        return entityOid;
    }

    public void setEntityOid(String entityOid) {
        this.entityOid = entityOid;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** The photo's uri (a PHOTO share). */
    public Uri getImagePath() {
        return imagePath;
    }

    public void setImagePath(Uri imagePath) {
        this.imagePath = imagePath;
    }

    public Bitmap getImageThumbnail() {
        return imageThumbnail;
    }

    public void setImageThumbnail(Bitmap imageThumbnail) {
        this.imageThumbnail = imageThumbnail;
    }

    public SocialNetworkSelectionHandler getSocialNetworkSelection() {
        return socialNetworkSelection;
    }

    public void setSocialNetworkSelection(SocialNetworkSelectionHandler socialNetworkSelection) {
        this.socialNetworkSelection = socialNetworkSelection;
    }
}
