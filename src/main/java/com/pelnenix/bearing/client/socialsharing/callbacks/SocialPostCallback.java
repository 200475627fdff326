/*
 * Reports a post's progress through toasts on the application context. An upload notice appears at
 * the start only when a photo is attached. A success toast appears on finish, whatever the status
 * or result. On error, a long toast appears whose text depends on the photo.
 */
package com.pelnenix.bearing.client.socialsharing.callbacks;

import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;

/**
 * Tells the user how a post to the activity feed went; a post with a photo says so, since its
 * upload takes longer.
 */
public class SocialPostCallback extends HttpClientResultCallback<Object> {

    /**
     * Set once at construction; it picks both the start toast and the error text.
     */
    private final boolean hasPhoto;

    public SocialPostCallback(boolean hasPhoto) {
        this.hasPhoto = hasPhoto;
    }

    @Override
    public void didStartRequest() {
        if (hasPhoto) {
            Toast.makeText(ApplicationDelegate.getContext(), R.string.social_post_photo_uploading_toast, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {
        // Neither the status code nor the result changes the message.
        Toast.makeText(ApplicationDelegate.getContext(), R.string.social_post_posted_toast, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void didFinishWithError(HubError error) {
        // Uses a long duration, so a failure stays on screen longer than the success toast.
        Toast.makeText(ApplicationDelegate.getContext(),
                hasPhoto ? R.string.social_post_photo_failed_toast : R.string.social_post_failed_toast,
                Toast.LENGTH_LONG).show();
    }
}
