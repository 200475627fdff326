package com.pelnenix.bearing.client.util.photouploading;

import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;

/**
 * Told of each stage of a photo upload by PhotoSharingHandler: the spot reserved, the image
 * uploaded, the upload finalized.
 */
public interface PhotoSharingCallback {

    /**
     * Listed in the order an upload runs through them.
     */
    enum PhotoSharingStage {
        RESERVE_SPOT, UPLOAD_TO_S3, FINALIZE_PHOTO_UPLOAD
    }

    /**
     * The stage names the step that answered, so one callback can follow the whole upload.
     */
    void didFinishRequest(int resultCode, HttpHeaders headers, Object result, PhotoSharingStage stage);

    void didFinishWithError(HubError error, PhotoSharingStage stage);
}
